/*
 * A view that shows a drawable inside an inner container view (mMaskView) and sizes it from a
 * scale mode, a gravity and an optional cap at the image's intrinsic size. Each setter for image,
 * scale mode, actual mode, gravity or floating re-runs layoutImageView when a drawable is present
 * and layout is not locked, and lockLayout/commitLayout let several changes share one layout pass.
 * Border and corner calls are forwarded to the container, so they outline the image area rather
 * than the whole view. zoomTo rescales the view from the frame recorded at its first layout and
 * updates a parent scroll view's content size and offset.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class BKImageView extends BKView
{
	// Constructors
	public BKImageView(Context context)             { super(context); }
	public BKImageView(Context context, Rect frame) { super(context, frame); }
	public BKImageView(Context context, AttributeSet attrs) { super(context, attrs); }
	public BKImageView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
	
	// Initialize
	@Override protected void initAttributes()
	{
		super.initAttributes();
		
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setUserInteractionEnabled(false);
				
		// SCALE stretches the image to the full bounds until another mode is chosen.
		mScaleMode = BKContentMode.SCALE;
		mGravity = BKGeometry.BKGravity.Center;
		// A zero rect means no frame has been recorded yet; layoutImageView fills it once on its
		// first run.
		mOriginalFrame = new Rect(0, 0, 0, 0);
		mZoomMatrix = new Matrix();
	}
	
	@Override protected void initSubviews()
	{
		super.initSubviews();
	
		// mMaskView
		mMaskView = new BKView(this.getContext());
		// Both subviews get explicit frames from layoutImageView, so automatic resizing is
		// switched off.
		mMaskView.setAutoresizingMask(BKViewAutoresizingNone);
		mMaskView.setBackgroundColor(Color.TRANSPARENT);
		mMaskView.setUserInteractionEnabled(false);
		addView(mMaskView);
		
		// mImageView
		mImageView = new android.widget.ImageView(this.getContext());
		BKView.setAutoresizingMask(mImageView, BKViewAutoresizingNone);
		mImageView.setBackgroundColor(Color.TRANSPARENT);
		// FIT_XY stretches the drawable to exactly the frame layoutImageView computes; zoomTo
		// switches this to MATRIX.
		mImageView.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
		
		// The image view sits inside the container, so its frame is in the container's
		// coordinates.
		mMaskView.addView(mImageView);
	}
	
	@Override protected void layoutSubviews()
	{
		super.layoutSubviews();
		
		// Re-running on each layout pass keeps the image placement in step with changes to this
		// view's bounds.
		if(mImageView.getDrawable() != null && mLockLayout == false)
		{
			this.layoutImageView();
		}
	}
	
	// Image
	public void setImageDrawable(Drawable image)
	{
		mImageView.setImageDrawable(image);
		
		// if image not null and layout not locked, lay out the image
		if(mImageView.getDrawable() != null && mLockLayout == false)
		{
			this.layoutImageView();
		}
	}
	
	public Drawable getImageDrawable()
	{
		return mImageView.getDrawable();
	}
	
	// Scale mode
	public void setScaleMode(BKView.BKContentMode scaleMode)
	{
		mScaleMode = scaleMode;
		
		// if image not null and layout not locked, lay out the image
		if(mImageView.getDrawable() != null && mLockLayout == false)
		{
			this.layoutImageView();
		}
	}
	
	public BKView.BKContentMode getScaleMode()
	{
		return mScaleMode;
	}
	
	public void setActualMode(boolean actualMode) {
		mActualMode = actualMode;
		
		if(mImageView.getDrawable() != null && mLockLayout == false) {
			this.layoutImageView();
		}
	}
	
	public boolean isActualMode() {
		return mActualMode;
	}
	
	// Gravity
	public void setGravity(BKGeometry.BKGravity gravity)
	{
		mGravity = gravity;
		
		// if image not null and layout not locked, lay out the image
		if(mImageView.getDrawable() != null && mLockLayout == false)
		{
			this.layoutImageView();
		}
	}
	
	public BKGeometry.BKGravity getGravity()
	{
		return mGravity;
	}
	
	// Image frame
	public Rect getImageFrame()
	{
		// Returns the container's frame, which is the visible image area in this view's
		// coordinates, clamped to the bounds.
		return mMaskView.getFrame();
	}
	
	// Floating
	public void setFloating(boolean floating) {
		mFloating = floating;
		
		if(mImageView.getDrawable() != null && mLockLayout == false) {
			this.layoutImageView();
		}
	}
	
	public boolean isFloating() {
		return mFloating;
	}
	
	// Border
	@Override public void setBorderWidth(float borderWidth)
	{
		mMaskView.setBorderWidth(borderWidth);
	}
	
	@Override public float getBorderWidth()
	{
		return mMaskView.getBorderWidth();
	}
	
	@Override public void setBorderColor(int borderColor)
	{
		mMaskView.setBorderColor(borderColor);
	}
	
	@Override public int getBorderColor()
	{
		return mMaskView.getBorderColor();
	}
	
	// Corner
	@Override public void setCornerRadius(float cornerRadius)
	{
		mMaskView.setCornerRadius(cornerRadius);
	}
	
	@Override public float getCornerRadius()
	{
		return mMaskView.getCornerRadius();
	}
	
	// Lock layout
	public void lockLayout()
	{
		mLockLayout = true;
	}
	
	/**
	 * Performs the layout while the lock is still set and then clears it; calling this without
	 * lockLayout just forces one layout.
	 */
	public void commitLayout()
	{
		if(mImageView.getDrawable() != null)
		{
			this.layoutImageView();
		}
		
		mLockLayout = false;
	}
	
	// Touch
	public boolean pointInsideImage(Point point)
	{
		// Hit-tests against the container frame, so empty margins around a fitted image do not
		// count; the point must be in this view's coordinates.
		Rect rect = mMaskView.getFrame();
		return rect.contains(point);
	}
	
	/**
	 * When true, the setters only store their values and layout waits for commitLayout.
	 */
	private boolean mLockLayout;
	
	private boolean mActualMode;
	private boolean mFloating;
	
	private android.widget.ImageView mImageView;
	private BKGeometry.BKGravity mGravity;
	private BKContentMode mScaleMode;
	private BKView mMaskView;
	
	/**
	 * This view's frame at its first layout; zoomTo scales everything from it.
	 */
	private Rect mOriginalFrame;
	private Matrix mZoomMatrix;
	
	private void layoutImageView()
	{
		// Set the frame for mMaskView and mImageView
		Size size = this.getImageSizeForScaleMode(mScaleMode);
		// Actual mode never enlarges past the intrinsic size. Example: bounds 400x300 with FIT on
		// a 200x100 image gives 400x200, which is then replaced by 200x100.
		if(mActualMode) {
			if(size.width > ImageUtils.getImageSize(mImageView.getDrawable()).width || size.height > ImageUtils.getImageSize(mImageView.getDrawable()).height) {
				size = ImageUtils.getImageSize(mImageView.getDrawable());
			}
		}
		// A ColorDrawable always fills the whole bounds, whatever the scale mode.
		if(mImageView.getDrawable() instanceof ColorDrawable) {
			size = getBounds().size();
		}
		// The container gets the size clamped to the bounds, and the image keeps the full size
		// centred inside it. Example: bounds 300x300 with FILL on a 200x100 image gives 600x300,
		// so the container is 300x300 at 0,0 and the image frame is 600x300 at x = -150. The
		// container must be set first because the image frame is computed from its bounds.
		mMaskView.setFrame(this.getMaskFrameForImageSize(size, mGravity));
		BKView.setFrame(mImageView, this.getImageFrameForImageSize(size, mGravity));
		// Clears any earlier transform so the new frame is shown unscaled.
		BKView.setTransform(mImageView, AffineTransform.identity());
		
		// Records only the first laid-out frame, so later zooming does not change the reference.
		if (mOriginalFrame.width == 0 && mOriginalFrame.height == 0) {
			mOriginalFrame = this.getFrame();
		}
		
		if (mFloating) {
			this.floatRandomly();
		}
	}
	
	private Rect getMaskFrameForImageSize(Size imageSize, BKGeometry.BKGravity gravity)
	{
		Rect rcMask = new Rect(0, 0, 0, 0);
		
		// Clamping keeps the container inside this view even when FILL produces a larger size.
		float minWidth = Math.min(imageSize.width, getBounds().width);
		float minHeight = Math.min(imageSize.height, getBounds().height);
		
		// Center gravity
		rcMask.width = minWidth;
		rcMask.height = minHeight;
		// Centre is the default; the left/right and top/bottom checks then override one axis each.
		rcMask.x = 0 + (getBounds().width - rcMask.width) / 2;
		rcMask.y = 0 + (getBounds().height - rcMask.height) / 2;
		
		// Top, Bottom, Left, Right
		if(BKGeometry.BKGravity.isLeft(gravity))
		{
			rcMask.x = 0;
		}
		else if(BKGeometry.BKGravity.isRight(gravity))
		{
			rcMask.x = getBounds().width - rcMask.width;
		}
		
		if(BKGeometry.BKGravity.isTop(gravity))
		{
			rcMask.y = 0;
		}
		else if(BKGeometry.BKGravity.isBottom(gravity))
		{
			rcMask.y = getBounds().height - rcMask.height;
		}
		
		return rcMask;
	}
	
	private Rect getImageFrameForImageSize(Size imageSize, BKGeometry.BKGravity gravity)
	{
		Rect rcImage = new Rect(0, 0, 0, 0);
		
		// Center gravity
		rcImage.width = imageSize.width;
		rcImage.height = imageSize.height;
		// Centred against the container's current bounds, so the container frame must already be
		// set.
		rcImage.x = 0 + (mMaskView.getBounds().width - rcImage.width) / 2;
		rcImage.y = 0 + (mMaskView.getBounds().height - rcImage.height) / 2;
		
		// Top, Bottom, Left, Right
		if(BKGeometry.BKGravity.isLeft(gravity))
		{
			rcImage.x = 0;
		}
		else if(BKGeometry.BKGravity.isRight(gravity))
		{
			rcImage.x = mMaskView.getBounds().width - rcImage.width;
		}
		
		if(BKGeometry.BKGravity.isTop(gravity))
		{
			rcImage.y = 0;
		}
		else if(BKGeometry.BKGravity.isBottom(gravity))
		{
			rcImage.y = mMaskView.getBounds().height - rcImage.height;
		}
		
		return rcImage;
	}
	
	/**
	 * AUTOMATIC fills when the bounds and the image share an orientation and fits otherwise.
	 * Example: bounds 400x300 with an 800x400 image fills to 600x300, while a 300x600 image fits
	 * to 150x300. Any mode not listed here uses the intrinsic size.
	 */
	private Size getImageSizeForScaleMode(BKContentMode scaleMode)
	{
		Size size;
		
		if(scaleMode == BKContentMode.AUTOMATIC) {
			size = this.getBounds().size().hasSameOrientation(ImageUtils.getImageSize(mImageView.getDrawable()))
					? getSizeAspectFill(this.getBounds(), ImageUtils.getImageSize(mImageView.getDrawable()))
					: getSizeAspectFit(this.getBounds(), ImageUtils.getImageSize(mImageView.getDrawable()));
		}
		else if(scaleMode == BKContentMode.FIT) {
			size = getSizeAspectFit(this.getBounds(), ImageUtils.getImageSize(mImageView.getDrawable()));
		}
		else if(scaleMode == BKContentMode.FILL) {
			size = getSizeAspectFill(this.getBounds(), ImageUtils.getImageSize(mImageView.getDrawable()));
		}
		else if(scaleMode == BKContentMode.SCALE) {
			size = this.getBounds().size();
		}
		else {
			size = ImageUtils.getImageSize(mImageView.getDrawable());
		}
		
		return size;
	}
	
	private void floatRandomly() {
	}
	
	private float getRandomDistance() {
		return 0.0f;
	}
	
	// Static methods
	public static void setImageDrawable(final android.widget.ImageView imageView,
										final Drawable drawable,
										final int[] stateSet)
	{
	}
	
	/**
	 * Matches the target height first and, if that is too wide, matches the width instead.
	 * Example: target 400x300 with source 100x200 gives ratio 0.5 and width 150, which fits, so
	 * the result is 150x300.
	 */
	public static Size getSizeAspectFit(Rect rcTarget, Size szSource)
	{
		float ratio = szSource.width / szSource.height;
		float width = rcTarget.height * ratio;
		float height = rcTarget.height;
		
		if(width > rcTarget.width)
		{
			width = rcTarget.width;
			height = width / ratio;
		}
		
		return new Size(width, height);
	}
	
	/**
	 * Matches the target height first and, if that is narrower than the target, matches the width
	 * instead. Example: target 400x300 with source 100x200 gives width 150 < 400, so the result is
	 * 400x800.
	 */
	public static Size getSizeAspectFill(Rect rcTarget, Size szSource)
	{
		float ratio = szSource.width / szSource.height;
		float width = rcTarget.height * ratio;
		float height = rcTarget.height;
		
		if(width < rcTarget.width)
		{
			width = rcTarget.width;
			height = width / ratio;
		}
		
		return new Size(width, height);
	}
	
	/**
	 * Relies on mOriginalFrame from an earlier layout; with the initial zero rect, every computed
	 * size is zero.
	 */
	public void zoomTo(float scale, float[] actionDownPointer, BKScrollView parent)
	{
		if (mImageView.getDrawable() == null)
			return;
		
		float pivotX, pivotY;
		
		// MATRIX scale type makes the image matrix set below control how the drawable is drawn.
		if (mImageView.getScaleType() != android.widget.ImageView.ScaleType.MATRIX)
			mImageView.setScaleType(android.widget.ImageView.ScaleType.MATRIX);
		
		// The touch point is made relative to this view, clamped, and shifted into the parent's
		// content space by its scroll offset.
		pivotX = Math.min(Math.max(actionDownPointer[0] - getOrigin().x, 0), getOrigin().x + getBounds().width)
				+ parent.getContentOffset().x;
		pivotY = Math.min(Math.max(actionDownPointer[1] - getOrigin().y, 0), getOrigin().y + getBounds().height)
				+ parent.getContentOffset().y;
		
		// The pivot's fraction of the content size, capped at 1, decides how much of the growth
		// goes into the scroll offset.
		float scaleX = Math.min(pivotX / parent.getContentSize().width, 1);
		float scaleY = Math.min(pivotY / parent.getContentSize().height, 1);
		
		//calculate the offset for the scrollview to set the scroll position, when zooming in/out
		float xOffset = mOriginalFrame.width * (scale - 1) * scaleX;
		float yOffset = mOriginalFrame.height * (scale - 1) * scaleY;
		
		parent.getContentSize().width = mOriginalFrame.width * scale;
		parent.getContentSize().height = mOriginalFrame.height * scale;
		parent.setContentOffset(new Point(xOffset, yOffset));
		
		float frameX=0, frameY=0, frameW=0, frameH=0;
		
		// Moves the frame left by half its growth, but never past 0.
		frameX = pivotX = Math.max(mOriginalFrame.x - mOriginalFrame.width * (scale - 1) / 2, 0);
		frameY = pivotY = Math.max(mOriginalFrame.y - mOriginalFrame.height * (scale - 1) / 2, 0);
		frameW = mOriginalFrame.width * scale;
		frameH = mOriginalFrame.height * scale;
		
		setFrame(new Rect(frameX, frameY, frameW, frameH));
		
		float drawableWidth = mImageView.getDrawable().getIntrinsicWidth();
		float drawableHeight = mImageView.getDrawable().getIntrinsicHeight();
		float origFrameWidth = mOriginalFrame.width;
		float origFrameHeight = mOriginalFrame.height;
		
		// The matrix maps intrinsic pixels to the original frame and then applies the zoom.
		// Example: a 1000-pixel-wide drawable in a 500-wide frame at scale 2 gives 0.5 * 2 = 1.0.
		float scaleXToSet = origFrameWidth / drawableWidth;
		float scaleYToSet = origFrameHeight / drawableHeight;
		
		scaleXToSet *= scale;
		scaleYToSet *= scale;
		
		mZoomMatrix.reset();
		mZoomMatrix.postScale(scaleXToSet, scaleYToSet);
		mImageView.setImageMatrix(mZoomMatrix);
		
		// Asks the parent to lay out again now that its content size and offset have changed.
		BKView.requestLayout(parent);
	}
}
