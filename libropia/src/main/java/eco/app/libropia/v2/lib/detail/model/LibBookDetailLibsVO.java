/*
 * Plain data holder for one library entry, carrying a name, a key, an illGroupNo value and notice
 * text with its display flag. Each value is a String that its paired getter and setter read and
 * write without any check.
 */
package eco.app.libropia.v2.lib.detail.model;

public class LibBookDetailLibsVO {

	private String libName;

	private String libKey;

	private String illGroupNo;

	/**
	 * The display flag is raw text and nothing here ties it to wishBookNotice, so callers decide
	 * how the two combine.
	 */
	private String noticeDisplayYN;
	private String wishBookNotice;



	public String getLibName() {
		return libName;
	}

	public String getNoticeDisplayYN() {
		return noticeDisplayYN;
	}

	public void setNoticeDisplayYN(String noticeDisplayYN) {
		this.noticeDisplayYN = noticeDisplayYN;
	}

	public String getWishBookNotice() {
		return wishBookNotice;
	}

	public void setWishBookNotice(String wishBookNotice) {
		this.wishBookNotice = wishBookNotice;
	}


	public void setLibName(String libName) {
		this.libName = libName;
	}

	public String getLibKey() {
		return libKey;
	}

	public void setLibKey(String libKey) {
		this.libKey = libKey;
	}

	public String getIllGroupNo() {
		return illGroupNo;
	}

	public void setIllGroupNo(String illGroupNo) {
		this.illGroupNo = illGroupNo;
	}
	
	
}
