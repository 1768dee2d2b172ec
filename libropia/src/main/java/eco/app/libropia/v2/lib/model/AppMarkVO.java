/*
 * Holds one book entry from a loan or reservation list, together with its shelf room and
 * call-number push details. It is a plain mutable bean: every field is a String that starts as
 * null and is changed only through its setter, with no checks or conversion on the way in or out.
 * No field depends on another, so a caller may fill any subset in any order.
 */
package eco.app.libropia.v2.lib.model;

public class AppMarkVO {
	
	private String bookTitle;			// 대출리스트, 예약리스트 도서명
	private String bookAuthor;			// 대출리스트, 예약리스트 저자명
	private String bookPublisher;		// 대출리스트, 예약리스트 출판사명
	/**
	 * The year is kept as text, so any numeric comparison or sort has to parse it first.
	 */
	private String bookPublisherYear;	// 대출리스트, 예약리스트 출판년도
	private String bookThumbnailURL;	// 대출리스트, 예약리스트 썸네일
	/**
	 * The ISBN is stored exactly as given. Its length and check digit are never validated here.
	 */
	private String bookISBN;			// 대출리스트, 예약리스트 ISBN
		
	private String libraryBookLocationRoom;	// 대출리스트 위치(실명)

	private String callNo;							// 청구기호
	/**
	 * The send date is free text. No format is parsed or enforced, so ordering entries by this
	 * value needs the caller to parse it.
	 */
	private String callNoSendPushDate;				// 호출번호 푸시 발송일
	private String callNoHistoryDeleteServiceUrl;	// 호출번호삭제 서비스Url,  Default: null	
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
	public String getBookThumbnailURL() {
		return bookThumbnailURL;
	}
	public void setBookThumbnailURL(String bookThumbnailURL) {
		this.bookThumbnailURL = bookThumbnailURL;
	}
	public String getBookISBN() {
		return bookISBN;
	}
	public void setBookISBN(String bookISBN) {
		this.bookISBN = bookISBN;
	}
	public String getLibraryBookLocationRoom() {
		return libraryBookLocationRoom;
	}
	public void setLibraryBookLocationRoom(String libraryBookLocationRoom) {
		this.libraryBookLocationRoom = libraryBookLocationRoom;
	}
	public String getCallNo() {
		return callNo;
	}
	public void setCallNo(String callNo) {
		this.callNo = callNo;
	}
	public String getCallNoSendPushDate() {
		return callNoSendPushDate;
	}
	public void setCallNoSendPushDate(String callNoSendPushDate) {
		this.callNoSendPushDate = callNoSendPushDate;
	}
	public String getCallNoHistoryDeleteServiceUrl() {
		return callNoHistoryDeleteServiceUrl;
	}
	public void setCallNoHistoryDeleteServiceUrl(
			String callNoHistoryDeleteServiceUrl) {
		this.callNoHistoryDeleteServiceUrl = callNoHistoryDeleteServiceUrl;
	}
	

}
