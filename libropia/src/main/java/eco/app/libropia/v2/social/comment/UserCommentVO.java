/*
 * Holds one user comment on a book: body text, star rating, writer name, user id, user profile,
 * sex and write date.
 */
package eco.app.libropia.v2.social.comment;

public class UserCommentVO {

    private String commentBody;
    /**
     * A boxed Float, so a missing rating stays null; unboxing it to float without a check would
     * throw.
     */
    private Float starPoint;
    private String userId;
    private String userProfile;
    /**
     * userSex has a getter but no setter in this class, so nothing here ever assigns it.
     */
    private String userSex;
    /**
     * The write date is a string shown as received.
     */
    private String writeDate;
    private String writer;

    public String getCommentBody() {
        return commentBody;
    }

    public void setCommentBody(String commentBody) {
        this.commentBody = commentBody;
    }

    public Float getStarPoint() {
        return starPoint;
    }

    public void setStarPoint(Float starPoint) {
        this.starPoint = starPoint;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserProfile() {
        return userProfile;
    }

    public void setUserProfile(String userProfile) {
        this.userProfile = userProfile;
    }

    public String getUserSex() {
        return userSex;
    }

    public String getWriteDate() {
        return writeDate;
    }

    public void setWriteDate(String writeDate) {
        this.writeDate = writeDate;
    }

    public String getWriter() {
        return writer;
    }

    public void setWriter(String writer) {
        this.writer = writer;
    }
}
