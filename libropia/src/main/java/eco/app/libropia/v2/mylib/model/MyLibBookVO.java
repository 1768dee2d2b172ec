/*
 * Holds one book's catalogue data (ISBN, title, author, publisher, thumbnail) together with
 * grouping and ordering strings in a mutable bean that is filled and read only through paired
 * getters and setters. No method validates, trims or converts a value. Each field therefore keeps
 * exactly the reference last passed in, and every field stays null until its setter is called.
 */
package eco.app.libropia.v2.mylib.model;

public class MyLibBookVO {
    private String bookIsbn;
    private String bookTitle;
    private String bookAuthor;
    private String bookPublisher;
    private String thumbnail;
    /**
     * This flag is held as text rather than a boolean, so callers must compare the string
     * themselves. An unset value is null, which is not the same as a negative flag.
     */
    private String isEbookYn;
    private String comcode;
    private String comkey;
    /**
     * The sort number is stored as text, so ordering by it compares strings unless a caller parses
     * it first. For example, "10" sorts before "9" as text even though 10 > 9.
     */
    private String sortNo;
    /**
     * The parent and child study ids are independent strings. Nothing here links them, checks that
     * they differ or checks that the parent exists.
     */
    private String parentStudyId;
    private String studyId;
    private String bookClassCode;
    /**
     * This flag is also kept as text and is null until set, so callers must handle null separately
     * from any flag value.
     */
    private String noticeDisplayYN;
    /**
     * The notice text is stored unchanged. It is not tied to the display flag above, so a notice
     * can be present while the flag is unset, or the reverse.
     */
    private String wishBookNotice;

    public String getWishBookNotice() {
        return wishBookNotice;
    }

    public void setWishBookNotice(String wishBookNotice) {
        this.wishBookNotice = wishBookNotice;
    }

    public String getNoticeDisplayYN() {
        return noticeDisplayYN;
    }

    public void setNoticeDisplayYN(String noticeDisplayYN) {
        this.noticeDisplayYN = noticeDisplayYN;
    }

    public String getBookIsbn() {
        return bookIsbn;
    }

    public void setBookIsbn(String bookIsbn) {
        this.bookIsbn = bookIsbn;
    }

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

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getIsEbookYn() {
        return isEbookYn;
    }

    public void setIsEbookYn(String isEbookYn) {
        this.isEbookYn = isEbookYn;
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

    public String getSortNo() {
        return sortNo;
    }

    public void setSortNo(String sortNo) {
        this.sortNo = sortNo;
    }

    public String getParentStudyId() {
        return parentStudyId;
    }

    public void setParentStudyId(String parentStudyId) {
        this.parentStudyId = parentStudyId;
    }

    public String getStudyId() {
        return studyId;
    }

    public void setStudyId(String studyId) {
        this.studyId = studyId;
    }

    public String getBookClassCode() {
        return bookClassCode;
    }

    public void setBookClassCode(String bookClassCode) {
        this.bookClassCode = bookClassCode;
    }
}
