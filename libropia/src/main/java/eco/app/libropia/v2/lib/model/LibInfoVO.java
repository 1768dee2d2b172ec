/*
 * Carries one library's settings and the user's relation to it: text flags for the services it
 * offers, its location as text, distance-derived values and a few boolean markers. Every member is
 * a plain getter and setter with no logic, so each value is whatever the caller last set. String
 * fields start as null, the int at 0 and the booleans at false. Field declarations are scattered
 * among the accessors, which Java allows because methods may refer to fields declared later in the
 * class.
 */
package eco.app.libropia.v2.lib.model;

public class LibInfoVO {
	
	private String addUrl;			// 광고URL
	public String getAddUrl() {
		return addUrl;
	}
	public void setAddUrl(String addUrl) {
		this.addUrl = addUrl;
	}
	
	/**
	 * Being an int, this reads 0 when never set, which looks the same as a computed range of 0.
	 */
	private int distanceRange;		// 거리 계산후 범위
	public int getDistanceRange() {
		return distanceRange;
	}
	public void setDistanceRange(int distanceRange) {
		this.distanceRange = distanceRange;
	}
	
	/**
	 * The text and the int range are stored separately. Setting one never updates the other, so
	 * nothing here keeps them in step.
	 */
	private String distanceDetail;	// 거리 계산후 범위 텍스트 (ex. 2km 3km .. )	
	public String getDistanceDetail() {
		return distanceDetail;
	}
	public void setDistanceDetail(String distanceDetail) {
		this.distanceDetail = distanceDetail;
	}
	
	/**
	 * The accessors follow the bean boolean naming, so the getter is isFirstData() and the setter
	 * is setFirstData(). The value is false until set.
	 */
	private boolean isFirstData;
	public boolean isFirstData() {
		return isFirstData;
	}
	public void setFirstData(boolean isFirstData) {
		this.isFirstData = isFirstData;
	}
	
	private String certifyId;		// 인증 ID
	
	public String getCertifyId() {
		return certifyId;
	}
	public void setCertifyId(String certifyId) {
		this.certifyId = certifyId;
	}

	private String isAssocMemberYn;	// 협력회원 여부
	
	public String getIsAssocMemberYn() {
		return isAssocMemberYn;
	}
	public void setIsAssocMemberYn(String isAssocMemberYn) {
		this.isAssocMemberYn = isAssocMemberYn;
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

	public String getYnAgree() {
		return ynAgree;
	}
	public void setYnAgree(String ynAgree) {
		this.ynAgree = ynAgree;
	}

	public String getYnBookSearch() {
		return ynBookSearch;
	}
	public void setYnBookSearch(String ynBookSearch) {
		this.ynBookSearch = ynBookSearch;
	}
	public String getYnEbook() {
		return ynEbook;
	}
	public void setYnEbook(String ynEbook) {
		this.ynEbook = ynEbook;
	}
	public String getYnSeat() {
		return ynSeat;
	}
	public void setYnSeat(String ynSeat) {
		this.ynSeat = ynSeat;
	}
	

	public String getYnCertify() {
		return ynCertify;
	}
	public void setYnCertify(String ynCertify) {
		this.ynCertify = ynCertify;
	}
	public String getYnUnited() {
		return ynUnited;
	}
	public void setYnUnited(String ynUnited) {
		this.ynUnited = ynUnited;
	}
	/**
	 * These flags are Strings rather than booleans. A check must compare the text and allow for
	 * null, and no set of allowed values is enforced here.
	 */
	private String libCode;			// 도서관코드
	private String libName;			// 도서관명
	private String ynAgree;			// 약관 동의
	private String ynBookSearch;	// 도서 검색
	private String ynEbook;			// 전자책
	private String ynSeat;			// 도서관 좌석
	private String ynCertify;		// 도서관 인증 info
	private String ynUnited;		// 통합회원 여부
	
	private String isSmartLibUse;	// 도서관 카드 사용여부, Y(있음), N(없음)
	/**
	 * With three listed values, a test that only looks for Y treats N, NB and null alike.
	 */
	private String isEbookCertifyYn;// 전자도서관 인증유무, Y(인증), N(인증 X), NB(인증 없음)
	private String isWifiCertifyYn; // WiFi 사용 인증 여부, Y(있음), N(없음)
	
	public String getIsSmartLibUse() {
		return isSmartLibUse;
	}
	public void setIsSmartLibUse(String isSmartLibUse) {
		this.isSmartLibUse = isSmartLibUse;
	}
	public String getIsEbookCertifyYn() {
		return isEbookCertifyYn;
	}
	public void setIsEbookCertifyYn(String isEbookCertifyYn) {
		this.isEbookCertifyYn = isEbookCertifyYn;
	}
	public String getIsTempCardUseYn() {
		return isTempCardUseYn;
	}
	public void setIsTempCardUseYn(String isTempCardUseYn) {
		this.isTempCardUseYn = isTempCardUseYn;
	}

	
	private String isTempCardUseYn; // 임시회원증 사용 및 구성 유무

	public String getIsWifiCertifyYn() {
		return isWifiCertifyYn;
	}
	public void setIsWifiCertifyYn(String isWifiCertifyYn) {
		this.isWifiCertifyYn = isWifiCertifyYn;
	}
	
	/**
	 * This is false until set. Nothing in this class keeps it true on only one of several
	 * LibInfoVO objects.
	 */
	private boolean lastUseLib;		// 마지막 사용도서관
	
	public boolean isLastUseLib() {
		return lastUseLib;
	}
	public void setLastUseLib(boolean lastUseLib) {
		this.lastUseLib = lastUseLib;
	}
	/**
	 * The coordinates are held as text. Distance math needs them parsed first, for example with
	 * Double.parseDouble, which throws on null or on non-numeric text.
	 */
	private String latitude;		// 위도
	private String longitude;		// 경도

	public String getLatitude() {
		return latitude;
	}
	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}
	public String getIsSmsAuthUseYn() {
		return isSmsAuthUseYn;
	}
	public void setIsSmsAuthUseYn(String isSmsAuthUseYn) {
		this.isSmsAuthUseYn = isSmsAuthUseYn;
	}

	private String isSmsAuthUseYn; // 전자도서관 SMS 인증 유무
	
	public String getLongitude() {
		return longitude;
	}
	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	
}
