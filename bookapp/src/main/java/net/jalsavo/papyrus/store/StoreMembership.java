/*
 * Holds a membership's identifier, title and data dictionary. updateWithMembership takes another
 * membership's title and dictionary by reference and keeps this identifier, so anyone holding this
 * object sees the new data.
 */
package net.jalsavo.papyrus.store;

import java.util.HashMap;

public class StoreMembership {

	private String mIdentifier;
	private String mTitle;
	private HashMap<String, Object> mDataDict;
	
	public StoreMembership(String identifier, String title, HashMap<String, Object> dataDict) {
		mIdentifier = identifier;
		mTitle = title;
		mDataDict = dataDict;
	}
	
	public String getIdentifier() {
		return mIdentifier;
	}

	public String getTitle() {
		return mTitle;
	}
	
	public HashMap<String, Object> getDataDict() {
		return mDataDict;
	}
	
	public void updateWithMembership(StoreMembership membership) {
		mTitle = membership.getTitle();
		mDataDict = membership.getDataDict();
	}
}
