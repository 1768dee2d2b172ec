package net.jalsavo.storebase;
import android.view.View;

import java.util.ArrayList;
import net.jalsavo.papyrus.PapyrusImage;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKGridView;
import net.jalsavo.papyrus.basekit.BKPageControl;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKScrollVelocity;
import net.jalsavo.papyrus.basekit.BKScrollView;
import net.jalsavo.papyrus.basekit.BKScrollViewBase;
import net.jalsavo.papyrus.basekit.BKTileView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKViewBase;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.DisplayUnit;

/**
 * Store object view that feeds both a tile view and a grid view from one list of display units.
 * The first mFirstCell units are skipped, and the total is capped by mMaxCellCount when that is
 * positive.
 */
public class ShowcaseObjectView extends StoreObjectView implements BKTileView.DataSource, BKTileView.Delegate,
        BKGridView.DataSource, BKGridView.Delegate {
    protected ArrayList<DisplayUnit> mCachedDisplayUnits;

    protected ShowcaseObjectViewImpl mImpl;

    protected StoreObjectView mAlternateToolbarOwner;

    private int mFirstCell;

    protected int mActualNumberOfCells;

    @Override
    public Object scriptViewForKey(BKScriptContext context, String key, String identifier) {
        Object view = null;
        // A header or footer is bridged only when the impl's view has the showcase type. Otherwise
        // the key falls through the chain to super.scriptViewForKey.
        if (key.equals("header") && mImpl.getHeaderView() instanceof ShowcaseHeaderView) {
            ShowcaseHeaderView headerView = (ShowcaseHeaderView) mImpl.getHeaderView();
            view = new StoreBaseView.Bridge(context, headerView);
        } else if (key.equals("footer") && mImpl.getFooterView() instanceof ShowcaseFooterView) {
            ShowcaseFooterView footerView = (ShowcaseFooterView) mImpl.getFooterView();
            view = new StoreBaseView.Bridge(context, footerView);
        } else if (key.equals("cell")) {
            ShowcaseViewCell cell = null;
            if (identifier != null) {
                cell = getCellForIdentifier(identifier);
            }
            if (cell != null) {
                view = new StoreBaseView.Bridge(context, cell);
            }
        } else {
            view = super.scriptViewForKey(context, key, identifier);
        }
        return view;
    }

    public interface DataSource {
        ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);

        ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit, int cellIndex);

        ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);

        ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);

        ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);

        ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
    }

    public interface Delegate extends BKScrollView.Delegate {
        void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView showcaseView, int cellIndex);

        void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView showcaseView, int cellIndex);

        void showcaseViewWillDisplayCellAtIndex(ShowcaseObjectView showcaseView, int cellIndex);

        void showcaseViewDidRequestToUpdateCell(ShowcaseObjectView showcaseView, ShowcaseViewCell showcaseViewCell, DisplayUnit displayUnit);
    }

    private boolean mAutoHidesToolbar;
    protected boolean mScrollsToForward;
    protected float mLastScrollOffsetY;
    protected float mTransientScrollThreshold;
    protected BKScrollVelocity mScrollVelocity;

    @Override
    public int getNumberOfTilesInTileView(BKTileView tileView) {
        int actualCellCount = getNumberOfDisplayUnitsForImpl();
        // Leading units are skipped only when there are at least mFirstCell of them. For example,
        // 10 units with mFirstCell 3 leave 7, and with mMaxCellCount 5 that becomes 5.
        if (mFirstCell > 0 && actualCellCount >= mFirstCell) {
            actualCellCount -= mFirstCell;
        }
        if (mMaxCellCount > 0) {
            actualCellCount = Math.min(mMaxCellCount, actualCellCount);
        }
        // Kept for tileViewGetCellForTileAtIndex. Tile indexes at or past this value are the empty
        // padding cells added below.
        mActualNumberOfCells = actualCellCount;
        return actualCellCount + getNumberOfEmptyCellsForActualCount(actualCellCount);
    }

    @Override
    public View tileViewGetCellForTileAtIndex(BKTileView tileView, int index) {
        // This must match the test in tileViewCanDisplayCellAtIndexPath. While in transient mode
        // or scrolling faster than the threshold, real cells get the transient placeholder unit
        // instead of resolved data.
        boolean scrolling = mTransientMode || mScrollVelocity.isGreaterThan(DisplayUtils.DP2PX(mTransientScrollThreshold));
        DisplayUnit unitToSetup;
        if (index < mActualNumberOfCells) {
            unitToSetup = DisplayUnit.getTransient();
        } else {
            // Padding indexes past the real cells always get a null unit.
            unitToSetup = null;
        }
        DisplayUnit displayUnit = !scrolling && (index < mActualNumberOfCells)
                ? getDisplayUnitAtIndexForImpl(mFirstCell + index) : unitToSetup;
        return getCellForDisplayUnitAtIndex(displayUnit, mFirstCell + index);
    }

    @Override
    public View getViewForHeaderInTileView(BKTileView tileView) {
        return mHasHeader ? getHeaderViewForDisplayUnit(getHeaderDisplayUnit()) : null;
    }

    @Override
    public View getViewForFooterInTileView(BKTileView tileView) {
        // While loading more, the load-more view takes the footer slot even if a footer is
        // configured.
        return mLoadsMore ? mLoadMoreView : (mHasFooter ? getFooterViewForDisplayUnit(getFooterDisplayUnit()) : null);
    }

    @Override
    public View getHiddenViewForHeaderInTileView(BKTileView tileView) {
        // Sets mReloadView as a side effect. scrollViewDidEndDragging tests it to detect
        // pull-to-reload.
        return mDataDownloadable ? (mReloadView = getReloadView()) : getHiddenHeaderView();
    }

    @Override
    public View getHiddenViewForFooterInTileView(BKTileView tileView) {
        return getHiddenFooterView();
    }

    @Override
    public void tileViewDidSelectCellAtIndexPath(BKTileView tileView, final BKTileView.IndexPath indexPath) {
        int index = tileView.getIndexForTileAtIndexPath(indexPath);
        didSelectCellAtIndex(index);
    }

    @Override
    public void tileViewDidLongPressCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
        int index = tileView.getIndexForTileAtIndexPath(indexPath);
        didLongPressCellAtIndex(index);
    }

    @Override
    public void tileViewWillDisplayCellAtIndexPath(BKTileView tileView, final BKTileView.IndexPath indexPath) {
        final ShowcaseViewCell cell = (ShowcaseViewCell) tileView.getCellForTileAtIndexPath(indexPath);
        final int index = tileView.getIndexForTileAtIndexPath(indexPath);
        // A placeholder cell gets its real unit resolved in the background and applied on the main
        // thread.
        if (cell.getDisplayUnit() == DisplayUnit.getTransient()) {
            // The signature is captured when the load is scheduled. A result finished after
            // mLoadSignature changes belongs to an earlier load and is dropped.
            final int lastSignature = mLoadSignature;
            BaseKit.performBlockInBackground(new Runnable() {
                @Override
                public void run() {
                    // Runs off the main thread. A null unit leaves the placeholder in place.
                    final DisplayUnit displayUnit = getDisplayUnitAtIndexForCell(index + mFirstCell);
                    if (displayUnit == null) {
                        return;
                    }
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // The view may be released before the main-thread block runs.
                            if (destroyed()) {
                                return;
                            }
                            if (lastSignature == mLoadSignature) {
                                // The cache is indexed over all units, so the skipped leading
                                // cells are added back. The list must already cover this index.
                                mCachedDisplayUnits.set(index + mFirstCell, displayUnit);
                                updateDisplayUnitForCellAtIndex(displayUnit, index);
                            }
                        }
                    });
                }
            });
        }
        // The owner is notified for every displayed cell, including placeholders whose data is
        // still loading.
        if (this.getOwner() instanceof ShowcaseObjectView.Delegate) {
            ShowcaseObjectView.Delegate delegate = (Delegate) this.getOwner();
            delegate.showcaseViewWillDisplayCellAtIndex(this, index);
        }
    }

    @Override
    public boolean tileViewCanDisplayCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
        boolean scrolling = mTransientMode || mScrollVelocity.isGreaterThan(DisplayUtils.DP2PX(mTransientScrollThreshold));
        return !scrolling;
    }

    @Override
    public void tileViewDidLoadCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
        // didAppear is sent here only in immediate-loading mode, and only to cells that already
        // have a catalog.
        if (!mLoadsImmediately) {
            return;
        }

        ShowcaseViewCell cell = (ShowcaseViewCell) tileView.getCellForTileAtIndexPath(indexPath);
        if ((cell != null) && (cell.getCatalog() != null)) {
            cell.didAppear();
        }
    }

    @Override
    public void tileViewWillUnloadCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
        ShowcaseViewCell cell = (ShowcaseViewCell) tileView.getCellForTileAtIndexPath(indexPath);
        if (cell != null) {
            cell.didDisappear();
        }
    }

    @Override
    public int getNumberOfBoxesInGridView(BKGridView gridView) {
        // Same count as the tile view, but with no empty padding cells. mActualNumberOfCells is
        // not updated here.
        int actualCellCount = getNumberOfDisplayUnitsForImpl();
        if (mFirstCell > 0 && actualCellCount >= mFirstCell) {
            actualCellCount -= mFirstCell;
        }
        if (mMaxCellCount > 0) {
            actualCellCount = Math.min(mMaxCellCount, actualCellCount);
        }
        return actualCellCount;
    }

    @Override
    public View gridViewGetCellForBoxAtIndex(BKGridView gridView, int index) {
        // The grid always resolves the real unit right away and never uses transient placeholders.
        DisplayUnit displayUnit = getDisplayUnitAtIndexForImpl(mFirstCell + index);
        return getCellForDisplayUnitAtIndex(displayUnit, mFirstCell + index);
    }

    @Override
    public View getViewForHeaderInGridView(BKGridView gridView) {
        return mHasHeader ? getHeaderViewForDisplayUnit(getHeaderDisplayUnit()) : null;
    }

    @Override
    public View getViewForFooterInGridView(BKGridView gridView) {
        return mHasFooter ? getFooterViewForDisplayUnit(getFooterDisplayUnit()) : null;
    }

    @Override
    public View getHiddenViewForHeaderInGridView(BKGridView gridView) {
        // Unlike the tile view, the grid has no hidden header other than the reload view.
        return mDataDownloadable ? (mReloadView = getReloadView()) : null;
    }

    @Override
    public View getHiddenViewForFooterInGridView(BKGridView gridView) {
        return null;
    }

    @Override
    public void gridViewDidSelectCellAtIndexPath(BKGridView gridView, BKGridView.IndexPath indexPath) {
        int index = gridView.getIndexForBoxAtIndexPath(indexPath);
        if (this.getOwner() instanceof ShowcaseObjectView.Delegate) {
            ShowcaseObjectView.Delegate delegate = (Delegate) this.getOwner();
            delegate.showcaseViewDidSelectCellAtIndex(this, index);
        }
    }

    @Override
    public void gridViewWillDisplayCellAtIndexPath(BKGridView gridView, BKGridView.IndexPath indexPath) {
        /* do nothing */
    }

    @Override
    public void scrollViewDidScroll(BKScrollViewBase scrollViewBase) {
        // The velocity tracker is fed on every scroll. The transient-mode tests read it.
        mScrollVelocity.setContentOffset(scrollViewBase.getContentOffset());
        if (mAutoHidesToolbar) {
            float currentOffsetY = scrollViewBase.getScrollY();
            float offsetThreshold = DisplayUtils.DP2PX(10.0F);
            float deltaY = Math.abs(mLastScrollOffsetY - currentOffsetY);
            float maxOffsetY = scrollViewBase.getContentSize().height - scrollViewBase.getBounds().height;
            // The toolbar reacts only after a move of more than 10dp since the last recorded
            // offset. The offset must also lie strictly between the top and the bottom limit, so
            // edge bounces are ignored. The recorded offset updates only here, so small moves add
            // up until they pass the threshold.
            if (deltaY > offsetThreshold && currentOffsetY > 0 && currentOffsetY < maxOffsetY) {
                // When set, the alternate owner's toolbar is the one hidden or shown, not this
                // view's own.
                StoreObjectView toolbarOwner = mAlternateToolbarOwner != null ? mAlternateToolbarOwner : this;
                // Offset growing means content moves up. The toolbar is hidden only on a change
                // from the opposite direction and is shown again on the reverse change. Steady
                // scrolling in one direction does not toggle it repeatedly.
                if (mLastScrollOffsetY < currentOffsetY) {
                    if (mScrollsToForward && toolbarOwner.isToolbarVisible()) {
                        toolbarOwner.hideToolbarAnimated(true);
                    }
                    mScrollsToForward = false;
                } else if (mLastScrollOffsetY > currentOffsetY) {
                    if (!mScrollsToForward && !toolbarOwner.isToolbarVisible()) {
                        toolbarOwner.showToolbarAnimated(true);
                    }
                    mScrollsToForward = true;
                }
                mLastScrollOffsetY = currentOffsetY;
            }
        }
        // More cells are requested at the bottom only when no load is running and more cells may
        // still exist.
        if (mLoadsMore && !mLoadingCells && !mNoMoreCell) {
            if (scrollViewBase.reachesToBottom()) {
                requestMoreCells();
            }
        }
        if (mPagingEnabled) {
            // paging is turned off at the bottom or while the footer is shown
            boolean scrollingEnabled = scrollViewBase.reachesToBottom();
            if (mImpl.getFooterView() != null && BKView.isVisible(mImpl.getFooterView())) {
                scrollingEnabled = true;
            }
            // Paging is re-evaluated on every scroll event.
            mImpl.setPagingEnabled(!scrollingEnabled);
        }
        if (mScrollFollowers.size() > 0) {
            // Followers get the offset clamped to [0, content − bounds] on each axis, so
            // overscroll is not passed on. For example, content height 1000 with bounds 400 turns
            // −30 into 0 and 650 into 600.
            float contentOffsetX = Math.max(scrollViewBase.getContentOffset().x, 0);
            contentOffsetX = Math.min(contentOffsetX, Math.max(scrollViewBase.getContentSize().width - scrollViewBase.getBounds().width, 0));
            float contentOffsetY = Math.max(scrollViewBase.getContentOffset().y, 0);
            contentOffsetY = Math.min(contentOffsetY, Math.max(scrollViewBase.getContentSize().height - scrollViewBase.getBounds().height, 0));
            for (PapyrusObjectView object : mScrollFollowers) {
                object.followScrollOffset(new Point(contentOffsetX, contentOffsetY));
            }
        }
        // The owner hears about the scroll only after this view's own handling.
        if (this.getOwner() instanceof ShowcaseObjectView.Delegate) {
            ShowcaseObjectView.Delegate delegate = (Delegate) this.getOwner();
            delegate.scrollViewDidScroll(scrollViewBase);
        }
    }

    @Override
    public void scrollViewWillBeginDragging(BKScrollViewBase scrollViewBase) {
        // do nothing
    }

    @Override
    public void scrollViewDidEndDragging(BKScrollViewBase scrollViewBase, boolean decelerate) {
        if (mLoadsMore && !mReloadingData && mReloadView != null) {
            // Pull-to-reload triggers when released farther above the top than the reload view's
            // height. With a 60px view, an offset of −75 qualifies. The reload itself waits until
            // deceleration ends.
            if (scrollViewBase.getContentOffset().y < -BKView.getBounds(mReloadView).height) {
                BKAnimator.animateWithDuration(300L, new Runnable() {
                    @Override
                    public void run() {
                    }
                });
                loadReloadViewForType("loading");
                mNeedsReloading = true;
            }
        }
    }

    @Override
    public void scrollViewWillBeginDeceleration(BKScrollViewBase scrollViewBase) {
        // do nothing
    }

    @Override
    public void scrollViewDidEndDecelerating(BKScrollViewBase scrollViewBase) {
        mScrollVelocity.setContentOffset(scrollViewBase.getContentOffset());
        if (mPagingEnabled) {
            mPageControl.setCurrentPage(mImpl.getCurrentPage());
        }
        // Reloading happens at most once per pull, because the flag is cleared after every end of
        // deceleration.
        if (mNeedsReloading) {
            reloadCells();
        }
        mNeedsReloading = false;
    }

    @Override
    public void scrollViewDidEndScrollingAnimation(BKScrollViewBase scrollViewBase) {
        // Programmatic scrolls end here rather than in deceleration, so velocity and page are
        // synced again.
        mScrollVelocity.setContentOffset(scrollViewBase.getContentOffset());
        if (mPagingEnabled) {
            mPageControl.setCurrentPage(mImpl.getCurrentPage());
        }
    }

    @Override
    public View getViewForZoomingInScrollView(BKScrollViewBase scrollViewBase) {
        return null;
    }

    @Override
    public void scrollViewDidZoom(BKScrollViewBase scrollViewBase) {
        // do nothing
    }

    @Override
    public void scrollViewWillBeginZooming(BKScrollViewBase scrollViewBase, View view) {
        // do nothing
    }

    @Override
    public void scrollViewDidEndZooming(BKScrollViewBase scrollViewBase, View view, float scale) {
        // do nothing
    }

    private boolean mLoadsMore;

    private boolean mDataDownloadable;

    protected View mLoadMoreView;

    protected View mReloadView;

    private boolean mLoadsImmediately;

    private boolean mHasHeader;

    private boolean mHasFooter;

    protected int mLoadSignature;

    protected boolean mLoadingCells;

    protected boolean mNoMoreCell;

    private boolean mTransientMode;

    private boolean mPagingEnabled;

    private PapyrusImage mDividerImage;

    protected ShowcaseToolbarView mToolbarView;

    protected BKPageControl mPageControl;

    private int mMaxCellCount;

    protected boolean mReloadingData;

    protected boolean mNeedsReloading;

    protected IndexSet mIndexesToPrompt;
    
    protected ArrayList<PapyrusObjectView> mScrollFollowers;
    
    @Override
    protected void didClickButtonAtIndex(int buttonIndex, int messageTag) {
        // Tag 1001 is the discard prompt. Button 1 discards the items at the saved indexes and
        // then runs the pending action and script. Any other button cancels both.
        if (messageTag == 1001) {
            if (buttonIndex == 1) {
                ArrayList<MyBooksItem> items = getItemsInBookcaseAtIndexes(mIndexesToPrompt);
                discardBookForItemsInBookcase(items);
                updateCatalogView();
                performActionWhenDoneWithResult(null);
                performScriptWhenDoneWithResult(null);
            } else {
                cancelScheduledActionWhenDone();
                cancelScheduledScriptWhenDone();
            }
            // The saved indexes are cleared whichever button was chosen.
            mIndexesToPrompt = null;
        }
    }

    public interface ShowcaseObjectViewImpl extends BKViewBase {
        void moveToPageAtIndex(int index, boolean animated);

        int getIndexOfCell(ShowcaseViewCell cell);

        ArrayList<View> getVisibleCells();

        boolean isHeaderFloating();

        void setHeaderFloating(boolean floatable);

        boolean isFooterFloating();

        void setFooterFloating(boolean floatable);

        View getHeaderView();

        void setHeaderView(View view);

        View getFooterView();

        void setFooterView(View view);

        int getNumberOfCells();

        void insertCellAtIndex(int index, boolean animated);

        void insertCellsAtIndexes(IndexSet indexes, boolean animated);

        void deleteCellAtIndex(int index, boolean animated);

        void deleteCellsAtIndexes(IndexSet indexes, boolean animated);

        Size getCellSize();

        Size getSizeForCellAtIndex(int index);

        ShowcaseViewCell getViewForCellAtIndex(int index);

        void unloadOffscreenCells();

        void scrollCellAtIndexToVisible(int index, boolean animated);

        void scrollCellAtIndexToTop(int index, boolean animated);

        void scrollCellAtIndexToCenter(int index, boolean animated);

        void scrollCellAtIndexToBottom(int index, boolean animated);

        boolean scrollsToTop();

        void setScrollsToTop(boolean enabled);

        void scrollToTop();

        void scrollToBottom();

        boolean bounces();

        void setBounces(boolean bounces);

        boolean isEagerLoading();

        void setEagerLoading(boolean eagerLoading);

        BKView getContentView();

        int getDefaultMoreCount();

        void reloadData();

        boolean isScrolling();

        int getNumberOfPages();

        int getCurrentPage();

        boolean isPagingEnabled();

        void setPagingEnabled(boolean pagingEnabled);

        void updateLayout();
        
        @Override
        void release();
    }

    @Override
    public void release() {
        super.release();
        releaseImage(mDividerImage);
        mImpl.release();
        // The toolbar view is optional, so it may be null here.
        if (mToolbarView != null) {
            mToolbarView.release();
        }
    }
}
