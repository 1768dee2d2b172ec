/*
 * Shows the items of one bookcase in the showcase grid, either as single books or as series, after
 * filtering them by a filter name and by the hide-expired and hide-preview flags. setObject and
 * the state/action setters choose the bookcase and filter. buildDisplayUnits fills mItemList with
 * item identifiers and the two counts, and sortDisplayUnits orders that list only for the view
 * named "__DEFAULT__". The count, index and range methods then turn positions in mItemList into
 * cached DisplayUnits, and the template and environment methods add per-unit values. The remove,
 * copy and move actions change bookcase storage. Removal can wait on confirmation dialog 2001,
 * whose pending indexes are kept in mIndexesToPrompt until didClickButtonAtIndex answers.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusCheckBox;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BooleanPtr;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.mybooks.MyBooksGroup;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class BookcaseObjectView extends ShowcaseObjectView {

    /**
     * Bookcase being shown, read by almost every method here. getEnvironment, updateControls and
     * the sort comparator use it without a null check, so it must be set before they run.
     */
    protected MyBooksItemList mBookcase;
    /**
     * Series resolved in series mode by buildDisplayUnits. getDisplayUnitForSubviews reads it to
     * build the header unit.
     */
    protected MyBooksGroup mSeries;
    /**
     * Identifiers of the items that passed the filter, in bookcase order or sorted for the default
     * view. Every index passed to the display-unit accessors is a position in this list.
     */
    protected ArrayList<String> mItemList;
    /**
     * Set only by setBookcase, so a bookcase taken from the "bookcase" property or from restored
     * state params is not written back by getStateParams.
     */
    protected boolean mSavesBookcase;

    /**
     * Filter name checked by isItemFiltered. A name it does not recognize lets no item through, so
     * the list comes out empty.
     */
    private String mFilter;
    /**
     * Length of mItemList as built, exposed to templates and the environment as ITEM_COUNT.
     */
    protected int mNumberOfItems;
    /**
     * Sum of valid books over mItemList, where a series counts its own valid books; exposed as
     * VALID_BOOK_COUNT.
     */
    protected int mNumberOfValidBooks;

    /**
     * When true, expired items are dropped whatever the filter is.
     */
    private boolean mHidesExpiredItems;
    /**
     * When true, items of type "preview" are dropped whatever the filter is.
     */
    private boolean mHidesPreviewItems;

    /**
     * Subviews whose "type" property is "title". They are collected as controls are configured,
     * and updateControls sets their text to the bookcase title.
     */
    protected ArrayList<PapyrusObjectView> mTitleViews;

    public BookcaseObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    protected void initAttributes() {
        super.initAttributes();
        // The list is created here so configureControlsForObjectViews has a list to append to.
        mTitleViews = new ArrayList<PapyrusObjectView>();
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        // The superclass call comes first so that the property lookups below read the newly
        // assigned object. Without properties the view shows the "__DEFAULT__" bookcase with
        // filter "all".
        super.setObject(object, helper);
        String identifier = valueForProperty("bookcase", "__DEFAULT__");
        mBookcase = getBookcaseForIdentifier(identifier);
        mFilter = valueForProperty("filter", "all");
        mHidesExpiredItems = boolValueForProperty("hides-expired-items", false);
        mHidesPreviewItems = boolValueForProperty("hides-preview-items", false);
    }

    @Override
    public void setOwner(View owner) {
        super.setOwner(owner);
        // With a null owner the storage, recent-books and history references keep their previous
        // values instead of being cleared, so later lookups still work after detaching.
        mBooksStorage = owner != null ? getBooksStorage() : mBooksStorage;
        mBookcaseStorage = owner != null ? getBookcaseStorage() : mBookcaseStorage;
        mRecentBooks = owner != null ? getRecentBooks() : mRecentBooks;
        mReadingHistory = owner != null ? getReadingHistory() : mReadingHistory;
    }

    public void setBookcase(MyBooksItemList bookcase) {
        mBookcase = bookcase;
        // An active view drops its current subviews and rebuilds at once; an inactive one picks up
        // the new bookcase at its next build.
        if (activated()) {
            disappearSubviews();
            reloadData();
        }
        // Marks the bookcase for saving in getStateParams, whether or not the view was reloaded.
        mSavesBookcase = true;
    }

    public void setFilter(String filter) {
        // Same reload rule as setBookcase, but the filter is not added to the saved state.
        mFilter = filter;
        if (activated()) {
            disappearSubviews();
            reloadData();
        }
    }

    @Override
    public void reloadMyBooksView() {
        super.reloadMyBooksView();
        // Any change to the library reschedules a rebuild, because items may have been added,
        // removed or changed.
        scheduleToReload();
    }

    @Override
    public void reloadReadingsView() {
        super.reloadReadingsView();
        // A reading change only matters when the filter depends on reading state (download,
        // reading-done, marks), so other filters skip the reload.
        if (isFilterForReading(mFilter)) {
            scheduleToReload();
        }
    }

    @Override
    public void setStateParams(HashMap<String,Object> params) {
        super.setStateParams(params);
        // Restores the identifier saved by getStateParams. When the key is absent the current
        // bookcase is kept.
        String bookcase = BKHashMap.getStringForKey(params, "bookcase");
        if (bookcase != null) {
            mBookcase = getBookcaseForIdentifier(bookcase);
        }
    }

    @Override
    public HashMap <String,Object> getStateParams() {
        // Entries are copied into a new map so that the superclass map is not changed by adding
        // "bookcase".
        HashMap <String,Object> params = new HashMap <String,Object> (super.getStateParams());
        if ((mBookcase != null) && mSavesBookcase) {
            params.put("bookcase", mBookcase.getIdentifier());
        }
        return params;
    }

    @Override
    public boolean isSelectedCellForDisplayUnit(ShowcaseViewCell cell, DisplayUnit displayUnit) {
        // In editing mode, selection means the superclass's checkbox selection. Otherwise a cell
        // counts as selected when its series or item appears in reading history. The series key is
        // tested first because series units also carry an "item" key (their last item), so a
        // series never reaches the item branch.
        boolean selected = false;
        if (isEditing()) {
            selected = super.isSelectedCellForDisplayUnit(cell, displayUnit);
        }
        else {
            // Get series info
            if (BKHashMap.getStringForKey(displayUnit.getDataDict(), "series") != null) {
                String seriesIdentifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), "series");
                selected = mReadingHistory.containsSeriesForIdentifier(seriesIdentifier);
            }
            // Get item info
            else if (BKHashMap.getStringForKey(displayUnit.getDataDict(), "item") != null) {
                String itemIdentifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), "item");
                // In series mode the history list for the shown series decides. Otherwise the item
                // is resolved through mBooksStorage and checked against recent books.
                if (isSeriesMode() && (mHistoryList != null)) {
                    selected = mHistoryList.containsItem(itemIdentifier);
                }
                else {
                    MyBooksItem item = mBooksStorage.getItemForIdentifier(itemIdentifier);
                    selected = mRecentBooks.containsItem(item);
                }
            }
            else {
                selected = super.isSelectedCellForDisplayUnit(cell, displayUnit);
            }
        }
        return selected;
    }

    @Override
    public boolean isFocusedCellForDisplayUnit(ShowcaseViewCell cell, DisplayUnit displayUnit) {
        // Mirrors isSelectedCellForDisplayUnit with the "recent" checks, and again tests the
        // series key before the item key.
        boolean focused = false;
        if (isEditing()) {
            focused = super.isFocusedCellForDisplayUnit(cell, displayUnit);
        }
        else {
            // Get series info
            if (BKHashMap.getStringForKey(displayUnit.getDataDict(), "series") != null) {
                String seriesIdentifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), "series");
                focused = mReadingHistory.isRecentSeriesForIdentifier(seriesIdentifier);
            }
            // Get item info
            else if (BKHashMap.getStringForKey(displayUnit.getDataDict(), "item") != null) {
                String itemIdentifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), "item");
                if (isSeriesMode() && (mHistoryList != null)) {
                    focused = mHistoryList.isRecentItem(itemIdentifier);
                }
                else {
                    // This branch resolves the item through mBookcaseStorage, whereas the
                    // selection check above uses mBooksStorage.
                    MyBooksItem item = mBookcaseStorage.getItemForIdentifier(itemIdentifier);
                    focused = mRecentBooks.isRecentItem(item);
                }
            }
            else {
                focused = super.isFocusedCellForDisplayUnit(cell, displayUnit);
            }
        }
        return focused;
    }

    @Override
    public String getNavibarTitle() {
        // History mode keeps the superclass title. Otherwise the bookcase title is used, and the
        // result is null when there is no bookcase.
        String title = null;
        if (isHistoryEnabled()) {
            title = super.getNavibarTitle();
        }
        else if (mBookcase != null) {
            title = mBookcase.getTitle();
        }
        return title;
    }

    @Override
    protected void buildDisplayUnits() {
        // In series mode with a history list, only the members of that series in this bookcase are
        // listed. Otherwise the whole bookcase is listed. The counts are taken here, before
        // sorting, which only reorders the list.
        if (isSeriesMode() && (mHistoryList != null)) {
            mSeries = getSeriesForIdentifierInBookcase(mHistoryList.getIdentifier(), mBookcase);
            mItemList = getItemListForSeries(mSeries, mFilter);
        }
        else {
            mItemList = getItemListForBookcase(mBookcase, mFilter);
        }
        mNumberOfItems = mItemList.size();
        mNumberOfValidBooks = getNumberOfValidBooksInItemList(mItemList);
    }

    @Override
    protected void sortDisplayUnits() {
        // Only the view named "__DEFAULT__" is sorted, by the catalog's sort rule. Other bookcases
        // keep the order the bookcase stores. The test is on the view's name, not the bookcase
        // identifier.
        String name = getName();
        // Sort items with SortRule for default bookcase
        if (name.equals("__DEFAULT__")) {
            Comparator<String> comparator = getComparatorForSortRule(getSortRule());
            ArrayList<String> sortResults = BKArrayList.getSortedArray(mItemList, comparator);
            // The sorted result is copied into a fresh list that replaces mItemList.
            mItemList = new ArrayList<String>(sortResults);
        }
    }

    @Override
    protected DisplayUnit getDisplayUnitForSubviews() {
        DisplayUnit displayUnit = null;
        // In series mode the shown series gets its own unit above the cells. Without a resolved
        // series the superclass decides.
        if (isSeriesMode() && (mSeries != null)) {
            displayUnit = getDisplayUnitForSeries(mSeries);
        }
        else {
            displayUnit = super.getDisplayUnitForSubviews();
        }
        return displayUnit;
    }

    @Override
    protected int getNumberOfDisplayUnits() {
        int numberOfViewCells = 0;
        String name = getName();
        // Directly calculate number of items only for default bookcase
        if (name.equals("__DEFAULT__")) {
            // The default view maps each identifier to one cell, so the count equals the list
            // length.
            numberOfViewCells = mItemList.size();
        }
        // Calculate number of items by joining series information
        else {
            numberOfViewCells = getNumberOfDisplayUnitsForItemList(mItemList);
        }
        return numberOfViewCells;
    }

    @Override
    protected DisplayUnit getDisplayUnitAtIndex(int index) {
        DisplayUnit displayUnit = null;
        String name = getName();
        // Retrieve items directly only for default bookcase
        if (name.equals("__DEFAULT__")) {
            // index must lie within 0..mItemList.size()-1. An identifier that resolves to a
            // MyBooksGroup becomes a series unit; anything else becomes an item unit.
            String identifier = mItemList.get(index);
            MyBooksItem item = getItemForIdentifierInBookcase(identifier, mBookcase);
            if (item instanceof MyBooksGroup) {
                MyBooksGroup group = (MyBooksGroup)item;
                displayUnit = getDisplayUnitForSeries(group);
            }
            else {
                displayUnit = getDisplayUnitForItem(item);
            }
        }
        // Retrieve items at index by joining series information
        else {
            displayUnit = getDisplayUnitAtIndexForItemList(index, mItemList);
        }
        return displayUnit;
    }

    @Override
    protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(Range range) {
        ArrayList<DisplayUnit> displayUnits = null;
        String name = getName();
        if (name.equals("__DEFAULT__")) {
            // Applies the same per-index conversion as getDisplayUnitAtIndex to every index in
            // range, so the range must fall inside mItemList. Units are appended in the order the
            // IndexSet enumerates them.
            IndexSet indexes = IndexSet.getIndexSetWithIndexesInRange(range);
            final ArrayList<DisplayUnit> result = new ArrayList<DisplayUnit>();
            indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
                @Override
                public void run(int index,BooleanPtr stop) {
                    String identifier = mItemList.get(index);
                    MyBooksItem item = getItemForIdentifierInBookcase(identifier, mBookcase);
                    if (item instanceof MyBooksGroup) {
                        MyBooksGroup group = (MyBooksGroup)item;
                        result.add(getDisplayUnitForSeries(group));
                    }
                    else {
                        result.add(getDisplayUnitForItem(item));
                    }
                }
            });
            displayUnits = result;
        }
        else {
            displayUnits = getDisplayUnitsAtRangeForItemList(range, mItemList);
        }
        return displayUnits;
    }

    @Override
    public HashMap<String,String> getTemplateVariables() {
        // The superclass may return null, in which case a new map is made before the list-wide
        // counts are added.
        HashMap<String,String> variables = super.getTemplateVariables();
        if (variables == null) {
            variables = new HashMap<String,String>();
        }
        variables.put("ITEM_COUNT", String.valueOf(mNumberOfItems));
        variables.put("VALID_BOOK_COUNT", String.valueOf(mNumberOfValidBooks));
        return variables;
    }

    @Override
    public HashMap<String,String> getTemplateVariablesForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String,String> variables = super.getTemplateVariablesForDisplayUnit(displayUnit);
        // Bytes per megabyte (1024 × 1024 = 1048576). Storage sizes are shown in megabytes with
        // one decimal, e.g. 3,670,016 bytes gives "3.5", formatted with the default locale.
        float MB =((float)1024)*((float)1024);
        if (variables == null) {
            variables = new HashMap<String,String>();
        }
        // A series unit gets its member count and total storage size.
        if (BKHashMap.getStringForKey(displayUnit.getDataDict(), "series") != null) {
            String seriesIdentifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), "series");
            MyBooksGroup series = getSeriesForIdentifierInBookcase(seriesIdentifier, mBookcase);
            variables.put("ITEM_COUNT", String.valueOf(series.getNumberOfItems()));
            variables.put("STORAGE_SIZE", String.format("%.1f",((float)series.getStorageSize()) / MB));
        }
        // Series units also carry an "item" key holding their last item, so this block runs for
        // them too, and its STORAGE_SIZE is the value that stays in the map.
        if (BKHashMap.getStringForKey(displayUnit.getDataDict(), "item") != null) {
            String itemIdentifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), "item");
            MyBooksItem item = getItemForIdentifierInBookcase(itemIdentifier, mBookcase);
            variables.put("STORAGE_SIZE", String.format("%.1f",((float)item.getStorageSize()) / MB));
        }
        return variables;
    }

    @Override
    public HashMap<String,String> getEnvironment() {
        HashMap<String,String> environment = super.getEnvironment();
        if (environment == null) {
            environment = new HashMap<String,String>();
        }
        // HAS_RECENT_EXPIRY is only added when the bookcase flag is true. Scripts see the key as
        // absent, not as "no", otherwise.
        environment.put("BOOKCASE", mBookcase.getIdentifier());
        environment.put("FILTER", mFilter);
        // Has recent expiry
        if (mBookcase.getBoolForKey("hasRecentExpiry")) {
            environment.put("HAS_RECENT_EXPIRY", "yes");
        }
        environment.put("ITEM_COUNT", String.valueOf(mNumberOfItems));
        environment.put("VALID_BOOK_COUNT", String.valueOf(mNumberOfValidBooks));
        return environment;
    }

    @Override
    public HashMap<String,String> getEnvironmentForDisplayUnit(DisplayUnit displayUnit) {
        // Flags are added only as "yes" and left out when false. A series unit, through its
        // last-item "item" key, also gets IS_UNREAD and HAS_VALID_BOOK from that last item.
        HashMap<String,String> environment = super.getEnvironmentForDisplayUnit(displayUnit);
        if (environment == null) {
            environment = new HashMap<String,String>();
        }
        // Get series info
        if (BKHashMap.getStringForKey(displayUnit.getDataDict(), "series") != null) {
            String seriesIdentifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), "series");
            MyBooksGroup series = getSeriesForIdentifierInBookcase(seriesIdentifier, mBookcase);
            environment.put("IS_SERIES", "yes");
            if (series.hasUnreadItems()) {
                environment.put("HAS_UNREAD_ITEMS", "yes");
            }
            environment.put("ITEM_COUNT", String.valueOf(series.getNumberOfItems()));
            environment.put("VALID_BOOK_COUNT", String.valueOf(series.getNumberOfValidBooks()));
        }
        // Get item info
        if (BKHashMap.getStringForKey(displayUnit.getDataDict(), "item") != null) {
            String itemIdentifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), "item");
            MyBooksItem item = getItemForIdentifierInBookcase(itemIdentifier, mBookcase);
            if (item.isUnread()) {
                environment.put("IS_UNREAD", "yes");
            }
            if (item.hasValidBook()) {
                environment.put("HAS_VALID_BOOK", "yes");
            }
        }
        return environment;
    }

    @Override
    protected void configureControlsForObjectViews(ArrayList<PapyrusObjectView> objectViews) {
        super.configureControlsForObjectViews(objectViews);
        // The instanceof test skips null entries in the list. For other entries
        // valueForProperty("type") must not return null, or the equals call throws.
        for (PapyrusObjectView objectView : objectViews) {
            // Cache 'title' views
            if (!(objectView instanceof PapyrusObjectView)) {
                continue;
            }
            if (objectView.valueForProperty("type").equals("title")) {
                mTitleViews.add(objectView);
            }
        }
    }

    @Override
    protected void removeControlsForObjectViews(ArrayList<PapyrusObjectView> objectViews) {
        // Uses the same test as configureControlsForObjectViews, so a view leaves the cache only
        // if it was added there.
        super.removeControlsForObjectViews(objectViews);
        for (PapyrusObjectView objectView : objectViews) {
            // Forget 'title' views
            if (!(objectView instanceof PapyrusObjectView)) {
                continue;
            }
            if (objectView.valueForProperty("type").equals("title")) {
                mTitleViews.remove(objectView);
            }
        }
    }

    @Override
    protected void resetControls() {
        super.resetControls();
        // Forgets every cached title view together with the superclass controls.
        mTitleViews.clear();
    }

    @Override
    protected void updateControls() {
        super.updateControls();
        // Buttons and checkboxes get the title through setLabel and labels through setText. Other
        // view types in the cache are left as they are.
        for (PapyrusObjectView objectView : mTitleViews) {
            if (objectView instanceof PapyrusButton) {
                PapyrusButton titleButton = (PapyrusButton)objectView;
                titleButton.setLabel(mBookcase.getTitle());
            } else if (objectView instanceof PapyrusCheckBox) {
                PapyrusCheckBox titleCheckBox = (PapyrusCheckBox)objectView;
                titleCheckBox.setLabel(mBookcase.getTitle());
            } else if (objectView instanceof PapyrusLabel) {
                PapyrusLabel titleLabel = (PapyrusLabel) objectView;
                titleLabel.setText(mBookcase.getTitle());
            }
        }
    }

    @Override
    public void performAction(final String action, final PapyrusActionParams params) {
        // Remove: with no selected indexes, an alert is shown and nothing changes. With "prompts"
        // true, which is the default, the dialog is shown and the done action and script are only
        // scheduled; didClickButtonAtIndex later runs or cancels them. With "prompts" false, items
        // are removed at once and the scheduled action and script run straight away with a null
        // result.
        if (action.equals("remove")) {
            IndexSet indexesToRemove = getIndexesForActionWithParams(params);
            if (indexesToRemove.size() == 0) {
                String message = BKResources.getLocalizedString(R.string.msg_mybooks_022, "선택된 도서가 없습니다.");
                alertMessage(message);
            }
            else if (params.boolValueForProperty("prompts", true)) {
                promptToRemoveItemsAtIndexes(indexesToRemove);
                scheduleActionWhenDoneWithParams(params);
                scheduleScriptWhenDoneWithParams(params);
            }
            else {
                // The items are collected from the indexes before their cells are removed, while
                // the indexes still match the list as it is shown.
                ArrayList<MyBooksItem> itemsToRemove = getItemsInBookcaseAtIndexes(indexesToRemove);
                removeItemsInBookcase(itemsToRemove);
                removeCellsAtIndexes(indexesToRemove);
                scheduleActionWhenDoneWithParams(params);
                performActionWhenDoneWithResult(null);
                scheduleScriptWhenDoneWithParams(params);
                performScriptWhenDoneWithResult(null);
            }
        }
        else if (action.equals("copy")) {
            // Copy: a missing or unknown "bookcase" param ends the action silently. After copying,
            // edit mode is left and the catalog view refreshed before the done hooks run.
            MyBooksItemList bookcase = getBookcaseForParams(params);
            if (bookcase != null) {
                IndexSet indexesToCopy = getIndexesForActionWithParams(params);
                if (indexesToCopy.size() == 0) {
                    String message = BKResources.getLocalizedString(R.string.msg_mybooks_022, "선택된 도서가 없습니다.");
                    alertMessage(message);
                }
                else {
                    ArrayList<MyBooksItem> itemsToCopy = getItemsInBookcaseAtIndexes(indexesToCopy);
                    copyItemsToBookcase(itemsToCopy, bookcase);
                    setEditing(false);
                    updateCatalogView();
                    scheduleActionWhenDoneWithParams(params);
                    performActionWhenDoneWithResult(null);
                    scheduleScriptWhenDoneWithParams(params);
                    performScriptWhenDoneWithResult(null);
                }
            }
        }
        else if (action.equals("move")) {
            // Move follows the same steps as copy. A move into the bookcase already shown only
            // adds missing items (see moveItemsToBookcase).
            MyBooksItemList bookcase = getBookcaseForParams(params);
            if (bookcase != null) {
                IndexSet indexesToMove = getIndexesForActionWithParams(params);
                if (indexesToMove.size() == 0) {
                    String message = BKResources.getLocalizedString(R.string.msg_mybooks_022, "선택된 도서가 없습니다.");
                    alertMessage(message);
                }
                else {
                    ArrayList<MyBooksItem> itemsToMove = getItemsInBookcaseAtIndexes(indexesToMove);
                    moveItemsToBookcase(itemsToMove, bookcase);
                    setEditing(false);
                    updateCatalogView();
                    scheduleActionWhenDoneWithParams(params);
                    performActionWhenDoneWithResult(null);
                    scheduleScriptWhenDoneWithParams(params);
                    performScriptWhenDoneWithResult(null);
                }
            }
        }
        else if (action.equals("bookcase")) {
            // Switching bookcase goes through setBookcase, so the new one is also saved in state
            // params.
            MyBooksItemList bookcase = getBookcaseForParams(params);
            if (bookcase != null) {
                setBookcase(bookcase);
                updateCatalogView();
            }
        }
        else if (action.equals("filter")) {
            // The filter is applied here first, then the action is still passed to the superclass.
            String filter = params.valueForProperty("filter");
            if (filter != null) {
                setFilter(filter);
            }
            super.performAction(action, params);
        }
        else {
            super.performAction(action, params);
        }
    }

    protected ArrayList<String> getItemListForBookcase(MyBooksItemList bookcase, String filter) {
        ArrayList<String> itemList = new ArrayList<String>();
        // "unfolds-series" is read on every build. When true, each series is replaced by its
        // filtered members. For a bookcase [A, S{B, C}] with filter "all", the list is [A, B, C];
        // when false it is [A, S], and the series S is tested by isItemFiltered as one item.
        boolean unfoldsSeries = boolValueForProperty("unfolds-series", false);
        for (MyBooksItem item : BKArrayList.safeArray(bookcase.getItems())){
            if (item instanceof MyBooksGroup && unfoldsSeries) {
                MyBooksGroup series = (MyBooksGroup)item;
                for (String identifier : getItemListForSeries(series, filter)) {
                    itemList.add(identifier);
                }
            }
            else if (isItemFiltered(item, filter)) {
                itemList.add(item.getIdentifier());
            }
        }
        return itemList;
    }

    /**
     * Keeps the members of the series that pass the filter, in the order the series stores them.
     */
    protected ArrayList<String> getItemListForSeries(MyBooksGroup series, String filter) {
        ArrayList<String> itemList = new ArrayList<String>();
        for (MyBooksItem item : BKArrayList.safeArray(series.getItems())){
            if (isItemFiltered(item, filter)) {
                itemList.add(item.getIdentifier());
            }
        }
        return itemList;
    }

    /**
     * Returns true when the item should be listed. The hide checks run first and drop the item
     * whatever the filter is. "all" keeps everything else. An unrecognized filter name keeps
     * nothing. filter must not be null.
     */
    protected boolean isItemFiltered(MyBooksItem item, String filter) {
        boolean filtered = false;
        if (mHidesExpiredItems && item.expired()) {
            //Skip to filter out
        }
        else if (mHidesPreviewItems && item.getType().equals("preview")) {
            //Skip to filter out
        }
        else if (filter.equals("download")) {
            // "download" keeps items that have a valid book and are not being read.
            filtered = item.hasValidBook() && item.isNotReading();
        }
        else if (filter.equals("downloading")) {
            filtered = mBooksStorage.containsItemInDownloadQueue(item);
        }
        else if (filter.equals("reading-done")) {
            filtered = item.isReadingDone();
        }
        else if (filter.equals("expired")) {
            filtered = item.expired();
        }
        else if (filter.equals("marks")) {
            filtered = item.hasReadingMarks();
        }
        else if (filter.equals("all")) {
            filtered = true;
        }
        return filtered;
    }

    protected boolean isFilterForReading(String filter) {
        // Names the filters whose results can change when reading state changes.
        // reloadReadingsView uses it to decide whether to rebuild.
        return filter.equals("download") || filter.equals("reading-done") || filter.equals("marks");
    }

    /**
     * Each identifier is resolved through mBooksStorage and must resolve to an item. A series adds
     * its own valid-book count and an item adds 1 if its book is valid. Example: a valid book A, a
     * series holding 2 valid books, and an invalid book B give 3.
     */
    protected int getNumberOfValidBooksInItemList(ArrayList<String> itemList) {
        int numberOfValidBooks = 0;
        for (String identifier : itemList) {
            MyBooksItem item = mBooksStorage.getItemForIdentifier(identifier);
            if (item instanceof MyBooksGroup) {
                MyBooksGroup series = (MyBooksGroup)item;
                numberOfValidBooks += series.getNumberOfValidBooks();
            }
            else {
                if (item.hasValidBook()) {
                    numberOfValidBooks += 1;
                }
            }
        }
        return numberOfValidBooks;
    }

    protected DisplayUnit getDisplayUnitForSeries(final MyBooksGroup series) {
        DisplayUnit displayUnit = null;
        HashMap<String,Object> dataDict = new HashMap<String,Object>();
        String prefix;
        // The prefix keeps series-mode units apart in the cache from bookcase-mode units for the
        // same series: "BOOKCASE:SERIES:<id>" versus "BOOKCASE:<id>".
        if (isSeriesMode()) {
            prefix = "BOOKCASE:SERIES";
        }
        else {
            prefix = "BOOKCASE";
        }
        // PREFIX:ID
        final String identifier = String.format("%s:%s", prefix, series.getIdentifier());
        // When the cache already holds this identifier, the stored unit is returned as is and none
        // of the fields below are rebuilt.
        displayUnit = getCachedDisplayUnitForIdentifier(identifier);
        if (displayUnit == null) {
            dataDict.put("id", identifier);
            dataDict.put("series", series.getIdentifier());
            dataDict.put("type", "series");
            dataDict.put("template", "series");
            if (series.getTitle() != null) {
                dataDict.put("title", series.getTitle());
            }
            if (series.getAuthor() != null) {
                dataDict.put("author", series.getAuthor());
            }
            // The last item's identifier is also stored under "item", so item-based checks
            // (selection, template, environment) see the series through its last item.
            if (series.getLastItem() != null) {
                dataDict.put("last-item", series.getLastItem().getIdentifier());
                dataDict.put("item", series.getLastItem().getIdentifier());
            }
            displayUnit = new DisplayUnit(identifier, "showcase", "bookcase", dataDict);
            cacheDisplayUnit(displayUnit);
        }
        return displayUnit;
    }

    protected DisplayUnit getDisplayUnitForItem(final MyBooksItem item) {
        DisplayUnit displayUnit = null;
        HashMap<String,Object> dataDict = new HashMap<String,Object>();
        String prefix = null;
        // Uses the same prefix scheme as getDisplayUnitForSeries. A cached unit is reused without
        // refreshing its counts or progress.
        if (isSeriesMode()) {
            prefix = "BOOKCASE:SERIES";
        }
        else {
            prefix = "BOOKCASE";
        }
        // PREFIX:ID
        final String identifier = String.format("%s:%s", prefix, item.getIdentifier());
        displayUnit = getCachedDisplayUnitForIdentifier(identifier);
        if (displayUnit == null) {
            dataDict.put("id", identifier);
            dataDict.put("item", item.getIdentifier());
            dataDict.put("type", item.getType());
            dataDict.put("template", item.getType());
            if (item.getTitle() != null) {
                dataDict.put("title", item.getTitle());
            }
            if (item.getAuthor() != null) {
                dataDict.put("author", item.getAuthor());
            }
            if (item.getProduct() != null) {
                dataDict.put("product", item.getProduct());
            }
            // Progress is stored as a percentage string, e.g. a progress of 0.425 becomes "42.5".
            dataDict.put("reading-progress", String.valueOf(item.getReadingProgress() * 100.0f));
            dataDict.put("bookmark-count", String.valueOf(item.getNumberOfBookmarks()));
            dataDict.put("highlight-count", String.valueOf(item.getNumberOfHighlights()));
            dataDict.put("memo-count", String.valueOf(item.getNumberOfMemos()));
            dataDict.put("clip-count", String.valueOf(item.getNumberOfClipMarks()));
            dataDict.put("question-count", String.valueOf(item.getNumberOfQuestionMarks()));
            displayUnit = new DisplayUnit(identifier, "showcase", "bookcase", dataDict);
            cacheDisplayUnit(displayUnit);
        }
        return displayUnit;
    }

    @Override
    protected String getTemplateForDisplayUnit(DisplayUnit displayUnit) {
        // When the superclass gives no template, the item's type is used. The result stays null if
        // the unit has no "item" key or the item is not found in mBooksStorage.
        String template = super.getTemplateForDisplayUnit(displayUnit);
        if (template == null) {
            String identifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), "item");
            MyBooksItem item = (identifier != null) ? mBooksStorage.getItemForIdentifier(identifier) : null;
            template = (item != null) ? item.getType() : null;
        }
        return template;
    }

    protected Comparator<String> getComparatorForSortRule(CatalogSortRule sortRule) {
        // The sort type and order are fixed when the comparator is created. Each comparison
        // resolves both identifiers in mBookcase again and asks MyBooksItemList for the matching
        // item comparator.
        final MyBooksItem.MyBooksSortType sortType = getSortTypeForSortRule(sortRule);
        final MyBooksItem.MyBooksSortOrder sortOrder = getSortOrderForSortRule(sortRule);

        Comparator<String> comparator = new Comparator<String>() {
            @Override
            public int compare(String identifier1, String identifier2) {
                Comparator<MyBooksItem> comparator = MyBooksItemList.getComparatorForSortType(sortType, sortOrder);
                MyBooksItem item1 = getItemForIdentifierInBookcase(identifier1, mBookcase);
                MyBooksItem item2 = getItemForIdentifierInBookcase(identifier2, mBookcase);
                return comparator.compare(item1, item2);
            }
        };
        return comparator;
    }

    protected MyBooksItem.MyBooksSortType getSortTypeForSortRule(CatalogSortRule sortRule) {
        // A null sort key is treated as "", so an empty or unknown key falls through to BOOKCASE
        // (the bookcase's own order).
        String sortKey = (sortRule.sortKey != null) ? sortRule.sortKey : "";
        return (sortKey.equals("id")) ? MyBooksItem.MyBooksSortType.IDENTIFIER :
                (sortKey.equals("date")) ? MyBooksItem.MyBooksSortType.DATE :
                        (sortKey.equals("title")) ? MyBooksItem.MyBooksSortType.TITLE :
                                (sortKey.equals("author")) ? MyBooksItem.MyBooksSortType.AUTHOR :
                                        (sortKey.equals("reading")) ? MyBooksItem.MyBooksSortType.READING :
                                                (sortKey.equals("expired")) ? MyBooksItem.MyBooksSortType.EXPIRED :
                                                        (sortKey.equals("download")) ? MyBooksItem.MyBooksSortType.DOWNLOAD :
                                                                /* default key */ MyBooksItem.MyBooksSortType.BOOKCASE;
    }

    protected MyBooksItem.MyBooksSortOrder getSortOrderForSortRule(CatalogSortRule sortRule) {
        // An order that is neither ascending nor descending maps to NOORDER.
        return (sortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.ASCENDING) ? MyBooksItem.MyBooksSortOrder.ASCENDING :
                (sortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.DESCENDING) ? MyBooksItem.MyBooksSortOrder.DESCENDING :
                        /* default order */ MyBooksItem.MyBooksSortOrder.NOORDER;
    }

    protected void removeItemsInBookcase(ArrayList<MyBooksItem> itemsToRemove) {
        // For each item: if it is in the download queue, a transfer in progress for that same item
        // is cancelled and the item is dropped from the queue; sync is handled the same way. Then
        // the item's data and book are discarded and it is removed from this bookcase and from
        // recent books.
        for (MyBooksItem item : itemsToRemove) {
            if (mBooksStorage.containsItemInDownloadQueue(item)) {
                if (mBooksStorage.isDownloadingItem(item)) {
                    mBooksStorage.cancelDownloading();
                }
                mBooksStorage.removeItemInDownloadQueue(item);
            }
            if (mBooksStorage.containsItemInSyncQueue(item)) {
                if (mBooksStorage.isSyncingItem(item)) {
                    mBooksStorage.cancelSyncing();
                }
                mBooksStorage.removeItemInSyncQueue(item);
            }
            item.discard();
            item.discardBook();
            mBookcaseStorage.removeItemInBookcase(item, mBookcase);
            mRecentBooks.removeItem(item);
        }
        // Empty series are purged and the queues and stores saved once, after the loop, rather
        // than once per item.
        mBookcaseStorage.purgeEmptySeries();
        mBooksStorage.saveDownloadQueue();
        mBooksStorage.saveSyncQueue();
        mBookcaseStorage.synchronize();
        mRecentBooks.synchronize();
        String messageTemplate = BKResources.getLocalizedString(R.string.msg_mybooks_007, "%d권의 도서가 삭제되었습니다.");
        String message = String.format(messageTemplate, itemsToRemove.size());
        // Exactly one item uses the wording without a count. Other counts fill %d.
        if (itemsToRemove.size() == 1) {
            message = BKResources.getLocalizedString(R.string.msg_mybooks_006, "도서가 삭제되었습니다.");
        }
        showMessage(message);
    }

    protected void copyItemsToBookcase(ArrayList<MyBooksItem> itemsToCopy, MyBooksItemList toBookcase) {
        // Items already in the target are skipped, so copying never duplicates an entry.
        for (MyBooksItem item : itemsToCopy) {
            if (!mBookcaseStorage.containsItemInBookcase(item, toBookcase)) {
                mBookcaseStorage.addItemToBookcase(item, toBookcase);
            }
        }
        // The message counts every item requested, including those skipped because the target
        // already held them.
        String messageTemplate = BKResources.getLocalizedString(R.string.msg_mybooks_014, "%d권의 도서가 ‘%s’ 책장에 복사되었습니다.");
        String message = String.format(messageTemplate, itemsToCopy.size(), toBookcase.getTitle());
        if (itemsToCopy.size() == 1) {
            messageTemplate = BKResources.getLocalizedString(R.string.msg_mybooks_013, "도서가 ‘%s’ 책장에 복사되었습니다.");
            message = String.format(messageTemplate, toBookcase.getTitle());
        }
        showMessage(message);
    }

    protected void moveItemsToBookcase(ArrayList<MyBooksItem> itemsToMove, MyBooksItemList toBookcase) {
        for (MyBooksItem item : itemsToMove) {
            if (!mBookcaseStorage.containsItemInBookcase(item, toBookcase)) {
                mBookcaseStorage.addItemToBookcase(item, toBookcase);
            }
            // The item leaves the current bookcase unless that is the target, whether or not the
            // target already held it.
            if (!toBookcase.getIdentifier().equals(mBookcase.getIdentifier())) {
                mBookcaseStorage.removeItemInBookcase(item, mBookcase);
            }
        }
        // As with copy, the count includes items the target already held.
        String messageTemplate = BKResources.getLocalizedString(R.string.msg_mybooks_016, "%d권의 도서가 ‘%s’ 책장으로 이동되었습니다.");
        String message = String.format(messageTemplate, itemsToMove.size(), toBookcase.getTitle());
        if (itemsToMove.size() == 1) {
            messageTemplate = BKResources.getLocalizedString(R.string.msg_mybooks_015, "도서가 ‘%s’ 책장으로 이동되었습니다.");
            message = String.format(messageTemplate, toBookcase.getTitle());
        }
        showMessage(message);
    }

    protected MyBooksItemList getBookcaseForParams(PapyrusActionParams params) {
        MyBooksItemList bookcase = null;
        // Returns null when the param is missing; otherwise the result is whatever storage returns
        // for that identifier.
        String identifier = params.valueForProperty("bookcase");
        if (identifier != null) {
            bookcase = mBookcaseStorage.getBookcaseForIdentifier(identifier);
        }
        return bookcase;
    }

    protected void promptToRemoveItemsAtIndexes(IndexSet indexes) {
        // One item is named by its title, e.g. a prompt for a single index uses the item at that
        // position; several items are counted with %d.
        String messageTemplate = BKResources.getLocalizedString(R.string.msg_mybooks_005, "%d권의 도서를 삭제하시겠습니까?");
        String message = String.format(messageTemplate, indexes.size());
        if (indexes.size() == 1) {
            MyBooksItem item = getItemForDisplayUnitAtIndex(indexes.get(0));
            messageTemplate = BKResources.getLocalizedString(R.string.msg_mybooks_004, "「%s」 도서를 삭제하시겠습니까?");
            message = String.format(messageTemplate, item.getTitle());
        }

        // Dialog number 2001 ties this prompt to didClickButtonAtIndex. Buttons are passed as "no"
        // then "yes", and the handler treats index 1 as confirmation.
        promptMessageWithNumber(2001,
                BKResources.getLocalizedString(R.string.alert_delete_item, "도서 삭제 확인"),
                message,
                BKResources.getLocalizedString(R.string.label_no, "아니오"), BKResources.getLocalizedString(R.string.label_yes, "예"),
                null);
        // The indexes are kept until the dialog is answered, because the removal happens in
        // didClickButtonAtIndex.
        mIndexesToPrompt = indexes;
    }

    @Override
    protected void didClickButtonAtIndex(int buttonIndex, int number) {
        // Only dialog 2001 is handled here; other dialog numbers go to the superclass.
        if (number == 2001) {
            // Confirmation removes the stored items and their cells, then runs the action and
            // script scheduled in performAction with a null result.
            if (buttonIndex == 1) {
                ArrayList<MyBooksItem> itemsToRemove = getItemsInBookcaseAtIndexes(mIndexesToPrompt);
                removeItemsInBookcase(itemsToRemove);
                removeCellsAtIndexes(mIndexesToPrompt);
                performActionWhenDoneWithResult(null);
                performScriptWhenDoneWithResult(null);
            }
            else {
                // Any other button cancels the scheduled action and script, so nothing waits for a
                // removal that did not happen.
                cancelScheduledActionWhenDone();
                cancelScheduledScriptWhenDone();
            }
            // Cleared after either answer, so a later dialog cannot reuse these indexes.
            mIndexesToPrompt = null;
        }
        else {
            super.didClickButtonAtIndex(buttonIndex, number);
        }
    }

}
