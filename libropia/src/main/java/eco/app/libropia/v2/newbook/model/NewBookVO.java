/*
 * Combines one book's thumbnail, author and title with period dates and a total count in a single
 * object. Author and title can be set but have no getters here.
 */
package eco.app.libropia.v2.newbook.model;

public class NewBookVO {

    private String bookThumbnail;
    /**
     * The period dates are strings and are not checked against each other.
     */
    private String endPeriodDate;
    private String startPeriodDate;
    /**
     * totalCount is text, so a caller that needs a number must parse it.
     */
    private String totalCount;
    private String bookAuthor;
    private String bookTitle;

    public String getBookThumbnail() {
        return bookThumbnail;
    }

    public void setBookThumbnail(String bookThumbnail) {
        this.bookThumbnail = bookThumbnail;
    }

    public String getEndPeriodDate() {
        return endPeriodDate;
    }

    public void setEndPeriodDate(String endPeriodDate) {
        this.endPeriodDate = endPeriodDate;
    }

    public String getStartPeriodDate() {
        return startPeriodDate;
    }

    public void setStartPeriodDate(String startPeriodDate) {
        this.startPeriodDate = startPeriodDate;
    }

    public String getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(String totalCount) {
        this.totalCount = totalCount;
    }

    public void setBookAuthor(String bookAuthor) {
        this.bookAuthor = bookAuthor;
    }

    public void setBookTitle(String bookTitle) {
        this.bookTitle = bookTitle;
    }
}
