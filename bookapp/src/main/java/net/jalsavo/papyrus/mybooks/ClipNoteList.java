/*
 * Keeps a list of the library items that have clip marks, persisted as item identifiers in
 * clip-notes.xml under the Books library directory. A single unreferenced-counted shared instance
 * is created on first use. updateList rebuilds the list from every item in the main books storage
 * and flags it altered. synchronize then writes it only if flagged, while resetItems writes at
 * once.
 */
package net.jalsavo.papyrus.mybooks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKDate;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;

public class ClipNoteList {
    
    // Shared List
    private static ClipNoteList sMainList;
    /**
     * Lazily created and never released; it shares the Books directory with the main
     * BookcaseStorage.
     */
    public static ClipNoteList getMainList() {
        if (sMainList == null) {
            String basePath = BKString.getStringByAppendingPathComponent(BaseKit.getPathForLibraryDirectory(), "Books");
            sMainList = new ClipNoteList(basePath);
        }
        return sMainList;
    }
    
    /*
     * Local Variables
     */
    private String mBasePath;
    protected MyBooksStorage mBooksStorage;
    protected ArrayList<MyBooksItem> mItemList;
    protected boolean mItemsAltered;

    public ClipNoteList(String basePath) {
        mBasePath = basePath;
        if (BKFileManager.directoryExistsAtPath(basePath) == false) {
            BKFileManager.createDirectoryAtPath(basePath, true);
        }
        mBooksStorage = MyBooksStorage.getMainStorage();
        loadItemList();
    }

    // reset
    public void synchronize() {
        if (mItemsAltered) {
            saveItemList();
        }
    }
    
    public void resetItems() {
        mItemList.clear();
        saveItemList();
    }
    
    // update
    public void updateList() {
        // Rebuilt from scratch each time: only items with clip marks are kept, ordered by last
        // reading date with the most recent first, because the comparator passes item2 before
        // item1.
        mItemList.clear();
        for (MyBooksItem item : mBooksStorage.getItems()) {
            if (item.hasClipMarks()) {
                mItemList.add(item);
            }
        }
        Collections.sort(mItemList, new Comparator<MyBooksItem>() {
            @Override
            public int compare(MyBooksItem item1, MyBooksItem item2) {
                return BKDate.compareTo(item2.getLastReadingDate(), item1.getLastReadingDate());
            }
        });
        mItemsAltered = true;
    }
    
    // item
    public ArrayList<MyBooksItem> getItems() {
        return new ArrayList<MyBooksItem>(mItemList);
    }

    // item list
    private void loadItemList() {
        // Identifiers that the books storage no longer resolves are dropped, so the in-memory list
        // can be shorter than the file until the next save.
        ArrayList<Object> itemList = BKArrayList.getArrayWithContentsOfFile(getPathForItemList());
        mItemList = new ArrayList<MyBooksItem>();
        for (Object object : itemList) {
            String identifier = (String)object;
            MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);
            if (item != null) {
                mItemList.add(item);
            }
        }
        mItemsAltered = false;
    }
    
    private void saveItemList() {
        ArrayList<Object> itemList = new ArrayList<Object>();
        for (MyBooksItem item : mItemList) {
            itemList.add(item.getIdentifier());
        }
        BKArrayList.writeArrayToFile(itemList, getPathForItemList());
        mItemsAltered = false;
    }
    
    private String getPathForItemList() {
        return BKString.getStringByAppendingPathComponent(mBasePath, "clip-notes.xml");
    }
}
