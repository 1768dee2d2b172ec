/*
 * Holds the data shown on one library membership card: counts, status text, the QR and barcode
 * contents, member identity and several Y/N flags. All thirteen fields are Strings behind plain
 * accessors with no validation. A caller gets back exactly what was set, or null if nothing was.
 */
package eco.app.libropia.v2.lib.model;

public class TempLibCardInfoVO {

	/**
	 * The counts are text. Arithmetic or comparison needs Integer.parseInt, which throws
	 * NumberFormatException on null or on non-numeric input.
	 */
	private String appendixCount;		// 회원증 부록수
	private String loanCount;			// 대출현황
	private String reserveCount;		// 예약현황
	private String userState;			// 대출현황 text1
	/**
	 * The QR and barcode values are kept as strings. This class holds no image for them.
	 */
	private String qrcode;				// QR
	private String barcode;				// 바코드
	private String userName;        	// 회원 이름
	private String libUserNo; 			// 회원번호
	private String isDefaultYn; 		// 대표 회원증
	/**
	 * The Y and N values named beside this field are not enforced. Any other text, or null, passes
	 * through unchanged.
	 */
	private String userNoShowYn;	    // 회원번호 		"Y", "N"
	/**
	 * The date layout noted beside this field is not checked. The setter accepts any text, so code
	 * comparing dates must parse and validate it.
	 */
	private String loanStopDate;		// 대출정지일 		"yyyy.mm.dd"
	private String klMemberYn;			// 국가정보자원관리원 소속여부
	private String illMemberYn;			// 타도서관 대출 소속여부


	public String getAppendixCount() {
		return appendixCount;
	}
	public void setAppendixCount(String appendixCount) {
		this.appendixCount = appendixCount;
	}
	public String getLoanCount() {
		return loanCount;
	}
	public void setLoanCount(String loanCount) {
		this.loanCount = loanCount;
	}
	public String getReserveCount() {
		return reserveCount;
	}
	public void setReserveCount(String reserveCount) {
		this.reserveCount = reserveCount;
	}
	public String getUserState() {
		return userState;
	}
	public void setUserState(String userState) {
		this.userState = userState;
	}
	public String getQrcode() {
		return qrcode;
	}
	public void setQrcode(String qrcode) {
		this.qrcode = qrcode;
	}
	public String getBarcode() {
		return barcode;
	}
	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getLibUserNo() {
		return libUserNo;
	}
	public void setLibUserNo(String libUserNo) {
		this.libUserNo = libUserNo;
	}
	public String getIsDefaultYn() {
		return isDefaultYn;
	}
	public void setIsDefaultYn(String isDefaultYn) {
		this.isDefaultYn = isDefaultYn;
	}
	public String getUserNoShowYn() {
		return userNoShowYn;
	}
	public void setUserNoShowYn(String userNoShowYn) {
		this.userNoShowYn = userNoShowYn;
	}
	public String getLoanStopDate() {
		return loanStopDate;
	}
	public void setLoanStopDate(String loanStopDate) {
		this.loanStopDate = loanStopDate;
	}
	public String getKlMemberYn() {
		return klMemberYn;
	}
	public void setKlMemberYn(String klMemberYn) {
		this.klMemberYn = klMemberYn;
	}
	public String getIllMemberYn() {
		return illMemberYn;
	}
	public void setIllMemberYn(String illMemberYn) {
		this.illMemberYn = illMemberYn;
	}
	
	
	
	
}
