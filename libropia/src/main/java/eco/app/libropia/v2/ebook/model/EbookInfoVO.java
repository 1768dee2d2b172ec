package eco.app.libropia.v2.ebook.model;

/**
 * Holds one library's offer of an e-book: bibliographic fields, the owning library's code and
 * name, and lending and reservation counts and flags. All are kept as strings with plain accessors
 * and no checks.
 */
public class EbookInfoVO {

    private String author;
    private String bookInfoLink;
    private String comcode;
    /**
     * Code and name of the library offering this copy; EBookSearchVO groups several such entries
     * under one title through its libInfo list.
     */
    private String libCode;
    private String libName;
    private String publisher;
    private String thumbnail;
    private String title;
    private String fileType;
    private String id;
    /**
     * Counts are stored as unparsed strings, so a blank or non-numeric value is kept as it is and
     * callers must parse it themselves.
     */
    private String lentCount;
    /**
     * Lending and reservation flags are stored as given; no set of allowed values is enforced
     * here.
     */
    private String lendingFlag;
    private String reserveCount;
    private String reserveFlag;
    private String volumnCount;

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getBookInfoLink() {
        return bookInfoLink;
    }

    public void setBookInfoLink(String bookInfoLink) {
        this.bookInfoLink = bookInfoLink;
    }

    public String getComcode() {
        return comcode;
    }

    public void setComcode(String comcode) {
        this.comcode = comcode;
    }

    public String getLibCode() {
        return libCode;
    }

    public void setLibCode(String libCode) {
        this.libCode = libCode;
    }

    public String getLibName() {
        return libName;
    }

    public void setLibName(String libName) {
        this.libName = libName;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLentCount(String lentCount) {
        this.lentCount = lentCount;
    }

    public void setLendingFlag(String lendingFlag) {
        this.lendingFlag = lendingFlag;
    }

    public void setReserveCount(String reserveCount) {
        this.reserveCount = reserveCount;
    }

    public void setReserveFlag(String reserveFlag) {
        this.reserveFlag = reserveFlag;
    }

    public void setVolumnCount(String volumnCount) {
        this.volumnCount = volumnCount;
    }
}
