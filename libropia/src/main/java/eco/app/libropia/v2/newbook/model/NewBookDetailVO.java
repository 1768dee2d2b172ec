/*
 * Mutable holder for the detail fields of one book, set one by one through setters and read back
 * through getters, with no validation or derived values. Every field starts as null except
 * bookStarPoint, which starts at 0.0f, so a caller cannot tell an unset rating from a real zero.
 * All three count fields are kept as strings, so callers must parse them before doing arithmetic,
 * and a count that was never set reads as null rather than zero.
 */
package eco.app.libropia.v2.newbook.model;

public class NewBookDetailVO {
    private String bookTitle;
    private String bookAuthor;
    private String bookPublisher;
    private String bookPublisherYear;
    private String bookISBN;
    /**
     * Kept as a plain string; no date format is enforced here, so its layout depends entirely on
     * whoever calls the setter.
     */
    private String regDate;
    private String bookContents;
    private String bookAbstracts;
    private String bookAuthorIntro;
    private String bookThumbnailURL;
    /**
     * The only primitive field, which makes it the only one that can never be null.
     */
    private float bookStarPoint;
    /**
     * Stored as text like the other counts, so a non-numeric value is accepted and held as given.
     */
    private String bookCommentCount;
    private String favoriteCount;

    private String reviewsCount;

    /**
     * Link held exactly as supplied, with no check that it is a well-formed URL.
     */
    private String aladinUrl;

    private String saveInfo;

    public String getBookTitle() {
        return bookTitle;
    }

    public void setBookTitle(String bookTitle) {
        this.bookTitle = bookTitle;
    }

    public String getBookAuthor() {
        return bookAuthor;
    }

    public void setBookAuthor(String bookAuthor) {
        this.bookAuthor = bookAuthor;
    }

    public String getBookPublisher() {
        return bookPublisher;
    }

    public void setBookPublisher(String bookPublisher) {
        this.bookPublisher = bookPublisher;
    }

    public String getBookPublisherYear() {
        return bookPublisherYear;
    }

    public void setBookPublisherYear(String bookPublisherYear) {
        this.bookPublisherYear = bookPublisherYear;
    }

    public String getBookISBN() {
        return bookISBN;
    }

    public void setBookISBN(String bookISBN) {
        this.bookISBN = bookISBN;
    }

    public String getRegDate() {
        return regDate;
    }

    public void setRegDate(String regDate) {
        this.regDate = regDate;
    }

    public String getBookContents() {
        return bookContents;
    }

    public void setBookContents(String bookContents) {
        this.bookContents = bookContents;
    }

    public String getBookAbstracts() {
        return bookAbstracts;
    }

    public void setBookAbstracts(String bookAbstracts) {
        this.bookAbstracts = bookAbstracts;
    }

    public String getBookAuthorIntro() {
        return bookAuthorIntro;
    }

    public void setBookAuthorIntro(String bookAuthorIntro) {
        this.bookAuthorIntro = bookAuthorIntro;
    }

    public String getBookThumbnailURL() {
        return bookThumbnailURL;
    }

    public void setBookThumbnailURL(String bookThumbnailURL) {
        this.bookThumbnailURL = bookThumbnailURL;
    }

    public float getBookStarPoint() {
        return bookStarPoint;
    }

    /**
     * Accepts any float, including negative values or NaN, because no range is checked.
     */
    public void setBookStarPoint(float bookStarPoint) {
        this.bookStarPoint = bookStarPoint;
    }

    public String getBookCommentCount() {
        return bookCommentCount;
    }

    /**
     * No parsing happens here, so an empty or non-numeric string is held until a caller tries to
     * use it as a number.
     */
    public void setBookCommentCount(String bookCommentCount) {
        this.bookCommentCount = bookCommentCount;
    }

    public String getFavoriteCount() {
        return favoriteCount;
    }

    public void setFavoriteCount(String favoriteCount) {
        this.favoriteCount = favoriteCount;
    }

    public String getReviewsCount() {
        return reviewsCount;
    }

    public void setReviewsCount(String reviewsCount) {
        this.reviewsCount = reviewsCount;
    }


    public String getAladinUrl() {
        return aladinUrl;
    }

    public void setAladinUrl(String aladinUrl) {
        this.aladinUrl = aladinUrl;
    }

    public String getSaveInfo() {
        return saveInfo;
    }

    public void setSaveInfo(String saveInfo) {
        this.saveInfo = saveInfo;
    }
}
