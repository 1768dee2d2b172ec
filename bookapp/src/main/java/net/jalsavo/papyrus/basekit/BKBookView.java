/*
 * Shows a book as a row or column of pages supplied by a data source, keeping page views loaded
 * only in a window around the current page and pooling the views it unloads for reuse. SLIDE and
 * SCROLL place pages at their own offsets inside a paging scroll view and work out the current
 * page from the scroll offset, while the other turn effects place pages at the origin and swap
 * them by hiding and showing. Swipes, taps near the edges and scroll callbacks all end up in
 * setCurrentPage or moveToPageAtIndex, which update mCurrentPage, call loadPageAtIndex and report
 * moves to the delegate. Two-sided mode pairs each even index with the next page as a spread, and
 * reverse direction mirrors horizontal offsets. reloadData must run after the data source is set
 * and before any page is shown, since it sizes the page slots and caches the side count.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import net.jalsavo.papyrus.PapyrusPageView;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

/**
 * <p>BKBookView はページの配列を扱うビューです。</p>
 */
public class BKBookView extends BKView
    implements BKScrollView.Delegate, GestureRecognizer.Delegate 
{
    /**
     * Modes as handled here: SLIDE and SCROLL put pages in the paging scroll view, and SCROLL also
     * switches to a vertical layout. CURL leaves loaded pages without a parent. DISSOLVE and NONE
     * put pages in the content view and swap them by hiding and showing, and an animated DISSOLVE
     * adds a 300 ms fade.
     */
    public enum BKPageTurnEffect {
        SLIDE,
        CURL,
        DISSOLVE,
        SCROLL,
        NONE
    };
    
    /**
     * BKBookViewDelegate
     * <p>delegate メソッドを定義します。</p>
     */
    public interface Delegate {
        /**
         * Fired after an animated move has been started and when a scroll begins to decelerate;
         * bookViewDidEndAnimation follows when a scroll settles.
         */
        public void bookViewWillBeginAnimation(BKBookView bookView);    
        public void bookViewDidEndAnimation(BKBookView bookView);

        /**
         * Passed straight through from the scroll view's drag callbacks.
         */
        public void bookViewWillBeginDragging(BKBookView bookView);
        public void bookViewDidEndDragging(BKBookView bookView);
        
        /**
         * Reported with mCurrentPage once a move settles: when a scroll animation or deceleration
         * ends, 300 ms after an animated dissolve or none move, or 10 ms after a non-animated
         * setCurrentPage.
         */
        public void bookViewDidMoveToPageAtIndex(BKBookView bookView, int pageIndex, boolean animated);
        /**
         * Sent instead of moving when a turn is asked for past either end; for horizontal moves
         * the choice between the two depends on mReverseDirection.
         */
        public void bookViewDidReachEndOfLastPage(BKBookView bookView);
        public void bookViewDidReachBeginOfFirstPage(BKBookView bookView);
        
        /**
         * Called after a page view has been fetched from the data source, framed and stored in its
         * slot; it pairs with bookViewDidUnloadPageAtIndex as the load window moves.
         */
        public void bookViewDidLoadPageAtIndex(BKBookView bookView, int pageIndex);
        public void bookViewDidUnloadPageAtIndex(BKBookView bookView, int pageIndex);
        
        /**
         * Only taps in the middle 40% of the view along the turn axis reach this; taps in the
         * outer 30% bands turn pages instead.
         */
        public void bookViewDidTapWithGestureRecognizer(BKBookView bookView, GestureRecognizer tapRecognizer);
    }

    /**
     * BKBookViewDataSource
     * <p>DataSource メソッドを定義します。</p>
     */
    public interface DataSource {
        
        /**
         * Called for each index that enters the load window; the result is stored in the page slot
         * and cast to BKBookPageView wherever it is read back.
         */
        public PapyrusPageView bookViewGetViewForPageAtIndex(BKBookView bookView, int pageIndex);
        public BKBookPageView bookViewGetEmptyPageViewForBookView(BKBookView bookView);
        
        public int getNumberOfPagesInBookView(BKBookView bookView);
        /**
         * A result of 2 turns on two-sided spreads; it is read through isTwoSided in reloadData,
         * so a change takes effect only after a reload.
         */
        public int getNumberOfSidesInBookView(BKBookView bookView);
    }

    private DataSource mDataSource;
    /**
     * One slot per page, sized by reloadData; a slot is null while its page is unloaded, and the
     * null checks throughout treat that as not loaded.
     */
    protected ArrayList<PapyrusPageView> mPageViewArray;
    /**
     * Pool of unloaded views, created on the first enqueue and emptied by flushReusablePageViews.
     */
    protected ArrayList<BKBookPageView> mReusablePageViewArray;
    
    /**
     * Index at the start of the visible spread; setCurrentPage rounds odd two-sided requests down
     * to it.
     */
    protected int mCurrentPage;
    /**
     * Center of the most recent load window; needsToLoadPageAtIndex measures scroll distance from
     * this page's offset.
     */
    protected int mLastLoadedPage;
    /**
     * Raised on content or view size changes so that the next scrollViewDidScroll skips
     * recomputing the page; that callback clears it again.
     */
    protected boolean mLockLoadingPage;
    /**
     * True between the end of a scroll and the delayed cacheNeighborsOfCurrentPage; an animated
     * move made in that gap loads the window at once.
     */
    protected boolean mWaitToCache;
    /**
     * Raised when deceleration starts at either scroll edge, and used and cleared in
     * scrollViewDidEndDecelerating.
     */
    protected boolean mReachesToEndOfScroll;

    protected BKScrollView mScrollView;
    private BKView mContentView;
    private Delegate mDelegate;
    
    private boolean mSkimmingMode;
    private boolean mReverseDirection;
    /**
     * Cached from the data source in reloadData; it halves the page width and makes navigation
     * step by two.
     */
    private boolean mTwoSided;
    /**
     * Pages, or spreads in two-sided mode, kept loaded on each side of the current one;
     * loadPageAtIndex widens this per mode.
     */
    private int mCacheCount;
    private BKPageTurnEffect mTurnEffect;
    private boolean mVerticalDirection;
    /**
     * Stored and compared only; a change rebuilds the page view controller hook and shows the
     * current page again.
     */
    private boolean mNeedsBackside;

    public BKBookView(Context context, AttributeSet attrs,int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public BKBookView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKBookView(Context context) {
        super(context);
    }
    
    public BKBookView(Context context, Rect frame) {
        super(context, frame);
    }
    
    /**
     * Defaults are left-to-right SLIDE with one neighbor cached on each side; mPageViewArray
     * starts empty so size and layout code can run before reloadData.
     */
    protected void initAttributes() {
        super.initAttributes();
        
        // 2147483646 はページが未選択であることを表す
        mCurrentPage = BaseKit.NotFound;
        mReverseDirection = false;
        mTurnEffect = BKPageTurnEffect.SLIDE;
        mVerticalDirection = false;
        mCacheCount = 1;
        
        mPageViewArray = new ArrayList<PapyrusPageView>();
    }
    
    /**
     * Builds a transparent content view that fills the bounds, with the paging scroll view inside
     * it reporting back through this class's scroll delegate methods. In dissolve and none modes
     * the content view also holds the pages directly.
     */
    protected void initSubviews() {
        super.initSubviews();

        mContentView = new BKView(getContext(), getBounds());
        mContentView.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
        mContentView.setBackgroundColor(Color.TRANSPARENT);
        addView(mContentView);        
        
        mScrollView =  new BKScrollView(getContext(), mContentView.getBounds());
        mScrollView.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
        mScrollView.setBackgroundColor(Color.TRANSPARENT);
        mScrollView.setDelegate(this);
        mScrollView.setPagingEnabled(true);
        mScrollView.setShowsHorizontalScrollIndicator(false);
        mScrollView.setShowsVerticalScrollIndicator(true);
        mContentView.addView(mScrollView);
    
        initSwipeRecognizer();
        initTapRecognizer();
    }

    /**
     * Four recognizers, one per direction, share a single action; didSwipeWithGestureRecognizer
     * tells them apart with getDirection.
     */
    protected void initSwipeRecognizer() {

        SwipeGestureRecognizer leftRecognizer = new SwipeGestureRecognizer();
        SwipeGestureRecognizer rightRecognizer = new SwipeGestureRecognizer();
        SwipeGestureRecognizer upRecognizer = new SwipeGestureRecognizer();
        SwipeGestureRecognizer downRecognizer = new SwipeGestureRecognizer();
        
        leftRecognizer.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
        rightRecognizer.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
        upRecognizer.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
        downRecognizer.addTargetWithAction(this, "didSwipeWithGestureRecognizer");

        leftRecognizer.setDirection(SwipeGestureRecognizer.SwipeGestureDirection.LEFT);
        rightRecognizer.setDirection(SwipeGestureRecognizer.SwipeGestureDirection.RIGHT);
        upRecognizer.setDirection(SwipeGestureRecognizer.SwipeGestureDirection.UP);
        downRecognizer.setDirection(SwipeGestureRecognizer.SwipeGestureDirection.DOWN);
        
        addGestureRecognizer(leftRecognizer);
        addGestureRecognizer(rightRecognizer);
        addGestureRecognizer(upRecognizer);
        addGestureRecognizer(downRecognizer);
    }

    /**
     * This view is also the tap recognizer's delegate, so gestureRecognizerShouldReceiveTouch is
     * consulted for it.
     */
    protected void initTapRecognizer() {
        TapGestureRecognizer tapRecognizer = new TapGestureRecognizer();

        tapRecognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
        tapRecognizer.setDelegate(this);
        
        addGestureRecognizer(tapRecognizer);
    }

    /**
     * The content size is recomputed before the frames because getScrollOffsetForPageAtIndex
     * divides the content width by the page width to count slots.
     */
    protected void layoutSubviews() {
        super.layoutSubviews();
        
        updateContentSize();
        layoutPageViews();
    }

    /**
     * The content holds one page slot per page along the turn axis. For a horizontal two-sided
     * book with an odd count a blank slot is added: 5 pages at 400 px give 2000 + 400 = 2400.
     * Vertical rows hold a spread each: 5 two-sided pages 600 px high give 600 × (5/2 = 2) + 600 =
     * 1800. An empty book gets a 0×0 content size.
     */
    protected void updateContentSize() {
        Size contentSize = new Size(0,0);
        
        if (mPageViewArray.size() > 0) {
            Size pageSize = getPageSize();

            if (!mVerticalDirection) {
                contentSize.width = pageSize.width * mPageViewArray.size();
                contentSize.height = pageSize.height;
                if (mTwoSided == true && mPageViewArray.size() % 2 == 1) {
                    contentSize.width += pageSize.width;
                }
            } else {
                contentSize.width = pageSize.width;
                contentSize.height = pageSize.height*(mPageViewArray.size() / (mTwoSided ? 2 : 1));
                if (mTwoSided == true && mPageViewArray.size() % 2 == 1) {
                    contentSize.height += pageSize.height;
                }
            }
            
            // The lock makes the next scrollViewDidScroll skip page recomputation, so an offset
            // shift caused by the new size is not taken for a page turn.
            mLockLoadingPage = true;
        }

        mScrollView.setContentSize(contentSize);
    }

    /**
     * Frames only the loaded pages. In horizontal slide or scroll each page sits at its own scroll
     * offset; in vertical mode two pages share a row, with the recto page in the right half. Other
     * effects place every page at the origin, shifting recto pages right by one page width.
     */
    protected void layoutPageViews() {
        Size pageSize = getPageSize();
        for (int i = 0; i < mPageViewArray.size(); i++) {
            BKBookPageView pageView = (BKBookPageView)mPageViewArray.get(i);
            if (pageView != null) {
                float x = 0, y = 0, w = 0, h = 0;
                if (mTurnEffect == BKPageTurnEffect.SLIDE || mTurnEffect == BKPageTurnEffect.SCROLL) {
                    if (! mVerticalDirection) {
                        x = getScrollOffsetForPageAtIndex(i);
                        y = 0;
                        w = pageSize.width;
                        h = pageSize.height;
                    } else {
                        x = mTwoSided && isRectoPage(i) ? pageSize.width : 0;
                        y = getScrollOffsetForPageAtIndex(i);
                        w = pageSize.width;
                        h = pageSize.height;
                    }
                } else {
                    x = mTwoSided && isRectoPage(i) ? pageSize.width : 0;
                    y = 0;
                    w = pageSize.width;
                    h = pageSize.height;
                }
                
                pageView.setFrame(new Rect(x, y, w, h));
            }
        }

        // Scrolls back to the current page without animation so the offset matches the new page
        // size; the +1 in reverse two-sided mode is the same one moveToPageAtIndex applies.
        if (mTurnEffect == BKPageTurnEffect.SLIDE || mTurnEffect == BKPageTurnEffect.SCROLL) {
            if (mCurrentPage != BaseKit.NotFound) {
                int index = mCurrentPage;
                if (mTwoSided && mReverseDirection) {
                    index = index + 1;
                }
                scrollToPageAtIndex(index, false);
            }
        }
    }

    /**
     * Marks the size change so that the next scrollViewDidScroll does not recompute the page.
     */
    protected void didChangeSize(Size previousSize) {
        super.didChangeSize(previousSize);
        mLockLoadingPage = true;
    }

    public void setDataSource(BKBookView.DataSource dataSource)
    {
        mDataSource = dataSource;
    }
    
    public BKBookView.DataSource getDataSource()
    {
        return mDataSource;
    }
    
    public void setDelegate(Delegate delegate)
    {
        mDelegate = delegate;
    }
    
    public Delegate getDelegate()
    {
        return mDelegate;
    }
    
    public void setReverseDirection(boolean reverseDirection)
    {
        mReverseDirection = reverseDirection;
    }
    
    public boolean isReverseDirection()
    {
        return mReverseDirection;
    }

    public void setVerticalDirection(boolean verticalDirection)
    {
        mVerticalDirection = verticalDirection;
    }

    public boolean isVerticalDirection()
    {
        return mVerticalDirection;
    }

    public View getContentView()
    {
        return mContentView;
    }
    
    public int getNumberOfPages()
    {
        return mPageViewArray.size();
    }

    public void setCurrentPage(int currentPage)
    {
        this.setCurrentPage(currentPage, false);
    }
    
    public int getCurrentPage()
    {
        return mCurrentPage;
    }
    
    /**
     * Bounds of 800×600 give a 400×600 page in two-sided mode; single-sided pages fill the bounds.
     */
    protected Size getPageSize() {
        Size pageSize = getBounds().size();
        if (mTwoSided) {
            pageSize.width = pageSize.width / 2;
        }
        return pageSize;
    }
    
    /**
     * Leaving skimming mode reloads the full cache window around the current page. Entering it
     * unloads nothing until the next load, which then keeps only the current page or spread.
     */
    public void setSkimmingMode(boolean skimmingMode)
    {
        if (mSkimmingMode != skimmingMode) {
            mSkimmingMode = skimmingMode;
            if (mSkimmingMode == false) {
                if (mCurrentPage != BaseKit.NotFound) {
                    loadPageAtIndex(mCurrentPage);
                }
            }
        }
    }

    public boolean isSkimmingMode()
    {
        return mSkimmingMode;
    }
    
    /**
     * Toggles scrolling together with each recognizer returned by getGestureRecognizers, the tap
     * one included, so while disabled taps are not forwarded to the delegate either.
     */
    public void setTurnEnabled(boolean turnEnabled)
    {
        mScrollView.setScrollEnabled(turnEnabled);
        if (turnEnabled) {
            enableGestureRecognizer();
        } else {
            disableGestureRecognizer();
        }
        
    }
    
    public boolean isTurnEnabled()
    {
        return mScrollView.isScrollEnabled();
    }
    
    /**
     * SCROLL forces the vertical layout and every other effect the horizontal one. Pages move into
     * the container for the new mode only when the effect actually changes. After that the current
     * page is shown again without animation, so that visibility and offset fit the new mode.
     */
    public void setTurnEffect(BKPageTurnEffect turnEffect)
    {
        BKPageTurnEffect previousTurnEffect = mTurnEffect;
        
        mTurnEffect = turnEffect;
        mVerticalDirection = mTurnEffect == BKPageTurnEffect.SCROLL;
        
        if (mTurnEffect == BKPageTurnEffect.SLIDE || mTurnEffect == BKPageTurnEffect.SCROLL) {
            if (previousTurnEffect != mTurnEffect) {
                // Switching between SLIDE and SCROLL also counts as a change, since the axis flips
                // and both the content size and the frames depend on it.
                addPageViewsToView(mScrollView);
                setPageViewsVisible(true);
                updateContentSize();
                layoutPageViews();
            }
            mScrollView.setHidden(false);
        } else if (mTurnEffect == BKPageTurnEffect.CURL) {
            if (previousTurnEffect != BKPageTurnEffect.CURL) {
                removePageViewsFromSuperView();
                setPageViewsVisible(true);
                layoutPageViews();
            }
            mScrollView.setHidden(true);
        } else {
            if (previousTurnEffect != mTurnEffect) {
                // In dissolve and none the pages stay hidden in the content view until
                // showPageAtIndex reveals the current spread.
                addPageViewsToView(mContentView);
                setPageViewsVisible(false);
                layoutPageViews();
            }
            mScrollView.setVisibility(BKView.GONE);
        }

        if (mCurrentPage != BaseKit.NotFound) {
            moveToPageAtIndex(mCurrentPage, false);
        }
    }
    
    public void setNeedsBackside(boolean needsBackside)
    {
        if (mNeedsBackside != needsBackside) {
            mNeedsBackside = needsBackside;
            buildPageViewController();
            if (mCurrentPage != BaseKit.NotFound) {
                moveToPageAtIndex(mCurrentPage, false);
            }
        }
    }
    
    public boolean needsBackside()
    {
        return mNeedsBackside;
    }
    
    /**
     * Releases every loaded view instead of pooling it, reads the side count, and sizes a slot
     * array filled with nulls from the page count. Nothing is loaded afterwards; setCurrentPage
     * shows the first page. The data source must be set first, because isTwoSided and
     * buildPageViewArray query it.
     */
    public void reloadData()
    {
        // Build pages
        if (mPageViewArray != null) {
            destroyPageViewArray();
        }
        
        mTwoSided = isTwoSided();
        buildPageViewArray();
        buildPageViewController();

        // Layout pages
        updateContentSize();
        
        mCurrentPage  = BaseKit.NotFound;
        // Resetting this makes the next needsToLoadPageAtIndex check report true.
        mLastLoadedPage = BaseKit.NotFound;
    }
    
    
    /**
     * Indices at or past the page count are ignored, and in two-sided mode odd indices round down
     * to the start of their spread, so 5 becomes 4. A non-animated call sets the page and loads
     * its window directly, even if it is already current, then reports the move 10 ms later. An
     * animated call leaves these steps to moveToPageAtIndex and the scroll-end callbacks.
     */
    public void setCurrentPage(int currentPage, boolean animated)
    {
        if (mPageViewArray == null || currentPage >= mPageViewArray.size()) {
            return;
        }

        if (mTwoSided) {
            if (currentPage % 2 == 1) {
                currentPage--;
            }
        }
        
        if (currentPage != mCurrentPage) {
            moveToPageAtIndex(currentPage, animated);
        }
        
        if (animated == false) {
            mCurrentPage = currentPage;
            loadPageAtIndex(mCurrentPage);
            
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didMoveToPageAnimated(false);
                }
            });     
        }
    }
    
    /**
     * Compares with the first index of the final spread, so 4 for either 5 or 6 two-sided pages.
     */
    public boolean reachesLastPage()
    {
        return mCurrentPage == getLastPage();
    }
    
    /**
     * Gives null for an unloaded page or for an index at or beyond the count.
     */
    public BKBookPageView getPageViewAtIndex(int index)
    {
        if (index < mPageViewArray.size()) {
            BKBookPageView pageView = (BKBookPageView)mPageViewArray.get(index);
            if (pageView != null) {
                return pageView;            
            }
        }
        return null;
    }
    
    public void enqueueReusablePageView(BKBookPageView pageView)
    {
        if (mReusablePageViewArray == null) {
            mReusablePageViewArray = new ArrayList<BKBookPageView>();
        }
        mReusablePageViewArray.add(pageView);
    }
    
    /**
     * Returns the first pooled view that allows reuse and has a matching identifier, and removes
     * it from the pool; if it is still attached it is first detached and released. Resetting
     * pageView after each miss is what makes a scan without a match return null.
     */
    public BKBookPageView dequeueReusablePageViewWithIdentifier(String identifier)
    {
        BKBookPageView pageView = null;

        int count = 0;
        if (mReusablePageViewArray != null) {
            count = mReusablePageViewArray.size();
            
            for (int i = 0; i < count; i++) {
                pageView = mReusablePageViewArray.get(i);
                if (pageView.avoidsReusing() == false) {
                    if (pageView.getReuseIdentifier().equals(identifier)) {
                        if (pageView.getParent() != null) {
                            pageView.removeFromSuperview();
                            pageView.release();
                        }
                        mReusablePageViewArray.remove(i);
                        break;
                    }
                }
                pageView = null;
            }
        }
        
        return pageView;
    }
    
    /**
     * Empties the pool without calling release on the pooled views.
     */
    public void flushReusablePageViews()
    {
        if (mReusablePageViewArray != null) {
            mReusablePageViewArray.clear();
        }
    }
    
    /**
     * Left means backward normally and forward in reverse direction; at the boundary the matching
     * end callback fires instead of a move.
     */
    public void moveToLeftPageAnimated(boolean animated)
    {
        if (hasMorePagesInLeftSide() == false) {
            if (mReverseDirection == true) {
                if (mDelegate != null) {
                    mDelegate.bookViewDidReachEndOfLastPage(this);
                }
            } else {
                if (mDelegate != null) {
                    mDelegate.bookViewDidReachBeginOfFirstPage(this);
                }
            }
        } else {
            setCurrentPage(getLeftPage(), animated);
        }
    }
    
    public void moveToRightPageAnimated(boolean animated)
    {
        if (hasMorePagesInRightSide() == false) {
            if (mReverseDirection == true) {
                if (mDelegate != null) {
                    mDelegate.bookViewDidReachBeginOfFirstPage(this);
                }
            } else {
                if (mDelegate != null) {
                    mDelegate.bookViewDidReachEndOfLastPage(this);
                }
            }
        } else {
            setCurrentPage(getRightPage(), animated);
        }
    }

    public void moveToUpperPageAnimated(boolean animated)
    {
        if (hasMorePagesInUpperSide() == false) {
            if (mDelegate != null) {
                mDelegate.bookViewDidReachBeginOfFirstPage(this);
            }
        } else {
            setCurrentPage(getUpperPage(), animated);
        }
    }
    
    public void moveToLowerPageAnimated(boolean animated)
    {
        if (hasMorePagesInLowerSide() == false) {
            if (mDelegate != null) {
                mDelegate.bookViewDidReachEndOfLastPage(this);
            }
        } else {
            setCurrentPage(getLowerPage(), animated);
        }
    }

    protected void enableGestureRecognizer()
    {
        for (GestureRecognizer gestureRecognizer : this.getGestureRecognizers()) {
            gestureRecognizer.setEnabled(true);
        }
    }
    
    protected void disableGestureRecognizer()
    {
        for (GestureRecognizer gestureRecognizer : this.getGestureRecognizers()) {
            gestureRecognizer.setEnabled(false);            
        }
    }
    
    /**
     * Only loaded pages are added; empty slots are skipped and get attached later by
     * loadViewForPageAtIndex.
     */
    protected void addPageViewsToView(BKView view)
    {
        for (BKBookPageView pageView : mPageViewArray) {
            if (pageView != null) {
                view.addView(pageView);
            }
        }
    }
    
    protected void removePageViewsFromSuperView()
    {
        for (BKBookPageView pageView : mPageViewArray) {
            if (pageView != null) {
                pageView.removeFromSuperview();
            }
        }
    }
    
    /**
     * The hidden flag and alpha are set together because showViewForPageAtIndex and
     * hideViewForPageAtIndex set both.
     */
    protected void setPageViewsVisible(boolean visible)
    {
        for (BKBookPageView pageView : mPageViewArray) {
            if (pageView != null) {
                pageView.setHidden(!visible);
                pageView.setAlpha(visible ? 1.0f : 0.0f);
            }
        }
    }
    
    /**
     * Asks the data source on every call; the rest of the class uses the value cached in
     * mTwoSided.
     */
    public boolean isTwoSided() {
        return (mDataSource.getNumberOfSidesInBookView(this) == 2);
    }
    
    /**
     * Steps one page, or one spread in two-sided mode, and reverse direction swaps the sign; from
     * page 4 in a two-sided book read left to right, left is 2 and right is 6.
     */
    protected int getLeftPage()
    {
        return mReverseDirection ? mCurrentPage+(mTwoSided ? 2 : 1) : mCurrentPage-(mTwoSided ? 2 : 1);
    }
    
    protected int getRightPage()
    {
        return mReverseDirection ? mCurrentPage-(mTwoSided ? 2 : 1) : mCurrentPage+(mTwoSided ? 2 : 1);
    }

    /**
     * Always steps back by one; in two-sided mode setCurrentPage rounds the odd result down, so 4
     * goes to 3 and then to 2.
     */
    protected int getUpperPage()
    {
        return mCurrentPage-1;
    }
    
    protected int getLowerPage()
    {
        return mCurrentPage+(mTwoSided ? 2 : 1);
    }
    
    /**
     * Index where the final page or spread starts: size - 1 single-sided, while two-sided
     * subtracts 1 for an odd count and 2 for an even one, so 5 and 6 pages both give 4.
     */
    protected int getLastPage()
    {
        return mPageViewArray.size()-(mTwoSided ? 2 - mPageViewArray.size() % 2 : 1);
    }

    /**
     * In reverse direction the left side holds the later pages, so the limit is the last spread
     * instead of index 0.
     */
    protected boolean hasMorePagesInLeftSide()
    {
        boolean result = true;
        
        if (mReverseDirection == true) {
            if (mCurrentPage >= getLastPage()) {
                result = false;
            }
        } else {
            if (mCurrentPage <= 0) {
                result = false;
            }
        }
        
        return result;
    }
    
    protected boolean hasMorePagesInRightSide()
    {
        boolean result = true;
        
        if (mReverseDirection == true) {
            if (mCurrentPage <= 0) {
                result = false;
            }
        } else {
            if (mCurrentPage >= getLastPage()) {
                result = false;
            }
        }
        
        return result;
    }

    /**
     * Vertical checks ignore direction, so upper always leads toward index 0.
     */
    protected boolean hasMorePagesInUpperSide()
    {
        return (mCurrentPage > 0);
    }

    protected boolean hasMorePagesInLowerSide()
    {
        return (mCurrentPage < getLastPage());
    }
    
    /**
     * Recto pages go in the right half of a spread: odd indices normally and even ones in reverse
     * direction. Reading left to right, page 4 is on the left and 5 on the right.
     */
    protected boolean isRectoPage(int pageIndex)
    {
        boolean result = true;
        
        if (mReverseDirection) {
            if (pageIndex % 2 != 0) {
                result = false;
            }            
        } else {
            if (pageIndex % 2 != 1) {
                result = false;
            }            
        }
        
        return result;
    }
    
    /**
     * Slots start as null and pages are created lazily by loadPageAtIndex.
     */
    protected void buildPageViewArray()
    {
        int count = mDataSource.getNumberOfPagesInBookView(this);
        
        mPageViewArray = new ArrayList<PapyrusPageView>(count);
        for (int i = 0; i < count; i++) {
            mPageViewArray.add(null);
        }            
    }
    
    /**
     * Loaded views are detached and released here instead of pooled, and the array stays null
     * until buildPageViewArray replaces it.
     */
    protected void destroyPageViewArray()
    {
        for (BKBookPageView pageView : mPageViewArray) {
            if (pageView != null) {
                pageView.removeFromSuperview();
                pageView.release();
            }
        }
        mPageViewArray = null;
    }
    
    /**
     * In slide or scroll mode the page is reached by scrolling: scrollToPageAtIndex sets
     * mCurrentPage and later scroll callbacks do the loading, unless an animated move comes while
     * a cache load is pending, which loads the new window at once. Curl and the other effects load
     * and show the spread directly. The will-begin-animation callback fires only after the move
     * has been started.
     */
    protected void moveToPageAtIndex(int pageIndex, boolean animated)
    {
        if (mTurnEffect == BKPageTurnEffect.SLIDE || mTurnEffect == BKPageTurnEffect.SCROLL) {
            int index = pageIndex;
            // The reverse two-sided layout puts the higher page of a spread in the left slot, so
            // the viewport must line up with pageIndex + 1. With 6 slots of 400 px, page 2 is in
            // slot 3 and page 3 in slot 2, so scrolling to page 3 gives offset 800, showing page 3
            // on the left and page 2 on the right.
            if (mTwoSided && mReverseDirection) {
                index = index + 1;
            }
            scrollToPageAtIndex(index, animated);
            
            if (animated) {
                if (mWaitToCache) {
                    loadPageAtIndex(mCurrentPage);
                }
            }
        } else if (mTurnEffect == BKPageTurnEffect.CURL) {
            loadPageAtIndex(pageIndex);
            showPageAtIndex(pageIndex, false);
            mCurrentPage = pageIndex;
        } else {
            // The outgoing spread is hidden, or starts fading in dissolve, before the new one is
            // shown, so that showViewForPageAtIndex can insert the new page under it.
            if (mCurrentPage != BaseKit.NotFound) {
                hidePageAtIndex(mCurrentPage, animated);
            }
            loadPageAtIndex(pageIndex);
            showPageAtIndex(pageIndex, animated);
            mCurrentPage = pageIndex;
            if (animated) {
                // Reports the move after 300 ms, the length of the dissolve fade in
                // hideViewForPageAtIndex.
                BaseKit.performBlockAfterDelay(300, new Runnable() {
                    @Override
                    public void run() {
                        didMoveToPageAnimated(animated);
                    }
                });     
            }
        }

        if (animated == true) {
            if (mDelegate != null) {
                mDelegate.bookViewWillBeginAnimation(this);
            }
        }
    }
    
    /**
     * Loads every page inside a window around pageIndex and unloads every loaded page outside it.
     * Single-sided slide keeps pageIndex ± mCacheCount. Two-sided mode uses 2·mCacheCount back and
     * 2·mCacheCount + 1 forward, so with mCacheCount 1 and page 4 the window is 2..7, which is
     * three spreads. Skimming mode keeps only the current page or spread.
     */
    protected void loadPageAtIndex(int pageIndex)
    {
        int backwardCacheCount = mCacheCount;
        int forwardCacheCount = mCacheCount;
        int start = pageIndex;
        int end = pageIndex;
        
        if (mSkimmingMode == true) {
            backwardCacheCount = 0;
            forwardCacheCount = 0;
            if (mTwoSided == true && pageIndex+1 < mPageViewArray.size()) {
                end += 1;
            }
        } else {
            if (mTwoSided == true) {
                backwardCacheCount = mCacheCount * 2;
                forwardCacheCount = mCacheCount * 2 + 1;
            }

            // Curl widens the window by one in each direction, and two-sided curl by another 2
            // back and 1 forward, so with mCacheCount 1 the window reaches 5 back and 5 forward.
            if (mTurnEffect == BKPageTurnEffect.CURL) {
                backwardCacheCount += 1;
                forwardCacheCount += 1;
                if (mTwoSided == true) {
                    backwardCacheCount += 2;
                    forwardCacheCount += 1;
                }
            }
            
            // The start is held at 0 and the end at the last index; page 1 with a back count of 2
            // gives start 0.
            start -= Math.min(pageIndex , backwardCacheCount);
            end = Math.min(pageIndex + forwardCacheCount, mPageViewArray.size()-1);
        }

        for (int i = 0; i < mPageViewArray.size(); i++) {
            BKBookPageView pageView = (BKBookPageView)mPageViewArray.get(i);
            if (i >= start && i <= end) {
                if (pageView == null) {
                    loadViewForPageAtIndex(i);
                }
            } else {
                if (pageView != null) {
                    unloadViewForPageAtIndex(i);
                }
            }
        }
        
        // Becomes the reference point for needsToLoadPageAtIndex.
        mLastLoadedPage = pageIndex;
    }

    protected boolean needsToLoadPageAtIndex(int pageIndex)
    {
        boolean result = false;
        
        if (mLastLoadedPage != pageIndex) {            
            // Reload only once the view has scrolled more than the cache window away from the last
            // loaded page, plus 5 px of slack. With a 400 px page, mCacheCount 1 and two sides,
            // the limit is 800, so reloading starts past 805 px. The distance is measured from
            // the scroll offset of mLastLoadedPage, mirrored for reverse direction. While
            // mLastLoadedPage still holds the "no page" value 2147483646, the distance is huge, so
            // the next check always loads.
            if (!mVerticalDirection) {
                float before = getScrollOffsetForPageAtIndex(mLastLoadedPage + (mTwoSided && mReverseDirection ? 1 : 0));
                float offset = Math.abs(mScrollView.getContentOffset().x - before);
                float limit = (mCacheCount * getPageSize().width) * (mTwoSided ? 2 : 1);
                if (offset > limit+5) {
                    result = true;
                }
                
            } else {
                // Vertical rows hold one spread, so the distance is counted in rows: two-sided
                // page 4 with 600 px rows sits at 1200, and a reload needs an offset more than 605
                // px from there.
                float before = mLastLoadedPage/(mTwoSided ? 2 : 1) * getPageSize().height;
                float offset = Math.abs(mScrollView.getContentOffset().y - before);
                float limit = mCacheCount * getPageSize().height;
                if (offset > limit+5) {
                    result = true;
                }
            }
        }
        
        return result;
    }
    
    /**
     * In two-sided mode the facing page is shown too, unless pageIndex is the last page of an odd
     * count.
     */
    protected void showPageAtIndex(int pageIndex, boolean animated)
    {
        showViewForPageAtIndex(pageIndex, animated);
        
        if (mTwoSided == true && pageIndex+1 < mPageViewArray.size()) {
            showViewForPageAtIndex(pageIndex+1, animated);
        }
    }
    
    protected void hidePageAtIndex(int pageIndex, boolean animated)
    {
        hideViewForPageAtIndex(pageIndex, animated);
        
        if (mTwoSided == true && pageIndex+1 < mPageViewArray.size()) {
            hideViewForPageAtIndex(pageIndex+1, animated);
        }
    }
    
    /**
     * Frames the data source's view for the current effect. Slide and scroll attach it visible to
     * the scroll view, dissolve and none add it hidden to the content view, and curl leaves it
     * hidden with no parent. The slot is filled before updateViewForPageAtIndex and the load
     * callback so that both can find the view in mPageViewArray.
     */
    protected void loadViewForPageAtIndex(int pageIndex)
    {
        PapyrusPageView pageView = mDataSource.bookViewGetViewForPageAtIndex(this, pageIndex);
        
        Size pageSize = getPageSize();
        
        if (mTurnEffect == BKPageTurnEffect.SLIDE || mTurnEffect == BKPageTurnEffect.SCROLL) {
            float x = 0, y = 0, w = 0, h = 0;
            if (!mVerticalDirection) {
                x = getScrollOffsetForPageAtIndex(pageIndex);
                y = 0;
                w = pageSize.width;
                h = pageSize.height;
            } else {
                x = mTwoSided && isRectoPage(pageIndex) ? pageSize.width : 0;
                y = getScrollOffsetForPageAtIndex(pageIndex);
                w = pageSize.width;
                h = pageSize.height;
            }
            
            pageView.setFrame(new Rect(x, y, w, h));
            pageView.setHidden(false);
            pageView.setAlpha(1.0f);
            mScrollView.addView(pageView);
        } else {
            pageView.setFrame(new Rect(mTwoSided && isRectoPage(pageIndex) ? pageSize.width : 0, 0, pageSize.width, pageSize.height));
            pageView.setHidden(true);
            pageView.setAlpha(0.0f);
            if (mTurnEffect != BKPageTurnEffect.CURL) {
                mContentView.addView(pageView);
            }
        }
        
        mPageViewArray.set(pageIndex, pageView);
        updateViewForPageAtIndex(pageIndex);
        
        if (mDelegate != null) {
            mDelegate.bookViewDidLoadPageAtIndex(this, pageIndex);
        }
    }
    
    /**
     * The view is hidden, pooled, and its slot cleared, so a later loadPageAtIndex creates it
     * again through the data source.
     */
    protected void unloadViewForPageAtIndex(int pageIndex)
    {
        BKBookPageView pageView = (BKBookPageView)mPageViewArray.get(pageIndex);
        pageView.setHidden(true);
        // Pages that avoid reuse stay attached and are only hidden. They are still queued, but
        // dequeueReusablePageViewWithIdentifier never hands them out.
        if (pageView.avoidsReusing() == false) {
            pageView.removeFromSuperview();
            pageView.release();
        }
        enqueueReusablePageView(pageView);
        mPageViewArray.set(pageIndex, null);
        if (mDelegate != null) {
            mDelegate.bookViewDidUnloadPageAtIndex(this, pageIndex);
        }
    }
    
    /**
     * Empty here; it runs after each load, so an override runs once for each newly placed page.
     */
    protected void updateViewForPageAtIndex(int pageIndex)
    {
    }
        
    protected void showViewForPageAtIndex(int pageIndex, boolean animated)
    {
        BKBookPageView pageView = (BKBookPageView)mPageViewArray.get(pageIndex);
        pageView.setHidden(false);
        pageView.setAlpha(1.0f);
        
        // In an animated dissolve the incoming page is added at child position 0 of the content
        // view, before the outgoing page that is still fading in drawing order.
        if (animated == true && mTurnEffect == BKPageTurnEffect.DISSOLVE) {
            mContentView.addView(pageView, 0);
        }
    }
    
    protected void hideViewForPageAtIndex(int pageIndex, boolean animated)
    {
        final BKBookPageView pageView = (BKBookPageView)mPageViewArray.get(pageIndex);
        pageView.setHidden(true);
        pageView.setAlpha(0.0f);
        
        // For an animated dissolve the hide is undone and replaced by a 300 ms fade of alpha to 0.
        if (animated == true && mTurnEffect == BKPageTurnEffect.DISSOLVE) {
            pageView.setHidden(false);
            pageView.setAlpha(1.0f);
            BKAnimator.animateWithDuration(300, new Runnable() {
                @Override
                public void run() {
                    pageView.setAlpha(0.f);
                }
            });
        }
    }

    protected void didMoveToPageAnimated(boolean animated)
    {
        if (mDelegate != null) {
            mDelegate.bookViewDidMoveToPageAtIndex(this, mCurrentPage, animated);
        }
    }
    
    /**
     * Sets mCurrentPage as a side effect, undoing the +1 that moveToPageAtIndex adds in reverse
     * two-sided mode, so callers pass the index that fits the slot and the field keeps the spread
     * start.
     */
    protected void scrollToPageAtIndex(int pageIndex, boolean animated)
    {
        float x = 0, y = 0;
        if (!mVerticalDirection) {
            x = getScrollOffsetForPageAtIndex(pageIndex);
        } else {
            y = getScrollOffsetForPageAtIndex(pageIndex);
        }
        
        Point contentOffset = new Point(x, y);
        mScrollView.setContentOffset(contentOffset, animated);

        mCurrentPage = (mTwoSided && mReverseDirection) ? pageIndex-1 : pageIndex;
    }
    
    
    /**
     * Rounds the offset to the nearest slot: 850 px with 400 px pages gives (int)(2.125 + 0.5) =
     * 2. Reverse direction mirrors this by the slot count, so slot 2 of 6 becomes 3. In vertical
     * two-sided mode the row is doubled into the first page of its spread. Results past the last
     * page are clamped to it.
     */
    protected int getPageIndexFromScrollOffset() {
        int index = 0;
        
        if (!mVerticalDirection) {
            index = (int)(mScrollView.getContentOffset().x/getPageSize().width+0.5f);
            if (index >= mPageViewArray.size()) {
                index = mPageViewArray.size()-1;
            }
            int count = (int)(mScrollView.getContentSize().width/getPageSize().width);
            if (mReverseDirection) {
                index = count-index-1;
            }
        } else {
            index = (int)(mScrollView.getContentOffset().y/getPageSize().height+0.5f);
            if (mTwoSided) {
                index *= 2;
            }

            if (index >= mPageViewArray.size()) {
                index = mPageViewArray.size()-1;
            }
        }
        
        return index;
    }

    /**
     * Horizontal slots run by index from the left, or mirrored in reverse, where with 6 slots page
     * 0 lies at 5 × 400 = 2000. Vertical offsets go by row, so two-sided page 5 is row 2, at 2 ×
     * 600 = 1200. The horizontal slot count comes from the current content size, so
     * updateContentSize must already reflect the page count.
     */
    protected float getScrollOffsetForPageAtIndex(int pageIndex) {
        float offset = 0;
        
        if (! mVerticalDirection) {
            int count = (int)(mScrollView.getContentSize().width/getPageSize().width);
            int index = mReverseDirection ? count-pageIndex-1 : pageIndex;
            offset = getPageSize().width * index;
        } else {
            offset = getPageSize().height * (pageIndex/(mTwoSided ? 2 : 1));
        }
        
        return offset;
    }
    
    /**
     * Runs 300 ms after a scroll settles; mWaitToCache is cleared first, which tells
     * moveToPageAtIndex the pending load has happened.
     */
    protected void cacheNeighborsOfCurrentPage()
    {
        mWaitToCache = false;
        loadPageAtIndex(mCurrentPage);
    }
    
    /**
     * Empty here; called on reload and when the backside setting changes.
     */
    protected void buildPageViewController()
    {
    }

    protected int  spineLocationForPageViewController(){
        return 0;
    }

    //
    // GestureRecognizer.Delegate
    //

    @Override
    public boolean gestureRecognizerShouldReceiveTouch(GestureRecognizer gestureRecognizer, MotionEvent event) {
        // Lets the tap recognizer see every touch.
        return true;
    }

    //
    // Handle gestures
    //

    // SwipeGestureRecognizer のアクション (スワイプが認識されたときのイベント)
    public void didSwipeWithGestureRecognizer(GestureRecognizer gestureRecognizer) {
        SwipeGestureRecognizer swipeRecognizer = (SwipeGestureRecognizer)gestureRecognizer;
        if (swipeRecognizer.getDirection() == SwipeGestureRecognizer.SwipeGestureDirection.LEFT) {
            if (!mVerticalDirection) {
                moveToRightPageAnimated(true);
            }
        } else if (swipeRecognizer.getDirection() == SwipeGestureRecognizer.SwipeGestureDirection.RIGHT) {
            if (!mVerticalDirection) {
                moveToLeftPageAnimated(true);
            }
        } else if (swipeRecognizer.getDirection() == SwipeGestureRecognizer.SwipeGestureDirection.UP) {
            if (mVerticalDirection) {
                moveToLowerPageAnimated(true);
            }
        } else if (swipeRecognizer.getDirection() == SwipeGestureRecognizer.SwipeGestureDirection.DOWN) {
            if (mVerticalDirection) {
                moveToUpperPageAnimated(true);
            }
        }
    }

    /**
     * Taps in the outer bands turn the page and return; only taps between the bands reach the
     * delegate. At 800 px wide the threshold is 240, so x < 240 turns left, x > 560 turns right,
     * and 240 to 560 is forwarded.
     */
    public void didTapWithGestureRecognizer(GestureRecognizer gestureRecognizer) {
        TapGestureRecognizer tapRecognizer = (TapGestureRecognizer)gestureRecognizer;
        
        Point location = tapRecognizer.getLocationInView(this);
        
        if (!mVerticalDirection) {
            float leftLimit = getPageTurnThreshold(false);
            float rightLimit = getBounds().width - getPageTurnThreshold(false);
            
            if (location.x < leftLimit) {
                moveToLeftPageAnimated(true);
                return;
            } else if (location.x > rightLimit) {
                moveToRightPageAnimated(true);
                return;
            }
        } else {
            float upperLimit = getPageTurnThreshold(true);
            float lowerLimit = getBounds().height - getPageTurnThreshold(true);

            if (location.y < upperLimit) {
                moveToUpperPageAnimated(true);
                return;
            } else if (location.y > lowerLimit) {
                moveToLowerPageAnimated(true);
                return; 
            }
        }

        if (getDelegate() != null) {
            getDelegate().bookViewDidTapWithGestureRecognizer(this,gestureRecognizer);
        }
    }
    
    /**
     * 30% of the width, or of the height in vertical mode.
     */
    protected float getPageTurnThreshold(boolean vertical)
    {
        return vertical ? getBounds().height * 0.3f : getBounds().width * 0.3f;
    }

    //
    // scrollView Delegate
    //
    
    public void scrollViewDidScroll(BKScrollViewBase scrollView) {
        // While unlocked, the page is worked out from the offset on every scroll step, but pages
        // load only once needsToLoadPageAtIndex finds the view far enough from the last window.
        // The lock skips one call and is cleared either way.
        if (mLockLoadingPage  == false) {
            mCurrentPage = getPageIndexFromScrollOffset(); 
            // Only horizontal mode rounds here, since vertical two-sided indices are already
            // doubled in getPageIndexFromScrollOffset.
            if (!mVerticalDirection && mTwoSided && mCurrentPage%2 == 1) {
                mCurrentPage--;
            }
            
            if (needsToLoadPageAtIndex(mCurrentPage)) {
                loadPageAtIndex(mCurrentPage);
            }
        }
        mLockLoadingPage = false;
    }

    public void scrollViewWillBeginDragging(BKScrollViewBase scrollView) {
        if (mDelegate != null) {
            mDelegate.bookViewWillBeginDragging(this);
        }
    }

    public void scrollViewDidEndDragging(BKScrollViewBase scrollView, boolean decelerate) {
        if (mDelegate != null) {
            mDelegate.bookViewDidEndDragging(this);
        }
    }
    
    public void scrollViewWillBeginDeceleration(BKScrollViewBase scrollView)
    {
        // Remembers that deceleration began at a scroll edge so the end of deceleration can report
        // hitting an end.
        if (mScrollView.reachesToTop() || mScrollView.reachesToBottom()) {
            mReachesToEndOfScroll = true;            
        }
        
        if (mDelegate != null) {
            mDelegate.bookViewWillBeginAnimation(this);
        }
    }
    
    /**
     * After an edge deceleration, being on the last spread reports the end and any other page
     * reports the beginning. Then the move is reported, and the neighbor cache is scheduled 300 ms
     * later with mWaitToCache marking it pending.
     */
    public void scrollViewDidEndDecelerating(BKScrollViewBase scrollView) {
        if (mReachesToEndOfScroll) {
            if (reachesLastPage()) {
                if (mDelegate != null) {
                    mDelegate.bookViewDidReachEndOfLastPage(this);
                }
            } else {
                if (mDelegate != null) {
                    mDelegate.bookViewDidReachBeginOfFirstPage(this);
                }
            }            
            mReachesToEndOfScroll = false;
        }
        
        if (mDelegate != null) {            
            mDelegate.bookViewDidEndAnimation(this);
        }
        
        if (mDelegate != null) {
            mDelegate.bookViewDidMoveToPageAtIndex(this, mCurrentPage, true);
        }
        
        mWaitToCache = true;
        BaseKit.performBlockAfterDelay(300, new Runnable() {
            @Override
            public void run() {
                cacheNeighborsOfCurrentPage();                
            }
        });
    }

    /**
     * The same settling steps as after deceleration, without the edge check.
     */
    public void scrollViewDidEndScrollingAnimation(BKScrollViewBase scrollView) {
        if (mDelegate != null) {            
            mDelegate.bookViewDidEndAnimation(this);
        }
        
        if (mDelegate != null) {
            mDelegate.bookViewDidMoveToPageAtIndex(this, mCurrentPage, true);
        }
        
        mWaitToCache = true;
        BaseKit.performBlockAfterDelay(300, new Runnable() {
            @Override
            public void run() {
                cacheNeighborsOfCurrentPage();                
            }
        });
    }

    public View getViewForZoomingInScrollView(BKScrollViewBase scrollView){
        return null;
    }

    public void scrollViewDidZoom(BKScrollViewBase scrollView) {

    }

    public void scrollViewWillBeginZooming(BKScrollViewBase scrollView, View view) {

    }

    public void scrollViewDidEndZooming(BKScrollViewBase scrollView, View view, float scale) {

    }

    /**
     * Lets the visible page, then its facing page in two-sided mode, consume the back press before
     * falling back to the default handling.
     */
    @Override
    public boolean handleBackPressed() {
        BKBookPageView pageView = getPageViewAtIndex(mCurrentPage);
        if ((pageView != null && pageView.handleBackPressed() == true)) {
            return true;
        }
        if (mTwoSided) {
            BKBookPageView nextPageView = getPageViewAtIndex(mCurrentPage+1);
            if (nextPageView != null && nextPageView.handleBackPressed() == true) {
                return true;
            }
        }
        return super.handleBackPressed();
    }
    
    //
    // Others
    //
    
    public void release() {
        super.release();

        // Release pageViews
        for (BKBookPageView pageView : mPageViewArray) {
            if (pageView != null) {
                pageView.release();
            }
        }

        // Release reusablePageViews
        if (mReusablePageViewArray != null) {
            for (BKBookPageView pageView : mReusablePageViewArray) {
                pageView.release();
            }
        }
        
        mScrollView.setDelegate(null);
        mScrollView.release();
    }

}
