/*
 * Wraps one store item as an identifier, a title, a series list and a data dictionary. Most
 * properties are read from the dictionary by key on each call, with defaults where a key is
 * missing. updateWithItem replaces the title, series and dictionary with another item's and keeps
 * the identifier, so every getter then reflects the new data. isItemIdentifier is a static check
 * on identifier strings only.
 */
package net.jalsavo.papyrus.store;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.DateUtils;

public class StoreItem {

	private String mIdentifier;
	private String mTitle;
	private ArrayList<String> mSeries;
	private HashMap<String, Object> mDataDict;
	
	public StoreItem(String identifier, String title, ArrayList<String> series, HashMap<String, Object> dataDict) {
		mIdentifier = identifier;
		mTitle = title;
		mSeries = series;
		mDataDict = dataDict;
	}
	
	public String getIdentifier() {
		return mIdentifier;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public ArrayList<String> getSeries() {
		return mSeries;
	}
	
	public HashMap<String, Object> getDataDict() {
		return mDataDict;
	}
	
	public String getType() {
		String type = BKHashMap.getStringForKey(mDataDict, "type");
		// A missing or empty "type" both give "normal". StorePoints differs: there only a missing
		// type gives "normal".
		return (type != null && type.length() > 0) ? type : "normal";
	}

	public String getVersion() {
		return BKHashMap.getStringForKey(mDataDict, "version");
	}

	public String getShortTitle() {
		return BKHashMap.getStringForKey(mDataDict, "short-title");
	}

	public String getAuthor() {
		return BKHashMap.getStringForKey(mDataDict, "author");
	}

	public String getPublisher() {
		return BKHashMap.getStringForKey(mDataDict, "publisher");
	}

	public Date getPublicationDate() {
		String publishedAt = BKHashMap.getStringForKey(mDataDict, "published-at");
		// Expects the yyyy-MM-dd pattern; a missing key returns null before any parsing is tried.
		return (publishedAt != null) ? DateUtils.getDateWithString(publishedAt, "yyyy-MM-dd") : null;
	}

	public String getCover() {
		String cover = BKHashMap.getStringForKey(mDataDict, "cover");
		if (cover == null) {
			// Falls back to the identifier plus "_cover.jpg", e.g. "AB_123" gives
			// "AB_123_cover.jpg".
			cover = String.format("%s_cover.jpg", getIdentifier());
		}
		return cover;
	}
	
	public boolean isReverseDirection() {
		String pageDirection = BKHashMap.getStringForKey(mDataDict, "page-direction");
		// Either "rtl" or "r2l" means right-to-left; any other value, or a missing key, means the
		// normal direction.
		return (pageDirection != null && (pageDirection.equals("rtl") || pageDirection.equals("r2l")));
	}
	
	public boolean adultOnly() {
		String adultOnly = BKHashMap.getStringForKey(mDataDict, "adult-only");
		// Only the exact value "yes" marks the item adult-only; a missing key or any other text
		// does not.
		return (adultOnly != null && adultOnly.equals("yes"));
	}

	public boolean isDownloadable() {
		String type = BKHashMap.getStringForKey(mDataDict, "type");
		// Only "external" items need a download URL to be downloadable; every other type,
		// including a missing one, returns true.
		if (type != null && type.equals("external")) {
			Uri downloadURL = BKHashMap.getURLForKey(mDataDict, "download-url");
			if (downloadURL == null) {
				return false;
			}
		}
		return true;
	}

	public Uri getDownloadURL() {
		return BKHashMap.getURLForKey(mDataDict, "download-url");
	}

	public String getNextItem() {
		return BKHashMap.getStringForKey(mDataDict, "next-item");
	}

	public String getPrevItem() {
		return BKHashMap.getStringForKey(mDataDict, "prev-item");
	}

	public void updateWithItem(StoreItem item) {
		mTitle = item.getTitle();
		// The other item's list and dictionary are assigned by reference, so both items share them
		// afterwards.
		mSeries = item.getSeries();
		mDataDict = item.getDataDict();
	}
	
	// An item identifier starts with a two-letter uppercase prefix followed by "_".
	static
	public boolean isItemIdentifier(String identifier) {
		boolean result = false;
		// E.g. "AB_123" splits into "AB" and "123" and passes. "ab_123" fails the uppercase test
		// and "ABC_1" fails the length test. "AB" and "AB_" both yield one token, since split
		// drops trailing empty strings. Two digits such as "12_x" also pass, because uppercasing
		// leaves them unchanged.
		String[] tokens = identifier.split("_");
		if (tokens.length > 1) {
			String prefix = tokens[0];
			String upper = prefix.toUpperCase();
			if (prefix.length() == 2 && prefix.equals(upper)) {
				result = true;
			}
		}
		return result;
	}
}
