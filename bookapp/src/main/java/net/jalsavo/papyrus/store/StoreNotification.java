/*
 * Holds a notification's identifier, title and data dictionary, with the message read from the
 * dictionary on each call. updateWithNotification swaps in another notification's title and
 * dictionary and keeps this identifier.
 */
package net.jalsavo.papyrus.store;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKHashMap;

public class StoreNotification {

	private String mIdentifier;
	private String mTitle;
	private HashMap<String, Object> mDataDict;
	
	public StoreNotification(String identifier, String title, HashMap<String, Object> dataDict) {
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

	public String getMessage() {
		// Reads the dictionary at call time, so the result changes once updateWithNotification
		// replaces it.
		return BKHashMap.getStringForKey(mDataDict,  "message");
	}
	
	public void updateWithNotification(StoreNotification notification) {
		mTitle = notification.getTitle();
		mDataDict = notification.getDataDict();
	}
}
