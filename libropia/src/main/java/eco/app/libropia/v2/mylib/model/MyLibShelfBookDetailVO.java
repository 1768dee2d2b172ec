/*
 * Holds the detail shown for one book on a user's shelf: bibliographic text, a thumbnail address,
 * community counts, two star ratings and several Yn-suffixed flags. Most fields have both
 * accessors; isEbookYn, studyId and userId are set but have no getters here.
 */
package eco.app.libropia.v2.mylib.model;

public class MyLibShelfBookDetailVO {

    private String bookAuthor;
    private String bookIsbn;
    private String bookPublisher;
    private String bookTitle;
    private String comcode;
    private String comkey;
    /**
     * The comment, favorite and review counts are strings, so they can be shown as received but
     * need parsing before any arithmetic.
     */
    private String commentCount;
    private String favoriteCount;
    private String ownYn;
    /**
     * ownYn and readYn, like isEbookYn, are flag strings rather than booleans.
     */
    private String readYn;
    private String reviewCount;
    /**
     * starPoint and starPointUser are primitive floats, so a rating that was never set reads as
     * 0.0 and cannot be told apart from a real zero.
     */
    private float starPoint;
    private float starPointUser;
    /**
     * The thumbnail is an image address kept as text; an empty or null value is not replaced here.
     */
    private String thumbnail;
    private String isEbookYn;
    private String studyId;
    private String userId;

    public String getBookAuthor() {
        return bookAuthor;
    }

    public void setBookAuthor(String bookAuthor) {
        this.bookAuthor = bookAuthor;
    }

    public String getBookIsbn() {
        return bookIsbn;
    }

    public void setBookIsbn(String bookIsbn) {
        this.bookIsbn = bookIsbn;
    }

    public String getBookPublisher() {
        return bookPublisher;
    }

    public void setBookPublisher(String bookPublisher) {
        this.bookPublisher = bookPublisher;
    }

    public String getBookTitle() {
        return bookTitle;
    }

    public void setBookTitle(String bookTitle) {
        this.bookTitle = bookTitle;
    }

    public String getComcode() {
        return comcode;
    }

    public void setComcode(String comcode) {
        this.comcode = comcode;
    }

    public String getComkey() {
        return comkey;
    }

    public void setComkey(String comkey) {
        this.comkey = comkey;
    }

    public String getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(String commentCount) {
        this.commentCount = commentCount;
    }

    public String getFavoriteCount() {
        return favoriteCount;
    }

    public void setFavoriteCount(String favoriteCount) {
        this.favoriteCount = favoriteCount;
    }

    public String getOwnYn() {
        return ownYn;
    }

    public void setOwnYn(String ownYn) {
        this.ownYn = ownYn;
    }

    public String getReadYn() {
        return readYn;
    }

    public void setReadYn(String readYn) {
        this.readYn = readYn;
    }

    public String getReviewCount() {
        return reviewCount;
    }

    public void setReviewCount(String reviewCount) {
        this.reviewCount = reviewCount;
    }

    public float getStarPoint() {
        return starPoint;
    }

    public void setStarPoint(float starPoint) {
        this.starPoint = starPoint;
    }

    public float getStarPointUser() {
        return starPointUser;
    }

    public void setStarPointUser(float starPointUser) {
        this.starPointUser = starPointUser;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setIsEbookYn(String isEbookYn) {
        this.isEbookYn = isEbookYn;
    }

    public void setStudyId(String studyId) {
        this.studyId = studyId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
