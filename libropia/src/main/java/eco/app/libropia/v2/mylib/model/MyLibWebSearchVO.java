/*
 * Carries one result from a library catalogue search in a single mutable bean, holding catalogue
 * and holding data plus a second group of request fields marked by the comment below. Every value
 * is a String with plain getters and setters and no validation. Numeric fields such as price and
 * loan count therefore arrive as text, and dates keep whatever format their source used. The
 * request fields stay null for a plain search result unless a caller sets them, so readers should
 * not assume either group is filled.
 */
package eco.app.libropia.v2.mylib.model;

public class MyLibWebSearchVO {
    /**
     * This key is stored as given and is not derived from or checked against the ISBN or the book
     * key.
     */
    private String speciesKey;          //고유키
    private String title;               //도서명
    private String author;              //작가명
    private String publisher;           //출판사
    private String isbn;                //ISBN
    private String imageUrl;            //이미지 URL
    private String detailUrl;           //자세히보기 URL
    /**
     * The manage code is kept apart from libCode and regCode, and this class does not relate the
     * three.
     */
    private String manageCode;
    private String callNo;              //청구기호
    private String formCode;            //매체코드
    private String matCode;             //자료실코드
    /**
     * The book key is separate from speciesKey, so setting one leaves the other unchanged.
     */
    private String bookKey;
    private String publishDate;         //출판연도
    private String locationRoom;        //자료실명
    /**
     * The loan count and price are text, so comparing or summing them needs parsing: "100" sorts
     * before "20" as a string.
     */
    private String loanCount;           //대출건수
    private String price;               //금액
    /**
     * The status is free text with no enforced set of values, and the same holds for the state
     * field further down.
     */
    private String workingStatus;       //상태값
    /**
     * The library code here and the regCode below are two independent fields, so setting one does
     * not set the other.
     */
    private String libCode;             //도서관코드
    /**
     * The library name is not looked up from the library code; both must be set by the caller.
     */
    private String libName;             //도서관명

    //희망도서
    private String registDate;          //신청일자
    /**
     * The request and order dates are separate strings with no check that one comes before the
     * other.
     */
    private String applyDate;           //발주일자
    private String applicantName;       //신청자
    private String state;               //상태
    private String reason;              //사유
    /**
     * The cancellation URL is stored as given; this class never builds, checks or opens it.
     */
    private String furnishBookCancelURL; //도서구입 취소요청 URL
    private String regCode;             //도서관 코드
    /**
     * The applicant key and applicant name are independent, and nothing keeps them matched to the
     * same person.
     */
    private String applicantKey;        //신청자

    public String getLibName() {
        return libName;
    }

    public void setLibName(String libName) {
        this.libName = libName;
    }

    public String getRegCode() {
        return regCode;
    }

    public void setRegCode(String regCode) {
        this.regCode = regCode;
    }

    public String getWorkingStatus() {
        return workingStatus;
    }

    public void setWorkingStatus(String workingStatus) {
        this.workingStatus = workingStatus;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getIsbn() {
        return isbn;
    }

    public void setIsbn(String isbn) {
        this.isbn = isbn;
    }

    public String getManageCode() {
        return manageCode;
    }

    public void setManageCode(String manageCode) {
        this.manageCode = manageCode;
    }

    public String getCallNo() {
        return callNo;
    }

    public void setCallNo(String callNo) {
        this.callNo = callNo;
    }

    public String getSpeciesKey() {
        return speciesKey;
    }

    public void setSpeciesKey(String speciesKey) {
        this.speciesKey = speciesKey;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public void setDetailUrl(String detailUrl) {
        this.detailUrl = detailUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getFormCode() {
        return formCode;
    }

    public void setFormCode(String formCode) {
        this.formCode = formCode;
    }

    public String getBookKey() {
        return bookKey;
    }

    public void setBookKey(String bookKey) {
        this.bookKey = bookKey;
    }

    public String getMatCode() {
        return matCode;
    }

    public void setMatCode(String matCode) {
        this.matCode = matCode;
    }

    public String getPublishDate() {
        return publishDate;
    }

    public void setPublishDate(String publishDate) {
        this.publishDate = publishDate;
    }

    public String getLocationRoom() {
        return locationRoom;
    }

    public void setLocationRoom(String locationRoom) {
        this.locationRoom = locationRoom;
    }

    public String getLoanCount() {
        return loanCount;
    }

    public void setLoanCount(String loanCount) {
        this.loanCount = loanCount;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getLibCode() {
        return libCode;
    }

    public void setLibCode(String libCode) {
        this.libCode = libCode;
    }

    public String getRegistDate() {
        return registDate;
    }

    public void setRegistDate(String registDate) {
        this.registDate = registDate;
    }

    public String getApplyDate() {
        return applyDate;
    }

    public void setApplyDate(String applyDate) {
        this.applyDate = applyDate;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getApplicantName() {
        return applicantName;
    }

    public void setApplicantName(String applicantName) {
        this.applicantName = applicantName;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getFurnishBookCancelURL() {
        return furnishBookCancelURL;
    }

    public void setFurnishBookCancelURL(String furnishBookCancelURL) {
        this.furnishBookCancelURL = furnishBookCancelURL;
    }

    public String getApplicantKey() {
        return applicantKey;
    }

    public void setApplicantKey(String applicantKey) {
        this.applicantKey = applicantKey;
    }
}
