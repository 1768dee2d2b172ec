/*
 * Shows a cycling banner of pages supplied by a DataSource inside a paging BKScrollView, and can
 * advance to the next page on a timer. reloadData reads the page count and builds a list of slots
 * whose views are loaded lazily. The current slot is laid out in the middle of a strip three pages
 * wide, with its left and right neighbours beside it for the SLIDE style. Page changes come from
 * the rotation Handler, from swipes in the fading and NONE styles, and from scroll-end callbacks
 * in SLIDE; each path updates mCurrentPage and notifies the Delegate. A pending rotation is
 * cancelled on user interaction and rescheduled afterwards while rotation is on.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import java.util.ArrayList;

import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class BKBannerView extends BKView implements BKScrollView.Delegate {

    //================================================
    //  BKBannerTransitionStyle
    //------------------------------------------------

    public static enum BKBannerTransitionStyle {
        NONE,
        SLIDE,
        DISSOLVE,
        CROSS_DISSOLVE,
    }


    //================================================
    //  Delegate Interface
    //------------------------------------------------

    public static interface DataSource {
        int getNumberOfPagesInBannerView(BKBannerView bannerView);
        View bannerViewGetViewForPageAtIndex(BKBannerView bannerView, int index);
    }

    public static interface Delegate {
        void bannerViewDidLoadPageAtIndex(BKBannerView bannerView, int index);
        void bannerViewDidAppearPageAtIndex(BKBannerView bannerView, int index);
        void bannerViewWillUnloadPageAtIndex(BKBannerView bannerView, int index);
    }


    //================================================
    //  Fields
    //------------------------------------------------

    //  internal
    protected BKScrollView mScrollView;
    /**
     * Index into mPageViewArray, not a data-source page; the page shown is this value modulo
     * mNumberOfPages. It starts at Integer.MAX_VALUE - 1, and reloadData resets it to that value;
     * setCurrentPage is what sets it to a slot index.
     */
    protected int mCurrentPage;
    /**
     * One slot per page, or four slots when there are two pages. A slot stays null until its view
     * is first loaded and keeps that view until reloadData discards the list.
     */
    protected ArrayList<View> mPageViewArray;
    protected int mNumberOfPages;
    /**
     * True while timed rotation is on; the page-change paths check it so they reschedule only when
     * rotation is on.
     */
    protected boolean mIsRotating;
    /**
     * Created in initAttributes, so it is bound to the Looper of the thread that runs that method.
     */
    private Handler mRotateHandler;
    /**
     * Set when the user starts dragging and cleared when the scroll settles; timed SLIDE scrolls
     * do not set it.
     */
    private boolean mScrolling;
    private DataSource mDataSource;
    private Delegate mDelegate;

    /**
     * Seconds between timed rotations; scheduleToRotate multiplies this by 1000 to get the Handler
     * delay.
     */
    private float mRotateInterval;
    private BKBannerTransitionStyle mTransitionStyle;
    /**
     * Seconds for a fade, converted to whole milliseconds, so the default 0.3 becomes 300.
     */
    private float mDuration;


    //================================================
    //  Initialization
    //------------------------------------------------

    public BKBannerView(Context context) {
        super(context);
    }

    public BKBannerView(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * Sets the defaults: a 7-second rotation interval, 0.3-second fades and the SLIDE style. The
     * background color 0 is fully transparent.
     */
    protected void initAttributes() {
        super.initAttributes();

        mCurrentPage = Integer.MAX_VALUE - 1;
        mRotateInterval = 7.0f;
        mDuration = 0.3f;
        mTransitionStyle = BKBannerTransitionStyle.SLIDE;
        mRotateHandler = new Handler();

        setBackgroundColor(0);
    }

    protected void initSubviews() {
        super.initSubviews();

        mScrollView = new BKScrollView(getContext(), getBounds());
        // flexible width and height
        mScrollView.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
        // This view becomes the scroll view's delegate here, so scroll-end callbacks reach it even
        // before setDelegate is ever called.
        mScrollView.setDelegate(this);
        mScrollView.setPagingEnabled(true);
        mScrollView.setBounces(false);
        mScrollView.setShowsHorizontalScrollIndicator(false);
        mScrollView.setShowsVerticalScrollIndicator(false);
        mScrollView.setScrollsToTop(false);
        addView(mScrollView);

        initSwipeRecognizer();
    }

    private void initSwipeRecognizer() {
        SwipeGestureRecognizer leftSwipe = new SwipeGestureRecognizer();
        SwipeGestureRecognizer rightSwipe = new SwipeGestureRecognizer();

        leftSwipe.setDirection(SwipeGestureRecognizer.SwipeGestureDirection.LEFT);
        rightSwipe.setDirection(SwipeGestureRecognizer.SwipeGestureDirection.RIGHT);

        // Both recognizers name the same public method as a string, and that method tells the
        // direction apart. The string must stay in step with the method's name.
        leftSwipe.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
        rightSwipe.addTargetWithAction(this, "didSwipeWithGestureRecognizer");

        mScrollView.addGestureRecognizer(leftSwipe);
        mScrollView.addGestureRecognizer(rightSwipe);
    }


    //================================================
    //  Properties
    //------------------------------------------------

    public void setDataSource(DataSource dataSource) {
        mDataSource = dataSource;
    }

    public DataSource getDataSource() {
        return mDataSource;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
        // With a null delegate this view also detaches itself from the scroll view. The scroll-end
        // handling, which moves mCurrentPage after a SLIDE drag or timed slide, then stops until a
        // non-null delegate is set again.
        if (delegate != null) {
            mScrollView.setDelegate(this);
        } else {
            mScrollView.setDelegate(null);
        }
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void setTransitionStyle(BKBannerTransitionStyle transitionStyle) {
        // Transitions read the new style at once, but the scroll view's content size and drag
        // enabling follow it only after the next reloadData.
        mTransitionStyle = transitionStyle;
    }

    public BKBannerTransitionStyle getTransitionStyle() {
        return mTransitionStyle;
    }

    public void setRotateInterval(float rotateInterval) {
        mRotateInterval = rotateInterval;
    }

    public float getRotateInterval() {
        return mRotateInterval;
    }

    public void setDuration(float duration) {
        mDuration = duration;
    }

    public float getDuration() {
        return mDuration;
    }

    public boolean isScrolling() {
        return mScrolling;
    }


    //================================================
    //  Actions
    //------------------------------------------------

    public void reloadData() {
        // Requires a data source. The count is read first because buildPageViewArray sizes the
        // slots from it, and updateScrollView must follow the build because it checks the slot
        // count. Old views are unloaded first, so the delegate hears of each one before it is
        // removed.
        mNumberOfPages = mDataSource.getNumberOfPagesInBannerView(this);

        if (mPageViewArray != null) {
            destroyPageViewArray();
        }

        buildPageViewArray();
        updateScrollView();

        // reloadData itself loads no page view; setCurrentPage does.
        mCurrentPage = Integer.MAX_VALUE - 1;
    }

    public void setCurrentPage(int currentPage) {
        if (mPageViewArray != null) {
            // Ignored before the first reloadData and for values not below the page count. With
            // two pages, only slots 0 and 1 can be chosen here even though four slots exist.
            if (currentPage < mNumberOfPages) {
                mCurrentPage = currentPage;
                // A pending rotation is cancelled before the relayout and rescheduled after it, so
                // the full interval counts from the newly shown page.
                if (mIsRotating) {
                    cancelRotating();
                }
                loadCurrentPageAtCenter();
                didSetCurrentPage();
                if (mIsRotating) {
                    scheduleToRotate();
                }
            }
        }
    }

    public int getCurrentPage() {
        // Reduces the slot index to a page: with two pages in four slots, slot 3 reports page 1.
        return mCurrentPage % mNumberOfPages;
    }

    private void didSetCurrentPage() {
        if (mDelegate != null) {
            // Reports the data-source page number, whereas the load and unload callbacks report
            // slot indexes.
            mDelegate.bannerViewDidAppearPageAtIndex(this, mCurrentPage % mNumberOfPages);
        }
    }

    public int getNumberOfPages() {
        return mNumberOfPages;
    }

    /**
     * Takes a slot index and returns null for a slot not yet loaded or past the end. It needs the
     * slots that reloadData builds.
     */
    public View getViewForPageAtIndex(int index)
    {
        if (index < mPageViewArray.size()) {
            View view = mPageViewArray.get(index);
            if (view != null) {
                return view;
            }
        }

        return null;
    }

    public void startRotating() {
        if (mIsRotating == false) {
            // Needs reloadData first. With a single slot there is nothing to rotate to, so the
            // call is ignored and the flag stays false.
            if (mPageViewArray.size() > 1) {
                scheduleToRotate();
                mIsRotating = true;
            }
        }
    }

    public void stopRotating() {
        if (mIsRotating) {
            cancelRotating();
            // Cleared after cancelling, so later scroll and swipe handlers no longer reschedule.
            mIsRotating = false;
        }
    }

    public boolean isRotating() {
        return mIsRotating;
    }


    //================================================
    //  Helpers
    //------------------------------------------------

    private void buildPageViewArray() {
        // With two slots, the left and right neighbours of the centre would be the same slot, and
        // one view cannot sit in both frames. Four slots mapped to pages 0,1,0,1 give centre slot
        // 1 distinct neighbours in slots 0 and 2.
        int pageCount = (mNumberOfPages == 2) ? 4 : mNumberOfPages;

        mPageViewArray = new ArrayList<View>(pageCount);
        for (int i = 0; i < pageCount; i++) {
            // Filled with nulls so slots can be set by index and loaded lazily.
            mPageViewArray.add(null);
        }
    }

    private void destroyPageViewArray() {
        for (int i = 0; i < mPageViewArray.size(); i++) {
            View view = mPageViewArray.get(i);
            // Only loaded slots are unloaded, each with a delegate notice, before the list is
            // dropped.
            if (view != null) {
                unloadViewForPageAtIndex(i);
            }
        }
        mPageViewArray = null;
    }

    private void updateScrollView() {
        // For SLIDE the content is three widths wide, e.g. 960 for a 320-wide banner, starting at
        // offset 320 on the middle page, and dragging is allowed only with more than one slot.
        // Other styles keep one page of content with dragging off, so their changes come from
        // swipes and the timer.
        if (mTransitionStyle == BKBannerTransitionStyle.SLIDE) {
            mScrollView.setContentSize(new Size(getBounds().width * 3.0f, getBounds().height));
            mScrollView.setContentOffset(new Point(getBounds().width, 0.0f));
            mScrollView.setScrollEnabled(false);
            if (mPageViewArray.size() > 1) {
                mScrollView.setScrollEnabled(true);
            }
        } else {
            mScrollView.setContentSize(getBounds().size());
            mScrollView.setContentOffset(new Point(0.0f, 0.0f));
            mScrollView.setScrollEnabled(false);
        }
    }

    /**
     * Places the current slot at x = width and, for SLIDE, its neighbours at 0 and twice the
     * width. It then scrolls to the centre view's origin so that view is the one in view.
     */
    private void loadCurrentPageAtCenter() {
        View centerView = loadViewForPageAtIndex(mCurrentPage);

        BKView.setFrame(centerView, new Rect(getBounds().width, 0, getBounds().width, getBounds().height));
        mScrollView.bringChildToFront(centerView);

        if (mTransitionStyle == BKBannerTransitionStyle.SLIDE) {
            final View leftView = loadViewForPageAtIndex(getLeftPage());
            final View rightView = loadViewForPageAtIndex(getRightPage());

            BKView.setFrame(leftView, new Rect(0, 0, getBounds().width, getBounds().height));
            mScrollView.bringChildToFront(leftView);

            BKView.setFrame(rightView, new Rect(getBounds().width * 2, 0, getBounds().width, getBounds().height));
            mScrollView.bringChildToFront(rightView);
        }

        mScrollView.setContentOffset(BKView.getOrigin(centerView));
    }

    private View loadViewForPageAtIndex(int index) {
        // Asks the data source lazily for page index modulo page count, adds the view to the
        // scroll view and caches it in the slot. Needs a data source. The delegate is told the
        // slot index, which with two pages can be 2 or 3.
        View view = mPageViewArray.get(index);
        if (view == null) {
            view = mDataSource.bannerViewGetViewForPageAtIndex(this, index % mNumberOfPages);
            mScrollView.addView(view);
            mPageViewArray.set(index, view);
            if (mDelegate  != null) {
                mDelegate.bannerViewDidLoadPageAtIndex(this, index);
            }
        }

        return view;
    }

    private void unloadViewForPageAtIndex(int index) {
        View view = mPageViewArray.get(index);
        if (mDelegate != null) {
            // The delegate is notified while the slot still holds the view, so it can reach the
            // view through getViewForPageAtIndex.
            mDelegate.bannerViewWillUnloadPageAtIndex(this, index);
        }
        BKView.removeFromSuperview(view);
        mPageViewArray.set(index, null);
    }

    private int getLeftPage() {
        // Wraps around the slot list: slot 0's left neighbour is the last slot, e.g. 3 when there
        // are four slots.
        return ((mCurrentPage - 1) == -1) ? (mPageViewArray.size() - 1) : (mCurrentPage - 1);
    }

    private int getRightPage() {
        // Wraps to slot 0 past the last slot: with four slots, slot 3's right neighbour is 0.
        return ((mCurrentPage + 1) >= mPageViewArray.size()) ? 0 : (mCurrentPage + 1);
    }


    //================================================
    //  Rotating Helpers
    //------------------------------------------------

    public void rotatePage() {
        // SLIDE only starts an animated scroll, and its next rotation is scheduled by
        // scrollViewDidEndScroll. The other styles reschedule right after starting their change,
        // so the interval counts from the start of the fade.
        if (mTransitionStyle == BKBannerTransitionStyle.SLIDE) {
            slideToRightPage();
        } else if (mTransitionStyle == BKBannerTransitionStyle.DISSOLVE) {
            dissolveToRightPage();
            scheduleToRotate();
        } else if (mTransitionStyle == BKBannerTransitionStyle.CROSS_DISSOLVE) {
            crossDissolveToRightPage();
            scheduleToRotate();
        } else if (mTransitionStyle == BKBannerTransitionStyle.NONE) {
            showRightPage();
            scheduleToRotate();
        }
    }

    private void slideToLeftPage() {
        mScrollView.setContentOffset(new Point(0.0f, 0.0f), true);
    }

    private void slideToRightPage() {
        // Scrolls to the right-hand page of the strip at two widths; the scroll-end handling then
        // moves mCurrentPage and re-centres the strip.
        mScrollView.setContentOffset(new Point(getBounds().width * 2.0f, 0.0f), true);
    }

    /**
     * The incoming left view is sized to the scroll view's bounds, made transparent, brought in
     * front of the current view and faded in over mDuration. The current page changes only in the
     * completion handler, after the fade.
     */
    private void dissolveToLeftPage()
    {
        final View currentView = loadViewForPageAtIndex(mCurrentPage);
        final View leftView = loadViewForPageAtIndex(getLeftPage());

        BKView.setAlpha(currentView, 1.0f);
        BKView.setFrame(leftView, mScrollView.getBounds());
        BKView.setAlpha(leftView, 0.0f);
        mScrollView.bringChildToFront(leftView);

        BKAnimator.animateWithDuration((int)(mDuration * 1000.0f),
                new Runnable()
                {
                    public void run()
                    {
                        BKView.setAlpha(leftView, 1.0f);
                    }
                }, new BKAnimator.AnimationHandler() {
                    public void onComplete() {
                        mCurrentPage = getLeftPage();
                        didSetCurrentPage();
                    }
                });
    }

    /**
     * Mirror of dissolveToLeftPage toward the right neighbour; the outgoing view stays opaque
     * underneath, so only the incoming view fades.
     */
    private void dissolveToRightPage()
    {
        final View currentView = loadViewForPageAtIndex(mCurrentPage);
        final View rightView = loadViewForPageAtIndex(getRightPage());

        BKView.setAlpha(currentView, 1.0f);
        BKView.setFrame(rightView, mScrollView.getBounds());
        BKView.setAlpha(rightView, 0.0f);
        mScrollView.bringChildToFront(rightView);

        BKAnimator.animateWithDuration((int)(mDuration * 1000.0f),
                new Runnable()
                {
                    public void run()
                    {
                        BKView.setAlpha(rightView, 1.0f);
                    }
                }, new BKAnimator.AnimationHandler() {
                    public void onComplete() {
                        mCurrentPage = getRightPage();
                        didSetCurrentPage();
                    }
                });
    }

    /**
     * Like dissolveToLeftPage, but the outgoing view fades to transparent while the incoming one
     * fades in.
     */
    private void crossDissolveToLeftPage()
    {
        final View currentView = loadViewForPageAtIndex(mCurrentPage);
        final View leftView = loadViewForPageAtIndex(getLeftPage());

        BKView.setAlpha(currentView, 1.0f);
        BKView.setFrame(leftView, mScrollView.getBounds());
        BKView.setAlpha(leftView, 0.0f);
        mScrollView.bringChildToFront(leftView);

        BKAnimator.animateWithDuration((int)(mDuration * 1000.0f),
                new Runnable()
                {
                    public void run()
                    {
                        BKView.setAlpha(currentView, 0.0f);
                        BKView.setAlpha(leftView, 1.0f);
                    }
                }, new BKAnimator.AnimationHandler() {
                    public void onComplete() {
                        mCurrentPage = getLeftPage();
                        didSetCurrentPage();
                    }
                });
    }

    /**
     * Mirror of crossDissolveToLeftPage toward the right neighbour.
     */
    private void crossDissolveToRightPage()
    {
        final View currentView = loadViewForPageAtIndex(mCurrentPage);
        final View rightView = loadViewForPageAtIndex(getRightPage());

        BKView.setAlpha(currentView, 1.0f);
        BKView.setFrame(rightView, mScrollView.getBounds());
        BKView.setAlpha(rightView, 0.0f);
        mScrollView.bringChildToFront(rightView);

        BKAnimator.animateWithDuration((int)(mDuration * 1000.0f),
                new Runnable()
                {
                    public void run()
                    {
                        BKView.setAlpha(currentView, 0.0f);
                        BKView.setAlpha(rightView, 1.0f);
                    }
                }, new BKAnimator.AnimationHandler() {
                    public void onComplete() {
                        mCurrentPage = getRightPage();
                        didSetCurrentPage();
                    }
                });
    }

    /**
     * Switches with no animation: the neighbour takes the centre frame on top of the current view
     * and becomes current at once.
     */
    private void showLeftPage()
    {
        View leftView = loadViewForPageAtIndex(getLeftPage());

        BKView.setFrame(leftView,
                new Rect(getBounds().width, 0, getBounds().width, getBounds().height));
        mScrollView.bringChildToFront(leftView);

        mCurrentPage = getLeftPage();
        didSetCurrentPage();
    }

    /**
     * Mirror of showLeftPage toward the right neighbour.
     */
    private void showRightPage()
    {
        View rightView = loadViewForPageAtIndex(getRightPage());

        BKView.setFrame(rightView,
                new Rect(getBounds().width, 0, getBounds().width, getBounds().height));
        mScrollView.bringChildToFront(rightView);

        mCurrentPage = getRightPage();
        didSetCurrentPage();
    }


    //================================================
    //  Action Scheduler
    //------------------------------------------------

    private void scheduleToRotate() {
        // Each call posts one runnable; the default interval 7.0 gives a 7000 ms delay.
        mRotateHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                rotatePage();
            }
        }, (long)(mRotateInterval * 1000.0f));
    }

    private void cancelRotating() {
        // Removes every pending post on this private Handler, which holds only rotation runnables.
        mRotateHandler.removeCallbacksAndMessages(null);
    }


    //================================================
    //  Gesture Recognizer Action
    //------------------------------------------------

    public void didSwipeWithGestureRecognizer(GestureRecognizer recognizer) {
        // Expects one of the swipe recognizers added in initSwipeRecognizer.
        SwipeGestureRecognizer swipeRecognizer = (SwipeGestureRecognizer)recognizer;
        // A pending rotation is cancelled first and, for each handled swipe, rescheduled so the
        // interval restarts from the new page.
        if (mIsRotating) {
            cancelRotating();
        }
        // Swiping left brings in the right neighbour, and swiping right the left one. SLIDE has no
        // branch here, since its page changes arrive through the scroll-end callbacks.
        if (mTransitionStyle == BKBannerTransitionStyle.DISSOLVE) {
            if (swipeRecognizer.getDirection() == SwipeGestureRecognizer.SwipeGestureDirection.LEFT) {
                dissolveToRightPage();
                if (mIsRotating) {
                    scheduleToRotate();
                }
            } else if (swipeRecognizer.getDirection() == SwipeGestureRecognizer.SwipeGestureDirection.RIGHT) {
                dissolveToLeftPage();
                if (mIsRotating) {
                    scheduleToRotate();
                }
            }
        } else if (mTransitionStyle == BKBannerTransitionStyle.CROSS_DISSOLVE) {
            if (swipeRecognizer.getDirection() == SwipeGestureRecognizer.SwipeGestureDirection.LEFT) {
                crossDissolveToRightPage();
                if (mIsRotating) {
                    scheduleToRotate();
                }
            } else if (swipeRecognizer.getDirection() == SwipeGestureRecognizer.SwipeGestureDirection.RIGHT) {
                crossDissolveToLeftPage();
                if (mIsRotating) {
                    scheduleToRotate();
                }
            }
        } else if (mTransitionStyle == BKBannerTransitionStyle.NONE) {
            if (swipeRecognizer.getDirection() == SwipeGestureRecognizer.SwipeGestureDirection.LEFT) {
                showRightPage();
                if (mIsRotating) {
                    scheduleToRotate();
                }
            } else if (swipeRecognizer.getDirection() == SwipeGestureRecognizer.SwipeGestureDirection.RIGHT) {
                showLeftPage();
                if (mIsRotating) {
                    scheduleToRotate();
                }
            }
        }
    }


    //================================================
    //  Scroll View Delegate Interface
    //------------------------------------------------

    public void scrollViewDidScroll(BKScrollViewBase scrollView) {
    }

    public void scrollViewWillBeginDragging(BKScrollViewBase scrollView) {
        // Keeps a timed rotation from firing mid-drag; scrollViewDidEndScroll schedules it again.
        if (mIsRotating) {
            cancelRotating();
        }
        mScrolling = true;
    }

    public void scrollViewDidEndDragging(BKScrollViewBase scrollView, boolean decelerate) {
        // Without deceleration the drag has already settled; otherwise settling waits for
        // scrollViewDidEndDecelerating.
        if (decelerate == false) {
            scrollViewDidEndScroll(scrollView);
        }
    }

    public void scrollViewWillBeginDeceleration(BKScrollViewBase scrollView) {
    }

    public void scrollViewDidEndDecelerating(BKScrollViewBase scrollView) {
        scrollViewDidEndScroll(scrollView);
    }

    public void scrollViewDidEndScrollingAnimation(BKScrollViewBase scrollView) {
        scrollViewDidEndScroll(scrollView);
    }

    private void scrollViewDidEndScroll(BKScrollViewBase scrollView) {
        // An offset below half a width counts as a move to the left page, and one above one and a
        // half widths as a move to the right. With width 320, offset 0 picks the left page, 640
        // the right, and 320 keeps the current one.
        if (scrollView.getContentOffset().x < getBounds().width * 0.5) {
            mCurrentPage = getLeftPage();
        }
        if (scrollView.getContentOffset().x > getBounds().width * 1.5) {
            mCurrentPage = getRightPage();
        }
        // Loading views needs the data source, so the relayout and the appear notice are skipped
        // without one. The relayout scrolls back to the centre so the next drag again finds a
        // neighbour on each side.
        if (mDataSource != null) {
            loadCurrentPageAtCenter();
            didSetCurrentPage();
        }
        if (mIsRotating) {
            // SLIDE rotation gets its next step scheduled here, since rotatePage does not
            // reschedule for that style.
            scheduleToRotate();
        }
        mScrolling = false;
    }

    public View getViewForZoomingInScrollView(BKScrollViewBase scrollView)
    {
        return null;
    }

    public void scrollViewWillBeginZooming(BKScrollViewBase scrollView, View view) {
    }

    public void scrollViewDidZoom(BKScrollViewBase scrollView) {
    }

    public void scrollViewDidEndZooming(BKScrollViewBase scrollView, View view, float scale) {
    }


    //================================================
    //  Ending Management
    //------------------------------------------------

    public void release() {
        super.release();

        // Stopping rotation removes the pending runnable, so no timed rotatePage runs after
        // release; detaching the delegate ends scroll callbacks into this view.
        stopRotating();
        mScrollView.setDelegate(null);
    }

}
