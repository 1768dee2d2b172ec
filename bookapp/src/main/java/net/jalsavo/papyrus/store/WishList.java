/*
 * Keeps a wish list of store items for each identifier, cached in a static map so every identifier
 * shares one reference-counted instance. On creation it resolves the item identifiers saved in
 * wishlist.xml through the MainStore for the same identifier. Edits change only memory and set a
 * dirty flag until synchronize writes them back, and resetItems is the one edit that writes at
 * once. Callers pair each getMainListForIdentifier with releaseMainList, and didRelease drops the
 * cache entry and releases the MainStore.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;

public class WishList extends BKSingleInstance {

    private String mBasePath;
    private String mIdentifier;

    protected MainStore mMainStore;
    /**
     * Set by each in-memory edit; synchronize writes only while it is true, and loadItemList
     * clears it.
     */
    protected boolean mItemAltered;
    protected ArrayList<StoreItem> mItemList;

    // WishList Manager

    private static HashMap<String, WishList> sMainLists = null;

    /**
     * A null identifier is cached under __MAIN__ and stored in the Store folder of the library
     * directory. Any other identifier gets a folder of its own name directly in the library
     * directory. Each call locks one more reference, whether the list was just created or found in
     * the cache.
     */
    public static WishList getMainListForIdentifier(String identifier) {
        if (sMainLists == null)
            sMainLists = new HashMap<String, WishList>();
        String id = (identifier != null) ? identifier : "__MAIN__";
        WishList mainList = sMainLists.get(id);
        if (mainList == null) {
            String libraryPath = BaseKit.getPathForLibraryDirectory();
            String basePath = BKString.getStringByAppendingPathComponent(libraryPath, "Store");
            if (identifier != null)
                basePath = BKString.getStringByAppendingPathComponent(libraryPath, identifier);
            mainList = new WishList(basePath, identifier);
            sMainLists.put(id, mainList);
        }
        mainList.lockRef();
        return mainList;
    }

    public static WishList getMainList() {
        return getMainListForIdentifier(null);
    }

    public static void releaseMainList(WishList mainList) {
        mainList.unlockRef();
    }

    public WishList(String basePath, String identifier) {
        super();
        mBasePath = basePath;
        mIdentifier = identifier;
        if (BKFileManager.directoryExistsAtPath(basePath) == false) {
            BKFileManager.createDirectoryAtPath(basePath, true);
        }
        // The MainStore must be set before loadItemList, which looks up every saved identifier in
        // it.
        mMainStore = MainStore.getMainStoreForIdentifier(identifier);
        loadItemList();
    }

    public String getBasePath() {
        return mBasePath;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public void synchronize() {
        if (mItemAltered)
            saveItemList();
    }

    public void resetItems() {
        mItemList.clear();
        saveItemList();
    }

    public void addItem(StoreItem item) {
        // Moves an item that is already present to the front instead of adding it twice: with [A,
        // B, C], adding C gives [C, A, B].
        if (mItemList.contains(item))
            mItemList.remove(item);
        mItemList.add(0, item);
        mItemAltered = true;
    }

    public void removeItem(StoreItem item) {
        mItemList.remove(item);
        mItemAltered = true;
    }

    public void removeAllItems() {
        mItemList.clear();
        mItemAltered = true;
    }

    public boolean containsItem(StoreItem item) {
        return mItemList.contains(item);
    }

    public ArrayList<StoreItem> getItems() {
        // Returns a copy, so callers can iterate over it or change it without touching the stored
        // list.
        return new ArrayList<StoreItem>(mItemList);
    }

    private void loadItemList() {
        ArrayList<String> wishList = BKArrayList.getArrayWithContentsOfFile(getPathForItemList());
        mItemList = new ArrayList<StoreItem>(wishList.size());
        for (String identifier : wishList) {
            StoreItem item = mMainStore.getItemForIdentifier(identifier);
            // Identifiers the store no longer knows are dropped, so they vanish from the file at
            // the next save.
            if (item != null)
                mItemList.add(item);
        }
        mItemAltered = false;
    }

    private void saveItemList() {
        ArrayList<String> wishList = new ArrayList<String>();
        for (StoreItem item : mItemList)
            wishList.add(item.getIdentifier());
        BKArrayList.writeArrayToFile(wishList, getPathForItemList());
    }

    private String getPathForItemList() {
        return BKString.getStringByAppendingPathComponent(mBasePath, "wishlist.xml");
    }

    @Override
    public void didRelease() {
        super.didRelease();
        //  Release MainStore
        MainStore.releaseMainStore(mMainStore);
        synchronized (sMainLists) {
            String id = mIdentifier != null ? mIdentifier : "__MAIN__";
            sMainLists.remove(id);
        }
    }

}
