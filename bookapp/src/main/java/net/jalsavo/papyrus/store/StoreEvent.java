/*
 * Wraps an event: an identifier, a title and a string-keyed data map from which the getters read
 * fields such as type, message and url. The boolean flags are true only when their entry is
 * exactly the string "yes". updateWithEvent lets another event replace the title and data while
 * the identifier and submit map stay.
 */
package net.jalsavo.papyrus.store;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKHashMap;

public class StoreEvent {
	/**
	 * Separate map supplied through setSubmitDict; updateWithEvent does not touch it.
	 */
	protected HashMap<String,Object> mSubmitDict;
	
	public StoreEvent(String identifier, String title, HashMap<String,Object> dataDict) {
		mIdentifier = identifier;
		mTitle = title;
		mDataDict = dataDict;
	}

	public String getIdentifier() {
		return mIdentifier;
	}
	
	private String mIdentifier;

	public String getTitle() {
		return mTitle;
	}
	
	private String mTitle;
	
	public HashMap<String,Object> getDataDict() {
		return mDataDict;
	}
	
	private HashMap<String,Object> mDataDict;

	public String getType() {
		return BKHashMap.getStringForKey(mDataDict, "type");
	}
	
	public String getMessage() {
		return BKHashMap.getStringForKey(mDataDict, "message");
	}

	public String getURL() {
		return BKHashMap.getStringForKey(mDataDict, "url");
	}
	
	public boolean isDuplicatable() {
		String value = BKHashMap.getStringForKey(mDataDict, "duplicatable");
		// "Yes", "true" or a missing key all give false.
		if (value != null && value.equals("yes"))
			return true;
		else
			return false;
	}
	
	public boolean isQuietMode() {
		String value = BKHashMap.getStringForKey(mDataDict, "quiet-mode");
		if (value != null && value.equals("yes"))
			return true;
		else
			return false;
	}
	
	public boolean isLoginRequired() {
		String value = BKHashMap.getStringForKey(mDataDict, "login-required");
		if (value != null && value.equals("yes"))
			return true;
		else
			return false;
	}

	public String getInfoMessage() {
		return BKHashMap.getStringForKey(mDataDict, "info-message");
	}
	
	public String getDoneMessage() {
		return BKHashMap.getStringForKey(mDataDict, "done-message");
	}
	
	public String getSuccessMessage() {
		return BKHashMap.getStringForKey(mDataDict, "success-message");
	}
	
	public String getFailMessage() {
		return BKHashMap.getStringForKey(mDataDict, "fail-message");
	}
	
	public void updateWithEvent(StoreEvent event) {
		// The other event's identifier is neither compared nor copied, and its data map is shared
		// by reference rather than copied.
		mTitle = event.getTitle();
		mDataDict = event.getDataDict();
	}
	
	public void setSubmitDict(HashMap<String,Object> submitDict) {
		mSubmitDict = submitDict;
	}
	
	public HashMap<String,Object> getSubmitDict() {
		return mSubmitDict;
	}
}
