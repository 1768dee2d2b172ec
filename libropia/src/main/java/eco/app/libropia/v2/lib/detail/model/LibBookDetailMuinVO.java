/*
 * Bundles usage-guide text, a phone number, a button label and a guide display flag with a list of
 * LibBookDetailLibsVO entries. One object therefore carries the shared text together with the
 * libraries listed under it.
 */
package eco.app.libropia.v2.lib.detail.model;

import java.util.ArrayList;

public class LibBookDetailMuinVO {

	private String userGuide; // 이용 방법
	private String userPhoneNum; // 이용방법에서 전화번호
	private String btnName;
	private String userGuideDisplayYn;
	/**
	 * The list is stored and returned as the same reference with no copy. It stays null until
	 * setLibList is called, so callers must check it before iterating.
	 */
	private ArrayList<LibBookDetailLibsVO> libList;
	
	
	public String getUserGuide() {
		return userGuide;
	}

	public void setUserGuide(String userGuide) {
		this.userGuide = userGuide;
	}

	public String getUserPhoneNum() {
		return userPhoneNum;
	}

	public void setUserPhoneNum(String userPhoneNum) {
		this.userPhoneNum = userPhoneNum;
	}

	public String getBtnName() {
		return btnName;
	}

	public void setBtnName(String btnName) {
		this.btnName = btnName;
	}

	public String getUserGuideDisplayYn() {
		return userGuideDisplayYn;
	}

	public void setUserGuideDisplayYn(String userGuideDisplayYn) {
		this.userGuideDisplayYn = userGuideDisplayYn;
	}


	public ArrayList<LibBookDetailLibsVO> getLibList() {
		return libList;
	}

	public void setLibList(ArrayList<LibBookDetailLibsVO> libList) {
		this.libList = libList;
	}
}
