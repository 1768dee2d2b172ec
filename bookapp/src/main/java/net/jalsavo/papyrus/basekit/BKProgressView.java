/*
 * Wraps SeekBar as a progress bar that ignores touch and is placed by frame-style geometry
 * (origin, size, center) kept in BKView.BKLayoutParams, with optional animation through
 * BKAnimator. Geometry setters go through changeLayout, which records a pending frame in
 * mFrameToChange and lays the view out at once; getFrame reports that pending frame until onLayout
 * replaces mFrame with the real one. The track and progress images are rendered into bitmaps as
 * tall as the current bounds, so layoutSubviews builds them after the first global layout and
 * again whenever a size change is followed by onLayout. Progress is a fraction scaled onto a
 * maximum of 1000.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.SeekBar;

import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class BKProgressView extends SeekBar implements BKViewBase
{
    /**
     * Frame last applied by onLayout, stored as x, y, width and height; it starts empty or as the
     * frame given to a constructor.
     */
    private Rect mFrame = new Rect(0, 0, 0, 0);

    private boolean mUserInteractionEnabled = true;
    /**
     * Set by onSizeChanged and cleared at the end of each onLayout, so layoutSubviews reruns only
     * in a layout pass that follows a size change.
     */
    private boolean mSizeChanged;
    /**
     * Becomes true once the one-shot global layout listener has run; until then onLayout leaves
     * the first build of the drawables to that listener.
     */
    private boolean mGlobalLayout;
    /**
     * True after the first layoutSubviews; the image setters rebuild the progress drawable only
     * once this holds, because scaling needs the laid-out height.
     */
    private boolean mLayoutDone;

    private float mBorderWidth;
    private int mBorderColor;
    private float mCornerRadius;
    private int mBackgroundColor;

    /**
     * Fraction last passed to setProgressValue, kept unscaled so getProgressValue returns it
     * exactly rather than the truncated integer progress.
     */
    private float mProgress;
    private StateListDrawable mTrackImage;
    private StateListDrawable mProgressImage;

    public BKProgressView(Context context)
    {
        // Uses the platform horizontal progress bar style attribute as the default style.
        super(context, null, android.R.attr.progressBarStyleHorizontal);

        // Views created in code run the whole setup at once: default drawables, the one-shot
        // global layout hook, then the subclass hooks.
        onCreateView(null);
        enableGlobalLayout();

        initAttributes();
        initSubviews();
    }

    public BKProgressView(Context context, Rect frame)
    {
        super(context, null, android.R.attr.progressBarStyleHorizontal);

        mFrame = frame;

        setLayoutParams(new BKView.BKLayoutParams(mFrame));

        onCreateView(null);
        enableGlobalLayout();

        initAttributes();
        initSubviews();
    }

    public BKProgressView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Inflated views take their frame from the layout attributes; initAttributes and
        // initSubviews wait for onFinishInflate.
        mFrame = getLayoutFrame(context, attrs);

        setLayoutParams(new BKView.BKLayoutParams(getContext(), attrs));

        onCreateView(attrs);
        enableGlobalLayout();
    }

    public BKProgressView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        mFrame = getLayoutFrame(context, attrs);

        setLayoutParams(new BKView.BKLayoutParams(getContext(), attrs));

        // Relies on onFinishInflate to register the global layout listener.
        onCreateView(attrs);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        onInflateView();
        enableGlobalLayout();

        // Posting to the main looper runs initAttributes and initSubviews on a later pass of the
        // message loop, after onFinishInflate has returned.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                initAttributes();
                initSubviews();
            }
        };
        handler.sendEmptyMessage(0);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        Size changedSize = new Size(0, 0);
        float x = left;
        float y = top;
        float w = right - left;
        float h = bottom - top;
        changedSize.width  = w - mFrame.width;
        changedSize.height = h - mFrame.height;
        // Stores width and height rather than right and bottom; for example left 10 and right 110
        // give x 10 and width 100.
        mFrame = new Rect(x, y, w, h);

        // The layout pass has now applied any frame requested through changeLayout, so getFrame
        // falls back to mFrame.
        mFrameToChange = null;

        // Rebuilds the size-dependent drawables only after a size change, and only once the first
        // global layout has done the initial build.
        if (mSizeChanged && mGlobalLayout) {
            layoutSubviews();
        }

        mSizeChanged = false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        mSizeChanged = true;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        didMoveToSuperview();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        didMoveToSuperview();
    }

    protected void onCreateView(AttributeSet attrs)
    {
        mTrackImage = new StateListDrawable();
        // The default track and progress images are fixed opaque colours under the wild-card
        // state, so they show in every view state.
        mTrackImage.addState(StateSet.WILD_CARD, new ColorDrawable(Color.argb(0xFF, 0xB6, 0xB5, 0xB6)));
        mProgressImage = new StateListDrawable();
        mProgressImage.addState(StateSet.WILD_CARD, new ColorDrawable(Color.argb(0xFF, 0x15, 0x7C, 0xF7)));
        // Progress is kept on a 0 to 1000 integer scale; setProgressValue multiplies fractions by
        // 1000 to match.
        setMax(1000);
    }

    protected void onInflateView()
    {
    }

    /**
     * Subclass hook; it runs in the constructor for views made in code and from the posted message
     * for inflated ones.
     */
    protected void initAttributes()
    {
    }

    protected void initSubviews()
    {
    }

    protected void layoutSubviews()
    {
        // Rebuilds the layered drawable from the current images at the current bounds height;
        // after this the image setters apply changes directly.
        setProgressDrawable(mTrackImage, mProgressImage);
        mLayoutDone = true;
    }

    /**
     * Subclass hook, called on both attach and detach.
     */
    protected void didMoveToSuperview()
    {
    }

    protected void enableGlobalLayout()
    {
        // The listener fires once: it unregisters itself before building the drawables, so later
        // size changes are handled through onLayout instead.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                layoutSubviews();
                mGlobalLayout = true;
            }
        });
    }

    public void removeFromSuperview()
    {
        ViewGroup parent = (ViewGroup)getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }

    /**
     * Keeps the mask in BKLayoutParams, first replacing any other kind of layout params with
     * zero-frame ones so there is somewhere to hold it.
     */
    public void setAutoresizingMask(int autoresizingMask)
    {
        if (!(getLayoutParams() instanceof BKView.BKLayoutParams)) {
            setLayoutParams(new BKView.BKLayoutParams(new Rect(0, 0, 0, 0)));
        }

        ((BKView.BKLayoutParams)getLayoutParams()).autoresizingMask = autoresizingMask;
    }

    public int getAutoresizingMask()
    {
        if (getLayoutParams() instanceof BKView.BKLayoutParams) {
            return ((BKView.BKLayoutParams)getLayoutParams()).autoresizingMask;
        }
        // Views whose layout params are not BKLayoutParams report a mask of 0.
        return 0;
    }

    /**
     * Builds fresh BKLayoutParams for the frame while carrying over the existing autoresizing
     * mask, so moving or resizing keeps it.
     */
    protected void setLayoutParams(Rect frame)
    {
        BKView.BKLayoutParams params = new BKView.BKLayoutParams(frame);
        if (getLayoutParams() instanceof BKView.BKLayoutParams) {
            params.autoresizingMask = ((BKView.BKLayoutParams)getLayoutParams()).autoresizingMask;
        }
        setLayoutParams(params);
    }

    protected void setLayoutParams(Point origin, Size size)
    {
        BKView.BKLayoutParams params = new BKView.BKLayoutParams(origin, size);
        if (getLayoutParams() instanceof BKView.BKLayoutParams) {
            params.autoresizingMask = ((BKView.BKLayoutParams)getLayoutParams()).autoresizingMask;
        }
        setLayoutParams(params);
    }

    protected Rect getLayoutFrame(Context context, AttributeSet attrs)
    {
        Rect rect;
        try {
            // Reads layout_x, layout_y, layout_width and layout_height as pixel offsets, each
            // defaulting to 0.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BKView_Layout);
            float x = a.getDimensionPixelOffset(R.styleable.BKView_Layout_android_layout_x, 0);
            float y = a.getDimensionPixelOffset(R.styleable.BKView_Layout_android_layout_y, 0);
            float w = a.getDimensionPixelOffset(R.styleable.BKView_Layout_android_layout_width, 0);
            float h = a.getDimensionPixelOffset(R.styleable.BKView_Layout_android_layout_height, 0);
            a.recycle();
            rect = new Rect(x, y, w, h);
        }
        catch (Exception e) {
            // Any failure while reading the attributes yields an empty frame instead of
            // propagating.
            rect = new Rect(0, 0, 0, 0);
        }
        return rect;
    }

    public void setFrame(Rect frame)
    {
        // Lays the view out immediately and then updates the layout params, so the new frame holds
        // now and through the parent's next layout; BKAnimator is told only when it reports it is
        // ready to animate.
        int l = (int)frame.x, t = (int)frame.y;
        int r = (int)(frame.x + frame.width), b = (int)(frame.y + frame.height);
        changeLayout(l, t, r, b);
        setLayoutParams(frame);

        if (BKAnimator.isReadyToAnimate()) {
            BKAnimator.setFrame(this, frame);
        }
    }

    public Rect getFrame()
    {
        if (mFrameToChange != null) {
            return mFrameToChange;
        }
        return mFrame;
    }

    public void setBounds(Rect bounds)
    {
        // Keeps the current origin and applies only the size of bounds; the origin of bounds is
        // ignored.
        Rect frame = getFrame();
        int l = (int)frame.x, t = (int)frame.y;
        int r = (int)(frame.x + bounds.width), b = (int)(frame.y + bounds.height);
        changeLayout(l, t, r, b);
        setLayoutParams(getOrigin(), bounds.size());

        if (BKAnimator.isReadyToAnimate()) {
            BKAnimator.setBounds(this, bounds);
        }
    }

    public Rect getBounds()
    {
        return new Rect(getFrame().size());
    }

    public void setOrigin(Point origin)
    {
        // Moves the view while keeping its size; the layout uses the pending frame's size, while
        // the params use mFrame's size.
        Rect frame = getFrame();
        int l = (int)origin.x, t = (int)origin.y;
        int r = (int)(origin.x + frame.width), b = (int)(origin.y + frame.height);
        changeLayout(l, t, r, b);
        setLayoutParams(origin, mFrame.size());

        if (BKAnimator.isReadyToAnimate()) {
            BKAnimator.setOrigin(this, origin);
        }
    }

    public Point getOrigin()
    {
        Rect frame = getFrame();
        float x = frame.x;
        float y = frame.y;
        return new Point(x, y);
    }

    public void setCenter(Point center)
    {
        // Centers the frame on the point: a 100 by 40 frame with center (200, 100) is laid out at
        // left 150, top 80, right 250, bottom 120.
        Rect frame = getFrame();
        int l = (int)(center.x - frame.width / 2);
        int t = (int)(center.y - frame.height / 2);
        int r = (int)(center.x + frame.width / 2);
        int b = (int)(center.y + frame.height / 2);
        changeLayout(l, t, r, b);
        setLayoutParams(new Point(l, t), frame.size());

        if (BKAnimator.isReadyToAnimate()) {
            BKAnimator.setCenter(this, center);
        }
    }

    public Point getCenter()
    {
        Rect frame = getFrame();
        float x = frame.x + frame.width / 2;
        float y = frame.y + frame.height / 2;
        return new Point(x, y);
    }

    public void sizeToFit()
    {
        // Keeps the origin and applies getSizeThatFits, which returns the current size unless a
        // subclass overrides it, so by default the frame is unchanged.
        Size size = getSizeThatFits();
        Rect frame = getFrame();
        int l = (int)frame.x, t = (int)frame.y;
        int r = (int)(frame.x + size.width), b = (int)(frame.y + size.height);
        changeLayout(l, t, r, b);
        setLayoutParams(new Point(l, t), size);
    }

    public Size getSizeThatFits()
    {
        return getFrame().size();
    }

    public void setHidden(boolean hidden)
    {
        // Records the chosen visibility in the shared BKView.sVisibilities map so setAlpha can
        // restore it after an alpha of 0 has made the view invisible.
        setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        BKView.sVisibilities.put(this, getVisibility());
    }

    public boolean isHidden()
    {
        int visibility = getVisibility();

        // Prefers the recorded visibility over the current one, so a view made invisible only by
        // zero alpha does not count as hidden.
        if (BKView.sVisibilities.containsKey(this)) {
            visibility = BKView.sVisibilities.get(this);
        }

        return (visibility != View.VISIBLE);
    }

    public void setAlpha(float alpha)
    {
        super.setAlpha(alpha);

        // With no animation ready, alpha above 0 restores the visibility recorded by setHidden
        // (visible if none), and alpha of 0 or less makes the view invisible.
        if (BKAnimator.isReadyToAnimate()) {
            BKAnimator.setAlpha(this, alpha);
        }
        else if (alpha > 0) {
            int visibility = View.VISIBLE;
            if (BKView.sVisibilities.containsKey(this)) {
                visibility = BKView.sVisibilities.get(this);
            }
            setVisibility(visibility);
        }
        else {
            setVisibility(View.INVISIBLE);
        }
    }

    public void setTransform(AffineTransform transform)
    {
        if (BKAnimator.isReadyToAnimate()) {
            BKAnimator.setTransform(this, transform);
        }
    }

    public AffineTransform getTransform()
    {
        // Always reports the identity; setTransform only forwards to BKAnimator and stores
        // nothing.
        return AffineTransform.identity();
    }

    public void setBorderWidth(float borderWidth)
    {
        mBorderWidth = borderWidth;

        // The border, corner and background setters rebuild the GradientDrawable only while a
        // border width or corner radius is positive; otherwise the value is just stored.
        if (mBorderWidth > 0 || mCornerRadius > 0) {
            reloadBackgroundDrawable();
        }
    }

    public float getBorderWidth()
    {
        return mBorderWidth;
    }

    public void setBorderColor(int borderColor)
    {
        mBorderColor = borderColor;

        if (mBorderWidth > 0 || mCornerRadius > 0) {
            reloadBackgroundDrawable();
        }
    }

    public int getBorderColor()
    {
        return mBorderColor;
    }

    public void setCornerRadius(float cornerRadius)
    {
        mCornerRadius = cornerRadius;

        if (mBorderWidth > 0 || mCornerRadius > 0) {
            reloadBackgroundDrawable();
        }
    }

    public float getCornerRadius()
    {
        return mCornerRadius;
    }

    public void setBackgroundColor(int backgroundColor)
    {
        mBackgroundColor = backgroundColor;

        if (mBorderWidth > 0 || mCornerRadius > 0) {
            reloadBackgroundDrawable();
        }
        else {
            // With no border or rounding, the plain colour is applied directly instead of a
            // GradientDrawable fill.
            super.setBackgroundColor(mBackgroundColor);
        }
    }

    public void setUserInteractionEnabled(boolean userInteractionEnabled)
    {
        mUserInteractionEnabled = userInteractionEnabled;
    }

    public boolean isUserInteractionEnabled()
    {
        return mUserInteractionEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Never consumes touch events, so the SeekBar thumb cannot be dragged and progress is not
        // changed by touch.
        return false;
    }

    @Override
    public boolean handleBackPressed()
    {
        return false;
    }

    @Override
    public void release()
    {
    }

    public void setProgressValue(float progress)
    {
        mProgress = progress;
        // Scales the fraction onto the 0 to 1000 range and truncates, so 0.2504 becomes 250;
        // ProgressBar bounds values outside that range. Secondary progress gets the same value.
        setProgress((int)(progress * 1000));
        setSecondaryProgress((int)(progress * 1000));
    }

    public float getProgressValue()
    {
        return mProgress;
    }

    public void setTrackImageDrawable(Drawable trackImage)
    {
        // Wraps the image in a wild-card StateListDrawable; before the first layoutSubviews the
        // change waits for that call, and after it the layered drawable is rebuilt at once.
        mTrackImage = new StateListDrawable();
        mTrackImage.addState(StateSet.WILD_CARD, trackImage);

        if (mLayoutDone) {
            setProgressDrawable(mTrackImage, mProgressImage);
        }
    }

    public Drawable getTrackImageDrawable()
    {
        return mTrackImage;
    }

    public void setProgressImageDrawable(Drawable progressImage)
    {
        mProgressImage = new StateListDrawable();
        mProgressImage.addState(StateSet.WILD_CARD, progressImage);

        if (mLayoutDone) {
            setProgressDrawable(mTrackImage, mProgressImage);
        }
    }

    public Drawable getProgressImageDrawable()
    {
        return mProgressImage;
    }

    protected void setProgressDrawable(Drawable trackImage, Drawable progressImage)
    {
        Drawable backgroundDrawable = getScaledTrackImage(trackImage);
        Drawable progressDrawable = getScaledTrackImage(progressImage);
        // Layer 0 is the scaled track; layer 1 is the scaled progress image in a ClipDrawable that
        // clips horizontally from the left, showing a width in proportion to its level.
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{backgroundDrawable, new ClipDrawable(progressDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL)});
        // These ids let ProgressBar find the progress layer and set its level from the current
        // progress.
        layerDrawable.setId(0, android.R.id.background);
        layerDrawable.setId(1, android.R.id.progress);
        setProgressDrawable(layerDrawable);
    }

    protected Drawable getScaledTrackImage(Drawable trackImage)
    {
        // Draws the image into a bitmap as wide as the image and as tall as the bounds; sizes
        // below DisplayUtils.DP2PX(1), including the -1 that drawables without an intrinsic size
        // report, are raised to that value.
        int imageWidth  = Math.max(trackImage.getIntrinsicWidth(),  (int)DisplayUtils.DP2PX(1));
        int imageHeight = Math.max(trackImage.getIntrinsicHeight(), (int)DisplayUtils.DP2PX(1));
        int boundsHeight = Math.max((int)getBounds().height, (int)DisplayUtils.DP2PX(1));
        Bitmap bitmap = BitmapUtils.createBitmap(imageWidth, boundsHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int l = 0;
        // Centers vertically: an image 4 pixels tall in bounds 20 tall is drawn from top 8 to
        // bottom 12, and an image taller than the bounds is clamped to the bitmap's full height.
        int t = Math.max((boundsHeight - imageHeight) / 2, 0);
        int r = imageWidth;
        int b = Math.min((boundsHeight + imageHeight) / 2, boundsHeight);
        trackImage.setBounds(l, t, r, b);
        trackImage.draw(canvas);
        return new BitmapDrawable(BaseKit.getResources(), bitmap);
    }

    /**
     * Frame requested by changeLayout and not yet confirmed by onLayout; getFrame returns it while
     * it is set, so consecutive setters see each other's changes.
     */
    private Rect mFrameToChange;

    private void changeLayout(int left, int top, int right, int bottom)
    {
        // Converts edges to a width and height frame, so (10, 20, 110, 60) becomes x 10, y 20,
        // width 100, height 40.
        float x = left;
        float y = top;
        float w = right - left;
        float h = bottom - top;
        mFrameToChange = new Rect(x, y, w, h);
        layout(left, top, right, bottom);
    }

    private void reloadBackgroundDrawable()
    {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setColor(mBackgroundColor);
        if (mCornerRadius > 0) {
            background.setCornerRadius(mCornerRadius);
        }
        // Adds a stroke only for a positive width and a non-zero colour, raising the width to at
        // least 1 before the cast, so 0.5 draws a 1 pixel border.
        if (mBorderWidth > 0 && mBorderColor != 0) {
            background.setStroke((int)Math.max(mBorderWidth, 1), mBorderColor);
        }
        setBackground(background);
    }
}
