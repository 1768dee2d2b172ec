/*
 * Wraps an Android SeekBar so that a float range maps onto integer progress counted in hundredths,
 * and exposes frame, bounds, origin and center geometry in pixels through BKLayoutParams. The
 * constructors fill per-state drawable maps and the default track and thumb drawables through
 * onCreateView. layoutSubviews then draws those drawables into bitmaps sized to the view's height.
 * It runs first from a one-shot global layout listener, and after that from onLayout only when a
 * size change came before it. Geometry setters lay the view out at once and record a pending frame
 * that getFrame returns until the next onLayout; they also forward to BKAnimator when it is ready.
 * Progress and touch callbacks go to an optional Delegate, with progress converted back into the
 * float range.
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
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.SeekBar;

import java.util.HashMap;

import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKView.BKLayoutParams;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class BKSlider extends SeekBar implements BKViewBase, SeekBar.OnSeekBarChangeListener {

  private Rect mFrame;
  /**
   * Pending frame set by changeLayout. getFrame prefers it until onLayout clears it, so geometry
   * read right after a setter already reflects the new values.
   */
  private Rect mFrameToChange;
  private boolean mUserInteractionEnabled;
  private float mBorderWidth;
  private int mBorderColor;
  private float mCornerRadius;
  private int mBackgroundColor;
  private Delegate mDelegate;

  /**
   * Drawables keyed by state (0, 1, 4). Each image setter rebuilds its StateListDrawable from the
   * matching map, so onCreateView seeds every key for those rebuilds to read.
   */
  private HashMap<Integer, Drawable> mThumbImages;
  private HashMap<Integer, Drawable> mMinimumTrackImages;
  private HashMap<Integer, Drawable> mMaximumTrackImages;
  /**
   * Float range of the slider; progress counts hundredths above mMinimumValue.
   */
  private float mMinimumValue;
  private float mMaximumValue;
  private StateListDrawable mThumbImage;
  private StateListDrawable mMinimumTrackImage;
  private StateListDrawable mMaximumTrackImage;

  /**
   * mSizeChanged is set in onSizeChanged and cleared at the end of every onLayout. mLayoutDone
   * tells the image setters that they can apply at once. mGlobalLayout opens size-driven redraws
   * in onLayout.
   */
  private boolean mSizeChanged;
  private boolean mLayoutDone;
  private boolean mGlobalLayout;

  public interface Delegate {
    void sliderDidChangeValue(BKSlider slider, float value);
    void sliderTouchDown(BKSlider slider);
    void sliderTouchUp(BKSlider slider);
  }

  /**
   * Code-created slider. onFinishInflate runs only during inflation, so the global-layout hookup
   * and the init hooks run here instead.
   */
  public BKSlider(Context context) {
    super(context);
    mFrame = new Rect(0.0f, 0.0f, 0.0f, 0.0f);
    mUserInteractionEnabled = true;
    onCreateView(null);
    
    enableGlobalLayout();
    
    initAttributes();
    initSubviews();
  }

  public BKSlider(Context context, Rect frame) {
    super(context);
    mFrame = frame;
    mUserInteractionEnabled = true;
    setLayoutParams(new BKLayoutParams(mFrame));
    onCreateView(null);
    
    enableGlobalLayout();
    
    initAttributes();
    initSubviews();
  }

  /**
   * Inflation constructors read the frame from the layout attributes and leave enableGlobalLayout
   * and the init hooks to onFinishInflate.
   */
  public BKSlider(Context context, AttributeSet attrs) {
    super(context, attrs);
    mFrame = getLayoutFrame(context, attrs);
    mUserInteractionEnabled = true;
    setLayoutParams(new BKLayoutParams(getContext(), attrs));
    onCreateView(attrs);
  }

  public BKSlider(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    mFrame = getLayoutFrame(context, attrs);
    mUserInteractionEnabled = true;
    setLayoutParams(new BKLayoutParams(getContext(), attrs));
    onCreateView(attrs);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    onInflateView();
    
    enableGlobalLayout();
    
    initAttributes();
    initSubviews();
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);

    //
    // calculate change-size and set new frame.
    // MATCH_PARENT, WRAP_CONTENT 설정값 적용이후 최종 frame에 대한 정보 업데이트.
    //

    Size changedSize = new Size(0.0f, 0.0f);

    float x = left;
    float y = top;
    float w = right - left;
    float h = bottom - top;

    changedSize.width = w - mFrame.width;
    changedSize.height = h - mFrame.height;

    // Commits the frame actually laid out and drops any pending frame left by changeLayout.
    mFrame = new Rect(x, y, w, h);
    mFrameToChange = null;

    //
    // layout hierarchy.
    // onSizeChanged()가 onLayout()이 먼저 실행된 이후,OnGlobalLayoutListener()가 실행되어야함.
    //
      
    if (mSizeChanged && mGlobalLayout) {
      // Redraws the bitmaps only when the size changed and the first global-layout pass has
      // already run; that first drawing comes from the listener itself.
      layoutSubviews();
    }

    // Reset so that later layouts at the same size skip the bitmap rebuild.
    mSizeChanged = false;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    // Android calls this from layout() before onLayout, so onLayout in the same pass sees the
    // flag.
    mSizeChanged = true;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    // The same hook runs on attach and on detach, so an override cannot tell the two apart from
    // the call alone.
    didMoveToSuperview();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    
    didMoveToSuperview();
  }

  protected void onCreateView(AttributeSet attrs) {
    mThumbImages = new HashMap<>();
    mMinimumTrackImages = new HashMap<>();
    mMaximumTrackImages = new HashMap<>();

    mMinimumValue = 0.0f;
    mMaximumValue = 1.0f;

    // Whatever thumb the SeekBar's theme supplied becomes the default for all three states.
    Drawable thumbImage = getDefaultThumbImage();

    // state keys: 0 = normal, 1 = highlighted, 4 = selected
    mThumbImages.put(0, thumbImage);
    mThumbImages.put(1, thumbImage);
    mThumbImages.put(4, thumbImage);
    mThumbImage = new StateListDrawable();
    // Only a wildcard entry at first, so every state shows the same drawable until a setter adds
    // pressed and selected entries.
    mThumbImage.addState(StateSet.WILD_CARD, thumbImage);

    Drawable minimumTrackColor = new ColorDrawable(Color.argb(255, 21, 124, 247));

    mMinimumTrackImages.put(0, minimumTrackColor);
    mMinimumTrackImages.put(1, minimumTrackColor);
    mMinimumTrackImages.put(4, minimumTrackColor);
    mMinimumTrackImage = new StateListDrawable();
    mMinimumTrackImage.addState(StateSet.WILD_CARD, minimumTrackColor);

    Drawable maximumTrackColor = new ColorDrawable(Color.argb(255, 182, 181, 182));

    mMaximumTrackImages.put(0, maximumTrackColor);
    mMaximumTrackImages.put(1, maximumTrackColor);
    mMaximumTrackImages.put(4, maximumTrackColor);
    mMaximumTrackImage = new StateListDrawable();
    mMaximumTrackImage.addState(StateSet.WILD_CARD, maximumTrackColor);

    // With the default 0 to 1 range, getActualMax gives 100. The slider registers itself as
    // listener, so replacing the listener from outside would stop Delegate callbacks.
    setMax(getActualMax());
    setOnSeekBarChangeListener(this);
  }

  protected void onInflateView() {
  }

  protected void initAttributes() {
  }

  protected void initSubviews() {
  }

  protected void layoutSubviews() {
    // Both bitmaps take their height from getBounds, so this must run after the view has a
    // laid-out size.
    setProgressDrawable(mMaximumTrackImage, mMinimumTrackImage);
    setThumb(getScaledThumbImage(mThumbImage));
    mLayoutDone = true;
  }

  protected void didMoveToSuperview() {
  }

  protected void enableGlobalLayout() {
    // The listener removes itself on its first call, so it fires only once per enableGlobalLayout
    // call.
    getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        getViewTreeObserver().removeOnGlobalLayoutListener(this);

        layoutSubviews();
        mGlobalLayout = true;
      }
    });
  }

  public void removeFromSuperview() {
    ViewGroup parent = (ViewGroup) getParent();
    if (parent != null) parent.removeView(this);
  }

  public void setAutoresizingMask(int autoresizingMask) {
    // Other kinds of layout params are replaced by a zero-frame BKLayoutParams so the mask has
    // somewhere to live. The earlier width and height are dropped.
    if (getLayoutParams() instanceof BKView.BKLayoutParams == false) {
      setLayoutParams(new BKView.BKLayoutParams(new Rect(0.0f, 0.0f, 0.0f, 0.0f)));
    }

    ((BKLayoutParams) getLayoutParams()).autoresizingMask = autoresizingMask;
  }

  public int getAutoresizingMask() {
    // Returns 0 when the params are not BKLayoutParams.
    return (getLayoutParams() instanceof BKLayoutParams) ?
        ((BKLayoutParams) getLayoutParams()).autoresizingMask : 0;
  }

  /**
   * Carries the autoresizing mask over so that frame changes keep it.
   */
  protected void setLayoutParams(Rect frame) {
    BKLayoutParams lp = new BKLayoutParams(frame);
    if (getLayoutParams() instanceof BKLayoutParams) {
      lp.autoresizingMask = ((BKLayoutParams)getLayoutParams()).autoresizingMask;
    }

    setLayoutParams(lp);
  }

  protected void setLayoutParams(Point origin, Size size) {
    BKLayoutParams lp = new BKLayoutParams(origin, size);

    if (getLayoutParams() instanceof BKLayoutParams) {
      lp.autoresizingMask = ((BKLayoutParams)getLayoutParams()).autoresizingMask;
    }

    setLayoutParams(lp);
  }

  protected Rect getLayoutFrame(Context context, AttributeSet attrs) {
    Rect frame;
    try {
      // Reads layout_x, layout_y, layout_width and layout_height as pixel offsets; missing
      // attributes give 0. Any exception yields a zero rectangle.
      TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BKView_Layout);

      float x = a.getDimensionPixelOffset(R.styleable.BKView_Layout_android_layout_x, 0);
      float y = a.getDimensionPixelOffset(R.styleable.BKView_Layout_android_layout_y, 0);
      float w = a.getDimensionPixelOffset(R.styleable.BKView_Layout_android_layout_width, 0);
      float h = a.getDimensionPixelOffset(R.styleable.BKView_Layout_android_layout_height, 0);

      a.recycle();

      frame = new Rect(x, y, w, h);

    } catch (Exception e) {
      frame = new Rect(0.0f, 0.0f, 0.0f, 0.0f);
    }

    return frame;
  }

  @Override
  public void setFrame(Rect frame) {
    // Edges are truncated to int. For example, x 10.7 with width 20.6 gives l 10 and r 31.
    int l = (int) frame.x;
    int t = (int) frame.y;
    int r = (int) (frame.x + frame.width);
    int b = (int) (frame.y + frame.height);

    changeLayout(l, t, r, b);
    // The layout params are updated too, so the next layout pass from the parent keeps this frame.
    setLayoutParams(frame);

    if (BKAnimator.isReadyToAnimate()) {
      BKAnimator.setFrame(this, frame);
    }
  }

  @Override
  public Rect getFrame() {
    return (mFrameToChange != null) ? mFrameToChange : mFrame;
  }

  @Override
  public void setBounds(Rect bounds) {
    Rect frame = getFrame();

    int l = (int) frame.x;
    int t = (int) frame.y;
    // Only the size of bounds is used; the origin stays at the current frame's origin.
    int r = (int) (frame.x + bounds.width);
    int b = (int) (frame.y + bounds.height);

    changeLayout(l, t, r, b);
    setLayoutParams(getOrigin(), bounds.size());

    if (BKAnimator.isReadyToAnimate()) {
      BKAnimator.setBounds(this, bounds);
    }
  }

  @Override
  public Rect getBounds() {
    // Built from getFrame's size, so it reflects a pending change.
    return new Rect(getFrame().size());
  }

  @Override
  public void setOrigin(Point origin) {
    Rect frame = getFrame();

    int l = (int) origin.x;
    int t = (int) origin.y;
    int r = (int) (origin.x + frame.width);
    int b = (int) (origin.y + frame.height);

    changeLayout(l, t, r, b);
    setLayoutParams(origin, mFrame.size());

    if (BKAnimator.isReadyToAnimate()) {
      BKAnimator.setOrigin(this, origin);
    }
  }

  @Override
  public Point getOrigin() {
    Rect frame = getFrame();

    float x = frame.x;
    float y = frame.y;

    return new Point(x, y);
  }

  @Override
  public void setCenter(Point center) {
    Rect frame = getFrame();

    // Truncation keeps the width. For example, center.x 50 with width 31 gives l (int)34.5 = 34
    // and r (int)65.5 = 65, still 31 wide.
    int l = (int) (center.x - frame.width / 2);
    int t = (int) (center.y - frame.height / 2);
    int r = (int) (center.x + frame.width / 2);
    int b = (int) (center.y + frame.height / 2);

    changeLayout(l, t, r, b);
    setLayoutParams(new Point(l, t), frame.size());
    
    if (BKAnimator.isReadyToAnimate()) {
      BKAnimator.setCenter(this, center);
    }
  }

  @Override
  public Point getCenter() {
    Rect frame = getFrame();

    float x = frame.x + frame.width / 2;
    float y = frame.y + frame.height / 2;

    return new Point(x, y);
  }

  @Override
  public void sizeToFit() {
    // getSizeThatFits returns the current frame size, so this lays the view out again at the same
    // size unless a subclass overrides it.
    Size size = getSizeThatFits();
    Rect frame = getFrame();

    int l = (int) frame.x;
    int t = (int) frame.y;
    int r = (int) (frame.x + size.width);
    int b = (int) (frame.y + size.height);

    changeLayout(l, t, r, b);
    setLayoutParams(new Point(l, t), size);
  }

  @Override
  public Size getSizeThatFits() {
    return getFrame().size();
  }

  @Override
  public void setHidden(boolean hidden) {
    setVisibility(hidden ? INVISIBLE : VISIBLE);
    // Records the visibility in the shared map so that setAlpha can restore it once alpha rises
    // above zero.
    BKView.sVisibilities.put(this, getVisibility());
  }

  @Override
  public boolean isHidden() {
    int visibility = getVisibility();

    // The recorded value wins over the live one. A view last set shown but made invisible by alpha
    // 0 still reports not hidden.
    if (BKView.sVisibilities.containsKey(this)) {
      visibility = BKView.sVisibilities.get(this);
    }

    return visibility != VISIBLE;
  }

  @Override
  public void setAlpha(float alpha) {
    super.setAlpha(alpha);

    // While animating, visibility is left alone. Otherwise alpha 0 hides the view, and a positive
    // alpha restores the recorded visibility, or VISIBLE if none was recorded.
    if (BKAnimator.isReadyToAnimate()) {
      BKAnimator.setAlpha(this, alpha);
    } else if (alpha > 0.0f) {
      int visibility = VISIBLE;
      if (BKView.sVisibilities.containsKey(this)) {
        visibility = BKView.sVisibilities.get(this);
      }

      setVisibility(visibility);
    } else {
      setVisibility(INVISIBLE);
    }
  }

  @Override
  public void setTransform(AffineTransform transform) {
    // The transform applies only through the animator; outside animation the call has no effect.
    if (BKAnimator.isReadyToAnimate()) {
      BKAnimator.setTransform(this, transform);
    }
  }

  @Override
  public AffineTransform getTransform() {
    return AffineTransform.identity();
  }

  public void setBorderWidth(float borderWidth) {
    mBorderWidth = borderWidth;

    // The drawable background is rebuilt only while a border or radius is active; otherwise the
    // plain color background stays as it is.
    if (mBorderWidth > 0.0f || mCornerRadius > 0.0f) {
      reloadBackgroundDrawable();
    }
  }

  public float getBorderWidth() {
    return mBorderWidth;
  }

  public void setBorderColor(int borderColor) {
    mBorderColor = borderColor;

    if (mBorderWidth > 0.0f || mCornerRadius > 0.0f) {
      reloadBackgroundDrawable();
    }
  }

  public int getBorderColor() {
    return mBorderColor;
  }

  public void setCornerRadius(float cornerRadius) {
    mCornerRadius = cornerRadius;

    if ((mBorderWidth > 0.0f) || (mCornerRadius > 0.0f)) {
      reloadBackgroundDrawable();
    }
  }

  public float getCornerRadius() {
    return mCornerRadius;
  }


  @Override
  public void setBackgroundColor(int backgroundColor) {
    mBackgroundColor = backgroundColor;

    // Uses a plain color background when there is no border and no radius, and a rebuilt
    // GradientDrawable otherwise.
    if (!(mBorderWidth > 0.0f) && !(mCornerRadius > 0.0f)) {
      super.setBackgroundColor(mBackgroundColor);
    } else {
      reloadBackgroundDrawable();
    }
  }

  public void setUserInteractionEnabled(boolean userInteractionEnabled) {
    mUserInteractionEnabled = userInteractionEnabled;
  }

  public boolean isUserInteractionEnabled() {
    return mUserInteractionEnabled;
  }

  public void setDelegate(Delegate delegate) {
    mDelegate = delegate;
  }

  public Delegate getDelegate() {
    return mDelegate;
  }

  public void setMaximumValue(float maximumValue) {
    // Recomputes the progress max; for example, min 0 and max 2.5 give 250.
    mMaximumValue = maximumValue;
    setMax(getActualMax());
  }

  public float getMaximumValue() {
    return mMaximumValue;
  }

  public void setMinimumValue(float minimumValue) {
    mMinimumValue = minimumValue;
    setMax(getActualMax());
  }

  public float getMinimumValue() {
    return mMinimumValue;
  }

  public void setValue(float value) {
    // For example, value 0.567 with min 0 gives 56.7, truncated to 56. SeekBar clamps out-of-range
    // progress. Secondary progress follows primary.
    int progress = (int) ((value * 100.0f) - (mMinimumValue * 100.0f));

    setProgress(progress);
    setSecondaryProgress(progress);
  }

  public float getValue() {
    // Inverse of setValue; for example, progress 50 with min 1 gives 1.5.
    return (getProgress() / 100.0f) + mMinimumValue;
  }

  public void setThumbImageDrawable(Drawable thumbImage, int state) {
    mThumbImages.put(state, thumbImage);

    mThumbImage = new StateListDrawable();
    // StateListDrawable uses the first entry that matches, so pressed beats selected, and the
    // wildcard last acts as the fallback for every other state.
    mThumbImage.addState(new int[] { android.R.attr.state_pressed }, mThumbImages.get(1));
    mThumbImage.addState(new int[] { android.R.attr.state_selected }, mThumbImages.get(4));
    mThumbImage.addState(StateSet.WILD_CARD, mThumbImages.get(0));

    // Before the first layout the drawable is only stored; layoutSubviews applies it later.
    if (mLayoutDone) {
      setThumb(getScaledThumbImage(mThumbImage));
    }
  }

  public Drawable getThumbImageDrawable(int state) {
    return mThumbImages.get(state);
  }

  public void setMinimumTrackImageDrawable(Drawable minimumTrackImage, int state) {
    mMinimumTrackImages.put(state, minimumTrackImage);

    mMinimumTrackImage = new StateListDrawable();
    mMinimumTrackImage.addState(new int[] { android.R.attr.state_pressed }, mMinimumTrackImages.get(1));
    mMinimumTrackImage.addState(new int[] { android.R.attr.state_selected }, mMinimumTrackImages.get(4));
    mMinimumTrackImage.addState(StateSet.WILD_CARD, mMinimumTrackImages.get(0));

    if (mLayoutDone) {
      // Rebuilt with both track drawables because both share one LayerDrawable.
      setProgressDrawable(mMaximumTrackImage, mMinimumTrackImage);
    }
  }

  public Drawable getMinimumTrackImageDrawable(int state) {
    return mMinimumTrackImages.get(state);
  }

  public void setMaximumTrackImageDrawable(Drawable maximumTrackImage, int state) {
    mMaximumTrackImages.put(state, maximumTrackImage);

    mMaximumTrackImage = new StateListDrawable();
    mMaximumTrackImage.addState(new int[] { android.R.attr.state_pressed }, mMaximumTrackImages.get(1));
    mMaximumTrackImage.addState(new int[] { android.R.attr.state_selected }, mMaximumTrackImages.get(4));
    mMaximumTrackImage.addState(StateSet.WILD_CARD, mMaximumTrackImages.get(0));

    if (mLayoutDone) {
      setProgressDrawable(mMaximumTrackImage, mMinimumTrackImage);
    }
  }

  public Drawable getMaximumTrackImageDrawable(int state) {
    return mMaximumTrackImages.get(state);
  }

  protected Drawable getDefaultThumbImage() {
    return super.getThumb();
  }

  protected void setProgressDrawable(Drawable maxTrackImage, Drawable minTrackImage) {
    Drawable backgroundDrawable = getScaledTrackImage(maxTrackImage);
    Drawable progressDrawable = getScaledTrackImage(minTrackImage);

    // Layer 0 is the full-width maximum track. Layer 1 is the minimum track inside a horizontal
    // ClipDrawable anchored left, which ProgressBar reveals in proportion to progress.
    LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] {
        backgroundDrawable,
        new ClipDrawable(progressDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL),
    });

    // These ids let ProgressBar find the background and progress layers.
    layerDrawable.setId(0, android.R.id.background);
    layerDrawable.setId(1, android.R.id.progress);

    setProgressDrawable(layerDrawable);
  }

  protected Drawable getScaledTrackImage(Drawable trackImage) {
    // ColorDrawable reports an intrinsic size of -1, so at least 1dp is used. The image is centred
    // vertically; for example, a height of 40 and an image height of 4 give t 18 and b 22.
    int imageWidth = Math.max(trackImage.getIntrinsicWidth(), (int) DisplayUtils.DP2PX(1.0f));
    int imageHeight = Math.max(trackImage.getIntrinsicHeight(), (int) DisplayUtils.DP2PX(1.0f));

    // Before layout the bounds height is 0, which gives a 1dp-tall bitmap.
    int boundsHeight = Math.max((int) getBounds().height, (int) DisplayUtils.DP2PX(1.0f));

    Bitmap bitmap = BitmapUtils.createBitmap(imageWidth, boundsHeight, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);

    int l = 0;
    int t = Math.max((boundsHeight - imageHeight) / 2, 0);
    int r = imageWidth;
    int b = Math.min((boundsHeight + imageHeight) / 2, boundsHeight);

    trackImage.setBounds(l, t, r, b);
    trackImage.draw(canvas);

    return new BitmapDrawable(BaseKit.getResources(), bitmap);
  }

  protected Drawable getScaledThumbImage(Drawable thumbImage) {
    int imageWidth = Math.max(thumbImage.getIntrinsicWidth(), (int) DisplayUtils.DP2PX(1.0f));
    int imageHeight = Math.max(thumbImage.getIntrinsicHeight(), (int) DisplayUtils.DP2PX(1.0f));

    int boundsHeight = Math.max((int) getBounds().height, (int) DisplayUtils.DP2PX(1.0f));
    // Width keeps the image's aspect ratio at the view height. For example, a 20x40 image at
    // height 60 gives width 30, with the image at its natural size from (5,10) to (25,50).
    int boundsWidth = (int) Math.ceil(boundsHeight * ((float) imageWidth / (float) imageHeight));

    Bitmap bitmap = BitmapUtils.createBitmap(boundsWidth, boundsHeight, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);

    int l = Math.max((boundsWidth - imageWidth) / 2, 0);
    int t = Math.max((boundsHeight - imageHeight) / 2, 0);
    int r = Math.min((boundsWidth + imageWidth) / 2, boundsWidth);
    int b = Math.min((boundsHeight + imageHeight) / 2, boundsHeight);

    thumbImage.setBounds(l, t, r, b);
    thumbImage.draw(canvas);

    return new BitmapDrawable(BaseKit.getResources(), bitmap);
  }

  protected int getActualMax() {
    // Range in hundredths, truncated; for example, min 0.5 and max 1 give 50.
    return (int) ((mMaximumValue * 100.0f) - (mMinimumValue * 100.0f));
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // fromUser is not checked, so setValue calls from code also reach the Delegate.
    float actualValue = (progress / 100.0f) + mMinimumValue;

    if (mDelegate != null) {
      mDelegate.sliderDidChangeValue(this, actualValue);
    }
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
    if (mDelegate != null) {
      mDelegate.sliderTouchDown(this);
    }
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
    if (mDelegate != null) {
      mDelegate.sliderTouchUp(this);
    }
  }

  private void changeLayout(int left, int top, int right, int bottom) {
    float x = left;
    float y = top;
    float w = right - left;
    float h = bottom - top;

    // The pending frame lasts until the next onLayout replaces it with the real result.
    mFrameToChange = new Rect(x, y, w, h);
    layout(left, top, right, bottom);
  }

  private void reloadBackgroundDrawable() {
    GradientDrawable background = new GradientDrawable();

    background.setShape(GradientDrawable.RECTANGLE);
    background.setColor(mBackgroundColor);
    
    if (mCornerRadius > 0.0f) {
      background.setCornerRadius(mCornerRadius);
    }

    if (mBorderWidth > 0.0f && mBorderColor != 0) {
      // A stroke is drawn only with a non-zero color. Its width is at least 1 pixel after the int
      // cast, so 0.5 becomes 1.
      background.setStroke((int) (Math.max(mBorderWidth, 1.0f)), mBorderColor);
    }
    
    setBackground(background);
  }

  @Override
  public boolean handleBackPressed() {
    // Never consumes the back press.
    return false;
  }

  @Override
  public void release() {
    
  }
}
