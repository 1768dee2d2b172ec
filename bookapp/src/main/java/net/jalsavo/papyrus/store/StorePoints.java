/*
 * Holds a points entry's identifier, title and data dictionary, with its type, purchase prompting
 * and product list read from the dictionary on each call. updateWithPoints replaces the title and
 * dictionary and keeps the identifier.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKHashMap;

public class StorePoints {

	private String mIdentifier;
	private String mTitle;
	private HashMap<String, Object> mDataDict;
	
	public StorePoints(String identifier, String title, HashMap<String, Object> dataDict) {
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

	public String getType() {
		String type = BKHashMap.getStringForKey(mDataDict, "type");
		// Only a missing key gives "normal"; unlike StoreItem, an empty string is returned as it
		// is.
		return (type != null) ? type : "normal";
	}

	public boolean promptsPurchase() {
		String type = BKHashMap.getStringForKey(mDataDict, "prompts-purchase");
		// Defaults to true: only the exact value "no" turns purchase prompting off, so a missing
		// key still prompts.
		return (type == null || !type.equals("no"));
	}

	public ArrayList<String> getProducts() {
		return BKHashMap.getArrayForKey(mDataDict, "products");
	}

	public void updateWithPoints(StorePoints points) {
		mTitle = points.getTitle();
		mDataDict = points.getDataDict();
	}
}
