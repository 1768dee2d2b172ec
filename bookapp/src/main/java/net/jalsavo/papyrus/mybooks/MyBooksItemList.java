/*
 * Keeps one bookcase's list of books and saves it as a per-bookcase XML dictionary, showing items
 * that share a series as a single group entry. Two lists are kept: mItemList is what callers see
 * and can be sorted by title, author, date or other keys, while mBookcaseItems holds the manual
 * order that saveData writes out. The constructor loads the file at once; edits only set
 * mDataAltered, and nothing reaches disk until synchronize is called. Series groups are rebuilt
 * from each item's series identifiers at load, tracked in mSeriesList, and flattened back to
 * member identifiers on save. A nested Bridge exposes counting, indexing, sorting, key values and
 * synchronize to JavaScript.
 */
package net.jalsavo.papyrus.mybooks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKDate;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.mybooks.MyBooksItem.MyBooksSortOrder;
import net.jalsavo.papyrus.mybooks.MyBooksItem.MyBooksSortType;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreSeries;

import org.liquidplayer.javascript.JSObject;
import org.liquidplayer.javascript.JSValue;

import static net.jalsavo.papyrus.mybooks.MyBooksItem.MyBooksSortOrder.ASCENDING;
import static net.jalsavo.papyrus.mybooks.MyBooksItem.MyBooksSortOrder.DESCENDING;
import static net.jalsavo.papyrus.mybooks.MyBooksItem.MyBooksSortOrder.NOORDER;
import static net.jalsavo.papyrus.mybooks.MyBooksItem.MyBooksSortType.AUTHOR;
import static net.jalsavo.papyrus.mybooks.MyBooksItem.MyBooksSortType.BOOKCASE;
import static net.jalsavo.papyrus.mybooks.MyBooksItem.MyBooksSortType.DATE;
import static net.jalsavo.papyrus.mybooks.MyBooksItem.MyBooksSortType.DOWNLOAD;
import static net.jalsavo.papyrus.mybooks.MyBooksItem.MyBooksSortType.EXPIRED;
import static net.jalsavo.papyrus.mybooks.MyBooksItem.MyBooksSortType.IDENTIFIER;
import static net.jalsavo.papyrus.mybooks.MyBooksItem.MyBooksSortType.READING;
import static net.jalsavo.papyrus.mybooks.MyBooksItem.MyBooksSortType.TITLE;

/**
 * Bound to one storage and to the main store that is looked up by that storage's identifier.
 */
public class MyBooksItemList implements MyBooksItemListExport {

    /**
     * 책장 식별자.
     */
    private String mIdentifier;

    /**
     * 데이터 파일(bookcase_%{identifier}.xml)이 저장될 경로.
     */
    private String mBasePath;
    /**
     * 이 개체가 포함되는 책장.
     */
    protected MyBooksStorage mBooksStorage;
    /**
     * 이 개체가 포함되는 메인 스토어.
     */
    protected MainStore mMainStore;
    /**
     * 책장의 제목. 기본값은 __UNTITLED__.
     */
    private String mTitle;
    /**
     * 책장의 정렬 기준.
     */
    private MyBooksSortType mSortType;
    /**
     * 정렬방법. asc(오름차순), desc(내림차순), no order(순서없음).
     */
    private MyBooksSortOrder mSortOrder;
    /**
     * 책장 작업중에 필요한 bookcase 타입의 코텐츠 목록.
     */
    protected ArrayList<MyBooksItem> mBookcaseItems;
    /**
     * 현재 책장의 코텐츠 개체 목록.
     */
    protected ArrayList<MyBooksItem> mItemList;
    /**
     * 책장에 등록된 Series 개체 목록.
     */
    protected HashMap<String, MyBooksGroup> mSeriesList;
    /**
     * 책장에 추가하고 싶은 임의의 데이터 목록. 등록순서는 무시된다.
     */
    protected HashMap<String, Object> mDataDict;

    /**
     * 저장할 변경사항이 있는지 여부. 파일을 읽거나 저장하면 false가 된다.
     */
    protected boolean mDataAltered;

    /**
     * Cached identifiers in mItemList order. When not null, every insert and remove updates it at
     * the same index, and sorting resets it to null so that it cannot go out of order.
     */
    protected ArrayList<String> mItemIdentifiers;

    /**
     * Defaults (untitled, manual order, no sort order, empty lists) are set before loadData, so a
     * bookcase whose file is missing or empty keeps them; otherwise loadData overwrites them from
     * the file.
     */
    public MyBooksItemList(String bookcaseID, MyBooksStorage storage) {
        mIdentifier = bookcaseID;
        mBasePath = storage.getBasePath();
        mBooksStorage = storage;
        mMainStore = MainStore.getMainStoreForIdentifier(storage.getIdentifier());
        mTitle = "__UNTITLED__";
        mSortType = BOOKCASE;
        mSortOrder = NOORDER;
        mBookcaseItems = new ArrayList<>();
        mItemList = new ArrayList<>();
        mSeriesList = new HashMap<>();
        mDataDict = new HashMap<>();
        loadData();
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public String getBasePath() {
        return mBasePath;
    }

    public String getTitle() { return mTitle; }

    /**
     * Returns a new list, so callers can iterate it while the bookcase is edited; the items in it
     * are the same objects.
     */
    public ArrayList<MyBooksItem> getItems() {
        return new ArrayList<>(mItemList);
    }

    public MyBooksSortType getSortType() { return mSortType; }
    public MyBooksSortOrder getSortOrder() { return mSortOrder; }

    /**
     * In manual mode mItemList is the manual order, so it is copied into mBookcaseItems first;
     * saveData writes mBookcaseItems, so without this copy the order from the last load or
     * synchronize would be saved. The file is written only when something changed since the last
     * load or save.
     */
    public void synchronize() {
        if (mSortType == BOOKCASE)
            mBookcaseItems = new ArrayList<>(mItemList);
        if (mDataAltered)
            saveData();
    }

    /**
     * Deletes only the data file; the lists in memory are untouched, and a later synchronize with
     * pending changes would write the file again.
     */
    public void discard() {
        String filePath = getPathForDataFile();
        if (BKFileManager.fileExistsAtPath(filePath))
            BKFileManager.removeItemAtPath(filePath);
    }

    public void setTitle(String newTitle) {
        mTitle = newTitle;
        mDataAltered = true;
    }

    /**
     * Re-sorts only when the type or the order actually changes, so a repeated call does not mark
     * the bookcase altered.
     */
    public void setSortType(MyBooksSortType sortType, MyBooksSortOrder sortOrder) {
        if (mSortType != sortType || mSortOrder != sortOrder) {
            mSortType = sortType;
            mSortOrder = sortOrder;
            sortItemsBySortType(mSortType, mSortOrder);
        }
    }


    /**
     * BOOKCASE restores the manual order by copying mBookcaseItems; any other type sorts mItemList
     * in place, and a type with no comparator leaves it as it is. The sort fields are not changed
     * here, so a caller such as the script sort sets a display order without touching the saved
     * sort settings.
     */
    public void sortItemsBySortType(MyBooksSortType sortType, MyBooksSortOrder sortOrder) {

        if (sortType == BOOKCASE) {
            mItemList = new ArrayList<>(mBookcaseItems);
        }
        else {
            Comparator<MyBooksItem> comparator = getComparatorForSortType(sortType, sortOrder);
            if (comparator != null)
                Collections.sort(mItemList, comparator);
        }

        // The cached identifiers follow the old order, so they are dropped instead of being left
        // stale.
        mItemIdentifiers = null;
        mDataAltered = true;
    }

    /**
     * index is a position in the manual order. In manual mode it is used directly on mItemList,
     * and mBookcaseItems catches up at synchronize; in a sorted mode it goes into mBookcaseItems,
     * and the position in mItemList is recomputed from the comparator so the displayed order stays
     * sorted.
     */
    public void insertItem(MyBooksItem item, int index) {

        if (mSortType != BOOKCASE)
            mBookcaseItems.add(index, item);

        if (mSortType != BOOKCASE) {
            Comparator<MyBooksItem> comparator = getComparatorForSortType(mSortType, mSortOrder);
            if (comparator != null)
                index = BKArrayList.getIndexOfObjectForSortedArray(mItemList, item, comparator);
        }

        mItemList.add(index, item);

        // Groups are registered by identifier so that addItemToSeries and the series lookups can
        // find them.
        if (item instanceof MyBooksGroup)
            mSeriesList.put(item.getIdentifier(), (MyBooksGroup)item);

        if (mItemIdentifiers != null) {
            mItemIdentifiers.add(index, item.getIdentifier());
        }

        mDataAltered = true;
    }

    /**
     * Removes by equality from each list; in manual mode mBookcaseItems is left for synchronize to
     * refresh. Removing a group drops it from mSeriesList but does not touch its members.
     */
    public void removeItem(MyBooksItem item) {

        if (mSortType != BOOKCASE)
            mBookcaseItems.remove(item);

        mItemList.remove(item);

        if (item instanceof MyBooksGroup)
            mSeriesList.remove(item.getIdentifier());

        if (mItemIdentifiers != null)
            mItemIdentifiers.remove(item.getIdentifier());

        mDataAltered = true;
    }

    /**
     * index is a position in the displayed mItemList, and the same index is removed from
     * mItemIdentifiers, which relies on that cache following mItemList order. An index out of
     * range throws from ArrayList.get before anything changes.
     */
    public void removeItemAtIndex(int index) {
        MyBooksItem item = mItemList.get(index);

        if (mSortType != BOOKCASE)
            mBookcaseItems.remove(item);

        mItemList.remove(index);

        if (item instanceof MyBooksGroup)
            mSeriesList.remove(item.getIdentifier());

        if (mItemIdentifiers != null)
            mItemIdentifiers.remove(index);

        mDataAltered = true;
    }

    /**
     * Clears the series map too, so later addItemToSeries calls create new groups.
     */
    public void removeAllItems() {
        if (mSortType != BOOKCASE)
            mBookcaseItems.clear();

        mItemList.clear();
        mSeriesList.clear();

        if (mItemIdentifiers != null)
            mItemIdentifiers.clear();

        mDataAltered = true;
    }

    /**
     * For each series identifier of the item, finds or creates its group; a new group is inserted
     * at manual position 0, which also registers it in mSeriesList. An item in two series is added
     * to both groups. The item itself is not put into the top-level list here.
     */
    public void addItemToSeries(MyBooksItem item) {

        for (String identifier : BKArrayList.safeArray(item.getSeries())) {

            MyBooksGroup series = mSeriesList.get(identifier);
            if (series == null) {
                series = createSeriesForIdentifier(identifier);
                insertItem(series, 0);
            }

            series.addItem(item);
        }

        mDataAltered = true;
    }

    /**
     * Takes the item out of every group it names and removes any group left empty, so a series
     * with no members does not stay on the shelf. Series identifiers with no group in mSeriesList
     * are skipped.
     */
    public void removeItemInSeries(MyBooksItem item) {
        for (String identifier : BKArrayList.safeArray(item.getSeries())) {

            MyBooksGroup series = mSeriesList.get(identifier);
            if (series != null) {
                series.removeItem(item);
                if (series.getNumberOfItems() == 0)
                    removeItem(series);
            }
        }

        mDataAltered = true;
    }

    /**
     * True as soon as one of the item's series groups holds it; an item with no series yields
     * false.
     */
    public boolean containsItemInSeries(MyBooksItem item) {
        for (String identifier : BKArrayList.safeArray(item.getSeries())) {

            MyBooksGroup series = mSeriesList.get(identifier);
            if (series != null && series.containsItem(item)) {
                return true;
            }
        }

        return false;
    }

    public int getNumberOfItems() { return mItemList.size(); }
    public MyBooksItem getItemAtIndex(int index) { return mItemList.get(index); }

    public int getIndexOfItem(MyBooksItem item) { return mItemList.indexOf(item); }
    public boolean containsItem(MyBooksItem item) { return mItemList.contains(item); }

    /**
     * Only an item that has an expiry date and has not expired yet counts; items with no date and
     * already expired items are ignored.
     */
    public boolean hasExpiryItems() {
        for (MyBooksItem item : mItemList) {
            if (item.getExpiredDate() != null && !item.expired())
                return true;
        }

        return false;
    }

    /**
     * Searches the displayed list in order, so it finds top-level items and group entries but not
     * books held only inside a group; returns null when nothing matches.
     */
    public MyBooksItem getItemForIdentifier(String identifier) {
        for (MyBooksItem item : mItemList) {
            if (item.getIdentifier().equals(identifier))
                return item;
        }

        return null;
    }

    /**
     * Counts top-level entries whose hasValidBook is true; a group counts as one entry.
     */
    public int getNumberOfValidBooks() {

        int nValid = 0;

        for (MyBooksItem item : mItemList) {
            if (item.hasValidBook())
                nValid += 1;
        }

        return nValid;
    }

    /**
     * Entries live in mDataDict and are saved under the "dataDict" key at the next synchronize.
     */
    public void setObjectForKey(String key, Object value) {
        mDataDict.put(key, value);
        mDataAltered = true;
    }

    public void removeObjectForKey(String key) {
        mDataDict.remove(key);
        mDataAltered = true;
    }

    public Object getObjectForKey(String key) {
        return mDataDict.get(key);
    }

    /**
     * The boolean is stored boxed in the same dictionary as other values and is read back through
     * BKHashMap.getBoolForKey.
     */
    public void setBoolForKey(String key, boolean value) {
        mDataDict.put(key, value);
        mDataAltered = true;
    }

    public boolean getBoolForKey(String key) {
        return BKHashMap.getBoolForKey(mDataDict, key);
    }

    /**
     * An empty dictionary, as from a missing file, leaves the constructor defaults in place. The
     * sort type and order are stored as enum ordinals, so reordering those enums would change what
     * existing files mean. Items are rebuilt from identifiers and grouped by series, and the
     * result is copied into both lists before the saved sort is applied.
     */
    private void loadData() {

        HashMap<String, Object> dict = BKHashMap.getDictionaryWithContentsOfFile(getPathForDataFile());

        if (!dict.isEmpty()) {
            mTitle = BKHashMap.getStringForKey(dict, "title");
            if (mTitle == null)
                mTitle = "__UNTITLED__";

            Number sortType = BKHashMap.getNumberForKey(dict, "sortType");
            mSortType = MyBooksSortType.values()[sortType.intValue()];

            Number sortOrder = BKHashMap.getNumberForKey(dict, "sortOrder");
            mSortOrder = MyBooksSortOrder.values()[sortOrder.intValue()];

            HashMap<String, Object> dataDict = BKHashMap.getDictionaryForKey(dict, "dataDict");
            if (dataDict != null)
                mDataDict = new HashMap<>(dataDict);

            // Example: stored identifiers [a, b, c], where b and c both belong to series S, give
            // the list [a, S] with S holding b and c, because a group takes the place of its first
            // member.
            ArrayList<String> itemIdentifiers = BKHashMap.getArrayForKey(dict, "items");
            ArrayList<MyBooksItem> itemList = getItemListForIdentifiers(itemIdentifiers);
            HashMap<String, MyBooksGroup> seriesList = getSeriesListForItemList(itemList);

            mBookcaseItems = new ArrayList<>(itemList);
            mItemList = new ArrayList<>(itemList);
            mSeriesList = new HashMap<>(seriesList);

            // sortItemsBySortType marks the data altered; that flag is cleared below because
            // nothing differs from the file yet.
            sortItemsBySortType(mSortType, mSortOrder);
        }

        mDataAltered = false;
    }

    /**
     * Writes the manual order, not the displayed one, so a sorted view is recomputed at each load;
     * groups are flattened, so [a, S(b, c)] is saved as [a, b, c].
     */
    private void saveData() {
        HashMap<String, Object> dict = new HashMap<>();
        ArrayList<String> itemIdentifiers = getIdentifiersForItemList(mBookcaseItems);

        dict.put("title", mTitle);
        dict.put("sortType", mSortType.ordinal());
        dict.put("sortOrder", mSortOrder.ordinal());
        dict.put("dataDict", mDataDict);
        dict.put("items", itemIdentifiers);

        BKHashMap.writeDictionaryToFile(dict, getPathForDataFile());

        mDataAltered = false;
    }

    /**
     * The default bookcase, identified as "__DEFAULT__" or "Default", uses bookcase.xml; any other
     * uses bookcase_ followed by its identifier, so "kids" gives bookcase_kids.xml. String.format
     * ignores the extra argument when the format has no placeholder.
     */
    private String getPathForDataFile() {
        String fmt = "bookcase_%s.xml";
        if (mIdentifier.equals("__DEFAULT__") || mIdentifier.equals("Default"))
            fmt = "bookcase.xml";

        String fileName = String.format(fmt, mIdentifier);
        return BKString.getStringByAppendingPathComponent(mBasePath, fileName);
    }

    /**
     * Each identifier is resolved through the storage. Items without series are added in place; an
     * item with series is added to each of its groups, and a group enters the list only when its
     * first member is met, so the items of one series collapse into one entry.
     */
    private ArrayList<MyBooksItem> getItemListForIdentifiers(ArrayList<String> itemIdentifiers) {
        ArrayList<MyBooksItem> itemList = new ArrayList<>();
        HashMap<String, MyBooksGroup> seriesList = new HashMap<>();

        for (String identifier : itemIdentifiers) {
            MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);
            if (item.hasSeries()) {
                for (String seriesID : item.getSeries()) {
                    MyBooksGroup series = seriesList.get(seriesID);
                    if (series == null) {
                        series = createSeriesForIdentifier(seriesID);
                        seriesList.put(seriesID, series);
                        itemList.add(series);
                    }

                    series.addItem(item);
                }
            }
            else {
                itemList.add(item);
            }
        }

        return itemList;
    }

    /**
     * Expands each group into its members' identifiers in group order and keeps plain items as
     * they are; the capacity given is only a starting size based on the number of entries.
     */
    private ArrayList<String> getIdentifiersForItemList(ArrayList<MyBooksItem> itemList) {
        ArrayList<String> itemIdentifiers = new ArrayList<>(itemList.size());

        for (MyBooksItem item : itemList) {
            if (item instanceof MyBooksGroup) {
                MyBooksGroup series = (MyBooksGroup)item;
                for (MyBooksItem member : series.getItems())
                    itemIdentifiers.add(member.getIdentifier());
            }
            else {
                itemIdentifiers.add(item.getIdentifier());
            }
        }

        return itemIdentifiers;
    }

    /**
     * Indexes the group entries of a newly built list by their identifier, which is the series
     * identifier they were created with.
     */
    private HashMap<String, MyBooksGroup> getSeriesListForItemList(ArrayList<MyBooksItem> itemList) {

        HashMap<String, MyBooksGroup> seriesList = new HashMap<>();

        for (MyBooksItem item : itemList) {
            if (item instanceof MyBooksGroup) {
                seriesList.put(item.getIdentifier(), (MyBooksGroup)item);
            }
        }

        return seriesList;
    }

    /**
     * The group is created with this bookcase's store, but its title, author, publisher and
     * publication date are read from MainStore.getMainStore(); when that store has no series for
     * the identifier, the group keeps the values MyBooksGroup starts with.
     */
    private MyBooksGroup createSeriesForIdentifier(String identifier) {

        MyBooksGroup series = new MyBooksGroup(identifier, mMainStore);

        StoreSeries seriesInfo = MainStore.getMainStore().getSeriesForIdentifier(identifier);
        if (seriesInfo != null) {
            series.setTitle(seriesInfo.getTitle());
            series.setAuthor(seriesInfo.getAuthor());
            series.setPublisher(seriesInfo.getPublisher());
            series.setPublicationDate(seriesInfo.getPublicationDate());
        }

        return series;
    }

    /**
     * Returns null for BOOKCASE and for any type not handled below, which callers take as leaving
     * the order alone. Only DESCENDING reverses the comparison, by swapping the arguments;
     * ASCENDING and NOORDER both sort ascending.
     */
    public static Comparator<MyBooksItem> getComparatorForSortType(final MyBooksSortType sortType, final MyBooksSortOrder sortOrder) {

        Comparator<MyBooksItem> comparator = null;

        if (sortType == TITLE) {
            comparator = new Comparator<MyBooksItem>() {
                @Override
                public int compare(MyBooksItem item1, MyBooksItem item2) {
                    // How null titles compare is left to BKString.compareTo.
                    int order = (sortOrder == DESCENDING ?
                        BKString.compareTo(item2.getTitle(), item1.getTitle()) :
                        BKString.compareTo(item1.getTitle(), item2.getTitle()));
                    return order;
                }
            };
        }
        else if (sortType == AUTHOR) {
            comparator = new Comparator<MyBooksItem>() {
                @Override
                public int compare(MyBooksItem item1, MyBooksItem item2) {
                    int order = (sortOrder == DESCENDING ?
                        BKString.compareTo(item2.getAuthor(), item1.getAuthor()) :
                        BKString.compareTo(item1.getAuthor(), item2.getAuthor()));
                    return order;
                }
            };
        }
        else if (sortType == DATE) {
            comparator = new Comparator<MyBooksItem>() {
                @Override
                public int compare(MyBooksItem item1, MyBooksItem item2) {
                    int order = (sortOrder == DESCENDING ?
                        BKDate.compareTo(item2.getPublicationDate(), item1.getPublicationDate()) :
                        BKDate.compareTo(item1.getPublicationDate(), item2.getPublicationDate()));
                    return order;
                }
            };
        }
        else if (sortType == IDENTIFIER) {
            comparator = new Comparator<MyBooksItem>() {
                @Override
                public int compare(MyBooksItem item1, MyBooksItem item2) {
                    int order = (sortOrder == DESCENDING ?
                        BKString.compareTo(item2.getIdentifier(), item1.getIdentifier()) :
                        BKString.compareTo(item1.getIdentifier(), item2.getIdentifier()));
                    return order;
                }
            };
        }
        else if (sortType == READING) {
            comparator = new Comparator<MyBooksItem>() {
                @Override
                public int compare(MyBooksItem item1, MyBooksItem item2) {

                    // A missing reading date counts as the epoch, so items never read come first
                    // in ascending order and last in descending order.
                    Date value1 = item1.getLastReadingDate() != null ? item1.getLastReadingDate() : new Date(0);
                    Date value2 = item2.getLastReadingDate() != null ? item2.getLastReadingDate() : new Date(0);
                    int order = (sortOrder == DESCENDING ?
                        BKDate.compareTo(value2, value1) : BKDate.compareTo(value1, value2));
                    return order;
                }
            };
        }
        else if (sortType == EXPIRED) {
            comparator = new Comparator<MyBooksItem>() {
                @Override
                public int compare(MyBooksItem item1, MyBooksItem item2) {
                    // A missing expiry date counts as the epoch, so items that never expire sort
                    // before any dated item when ascending.
                    Date value1 = item1.getExpiredDate() != null ? item1.getExpiredDate() : new Date(0);
                    Date value2 = item2.getExpiredDate() != null ? item2.getExpiredDate() : new Date(0);
                    int order = (sortOrder == DESCENDING ?
                        BKDate.compareTo(value2, value1) : BKDate.compareTo(value1, value2));
                    return order;
                }
            };
        }
        else if (sortType == DOWNLOAD) {
            comparator = new Comparator<MyBooksItem>() {
                @Override
                public int compare(MyBooksItem item1, MyBooksItem item2) {
                    // A missing download date counts as the epoch, so items not downloaded sort
                    // first when ascending.
                    Date value1 = item1.getDownloadDate() != null ? item1.getDownloadDate() : new Date(0);
                    Date value2 = item2.getDownloadDate() != null ? item2.getDownloadDate() : new Date(0);
                    int order = (sortOrder == DESCENDING ?
                        BKDate.compareTo(value2, value1) : BKDate.compareTo(value1, value2));
                    return order;
                }
            };
        }

        return comparator;
    }


    // -------------------------------------------------------------------------
    // 자바스크립트에서 호출되는 메소드들에 대한 구현.
    // JavaScript 메소드는 BKScriptContext가 첫번째 매개변수로 전달되도록 한다.
    // -------------------------------------------------------------------------

    public int scriptNumberOfItems(BKScriptContext context) {
        return getNumberOfItems();
    }

    public Object scriptItemAtIndex(BKScriptContext context, int index) {
        return getItemAtIndex(index);
    }

    /**
     * Maps script keys to sort types and sorts through sortItemsBySortType, so mSortType and
     * mSortOrder keep their old values and later inserts are still placed by the stored sort type.
     * Any key not listed restores the manual order.
     */
    public void scriptSortItemsBySortKey(BKScriptContext context, String sortType, boolean ascending) {
        MyBooksSortOrder sortOrder = (ascending ? ASCENDING : DESCENDING);
        if (sortType.equals("id"))
            sortItemsBySortType(IDENTIFIER, sortOrder);
        else if (sortType.equals("date"))
            sortItemsBySortType(DATE, sortOrder);
        else if (sortType.equals("title"))
            sortItemsBySortType(TITLE, sortOrder);
        else if (sortType.equals("author"))
            sortItemsBySortType(AUTHOR, sortOrder);
        else if (sortType.equals("reading"))
            sortItemsBySortType(READING, sortOrder);
        else if (sortType.equals("expired"))
            sortItemsBySortType(EXPIRED, sortOrder);
        else if (sortType.equals("download"))
            sortItemsBySortType(DOWNLOAD, sortOrder);
        else
            sortItemsBySortType(BOOKCASE, sortOrder);
    }

    /**
     * Acts as getter and setter in one: a null value reads, any other value writes and returns
     * null. The title is read-only from script, so a non-null value for "title" is ignored and
     * null is returned. Example: ("theme", "dark") stores the entry and returns null, then
     * ("theme", null) returns it.
     */
    public Object scriptValueForKey(BKScriptContext context, String key, Object value) {
        Object result = null;

        if (key.equals("title")) {
            if (value == null)
                result = mTitle;
        }
        else {
            if (value != null)
                setObjectForKey(key, value);
            else
                result = getObjectForKey(key);
        }

        return result;
    }

    /**
     * Lets scripts write pending changes to the file.
     */
    public void scriptSynchronize(BKScriptContext context) {
        synchronize();
    }


    // -------------------------------------------------------------------------
    // 자바스크립트에 노출되는 인터페이스와 브리지.
    // -------------------------------------------------------------------------

    public interface Export {
        /**
         * These names are what scripts call on the bridged object; Bridge forwards each one to the
         * list.
         */
        Object item(int index);
        int count();
        void sort(String sortKey, boolean ascending);
        Object value(String key, JSValue value);
        void synchronize();
    }

    /**
     * Passing Export.class to JSObject exposes the interface methods to script. Each method
     * forwards to the matching script method, casting the inherited context to BKScriptContext,
     * which matches the type the constructor receives.
     */
    public static class Bridge extends JSObject implements Export {

        private MyBooksItemList mItemList;

        public Bridge(BKScriptContext context, MyBooksItemList itemList) {
            super(context, Export.class);
            mItemList = itemList;
        }

        public int count() {
            return mItemList.scriptNumberOfItems((BKScriptContext)context);
        }

        public Object item(int index) {
            return mItemList.scriptItemAtIndex((BKScriptContext)context, index);
        }

        public void sort(String sortType, boolean ascending) {
            mItemList.scriptSortItemsBySortKey((BKScriptContext)context, sortType, ascending);
        }

        /**
         * The JSValue is passed on as an Object, so a value written from script is stored in the
         * data dictionary as that JSValue.
         */
        public Object value(String key, JSValue value) {
            return mItemList.scriptValueForKey((BKScriptContext)context, key, value);
        }

        public void synchronize() {
            mItemList.scriptSynchronize((BKScriptContext)context);
        }
    }
}
