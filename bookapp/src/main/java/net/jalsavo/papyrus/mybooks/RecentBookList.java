/*
 * Keeps the most recently opened books, newest first and without duplicates, capped by the
 * Recent/MaxCount setting, and saves them as item identifiers in recentbooks.xml. It takes the
 * book storage and app settings for its own identifier and releases both in didRelease. Instances
 * are shared per identifier in a static registry, and each get call locks a reference for the
 * caller to release. Edits only mark the list altered; synchronize writes it.
 */
package net.jalsavo.papyrus.mybooks;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.Range;

public class RecentBookList extends BKSingleInstance {
	
	/**
	 * Keyed by identifier, or "__MAIN__" when it is null.
	 */
	private static HashMap<String,RecentBookList> sMainLists = null;
	
	static public RecentBookList getMainListForIdentifier(String identifier) {
		RecentBookList mainList;
        if (sMainLists == null) {
        	sMainLists = new HashMap<String,RecentBookList>();
        }
        String key;
        if (identifier != null) {
        	key = identifier;
        } else {
        	key = "__MAIN__";
        }
        mainList = sMainLists.get(key);
		// Built on first request, in the Books folder for the main list or directly under the
		// library directory named by the identifier.
		if (mainList == null) {
			String parentPath = BaseKit.getPathForLibraryDirectory();
			String basePath;
			basePath = BKString.getStringByAppendingPathComponent(parentPath, "Books");
			if (identifier != null) {
				basePath = BKString.getStringByAppendingPathComponent(parentPath, identifier);
			}
			mainList = new RecentBookList(basePath, identifier);
			sMainLists.put(key, mainList);
		}
		mainList.lockRef();
		return mainList;
	}
	
	static public RecentBookList getMainList() {
		return getMainListForIdentifier(null);
	}
	
	static public void releaseMainList(RecentBookList mainList) {
		mainList.unlockRef();
	}
	
	private String mBasePath;
	private String mIdentifier;
	
	protected MyBooksStorage mBooksStorage;
	protected AppSettings mAppSettings;
	
	protected ArrayList<MyBooksItem> mItemList;
	protected boolean mItemsAltered;
	
	public RecentBookList(String basePath, String identifier) {
		mBasePath = basePath;
		mIdentifier = identifier;
		if (BKFileManager.directoryExistsAtPath(basePath) == false) {
			BKFileManager.createDirectoryAtPath(basePath, true);
		}
		mBooksStorage = MyBooksStorage.getMainStorageForIdentifier(identifier);
		mAppSettings = AppSettings.getMainSettingsForIdentifier(identifier);
		loadItemList();
	}
	
	public String getBasePath() {
		return mBasePath;
	}
	
	public String getIdentifier() {
		return mIdentifier;
	}
	
	public void synchronize() {
		if (mItemsAltered == true) {
			saveItemList();
		}
	}
	
	public void resetItems() {
		mItemList.clear();
		saveItemList();
	}
	
	public void addItem(MyBooksItem item) {
		// Removing an existing entry first keeps each book in the list once. The book then moves
		// to the front, and the oldest entries beyond the cap fall off the end.
		if (mItemList.contains(item)) {
			mItemList.remove(item);
		}
		mItemList.add(0, item);
		truncateExtraItems();
		mItemsAltered = true;
	}
	
	public void removeItem(MyBooksItem item) {
		if (mItemList.contains(item)) {
			mItemList.remove(item);
		}
		// Marked altered even when the item was not in the list.
		mItemsAltered = true;
	}
	
	public void removeAllItems() {
		mItemList.clear();
		mItemsAltered = true;
	}
	
	public boolean isRecentItem(MyBooksItem item) {
		// True only for the front entry, which is the book added last.
		int index = mItemList.indexOf(item);
		if (index == 0) {
			return true;
		}
		return false;
	}
	
	public boolean containsItem(MyBooksItem item) {
		return mItemList.contains(item);
	}
	
	public ArrayList<MyBooksItem> getItems() {
		return new ArrayList<MyBooksItem>(mItemList);
	}
	
	public ArrayList<String> getItemIdentifiers() {
		ArrayList<String> list = new ArrayList<String>();
		for (MyBooksItem item : mItemList) {
			list.add(item.getIdentifier());
		}
		return list;
	}
	
	public MyBooksItem getLatestItem() {
		if (mItemList.size() > 0) {
			return mItemList.get(0);
		}
		return null;
	}

	private void loadItemList() {
		ArrayList<String> itemArray = BKArrayList.getArrayWithContentsOfFile(getPathForItemList());
		mItemList = new ArrayList<MyBooksItem>(itemArray.size());
		for (String itemId : itemArray) {
			MyBooksItem item = mBooksStorage.getItemForIdentifier(itemId);
			if (item != null) {
				mItemList.add(item);
			}
		}
		// The cap is applied on load too, so lowering the setting shortens the list the next time
		// it is read.
		truncateExtraItems();
		mItemsAltered = false;
	}
	
	private void saveItemList() {
		ArrayList<String> itemArray = new ArrayList<String>(mItemList.size());
		for (MyBooksItem item : mItemList) {
			itemArray.add(item.getIdentifier());
		}
		BKArrayList.writeArrayToFile(itemArray, getPathForItemList());
		mItemsAltered = false;
	}
	
	private String getPathForItemList() {
		return BKString.getStringByAppendingPathComponent(mBasePath, "recentbooks.xml");
	}
	
	private void truncateExtraItems() {
		// Defaults to 100 when unset; a value of 0 or less leaves the list unbounded.
		int maxCount = mAppSettings.getIntValueAtPath("Recent/MaxCount", 100);
		if (maxCount > 0) {
			// Example: 105 items with a cap of 100 give location 100, and the 5 oldest items at
			// the end are removed. 40 items give location 40 and a count of 0, so nothing is
			// removed.
			int location = Math.min(mItemList.size(), maxCount);
			Range range = new Range(location, mItemList.size() - location);
			BKArrayList.removeObjectsInRange(mItemList, range);
		}
	}
	
	@Override
	public void didRelease() {
		super.didRelease();
    	// Both shared objects taken in the constructor are handed back here before the registry
    	// entry is removed.
    	MyBooksStorage.releaseMainStorage(mBooksStorage);
    	AppSettings.releaseMainSettings(mAppSettings);
		synchronized(sMainLists) {
			String key;
			if (mIdentifier != null) {
				key = mIdentifier;
			} else {
				key = "__MAIN__";
			}
			sMainLists.remove(key);
		}
	}
}
