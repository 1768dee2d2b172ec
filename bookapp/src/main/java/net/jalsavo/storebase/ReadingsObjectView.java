/*
 * Shows the user's reading history as a showcase of display units, either as a list of book
 * identifiers or as a list of series identifiers. buildDisplayUnits fills exactly one of mItemList
 * and mSeriesList, filtered by mFilter, and sets the other to null. The source is the recent
 * books, a single history list, or the reading history's series. Every count, index and range
 * lookup then picks its list by whether mSeriesList is null. When the view is named __DEFAULT__,
 * the lists are sorted and turned into display units here; otherwise the superclass does it.
 * Removals delete from the backing store and the local list together, so the two stay in step.
 */
package net.jalsavo.storebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.HistoryList;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreProduct;

public class ReadingsObjectView extends ShowcaseObjectView {
    /**
     * Filter name from the filter property, default all. isItemFiltered understands complete,
     * incomplete and all, while isSeriesFiltered keeps series only for all.
     */
    private String mFilter;
    private boolean mHidesExpiredItems;
    private boolean mHidesPreviewItems;
    /**
     * Item identifiers to show, or null while series are shown. It is built in buildDisplayUnits
     * and then edited in place by the removal methods.
     */
    protected ArrayList<String> mItemList;
    /**
     * Series identifiers to show. It is non-null only in series mode without mHistoryList, and its
     * nullness is what the lookup methods test.
     */
    protected ArrayList<String> mSeriesList;

    public ReadingsObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // consume attributes

        mFilter = valueForProperty("filter", "all");
        mHidesExpiredItems = boolValueForProperty("hides-expired-items", false);
        mHidesPreviewItems = boolValueForProperty("hides-preview-items", false);
    }

    /**
     * Stores the new filter, which buildDisplayUnits reads whenever it next runs. Only an
     * activated view clears its shown subviews and reloads at once.
     */
    public void setFilter(String filter) {
        mFilter = filter;

        if (activated()) {
            disappearSubviews();
            reloadData();
        }
    }

    @Override
    public void removeCellForIdentifier(String identifier) {
        // Cell identifiers have the form READINGS:<id>, as made by getDisplayUnitForSeries and
        // getDisplayUnitForItem, so element 1 of the split is the stored id. For example,
        // READINGS:b42 gives b42.
        String actualIdentifier = identifier.split(":")[1];

        // The branch mirrors buildDisplayUnits, so the id is removed from the same source and list
        // it came from: the single history list, the reading history's series, or the recent
        // books.
        if (isSeriesMode()) {
            if (mHistoryList!=null) {
                mHistoryList.removeItem(actualIdentifier);
                mItemList.remove(actualIdentifier);
            } else {
                mReadingHistory.removeSeriesForIdentifier(actualIdentifier);
                mSeriesList.remove(actualIdentifier);
            }
        } else {
            // The recent-books list removes by item object, so the id is resolved first. An id
            // unknown to storage changes neither the store nor mItemList.
            MyBooksItem item = mBooksStorage.getItemForIdentifier(actualIdentifier);
            if (item != null) {
                mRecentBooks.removeItem(item);
                mItemList.remove(actualIdentifier);
            }
        }

        super.removeCellForIdentifier(identifier);
    }

    @Override
    public void removeSelectedCells() {
        // Walks backwards because each removal shortens mItemList or mSeriesList, and
        // getDisplayUnitAtIndex reads those lists by position. Removing index 3 first would shift
        // a selected index 5 down to 4; going from the end leaves every lower index pointing at
        // the same unit.
        for (int index=mSelectedArray.size()-1; index>=0; index--) {
            // A non-null slot marks that display unit index as selected.
            if (mSelectedArray.get(index) != null) {
                DisplayUnit displayUnit = getDisplayUnitAtIndex(index);
                // Units built here carry series for series entries and item for books. The branch
                // below uses the key that matches the current mode.
                String seriesIdentifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), "series");
                String itemIdentifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), "item");

                if (isSeriesMode()) {
                    if (mHistoryList!=null) {
                        mHistoryList.removeItem(itemIdentifier);
                        mItemList.remove(itemIdentifier);
                    } else {
                        mReadingHistory.removeSeriesForIdentifier(seriesIdentifier);
                        mSeriesList.remove(seriesIdentifier);
                    }
                } else {
                    MyBooksItem item = mBooksStorage.getItemForIdentifier(itemIdentifier);
                    if (item != null) {
                        mRecentBooks.removeItem(item);
                        mItemList.remove(itemIdentifier);
                    }
                }
            }
        }

        super.removeSelectedCells();
    }

    @Override
    public void buildDisplayUnits() {
        // Three sources are possible. Series mode with a single history list shows that list's
        // books, series mode without one shows every series in the reading history, and otherwise
        // the recent books are shown.
        if (isSeriesMode()) {
            if (mHistoryList!=null) {
                mItemList = getItemListForIdentifiers(mHistoryList.getItems(), mFilter);
                mSeriesList = null;
            } else {
                mSeriesList = getSeriesListForIdentifiers(mReadingHistory.getSeriesList(), mFilter);
                mItemList = null;
            }
        } else {
            mItemList = getItemListForIdentifiers(mRecentBooks.getItemIdentifiers(), mFilter);
            mSeriesList = null;
        }
    }

    @Override
    public void sortDisplayUnits() {
        // Only the __DEFAULT__ view sorts; views with other names keep the lists in the order
        // buildDisplayUnits produced.
        if (getName().equals("__DEFAULT__")) {
            if (mSeriesList != null) {
                // Series are ordered by their recent book, using the same book comparators as the
                // item list.
                Comparator<String> comparator = getComparatorForSeriesWithSortRule(getSortRule());
                mSeriesList = BKArrayList.getSortedArray(mSeriesList, comparator);
            } else {
                Comparator<String> comparator = getComparatorForItemWithSortRule(getSortRule());
                mItemList = BKArrayList.getSortedArray(mItemList, comparator);
            }
        }
    }

    @Override
    public void removeDisplayUnit(DisplayUnit displayUnit) {
        // Same removal as removeSelectedCells for a single unit, but the superclass is not called,
        // so only the backing store and the local list change here.
        String seriesIdentifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), "series");
        String itemIdentifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), "item");

        if (isSeriesMode()) {
            if (mHistoryList!=null) {
                mHistoryList.removeItem(itemIdentifier);
                mItemList.remove(itemIdentifier);
            } else {
                mReadingHistory.removeSeriesForIdentifier(seriesIdentifier);
                mSeriesList.remove(seriesIdentifier);
            }
        } else {
            MyBooksItem item = mBooksStorage.getItemForIdentifier(itemIdentifier);
            if (item != null) {
                mRecentBooks.removeItem(item);
                mItemList.remove(itemIdentifier);
            }
        }
    }

    @Override
    protected DisplayUnit getDisplayUnitForSubviews() {
        // A single history list in series mode is shown as one series unit built from that list,
        // rather than one unit per entry of mItemList.
        if (isSeriesMode() && mHistoryList!=null) {
            return getDisplayUnitForSeries(mHistoryList);
        }

        return super.getDisplayUnitForSubviews();
    }

    @Override
    public int getNumberOfDisplayUnits() {
        // mSeriesList is non-null only after a series-mode build without mHistoryList, so it
        // decides which list the count, index and range lookups read.
        return (mSeriesList != null) ? getNumberOfDisplayUnitsForSeriesList(mSeriesList) :
                getNumberOfDisplayUnitsForItemList(mItemList);
    }

    @Override
    protected DisplayUnit getDisplayUnitAtIndex(int index) {
        return (mSeriesList != null) ? getDisplayUnitAtIndexForSeriesList(index, mSeriesList) :
                getDisplayUnitAtIndexForItemList(index, mItemList);
    }

    @Override
    protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(Range range) {
        return (mSeriesList != null) ? getDisplayUnitsAtRangeForSeriesList(range, mSeriesList) :
                getDisplayUnitsAtRangeForItemList(range, mItemList);
    }

    @Override
    protected int getNumberOfDisplayUnitsForSeriesList(ArrayList<String> seriesList) {
        // For __DEFAULT__, each identifier is one unit; other names defer to the superclass's
        // handling of the list.
        return getName().equals("__DEFAULT__") ? seriesList.size() :
                super.getNumberOfDisplayUnitsForSeriesList(seriesList);
    }

    @Override
    protected DisplayUnit getDisplayUnitAtIndexForSeriesList(int index, ArrayList<String> seriesList) {
        DisplayUnit displayUnit;

        if (getName().equals("__DEFAULT__")) {
            String identifier = seriesList.get(index);
            // The series history is looked up on each call. getDisplayUnitForSeries then returns
            // the cached unit when one already exists for READINGS:<id>.
            HistoryList seriesHistory = mReadingHistory.getSeriesHistoryForIdentifier(identifier);
            displayUnit = getDisplayUnitForSeries(seriesHistory);
        } else {
            displayUnit = super.getDisplayUnitAtIndexForSeriesList(index, seriesList);
        }

        return displayUnit;
    }

    @Override
    protected ArrayList<DisplayUnit> getDisplayUnitsAtRangeForSeriesList(Range range, ArrayList<String> seriesList) {
        ArrayList<DisplayUnit> displayUnits;

        if (getName().equals("__DEFAULT__")) {
            displayUnits = new ArrayList<>();

            // Covers indexes from range.location up to but not including range.getMax(), with the
            // location cast to int for list indexing.
            for (int index=(int)range.location; index<range.getMax(); index++) {
                String identifier = seriesList.get(index);
                HistoryList seriesHistory = mReadingHistory.getSeriesHistoryForIdentifier(identifier);
                displayUnits.add(getDisplayUnitForSeries(seriesHistory));
            }
        } else {
            displayUnits = super.getDisplayUnitsAtRangeForSeriesList(range, seriesList);
        }

        return displayUnits;
    }

    @Override
    protected int getNumberOfDisplayUnitsForItemList(ArrayList<String> itemList) {
        return getName().equals("__DEFAULT__") ? itemList.size() :
                super.getNumberOfDisplayUnitsForItemList(itemList);
    }

    @Override
    protected DisplayUnit getDisplayUnitAtIndexForItemList(int index, ArrayList<String> itemList) {
        DisplayUnit displayUnit;

        if (getName().equals("__DEFAULT__")) {
            String identifier = itemList.get(index);
            // Storage resolves the id again at display time. The list itself was built only from
            // ids that resolved when getItemListForIdentifiers ran.
            MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);
            displayUnit = getDisplayUnitForItem(item);
        } else {
            displayUnit = super.getDisplayUnitAtIndexForItemList(index, itemList);
        }

        return displayUnit;
    }

    @Override
    protected ArrayList<DisplayUnit> getDisplayUnitsAtRangeForItemList(Range range, ArrayList<String> itemList) {
        ArrayList<DisplayUnit> displayUnits;

        if (getName().equals("__DEFAULT__")) {
            displayUnits = new ArrayList<>();

            // Same bounds as the series range: from range.location up to but excluding
            // range.getMax(), one storage lookup per index.
            for (int index=(int)range.location; index<range.getMax(); index++) {
                String identifier = itemList.get(index);
                MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);
                displayUnits.add(getDisplayUnitForItem(item));
            }
        } else {
            displayUnits = super.getDisplayUnitsAtRangeForItemList(range, itemList);
        }

        return displayUnits;
    }

    @Override
    public void performAction(String action, PapyrusActionParams params) {
        StoreProduct product = null;

        if (action.equals("open")) {
            // open needs no check and is forwarded with its params unchanged.
            didFireAction(action, params);
        } else if (action.equals("preview")) {
            // a preview of an already purchased item is opened instead
            String itemIdentifier = params.valueForProperty("item");
            // A missing item parameter, or an item the main store does not know, leaves product
            // null, so the action stays preview. An item inside a purchased product instead fires
            // open with the same params.
            StoreItem previewItem = (itemIdentifier != null) ? getMainStore().getItemForIdentifier(itemIdentifier) : null;
            if (previewItem != null) {
                product = getPurchasedProductContainsItem(previewItem);
            }

            didFireAction(product != null ? "open" : action, params);
        } else {
            super.performAction(action, params);
        }
    }

    protected ArrayList<String> getSeriesListForIdentifiers(ArrayList<String> identifiers, String filter) {
        ArrayList<String> seriesList = new ArrayList<>();

        // Keeps the reading history's order and stores each series' own identifier, not the input
        // string.
        for (String identifier : identifiers) {
            HistoryList seriesHistory = mReadingHistory.getSeriesHistoryForIdentifier(identifier);

            // isSeriesFiltered returns true only for the all filter, so complete or incomplete
            // yields an empty series list.
            if (isSeriesFiltered(seriesHistory, filter)) {
                seriesList.add(seriesHistory.getIdentifier());
            }
        }

        return seriesList;
    }

    /**
     * Keeps the input order. An identifier missing from storage gives a null item, which is
     * skipped.
     */
    protected ArrayList<String> getItemListForIdentifiers(ArrayList<String> identifiers, String filter) {
        ArrayList<String> itemList = new ArrayList<>();

        for (String identifier : identifiers) {
            MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);

            if (item != null && isItemFiltered(item, filter)) {
                // The stored identifier is the one the storage item reports for itself.
                itemList.add(item.getIdentifier());
            }
        }

        return itemList;
    }

    /**
     * True means keep. Series are kept only under the all filter, whatever their content.
     */
    protected boolean isSeriesFiltered(HistoryList series, String filter) {
        return filter.equals("all");
    }

    /**
     * Returns true to keep the item. When mHidesExpiredItems is set, expired items fall into the
     * first empty branch; when mHidesPreviewItems is set, items of type preview fall into the
     * second. Either way they stay false before the filter is checked.
     */
    protected boolean isItemFiltered(MyBooksItem item, String filter) {
        boolean isFiltered = false;

        if (mHidesExpiredItems && item.expired()) {
        } else if (mHidesPreviewItems && item.getType().equals("preview")) {
        } else {
            // complete needs a progress of exactly 1.0f and incomplete anything below it, so 0.99
            // counts as incomplete. A filter name other than the three keeps nothing.
            if (filter.equals("complete")) {
                if (item.getReadingProgress() == 1.0f) {
                    isFiltered = true;
                }
            } else if (filter.equals("incomplete")) {
                if (item.getReadingProgress() < 1.0f) {
                    isFiltered = true;
                }
            } else if (filter.equals("all")) {
                isFiltered = true;
            }
        }

        return isFiltered;
    }

    @Override
    protected DisplayUnit getDisplayUnitForSeries(HistoryList series) {
        HashMap<String, Object> dataDict = new HashMap<>();
        // Series and book units both use READINGS:<id> as cache key and cell id, which
        // removeCellForIdentifier splits back apart.
        String identifier = String.format("READINGS:%s", series.getIdentifier());
        // A cached unit is returned as is, so its data, including recent-item, reflects the series
        // as it was when the unit was first built.
        DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);

        if (displayUnit == null) {
            dataDict.put("id", identifier);
            dataDict.put("series", series.getIdentifier());
            dataDict.put("template", "series");

            if (series.getRecentItem() != null) {
                dataDict.put("recent-item", series.getRecentItem());
            }

            // Both unit kinds use the showcase and readings arguments; what tells them apart is
            // the series or item key in their data.
            displayUnit = new DisplayUnit(identifier, "showcase", "readings", dataDict);
            cacheDisplayUnit(displayUnit);
        }

        return displayUnit;
    }

    protected DisplayUnit getDisplayUnitForItem(MyBooksItem item) {
        HashMap<String, Object> dataDict = new HashMap<>();
        String identifier = String.format("READINGS:%s", item.getIdentifier());
        DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);

        if (displayUnit == null) {
            dataDict.put("id", identifier);
            dataDict.put("item", item.getIdentifier());
            // The template is the item's type, such as preview; getTemplateForDisplayUnit falls
            // back to the same value.
            dataDict.put("template", item.getType());

            // Optional fields are added only when present, so the data never holds null for title,
            // author or product.
            if (item.getTitle() != null) {
                dataDict.put("title", item.getTitle());
            }

            if (item.getAuthor() != null) {
                dataDict.put("author", item.getAuthor());
            }

            if (item.getProduct() != null) {
                dataDict.put("product", item.getProduct());
            }

            displayUnit = new DisplayUnit(identifier, "showcase", "readings", dataDict);
            cacheDisplayUnit(displayUnit);
        }

        return displayUnit;
    }

    @Override
    protected String getTemplateForDisplayUnit(DisplayUnit displayUnit) {
        // The superclass's choice wins. Only when it gives null is the book looked up by its item
        // id and its type used. Series units carry no item id and keep the superclass result.
        String templateName = super.getTemplateForDisplayUnit(displayUnit);

        if (templateName == null) {
            String itemIdentifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), "item");
            MyBooksItem item = (itemIdentifier != null) ? mBooksStorage.getItemForIdentifier(itemIdentifier) : null;
            if (item != null) {
                templateName = item.getType();
            }
        }

        return templateName;
    }

    protected Comparator<String> getComparatorForSeriesWithSortRule(CatalogSortRule sortRule) {
        final MyBooksItem.MyBooksSortType sortType = getSortTypeForSortRule(sortRule);
        final MyBooksItem.MyBooksSortOrder sortOrder = getSortOrderForSortRule(sortRule);
        Comparator<String> comparator = new Comparator<String>() {
            @Override
            public int compare(String identifier1, String identifier2) {
                // A series is ranked by the storage item of its recent item, and only when the
                // series has a recent item; otherwise null is compared. The comparator is fetched
                // again on every comparison.
                Comparator<MyBooksItem> comparator = MyBooksItemList.getComparatorForSortType(sortType, sortOrder);
                HistoryList series1 = mReadingHistory.getSeriesHistoryForIdentifier(identifier1);
                HistoryList series2 = mReadingHistory.getSeriesHistoryForIdentifier(identifier2);
                MyBooksItem recentItem1 = (series1.getRecentItem() != null) ? mBooksStorage.getItemForIdentifier(series1.getRecentItem()) : null;
                MyBooksItem recentItem2 = (series2.getRecentItem() != null) ? mBooksStorage.getItemForIdentifier(series2.getRecentItem()) : null;
                return comparator.compare(recentItem1, recentItem2);
            }
        };

        return comparator;
    }

    protected Comparator<String> getComparatorForItemWithSortRule(CatalogSortRule sortRule) {
        final MyBooksItem.MyBooksSortType sortType = getSortTypeForSortRule(sortRule);
        final MyBooksItem.MyBooksSortOrder sortOrder = getSortOrderForSortRule(sortRule);
        Comparator<String> comparator = new Comparator<String>() {
            @Override
            public int compare(String identifier1, String identifier2) {
                // As with series, the book comparator is fetched from MyBooksItemList on each
                // comparison. Both ids are resolved through storage, so books compare by their
                // stored fields.
                Comparator<MyBooksItem> comparator = MyBooksItemList.getComparatorForSortType(sortType, sortOrder);
                MyBooksItem item1 = mBooksStorage.getItemForIdentifier(identifier1);
                MyBooksItem item2 = mBooksStorage.getItemForIdentifier(identifier2);
                return comparator.compare(item1, item2);
            }
        };

        return comparator;
    }

    protected MyBooksItem.MyBooksSortType getSortTypeForSortRule(CatalogSortRule sortRule) {
        // A null sortKey is treated as empty and, like any key not listed, maps to BOOKCASE. For
        // example, author gives AUTHOR and price gives BOOKCASE.
        String sortKey = (sortRule.sortKey!=null) ? sortRule.sortKey : "";
        return sortKey.equals("id")?MyBooksItem.MyBooksSortType.IDENTIFIER :
                sortKey.equals("date")?MyBooksItem.MyBooksSortType.DATE :
                        sortKey.equals("title")?MyBooksItem.MyBooksSortType.TITLE :
                                sortKey.equals("author")?MyBooksItem.MyBooksSortType.AUTHOR :
                                        sortKey.equals("reading")?MyBooksItem.MyBooksSortType
                                                .READING :
                                                sortKey.equals("expired")?MyBooksItem.MyBooksSortType
                                                        .EXPIRED :
                                                        sortKey.equals("download")?MyBooksItem
                                                                .MyBooksSortType.DOWNLOAD:
                                                                MyBooksItem.MyBooksSortType.BOOKCASE;
    }

    /**
     * Only the catalog's ASCENDING and DESCENDING carry over; any other value, including null,
     * maps to NOORDER.
     */
    protected MyBooksItem.MyBooksSortOrder getSortOrderForSortRule(CatalogSortRule sortRule){
        return (sortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.ASCENDING) ?
                MyBooksItem.MyBooksSortOrder.ASCENDING :
                (sortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.DESCENDING)?
                        MyBooksItem.MyBooksSortOrder.DESCENDING:
                        MyBooksItem.MyBooksSortOrder.NOORDER;
    }
}
