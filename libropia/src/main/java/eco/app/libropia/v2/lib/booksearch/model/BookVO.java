/*
 * Holds one book record as thirty-three text fields, each read and written through its own getter
 * and setter pair. The class has only the implicit no-argument constructor, so every field starts
 * as null until a setter runs. No setter checks, trims or converts its argument. Counts, dates,
 * flags and links are all kept as String, which leaves any parsing and validation to the code that
 * fills or reads the object, and an instance can be filled piece by piece and changed again at any
 * time.
 */
package eco.app.libropia.v2.lib.booksearch.model;

public class BookVO {
    /**
     * Key fields are plain text and nothing here makes them unique or non-null; since equals is
     * not overridden, two instances holding the same bookKey are still unequal objects.
     */
    private String bookKey;
    private String speciesKey;
    private String imageUrl;
    private String title;
    private String author;
    private String publisher;
    private String isbn;
    private String publishDate;
    private String bookType;
    private String detailUrl;
    /**
     * loanCount is text, so comparing two values as strings orders them by characters: "10" sorts
     * before "9" because '1' precedes '9', so parse to a number before ranking.
     */
    private String loanCount;
    private String callNo;
    private String matCode;
    private String formCode;
    private String regCode;
    private String manageCode;
    private String workingStatus;
    /**
     * loanDate, returnDate and reserveDate, like publishDate, carry no enforced format; ordering
     * them as strings matches date order only if every value shares one fixed-width layout.
     */
    private String loanDate;
    private String returnDate;
    private String regNo;
    private String location;
    /**
     * pageCount is text like loanCount, so blank or non-digit values pass through untouched and
     * must be handled by whatever code parses them.
     */
    private String pageCount;
    private String reserveDate;
    private String loanUser;
    private String loanKey;
    /**
     * canDelay, canCancel, canToIll and canToUnman are String flags rather than booleans, so null,
     * empty and any other text are distinct states; call equals on the expected literal rather
     * than on the field to avoid a NullPointerException when the flag is unset.
     */
    private String canDelay;
    private String libName;
    private String libCode;
    private String canCancel;
    /**
     * cancelUrl and delayUrl are stored verbatim with no URL parsing or encoding, so a malformed
     * value only surfaces when a caller uses it.
     */
    private String cancelUrl;
    private String delayUrl;
    private String canToIll;
    private String canToUnman;


    public String getRegNo() {
        return regNo;
    }

    public void setRegNo(String regNo) {
        this.regNo = regNo;
    }

    public String getBookKey() {
        return bookKey;
    }

    /**
     * Stores the argument into bookKey exactly as passed; passing null clears the key.
     */
    public void setBookKey(String bkey) {
        this.bookKey = bkey;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getIsbn() {
        return isbn;
    }

    public void setIsbn(String isbn) {
        this.isbn = isbn;
    }

    public String getCallNo() {
        return callNo;
    }

    public void setCallNo(String callNo) {
        this.callNo = callNo;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLibCode() {
        return libCode;
    }

    public void setLibCode(String libCode) {
        this.libCode = libCode;
    }

    public String getPublishDate() {
        return publishDate;
    }

    public void setPublishDate(String publishDate) {
        this.publishDate = publishDate;
    }

    public String getSpeciesKey() {
        return speciesKey;
    }

    /**
     * Writes speciesKey whatever the parameter is called, and like every setter here stores the
     * value unchanged.
     */
    public void setSpeciesKey(String skey_name) {
        this.speciesKey = skey_name;
    }

    public String getBookType() {
        return bookType;
    }

    public void setBookType(String bookType) {
        this.bookType = bookType;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public void setDetailUrl(String detailUrl) {
        this.detailUrl = detailUrl;
    }

    public String getLoanCount() {
        return loanCount;
    }

    public void setLoanCount(String loanCount) {
        this.loanCount = loanCount;
    }

    public String getMatCode() {
        return matCode;
    }

    public void setMatCode(String matCode) {
        this.matCode = matCode;
    }

    public String getFormCode() {
        return formCode;
    }

    public void setFormCode(String formCode) {
        this.formCode = formCode;
    }

    public String getRegCode() {
        return regCode;
    }

    public void setRegCode(String regCode) {
        this.regCode = regCode;
    }

    public String getManageCode() {
        return manageCode;
    }

    public void setManageCode(String manageCode) {
        this.manageCode = manageCode;
    }

    public String getWorkingStatus() {
        return workingStatus;
    }

    public void setWorkingStatus(String workingStatus) {
        this.workingStatus = workingStatus;
    }

    public String getLoanDate() {
        return loanDate;
    }

    public void setLoanDate(String loanDate) {
        this.loanDate = loanDate;
    }

    public String getReturnDate() {
        return returnDate;
    }

    public void setReturnDate(String returnDate) {
        this.returnDate = returnDate;
    }

    public String getPageCount() {
        return pageCount;
    }

    public void setPageCount(String pageCount) {
        this.pageCount = pageCount;
    }

    public String getReserveDate() {
        return reserveDate;
    }

    public void setReserveDate(String reserveDate) {
        this.reserveDate = reserveDate;
    }

    public String getLoanUser() {
        return loanUser;
    }

    public void setLoanUser(String loanUser) {
        this.loanUser = loanUser;
    }

    public String getLoanKey() {
        return loanKey;
    }

    public void setLoanKey(String loanKey) {
        this.loanKey = loanKey;
    }

    public String getCanDelay() {
        return canDelay;
    }

    public void setCanDelay(String canDelay) {
        this.canDelay = canDelay;
    }

    public String getLibName() {
        return libName;
    }

    public void setLibName(String libName) {
        this.libName = libName;
    }

    public String getCanCancel() {
        return canCancel;
    }

    public void setCanCancel(String canCancel) {
        this.canCancel = canCancel;
    }

    public String getCancelUrl() {
        return cancelUrl;
    }

    public void setCancelUrl(String cancelUrl) {
        this.cancelUrl = cancelUrl;
    }

    public String getDelayUrl() {
        return delayUrl;
    }

    public void setDelayUrl(String delayUrl) {
        this.delayUrl = delayUrl;
    }

    public String getCanToIll() {
        return canToIll;
    }

    public void setCanToIll(String canToIll) {
        this.canToIll = canToIll;
    }

    public String getCanToUnman() {
        return canToUnman;
    }

    /**
     * A new field needs its own getter and setter pair like the rest, since the class offers no
     * other way to read or write its state.
     */
    public void setCanToUnman(String canToUnman) {
        this.canToUnman = canToUnman;
    }
}
