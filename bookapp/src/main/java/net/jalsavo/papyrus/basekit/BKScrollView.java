/*
 * A scrolling container that keeps a content size and offset, turns one-finger drags into scrollBy
 * calls and two-finger spreads into image zoom, and on release either flings with a Scroller or
 * snaps to page boundaries. onInterceptTouchEvent decides whether to take a gesture from its
 * children, and first asks any nested BKScrollView that registered itself on ACTION_DOWN.
 * onTouchEvent then moves the content, passing events to the next responder until a drag or zoom
 * begins. computeScroll runs the Scroller animation, clamps it to the content edges and copies the
 * scroll position into mContentOffset. That is the only place scrollViewDidScroll fires.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

/**
 * Also acts as a GestureRecognizer.Delegate, so a pinch recognizer can change mZoomScale through
 * didPinchWithGestureRecognizer, apart from the raw two-finger handling in the touch methods.
 */
public class BKScrollView extends BKView implements BKScrollViewBase, GestureRecognizer.Delegate {
    /**
     * Listener for the drag, deceleration, scroll-animation and zoom phases; every call site in
     * this class checks mDelegate for null first.
     */
    public interface Delegate {
        public void scrollViewDidScroll(BKScrollViewBase scrollView);

        public void scrollViewWillBeginDragging(BKScrollViewBase scrollView);

        public void scrollViewDidEndDragging(BKScrollViewBase scrollView, boolean decelerate);

        public void scrollViewWillBeginDeceleration(BKScrollViewBase scrollView);

        public void scrollViewDidEndDecelerating(BKScrollViewBase scrollView);

        public void scrollViewDidEndScrollingAnimation(BKScrollViewBase scrollView);

        public void scrollViewDidZoom(BKScrollViewBase scrollView);

        public View getViewForZoomingInScrollView(BKScrollViewBase scrollView);

        public void scrollViewWillBeginZooming(BKScrollViewBase scrollView, View view);

        public void scrollViewDidEndZooming(BKScrollViewBase scrollView, View view, float scale);
    }

    /**
     * Fling speed in dip per second that a paging release must exceed on an axis to move to the
     * next page instead of the nearest; configureView converts it to pixels.
     */
    private static final int SNAP_VELOCITY_DIP_PER_SECOND = 600;

    /**
     * Drives both free flings and fixed-target page snaps; computeScroll applies its position only
     * while mDecelerating is set.
     */
    private Scroller mScroller;
    /**
     * Obtained lazily by whichever touch method sees an event first, and recycled and nulled on up
     * or cancel so each gesture measures from scratch.
     */
    private VelocityTracker mVelocityTracker;

    private Size mContentSize;
    /**
     * Mirrors getScrollX/getScrollY but is updated only in computeScroll; getContentOffset hands
     * out this same object.
     */
    private Point mContentOffset;
    private boolean mDragging;
    private boolean mDecelerating;
    /**
     * Last touch position in this view's coordinates; movement deltas are measured from it.
     */
    private Point mLastPoint;
    /**
     * Distance between the two fingers at the previous step; the current distance divided by it
     * gives the per-step scale ratio.
     */
    private float mLastDistance;
    private int mTouchSlop;
    private int mMinimumVelocity;
    private int mMaximumVelocity;
    private int mSnapVelocity;
    private int mOverScrollDistance;

    private Delegate mDelegate;
    /**
     * Target of an animated offset request; computeScroll fires scrollViewDidEndScrollingAnimation
     * once the offset equals it, then clears it.
     */
    private Point mOffsetToScroll;

    private boolean mPagingEnabled;
    private boolean mZoomEnable;
    private float mMinimumZoomScale;
    private float mMaximumZoomScale;
    /**
     * Base that the pinch range checks and per-step zoom multiply against; the raw touch zoom
     * reads it but never writes it.
     */
    private float mZoomScale;
    private boolean mScrollEnabled;
    /**
     * Nearest nested BKScrollView that received ACTION_DOWN; it gets first claim on drags and
     * zooms, and is cleared on up or cancel.
     */
    private BKScrollView mInnerScrollView;
    private boolean mShowsHorizontalScrollIndicator;
    private boolean mShowsVerticalScrollIndicator;
    /**
     * True from ACTION_DOWN until a drag or zoom starts; while it is set, every event is also
     * handed to the next responder.
     */
    private boolean mShouldForwardTouch;
    private boolean mZooming;
    /**
     * Midpoint of the two fingers at the second ACTION_POINTER_DOWN, used as the zoom pivot.
     */
    private float[] mActionDownPointer;
    /**
     * Running product of every zoomTo scale, clamped to the zoom range, and passed to the first
     * BKImageView child.
     */
    private float mAccumulatedZoomScale; // for multi imageView support

    public BKScrollView(Context context) {
        super(context);
    }

    public BKScrollView(Context context, Rect frame) {
        super(context, frame);
    }

    public BKScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void configureView(ViewConfiguration configuration) {
        // Reads the device's slop and fling limits in pixels, so later comparisons with raw touch
        // deltas and velocities need no further scaling.
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
        // The cast applies after the multiply: a density of 2.625 gives 2.625 * 600 = 1575.
        mSnapVelocity = (int) (DisplayUtils.getDensity() * SNAP_VELOCITY_DIP_PER_SECOND);
        mOverScrollDistance = configuration.getScaledOverscrollDistance();
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();

        // A linear interpolator makes page snaps move at constant speed over the duration chosen
        // in smoothScrollTo.
        mScroller = new Scroller(getContext(), new LinearInterpolator());
        mContentSize = new Size(0, 0);
        mContentOffset = new Point(0, 0);
        mLastPoint = new Point(0, 0);
        mScrollEnabled = true;
        mZoomEnable = true;
        mMinimumZoomScale = 1.f;
        // With minimum and maximum both 1, shouldStartZooming passes only when the scale product
        // is exactly 1, so pinch zoom does nothing until a caller widens the range.
        mMaximumZoomScale = 1.f;
        mZoomScale = 1.f;
        mActionDownPointer = new float[2];
        mAccumulatedZoomScale = 1.f;

        initScrollBars();
        // Lets the view's own draw pass run so the scroll bars set up above can be painted.
        setWillNotDraw(false);
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();
    }

    public void setDelegate(BKScrollView.Delegate delegate) {
        mDelegate = delegate;
    }

    public BKScrollView.Delegate getDelegate() {
        return mDelegate;
    }

    /**
     * Floors the new size and, if either dimension shrank, jumps back to the origin so the offset
     * cannot sit past the new end. For example, shrinking the width from 1000 to 600 while at x
     * 500 scrolls to 0,0 even if the height grew.
     */
    public void setContentSize(Size contentSize) {
        float lastWidth = mContentSize.width;
        float lastHeight = mContentSize.height;
        mContentSize = contentSize.floor();
        if (mContentSize.width < lastWidth || mContentSize.height < lastHeight) {
            scrollTo(0, 0);
        }
    }

    public Size getContentSize() {
        return mContentSize;
    }

    /**
     * The scroll itself happens at once. Animated only records the target, so computeScroll can
     * report the end of the scrolling animation when the offset arrives there. Coordinates are
     * truncated to int.
     */
    public void setContentOffset(Point contentOffset, boolean animated) {
        if (animated) {
            mOffsetToScroll = new Point(contentOffset.x, contentOffset.y);
        }
        scrollTo((int) contentOffset.x, (int) contentOffset.y);
    }

    public void setContentOffset(Point contentOffset) {
        scrollTo((int) contentOffset.x, (int) contentOffset.y);
    }

    public Point getContentOffset() {
        return mContentOffset;
    }

    public void setScrollEnabled(boolean enabled) {
        mScrollEnabled = enabled;
    }

    public boolean isScrollEnabled() {
        return mScrollEnabled;
    }

    public void setPagingEnabled(boolean enabled) {
        mPagingEnabled = enabled;
    }

    public boolean isPagingEnabled() {
        return mPagingEnabled;
    }

    /**
     * Passing true does not show the bar straight away; enableScrollBars turns it on when a drag
     * starts and the content is wider than the view.
     */
    public void setShowsHorizontalScrollIndicator(boolean b) {
        mShowsHorizontalScrollIndicator = b;

        if (!mShowsHorizontalScrollIndicator) {
            setHorizontalScrollBarEnabled(false);
        }
    }

    public boolean showsHorizontalScrollIndicator() {
        return mShowsHorizontalScrollIndicator;
    }

    /**
     * As with the horizontal flag, true takes effect only through enableScrollBars at drag start.
     */
    public void setShowsVerticalScrollIndicator(boolean b) {
        mShowsVerticalScrollIndicator = b;

        if (!mShowsVerticalScrollIndicator) {
            setVerticalScrollBarEnabled(false);
        }
    }

    public boolean showsVerticalScrollIndicator() {
        return mShowsVerticalScrollIndicator;
    }

    public void setScrollsToTop(boolean b) {
    }

    public boolean scrollsToTop() {
        return false;
    }

    public void setBounces(boolean b) {
    }

    public boolean bounces() {
        return false;
    }

    public void setBouncesZoom(boolean b) {
    }

    public boolean bouncesZoom() {
        return false;
    }

    public void setAlwaysBounceHorizontal(boolean b) {
    }

    public boolean alwaysBounceHorizontal() {
        return false;
    }

    public void setAlwaysBounceVertical(boolean b) {
    }

    public boolean alwaysBounceVertical() {
        return false;
    }

    public boolean isDragging() {
        return mDragging;
    }

    public boolean isDecelerating() {
        return mDecelerating;
    }

    public void setMinimumZoomScale(float scale) {
        mMinimumZoomScale = scale;
    }

    public float getMinimumZoomScale() {
        return mMinimumZoomScale;
    }

    public void setMaximumZoomScale(float scale) {
        mMaximumZoomScale = scale;
    }

    public float getMaximumZoomScale() {
        return mMaximumZoomScale;
    }

    /**
     * Stores the value only: no clamping to the zoom range, no delegate call and no change to
     * child views.
     */
    public void setZoomScale(float zoomScale) {
        mZoomScale = zoomScale;
    }

    public float getZoomScale() {
        return mZoomScale;
    }

    /**
     * The animated path runs the plain setter inside a 300 ms BKAnimator block.
     */
    public void setZoomScale(final float zoomScale, boolean animated) {
        if (animated) {
            BKAnimator.animateWithDuration(300, new Runnable() {
                @Override
                public void run() {
                    setZoomScale(zoomScale);
                }
            });
        } else {
            setZoomScale(zoomScale);
        }
    }

    /**
     * Starts from the rect's origin. If the rect begins past the current offset but its far edge
     * lies beyond the visible edge, the offset moves only far enough to bring that edge into view.
     * Example: bounds width 400, offset 0, rect x 300 width 200 gives x = min(300, 500 - 400) =
     * 100.
     */
    public void scrollRectToVisible(Rect rect, boolean animated) {
        float x = rect.x;
        float y = rect.y;

        if (rect.x > mContentOffset.x && rect.x + rect.width > mContentOffset.x + getBounds().width) {
            x = Math.min(x, rect.x + rect.width - getBounds().width);
        }
        if (rect.y > mContentOffset.y && rect.y + rect.height > mContentOffset.y + getBounds().height) {
            y = Math.min(y, rect.y + rect.height - getBounds().height);
        }

        // Keeps the target within the last full viewport of content.
        x = Math.min(x, mContentSize.width - getBounds().width);
        y = Math.min(y, mContentSize.height - getBounds().height);

        // If the rect does not stick out past the far edge, x stays at rect.x. The rect's origin
        // then becomes the offset even if it was already on screen, unless the offset already
        // equals it.
        if (!mContentOffset.equals(new Point(x, y))) {
            if (animated) {
                mOffsetToScroll = new Point(x, y);
            }
            scrollTo((int) x, (int) y);
        }
    }

    /**
     * Tests the subview's frame against the visible rectangle, which starts at the content offset
     * and has the view's bounds size.
     */
    public boolean isSubviewVisible(View subview) {
        float x = mContentOffset.x;
        float y = mContentOffset.y;
        float w = getBounds().width;
        float h = getBounds().height;
        return BKView.getFrame(subview).intersects(new Rect(x, y, w, h));
    }

    /**
     * Needs both axes at or below 0, so a view scrolled only sideways does not count as at the
     * top.
     */
    public boolean reachesToTop() {
        return mContentOffset.y <= 0 && mContentOffset.x <= 0;
    }

    /**
     * True when either axis that actually scrolls has reached its far end. An axis whose content
     * fits the view never counts. Example: content height 2000, bounds 800, so y 1200 or more is
     * the bottom.
     */
    public boolean reachesToBottom() {
        float offsetY = mContentSize.height - getBounds().height;
        if (offsetY > 0 && mContentOffset.y >= offsetY) {
            return true;
        }

        float offsetX = mContentSize.width - getBounds().width;
        if (offsetX > 0 && mContentOffset.x >= offsetX) {
            return true;
        }

        return false;
    }

    /**
     * True when the offset is a whole multiple of the page size on a scrollable axis; offset 0
     * counts, so the origin is a page. Example: x 800 with width 400 gives exactly 2.0.
     */
    public boolean reachesToPage() {
        float offsetX = mContentOffset.x / getBounds().width;
        if (Math.floor(offsetX) == offsetX && getContentSize().width > getBounds().width) {
            return true;
        }

        float offsetY = mContentOffset.y / getBounds().height;
        if (Math.floor(offsetY) == offsetY && getContentSize().height > getBounds().height) {
            return true;
        }

        return false;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }

    /**
     * Returns true only on the ACTION_MOVE that starts a drag or zoom, which moves the rest of the
     * gesture to onTouchEvent. Every other event returns false so children keep receiving it.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        boolean handled = false;

        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // Registers with the nearest ancestor scroll view, so that view consults this one
                // before taking the gesture.
                BKScrollView scrollView = getParentScrollView();
                if (scrollView != null) {
                    scrollView.setInnerScrollView(this);
                }

                // A touch that lands during a fling counts as a drag already in progress; the
                // fling is then stopped.
                mDragging = !mScroller.isFinished();
                mDecelerating = mDragging;

                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }

                mLastPoint = BKView.getLocationInView(event, this);
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mZooming = false;
                // The parent's disallow flag is released only if this view had claimed the gesture
                // by dragging.
                if (mDragging && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                mInnerScrollView = null;
                // A drag that ends here is marked as decelerating.
                mDecelerating = mDragging;
                mDragging = false;
                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // The candidate scale is the accumulated zoom adjusted by this step's distance
                // ratio. Example: accumulated 1, fingers moving from 200 to 240 px apart gives 1 -
                // 1 + 1.2 = 1.2. The gesture is taken only if this view accepts that scale and no
                // inner view can.
                if (event.getPointerCount() == 2) {
                    float distance = (float) Math.sqrt(Math.pow(event.getX(0) - event.getX(1), 2.0)
                            + Math.pow(event.getY(0) - event.getY(1), 2.0));
                    float distanceScale = distance / mLastDistance;
                    if (mZoomEnable
                            && shouldStartZooming((mAccumulatedZoomScale - 1.f + distanceScale))
                            && (mInnerScrollView == null || !mInnerScrollView.canStartZooming((mAccumulatedZoomScale - 1.f + distanceScale)))) {
                        if (getParent() != null) {
                            getParent().requestDisallowInterceptTouchEvent(true);
                        }
                        mZooming = true;
                        // The baseline distance advances only when the zoom is taken.
                        mLastDistance = distance;
                        handled = true;
                    }
                } else {
                    // mLastPoint is not advanced unless a drag starts, so small moves add up until
                    // they pass the touch slop.
                    Point point = BKView.getLocationInView(event, this);
                    float distanceX = point.x - mLastPoint.x;
                    float distanceY = point.y - mLastPoint.y;
                    // The inner chain gets the first say. This view intercepts only when no nested
                    // scroll view could use the same delta.
                    if (mScrollEnabled && shouldStartDragging(distanceX, distanceY)
                            && (mInnerScrollView == null || !mInnerScrollView.canStartDragging(distanceX, distanceY))) {
                        if (getParent() != null) {
                            getParent().requestDisallowInterceptTouchEvent(true);
                        }
                        if (mDelegate != null) {
                            mDelegate.scrollViewWillBeginDragging(this);
                        }
                        enableScrollBars();
                        mDragging = true;
                        mDecelerating = false;
                        mLastPoint = point;
                        handled = true;
                    }
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    // Sets the baseline finger distance that later two-pointer moves divide by.
                    mLastDistance = (float) Math.sqrt(Math.pow(event.getX(0) - event.getX(1), 2.0)
                            + Math.pow(event.getY(0) - event.getY(1), 2.0));
                }
                break;

            default:
                break;
        }

        return handled;
    }

    /**
     * Claims ACTION_DOWN by returning true so the whole gesture is delivered here. Until a drag or
     * zoom locks in, each event is also passed to the next responder, so children can still see
     * taps.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        boolean handled = false;

        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // As in the intercept path, touching a running fling counts as dragging and stops
                // the fling.
                mDragging = !mScroller.isFinished();
                mDecelerating = mDragging;

                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                mLastPoint = BKView.getLocationInView(event, this);
                mShouldForwardTouch = true;
                handled = true;
                break;

            case MotionEvent.ACTION_UP:
                mZooming = false;
                // Velocities are in pixels per second, capped at the platform maximum. They are
                // negated below because a finger moving right or down lowers the offset.
                mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                float initialXVelocity = mVelocityTracker.getXVelocity();
                float initialYVelocity = mVelocityTracker.getYVelocity();
                if (mPagingEnabled) {
                    maybeSnapPage((int) (-initialXVelocity), (int) (-initialYVelocity));
                } else {
                    // Uses the sum of both axis speeds. Example: 30 and 40 against a minimum of 50
                    // gives 70, which starts a fling.
                    if ((Math.abs(initialXVelocity) + Math.abs(initialYVelocity) > mMinimumVelocity)) {
                        smoothScrollTo((int) (-initialXVelocity), (int) (-initialYVelocity));
                    }
                }

                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                mInnerScrollView = null;
                mDragging = false;
                // Reported on every release, even when no drag took place, always with decelerate
                // false.
                if (mDelegate != null) {
                    mDelegate.scrollViewDidEndDragging(this, false);
                }
                // Sets deceleration even when no fling started. computeScroll then finds the
                // Scroller finished and reports scrollViewDidEndDecelerating on its next pass.
                if (!mDecelerating) {
                    mDecelerating = true;
                    if (mDelegate != null) {
                        mDelegate.scrollViewWillBeginDeceleration(this);
                    }
                }
                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 2) {
                    float distance = (float) Math.sqrt(Math.pow(event.getX(0) - event.getX(1), 2.0)
                            + Math.pow(event.getY(0) - event.getY(1), 2.0));
                    float distanceScale = distance / mLastDistance;
                    // The first qualifying two-finger move cancels the child's touch, locks
                    // zooming and stops forwarding.
                    if (!mZooming
                            && mZoomEnable
                            && shouldStartZooming((mAccumulatedZoomScale - 1.f + distanceScale))) {
                        BKTouchResponder responder = getNextResponder();
                        if (responder != null) {
                            responder.cancelTouchEvent(event);
                        }
                        if (getParent() != null) {
                            getParent().requestDisallowInterceptTouchEvent(true);
                        }
                        mZooming = true;
                        mShouldForwardTouch = false;
                    }
                    if (mZooming) {
                        // The ratio is taken against the previous step because mLastDistance
                        // advances each time. zoomTo multiplies it into the accumulated scale: two
                        // steps of 1.1 with mZoomScale 1 give 1.21 before clamping.
                        float zoomScale = mZoomScale * distanceScale;
                        zoomTo(zoomScale, mActionDownPointer);
                        mLastDistance = distance;
                        handled = true;
                    }
                } else {
                    Point point = BKView.getLocationInView(event, this);
                    float distanceX = point.x - mLastPoint.x;
                    float distanceY = point.y - mLastPoint.y;

                    // Starting a drag cancels the next responder's touch so a child does not also
                    // act on the gesture.
                    if (!mDragging && mScrollEnabled && shouldStartDragging(distanceX, distanceY)) {
                        BKTouchResponder responder = getNextResponder();
                        if (responder != null) {
                            responder.cancelTouchEvent(event);
                        }
                        if (getParent() != null) {
                            getParent().requestDisallowInterceptTouchEvent(true);
                        }
                        enableScrollBars();
                        mDragging = true;
                        mDecelerating = false;
                        mShouldForwardTouch = false;
                    }
                    if (mDragging && !mZooming) {
                        handled = true;
                        // Clamps the step so the offset stays within 0 and contentSize minus the
                        // visible size. Example: at x 100, a 150 px move right becomes 100 and
                        // reaches 0. With content 1000, bounds 400 and x 550, a 100 px move left
                        // becomes 50.
                        distanceX = Math.min(mContentOffset.x, distanceX);
                        distanceY = Math.min(mContentOffset.y, distanceY);
                        float width = Math.min(getBounds().width, mContentSize.width);
                        float height = Math.min(getBounds().height, mContentSize.height);
                        distanceX = Math.max(mContentOffset.x + width - mContentSize.width, distanceX);
                        distanceY = Math.max(mContentOffset.y + height - mContentSize.height, distanceY);
                        scrollBy((int) -distanceX, (int) -distanceY);
                        // Advancing the reference point each step keeps the deltas incremental.
                        mLastPoint = point;
                    }
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    // The pivot is the two fingers' midpoint, in event coordinates.
                    mActionDownPointer[0] = (event.getX(0) + event.getX(1)) / 2;
                    mActionDownPointer[1] = (event.getY(0) + event.getY(1)) / 2;
                    mLastDistance = (float) Math.sqrt(Math.pow(event.getX(0) - event.getX(1), 2.0)
                            + Math.pow(event.getY(0) - event.getY(1), 2.0));
                }
                break;

            // Unlike ACTION_UP, a cancel starts no fling or snap and makes no delegate calls.
            case MotionEvent.ACTION_CANCEL:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                mInnerScrollView = null;
                mDragging = false;
                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }
                break;
            default:
                break;
        }
        // Forwarding runs after the switch, so the event that starts a drag or zoom is no longer
        // forwarded, while a plain tap's ACTION_UP still is.
        if (mShouldForwardTouch) {
            BKTouchResponder responder = getNextResponder();
            if (responder != null) {
                responder.handleTouchEvent(event);
            }
        }

        return handled;
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        Log.d("BKScrollView", "onOverScrolled");
    }

    /**
     * The framework calls this during drawing. While decelerating, it takes the Scroller position
     * clamped to 0 through contentSize minus bounds.
     */
    public void computeScroll() {
        int x = getScrollX();
        int y = getScrollY();

        if (mDecelerating) {
            if (mScroller.computeScrollOffset()) {
                float rightEdge = mContentSize.width - getBounds().width;
                float bottomEdge = mContentSize.height - getBounds().height;
                // The min is applied before the max, so content smaller than the view clamps to 0
                // rather than to a negative edge.
                x = (int) Math.max(Math.min(mScroller.getCurrX(), rightEdge), 0);
                y = (int) Math.max(Math.min(mScroller.getCurrY(), bottomEdge), 0);
                // If the clamped position has not moved and no drag is active, the animation is
                // pinned against an edge, so it ends early. Example: content 1000, bounds 400,
                // Scroller at 750 gives 600 twice in a row.
                if (!mDragging && mContentOffset.x == x && mContentOffset.y == y) {
                    if (!mScroller.isFinished()) {
                        mScroller.abortAnimation();
                    }
                    mDecelerating = false;
                    if (mDelegate != null) {
                        mDelegate.scrollViewDidEndDecelerating(this);
                    }
                } else {
                    scrollTo(x, y);
                }
            } else {
                mDecelerating = false;
                if (mDelegate != null) {
                    mDelegate.scrollViewDidEndDecelerating(this);
                }
            }
        }

        // Syncs the offset with the real scroll position whatever moved it (drag, scrollTo or
        // animation) and reports the scroll.
        if (!(mContentOffset.x == x && mContentOffset.y == y)) {
            mContentOffset.x = x;
            mContentOffset.y = y;
            if (mDelegate != null) {
                mDelegate.scrollViewDidScroll(this);
            }
            if (mOffsetToScroll != null && mOffsetToScroll.equals(mContentOffset)) {
                if (mDelegate != null) {
                    mDelegate.scrollViewDidEndScrollingAnimation(this);
                }
                mOffsetToScroll = null;
            }
        }
        // Keeps requesting frames until the Scroller finishes.
        if (!mScroller.isFinished()) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    public int computeHorizontalScrollRange() {
        return (int) mContentSize.width;
    }

    @Override
    public int computeVerticalScrollRange() {
        return (int) mContentSize.height;
    }

    /**
     * Recurses down the inner chain. It is true if this view or any nested view below it would
     * start dragging for the delta.
     */
    protected boolean canStartDragging(float distanceX, float distanceY) {
        return (mInnerScrollView != null && mInnerScrollView.canStartDragging(distanceX, distanceY))
                || shouldStartDragging(distanceX, distanceY);
    }

    /**
     * Same recursion as canStartDragging, for a candidate zoom scale.
     */
    protected boolean canStartZooming(float distanceScale) {
        return (mInnerScrollView != null && mInnerScrollView.canStartZooming(distanceScale))
                || shouldStartZooming(distanceScale);
    }

    protected void setInnerScrollView(BKScrollView scrollView) {
        mInnerScrollView = scrollView;
    }

    /**
     * Uses only the dominant axis; equal or zero magnitudes start nothing. A positive delta means
     * the finger moves right or down, toward offset 0, so it needs room before the current offset.
     * Example: at x 0, a 20 px move right returns false, which leaves the gesture to an outer
     * view.
     */
    private boolean shouldStartDragging(float distanceX, float distanceY) {
        float distanceMovable = 0.f;
        boolean shouldStart = false;

        if (distanceX > 0 && Math.abs(distanceX) > Math.abs(distanceY)) {
            distanceMovable = mContentOffset.x;
            shouldStart = Math.abs(distanceX) > mTouchSlop && distanceMovable > 0;
        } else if (distanceX < 0 && Math.abs(distanceX) > Math.abs(distanceY)) {
            float width = Math.min(getBounds().width, mContentSize.width);
            // Room left before the far edge, floored so sub-pixel remainders do not start a drag.
            distanceMovable = (float) Math.floor(mContentSize.width - (mContentOffset.x + width));
            shouldStart = Math.abs(distanceX) > mTouchSlop && distanceMovable > 0;
        } else if (distanceY > 0 && Math.abs(distanceY) > Math.abs(distanceX)) {
            distanceMovable = mContentOffset.y;
            shouldStart = Math.abs(distanceY) > mTouchSlop && distanceMovable > 0;
        } else if (distanceY < 0 && Math.abs(distanceY) > Math.abs(distanceX)) {
            float height = Math.min(getBounds().height, mContentSize.height);
            distanceMovable = (float) Math.floor(mContentSize.height - (mContentOffset.y + height));
            shouldStart = Math.abs(distanceY) > mTouchSlop && distanceMovable > 0;
        }

        return shouldStart;
    }

    /**
     * The range check is inclusive at both ends.
     */
    private boolean shouldStartZooming(float distanceScale) {
        float zoomScale = mZoomScale * distanceScale;
        if (zoomScale > mMaximumZoomScale || zoomScale < mMinimumZoomScale) {
            return false;
        }
        return true;
    }

    /**
     * Incoming velocities are already negated, so positive means toward larger offsets. The
     * combined speed sets the snap duration. Each axis gets a direction only if it is scrollable
     * and beyond the snap speed.
     */
    private void maybeSnapPage(int initialXVelocity, int initialYVelocity) {
        int initialVelocity = (int) Math.sqrt(initialXVelocity * initialXVelocity + initialYVelocity * initialYVelocity);
        int xDirection = 0;
        int yDirection = 0;

        if (Math.abs(initialXVelocity) > mSnapVelocity && canSnapToHorizontal()) {
            xDirection = initialXVelocity > 0 ? 1 : -1;
        }
        if (Math.abs(initialYVelocity) > mSnapVelocity && canSnapToVertical()) {
            yDirection = initialYVelocity > 0 ? 1 : -1;
        }
        snapPage(xDirection, yDirection, initialVelocity);
    }

    private void snapPage(int xDirection, int yDirection, int initialVelocity) {
        // Without a fling, rounds to the nearest page by adding half a page before the integer
        // division. A fling targets the next page boundary in its direction. With bounds 400 and
        // offset 650, xDirection 1 targets page 2 at 800 before clamping.
        int xPage = xDirection > 0 ? (int) Math.floor(mContentOffset.x / getBounds().width) + 1
                : xDirection < 0 ? (int) Math.ceil(mContentOffset.x / getBounds().width) - 1
                : (int) (mContentOffset.x + getBounds().width / 2) / (int) getBounds().width;
        int yPage = yDirection > 0 ? (int) Math.floor(mContentOffset.y / getBounds().height) + 1
                : yDirection < 0 ? (int) Math.ceil(mContentOffset.y / getBounds().height) - 1
                : (int) (mContentOffset.y + getBounds().height / 2) / (int) getBounds().height;
        // Page targets are converted to pixels and clamped to the first and last full viewport.
        int dx = (int) Math.max(xPage * getBounds().width, 0);
        dx = (int) Math.min(dx, mContentSize.width - getBounds().width);
        int dy = (int) Math.max(yPage * getBounds().height, 0);
        dy = (int) Math.min(dy, mContentSize.height - getBounds().height);
        smoothScrollTo(dx, dy, initialVelocity);
    }

    private boolean canSnapToHorizontal() {
        return mContentSize.width > getBounds().width;
    }

    private boolean canSnapToVertical() {
        return mContentSize.height > getBounds().height;
    }

    /**
     * dx and dy are absolute targets here, not deltas. The duration is the longer axis distance
     * divided by the speed, capped at 600 ms. Example: 300 px at 1500 px/s takes 200 ms; with no
     * speed it takes the full 600 ms.
     */
    private void smoothScrollTo(int dx, int dy, int initialVelocity) {
        int oldX = getScrollX();
        int oldY = getScrollY();

        int distanceX = dx - oldX;
        int distanceY = dy - oldY;

        final int MAX_DURATION = 600;

        int duration = MAX_DURATION;
        if (initialVelocity > 0) {
            duration = Math.round(1000.f * Math.max(Math.abs((float) distanceX), Math.abs((float) distanceY)) / initialVelocity);
            duration = Math.min(duration, MAX_DURATION);
        }

        mScroller.startScroll(getScrollX(), getScrollY(), distanceX, distanceY, duration);
        awakenScrollBars(mScroller.getDuration());
        ViewCompat.postInvalidateOnAnimation(this);
    }

    private void smoothScrollTo(int initialXVelocity, int initialYVelocity) {
        // Arguments are velocities. The fling is unbounded, so the content edges are enforced only
        // by the clamp in computeScroll.
        mScroller.fling(getScrollX(), getScrollY(), initialXVelocity, initialYVelocity, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);

        awakenScrollBars(mScroller.getDuration());
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * Only the first BKImageView child is zoomed. The step scale is multiplied into the
     * accumulated value and clamped to the zoom range before being passed on with the pivot.
     */
    private void zoomTo(float scale, float[] pointer) {
        for (int i = 0; i < getChildCount(); ++i) {
            View view = getChildAt(i);

            if (view instanceof BKImageView) {
                mAccumulatedZoomScale *= scale;
                if (mAccumulatedZoomScale >= getMaximumZoomScale()) {
                    mAccumulatedZoomScale = getMaximumZoomScale();
                } else if (mAccumulatedZoomScale <= getMinimumZoomScale()) {
                    mAccumulatedZoomScale = getMinimumZoomScale();
                }
                ((BKImageView) view).zoomTo(mAccumulatedZoomScale, pointer, this);
                break;
            }
        }
    }

    /**
     * Turns on only the bars the caller asked for, and only on axes whose content exceeds the
     * view; it never turns a bar off.
     */
    private void enableScrollBars() {
        if (mShowsHorizontalScrollIndicator
                && !isHorizontalScrollBarEnabled()
                && mContentSize.width > getBounds().width) {
            setHorizontalScrollBarEnabled(true);
        }
        if (mShowsVerticalScrollIndicator
                && !isVerticalScrollBarEnabled()
                && mContentSize.height > getBounds().height) {
            setVerticalScrollBarEnabled(true);
        }
    }

    /**
     * Walks the whole ancestor chain and returns the nearest BKScrollView, not just the direct
     * parent.
     */
    private BKScrollView getParentScrollView() {
        ViewParent parent = getParent();
        while (parent != null) {
            if (parent instanceof BKScrollView) {
                return (BKScrollView) parent;
            }
            parent = parent.getParent();
        }
        return null;
    }

    @Override
    public boolean gestureRecognizerShouldReceiveTouch(GestureRecognizer gestureRecognizer, MotionEvent touch) {
        // Every touch is offered to the recognizers.
        return true;
    }

    /**
     * Applies the pinch to mZoomScale clamped to the zoom range. It notifies only when the clamped
     * result differs from the current scale. Example: range 1 to 3 at scale 3 with a pinch of 1.2
     * still clamps to 3, so nothing is reported.
     */
    public void didPinchWithGestureRecognizer(GestureRecognizer recognizer) {
        PinchGestureRecognizer pinchRecognizer = (PinchGestureRecognizer)recognizer;
        float activeScale = mZoomScale * pinchRecognizer.getScale();
        activeScale = Math.max(getMinimumZoomScale(), activeScale);
        activeScale = Math.min(getMaximumZoomScale(), activeScale);
        Log.d("activeScale", String.format("activeScale : %f,  %f", activeScale,getZoomScale()));
        if (activeScale != getZoomScale()) {
            mZoomScale *= pinchRecognizer.getScale();
            mZoomScale = Math.max(getMinimumZoomScale(), mZoomScale);
            mZoomScale = Math.min(getMaximumZoomScale(), mZoomScale);
            if (mDelegate != null) {
                mDelegate.scrollViewDidZoom(this);
            }
        }
    }
}
