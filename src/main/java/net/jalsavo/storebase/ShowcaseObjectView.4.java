package net.jalsavo.storebase;
import android.view.View;

import java.util.ArrayList;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKGridView;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKScrollView;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKTileView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.BooleanPtr;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.HistoryList;
import net.jalsavo.papyrus.store.StoreCatalog;

public class ShowcaseObjectView extends StoreObjectView
    implements
        BKTileView.DataSource,
        BKTileView.Delegate,
        BKGridView.DataSource,
        BKGridView.Delegate
{
    public interface DataSource {
        ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit, int index);
        ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
        ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
        ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
        ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
        ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
    }

    public interface Delegate extends BKScrollView.Delegate {
        void showcaseViewWillDisplayCellAtIndex(ShowcaseObjectView showcaseView, int index);
        void showcaseViewDidRequestToUpdateCell(ShowcaseObjectView showcaseView, ShowcaseViewCell cell, DisplayUnit displayUnit);
        void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView showcaseView, int index);
        void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView showcaseView, int index);
    }

    protected ShowcaseToolbarView mToolbarView;
    protected ShowcaseEmptyView mEmptyView;
    protected ShowcaseSearchIntroView mSearchIntroView;

    protected HistoryList mHistoryList;
    protected ShowcasePurchasesHelper mPurchasesHelper;

    protected ShowcaseObjectViewImpl mImpl;

    private String mFilename;
    private String mDataScript;

    private DisplayUnit mCategory;
    private String mSubcatalog;
    private CatalogSortRule mSortRule;

    private String mAppearance;

    private boolean mDataDownloadable;
    private boolean mHistoryEnabled;
    private String mFocusedCell;
    private boolean mAutofocus;
    private boolean mEditing;
    protected int mSelectedCount;
    private boolean mSearchMode;
    protected boolean mSeriesMode;

    protected ArrayList<DisplayUnit> mSearchResults;
    protected ArrayList<DisplayUnit> mCachedDisplayUnits;
    /**
     * This list runs parallel to mCachedDisplayUnits, one slot per cell position. A null slot
     * means not selected and true means selected. Both lists must be shrunk together, or the
     * indexes go out of step.
     */
    protected ArrayList<Boolean> mSelectedArray;
    protected ArrayList<PapyrusObject> mObjectCache;
    
    /**
     * Background work captures this value and discards its result if it has changed by the time it
     * reaches the main thread.
     */
    protected int mLoadSignature;
    protected boolean mSearchingKeyword;
    protected String mKeywordToSearch;
    
    protected int mFocusedIndex;

    protected boolean mCancelSearching;
    protected boolean mKeepsState;

    @Override
    public StoreBaseView getHostViewForObjectView(StoreObjectView objectView) {
        // Embedded object views are looked up in this order: header, footer, toolbar, empty view,
        // search intro, then visible cells. The first non-null host wins, and the superclass is
        // asked last.
        synchronized (this) {
            if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
                ShowcaseHeaderView headerView = (ShowcaseHeaderView)mImpl.getHeaderView();
                StoreBaseView hostView = headerView.getHostViewForObjectView(objectView);
                if (hostView != null)
                    return hostView;
            }

            if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
                ShowcaseFooterView footerView = (ShowcaseFooterView)mImpl.getFooterView();
                StoreBaseView hostView = footerView.getHostViewForObjectView(objectView);
                if (hostView != null)
                    return hostView;
            }

            if (mToolbarView != null) {
                StoreBaseView hostView = mToolbarView.getHostViewForObjectView(objectView);
                if (hostView != null)
                    return hostView;
            }

            if (mEmptyView != null) {
                StoreBaseView hostView = mEmptyView.getHostViewForObjectView(objectView);
                if (hostView != null)
                    return hostView;
            }

            if (mSearchIntroView != null) {
                StoreBaseView hostView = mSearchIntroView.getHostViewForObjectView(objectView);
                if (hostView != null)
                    return hostView;
            }

            for (View tv : mImpl.getVisibleCells()) {
                ShowcaseViewCell cell = (ShowcaseViewCell)tv;
                StoreBaseView hostView = cell.getHostViewForObjectView(objectView);
                if (hostView != null)
                    return hostView;
            }
        }

        return super.getHostViewForObjectView(objectView);
    }

    public int getIndexOfFocusedCell() {
        // The display units are scanned only when no index is set and focus can still be found by
        // identifier or history. With a null cell the index test in isFocusedCellForDisplayUnit
        // short-circuits, so only history and identifier matches count. If nothing matches, the
        // not-found marker is returned.
        int focusedIndex = mFocusedIndex;
        // 2147483646 marks an index that is not found
        if (focusedIndex == 2147483646 && (mFocusedCell != null || mHistoryEnabled)) {
            for (int i = 0; i < getNumberOfDisplayUnits(); i++) {
                DisplayUnit displayUnit = getDisplayUnitAtIndexForCell(i);
                if (isFocusedCellForDisplayUnit(null, displayUnit))
                    return i;
            }
        }
        return mFocusedIndex;
    }

    public boolean isSelectedCellForDisplayUnit(ShowcaseViewCell cell, DisplayUnit displayUnit) {
        // Outside editing, "selected" means the item is in the history list, matched by identifier
        // or, in series mode, by the "item" key of the data dictionary. While editing, only
        // mSelectedArray decides.
        if (mEditing == false) {
            if (mHistoryEnabled && mHistoryList != null) {
                if (mHistoryList.containsItem(displayUnit.getIdentifier()) == true)
                    return true;
            }

            if (mSeriesMode && mHistoryList != null) {
                String item = BKHashMap.getStringForKey(displayUnit.getDataDict(), "item");
                if (mHistoryList.containsItem(item) == true)
                    return true;
            }
        }
        else {
            int index = mImpl.getIndexOfCell(cell);
            // If the grid does not know the cell, for example while it is being laid out, the
            // cell's own index is used.
            if (index == 2147483646) {
                index = cell.getIndex();
            }
            Boolean selected = mSelectedArray.get(index);
            if (selected != null) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Focus is reported only outside editing. The checks run in this order: a recent history item,
     * then the focused index, then the focused identifier. The first match wins.
     */
    public boolean isFocusedCellForDisplayUnit(ShowcaseViewCell cell, DisplayUnit displayUnit) {
        if (mEditing == false) {
            if (mHistoryEnabled && mHistoryList != null) {
                if (mHistoryList.isRecentItem(displayUnit.getIdentifier()) == true)
                    return true;
            }

            if (mSeriesMode && mHistoryList != null) {
                String item = BKHashMap.getStringForKey(displayUnit.getDataDict(), "item");
                if (mHistoryList.isRecentItem(item) == true)
                    return true;
            }

            // the focused index is checked before the focused identifier
            if (mFocusedIndex != 2147483646 && mFocusedIndex == getIndexOfCell(cell)) {
                return true;
            }

            if (mFocusedCell != null && mFocusedCell.equals(displayUnit.getIdentifier()) == true) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Changing the appearance while active reruns the current search in search mode, or reloads
     * the list otherwise. mKeepsState is set only in that case.
     */
    public void setAppearance(String appearance) {
        mAppearance = appearance;

        if (activated()) {
            mKeepsState = true;
            if (mSearchMode)
                searchKeyword(mKeywordToSearch);
            else {
                disappearSubviews();
                reloadData();
            }
        }
    }

    /**
     * The keyword is trimmed, with null kept as null. Results, cached units and selections are
     * reset before the reload, so no old positions survive. A local search runs in the background
     * only when the data is neither downloadable nor backed by a file or a script. Otherwise the
     * cells reload themselves.
     */
    public void searchKeyword(String keyword) {
        mKeywordToSearch = (keyword != null) ? BKString.getStringByTrimmingWhitespaces(keyword) : null;
        mSearchResults = new ArrayList<DisplayUnit>();
        mCachedDisplayUnits.clear();
        mSelectedArray.clear();
        mSearchingKeyword = true;
        mCancelSearching = false;

        disappearSubviews();
        reloadData();

        if (!mDataDownloadable && mFilename == null && mDataScript == null) {
            BaseKit.performBlockInBackground(new Runnable() {
                @Override
                public void run() {
                    searchDisplayUnits();
                }
            });
        }
        else
            reloadCells();
    }

    /**
     * This clears the keyword and results and sets the cancel flag before reloading, so the full
     * list is shown again.
     */
    public void cancelSearching() {
        mKeywordToSearch = null;
        mSearchResults = null;
        mSearchingKeyword = false;
        mCancelSearching = true;

        disappearSubviews();
        reloadData();
    }

    /**
     * Selecting does three things: it marks the cell, counts the selection, and adds the cell's
     * display unit to the purchases helper. The count rises only when the slot goes from null to
     * selected, so selecting twice counts once. The display unit is resolved off the main thread,
     * and the helper is locked until the commit runs.
     */
    public void selectCellAtIndex(int index) {
        ShowcaseViewCell cell = mImpl.getViewForCellAtIndex(index);
        if (cell != null) {
            if (cell.getDisplayUnit() != null)
                cell.setSelected(true);
        }

        if (mSelectedArray.get(index) == null)
            mSelectedCount++;
        mSelectedArray.set(index, true);

        final int lastSignature = mLoadSignature;
        mPurchasesHelper.lock();

        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                final DisplayUnit displayUnit = getDisplayUnitAtIndexForCell(index);
                if (displayUnit != null) {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // This drops the result if the view was destroyed or the data was
                            // reloaded since the selection was made. A stale index could point at
                            // a different unit.
                            if (destroyed() || lastSignature != mLoadSignature)
                                return;
                            mCachedDisplayUnits.set(index, displayUnit);
                            // The cell may have been deselected while the unit was being resolved,
                            // so it is added to the helper only if it is still selected.
                            if (mSelectedArray.get(index) != null)
                                mPurchasesHelper.addDisplayUnit(displayUnit);
                        }
                    });
                }
                // The commit is posted after the add, and it runs even when the add was dropped,
                // so the lock taken above is always released.
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        mPurchasesHelper.commit();
                    }
                });
            }
        });
    }

    /**
     * The count drops only when the slot was actually selected. The unit is removed from the
     * helper only if it had already been cached.
     */
    public void deselectCellAtIndex(int index) {
        ShowcaseViewCell cell = mImpl.getViewForCellAtIndex(index);
        if (cell != null) {
            if (cell.getDisplayUnit() != null)
                cell.setSelected(false);
        }

        if (mSelectedArray.get(index) != null)
            mSelectedCount--;
        mSelectedArray.set(index, null);

        if (mCachedDisplayUnits.get(index) != null)
            mPurchasesHelper.removeDisplayUnit(mCachedDisplayUnits.get(index));
    }

    /**
     * Each removal does its per-index bookkeeping while the indexes still match the old lists.
     * Only after that are the entries removed from both parallel lists and the cells deleted.
     * Removing first would shift the indexes under the loop.
     */
    public void removeCellForIdentifier(String identifier) {
        int index = getIndexOfCellForIdentifier(identifier);
        // Identifiers with no matching cell are ignored.
        if (index != 2147483646) {
            IndexSet indexes = IndexSet.getIndexSetWithIndex(index);

            indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
                @Override
                public void run(int index, BooleanPtr stop) {
                    ShowcaseViewCell cell = mImpl.getViewForCellAtIndex(index);
                    if (cell != null)
                        removeDisplayUnit(cell.getDisplayUnit());
                    if (mSelectedArray.get(index) != null)
                        mSelectedCount--;
                    if (mCachedDisplayUnits.get(index) != null)
                        mPurchasesHelper.removeDisplayUnit(mCachedDisplayUnits.get(index));
                }
            });

            BKArrayList.removeObjectsAtIndexes(mCachedDisplayUnits, indexes);
            BKArrayList.removeObjectsAtIndexes(mSelectedArray, indexes);

            mImpl.deleteCellsAtIndexes(indexes, true);
        }
    }

    public void removeCellAtIndex(int index) {
        IndexSet indexes = IndexSet.getIndexSetWithIndex(index);

        indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int index, BooleanPtr stop) {
                ShowcaseViewCell cell = mImpl.getViewForCellAtIndex(index);
                if (cell != null)
                    removeDisplayUnit(cell.getDisplayUnit());
                if (mSelectedArray.get(index) != null)
                    mSelectedCount--;
                if (mCachedDisplayUnits.get(index) != null)
                    mPurchasesHelper.removeDisplayUnit(mCachedDisplayUnits.get(index));
            }
        });

        BKArrayList.removeObjectsAtIndexes(mCachedDisplayUnits, indexes);
        BKArrayList.removeObjectsAtIndexes(mSelectedArray, indexes);

        mImpl.deleteCellsAtIndexes(indexes, true);
    }

    public void removeCellsAtIndexes(IndexSet indexes) {
        indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int index, BooleanPtr stop) {
                ShowcaseViewCell cell = mImpl.getViewForCellAtIndex(index);
                if (cell != null)
                    removeDisplayUnit(cell.getDisplayUnit());
                if (mSelectedArray.get(index) != null)
                    mSelectedCount--;
                if (mCachedDisplayUnits.get(index) != null)
                    mPurchasesHelper.removeDisplayUnit(mCachedDisplayUnits.get(index));
            }
        });

        BKArrayList.removeObjectsAtIndexes(mCachedDisplayUnits, indexes);
        BKArrayList.removeObjectsAtIndexes(mSelectedArray, indexes);

        mImpl.deleteCellsAtIndexes(indexes, true);
    }

    /**
     * The selected indexes are collected first, so the bookkeeping loop and the list removals work
     * on one fixed set.
     */
    public void removeSelectedCells() {
        IndexSet indexes = new IndexSet();
        for (int index = 0; index < mSelectedArray.size(); index++) {
            if (mSelectedArray.get(index) != null)
                indexes.add(index);
        }

        indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int index, BooleanPtr stop) {
                ShowcaseViewCell cell = mImpl.getViewForCellAtIndex(index);
                if (cell != null)
                    removeDisplayUnit(cell.getDisplayUnit());
                if (mSelectedArray.get(index) != null)
                    mSelectedCount--;
                if (mCachedDisplayUnits.get(index) != null)
                    mPurchasesHelper.removeDisplayUnit(mCachedDisplayUnits.get(index));
            }
        });

        BKArrayList.removeObjectsAtIndexes(mCachedDisplayUnits, indexes);
        BKArrayList.removeObjectsAtIndexes(mSelectedArray, indexes);

        mImpl.deleteCellsAtIndexes(indexes, true);
    }

    public boolean isSelectedCellAtIndex(int index) {
        Boolean selected = mSelectedArray.get(index);
        return (selected != null);
    }

    /**
     * Every slot is marked, including cells that are not visible, so the count becomes the list
     * size. For example, 12 slots gives 12. The display units are resolved in the background with
     * the same stale-result check as selectCellAtIndex.
     */
    public void selectAllCells() {
        for (View tv : mImpl.getVisibleCells()) {
            ShowcaseViewCell cell = (ShowcaseViewCell)tv;
            if (cell.getDisplayUnit() != null)
                cell.setSelected(true);
        }

        for (int i = 0; i < mSelectedArray.size(); i++) {
            mSelectedArray.set(i, true);
        }

        final int lastSignature = mLoadSignature;
        mPurchasesHelper.lock();

        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < mSelectedArray.size(); i++) {
                    final DisplayUnit displayUnit = getDisplayUnitAtIndexForCell(i);
                    if (displayUnit == null)
                        continue;
                    final int index = i;
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (destroyed() || lastSignature != mLoadSignature)
                                return;
                            mCachedDisplayUnits.set(index, displayUnit);
                            if (mSelectedArray.get(index) != null)
                                mPurchasesHelper.addDisplayUnit(displayUnit);
                        }
                    });
                }
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        mPurchasesHelper.commit();
                    }
                });
            }
        });

        mSelectedCount = mSelectedArray.size();
    }

    /**
     * The helper is emptied in one call instead of unit by unit, and the count is reset to zero.
     */
    public void deselectAllCells() {
        for (View tv : mImpl.getVisibleCells()) {
            ShowcaseViewCell cell = (ShowcaseViewCell)tv;
            if (cell.getDisplayUnit() != null)
                cell.setSelected(false);
        }

        for (int i = 0; i < mSelectedArray.size(); i++) {
            mSelectedArray.set(i, null);
        }

        mPurchasesHelper.removeAllDisplayUnits();

        mSelectedCount = 0;
    }

    /**
     * Only the first matching unit is focused. The identifier is recorded and saved to the history
     * when history is enabled. If no unit matches, the focus is left unchanged.
     */
    public void focusCellForIdentifier(String identifier) {
        for (int i = 0; i < getNumberOfDisplayUnits(); i++) {
            DisplayUnit displayUnit = getDisplayUnitAtIndexForCell(i);
            if (displayUnit.getIdentifier().equals(identifier)) {
                if (mHistoryEnabled && mHistoryList != null) {
                    mHistoryList.recordItem(identifier);
                    mHistoryList.synchronize();
                }

                mFocusedIndex = i;
                if (mAutofocus == true)
                    scrollToFocusedCell();
                break;
            }
        }
    }

    /**
     * The focus is set even when history is off. The view scrolls only when autofocus is on.
     */
    public void focusCellAtIndex(int index) {
        DisplayUnit displayUnit = getDisplayUnitAtIndexForCell(index);
        if (mHistoryEnabled && mHistoryList != null) {
            mHistoryList.recordItem(displayUnit.getIdentifier());
            mHistoryList.synchronize();
        }

        mFocusedIndex = index;
        if (mAutofocus == true)
            scrollToFocusedCell();
    }

    public void insertCellAtIndex(int index, boolean animated) {
        mImpl.insertCellAtIndex(index, animated);
    }

    public void deleteCellAtIndex(int index, boolean animated) {
        mImpl.deleteCellAtIndex(index, animated);
    }

    public void insertCellsAtIndexes(IndexSet indexes, boolean animated) {
        mImpl.insertCellsAtIndexes(indexes, animated);
    }

    public void deleteCellsAtIndexes(IndexSet indexes, boolean animated) {
        mImpl.deleteCellsAtIndexes(indexes, animated);
    }

    public int getNumberOfCells() {
        return mImpl.getNumberOfCells();
    }

    public ShowcaseViewCell getViewForCellAtIndex(int index) {
        return mImpl.getViewForCellAtIndex(index);
    }

    /**
     * Outside search mode, the category change takes effect through a full disappear and reload,
     * and only while active.
     */
    public void setCategory(DisplayUnit category, String subcatalog) {
        mCategory = category;
        mSubcatalog = subcatalog;

        if (activated()) {
            if (mSearchMode)
                searchKeyword(mKeywordToSearch);
            else {
                disappearSubviews();
                reloadData();
            }
        }
    }

    /**
     * The sort rule is changed in place, and the current search or list is redone only while
     * active.
     */
    public void sortBySortKey(String sortKey, StoreCatalog.ShowcaseSortOrder sortOrder) {
        mSortRule.sortKey = sortKey;
        mSortRule.sortOrder = sortOrder;

        if (activated()) {
            if (mSearchMode)
                searchKeyword(mKeywordToSearch);
            else {
                disappearSubviews();
                reloadData();
            }
        }
    }

    /**
     * The owner must be a StoreBaseView. It is taken through disappear, reload and appear, in that
     * order, so the new layout is built fresh.
     */
    public void setLayout(String layout) {
        StoreBaseView parentView = (StoreBaseView)getOwner();
        parentView.setLayout(layout);
        parentView.didDisappear();
        parentView.reloadData();
        parentView.didAppear();
    }
    
    /**
     * A cached view is reused only when the type matches and the view reports it is equal to the
     * object. It then takes the new object and leaves the cache, so each cached view is handed out
     * at most once.
     */
    public PapyrusObjectView getCachedViewForObject(PapyrusObject object) {
        // iterate over a copy, since matching objects are removed from the cache
        for (PapyrusObject oldObject : new ArrayList<PapyrusObject>(BKArrayList.safeArray(mObjectCache))) {
            if (oldObject.getType().equals(object.getType()) == false)
                continue;
            PapyrusObjectView objectView = (PapyrusObjectView)oldObject.getView();
            if (objectView != null && objectView.isEqualToObject(object)) {
                objectView.replaceObject(object);
                mObjectCache.remove(oldObject);
                return objectView;
            }
        }
        return null;
    }
}
