/*
 * Describes one menu icon entry: string codes for the menu's identity, link target and display
 * rules, the owning library code, and an optional Drawable for its picture. Every member is a
 * plain accessor pair with no logic. The single-letter codes noted beside the fields are therefore
 * not enforced, and any unset field reads back as null.
 */
package eco.app.libropia.v2.lib.model;

import android.graphics.drawable.Drawable;

public class LibIconsVO {
	
	private String menuSeq;				// 메뉴 순서번호
	private String dataLinkageInfo;		// 커스텀(고정매칭)
	
	public String getMenuSeq() {
		return menuSeq;
	}
	public void setMenuSeq(String menuSeq) {
		this.menuSeq = menuSeq;
	}
	public String getDataLinkageInfo() {
		return dataLinkageInfo;
	}
	public void setDataLinkageInfo(String dataLinkageInfo) {
		this.dataLinkageInfo = dataLinkageInfo;
	}
	
	private String menuIconId;		// 메뉴 아이콘 번호
	private String menuId;			// 메뉴 번호
	private String menuDesc;		// 메뉴명
	private String pageLinkPath;	// 페이지 호출 경로 (ex: bookSearch, seatReservation)
	/**
	 * The value is compared as text. A null or any letter outside those listed matches none of the
	 * listed link kinds.
	 */
	private String appLinkType;		// 연결 방식 (내부, 외부)		//	B(브라우저 - 외부), C(앱 내부), I(iBrary 외부)
	private String needCertify;     //	Y(로그인 필요)
	private String menuShowingType;  //	D(화면 - Depth2), T(하단 - Depth1)
	/**
	 * This flag sits beside needCertify, but nothing in this class relates the two values or keeps
	 * them consistent.
	 */
	private String certifyYN;
	private String libCode;
	/**
	 * The setter stores the caller's Drawable reference without copying it, so the getter returns
	 * that same shared object.
	 */
	private Drawable iconImage;		

	public String getTempImageName() {
		return tempImageName;
	}
	public void setTempImageName(String tempImageName) {
		this.tempImageName = tempImageName;
	}
	/**
	 * The field is declared after its accessors. Java lets instance methods use fields declared
	 * later in the class, so this order changes nothing.
	 */
	private String tempImageName;
	public String getMenuIconId() {
		return menuIconId;
	}
	public void setMenuIconId(String menuIconId) {
		this.menuIconId = menuIconId;
	}
	public String getMenuId() {
		return menuId;
	}
	public void setMenuId(String menuId) {
		this.menuId = menuId;
	}
	public String getMenuDesc() {
		return menuDesc;
	}
	public void setMenuDesc(String menuDesc) {
		this.menuDesc = menuDesc;
	}
	public String getPageLinkPath() {
		return pageLinkPath;
	}
	public void setPageLinkPath(String pageLinkPath) {
		this.pageLinkPath = pageLinkPath;
	}
	public String getAppLinkType() {
		return appLinkType;
	}
	public void setAppLinkType(String appLinkType) {
		this.appLinkType = appLinkType;
	}
	public String getNeedCertify() {
		return needCertify;
	}
	public void setNeedCertify(String needCertify) {
		this.needCertify = needCertify;
	}
	public String getMenuShowingType() {
		return menuShowingType;
	}
	public void setMenuShowingType(String menuShowingType) {
		this.menuShowingType = menuShowingType;
	}
	public String getCertifyYN() {
		return certifyYN;
	}
	public void setCertifyYN(String certifyYN) {
		this.certifyYN = certifyYN;
	}
	public String getLibCode() {
		return libCode;
	}
	public void setLibCode(String libCode) {
		this.libCode = libCode;
	}
	public Drawable getIconImage() {
		return iconImage;
	}
	public void setIconImage(Drawable iconImage) {
		this.iconImage = iconImage;
	}
}
