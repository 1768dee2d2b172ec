/*
 * Shows a sequence of pages side by side in an inner paging scroll view, creating page views
 * lazily from a DataSource and keeping only those within cacheCount slots of the current page.
 * reloadData reads the page count and fills the page list with null placeholders; scroll callbacks
 * then derive the current page from the content offset and load or unload page views around it.
 * When a drag settles or a scroll animation ends, the delegate is told and the neighbours are
 * cached after a 300 ms delay, coordinated through mWaitToCache. The inner scroll view is one slot
 * wide (page width plus spacing), so paging snaps one page at a time. Integer.MAX_VALUE-1 serves
 * as the "no page" value for the current page, the last loaded page and getLastPage. setDataSource
 * must be called before reloadData.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

//
//  BKPageScrollView 클래스.
//
public class BKPageScrollView extends BKView implements BKScrollView.Delegate {

    //------------------------------------------------------------------------------
    // ### 공개(public) 인터페이스
    //------------------------------------------------------------------------------
    public interface DataSource {
        /**
         * Read once per reloadData; the returned count fixes the number of slots until the next
         * reload.
         */
        int getNumberOfPagesInPageScrollView(BKPageScrollView pageScrollView);
        /**
         * Called each time a page enters the cache window; the returned view is framed, added to
         * the scroll view and kept until the page leaves the window.
         */
        View pageScrollViewGetViewForPageAtIndex(BKPageScrollView pageScrollView, int pageIndex);
    }

    /**
     * Drag and animation callbacks bracket each scroll; load and unload callbacks follow the cache
     * window as it moves.
     */
    public interface Delegate {
        void pageScrollViewWillBeginDragging(BKPageScrollView pageScrollView);
        void pageScrollViewDidEndDragging(BKPageScrollView pageScrollView);
        void pageScrollViewWillBeginAnimation(BKPageScrollView pageScrollView);
        void pageScrollViewDidEndAnimation(BKPageScrollView pageScrollView);
        void pageScrollViewDidMoveToPageAtIndex(BKPageScrollView pageScrollView, int pageIndex, boolean animated);
        void pageScrollViewDidLoadPageAtIndex(BKPageScrollView pageScrollView, int pageIndex);
        void pageScrollViewWillUnloadPageAtIndex(BKPageScrollView pageScrollView, int pageIndex);
        void pageScrollViewDidReachEndOfLastPage(BKPageScrollView pageScrollView);
        void pageScrollViewDidReachBeginOfFirstPage(BKPageScrollView pageScrollView);
    }

    //------------------------------------------------------------------------------
    // ### 멤버 변수
    //------------------------------------------------------------------------------
    protected BKScrollView mScrollView;
    /**
     * Page size; the scroll view frame, the slot width and every page frame are derived from it,
     * so it must be set before layout.
     */
    private Size mPageSize;
    /**
     * Spacing between pages, split as half on each side of every page inside its slot.
     */
    private float mPageSpacing;
    /**
     * Number of pages kept loaded on each side of the current page; defaults to 1.
     */
    private int mCacheCount;
    /**
     * Holds Integer.MAX_VALUE-1 after reloadData until a page is chosen or scrolled to.
     */
    protected int mCurrentPage;
    /**
     * Centre of the most recently loaded window; needsToLoadPageAtIndex measures scroll distance
     * from it.
     */
    protected int mLastLoadedPage;
    /**
     * Set when a scroll settles and cleared when the delayed caching runs; if an animated scroll
     * starts in between, the window is loaded at once.
     */
    protected boolean mWaitToCache;
    /**
     * Set when deceleration begins at an edge of the content and cleared after the edge callback
     * fires.
     */
    protected boolean mReachesToEndOfScroll;
    /**
     * One entry per page, null while that page is not loaded.
     */
    protected ArrayList<View> mPageViewArray;
    /**
     * Set on size change so the next scroll callback, caused by relayout, does not recompute the
     * current page; cleared after one callback.
     */
    protected boolean mLockLoadingPage;
    /**
     * True from the start of a drag until deceleration or a scroll animation ends.
     */
    private boolean mScrolling;

    private DataSource mDataSource;
    private Delegate mDelegate;

    //------------------------------------------------------------------------------
    // ### 생성자
    //------------------------------------------------------------------------------
    public BKPageScrollView(Context context) {
        super(context);
    }

    public BKPageScrollView(Context context, Rect frame) {
        super(context, frame);
        // Only this constructor sets the page size; the others need setPageSize.
        mPageSize = frame.size();
    }

    public BKPageScrollView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    //------------------------------------------------------------------------------
    // ### 초기화 및 생명주기 처리
    //------------------------------------------------------------------------------
    @Override
    protected void initAttributes() {
        super.initAttributes();
        setBackgroundColor(Color.TRANSPARENT);
        // Default window: the current page plus one neighbour on each side.
        mCacheCount = 1;
        mPageViewArray = new ArrayList<>();
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();
        // Zero frame for now; layoutSubviews gives it its real frame.
        mScrollView = new BKScrollView(getContext(), new Rect(0, 0, 0, 0));
        mScrollView.setAutoresizingMask(BKViewAutoresizingNone);
        mScrollView.setBackgroundColor(Color.TRANSPARENT);
        // With the frame one slot wide, paging snaps to exactly one page per step.
        mScrollView.setPagingEnabled(true);
        mScrollView.setDelegate(this);
        mScrollView.setShowsHorizontalScrollIndicator(false);
        mScrollView.setShowsVerticalScrollIndicator(false);
        addView(mScrollView);
    }

    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();
        // Centres one slot in the bounds. Example: bounds width 400, page width 300, spacing 20
        // gives x = 50 - 10 = 40 and w = 320.
        float x = (getBounds().width - mPageSize.width) / 2 - mPageSpacing / 2;
        float y = (getBounds().height - mPageSize.height) / 2;
        float w = mPageSize.width + mPageSpacing;
        float h = mPageSize.height;
        mScrollView.setFrame(new Rect(x, y, w, h));
        // Content size is updated before the page views are placed and the offset is restored in
        // layoutPageViews.
        updateContentSize();
        layoutPageViews();
    }

    private void updateContentSize() {
        Size contentSize = new Size(0, 0);
        if (mPageViewArray.size() > 0) {
            // Example: 3 pages, width 300, spacing 20 gives a content width of 960.
            contentSize.width = (mPageSize.width + mPageSpacing) * mPageViewArray.size();
            contentSize.height = mPageSize.height;
        }
        mScrollView.setContentSize(contentSize);
    }

    private void layoutPageViews() {
        for (int pageIndex = 0; pageIndex < mPageViewArray.size(); pageIndex++) {
            View pageView = mPageViewArray.get(pageIndex);
            if (pageView != null) {
                // Slot start plus half the spacing. Example: page 2 with a slot width of 320 and
                // spacing 20 gives x = 650.
                float x = (mPageSize.width + mPageSpacing) * pageIndex + mPageSpacing / 2;
                float y = 0;
                float w = mPageSize.width;
                float h = mPageSize.height;
                setFrame(pageView, new Rect(x, y, w, h));
            }
        }
        // After a reload no current page is chosen, so the offset is left alone.
        if (mCurrentPage != Integer.MAX_VALUE-1) {
            scrollToPageAtIndex(mCurrentPage, false);
        }
    }

    @Override
    protected void didChangeSize(Size previousSize) {
        super.didChangeSize(previousSize);
        // Suppresses page recomputation for the scroll callback that the resize triggers.
        mLockLoadingPage = true;
    }

    //------------------------------------------------------------------------------
    // ### 속성 처리
    //------------------------------------------------------------------------------
    public void setCurrentPage(int currentPage) {
        // Jumps without animation.
        setCurrentPage(currentPage, false);
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    public int getLastPage() {
        // Returns the no-page value for an empty list, so reachesLastPage is true only when the
        // current page is the last one or both hold the no-page value.
        return (mPageViewArray.size() > 0) ? mPageViewArray.size()-1 : Integer.MAX_VALUE-1;
    }

    public void setPageSize(Size pageSize) {
        mPageSize = pageSize;
        // Relayout is immediate, so the inner scroll view must already exist.
        layoutSubviews();
    }

    public Size getPageSize() {
        return mPageSize;
    }

    public void setPageSpacing(float pageSpacing) {
        mPageSpacing = pageSpacing;
        layoutSubviews();
    }

    public float getPageSpacing() {
        return mPageSpacing;
    }

    public void setCacheCount(int cacheCount) {
        // Takes effect at the next window load; nothing is loaded or unloaded here.
        mCacheCount = cacheCount;
    }

    public int getCacheCount() {
        return mCacheCount;
    }

    public void setTurnEnabled(boolean turnEnabled) {
        // Turning pages is scrolling the inner view, so this toggles its scrolling.
        mScrollView.setScrollEnabled(turnEnabled);
    }

    public boolean isTurnEnabled() {
        return mScrollView.isScrollEnabled();
    }

    public void setBounces(boolean bounces) {
        mScrollView.setBounces(bounces);
    }

    public boolean bounces() {
        return mScrollView.bounces();
    }

    public boolean isScrolling() {
        return mScrolling;
    }

    public void setDataSource(DataSource dataSource) {
        mDataSource = dataSource;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    //------------------------------------------------------------------------------
    // ### 공개(public) 메소드
    //------------------------------------------------------------------------------
    public void reloadData() {
        // Old page views are removed and released before the list is rebuilt.
        if (mPageViewArray != null) {
            destroyPageViewArray();
        }
        buildPageViewArray();
        updateContentSize();
        // No page is loaded after a reload until setCurrentPage or a scroll picks one.
        mLastLoadedPage = mCurrentPage = Integer.MAX_VALUE-1;
    }

    public void setCurrentPage(int currentPage, boolean animated) {
        if (mPageViewArray == null) {
            return;
        }
        // Indices at or past the page count are ignored.
        if (currentPage < mPageViewArray.size()) {
            scrollToPageAtIndex(currentPage, animated);
            // An animated move only scrolls; the current page is then taken from the scroll
            // callbacks, and the delegate is told when the animation ends.
            if (!animated) {
                mCurrentPage = currentPage;
                loadPageAtIndex(mCurrentPage);
                // The delegate hears of the non-animated move 10 ms later rather than within this
                // call.
                BaseKit.performBlockAfterDelay(10, new Runnable() {
                    @Override
                    public void run() {
                        didMoveToPageAnimated(false);
                    }
                });
            }
        }
    }

    public boolean reachesLastPage() {
        return mCurrentPage == getLastPage();
    }

    public int getNumberOfPages() {
        // Zero until reloadData has run.
        return mPageViewArray.size();
    }

    public View getViewForPageAtIndex(int pageIndex) {
        // Null for an index past the end and for a page that is not loaded.
        return (mPageViewArray != null && mPageViewArray.size() > pageIndex)
            ? mPageViewArray.get(pageIndex)
            : null;
    }

    /**
     * Keeps only the current page loaded; the window refills on the next load.
     */
    public void unloadOffscreenPages() {
        for (int pageIndex = 0; pageIndex < mPageViewArray.size(); pageIndex++) {
            View pageView = mPageViewArray.get(pageIndex);
            if (pageIndex != mCurrentPage && pageView != null) {
                unloadViewForPageAtIndex(pageIndex);
            }
        }
    }

    //------------------------------------------------------------------------------
    // ### 비공개(private) 메소드
    //------------------------------------------------------------------------------
    private void buildPageViewArray() {
        // The data source must be set before this point.
        int pageCount = mDataSource.getNumberOfPagesInPageScrollView(this);
        mPageViewArray = new ArrayList<>();
        for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
            mPageViewArray.add(null);
        }
    }

    private void destroyPageViewArray() {
        // Each loaded view is detached from the scroll view before being released.
        for (View pageView : mPageViewArray) {
            if (pageView != null) {
                mScrollView.removeView(pageView);
            }
            release(pageView);
        }
        mPageViewArray.clear();
        mPageViewArray = null;
    }

    private void loadPageAtIndex(int pageIndex) {
        // Window bounds clamped to the list. Example: cacheCount 1, page 0 gives pages 0 to 1;
        // page 5 of 6 gives 4 to 5.
        int minPage = pageIndex-Math.min(pageIndex, mCacheCount);
        int maxPage = Math.min(pageIndex+mCacheCount, mPageViewArray.size()-1);
        // Every slot is checked: missing pages inside the window are loaded and loaded pages
        // outside it are unloaded.
        for (int currentPage = 0; currentPage < mPageViewArray.size(); currentPage++) {
            View pageView = mPageViewArray.get(currentPage);
            if (currentPage >= minPage && currentPage <= maxPage) {
                if (pageView == null) {
                    loadViewForPageAtIndex(currentPage);
                }
            } else {
                if (pageView != null) {
                    unloadViewForPageAtIndex(currentPage);
                }
            }
        }
        mLastLoadedPage = pageIndex;
    }

    private boolean needsToLoadPageAtIndex(int pageIndex) {
        // The same page never counts as needing a load.
        if (mLastLoadedPage != pageIndex) {
            float pageWidth = mPageSize.width + mPageSpacing;
            float diff = Math.abs(mScrollView.getContentOffset().x-mLastLoadedPage*pageWidth);
            // The window is reloaded only after the offset moves more than cacheCount slot widths
            // plus 5 from the last loaded page. Example: slot width 300, cacheCount 1 needs more than
            // 305. With the no-page value the difference is huge, so the first scroll after
            // reloadData always loads.
            if (diff > mCacheCount*pageWidth+5) {
                return true;
            }
        }
        return false;
    }

    private void loadViewForPageAtIndex(int pageIndex) {
        // Placed at the same slot frame that layoutPageViews uses; the delegate is told only after
        // the view is stored.
        View pageView = mDataSource.pageScrollViewGetViewForPageAtIndex(this, pageIndex);
        float x = (mPageSize.width + mPageSpacing) * pageIndex + mPageSpacing / 2;
        float y = 0;
        float w = mPageSize.width;
        float h = mPageSize.height;
        setFrame(pageView, new Rect(x, y, w, h));
        mScrollView.addView(pageView);
        mPageViewArray.set(pageIndex, pageView);
        if (mDelegate != null) {
            mDelegate.pageScrollViewDidLoadPageAtIndex(this, pageIndex);
        }
    }

    private void unloadViewForPageAtIndex(int pageIndex) {
        View pageView = mPageViewArray.get(pageIndex);
        // The delegate is told while the view is still attached and stored.
        if (mDelegate != null) {
            mDelegate.pageScrollViewWillUnloadPageAtIndex(this, pageIndex);
        }
        mScrollView.removeView(pageView);
        release(pageView);
        mPageViewArray.set(pageIndex, null);
    }

    private void cacheNeighborsOfCurrentPage() {
        // Clears the flag first so scrollToPageAtIndex does not load the window a second time.
        mWaitToCache = false;
        loadPageAtIndex(mCurrentPage);
    }

    private void didMoveToPageAnimated(boolean animated) {
        if (mDelegate != null) {
            mDelegate.pageScrollViewDidMoveToPageAtIndex(this, mCurrentPage, animated);
        }
    }

    private void scrollToPageAtIndex(int pageIndex, boolean animated) {
        // Offset is the slot start. Example: page 2 with a slot width of 320 gives x = 640.
        float x = (mPageSize.width + mPageSpacing) * pageIndex;
        float y = 0;
        mScrollView.setContentOffset(new Point(x, y), animated);
        if (animated) {
            // A settled scroll whose delayed caching has not run yet gets its window loaded before
            // the new animation begins.
            if (mWaitToCache) {
                loadPageAtIndex(mCurrentPage);
            }
            if (mDelegate != null) {
                mDelegate.pageScrollViewWillBeginAnimation(this);
            }
        }
    }

    private int getPageIndexFromScrollOffset() {
        float ratio = mScrollView.getContentOffset().x/(mPageSize.width + mPageSpacing);
        // Rounds to the nearest slot: ratio 1.6 gives 2 and 1.4 gives 1. Offsets past the last
        // slot are clamped; with no pages the result is -1.
        int pageIndex = (int)(0.5f + ratio);
        if (pageIndex >= mPageViewArray.size()) {
            pageIndex = mPageViewArray.size()-1;
        }
        return pageIndex;
    }

    //------------------------------------------------------------------------------
    // ### 콜백 메소드
    //------------------------------------------------------------------------------
    @Override
    public void scrollViewDidScroll(BKScrollViewBase scrollView) {
        // Skips one callback after a resize, then unlocks.
        if (!mLockLoadingPage) {
            mCurrentPage = getPageIndexFromScrollOffset();
            if (needsToLoadPageAtIndex(mCurrentPage)) {
                loadPageAtIndex(mCurrentPage);
            }
        }
        mLockLoadingPage = false;
    }

    @Override
    public View getViewForZoomingInScrollView(BKScrollViewBase scrollView) {
        // No view is returned, so the pages cannot be zoomed.
        return null;
    }

    @Override
    public void scrollViewWillBeginZooming(BKScrollViewBase scrollView, View targetView) {
    }

    @Override
    public void scrollViewDidZoom(BKScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewDidEndZooming(BKScrollViewBase scrollView, View targetView, float scale) {
    }

    @Override
    public void scrollViewWillBeginDragging(BKScrollViewBase scrollView) {
        mScrolling = true;
        if (mDelegate != null) {
            mDelegate.pageScrollViewWillBeginDragging(this);
        }
    }

    @Override
    public void scrollViewDidEndDragging(BKScrollViewBase scrollView, boolean willDecelerate) {
        if (mDelegate != null) {
            mDelegate.pageScrollViewDidEndDragging(this);
        }
    }

    @Override
    public void scrollViewWillBeginDeceleration(BKScrollViewBase scrollView) {
        // Deceleration that starts at either end of the content marks an edge hit.
        if (mScrollView.reachesToTop() || mScrollView.reachesToBottom()) {
            mReachesToEndOfScroll = true;
        }
        if (mDelegate != null) {
            mDelegate.pageScrollViewWillBeginAnimation(this);
        }
    }

    @Override
    public void scrollViewDidEndDecelerating(BKScrollViewBase scrollView) {
        if (mReachesToEndOfScroll) {
            // An edge hit on the last page reports its end; an edge hit on any other page is
            // reported as the start of the first page.
            if (reachesLastPage()) {
                if (mDelegate != null) {
                    mDelegate.pageScrollViewDidReachEndOfLastPage(this);
                }
            } else {
                if (mDelegate != null) {
                    mDelegate.pageScrollViewDidReachBeginOfFirstPage(this);
                }
            }
            mReachesToEndOfScroll = false;
        }
        // Order: end of animation, then the page move, then delayed caching of the neighbours.
        mScrolling = false;
        if (mDelegate != null) {
            mDelegate.pageScrollViewDidEndAnimation(this);
        }
        if (mDelegate != null) {
            mDelegate.pageScrollViewDidMoveToPageAtIndex(this, mCurrentPage, true);
        }
        mWaitToCache = true;
        // Caching waits 300 ms; mWaitToCache lets an animated scroll in that gap load first.
        BaseKit.performBlockAfterDelay(300, new Runnable() {
            @Override
            public void run() {
                cacheNeighborsOfCurrentPage();
            }
        });
    }

    @Override
    public void scrollViewDidEndScrollingAnimation(BKScrollViewBase scrollView) {
        // A programmatic scroll animation ends with the same sequence as a settled drag, without
        // the edge check.
        mScrolling = false;
        if (mDelegate != null) {
            mDelegate.pageScrollViewDidEndAnimation(this);
        }
        if (mDelegate != null) {
            mDelegate.pageScrollViewDidMoveToPageAtIndex(this, mCurrentPage, true);
        }
        mWaitToCache = true;
        BaseKit.performBlockAfterDelay(300, new Runnable() {
            @Override
            public void run() {
                cacheNeighborsOfCurrentPage();
            }
        });
    }

    //------------------------------------------------------------------------------
    // ### 자원 관리
    //------------------------------------------------------------------------------
    @Override
    public void release() {
        super.release();
        // Detaches from the inner scroll view so no more callbacks arrive here.
        mScrollView.setDelegate(null);
    }

}
