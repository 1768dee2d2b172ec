package eco.app.libropia.v2.lib.login;

/**
 * Plain mutable holder for login-screen settings. There is no constructor logic, so every field
 * stays null until its setter runs.
 */
public class LibLoginVO {

	private String title;				// 구성

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Kept as a String, so it must be parsed before any numeric use.
	 */
	private String ebookLoginBtnNum;	// 전자책 로그인 버튼 번호

	public String getEbookLoginBtnNum() {
		return ebookLoginBtnNum;
	}

	public void setEbookLoginBtnNum(String ebookLoginBtnNum) {
		this.ebookLoginBtnNum = ebookLoginBtnNum;
	}

	/**
	 * Holds the text "ON" or "OFF", not a boolean, so callers compare strings with equals. A null
	 * value matches neither.
	 */
	private String isUseEbookLogin;		// 로그인시 전자책 로그인 사용 (ON, OFF)

	public String getIsUseEbookLogin() {
		return isUseEbookLogin;
	}

	public void setIsUseEbookLogin(String isUseEbookLogin) {
		this.isUseEbookLogin = isUseEbookLogin;
	}

	private String ebookBtnText;		// 전자책 로그인 버튼명

	public String getEbookBtnText() {
		return ebookBtnText;
	}

	public void setEbookBtnText(String ebookBtnText) {
		this.ebookBtnText = ebookBtnText;
	}

	private String libBtnText;			// 도서관 로그인 버튼명

	public String getLibBtnText() {
		return libBtnText;
	}

	public void setLibBtnText(String libBtnText) {
		this.libBtnText = libBtnText;
	}

	private String userIdText;			// 개별 도서관 - 회원증 아이디 필드명

	public String getUserIdText() {
		return userIdText;
	}

	public void setUserIdText(String userIdText) {
		this.userIdText = userIdText;
	}

	private String userPwText;			// 개별 도서관 - 회원증 비번(비밀번호) 필드명

	public String getUserPwText() {
		return userPwText;
	}

	public void setUserPwText(String userPwText) {
		this.userPwText = userPwText;
	}

	/**
	 * Despite the Text suffix, this holds a Y/N flag, while the neighbouring fields hold field
	 * labels.
	 */
	private String useHomePwText;		// 개별 도서관 - 사용자 개별 비번(비밀번호) 사용변수 Y/N

	public String getUseHomePwText() {
		return useHomePwText;
	}

	public void setUseHomePwText(String useHomePwText) {
		this.useHomePwText = useHomePwText;
	}

	private String userHomePwText;		// 개별 도서관 - 홈페이지 비번(비밀번호) 필드명

	public String getUserHomePwText() {
		return userHomePwText;
	}

	public void setUserHomePwText(String userHomePwText) {
		this.userHomePwText = userHomePwText;
	}

	private String userEbookIdText;		// 개별 도서관 - 전자책 아이디 필드명

	public String getUserEbookIdText() {
		return userEbookIdText;
	}

	public void setUserEbookIdText(String userEbookIdText) {
		this.userEbookIdText = userEbookIdText;
	}

	private String userEbookPwText;		// 개별 도서관 - 전자책 비번(비밀번호) 필드명

	public String getUserEbookPwText() {
		return userEbookPwText;
	}

	public void setUserEbookPwText(String userEbookPwText) {
		this.userEbookPwText = userEbookPwText;
	}


}
