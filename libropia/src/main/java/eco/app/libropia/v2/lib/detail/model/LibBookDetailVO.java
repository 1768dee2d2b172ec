/*
 * Flat, mutable record of one book's detail: bibliographic text, links, service and loan flags,
 * counts, a rating and a holding library. Each value has its own getter and setter. No method
 * reads another field or checks its input, so every value is exactly what the last setter stored.
 * All fields are Strings except starPoint.
 */
package eco.app.libropia.v2.lib.detail.model;

public class LibBookDetailVO
{

	/**
	 * Title, author, publication year and publisher are free text, with no trimming or format
	 * rules applied here.
	 */
	private String title; // 디테일
	private String bookAuthor; // 디테일
	private String publisherYear; // 디테일
	private String publisher; // 디테일
	private String reservationUrl; // 실시간 예약 url
	private String saveInfo; // 내독서 정보저장
	private String aladinUrl; // 알라딘 url
	/**
	 * This is a primitive float, so it can never be null, and it returns 0.0 both before
	 * setStarPoint is called and for a real zero rating.
	 */
	private float starPoint; // 별점
	/**
	 * The count is kept as a String, so comparing or summing waiting users needs parsing, and the
	 * caller must handle a null or non-numeric value.
	 */
	private String reserveUserCount; // 대기
	private String bookSpeciesKey; // 서지키
	/**
	 * Flags such as ebookYn are raw Strings rather than booleans, so callers compare text, and any
	 * casing or unexpected value passes through unchanged.
	 */
	private String ebookYn;
	private String ebookLentServiceUrl; // 전자도서 관련 url
	private String bookIsbn;
	private String bookKey;
	/**
	 * Like reserveUserCount, this count is text and must be parsed before any arithmetic.
	 */
	private String favoriteCount; // 즐겨찾기 숫자
	private String ebookLendingYn;
	/**
	 * The two appendix flags are independent fields, so setting one leaves the other untouched.
	 */
	private String bookAppendixLillUseYn;           // 부록 CD 상세 사용여부
	private String bookAppendixLoanUseYn;			 // 부록 CD 대출 가능 여부
	private String msgCanNotLoan;
	private String thumbnailUrl; // 썸네일 이미지

	public String getBookAppendixLillUseYn() {
		return bookAppendixLillUseYn;
	}
    public void setBookAppendixLillUseYn(String bookAppendixLillUseYn) {
        this.bookAppendixLillUseYn = bookAppendixLillUseYn;
    }

    /**
     * This field is separate from isIllTransUse despite the similar name, and each has its own
     * getter and setter, so a value set through one is never visible through the other.
     */
    private String isLIllTransUse;

	public String getIsLIllTransUse() {
        return isLIllTransUse;
    }
    public void setIsLIllTransUse(String isLIllTransUse) {
        this.isLIllTransUse = isLIllTransUse;
    }

	public String getBookAppendixLoanUseYn() {
		return bookAppendixLoanUseYn;
	}
	public void setBookAppendixLoanUseYn(String bookAppendixLoanUseYn) {
		this.bookAppendixLoanUseYn = bookAppendixLoanUseYn;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}
	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	/**
	 * These accessors appear before the isUnmanUse field they use, which is fine because Java
	 * resolves fields across the whole class body.
	 */
	public String getIsUnmanUse() {
		return isUnmanUse;
	}
	public void setIsUnmanUse(String isUnmanUse) {
		this.isUnmanUse = isUnmanUse;
	}
	private String isUnmanUse; // 무인대출기
	private String isIllTransUse; // 타도서관신청
	private String isReservationUse; // 실시환 예약서비스
	public String getBookLocation() {
		return bookLocation;
	}
	public void setBookLocation(String bookLocation) {
		this.bookLocation = bookLocation;
	}

	public String getIsIllTransUse() {
		return isIllTransUse;
	}
	public void setIsIllTransUse(String isIllTransUse) {
		this.isIllTransUse = isIllTransUse;
	}
	public String getIsReservationUse() {
		return isReservationUse;
	}
	public void setIsReservationUse(String isReservationUse) {
		this.isReservationUse = isReservationUse;
	}

	private String bookLocation;
	public String getBookIsbn() {
		return bookIsbn;
	}
	public void setBookIsbn(String bookIsbn) {
		this.bookIsbn = bookIsbn;
	}
	private String separateShelf; // 특치기호
	public String getSeparateShelf() {
		return separateShelf;
	}
	public void setSeparateShelf(String separateShelf) {
		this.separateShelf = separateShelf;
	}
	/**
	 * bookMatCode and bookFormCode are opaque code text, and no lookup or validation of them
	 * happens here.
	 */
	private String bookMatCode;
	public String getBookMatCode() {
		return bookMatCode;
	}
	public void setBookMatCode(String bookMatCode) {
		this.bookMatCode = bookMatCode;
	}
	private String bookFormCode; // 형식구분
	public String getBookFormCode() {
		return bookFormCode;
	}
	public void setBookFormCode(String bookFormCode) {
		this.bookFormCode = bookFormCode;
	}
	/**
	 * The price is stored as a String, so any currency symbols or separators arrive untouched and
	 * numeric use requires parsing.
	 */
	private String bookPrice; // 도서 가격
	public String getBookPrice() {
		return bookPrice;
	}
	public void setBookPrice(String bookPrice) {
		this.bookPrice = bookPrice;
	}
	public String getReserveUserCount() {
		return reserveUserCount;
	}
	public void setReserveUserCount(String reserveUserCount) {
		this.reserveUserCount = reserveUserCount;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}

	private String userKey;
	/**
	 * returnPlanDate is held as text with no date parsing, so its format is whatever the setter
	 * received.
	 */
	private String returnPlanDate;
	private String regNo;
	private String bookPage;

	/**
	 * libCode and libName are set separately, and nothing keeps them consistent with each other.
	 */
	private String libCode;
	private String libName;
	private String regCode;

	private String workingStatus;

	private String callNo;

	/**
	 * Review and comment counts are text, like the other counts in this class.
	 */
	private String reviewCount;
	private String commentCount;

	public String getRegNo() {
		return regNo;
	}
	public void setRegNo(String regNo) {
		this.regNo = regNo;
	}
	public String getReservationUrl() {
		return reservationUrl;
	}
	public void setReservationUrl(String reservationUrl) {
		this.reservationUrl = reservationUrl;
	}
	public String getPublisherYear() {
		return publisherYear;
	}
	public void setPublisherYear(String publisherYear) {
		this.publisherYear = publisherYear;
	}
	public String getBookKey() {
		return bookKey;
	}
	public void setBookKey(String bookKey) {
		this.bookKey = bookKey;
	}
	public String getPublisher() {
		return publisher;
	}
	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}
	public String getWorkingStatus() {
		return workingStatus;
	}
	public void setWorkingStatus(String workingStatus) {
		this.workingStatus = workingStatus;
	}
	public String getBookPage() {
		return bookPage;
	}
	public void setBookPage(String bookPage) {
		this.bookPage = bookPage;
	}
	public String getReturnPlanDate() {
		return returnPlanDate;
	}
	public void setReturnPlanDate(String returnPlanDate) {
		this.returnPlanDate = returnPlanDate;
	}
	public String getRegCode() {
		return regCode;
	}
	public void setRegCode(String regCode) {
		this.regCode = regCode;
	}
	public String getLibName() {
		return libName;
	}
	public void setLibName(String libName) {
		this.libName = libName;
	}
	public String getLibCode() {
		return libCode;
	}
	public void setLibCode(String libCode) {
		this.libCode = libCode;
	}
	public String getCallNo() {
		return callNo;
	}
	public void setCallNo(String callNo) {
		this.callNo = callNo;
	}
	public String getBookAuthor() {
		return bookAuthor;
	}
	public void setBookAuthor(String bookAuthor) {
		this.bookAuthor = bookAuthor;
	}
	public String getReviewCount() {
		return reviewCount;
	}
	public void setReviewCount(String reviewCount) {
		this.reviewCount = reviewCount;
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
	public float getStarPoint() {
		return starPoint;
	}
	public void setStarPoint(float starPoint) {
		this.starPoint = starPoint;
	}
	/**
	 * tagUid is stored as given, with no length or format check.
	 */
	private String tagUid;
	public String getTagUid() {
		return tagUid;
	}
	public void setTagUid(String tagUid) {
		this.tagUid = tagUid;
	}

	/**
	 * This is another text flag, and nothing links it to msgCanNotLoan, so callers decide whether
	 * to show that message.
	 */
	private String libLoanUserYn;
	public String getLibLoanUserYn() {
		return libLoanUserYn;
	}
	public void setLibLoanUserYn(String libLoanUserYn) {
		this.libLoanUserYn = libLoanUserYn;
	}
	public String getMsgCanNotLoan() {
		return msgCanNotLoan;
	}
	public void setMsgCanNotLoan(String msgCanNotLoan) {
		this.msgCanNotLoan = msgCanNotLoan;
	}
	public String getAladinUrl() {
		return aladinUrl;
	}
	public void setAladinUrl(String aladinUrl) {
		this.aladinUrl = aladinUrl;
	}
	public String getUserKey() {
		return userKey;
	}
	public void setUserKey(String userKey) {
		this.userKey = userKey;
	}
	public String getSaveInfo() {
		return saveInfo;
	}
	public void setSaveInfo(String saveInfo) {
		this.saveInfo = saveInfo;
	}
	public String getEbookYn() {
		return ebookYn;
	}
	public void setEbookYn(String ebookYn) {
		this.ebookYn = ebookYn;
	}
	/**
	 * URL fields are kept as plain Strings and never parsed here, so a malformed value is only
	 * noticed where it is used.
	 */
	public String getEbookLentServiceUrl() {
		return ebookLentServiceUrl;
	}
	public void setEbookLentServiceUrl(String ebookLentServiceUrl) {
		this.ebookLentServiceUrl = ebookLentServiceUrl;
	}
	public String getEbookLendingYn() {
		return ebookLendingYn;
	}
	public void setEbookLendingYn(String ebookLendingYn) {
		this.ebookLendingYn = ebookLendingYn;
	}

	/**
	 * bookSpeciesKey and bookKey are separate identifiers with separate accessors, and this class
	 * does not derive one from the other.
	 */
	public String getBookSpeciesKey() {
		return bookSpeciesKey;
	}
	public void setBookSpeciesKey(String bookSpeciesKey) {
		this.bookSpeciesKey = bookSpeciesKey;
	}



}
