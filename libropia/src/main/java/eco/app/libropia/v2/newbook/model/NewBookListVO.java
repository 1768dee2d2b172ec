/*
 * Holds one entry of a new-book list: author, ISBN, publish date, publisher, thumbnail address and
 * title, each with a getter and setter, plus a registration date that can only be set.
 */
package eco.app.libropia.v2.newbook.model;

public class NewBookListVO {

    private String bookAuthor;
    private String bookIsbn;
    /**
     * Dates are kept as strings in whatever form the data supplies; nothing here parses or checks
     * them.
     */
    private String bookPublishDate;
    private String bookPublisher;
    /**
     * The thumbnail is an image address kept as text.
     */
    private String bookThumbnail;
    private String bookTitle;
    private String regDate;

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

    public String getBookPublishDate() {
        return bookPublishDate;
    }

    public void setBookPublishDate(String bookPublishDate) {
        this.bookPublishDate = bookPublishDate;
    }

    public String getBookPublisher() {
        return bookPublisher;
    }

    public void setBookPublisher(String bookPublisher) {
        this.bookPublisher = bookPublisher;
    }

    public String getBookThumbnail() {
        return bookThumbnail;
    }

    public void setBookThumbnail(String bookThumbnail) {
        this.bookThumbnail = bookThumbnail;
    }

    public String getBookTitle() {
        return bookTitle;
    }

    public void setBookTitle(String bookTitle) {
        this.bookTitle = bookTitle;
    }

    public void setRegDate(String regDate) {
        this.regDate = regDate;
    }
}
