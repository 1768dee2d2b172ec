/*
 * Holds one book found by a web search: author, publisher, publish year, title, a thumbnail
 * address and the address of a detail service. isbn and price are stored through setters but have
 * no getters here.
 */
package eco.app.libropia.v2.mylib.model;

public class WebSearchBookVO {

    private String author;
    /**
     * The year is kept as a string, so it is shown as received.
     */
    private String publishYear;
    private String publisher;
    private String thumbnailUrl;
    private String title;
    private String webSearchDetailServiceURL;
    private String isbn;
    /**
     * price is text, not a number, and is not formatted here.
     */
    private String price;

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getPublishYear() {
        return publishYear;
    }

    public void setPublishYear(String publishYear) {
        this.publishYear = publishYear;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getWebSearchDetailServiceURL() {
        return webSearchDetailServiceURL;
    }

    public void setWebSearchDetailServiceURL(String webSearchDetailServiceURL) {
        this.webSearchDetailServiceURL = webSearchDetailServiceURL;
    }

    public void setIsbn(String isbn) {
        this.isbn = isbn;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
