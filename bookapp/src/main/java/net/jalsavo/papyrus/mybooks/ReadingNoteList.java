/*
 * Keeps a saved list of the books in storage that have reading marks, newest reading date first,
 * stored as item identifiers in reading-notes.xml. Instances are shared per identifier in a static
 * registry: each get call locks a reference, releaseMainList unlocks it, and didRelease removes
 * the entry and unlocks the storage. updateList rebuilds the list and marks it altered for
 * synchronize to save; resetItems empties it and saves at once.
 */
package net.jalsavo.papyrus.mybooks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKDate;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;

public class ReadingNoteList extends BKSingleInstance {
	
	/**
	 * Keyed by identifier, or "__MAIN__" for a null identifier.
	 */
	private static HashMap<String,ReadingNoteList> sMainLists = null;
	
	static public ReadingNoteList getMainListForIdentifier(String identifier) {
		ReadingNoteList mainList;
		
        if (sMainLists == null) {
        	sMainLists = new HashMap<String,ReadingNoteList>();
        }
        String key;
        if (identifier != null) {
        	key = identifier;
        } else {
        	key = "__MAIN__";
        }
        mainList = sMainLists.get(key);
		// Built on first request. The main list lives in the Books folder; a keyed list lives
		// directly under the library directory named by its identifier.
		if (mainList == null) {
			String parentPath = BaseKit.getPathForLibraryDirectory();
			String basePath;
			basePath = BKString.getStringByAppendingPathComponent(parentPath, "Books");
			if (identifier != null) {
				basePath = BKString.getStringByAppendingPathComponent(parentPath, identifier);
			}
			mainList = new ReadingNoteList(basePath, identifier);
			sMainLists.put(key, mainList);
		}
		// Locks a reference on every call, cached or new; pair each call with releaseMainList.
		mainList.lockRef();
		return mainList;
	}
	
	static public ReadingNoteList getMainList() {
		return getMainListForIdentifier(null);
	}
	
	static public void releaseMainList(ReadingNoteList mainList) {
		mainList.unlockRef();
	}
	
	private String mBasePath;
	private String mIdentifier;
	
	protected MyBooksStorage mBooksStorage;
	
	protected ArrayList<MyBooksItem> mItemList;
	protected boolean mItemsAltered;
	
	public ReadingNoteList(String basePath, String identifier) {
		mBasePath = basePath;
		mIdentifier = identifier;
		if (BKFileManager.directoryExistsAtPath(basePath) == false) {
			BKFileManager.createDirectoryAtPath(basePath, true);
		}
		// The storage is looked up with the same identifier, so a keyed list resolves ids only
		// against its matching storage.
		mBooksStorage = MyBooksStorage.getMainStorageForIdentifier(identifier);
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
	
	public void updateList() {
		// Rebuilt from scratch on each call, so books that lost their reading marks drop out.
		mItemList.clear();
		for (MyBooksItem item : mBooksStorage.getItems()) {
			if (item.hasReadingMarks() == false) {
				continue;
			}
			mItemList.add(item);
		}
		// Comparing rhs to lhs puts later reading dates first.
		Collections.sort(mItemList, new Comparator<MyBooksItem>() {
			@Override
			public int compare(MyBooksItem lhs, MyBooksItem rhs) {
				return BKDate.compareTo(rhs.getLastReadingDate(), lhs.getLastReadingDate()); 
			}
		});
		mItemsAltered = true;
	}
	
	public ArrayList<MyBooksItem> getItems() {
		return new ArrayList<MyBooksItem>(mItemList);
	}
	
	private void loadItemList() {
		ArrayList<Object> itemArray = BKArrayList.getArrayWithContentsOfFile(getPathForItemList());
		// Ids whose item is gone from storage are skipped. The file keeps them until the next
		// save, because the list starts unaltered.
		mItemList = new ArrayList<MyBooksItem>();
		for (Object itemObject : itemArray) {
			String itemId = (String)itemObject;
			MyBooksItem myItem = mBooksStorage.getItemForIdentifier(itemId);
			if (myItem == null) {
				continue;
			}
			mItemList.add(myItem);
		}
		mItemsAltered = false;
	}
	
	private void saveItemList() {
		ArrayList<Object> itemArray = new ArrayList<Object>();
		for (MyBooksItem item : mItemList) {
			String itemId = item.getIdentifier();
			itemArray.add(itemId);
		}
		// Only identifiers are written; the items are looked up again from storage on load.
		BKArrayList.writeArrayToFile(itemArray, getPathForItemList());
		mItemsAltered = false;
	}
	
	private String getPathForItemList() {
		return BKString.getStringByAppendingPathComponent(mBasePath, "reading-notes.xml");
	}
	
	@Override
	public void didRelease() {
		super.didRelease();
		synchronized(sMainLists) {
			String key;
			if (mIdentifier != null) {
				key = mIdentifier;
			} else {
				key = "__MAIN__";
			}
			sMainLists.remove(key);
		}
		mBooksStorage.unlockRef();
	}
}
