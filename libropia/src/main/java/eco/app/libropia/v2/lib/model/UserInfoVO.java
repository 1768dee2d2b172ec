/*
 * Collects one member's library account: login credentials, identity, loan and reservation counts,
 * card images, several text flags and a list of login window entries. Every member is a plain
 * getter and setter with no logic, so a value changes only when its setter is called. String and
 * object fields start as null. Field declarations are interleaved with the accessors, which Java
 * permits because methods can use fields declared further down the class.
 */
package eco.app.libropia.v2.lib.model;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class UserInfoVO {

	private String userId; 							// 도서관 아이디
	private String userPw; 							// 도서관 비번
	private String userName; 						// 회원 이름
	private String image;       					// 이미지
	private String libUserNo; 						// 회원번호
	private String libName;							// 도서관명
	/**
	 * The loan, reservation and appendix counts are Strings. Any sum or comparison needs parsing,
	 * which fails on null or on non-numeric text.
	 */
	private String loanCount;						// 대출수
	private String reserveCount;					// 예약수
	private String appendixCount;				    // 부록수
	private String libHomepageUrl;					// 도서관 홈페이지 URL
	/**
	 * This is plain text, not a boolean. Only the values in its comment are described, but any
	 * string or null is accepted.
	 */
	private String certifyYn;						// 도서관회원증, Y(등록), N(미등록)
	private String certifyKind;    					// 인증창출력위한 사용(로그인, 이페이지)
	private String tempUserNo;                     // 임시회원 고유번호

	public String getAppendixCount() {
		return appendixCount;
	}
	public void setAppendixCount(String appendixCount) {
		this.appendixCount = appendixCount;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getUserPw() {
		return userPw;
	}
	public void setUserPw(String userPw) {
		this.userPw = userPw;
	}
	public String getImage() {
		return image;
	}
	public void setImage(String image) {
		this.image = image;
	}
	public String getLibName() {
		return libName;
	}
	public void setLibName(String libName) {
		this.libName = libName;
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
	public String getMyStatus() {
		return myStatus;
	}
	public void setMyStatus(String myStatus) {
		this.myStatus = myStatus;
	}

	private String myStatus; 						// 대출상태 text1

	public String getLibCode() {
		return libCode;
	}
	public void setLibCode(String libCode) {
		this.libCode = libCode;
	}

	private String libCode;							// 도서관 코드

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
	public String getLibHomepageUrl() {
		return libHomepageUrl;
	}
	public void setLibHomepageUrl(String libHomepageUrl) {
		this.libHomepageUrl = libHomepageUrl;
	}
	public String getCertifyYn() {
		return certifyYn;
	}
	public void setCertifyYn(String certifyYn) {
		this.certifyYn = certifyYn;
	}
	public String getCertifyKind() {
		return certifyKind;
	}
	public void setCertifyKind(String certifyKind) {
		this.certifyKind = certifyKind;
	}



	private String isLibAgree;						// 도서관 약관동의
	/**
	 * The setter stores the caller's list reference without copying it. Later additions or
	 * removals through that reference are therefore visible through the getter, and the getter
	 * hands out the same list. The list is null until set.
	 */
	private ArrayList<LoginWindowInfoVO> loginWindowList;	// Wifi & Ebook & 회원증 창

	public ArrayList<LoginWindowInfoVO> getLoginWindowList() {
		return loginWindowList;
	}
	public void setLoginWindowList(
			ArrayList<LoginWindowInfoVO> loginWindowList) {
		this.loginWindowList = loginWindowList;
	}

	public String getCertifyEbookUse() {
		return certifyEbookUse;
	}
	public void setCertifyEbookUse(String certifyEbookUse) {
		this.certifyEbookUse = certifyEbookUse;
	}



	private String certifyEbookUse;					// EBOOK 인증 사용

	public String getIsLibAgree() {
		return isLibAgree;
	}
	public void setIsLibAgree(String isLibAgree) {
		this.isLibAgree = isLibAgree;
	}
	public String getIsDefaultYn() {
		return isDefaultYn;
	}
	public void setIsDefaultYn(String isDefaultYn) {
		this.isDefaultYn = isDefaultYn;
	}

	private String isDefaultYn;        		// 대표 도서관
	public String getTempUserNo() {
		return tempUserNo;
	}
	public void setTempUserNo(String tempUserNo) {
		this.tempUserNo = tempUserNo;
	}

	public String getUserNoShowType() {
		return userNoShowType;
	}
	public void setUserNoShowType(String userNoShowType) {
		this.userNoShowType = userNoShowType;
	}

	private String userNoShowType;        		// 회원번호 출력유무

	public String getUserSmartCertify() {
		return userSmartCertify;
	}
	public void setUserSmartCertify(String userSmartCertify) {
		this.userSmartCertify = userSmartCertify;
	}

	private String userSmartCertify;        		// 개별비번 사용유무(Y/N)
	/**
	 * Here the barcode and QR are Bitmap images, whereas TempLibCardInfoVO holds them as strings.
	 * Moving data between the two types needs a conversion, since neither class performs one.
	 */
	private Bitmap barcode; 			// 바코드
	private Bitmap qrcode;  			// qr

	public Bitmap getBarcode() {
		return barcode;
	}
	public void setBarcode(Bitmap barcode) {
		this.barcode = barcode;
	}
	public Bitmap getQrcode() {
		return qrcode;
	}
	public void setQrcode(Bitmap qrcode) {
		this.qrcode = qrcode;
	}

	/**
	 * These flags have no fixed value set in this class. They read null until a setter is called.
	 */
	private String isSmsAuthUse;
	/**
	 * The date layout in the comment is not enforced. The setter stores any text, so comparisons
	 * must parse and validate it first.
	 */
	private String loanStopDate;		// 대출정지일 		"yyyy.mm.dd"
	private String isTempCardUse;

	public String getIsSmsAuthUse() {
		return isSmsAuthUse;
	}
	public void setIsSmsAuthUse(String isSmsAuthUse) {
		this.isSmsAuthUse = isSmsAuthUse;
	}
	public String getLoanStopDate() {
		return loanStopDate;
	}
	public void setLoanStopDate(String loanStopDate) {
		this.loanStopDate = loanStopDate;
	}
	public String getIsTempCardUse() {
		return isTempCardUse;
	}
	public void setIsTempCardUse(String isTempCardUse) {
		this.isTempCardUse = isTempCardUse;
	}

	private String kiMemberYn;			// 국가자료 소속여부
	/**
	 * Like the other Yn fields, this is text that callers compare directly, and it reads null when
	 * unset.
	 */
	private String illMemberYn;			// 타도서관 대출 소속여부

	public String getKiMemberYn() {
		return kiMemberYn;
	}
	public void setKiMemberYn(String kiMemberYn) {
		this.kiMemberYn = kiMemberYn;
	}
	public String getIllMemberYn() {
		return illMemberYn;
	}
	public void setIllMemberYn(String illMemberYn) {
		this.illMemberYn = illMemberYn;
	}


}
