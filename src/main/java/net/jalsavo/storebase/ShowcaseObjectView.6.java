package net.jalsavo.storebase;
import android.view.View;

import java.util.ArrayList;
import net.jalsavo.papyrus.PapyrusImage;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.basekit.AffineTransform;
import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKGridView;
import net.jalsavo.papyrus.basekit.BKPageControl;
import net.jalsavo.papyrus.basekit.BKScrollView;
import net.jalsavo.papyrus.basekit.BKTileView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class ShowcaseObjectView extends StoreObjectView implements BKTileView.DataSource, BKTileView.Delegate, BKGridView.DataSource, BKGridView.Delegate
{
    public static interface DataSource
    {
        ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView objectView, DisplayUnit displayUnit);
        ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView objectView, DisplayUnit displayUnit);
        ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView objectView, DisplayUnit displayUnit);
        ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView objectView, DisplayUnit displayUnit);
        ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView objectView, DisplayUnit displayUnit);
        ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView objectView, DisplayUnit displayUnit, int row);
    }

    public static interface Delegate extends BKScrollView.Delegate
    {
        void showcaseViewWillDisplayCellAtIndex(ShowcaseObjectView objectView, int index);
        void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView objectView, int index);
        void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView objectView, int index);
        void showcaseViewDidRequestToUpdateCell(ShowcaseObjectView objectView, ShowcaseViewCell cell, DisplayUnit displayUnit);
    }

    // View loading
    protected ShowcaseObjectViewImpl mImpl;
    private boolean mAutoHidesToolbar;
    protected ShowcaseToolbarView mToolbarView;
    protected BKGeometry.BKGravity mToolbarPosition;
    private float mToolbarHeight;
    protected ShowcaseEmptyView mEmptyView;
    protected BKPageControl mPageControl;
    protected boolean mHasPageControl;
    protected View mLoadMoreView;
    protected View mReloadView;
    private PapyrusImage mDividerImage;
    // Initialization
    private int mMoreCount;
    protected boolean mUsesCollection;
    private String mName;
    private StoreCatalog mCatalog;
    private int mFirstCell;
    protected boolean mLoadingCells;
    protected boolean mReloadingData;
    private boolean mLoadsMore;
    protected boolean mNoMoreCell;
    protected boolean mFocusingInitially;
    // Searching
    private boolean mSearchMode;
    protected String mKeywordToSearch;
    private String mFilename;
    protected ShowcaseSearchIntroView mSearchIntroView;
    protected boolean mSearchingKeyword;
    protected boolean mCancelSearching;
    private boolean mClearWhenSearch;
    protected ArrayList<DisplayUnit> mSearchResults;
    // Managing cells
    private int mMaxCellCount;
    private boolean mPagingEnabled;
    private boolean mEagerLoading;
    protected int mActualNumberOfCells;
    protected ArrayList<DisplayUnit> mCachedDisplayUnits;
    protected ArrayList<Boolean> mSelectedArray;
    protected ArrayList<PapyrusObject> mObjectCache;

    /**
     * Scans every display unit in batches of mMoreCount and appends matches on the main thread.
     * mSearchResults, mCachedDisplayUnits and mSelectedArray grow together, one entry per inserted
     * cell. For example, 45 units with mMoreCount 20 are read as ranges (0,20), (20,20) and
     * (40,5).
     */
    protected void searchDisplayUnits()
    {
        // Keywords are split on single spaces, so consecutive spaces yield empty entries.
        ArrayList<String> keywords = BKArrayList.getArrayWithObjects(mKeywordToSearch.split(" "));
        int numberOfDisplayUnits = getNumberOfDisplayUnits();
        for (int i = 0; !mCancelSearching && numberOfDisplayUnits > i; ) {
            final int indexToSearch = i;
            // This clamps the last batch so the range never runs past the end.
            int moreCount = Math.min(mMoreCount, numberOfDisplayUnits - indexToSearch);
            Range range = new Range(indexToSearch, moreCount);
            ArrayList<DisplayUnit> displayUnits = getDisplayUnitsAtRange(range);
            for (final DisplayUnit displayUnit : BKArrayList.safeArray(displayUnits)) {
                if (displayUnit.containsKeywords(keywords)) {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // Cancellation is checked again here because it can happen between
                            // posting this block and running it.
                            if (!mCancelSearching) {
                                mSearchResults.add(displayUnit);
                                mCachedDisplayUnits.add(displayUnit);
                                mSelectedArray.add(null);
                                // The count and the parallel arrays already include the new match
                                // when the impl is asked to insert it.
                                mActualNumberOfCells = mSearchResults.size();
                                mImpl.insertCellAtIndex(mSearchResults.size() - 1, true);
                                updateEmptyView();
                            }
                        }
                    });
                }
                // The index advances once per returned unit, not once per requested range.
                i++;
            }
        }
        // This is posted after every match block from this scan and finishes the search.
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Only the tile view is padded with empty cells, placed right after the results.
                // For example, 7 results and 3 empty cells insert indexes 7 to 9.
                int numberOfEmptyCells = getNumberOfEmptyCellsForActualCount(mSearchResults.size());
                if (numberOfEmptyCells > 0 && mImpl instanceof BKTileView) {
                    Range emptyRange = new Range(mSearchResults.size(), numberOfEmptyCells);
                    IndexSet indexes = IndexSet.getIndexSetWithIndexesInRange(emptyRange);
                    mImpl.insertCellsAtIndexes(indexes, true);
                }
                // The searching flag is cleared before reloadSubviews runs.
                mSearchingKeyword = false;
                reloadSubviews();
                if (mHasPageControl) {
                    updatePageControl();
                }
            }
        });
    }

    protected void removeDisplayUnit(DisplayUnit displayUnit)
    {
    }

    /**
     * Header and footer get didAppear only when they have a catalog.
     */
    protected void reloadDataForImpl()
    {
        mImpl.reloadData();

        if (mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            ShowcaseHeaderView headerView = (ShowcaseHeaderView)mImpl.getHeaderView();
            if (headerView.getCatalog() != null) headerView.didAppear();
        }
        if (mImpl.getFooterView() instanceof ShowcaseFooterView) {
            ShowcaseFooterView footerView = (ShowcaseFooterView)mImpl.getFooterView();
            if (footerView.getCatalog() != null) footerView.didAppear();
        }
    }

    protected void resetMoreData()
    {
        // mUsesCollection decides whether the collection or the showcase of mName is reset.
        if (mUsesCollection)
            mCatalog.resetCollectionOfName(mName);
        else
            mCatalog.resetShowcaseOfName(mName);
    }

    protected void reloadCells()
    {
        // The request is deferred by 10 ms, so mReloadingData and mNoMoreCell, set below, are
        // already in place when it runs and loading restarts at location 0.
        BaseKit.performBlockAfterDelay(10, new Runnable() {
            @Override
            public void run() {
                requestMoreCells();
            }
        });

        mReloadingData = true;
        mNoMoreCell = false;

        performActionWhenReload();
        performScriptWhenReload();
    }

    /**
     * There are three modes. Searching on the fly needs a keyword and no filename. Waiting for a
     * search result with mClearWhenSearch only loads cells already available. Otherwise the next
     * batch of display units is fetched.
     */
    protected void requestMoreCells()
    {
        boolean searchOnTheFly = mSearchMode && mKeywordToSearch != null && mFilename == null;
        boolean waitForSearchResult = mSearchMode && mClearWhenSearch;
        if (searchOnTheFly) {
            int location = mReloadingData ? 0 : getNumberOfSearchResults();
            // The first batch also covers mFirstCell. With mMoreCount 20 and mFirstCell 4, the
            // first range is (0,24) and the next is (24,20).
            int length = location == 0 ? mMoreCount + mFirstCell : mMoreCount;
            final Range range = new Range(location, length);
            searchDisplayUnitsForRange(range, new RunBlock() {
                @Override
                public void run(Object param) {
                    ArrayList<DisplayUnit> displayUnits = (ArrayList<DisplayUnit>)param;
                    didSearchDisplayUnits(displayUnits, range);
                }
            });
            // mLoadingCells is set once the request is issued; the completion block handles the
            // result.
            mLoadingCells = true;
        } else if (waitForSearchResult) {
            loadMoreCells();
        } else {
            int location = mReloadingData ? 0 : getNumberOfDisplayUnits();
            int length = location == 0 ? mMoreCount + mFirstCell : mMoreCount;
            final Range range = new Range(location, length);
            updateDisplayUnitsForRange(range, new RunBlock() {
                @Override
                public void run(Object param) {
                    didUpdateDisplayUnits(range);
                }
            });
            mLoadingCells = true;
        }
    }

    /**
     * The parallel arrays are emptied before the impl reloads, so the reload sees no cells. The
     * reload view type is set only after the 200 ms transform reset completes.
     */
    protected void resetMoreCells()
    {
        mCachedDisplayUnits.clear();
        mSelectedArray.clear();

        reloadDataForImpl();

        BKAnimator.animateWithDuration(200, new Runnable() {
            @Override
            public void run() {
                mImpl.getContentView().setTransform(AffineTransform.identity());
            }
        }, new BKAnimator.AnimationHandler() {
            @Override
            public void onComplete() {
                if (mLoadsMore) {
                    loadReloadViewForType("reload");
                }
            }
        });

        if (mLoadsMore) {
            loadLoadMoreViewForType("loadmore");
        }
        if (mLoadMoreView != null) {
            BKView.setHidden(mLoadMoreView, false);
        }
        mReloadingData = false;
    }

    /**
     * Adds cells for display units that are loaded but not yet shown. A positive mMaxCellCount
     * caps the total; 0 means no cap.
     */
    protected void loadMoreCells()
    {
        int numberOfAvailableCells = getNumberOfDisplayUnits();
        if (mMaxCellCount > 0) numberOfAvailableCells = Math.min(mMaxCellCount, numberOfAvailableCells);

        int moreCells = numberOfAvailableCells - mActualNumberOfCells;
        // While the impl is empty, mFirstCell is held back. With 30 units, mMaxCellCount 25 and
        // mFirstCell 4, the first insert adds 21 cells at indexes 0 to 20.
        if (mImpl.getNumberOfCells() == 0) {
            moreCells -= mFirstCell;
        }

        if (moreCells > 0) {
            Range range = new Range(mActualNumberOfCells, moreCells);
            IndexSet indexes = IndexSet.getIndexSetWithIndexesInRange(range);
            mActualNumberOfCells += moreCells;
            // Null placeholders keep both arrays the same length as mActualNumberOfCells.
            BKArrayList.addObjectForCount(mCachedDisplayUnits, null, moreCells);
            BKArrayList.addObjectForCount(mSelectedArray, null, moreCells);
            mImpl.insertCellsAtIndexes(indexes, false);
        } else {
            // A result of zero or fewer new cells marks the end of the data.
            if (mLoadsMore) {
                loadLoadMoreViewForType("nomore");
            }
            mNoMoreCell = true;
        }

        if (mHasPageControl) {
            updatePageControl();
        }

        updateEmptyView();
        updateSearchIntroView();
    }

    /**
     * Leases the objects of all visible cells and detaches their views. They stay in mObjectCache
     * until purgeCachedObjects. Every visible cell is assumed to be a ShowcaseViewCell.
     */
    protected void cacheObjects()
    {
        mObjectCache = new ArrayList<PapyrusObject>();
        for (View view : mImpl.getVisibleCells()) {
            ShowcaseViewCell cell = (ShowcaseViewCell)view;
            for (PapyrusObject object : cell.leaseObjects()) {
                mObjectCache.add(object);
                if (object.getView() != null) {
                    BKView.removeFromSuperview(object.getView());
                }
            }
        }
    }

    protected void purgeCachedObjects()
    {
        for (PapyrusObject object : BKArrayList.safeArray(mObjectCache)) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
            if (objectView != null) {
                // Each view is deactivated before it is released.
                objectView.deactivate();
                objectView.release();
            }
        }
        mObjectCache = null;
    }

    protected void scrollToFocusedCell()
    {
        int index = getIndexOfFocusedCell();
        // 2147483646 marks that no cell is focused
        if (index != 2147483646 && !mImpl.isScrolling()) {
            String position = valueForProperty("position-when-focus", "auto");
            boolean animated = boolValueForProperty("animates-when-focus", true);
            // The "@start" setting applies only to the first focus; the flag is cleared so later
            // focuses use "animates-when-focus".
            if (mFocusingInitially) {
                animated = boolValueForProperty("animates-when-focus@start", true);
                mFocusingInitially = false;
            }
            if (position.equals("top")) {
                mImpl.scrollCellAtIndexToTop(index, animated);
            } else if (position.equals("bottom")) {
                mImpl.scrollCellAtIndexToBottom(index, animated);
            } else if (position.equals("center")) {
                mImpl.scrollCellAtIndexToCenter(index, animated);
            } else {
                mImpl.scrollCellAtIndexToVisible(index, animated);
            }
        }
    }

    protected void loadImplForObject(PapyrusObject object, PapyrusObjectHelper helper)
    {
        // Any display type other than "grid" gets a tile view.
        String displayType = helper.valueForProperty("display-type", "tile");
        if (displayType.equals("grid")) {
            loadGridViewWithHelper(helper);
        } else {
            loadTileViewWithHelper(helper);
        }
    }

    protected void loadTileViewWithHelper(PapyrusObjectHelper defaultHelper)
    {
        ShowcaseTileView tileView = new ShowcaseTileView(getContext(), getBounds());
        tileView.setNumberOfRows(intValueForProperty("row-count", 0));
        tileView.setNumberOfColumns(intValueForProperty("column-count", 0));
        tileView.setTileSize(defaultHelper.resolveSizeForProperty("cell-size"));
        tileView.setTileSpacing(defaultHelper.resolveLengthForProperty("cell-spacing"));
        tileView.setHeaderSpacing(defaultHelper.resolveLengthForProperty("header-spacing"));
        tileView.setFooterSpacing(defaultHelper.resolveLengthForProperty("footer-spacing"));
        tileView.setMargin(defaultHelper.resolveSideForProperty("content-margin"));
        tileView.setScrollEnabled(boolValueForProperty("scroll-enabled", true));
        tileView.setShowsScrollIndicator(!boolValueForProperty("scroll-indicator-hidden", false));
        tileView.setHeaderFloating(boolValueForProperty("header-floating", false));
        tileView.setFooterFloating(boolValueForProperty("footer-floating", false));
        tileView.setDividerImage(mDividerImage != null ? mDividerImage.getDrawable() : null);
        tileView.setDividerSize(defaultHelper.resolveSizeForProperty("divider-size"));
        tileView.setDividerGravity(gravityForProperty("divider-gravity", BKGeometry.BKGravity.Center));
        tileView.setKeepsOffscreenTiles(boolValueForProperty("keeps-offscreen-cells", false));
        tileView.setBounces(boolValueForProperty("bounces", true));
        // Paging always turns bouncing off, overriding the "bounces" property.
        if (mPagingEnabled) {
            tileView.setPagingEnabled(true);
            tileView.setBounces(false);
        }
        if (mEagerLoading) {
            tileView.setEagerLoading(true);
        }
        // A more-count of 0 takes the tile view's default.
        if (mMoreCount == 0) {
            mMoreCount = tileView.getDefaultMoreCount();
        }
        // The data source and delegate are set before the view is attached and becomes mImpl.
        tileView.setDataSource(this);
        tileView.setDelegate(this);
        addView(tileView);
        mImpl = tileView;
    }

    protected void loadGridViewWithHelper(PapyrusObjectHelper defaultHelper)
    {
    }

    protected void loadLoadMoreViewForType(String type)
    {
        ShowcaseMoreView loadMoreView = (ShowcaseMoreView)mLoadMoreView;
        // didDisappear and didAppear bracket the type change and resize.
        loadMoreView.didDisappear();
        loadMoreView.setType(type, mCatalog);
        loadMoreView.sizeToFit();
        loadMoreView.didAppear();
    }

    protected void loadReloadViewForType(String type)
    {
        ShowcaseMoreView reloadView = (ShowcaseMoreView)mReloadView;
        reloadView.didDisappear();
        reloadView.setType(type, mCatalog);
        reloadView.sizeToFit();
        reloadView.didAppear();
    }

    protected void reloadToolbarView()
    {
        // An existing toolbar is unloaded first so only one is attached.
        if (mToolbarView != null)
            unloadToolbarView();
        loadToolbarView();
    }

    protected void loadToolbarView()
    {
        DisplayUnit displayUnit = getToolbarDisplayUnit();
        ShowcaseToolbarView toolbarView = getDataSource().showcaseViewGetToolbarViewForDisplayUnit(this, displayUnit);
        boolean top = BKGeometry.BKGravity.isTop(mToolbarPosition);
        // The toolbar sits at the top or bottom. With bounds height 600 and a 44-high bottom
        // toolbar, it is placed at y 556.
        float x = 0, y = top ? 0 : getBounds().height - toolbarView.getBounds().height;
        float w = toolbarView.getBounds().width, h = toolbarView.getBounds().height;
        toolbarView.setFrame(new Rect(x, y, w, h));
        // Unless the toolbar auto-hides, the impl gives up the toolbar height. With a top toolbar
        // that is y 44 and height 556; with a bottom one, y 0 and height 556.
        if (!mAutoHidesToolbar) {
            x = 0; y = top ? toolbarView.getBounds().height : 0;
            w = getBounds().width; h = getBounds().height - toolbarView.getBounds().height;
            mImpl.setFrame(new Rect(x, y, w, h));
        }
        // Index + 1 places the toolbar just above the impl.
        addView(toolbarView, indexOfChild((View)mImpl) + 1);
        mToolbarView = toolbarView;
        if (mToolbarView.getCatalog() != null)
            mToolbarView.didAppear();
    }

    protected void unloadToolbarView()
    {
        // Order is didDisappear, detach, release, then clear the field.
        mToolbarView.didDisappear();
        mToolbarView.removeFromSuperview();
        mToolbarView.release();
        mToolbarView = null;
    }

    protected void layoutToolbarView()
    {
        boolean top = BKGeometry.BKGravity.isTop(mToolbarPosition);
        // Without a toolbar view, mToolbarHeight still reserves the room.
        float toolbarHeight = mToolbarView != null ? mToolbarView.getBounds().height : mToolbarHeight;
        float x = 0, y = top ? 0 : getBounds().height - toolbarHeight;
        float w = getBounds().width, h = toolbarHeight;
        if (mToolbarView != null)
        mToolbarView.setFrame(new Rect(x, y, w, h));
        if (!mAutoHidesToolbar) {
            x = 0; y = top ? toolbarHeight : 0;
            w = getBounds().width; h = getBounds().height - toolbarHeight;
            mImpl.setFrame(new Rect(x, y, w, h));
        }
    }

    protected void updateEmptyView()
    {
        int numberOfDisplayUnits = getNumberOfDisplayUnitsForImpl();
        // The empty view shows only when there are no units and no search is pending.
        if (numberOfDisplayUnits == 0 && !isWaitingToSearch()) {
            if (mEmptyView == null) {
                DisplayUnit displayUnit = getEmptyDisplayUnit();
                ShowcaseEmptyView emptyView = getDataSource().showcaseViewGetEmptyViewForDisplayUnit(this, displayUnit);
                // It is attached only without a catalog or with valid contents, but kept in
                // mEmptyView either way so it is not re-created on every update.
                if (emptyView.getCatalog() == null || emptyView.hasValidContents())
                    addView(emptyView, indexOfChild((View)mImpl) + 1);
                mEmptyView = emptyView;
                // didAppear is called only when it is attached and has a catalog.
                if (mEmptyView.getParent() != null && mEmptyView.getCatalog() != null)
                    mEmptyView.didAppear();
            } else {
                mEmptyView.reloadData();
            }
        } else {
            if (mEmptyView != null) {
                mEmptyView.didDisappear();
                mEmptyView.removeFromSuperview();
                mEmptyView.release();
                mEmptyView = null;
            }
        }
    }

    protected void updateSearchIntroView()
    {
        if (isWaitingToSearch() && mClearWhenSearch) {
            if (mSearchIntroView == null) {
                DisplayUnit displayUnit = getSearchIntroDisplayUnit();
                ShowcaseSearchIntroView searchIntroView = getDataSource().showcaseViewGetSearchIntroViewForDisplayUnit(this, displayUnit);
                // While the intro view is attached, the toolbar is hidden; removal shows it again.
                if (searchIntroView.getCatalog() == null || searchIntroView.hasValidContents()) {
                    addView(searchIntroView, indexOfChild((View)mImpl) + 1);
                    if (mToolbarView != null)
                        mToolbarView.setHidden(true);
                }
                mSearchIntroView = searchIntroView;
                if (mSearchIntroView.getParent() != null && mSearchIntroView.getCatalog() != null)
                    mSearchIntroView.didAppear();
            } else {
                mSearchIntroView.reloadData();
            }
        } else {
            if (mSearchIntroView != null) {
                mSearchIntroView.didDisappear();
                mSearchIntroView.removeFromSuperview();
                if (mToolbarView != null)
                    mToolbarView.setHidden(false);
                mSearchIntroView.release();
                mSearchIntroView = null;
            }
        }
    }

    protected void updatePageControl()
    {
        mPageControl.setNumberOfPages(mImpl.getNumberOfPages());
        mPageControl.setCurrentPage(mImpl.getCurrentPage());
        // The page control is hidden for one page or fewer.
        mPageControl.setHidden(mPageControl.getNumberOfPages() <= 1);
        layoutPageControl();
    }

}
