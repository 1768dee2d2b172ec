/*
 * Keeps one library of owned items, bookcases and series lists, cached per identifier and stored
 * as three identifier lists (itemlist.xml, bookcases.xml, series.xml) under a base directory. The
 * constructor loads all three lists and ensures at least one bookcase exists, so index 0 can serve
 * as the default. It also builds a separate purchases bookcase that is kept outside the bookcase
 * list and never written to bookcases.xml. Most mutators change only memory and set an altered
 * flag; synchronize writes whatever is flagged, while resetItems writes at once. Adding or
 * removing an item in a bookcase also updates either the item's series lists or the default
 * bookcase.
 */
package net.jalsavo.papyrus.mybooks;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreSeries;

public class BookcaseStorage extends BKSingleInstance {
    
    // Main Storage
    private static HashMap<String, BookcaseStorage> sMainStorages = null;
    /**
     * A null identifier maps to the key __MAIN__ and the directory Library/Books; any other
     * identifier uses Library/<identifier> as its directory. Every call takes a reference through
     * lockRef, so each call should be paired with releaseMainStorage.
     */
    public static BookcaseStorage getMainStorageForIdentifier(String identifier) {
        if (sMainStorages == null) {
            sMainStorages = new HashMap<String, BookcaseStorage>();
        }
        String key = (identifier != null) ? identifier : "__MAIN__";
        BookcaseStorage mainStorage = sMainStorages.get(key);
        if (mainStorage == null) {
            String rootPath = BaseKit.getPathForLibraryDirectory();
            String basePath = BKString.getStringByAppendingPathComponent(rootPath, "Books");
            // The Books path computed above is replaced here, so named storages never share the
            // main directory.
            if (identifier != null) {
                basePath = BKString.getStringByAppendingPathComponent(rootPath, identifier);
            }
            mainStorage = new BookcaseStorage(basePath, identifier);
            sMainStorages.put(key, mainStorage);
        }
        mainStorage.lockRef();
        return mainStorage;
    }
    
    public static BookcaseStorage getMainStorage() {
        return getMainStorageForIdentifier(null);
    }
    
    public static void releaseMainStorage(BookcaseStorage mainStorage) {
        mainStorage.unlockRef();
    }
    
    /*
     * Local Variables
     */
    private String mBasePath;
    private String mIdentifier;
    protected MyBooksStorage mBooksStorage;
    protected MainStore mMainStore;
    protected AppSettings mAppSettings;
    protected HashMap<String, MyBooksItem> mItemDict;
    protected ArrayList<MyBooksItemList> mBookcaseList;
    protected ArrayList<MyBooksItemList> mSeriesList;
    protected MyBooksItemList mPurchasesBookcase;
    protected boolean mItemsAltered;
    protected boolean mBookcasesAltered;
    protected boolean mSeriesAltered;

    /**
     * Order matters: the shared storages must exist before the loads, because loadItemList
     * resolves identifiers through mBooksStorage and each loaded list is built against it.
     */
    public BookcaseStorage(String basePath, String identifier) {
        mBasePath = basePath;
        mIdentifier = identifier;
        if (BKFileManager.directoryExistsAtPath(basePath) == false) {
            BKFileManager.createDirectoryAtPath(basePath, true);
        }
        mBooksStorage = MyBooksStorage.getMainStorageForIdentifier(identifier);
        mMainStore = MainStore.getMainStoreForIdentifier(identifier);
        mAppSettings = AppSettings.getMainSettingsForIdentifier(identifier);
        loadItemList();
        loadBookcaseList();
        loadSeriesList();
        // With an empty or missing bookcases.xml, a default bookcase is created;
        // getDefaultBookcase relies on index 0 being filled.
        if (getNumberOfBookcases() == 0) {
            initDefaultBookcase();
        }
        initPurchasesBookcase();
    }
    
    /**
     * The title comes from settings at Bookcases/Default/Title, falling back to a localized
     * resource string. addBookcase marks the bookcase list altered, so the next synchronize writes
     * bookcases.xml.
     */
    private void initDefaultBookcase() {
        MyBooksItemList bookcase = new MyBooksItemList("__DEFAULT__", mBooksStorage);
        String title = mAppSettings.getStringAtPath("Bookcases/Default/Title");
        if (title == null) {
            title = BKResources.getLocalizedString(R.string.label_default_bookcase, "기본 책장");
        }
        bookcase.setTitle(title);
        bookcase.synchronize();
        addBookcase(bookcase);
    }
    
    /**
     * Built under the fixed identifier __PURCHASES__ and held apart from mBookcaseList. For that
     * reason getNumberOfBookcases, getIndexOfBookcase and the bookcase file never include it.
     */
    private void initPurchasesBookcase() {
        MyBooksItemList bookcase = new MyBooksItemList("__PURCHASES__", mBooksStorage);
        String title = mAppSettings.getStringAtPath("Bookcases/Purchases/Title");
        if (title == null) {
            title = BKResources.getLocalizedString(R.string.label_purchases_bookcase, "구매 목록");
        }
        bookcase.setTitle(title);
        bookcase.synchronize();
        mPurchasesBookcase = bookcase;
    }

    public String getBasePath() {
        return mBasePath;
    }
    
    public String getIdentifier() {
        return mIdentifier;
    }
    
    // item
    public ArrayList<MyBooksItem> getItems() {
        // Returns a copy in HashMap order, which is unspecified. Values may be null for
        // identifiers that mBooksStorage could not resolve at load time.
        return new ArrayList<MyBooksItem>(mItemDict.values());
    }
    
    public ArrayList<String> getItemIdentifiers() {
        return new ArrayList<String>(mItemDict.keySet());
    }
    
    // bookcase
    public ArrayList<MyBooksItemList> getBookcases() {
        return new ArrayList<MyBooksItemList>(mBookcaseList);
    }

    // reset
    public void synchronize() {
        if (mItemsAltered) {
            for (MyBooksItemList bookcase : mBookcaseList) {
                bookcase.synchronize();
            }
            for (MyBooksItemList series : mSeriesList) {
                series.synchronize();
            }
            saveItemList();
        }
        if (mBookcasesAltered) {
            saveBookcaseList();
        }
        if (mSeriesAltered) {
            saveSeriesList();
        }
        mPurchasesBookcase.synchronize();
    }
    
    /**
     * Empties every bookcase but keeps the bookcases themselves; series lists are dropped
     * entirely. The item and series files are rewritten immediately rather than waiting for
     * synchronize.
     */
    public void resetItems() {
        for (MyBooksItemList bookcase : mBookcaseList) {
            bookcase.removeAllItems();
            bookcase.synchronize();
        }
        for (MyBooksItem item : mItemDict.values()) {
            // Null check needed because loadItemList stores whatever the lookup returns, including
            // null.
            if (item != null) {
                item.discard();
            }
        }
        mItemDict.clear();
        mSeriesList.clear();
        saveItemList();
        saveSeriesList();
        mPurchasesBookcase.removeAllItems();
        mPurchasesBookcase.synchronize();
    }
    
    /**
     * Empty series are collected first and removed after the loop, because removing inside the
     * for-each would throw ConcurrentModificationException. The change is written only on the next
     * synchronize.
     */
    public void purgeEmptySeries() {
        ArrayList<MyBooksItemList> seriesToPurge = new ArrayList<MyBooksItemList>();
        for (MyBooksItemList series : mSeriesList) {
            if (series.getNumberOfItems() == 0) {
                seriesToPurge.add(series);
                series.discard();
            }
        }
        if (seriesToPurge.size() > 0) {
            mSeriesList.removeAll(seriesToPurge);
            mSeriesAltered = true;
        }
    }
    
    // item
    public int getNumberOfItems() {
        return mItemDict.size();
    }
    
    public MyBooksItem getItemForIdentifier(String identifier) {
        return mItemDict.get(identifier);
    }
    
    public boolean containsItemForIdentifier(String identifier, String type) {
        MyBooksItem item = mItemDict.get(identifier);
        // False both when the identifier is unknown and when the stored item's type differs.
        return (item != null) && item.getType().equals(type);
    }
    
    /**
     * Series items go through addItemToSeries, and other items are inserted at the front. If the
     * target is a series list, the item also goes to the front of the default bookcase; otherwise
     * it is added to each of its series lists. For example, an item in series S1 added to bookcase
     * B is placed in B, then S1 is created if missing and receives the item at index 0.
     */
    public void addItemToBookcase(MyBooksItem item, MyBooksItemList bookcase) {
        if (item.hasSeries()) {
            bookcase.addItemToSeries(item);
        }
        else {
            bookcase.insertItem(item, 0);
        }
        if (mSeriesList.contains(bookcase)) {
            MyBooksItemList defaultBookcase = getDefaultBookcase();
            defaultBookcase.insertItem(item, 0);
        }
        else {
            addItemToSeriesList(item);
        }
        mItemDict.put(item.getIdentifier(), item);
        mItemsAltered = true;
    }
    
    /**
     * Mirror of addItemToBookcase. The item is removed from mItemDict even if another bookcase
     * still holds it.
     */
    public void removeItemInBookcase(MyBooksItem item, MyBooksItemList bookcase) {
        if (item.hasSeries()) {
            bookcase.removeItemInSeries(item);
        }
        else {
            bookcase.removeItem(item);
        }
        if (mSeriesList.contains(bookcase)) {
            MyBooksItemList defaultBookcase = getDefaultBookcase();
            defaultBookcase.removeItem(item);
        }
        else {
            removeItemInSeriesList(item);
        }
        mItemDict.remove(item.getIdentifier());
        mItemsAltered = true;
    }

    public boolean containsItemInBookcase(MyBooksItem item, MyBooksItemList bookcase) {
        return item.hasSeries() ? bookcase.containsItemInSeries(item) : bookcase.containsItem(item);
    }
    
    /**
     * Purchases operations do not touch mItemDict or any altered flag; their changes are persisted
     * only by the purchases bookcase's own synchronize.
     */
    public void addItemToPurchasesBookcase(MyBooksItem item) {
        if (item.hasSeries()) {
            mPurchasesBookcase.addItemToSeries(item);
        }
        else {
            mPurchasesBookcase.insertItem(item, 0);
        }
    }
    
    public void removeItemInPurchasesBookcase(MyBooksItem item) {
        if (item.hasSeries()) {
            mPurchasesBookcase.removeItemInSeries(item);
        }
        else {
            mPurchasesBookcase.removeItem(item);
        }
    }
    
    public boolean containsItemInPurchasesBookcase(MyBooksItem item) {
        return item.hasSeries() ? mPurchasesBookcase.containsItemInSeries(item) : mPurchasesBookcase.containsItem(item);
    }
    
    // bookcase
    public int getNumberOfBookcases() {
        return mBookcaseList.size();
    }
    
    public MyBooksItemList getBookcaseAtIndex(int index) {
        return mBookcaseList.get(index);
    }
    
    /**
     * Unlike getIndexOfBookcaseForIdentifier, this lookup also matches the purchases bookcase,
     * which has no index.
     */
    public MyBooksItemList getBookcaseForIdentifier(String identifier) {
        for (MyBooksItemList bookcase : mBookcaseList) {
            if (bookcase.getIdentifier().equals(identifier)) {
                return bookcase;
            }
        }
        if (mPurchasesBookcase.getIdentifier().equals(identifier)) {
            return mPurchasesBookcase;
        }
        return null;
    }
    
    public int getIndexOfBookcase(MyBooksItemList bookcase) {
        return mBookcaseList.indexOf(bookcase);
    }
    
    public int getIndexOfBookcaseForIdentifier(String identifier) {
        for (int index = 0; index < mBookcaseList.size(); index++) {
            MyBooksItemList bookcase = mBookcaseList.get(index);
            if (bookcase.getIdentifier().equals(identifier)) {
                return index;
            }
        }
        // not found
        return BaseKit.NotFound;
    }
    
    // series
    public int getNumberOfSeries() {
        return mSeriesList.size();
    }
    
    public MyBooksItemList getSeriesAtIndex(int index) {
        return mSeriesList.get(index);
    }
    
    public MyBooksItemList getSeriesForIdentifier(String identifier) {
        for (MyBooksItemList series : mSeriesList) {
            if (series.getIdentifier().equals(identifier)) {
                return series;
            }
        }
        return null;
    }
    
    public int getIndexOfSeries(MyBooksItemList series) {
        return mSeriesList.indexOf(series);
    }
    
    public int getIndexOfSeriesForIdentifier(String identifier) {
        for (int index = 0; index < mSeriesList.size(); index++) {
            MyBooksItemList series = mSeriesList.get(index);
            if (series.getIdentifier().equals(identifier)) {
                return index;
            }
        }
        // not found
        return BaseKit.NotFound;
    }
    
    // convenient getters
    public MyBooksItemList getDefaultBookcase() {
        // Throws IndexOutOfBoundsException after removeAllBookcases until a bookcase is added
        // again.
        return mBookcaseList.get(0);
    }
    
    public MyBooksItemList getPurchasesBookcase() {
        return mPurchasesBookcase;
    }
    
    /**
     * Returns the first bookcase in list order that holds the item directly. It uses containsItem
     * rather than the series variant and never searches the purchases bookcase.
     */
    public MyBooksItemList getBookcaseContainsItem(MyBooksItem item) {
        for (MyBooksItemList bookcase : mBookcaseList) {
            if (bookcase.containsItem(item)) {
                return bookcase;
            }
        }
        return null;
    }

    // bookcase utils
    public void addBookcase(MyBooksItemList bookcase) {
        mBookcaseList.add(bookcase);
        mBookcasesAltered = true;
    }
    
    public void removeBookcase(MyBooksItemList bookcase) {
        mBookcaseList.remove(bookcase);
        mBookcasesAltered = true;
    }
    
    public void removeAllBookcases() {
        mBookcaseList.clear();
        mBookcasesAltered = true;
    }
    
    // item list
    private void loadItemList() {
        // The file is a plain list of item identifiers; each entry is cast to String, so any other
        // element type throws ClassCastException.
        ArrayList<Object> itemList = BKArrayList.getArrayWithContentsOfFile(getPathForItemList());
        mItemDict = new HashMap<String, MyBooksItem>();
        for (Object object : itemList) {
            String identifier = (String)object;
            MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);
            mItemDict.put(identifier, item);
        }
        mItemsAltered = false;
    }
    
    private void saveItemList() {
        // Identifiers are written in HashMap key order, so file order is not stable between saves.
        ArrayList<Object> itemList = new ArrayList<Object>(mItemDict.keySet().size());
        for (String identifier : mItemDict.keySet()) {
            itemList.add(identifier);
        }
        BKArrayList.writeArrayToFile(itemList, getPathForItemList());
        mItemsAltered = false;
    }
    
    private String getPathForItemList() {
        return BKString.getStringByAppendingPathComponent(mBasePath, "itemlist.xml");
    }
    
    // bookcase list
    private void loadBookcaseList() {
        ArrayList<Object> bookcaseList = BKArrayList.getArrayWithContentsOfFile(getPathForBookcaseList());
        mBookcaseList = new ArrayList<MyBooksItemList>();
        for (Object object : bookcaseList) {
            String identifier = (String)object;
            // Only identifiers are persisted here; each MyBooksItemList is rebuilt from its
            // identifier and mBooksStorage.
            MyBooksItemList bookcase = new MyBooksItemList(identifier, mBooksStorage);
            mBookcaseList.add(bookcase);
        }
        mBookcasesAltered = false;
    }

    private void saveBookcaseList() {
        ArrayList<Object> bookcaseList = new ArrayList<Object>();
        for (MyBooksItemList bookcase : mBookcaseList) {
            bookcaseList.add(bookcase.getIdentifier());
        }
        BKArrayList.writeArrayToFile(bookcaseList, getPathForBookcaseList());
        mBookcasesAltered = false;
    }
    
    private String getPathForBookcaseList() {
        return BKString.getStringByAppendingPathComponent(mBasePath, "bookcases.xml");
    }
    
    // series list
    private void loadSeriesList() {
        ArrayList<Object> seriesList = BKArrayList.getArrayWithContentsOfFile(getPathForSeriesList());
        mSeriesList = new ArrayList<MyBooksItemList>();
        for (Object object : seriesList) {
            String identifier = (String)object;
            MyBooksItemList series = new MyBooksItemList(identifier, mBooksStorage);
            mSeriesList.add(series);
        }
        mSeriesAltered = false;
    }
    
    private void saveSeriesList() {
        ArrayList<Object> seriesList = new ArrayList<Object>();
        for (MyBooksItemList bookcase : mSeriesList) {
            seriesList.add(bookcase.getIdentifier());
        }
        BKArrayList.writeArrayToFile(seriesList, getPathForSeriesList());
        mSeriesAltered = false;
    }
    
    private String getPathForSeriesList() {
        return BKString.getStringByAppendingPathComponent(mBasePath, "series.xml");
    }
    
    // sub manager
    private void addItemToSeriesList(MyBooksItem item) {
        // One series list per series identifier on the item; a new list is appended and flagged
        // for saving, and its title is refreshed from the store whenever the store knows the
        // series.
        for (String identifier : BKArrayList.safeArray(item.getSeries())) {
            MyBooksItemList series = getSeriesForIdentifier(identifier);
            StoreSeries storeSeries = mMainStore.getSeriesForIdentifier(identifier);
            if (series == null) {
                series = new MyBooksItemList(identifier, mBooksStorage);
                mSeriesList.add(series);
                mSeriesAltered = true;
            }
            if (storeSeries != null) {
                series.setTitle(storeSeries.getTitle());
            }
            series.insertItem(item, 0);
        }
    }
    
    /**
     * Series that are unknown here are skipped, and lists left empty stay until purgeEmptySeries
     * runs.
     */
    private void removeItemInSeriesList(MyBooksItem item) {
        for (String identifier : BKArrayList.safeArray(item.getSeries())) {
            MyBooksItemList series = getSeriesForIdentifier(identifier);
            if (series != null) {
                series.removeItem(item);
            }
        }
    }
    
    /**
     * Sets no altered flag, so the emptied series lists are not saved by synchronize on that
     * account.
     */
    public void removeAllItemsInSeriesList() {
        for (MyBooksItemList series : mSeriesList) {
            series.removeAllItems();
        }
    }

    /*
     * BKSingleInstance
     */
    @Override
    public void didRelease() {
        super.didRelease();
        MyBooksStorage.releaseMainStorage(mBooksStorage);
        MainStore.releaseMainStore(mMainStore);
        AppSettings.releaseMainSettings(mAppSettings);
        synchronized (sMainStorages) {
            String key = (mIdentifier != null) ? mIdentifier : "__MAIN__";
            sMainStorages.remove(key);
        }
    }
}
