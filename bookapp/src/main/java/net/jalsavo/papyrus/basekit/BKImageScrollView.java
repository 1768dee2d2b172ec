/*
 * Shows one drawable inside a scroll view, sizes it to this view's bounds by a content mode, and
 * lets the user pan and pinch-zoom it. Setters that change geometry store their value and rerun
 * layoutImageView when an image is set and layout is not locked. lockLayout and commitLayout let a
 * caller apply several setters and then run one layout. layoutImageView resets zoom, sizes the
 * image frame and content size, derives zoom limits, reapplies the stored zoom and may center the
 * image. Scroll callbacks recenter after zooming, record the final pinch scale and forward events
 * to the Delegate, and a double tap is routed to zoomToPoint.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class BKImageScrollView extends BKView
        implements BKScrollView.Delegate, GestureRecognizer.Delegate {

    public interface Delegate {
        // Indicates that the zoom scale has changed.
        void imageScrollViewDidZoom(BKImageScrollView imageScrollView);

        // Indicates that the user has begun pinching the scroll view.
        void imageScrollViewWillBeginZooming(BKImageScrollView imageScrollView);

        // Indicates that the user has finished pinching the scroll view.
        void imageScrollViewDidEndZooming(BKImageScrollView imageScrollView, float scale);
    }

    /**
     * Tries full destination height first, then shrinks to destination width if too wide, so the
     * result never exceeds dest in either dimension. Example: dest 300x400, src 600x400, ratio
     * 1.5; height 400 gives width 600 > 300, so width 300 and height 200.
     */
    static Size getSizeAspectFit(Rect destSize, Size srcSize) {
        // 화면에 꽉차게(넘치지 않게) 축소
        float ratio = srcSize.width / srcSize.height;

        float scaleWidth;
        float scaleHeight;

        scaleHeight = destSize.height;
        scaleWidth = scaleHeight * ratio;
        if (scaleWidth > destSize.width) {
            scaleWidth = destSize.width;
            scaleHeight = scaleWidth / ratio;
        }

        return new Size(scaleWidth, scaleHeight);
    }

    /**
     * Tries full destination height first, then grows to destination width if too narrow, so the
     * result covers dest and may overflow one side. Example: dest 300x400, src 200x400, ratio 0.5;
     * height 400 gives width 200 < 300, so width 300 and height 600.
     */
    static Size getSizeAspectFill(Rect destSize, Size srcSize) {
        // 화면 너비에 맞게 확대
        float ratio = srcSize.width / srcSize.height;

        float scaleWidth;
        float scaleHeight;

        scaleHeight = destSize.height;
        scaleWidth = scaleHeight * ratio;
        if (scaleWidth < destSize.width) {
            scaleWidth = destSize.width;
            scaleHeight = scaleWidth / ratio;
        }

        return new Size(scaleWidth, scaleHeight);
    }

    // Attributes

    private BKView.BKContentMode mScaleMode;

    /**
     * When true, getImageFrameForScaleMode caps the laid-out frame at the drawable's intrinsic
     * size whenever the mode would make it wider.
     */
    private boolean mActualMode;
    private boolean mCenterAlign;
    /**
     * Factor relative to the drawable's intrinsic width, turned into a scroll-view zoom limit in
     * setMaximumImageScale; 0 selects the default limit.
     */
    private float mMaximumImageScale;
    /**
     * Factor relative to the drawable's intrinsic width, turned into a scroll-view zoom limit in
     * setMinimumImageScale; 0 selects a limit of 1.
     */
    private float mMinimumImageScale;
    private boolean mZoomable;

    /**
     * Reapplied at the end of every layout and overwritten with the final scale when a pinch ends,
     * so a relayout keeps the user's zoom.
     */
    protected float mZoomScale;
    /**
     * While true, setters and size changes skip layoutImageView; commitLayout clears it after
     * running layout.
     */
    protected boolean mLockLayout;

    private BKImageScrollView.Delegate mDelegate;

    // Views

    protected BKScrollView mScrollView;
    protected BKImageView mImageView;

    // Constructors

    public BKImageScrollView(Context context) {
        super(context);
    }

    public BKImageScrollView(Context context, Rect frame) {
        super(context, frame);
    }

    public BKImageScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKImageScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // View initialization

    @Override
    protected void initAttributes() {
        super.initAttributes();
        setBackgroundColor(Color.TRANSPARENT);
        setEnabled(true);
        setUserInteractionEnabled(true);
        setUserInteractionEnabled(true);

        // CENTER falls to the last branch of getImageSizeForScaleMode, so by default the image is
        // laid out at its intrinsic size.
        mScaleMode = BKView.BKContentMode.CENTER;
        mCenterAlign = true;
        mMaximumImageScale = 0.0f;
        mMinimumImageScale = 0.0f;
        mZoomScale = 1.0f;
        mZoomable = true;

        initTapRecognizer();
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        // The scroll view fills this view and resizes with it, so its bounds are the viewport used
        // by the centering and edge-alignment methods.
        mScrollView = new BKScrollView(getContext(), getBounds());
        // flexible width | flexible height
        mScrollView.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
        mScrollView.setBackgroundColor(Color.TRANSPARENT);
        mScrollView.setDelegate(this);
        mScrollView.setPagingEnabled(false);
        mScrollView.setBounces(true);
        mScrollView.setBouncesZoom(true);
        mScrollView.setShowsHorizontalScrollIndicator(true);
        mScrollView.setShowsVerticalScrollIndicator(true);
        addView(mScrollView);

        // Starts zero-sized and is never autoresized; layoutImageView gives it an explicit frame
        // once an image exists.
        mImageView = new BKImageView(getContext(), new Rect(0f, 0f, 0f, 0f));
        mImageView.setAutoresizingMask(BKViewAutoresizingNone);
        mImageView.setBackgroundColor(Color.TRANSPARENT);
        mImageView.setScaleMode(BKView.BKContentMode.FILL);
        mScrollView.addView(mImageView);
    }

    private void initTapRecognizer() {
        TapGestureRecognizer doubleTapRecognizer = new TapGestureRecognizer();
        doubleTapRecognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
        doubleTapRecognizer.setDelegate(this);
        // Only a double tap fires didTapWithGestureRecognizer.
        doubleTapRecognizer.setNumberOfTapsRequired(2);
        addGestureRecognizer(doubleTapRecognizer);
    }

    // Notifications

    @Override
    protected void didChangeSize(Size oldSize) {
        super.didChangeSize(oldSize);
        // FIT, FILL and SCALE sizes depend on this view's bounds, so a resize needs a fresh
        // layout.
        if (mImageView.getImageDrawable() != null && !mLockLayout)
            layoutImageView();
    }

    // Accessing the Image View Delegate

    public void setDelegate(BKImageScrollView.Delegate delegate) {
        mDelegate = delegate;
    }

    // Accessing the Image Attributes

    public void setImageDrawable(Drawable imageDrawable) {
        mImageView.setImageDrawable(imageDrawable);
        // Clearing the image with null skips layout, leaving the previous frame and content size
        // in place.
        if (mImageView.getImageDrawable() != null && !mLockLayout)
            layoutImageView();
    }

    public Drawable getImageDrawable() {
        return mImageView.getImageDrawable();
    }

    public void setScaleMode(BKView.BKContentMode scaleMode) {
        mScaleMode = scaleMode;
        if (mImageView.getImageDrawable() != null && !mLockLayout)
            layoutImageView();
    }

    public BKView.BKContentMode getScaleMode() {
        return mScaleMode;
    }

    public void setActualMode(boolean actualMode) {
        mActualMode = actualMode;
        if (mImageView.getImageDrawable() != null && !mLockLayout)
            layoutImageView();
    }

    public boolean isActualMode() {
        return mActualMode;
    }

    public void setCenterAlign(boolean centerAlign) {
        mCenterAlign = centerAlign;
        if (mImageView.getImageDrawable() != null && !mLockLayout)
            layoutImageView();
    }

    public boolean isCenterAlign() {
        return mCenterAlign;
    }

    public Rect getImageFrame() {
        // Converts the image view's origin into the scroll view's visible area by subtracting the
        // content offset; pointInsideImage tests against this rectangle.
        float ox = mImageView.getOrigin().x - mScrollView.getContentOffset().x;
        float oy = mImageView.getOrigin().y - mScrollView.getContentOffset().y;
        float w = mImageView.getBounds().width;
        float h = mImageView.getBounds().height;
        return new Rect(ox, oy, w, h);
    }

    // Configuring the Image Scrolling Behavior

    public void setZoomScale(float zoomScale) {
        // Stored and passed straight to the scroll view; it is also reapplied on every later
        // layout.
        mZoomScale = zoomScale;
        mScrollView.setZoomScale(mZoomScale);
    }

    public float getZoomScale() {
        return mZoomScale;
    }

    public void setMaximumImageScale(float maximumImageScale) {
        mMaximumImageScale = maximumImageScale;

        if (mImageView.getImageDrawable() != null) {
            Size imageSize = ImageUtils.getImageSize(mImageView.getImageDrawable());
            // initialZoomScale is the zoom at which the image shows at intrinsic size. Example:
            // image 2000 wide laid out at 500 gives 4; an image scale of 1.5 gives maximum zoom 6,
            // and 0 gives the default 8. The result is raised to at least 1.
            float initialZoomScale = imageSize.width / mImageView.getBounds().width;
            float maximumZoomScale = (mMaximumImageScale * initialZoomScale);
            if (maximumZoomScale == 0)
                maximumZoomScale = initialZoomScale * 2.0f;
            mScrollView.setMaximumZoomScale(Math.max(maximumZoomScale, 1.0f));
        }
    }

    public float getMaximumImageScale() {
        return mMaximumImageScale;
    }

    public void setMinimumImageScale(float minimumImageScale) {
        mMinimumImageScale = minimumImageScale;

        if (mImageView.getImageDrawable() != null) {
            Size imageSize = ImageUtils.getImageSize(mImageView.getImageDrawable());
            float initialZoomScale = imageSize.width / mImageView.getBounds().width;
            // Same ratio as the maximum case. Example: 2000 on 500 gives 4; an image scale of 0.1
            // gives minimum zoom 0.4, and 0 gives 1. The result is capped at 1, so zoom 1 always
            // lies inside the range.
            float minimumZoomScale = (mMinimumImageScale * initialZoomScale);
            if (minimumZoomScale == 0)
                minimumZoomScale = 1.0f;
            mScrollView.setMinimumZoomScale(Math.min(minimumZoomScale, 1.0f));
        }
    }

    public float getMinimumImageScale() {
        return mMinimumImageScale;
    }

    public void setBounces(boolean bounces) {
        mScrollView.setBounces(bounces);
    }

    public boolean bounces() {
        return mScrollView.bounces();
    }

    public void setBouncesZoom(boolean bouncesZoom) {
        mScrollView.setBouncesZoom(bouncesZoom);
    }

    public boolean bouncesZoom() {
        return mScrollView.bouncesZoom();
    }

    // Enabling User Interaction

    public void setZoomable(boolean zoomable) {
        mZoomable = zoomable;
    }

    public boolean isZoomable() {
        return mZoomable;
    }

    // Controlling the Scroll Indicators

    public void setShowsScrollIndicator(boolean showsScrollIndicator) {
        mScrollView.setShowsHorizontalScrollIndicator(showsScrollIndicator);
        mScrollView.setShowsVerticalScrollIndicator(showsScrollIndicator);
    }

    public boolean showsScrollIndicator() {
        // Reports only the horizontal flag, since setShowsScrollIndicator always sets both
        // together.
        return mScrollView.showsHorizontalScrollIndicator();
    }

    // Controlling the Scrolling Position

    public void setContentOffset(Point contentOffset) {
        mScrollView.setContentOffset(contentOffset);
    }

    public net.jalsavo.papyrus.sbml.Point getContentOffset() {
        return mScrollView.getContentOffset();
    }

    public void lockLayout() {
        mLockLayout = true;
    }

    /**
     * Runs layout even if nothing changed while locked, and clears the lock only afterwards, so
     * setters called inside layout stay suppressed.
     */
    public void commitLayout() {
        if (mImageView.getImageDrawable() != null)
            layoutImageView();
        mLockLayout = false;
    }

    public void scrollImageToCenter() {
        // Centers the image in the larger of viewport and content, so a smaller image sits
        // mid-viewport, then offsets to the middle of any overflow. Example: viewport 400x600,
        // content 800x300 puts the image center at (400,300) and the offset at (200,0).
        Size boundsSize = mScrollView.getBounds().size();
        Size contentSize = mScrollView.getContentSize();
        float cw = Math.max(boundsSize.width, contentSize.width);
        float ch = Math.max(boundsSize.height, contentSize.height);
        mImageView.setCenter(new Point(cw / 2.0f, ch / 2.0f));

        float ox = 0;
        float oy = 0;

        if (contentSize.width > boundsSize.width)
            ox = (contentSize.width - boundsSize.width) / 2.0f;

        if (contentSize.height > boundsSize.height)
            oy = (contentSize.height - boundsSize.height) / 2.0f;

        mScrollView.setContentOffset(new Point(ox, oy));
    }

    public boolean pointInsideImage(Point point) {
        return getImageFrame().contains(point);
    }

    public void scrollToBottom() {
        float x = mImageView.getOrigin().x;
        // Distance from the image's top to the point where its bottom meets the viewport's bottom;
        // nothing scrolls unless the image is taller than the viewport.
        float y = mImageView.getBounds().height - mScrollView.getBounds().height;
        if (y > 0)
            mScrollView.setContentOffset(new Point(x, y));
    }

    /**
     * Pins the image's left edge at x 0, centered vertically in the larger of viewport and content
     * height, and scrolls fully left while centering any vertical overflow.
     */
    public void leftImage() {
        Size boundsSize = mScrollView.getBounds().size();
        Size contentSize = mScrollView.getContentSize();
        float ch = Math.max(boundsSize.height, contentSize.height);
        mImageView.setLeft(new Point(0f, ch / 2.0f));

        float ox = 0;
        float oy = 0;

        if (contentSize.height > boundsSize.height)
            oy = (contentSize.height - boundsSize.height) / 2.0f;

        mScrollView.setContentOffset(new Point(ox, oy));
    }

    /**
     * Pins the image's right edge at the larger of viewport and content width. Example: viewport
     * 400 wide, content 900 gives offset x 500, showing the right end.
     */
    public void rightImage() {
        Size boundsSize = mScrollView.getBounds().size();
        Size contentSize = mScrollView.getContentSize();
        float cw = Math.max(boundsSize.width, contentSize.width);
        float ch = Math.max(boundsSize.height, contentSize.height);
        mImageView.setRight(new Point(cw, ch / 2.0f));

        float ox = 0;
        float oy = 0;

        if (contentSize.width > boundsSize.width)
            ox = contentSize.width - boundsSize.width;

        if (contentSize.height > boundsSize.height)
            oy = (contentSize.height - boundsSize.height) / 2.0f;

        mScrollView.setContentOffset(new Point(ox, oy));
    }

    // Layout

    protected void layoutImageView() {
        // Zoom is reset before the frame is assigned so the new frame and content size are
        // measured at scale 1, which the zoom-limit math in the two image-scale setters reads back
        // from the image view's bounds.
        mScrollView.setZoomScale(1.0f);
        mImageView.setFrame(getImageFrameForScaleMode(mScaleMode));
        mScrollView.setContentSize(mImageView.getBounds().size());

        // Limits are derived before the stored zoom is reapplied, and the offset is reset so later
        // centering starts from the origin.
        setMaximumImageScale(mMaximumImageScale);
        setMinimumImageScale(mMinimumImageScale);
        mScrollView.setZoomScale(mZoomScale);
        mScrollView.setContentOffset(new Point(0f, 0f));

        if (mCenterAlign)
            scrollImageToCenter();
    }

    protected Rect getImageFrameForScaleMode(BKView.BKContentMode scaleMode) {
        Size imageSize = getImageSizeForScaleMode(scaleMode);

        // Actual mode replaces both dimensions with the intrinsic size. Example: FILL yields 1200
        // wide for an 800-wide drawable, so the frame becomes 800 by the drawable's own height.
        if (mActualMode && imageSize.width > ImageUtils.getImageSize(mImageView.getImageDrawable()).width)
            imageSize = ImageUtils.getImageSize(mImageView.getImageDrawable());

        return new Rect(imageSize);
    }

    protected Size getImageSizeForScaleMode(BKView.BKContentMode scaleMode) {
        Size imageSize;
        // FIT and FILL keep aspect ratio, SCALE stretches to this view's bounds regardless of
        // aspect, and any other mode, including the default CENTER, uses the intrinsic size.
        if (scaleMode == BKView.BKContentMode.FIT)
            imageSize = getSizeAspectFit(getBounds(), ImageUtils.getImageSize(mImageView.getImageDrawable()));
        else if (scaleMode == BKView.BKContentMode.FILL)
            imageSize = getSizeAspectFill(getBounds(), ImageUtils.getImageSize(mImageView.getImageDrawable()));
        else if (scaleMode == BKView.BKContentMode.SCALE)
            imageSize = getBounds().size();
        else
            imageSize = ImageUtils.getImageSize(mImageView.getImageDrawable());
        return imageSize;
    }

    protected void zoomToPoint(Point point) {

    }

    // Scroll View Delegate

    public void scrollViewDidScroll(BKScrollViewBase scrollView) {
    }

    public void scrollViewWillBeginDragging(BKScrollViewBase scrollView) {
    }

    public void scrollViewDidEndDragging(BKScrollViewBase scrollView, boolean willDecelerate) {
    }

    public void scrollViewWillBeginDeceleration(BKScrollViewBase scrollView) {
    }

    public void scrollViewDidEndDecelerating(BKScrollViewBase scrollView) {
    }

    public void scrollViewDidEndScrollingAnimation(BKScrollViewBase scrollView) {
    }

    public View getViewForZoomingInScrollView(BKScrollViewBase scrollView) {
        return null;
    }

    /**
     * Recenters on every zoom step when center-aligned, so an image smaller than the viewport
     * stays in its middle while pinching.
     */
    public void scrollViewDidZoom(BKScrollViewBase scrollView) {
        if (mCenterAlign)
            scrollImageToCenter();

        if (mDelegate != null)
            mDelegate.imageScrollViewDidZoom(BKImageScrollView.this);
    }

    public void scrollViewWillBeginZooming(BKScrollViewBase scrollView, View view) {
        if (mDelegate != null)
            mDelegate.imageScrollViewWillBeginZooming(BKImageScrollView.this);
    }

    public void scrollViewDidEndZooming(BKScrollViewBase scrollView, View view, float scale) {
        // Recorded so the next layoutImageView restores this scale instead of the last value set
        // through setZoomScale.
        mZoomScale = scale;

        if (mDelegate != null)
            mDelegate.imageScrollViewDidEndZooming(BKImageScrollView.this, scale);
    }

    // Gesture Recognizer Delegate

    public boolean gestureRecognizerShouldReceiveTouch(GestureRecognizer gestureRecognizer, MotionEvent touch) {
        // Accepts every touch, so the double-tap recognizer is never filtered here.
        return true;
    }

    // Gesture Process

    public void didTapWithGestureRecognizer(GestureRecognizer gestureRecognizer) {
        if (mZoomable) {
            // The tap location is taken in the image view's coordinates and handed to zoomToPoint,
            // a protected hook, only while zooming is enabled.
            Point point = gestureRecognizer.getLocationInView(mImageView);
            zoomToPoint(point);
        }
    }

}
