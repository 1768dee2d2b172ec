/*
 * Describes one library's e-book setup: its code, name, platform type, an attachment flag and the
 * URLs for its e-book services, such as main data, categories, recommendations, new and best
 * lists, search, login, member registration, lending and return lists, device removal and platform
 * links. It is a plain holder with a getter and setter for each field and no logic. Every field is
 * null until set, and setters store values unchanged, so a missing URL must be checked by the
 * caller before use. Instances are collected in the map held by EbookMainVO.
 */
package eco.app.libropia.v2.ebook.model;

public class EbookLibInfoVO {
	private String libCode;
	private String libName;
	/**
	 * Kept as free text; nothing here restricts it to known values.
	 */
	private String platformType;
	/**
	 * A string rather than a boolean, so callers compare its text.
	 */
	private String attachedYn; // 전자도서관과 제휴 했는지 여부
	// 전체 ebook 에서의 URL 정보들
	private String urlMainDataLink;
	private String urlCategoryLink;
	private String urlRecommendLink;
	private String urlRegMemberLink;
	private String urlLentListLink;
	private String urlLoginLink;
	private String urlDelDeviceLink;
	private String urlReturnListLink;
	private String urlNewLink;
	private String urlBestLink;
	private String urlSearchLink;
	/**
	 * The three platform URLs are independent fields; setting one leaves the others unchanged.
	 */
	private String urlPlatformAdd;
	private String urlPlatform;
	private String urlPlatformDrm;

	public String getLibCode() {
		return libCode;
	}

	public void setLibCode( String libCode ) {
		this.libCode = libCode;
	}

	public String getLibName() {
		return libName;
	}

	public void setLibName( String libName ) {
		this.libName = libName;
	}

	public String getPlatformType() {
		return platformType;
	}

	public void setPlatformType( String platformType ) {
		this.platformType = platformType;
	}

	public String getAttachedYn() {
		return attachedYn;
	}

	public void setAttachedYn( String attachedYn ) {
		this.attachedYn = attachedYn;
	}

	public String getUrlMainDataLink() {
		return urlMainDataLink;
	}

	public void setUrlMainDataLink( String urlMainDataLink ) {
		this.urlMainDataLink = urlMainDataLink;
	}

	public String getUrlCategoryLink() {
		return urlCategoryLink;
	}

	public void setUrlCategoryLink( String urlCategoryLink ) {
		this.urlCategoryLink = urlCategoryLink;
	}

	public String getUrlRecommendLink() {
		return urlRecommendLink;
	}

	public void setUrlRecommendLink( String urlRecommendLink ) {
		this.urlRecommendLink = urlRecommendLink;
	}

	public String getUrlRegMemberLink() {
		return urlRegMemberLink;
	}

	public void setUrlRegMemberLink( String urlRegMemberLink ) {
		this.urlRegMemberLink = urlRegMemberLink;
	}

	public String getUrlLentListLink() {
		return urlLentListLink;
	}

	public void setUrlLentListLink( String urlLentListLink ) {
		this.urlLentListLink = urlLentListLink;
	}

	public String getUrlLoginLink() {
		return urlLoginLink;
	}

	public void setUrlLoginLink( String urlLoginLink ) {
		this.urlLoginLink = urlLoginLink;
	}

	public String getUrlDelDeviceLink() {
		return urlDelDeviceLink;
	}

	public void setUrlDelDeviceLink( String urlDelDeviceLink ) {
		this.urlDelDeviceLink = urlDelDeviceLink;
	}

	public String getUrlNewLink() {
		return urlNewLink;
	}

	public void setUrlNewLink(String urlNewLink) {
		this.urlNewLink = urlNewLink;
	}

	public String getUrlBestLink() {
		return urlBestLink;
	}

	public void setUrlBestLink(String urlBestLink) {
		this.urlBestLink = urlBestLink;
	}

	public String getUrlSearchLink() {
		return urlSearchLink;
	}

	public void setUrlSearchLink(String urlSearchLink) {
		this.urlSearchLink = urlSearchLink;
	}

	public String getUrlPlatformAdd() {
		return urlPlatformAdd;
	}

	public void setUrlPlatformAdd(String urlPlatformAdd) {
		this.urlPlatformAdd = urlPlatformAdd;
	}

	public String getUrlPlatform() {
		return urlPlatform;
	}

	public void setUrlPlatform(String urlPlatform) {
		this.urlPlatform = urlPlatform;
	}

	public String getUrlPlatformDrm() {
		return urlPlatformDrm;
	}

	public void setUrlPlatformDrm(String urlPlatformDrm) {
		this.urlPlatformDrm = urlPlatformDrm;
	}

	public String getUrlReturnListLink() {
		return urlReturnListLink;
	}

	public void setUrlReturnListLink(String urlReturnListLink) {
		this.urlReturnListLink = urlReturnListLink;
	}
}
