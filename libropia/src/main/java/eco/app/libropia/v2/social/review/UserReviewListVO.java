/*
 * Holds one review-list entry: an activity id, the review text in log, its date, and the
 * reviewer's id, image, nickname, sex, name and star rating.
 */
package eco.app.libropia.v2.social.review;

public class UserReviewListVO {

    private String actId;
    private String log;
    /**
     * logDate is kept as text in whatever form it arrives.
     */
    private String logDate;
    private String userId;
    private String userImage;
    private String userNickName;
    private String userSex;
    /**
     * starPoint is a boxed Float that can be null. Like userName, it has only a setter here, so
     * readers of this class cannot get it back.
     */
    private Float starPoint;
    private String userName;

    public String getActId() {
        return actId;
    }

    public void setActId(String actId) {
        this.actId = actId;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public String getLogDate() {
        return logDate;
    }

    public void setLogDate(String logDate) {
        this.logDate = logDate;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserImage() {
        return userImage;
    }

    public void setUserImage(String userImage) {
        this.userImage = userImage;
    }

    public String getUserNickName() {
        return userNickName;
    }

    public void setUserNickName(String userNickName) {
        this.userNickName = userNickName;
    }

    public String getUserSex() {
        return userSex;
    }

    public void setUserSex(String userSex) {
        this.userSex = userSex;
    }

    public void setStarPoint(Float starPoint) {
        this.starPoint = starPoint;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
