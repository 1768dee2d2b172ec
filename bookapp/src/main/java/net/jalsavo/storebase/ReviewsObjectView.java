/*
 * Builds a list of review cards from a bookcase, or from one series in it, and answers the
 * showcase base class's paging calls from that list. setObject reads the bookcase, filter and
 * preview-hiding properties. buildDisplayUnits then turns them into mItemList, a list of item
 * identifiers. The count and index methods read that list. In a view named "__DEFAULT__", each
 * identifier becomes a cached review unit. Any other name hands the list to the superclass's
 * item-list helpers. The "open", "preview" and "filter" actions update reading positions or change
 * the filter and reload.
 */
package net.jalsavo.storebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusReview;
import net.jalsavo.papyrus.basekit.BooleanPtr;
import net.jalsavo.papyrus.basekit.DateFormatter;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.mybooks.MyBooksGroup;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreItem;

public class ReviewsObjectView extends ShowcaseObjectView {
    /**
     * Set in setObject and read by buildDisplayUnits; getBookcaseForIdentifier never leaves it
     * null unless the storage has no default bookcase either.
     */
    protected MyBooksItemList mBookcase;
    /**
     * Only assigned in series mode, and then it holds the group that mItemList was built from.
     */
    protected MyBooksGroup mSeries;
    /**
     * Identifiers of the items that passed isItemFiltered, in bookcase or series order; every
     * count and index lookup reads this list, so buildDisplayUnits must run before them.
     */
    protected ArrayList<String> mItemList;
    private String mFilter;
    /**
     * When true, items of type "preview" are dropped whatever their review holds.
     */
    private boolean mHidesPreviewItems;

    public ReviewsObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper objectHelper) {
        super.setObject(object, objectHelper);
        // An unknown or missing bookcase name is still usable, because the lookup below falls back
        // to the storage's default bookcase.
        String bookcaseName = valueForProperty("bookcase", "__DEFAULT__");
        mBookcase = getBookcaseForIdentifier(bookcaseName);
        // "all" is the only value isItemFiltered accepts, so the default is also the only filter
        // that yields any items.
        mFilter = valueForProperty("filter", "all");
        mHidesPreviewItems = boolValueForProperty("hides-preview-items", false);
    }

    /**
     * Outside the activated state the new value is only stored, and the next buildDisplayUnits
     * picks it up.
     */
    public void setFilter(String filter) {
        mFilter = filter;
        if (activated()) {
            // Current subviews are told to disappear before reloadData rebuilds the list, so none
            // of them keeps showing a card from the old filter.
            disappearSubviews();
            reloadData();
        }
    }

    @Override
    protected void buildDisplayUnits() {
        // Series mode also needs a history list, whose identifier names the series; without one
        // the whole bookcase is listed instead.
        if (isSeriesMode() && mHistoryList != null) {
            mSeries = getSeriesForIdentifier(mHistoryList.getIdentifier(), mBookcase);
            mItemList = getItemListForSeries(mSeries, mFilter);
        } else {
            mItemList = getItemListForBookcase(mBookcase, mFilter);
        }
    }

    @Override
    protected DisplayUnit getDisplayUnitForSubviews() {
        return super.getDisplayUnitForSubviews();
    }

    @Override
    protected int getNumberOfDisplayUnits() {
        // A "__DEFAULT__" view shows one review card per identifier, so the count is the list
        // size; other names let the superclass decide how the list maps to units.
        if (getName().equals("__DEFAULT__")) {
            return mItemList.size();
        } else {
            return getNumberOfDisplayUnitsForItemList(mItemList);
        }
    }

    @Override
    protected DisplayUnit getDisplayUnitAtIndex(int index) {
        DisplayUnit displayUnit;
        if (getName().equals("__DEFAULT__")) {
            String itemIdentifier = mItemList.get(index);
            // The identifier is resolved again through storage on every call, so the card uses the
            // item's current review unless a cached unit already exists.
            MyBooksItem item = mBooksStorage.getItemForIdentifier(itemIdentifier);
            displayUnit = getDisplayUnitForReview(item.getReview(), item);
        } else {
            displayUnit = super.getDisplayUnitAtIndexForItemList(index, mItemList);
        }
        return displayUnit;
    }

    @Override
    protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(Range range) {
        ArrayList<DisplayUnit> displayUnits;
        if (getName().equals("__DEFAULT__")) {
            // Indexes are visited in ascending order, so the returned units line up with positions
            // in the range.
            final IndexSet indexSet = IndexSet.getIndexSetWithIndexesInRange(range);
            displayUnits = new ArrayList<DisplayUnit>();
            final ArrayList<DisplayUnit> finalDisplayUnits = displayUnits;
            indexSet.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
                @Override
                public void run(int index, BooleanPtr stop) {
                    String itemIdentifier = mItemList.get(index);
                    MyBooksItem item = mBooksStorage.getItemForIdentifier(itemIdentifier);
                    finalDisplayUnits.add(getDisplayUnitForReview(item.getReview(), item));
                }
            });
        } else {
            displayUnits = super.getDisplayUnitsAtRangeForItemList(range, mItemList);
        }
        return displayUnits;
    }

    @Override
    public HashMap<String, String> getTemplateVariables() {
        HashMap<String, String> templateVariables = super.getTemplateVariables();
        if (templateVariables == null) {
            templateVariables = null;
        }
        return templateVariables;
    }

    @Override
    public HashMap<String, String> getTemplateVariablesForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, String> templateVariables = super.getTemplateVariablesForDisplayUnit(displayUnit);
        if (templateVariables == null) {
            templateVariables = new HashMap<String, String>();
        }
        return templateVariables;
    }

    @Override
    public HashMap<String, String> getEnvironment() {
        HashMap<String, String> environment = super.getEnvironment();
        if (environment == null) {
            environment = new HashMap<String, String>();
        }
        // Exposes the current filter to templates as FILTER, for example "all".
        environment.put("FILTER", mFilter);
        return environment;
    }

    @Override
    public HashMap<String, String> getEnvironmentForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, String> environment = super.getEnvironmentForDisplayUnit(displayUnit);
        if (environment == null) {
            environment = new HashMap<String, String>();
        }
        return environment;
    }

    @Override
    public void performAction(String action, PapyrusActionParams actionParams) {
        // Opening moves the item's recent location to the requested one before the action is
        // passed on, so the reader starts there.
        if (action.equals("open")) {
            String itemIdentifier = actionParams.valueForProperty("item");
            if (itemIdentifier != null) {
                MyBooksItem myBooksItem = mBooksStorage.getItemForIdentifier(itemIdentifier);
                // With no "location" in the params, the item's own recent location is the default;
                // for example 120 is written back as 120, but with the current date.
                int location = actionParams.intValueForProperty("location", (int)myBooksItem.getRecentLocationForEpisode(null));
                myBooksItem.setRecentLocationForEpisode(location, myBooksItem.getVolume(), null, new Date());
                // The item parameter is rewritten with the identifier of the item that storage
                // resolved.
                actionParams.setValueForProperty("item", myBooksItem.getIdentifier());
                didFireAction(action, actionParams);
            }
        } else if (action.equals("preview")) {
            String itemIdentifier = actionParams.valueForProperty("item");
            if (itemIdentifier != null) {
                MyBooksItem myBooksItem = mBooksStorage.getItemForIdentifier(itemIdentifier);
                int location = actionParams.intValueForProperty("location", (int)myBooksItem.getRecentLocationForEpisode(null));
                myBooksItem.setRecentLocationForEpisode(location, myBooksItem.getVolume(), null, new Date());
                actionParams.setValueForProperty("item", myBooksItem.getIdentifier());
                StoreItem storeItem = getMainStore().getItemForIdentifier(myBooksItem.getIdentifier());
                // A purchased item is opened instead of previewed
                if ((storeItem != null ? getPurchasedProductContainsItem(storeItem) : null) != null) {
                    action = "open";
                }
                didFireAction(action, actionParams);
            }
        } else if (action.equals("filter")) {
            String filter = actionParams.valueForProperty("filter");
            if (filter != null) {
                setFilter(filter);
            }
        } else {
            super.performAction(action, actionParams);
        }
    }

    /**
     * With "unfolds-series" set, a group contributes its filtered members in place of itself;
     * otherwise a group is tested like any other item.
     */
    protected ArrayList<String> getItemListForBookcase(MyBooksItemList bookcase, String filter) {
        ArrayList<String> itemList = new ArrayList<String>();
        final boolean unfoldsSeries = boolValueForProperty("unfolds-series", false);
        for (MyBooksItem item : bookcase.getItems()) {
            if (item instanceof MyBooksGroup && unfoldsSeries) {
                MyBooksGroup series = (MyBooksGroup) item;
                itemList.addAll(this.getItemListForSeries(series, filter));
            } else if (isItemFiltered(item, filter)) {
                itemList.add(item.getIdentifier());
            }
        }
        return itemList;
    }

    protected ArrayList<String> getItemListForSeries(MyBooksGroup series, String filter) {
        ArrayList<String> itemList = new ArrayList<String>();
        for (MyBooksItem item : series.getItems()) {
            if (isItemFiltered(item, filter)) {
                itemList.add(item.getIdentifier());
            }
        }
        return itemList;
    }

    /**
     * True means the item is kept. It needs a review with non-empty text and the filter "all"; any
     * other filter, such as "recent", keeps nothing.
     */
    protected boolean isItemFiltered(MyBooksItem myBooksItem, String filter) {
        if (mHidesPreviewItems && myBooksItem.getType().equals("preview")) {
            return false;
        }
        return myBooksItem.getReview() != null && myBooksItem.getReview().getText() != null && myBooksItem.getReview().getText().length() != 0 && filter.equals("all");
    }

    @Override
    protected MyBooksItemList getBookcaseForIdentifier(String bookcaseIdentifier) {
        MyBooksItemList bookcase = getBookcaseStorage().getBookcaseForIdentifier(bookcaseIdentifier);
        if (bookcase == null) {
            bookcase = getBookcaseStorage().getDefaultBookcase();
        }
        return bookcase;
    }

    /**
     * If the identifier is missing or names a plain item, a new group is built from that
     * identifier and the main store instead of returning null.
     */
    protected MyBooksGroup getSeriesForIdentifier(String seriesIdentifier, MyBooksItemList bookcase) {
        MyBooksItem item = bookcase.getItemForIdentifier(seriesIdentifier);
        return item instanceof MyBooksGroup ? (MyBooksGroup)item : new MyBooksGroup(seriesIdentifier, getMainStore());
    }

    /**
     * The cache key is "REVIEWS:" plus the item identifier, for example "REVIEWS:abc". A cached
     * unit is returned as it is, so its date and text stay those of its first build.
     */
    protected DisplayUnit getDisplayUnitForReview(PapyrusReview review, MyBooksItem item) {
        HashMap<String, Object> dataDict = new HashMap<String, Object>();
        String identifier = String.format("REVIEWS:%s", item.getIdentifier());
        DisplayUnit displayUnit = this.getCachedDisplayUnitForIdentifier(identifier);
        if (displayUnit == null) {
            dataDict.put("id", identifier);
            dataDict.put("item", item.getIdentifier());
            dataDict.put("updated-at", this.getStringFromDate(review.getUpdatedDate()));
            dataDict.put("text", review.getText());
            displayUnit = new DisplayUnit(identifier, "showcase", "reviews", dataDict);
            this.cacheDisplayUnit(displayUnit);
        }
        return displayUnit;
    }

    /**
     * Formats dates as, for example, "2020-01-05 14:03:09", with a 24-hour clock and zero-padded
     * fields.
     */
    protected String getStringFromDate(Date date) {
        DateFormatter dateFormatter = new DateFormatter();
        dateFormatter.setDateFormat("yyyy-MM-dd HH:mm:ss");
        return dateFormatter.getStringFromDate(date);
    }
}
