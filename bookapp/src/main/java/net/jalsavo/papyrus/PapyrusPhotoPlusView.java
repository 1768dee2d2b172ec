/*
 * Shows one photo with a caption that sits below it or over its bottom edge, configured from a
 * PapyrusObject's properties in setObject. A tap inside the image, or a pinch that grows, moves
 * the photo view into the host view. It animates the photo to fill the host, then swaps in a
 * zoomable scroll view, dims the background and freezes the book view. A second tap or a back
 * press reverses those steps in the same order. mPhotoMaximized, mNormalPhotoFrame and the single
 * tap recognizer, which moves between this view and the maximized view, are the state these paths
 * share.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKImageScrollView;
import net.jalsavo.papyrus.basekit.BKImageView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.GestureRecognizer;
import net.jalsavo.papyrus.basekit.PinchGestureRecognizer;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.TapGestureRecognizer;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusPhotoPlusView extends PapyrusObjectView {
	protected BKImageView mPhotoView;
	protected PapyrusCaptionView mCaptionView;
	/**
	 * Photo frame in host-view coordinates, saved just before maximizing; restorePhoto animates
	 * back to it.
	 */
	protected Rect mNormalPhotoFrame;
	protected BKView mDimView;
	/**
	 * Created the first time a maximize animation completes, then reused for later maximizes.
	 */
	protected BKImageScrollView mMaximizedView;
	/**
	 * Set as soon as a maximize or restore animation starts, not when it ends, so it can be true
	 * while the photo is still animating.
	 */
	protected boolean mPhotoMaximized; 
	protected PinchGestureRecognizer mPinchRecognizer;
	protected TapGestureRecognizer mTapRecognizer;
	
	private PapyrusImage mImage;
	private BKView.BKContentMode mScaleMode;
	private BKView.BKContentMode mMaximizeScaleMode;
	private BKGeometry.BKGravity mGravity;
	private BKGeometry.BKGravity mHalfSide;
	/**
	 * Cached half of mImage for mHalfSide; it is cleared whenever the image or the side changes.
	 */
	private PapyrusImage mHalfImage;
	private boolean mHalfMode;
	private int mBorderColor;
	private int mShadowColor;
	private int mDimColor;
	private float mBorderWidth;
	/**
	 * Zero means no fixed height, so layout uses the caption view's own fitted height.
	 */
	private float mCaptionHeight;
	private boolean mInnerCaption;
	private int mCaptionColor;
	private int mSubcaptionColor;
	private int mCaptionBackgroundColor;
	private boolean mPhotoHidden;

	public PapyrusPhotoPlusView(Context context, Rect frame) {
		super(context, frame);
	}
	
	/**
	 * These defaults also act as fallbacks in setObject, which passes the current field values to
	 * the property readers. Border width stays 0, so no border shows until setBorderWidth is
	 * called.
	 */
	protected void initAttributes() {
		super.initAttributes();
		
		mBorderColor	= Color.argb(0, 0, 0, 0);
		mShadowColor	= Color.argb(0, 0, 0, 0);
		mDimColor		= Color.argb(255, 255, 255, 255);
		mCaptionColor	= Color.argb(255, 0, 0, 0);
		mSubcaptionColor = Color.argb(255, 179, 179, 179);
		mCaptionBackgroundColor = Color.TRANSPARENT;
		mScaleMode		= BKView.BKContentMode.FILL;
		mMaximizeScaleMode = BKView.BKContentMode.FIT;
		mGravity		= BKGeometry.BKGravity.Center;
		mHalfSide		= BKGeometry.BKGravity.Center;
		
		this.initTapRecognizer();
		this.initPinchRecognizer();
	}
	
	/**
	 * The caption is added after the photo so it draws on top; putPhotoBackInPlace restores that
	 * order when the photo returns.
	 */
	protected void initSubviews() {
		super.initSubviews();
		
		mPhotoView = new BKImageView(this.getContext(), this.getBounds());
		mPhotoView.setAutoresizingMask(BKViewAutoresizingNone);
		mPhotoView.setBackgroundColor(Color.TRANSPARENT);
		mPhotoView.setScaleMode(mScaleMode);
		this.addView(mPhotoView);
		
		mCaptionView = new PapyrusCaptionView(this.getContext(), new Rect(0, 0, 0, 0));
		mCaptionView.setAutoresizingMask(BKViewAutoresizingNone);
		mCaptionView.setTextAlignment(BKView.BKTextAlignment.Left);
		this.addView(mCaptionView);
		
		this.normalBorder();
		this.normalShadow();
	}
	
	protected void layoutSubviews() {
		super.layoutSubviews();
		
		// When nothing has sized the caption yet, it is first given the full bounds and sized to
		// fit, so the height read below comes from its content.
		if (mCaptionView.getBounds().size().equals(new Size(0, 0)) && mCaptionHeight == 0) {
			mCaptionView.setFrame(this.getBounds());
			mCaptionView.sizeToFit();
		}
		
		// Example with bounds 300x200 and a 40px caption that is not inner, where 8dp is 16px: the
		// photo gets height 200 - 40 - 16 = 144. The caption is placed at y = 160 with height 40.
		// An inner caption keeps the photo at 200 and overlays its bottom 40px.
		float captionHeight = (mCaptionHeight == 0) ? mCaptionView.getHeight() : mCaptionHeight;
		boolean isExternalCaption = (captionHeight > 0 && !mInnerCaption);
		float x = 0;
		float y = 0;
		float w = this.getBounds().width;
		float h = this.getBounds().height - (isExternalCaption ? captionHeight + DisplayUtils.DP2PX(8) : 0);
		if (!mPhotoView.getBounds().equals(new Size(w, h))) {
			// While maximized, the photo view lives in the host view, so its frame must not be
			// reset from this view's layout.
			if (!mPhotoMaximized) {
				mPhotoView.setFrame(new Rect(x, y, w, h));
			}
		}
		
		x = 0;
		y = this.getBounds().height - captionHeight;
		w = this.getBounds().width;
		h = captionHeight;
		// The frame is set only when it changes, which avoids starting another layout pass each
		// time.
		if (!mCaptionView.getOrigin().equals(new Point(x, y)) || !mCaptionView.getBounds().size().equals(new Size(w, h))) {
			mCaptionView.setFrame(new Rect(x, y, w, h));
		}
		
		this.resizeShadow();
	}
	
	private void didMoveToSuperView() {
		if (mPhotoMaximized) {
			mMaximizedView.removeFromSuperview();
		}
		if (mDimView != null) {
			mDimView.removeFromSuperview();
		}
	}
	
	private void initTapRecognizer() {
		mTapRecognizer = new TapGestureRecognizer();
		// The action is named by a string, so renaming didTapWithGestureRecognizer would break tap
		// handling.
		mTapRecognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
		mTapRecognizer.setDelegate(this);
		mTapRecognizer.setNumberOfTapsRequired(1);
		this.addGestureRecognizer(mTapRecognizer);
	}
	
	private void initPinchRecognizer() {
		mPinchRecognizer = new PinchGestureRecognizer();
		mPinchRecognizer.addTargetWithAction(this, "didPinchWithGestureRecognizer");
		mPinchRecognizer.setDelegate(this);
		this.addGestureRecognizer(mPinchRecognizer);
	}
	
	/**
	 * Properties are applied first so the image drawable is chosen with the final half-mode
	 * settings. The image is then loaded in order of preference: filename (unless lazy loading), a
	 * cached image-url, an async image-url download, or an async filename load. The default image
	 * is shown until a callback reaches didLoadImage.
	 */
	public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
		super.setObject(object, helper);
		// With lazy loading this passes null, leaving the image to the loading branch below.
		this.setImage(object.isLazyLoading() ? null : this.imageForProperty("filename", isImageDownloadable()));
		this.setCaption(this.valueForProperty("caption"));
		this.setSubcaption(this.valueForProperty("subcaption"));
		this.setScaleMode(this.contentModeForProperty("scale-mode", mScaleMode));
		this.setMaximizeScaleMode(this.contentModeForProperty("maximize-scale-mode", mMaximizeScaleMode));
		this.setGravity(this.gravityForProperty("content-gravity", mGravity));
		this.setHalfMode(this.boolValueForProperty("half-mode", false));
		this.setHalfSide(this.gravityForProperty("half-side", BKGeometry.BKGravity.Center));
		this.setBorderColor(this.colorForProperty("content-border-color", mBorderColor));
		this.setShadowColor(this.colorForProperty("shadow-color", mShadowColor));
		this.setDimColor(this.colorForProperty("dim-color", mDimColor));
		this.setPhotoHidden(this.boolValueForProperty("photo-hidden", false));
		this.setCaptionFont(helper.resolveFontForProperty("caption-font", "0.8"));
		this.setSubcaptionFont(helper.resolveFontForProperty("subcaption-font", "0.6"));
		this.setCaptionAlignment(this.textAlignmentForProperty("caption-align", mCaptionView.getTextAlignment2()));
		this.setCaptionHeight(helper.resolveLengthForProperty("caption-height"));
		this.setInnerCaption(this.boolValueForProperty("inner-caption", false));
		this.setCaptionColor(this.colorForProperty("caption-color", mCaptionColor));
		this.setSubcaptionColor(this.colorForProperty("subcaption-color", mSubcaptionColor));
		this.setCaptionBackgroundColor(this.colorForProperty("caption-background-color", mCaptionBackgroundColor));
		
		/* load the image */
		if (this.getImage() == null) {
			Uri url = this.URLForProperty("image-url");
			if (url != null) {
				// A cache hit is set at once; a miss starts a download whose callback replaces the
				// default image set below.
				String cacheName = this.getImageCacheNameForURL(url);
				PapyrusImage image = this.getResourceLoader().cachedImageNamed(cacheName);
				if (image == null) {
					this.loadImageAtURL(url, null, new RunBlock() {
						@Override
						public void run(Object object) {
							PapyrusImage image = (PapyrusImage)object;
							didLoadImage(image);
						}
					});
				}
				else {
					this.setImage(image);
				}
			}
			else {
				this.loadImageForProperty("filename", new RunBlock() {
					@Override
					public void run(Object object) {
						PapyrusImage image = (PapyrusImage)object;
						didLoadImage(image);
					}
				});				
			}
			
			/* set the default image while loading */
			if (this.getImage() == null) {
				this.setImage(this.getDefaultImage());
			}
		}
		
		// Border and shadow are applied after the colors above, since the color setters only store
		// the values.
		this.normalBorder();
		this.normalShadow();
		this.requestLayout();
	}

	/**
	 * The old image and any half image are released before the new ones are retained. Clearing
	 * mHalfImage makes getImageForHalfMode cut a new half from the new image; a null image clears
	 * the drawable.
	 */
	public void setImage(PapyrusImage image) {
		this.releaseImage(mImage);
		mImage = this.retainImage(image);
		this.releaseImage(mHalfImage);
		mHalfImage = null;
		
		Drawable drawable = (mImage != null) ? 
			this.getImageForHalfMode(mHalfMode, mHalfSide) :
			null;
		mPhotoView.setImageDrawable(drawable);
	}
	
	public PapyrusImage getImage() {
		return mImage;
	}
	
	public void setCaption(String caption) {
		mCaptionView.setCaption(caption);
		this.requestLayout();
	}
	
	public String getCaption() {
		return mCaptionView.getCaption();
	}
	
	public void setSubcaption(String subcaption) {
		mCaptionView.setSubcaption(subcaption);
		this.requestLayout();
	}
	
	public String getSubcaption() {
		return mCaptionView.getSubcaption();
	}
	
	/**
	 * While maximized, the photo view uses mMaximizeScaleMode; the stored mode is applied again by
	 * restorePhoto.
	 */
	public void setScaleMode(BKView.BKContentMode scaleMode) {
		mScaleMode = scaleMode;
		if (!mPhotoMaximized) {
			mPhotoView.setScaleMode(mScaleMode);
		}
	}
	
	public BKView.BKContentMode getScaleMode() {
		return mScaleMode;
	}
	
	/**
	 * This affects the photo view only while maximized. The scroll view picks up the mode the next
	 * time presentMaximizedPhoto runs.
	 */
	public void setMaximizeScaleMode(BKView.BKContentMode scaleMode) {
		mMaximizeScaleMode = scaleMode;
		if (mPhotoMaximized) {
			mPhotoView.setScaleMode(mMaximizeScaleMode);
		}
	}
	
	public BKView.BKContentMode getMaximizeScaleMode() {
		return mMaximizeScaleMode;
	}
	
	public void setGravity(BKGeometry.BKGravity gravity) {
		mGravity = gravity;
		if (!mPhotoMaximized) {
			mPhotoView.setGravity(mGravity);
		}
	}
	
	public BKGeometry.BKGravity getGravity() {
		return mGravity;
	}
	
	/**
	 * The half-image cache is kept here because it depends only on the image and the side, so
	 * toggling the mode can reuse it.
	 */
	public void setHalfMode(boolean halfMode) {
		mHalfMode = halfMode;
		if (mImage != null) {
			mPhotoView.setImageDrawable(this.getImageForHalfMode(mHalfMode, mHalfSide));
		}
	}
	
	public boolean isHalfMode() {
		return mHalfMode;
	}
	
	/**
	 * A new side needs a new half, so the cached one is released before the drawable is rebuilt.
	 */
	public void setHalfSide(BKGeometry.BKGravity halfSide) {
		mHalfSide = halfSide;
		this.releaseImage(mHalfImage);
		mHalfImage = null;
		if (mImage != null) {
			mPhotoView.setImageDrawable(this.getImageForHalfMode(mHalfMode, mHalfSide));
		}
	}
	
	public BKGeometry.BKGravity getHalfSide() {
		return mHalfSide;
	}
	
	/**
	 * Width and color are stored only; normalBorder pushes them to the photo view.
	 */
	public void setBorderWidth(float borderWidth) {
		mBorderWidth = borderWidth;
	}
	
	public float getBorderWidth() {
		return mBorderWidth;
	}
	
	public void setBorderColor(int borderColor) {
		mBorderColor = borderColor;
	}
	
	public int getBorderColor() {
		return mBorderColor;
	}
	
	public void setShadowColor(int shadowColor) {
		mShadowColor = shadowColor;
	}
	
	public int getShadowColor() {
		return mShadowColor;
	}
	
	public void setDimColor(int dimColor) {
		mDimColor = dimColor;
	}
	
	public int getDimColor() {
		return mDimColor;
	}
	
	/**
	 * INVISIBLE keeps the photo's space in layout, so the caption does not move up.
	 */
	private void setPhotoHidden(boolean photoHidden) {
		mPhotoHidden = photoHidden;
		mPhotoView.setVisibility(mPhotoHidden ? View.INVISIBLE : View.VISIBLE);
	}

	private boolean isPhotoHidden() {
		return mPhotoHidden;
	}
	
	public void setCaptionAlignment(BKView.BKTextAlignment captionAlignment) {
		mCaptionView.setTextAlignment(captionAlignment);
	}
	
	public BKView.BKTextAlignment getCaptionAlignment() {
		return mCaptionView.getTextAlignment2();
	}
	
	public void setCaptionHeight(float captionHeight) {
		mCaptionHeight = captionHeight;
		this.requestLayout();
	}
	
	public float getCaptionHeight() {
		// Zero or a negative value falls back to the caption view's fitted height.
		return (mCaptionHeight > 0) ? mCaptionHeight : mCaptionView.getHeightThatFits();
	}
	
	public void setInnerCaption(boolean innerCaption) {
		mInnerCaption = innerCaption;
		// Turning inner caption off does not remove this translucent white; a later
		// setCaptionBackgroundColor or theme change replaces it.
		if (mInnerCaption) {
			mCaptionView.setBackgroundColor(Color.argb(156, 255, 255, 255));
		}
		this.requestLayout();
	}
	
	public boolean isInnerCaption() {
		return mInnerCaption;
	}
	
	public void setCaptionFont(PapyrusFont captionFont) {
		mCaptionView.setCaptionFont(captionFont);
	}
	
	public PapyrusFont getCaptionFont() {
		return mCaptionView.getCaptionFont();
	}
	
	public void setSubcaptionFont(PapyrusFont subcaptionFont) {
		mCaptionView.setSubcaptionFont(subcaptionFont);
	}
	
	public PapyrusFont getSubcaptionFont() {
		return mCaptionView.getSubcaptionFont();
	}
	
	public void setCaptionColor(int captionColor) {
		mCaptionColor = captionColor;
		mCaptionView.setCaptionColor(captionColor);
	}
	
	public int getCaptionColor() {
		return mCaptionColor;
	}
	
	public void setSubcaptionColor(int subcaptionColor) {
		mSubcaptionColor = subcaptionColor;
		mCaptionView.setSubcaptionColor(subcaptionColor);
	}
	
	public int getSubcaptionColor() {
		return mSubcaptionColor;
	}
	
	public void setCaptionBackgroundColor(int captionBackgroundColor) {
		mCaptionBackgroundColor = captionBackgroundColor;
		mCaptionView.setBackgroundColor(captionBackgroundColor);
	}
	
	public int getCaptionBackgroundColor() {
		return mCaptionBackgroundColor;
	}
	
	/**
	 * An outside caption in Night theme gets a transparent background and the Night style. An
	 * inner caption in Night is styled as White, because it sits on a translucent white band over
	 * the photo. Other themes map the configured background color through the theme.
	 */
	protected void didChangeTheme(String theme) {
		super.didChangeTheme(theme);
		if (!mInnerCaption && theme.equals("Night")) {
			mCaptionView.setBackgroundColor(Color.TRANSPARENT);
			mCaptionView.setTheme("Night");
		}
		else {
			if (mInnerCaption && theme.equals("Night")) {
				theme = "White";
			}
			mCaptionView.setBackgroundColor(PapyrusUtil.getColorForTheme(theme, mCaptionBackgroundColor));
			mCaptionView.setTheme(theme);
		}
	}
	
	public void didLoadImage(PapyrusImage image) {
		this.setImage(image);
	}
	
	/**
	 * Requires mImage to be non-null, which every caller checks. A Center side means no half is
	 * cut, so the whole image is used even in half mode.
	 */
	private Drawable getImageForHalfMode(boolean halfMode, BKGeometry.BKGravity side) {
		Drawable drawable;
		if (halfMode && side != BKGeometry.BKGravity.Center) {
			if (mHalfImage == null) {
				mHalfImage = this.retainImage(mImage.getHalfImageWithGravity(side));
			}
			drawable = mHalfImage.getDrawable();
		}
		else {
			drawable = mImage.getDrawable();
		}
		return drawable;
	}
	
	/**
	 * The frame is converted before reparenting so the photo stays in the same place on screen
	 * when it moves into the host view. Running this twice does nothing, because the check fails
	 * once the photo has left this view.
	 */
	private void attachPhotoToHostView() {
		ViewGroup hostView = this.getHostView();
		if (BKView.isDescendantOfView(mPhotoView, this)) {
			mPhotoView.setFrame(BKView.convertRect(mPhotoView.getFrame(), this, hostView));
			mNormalPhotoFrame = mPhotoView.getFrame();
			BKView.addView(hostView, mPhotoView);
		}
	}
	
	private void putPhotoBackInPlace() {
		ViewGroup hostView = this.getHostView();
		if (!BKView.isDescendantOfView(mPhotoView, this)) {
			mPhotoView.setFrame(BKView.convertRect(mPhotoView.getFrame(), hostView, this));
			BKView.addView(this, mPhotoView);
			this.bringChildToFront(mCaptionView);
		}
	}
	
	/**
	 * Runs only after attachPhotoToHostView has moved the photo into the host. Taps are disabled
	 * for the 300 ms animation and turned back on in onComplete, so a tap cannot start a restore
	 * mid-animation. The delegate is told right away, before the animation ends.
	 */
	private void maximizePhoto() {
		final ViewGroup hostView = this.getHostView();
		if (BKView.isDescendantOfView(mPhotoView, hostView)) {
			BKAnimator.animateWithDuration(300, new Runnable() {
				@Override
				public void run() {
					mPhotoView.lockLayout();
					mPhotoView.setFrame(BKView.getBounds(hostView));
					mPhotoView.setScaleMode(mMaximizeScaleMode);
					mPhotoView.setGravity(BKGeometry.BKGravity.Center);
					mPhotoView.setActualMode(true);
					mPhotoView.commitLayout();
				}
			}, new BKAnimator.AnimationHandler() {
				@Override
				public void onComplete() {
					// Once the photo fills the host, it is replaced by the zoomable scroll view.
					presentMaximizedPhoto();
					normalBorder();
					normalShadow();
					mTapRecognizer.setEnabled(true);
				}
			});
			mTapRecognizer.setEnabled(false);
			mPhotoMaximized = true;
			if (this.getDelegate() != null) {
				this.getDelegate().objectViewWillMaximizeContent(this);
			}
		}
	}
	
	/**
	 * Expects dismissMaximizedPhoto to have put the photo view back into the host first; otherwise
	 * the check fails and nothing animates. mNormalPhotoFrame is in host coordinates, so the frame
	 * lines up before putPhotoBackInPlace converts it back.
	 */
	private void restorePhoto() {
		final ViewGroup hostView = this.getHostView();
		if (BKView.isDescendantOfView(mPhotoView, hostView)) {
			BKAnimator.animateWithDuration(500, new Runnable() {
				@Override
				public void run() {					
					mPhotoView.lockLayout();
					mPhotoView.setFrame(mNormalPhotoFrame);
					mPhotoView.setScaleMode(mScaleMode);
					mPhotoView.setGravity(mGravity);
					mPhotoView.setActualMode(false);
					mPhotoView.commitLayout();
					resizeShadow();
				}
			}, new BKAnimator.AnimationHandler() {
				@Override
				public void onComplete() {
					putPhotoBackInPlace();
					normalBorder();
					normalShadow();
					mTapRecognizer.setEnabled(true);
				}
			});
			mTapRecognizer.setEnabled(false);
			mPhotoMaximized = false;
			
			if (this.getDelegate() != null) {
				this.getDelegate().objectViewDidRestoreContent(this);
			}
		}
	}
	
	/**
	 * The zoom is reset to 1 on each presentation, with limits from 0.5x to 3x. It shows the photo
	 * view's current drawable, so a half image stays half.
	 */
	private void presentMaximizedPhoto() {
		ViewGroup hostView = this.getHostView();
		if (mMaximizedView == null) {
			mMaximizedView = new BKImageScrollView(this.getContext(), new Rect(0,0,0,0));
			mMaximizedView.setBackgroundColor(Color.TRANSPARENT);
			mMaximizedView.setMaximumImageScale(3.0f);
			mMaximizedView.setMinimumImageScale(0.5f);
		}
		mMaximizedView.lockLayout();
		mMaximizedView.setFrame(BKView.getBounds(hostView));
		mMaximizedView.setZoomScale(1.0f);
		mMaximizedView.setImageDrawable(mPhotoView.getImageDrawable());
		mMaximizedView.setScaleMode(mMaximizeScaleMode);
		mMaximizedView.setActualMode(true);
		mMaximizedView.setTouchResponder(this);
		mMaximizedView.commitLayout();
		
		mPhotoView.removeFromSuperview();
		BKView.addView(hostView, mMaximizedView);
		
		// The one tap recognizer moves to the scroll view so a tap on the enlarged photo reaches
		// didTapWithGestureRecognizer and restores it.
		this.removeGestureRecognizer(mTapRecognizer);
		mMaximizedView.addGestureRecognizer(mTapRecognizer);
	}
	
	private void dismissMaximizedPhoto() {
		ViewGroup hostView = this.getHostView();
		mMaximizedView.setOnClickListener(null);
		// The photo view starts from where the scroll view currently draws the image, so the
		// restore animation begins at the zoomed and panned position.
		mPhotoView.setFrame(mMaximizedView.getImageFrame());
		mPhotoView.setActualMode(false);
		mMaximizedView.removeFromSuperview();
		BKView.addView(hostView, mPhotoView);
		
		mMaximizedView.removeGestureRecognizer(mTapRecognizer);
		this.addGestureRecognizer(mTapRecognizer);
	}
	
	private void freezeBookView() {
		PapyrusBookView bookView = PapyrusBookView.getBookViewForDescendant(this);
		if (bookView != null) {
			bookView.setFrozen(true, true);
		}
	}
	
	private void unfreezeBookView() {
		PapyrusBookView bookView = PapyrusBookView.getBookViewForDescendant(this);
		if (bookView != null) {
			bookView.setFrozen(false, true);
		}
	}
	
	private void dimOutBackground() {
		ViewGroup hostView = this.getHostView();
		
		// The dim view starts fully transparent and fades in over 500 ms. It takes this view as
		// its touch responder, so touches on the dimmed area come here.
		mDimView = new BKView(this.getContext(), BKView.getBounds(hostView));
		mDimView.setTouchResponder(this);
		mDimView.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
		mDimView.setBackgroundColor(mDimColor);
		mDimView.setAlpha(0.0f);
		BKView.addView(hostView, mDimView);
		
		// The dim view is added again at the index that the enlarged photo holds, so the photo
		// stays drawn above the dim layer.
		if (mMaximizedView != null && mMaximizedView.getParent() == hostView) {
			BKView.addView(hostView, mDimView, hostView.indexOfChild(mMaximizedView));
		}
		if (mPhotoView != null && mPhotoView.getParent() == hostView) {
			BKView.addView(hostView, mDimView, hostView.indexOfChild(mPhotoView));
		}
		
		BKAnimator.animateWithDuration(500, new Runnable() {
			@Override
			public void run() {
				mDimView.setAlpha(1.0f);
			}
		});
	}
	
	/**
	 * mDimView is cleared only after the fade ends, so dimOutBackground must not run again before
	 * then or the earlier view reference is lost.
	 */
	private void dimUpBackground() {
		BKAnimator.animateWithDuration(500, new Runnable() {
			@Override
			public void run() {
				mDimView.setAlpha(0.0f);
			}
		}, new BKAnimator.AnimationHandler() {
			@Override
			public void onComplete() {
				mDimView.removeFromSuperview();
				mDimView = null;
			}
		});
	}
	
	private void normalBorder() {
		mPhotoView.setBorderWidth(mBorderWidth);
		mPhotoView.setBorderColor(mBorderColor);
	}
	
	private void hideBorder() {		
		mPhotoView.setBorderWidth(0);
		mPhotoView.setBorderColor(Color.TRANSPARENT);
	}
	
	private void normalShadow() {
		
	}
	
	private void hideShadow() {
		
	}
	
	private void resizeShadow() {
		
	}
	
	//
	// Extended GestureRecognizerDelegate methods
	//
	public boolean gestureRecognizerShouldReceiveTouch(GestureRecognizer gestureRecognizer, MotionEvent touch) {
		// Only tap and pinch recognizers receive touches; any other recognizer kind is refused.
		if (gestureRecognizer instanceof TapGestureRecognizer || gestureRecognizer instanceof PinchGestureRecognizer) {
			return true;
		}
		
		return false;
	}
	
	//
	// GestureRecognizer methods
	//
	public void didTapWithGestureRecognizer(GestureRecognizer gestureRecognizer) {
		// A tap outside the drawn image, or any tap while maximizing is not allowed, is not
		// treated as a maximize. An outside tap goes to the superclass, while a tap inside an
		// image that cannot be maximized does nothing.
		if (!mPhotoMaximized) {
			Point touchPoint = gestureRecognizer.getLocationInView(mPhotoView);
			if (mPhotoView.pointInsideImage(touchPoint)) {
				if (this.canMaximizeContent()) {
					// The order matters: maximizePhoto only animates once the photo view is in the
					// host view.
					this.attachPhotoToHostView();
					this.maximizePhoto();	
					this.freezeBookView();
					this.dimOutBackground();
					this.hideBorder();
					this.hideShadow();
				}
			} else {
				super.didTapWithGestureRecognizer(gestureRecognizer);
			}
		}
		else {
			// This path runs for any tap while maximized, including one that arrives after the
			// flag is set but before the recognizer is disabled.
			this.dismissMaximizedPhoto();
			this.restorePhoto();
			this.unfreezeBookView();
			this.dimUpBackground();
			this.hideBorder();
			this.hideShadow();
		}
	}
	
	public void didPinchWithGestureRecognizer(GestureRecognizer gestureRecognizer) {
		PinchGestureRecognizer pinchRecognizer = (PinchGestureRecognizer)gestureRecognizer;
		// Only a pinch that grows (scale above 1) maximizes. Pinches that shrink, or any pinch
		// while maximized, go to the superclass.
		if (!mPhotoMaximized && pinchRecognizer.getScale() > 1.0f && this.canMaximizeContent()) {
			this.attachPhotoToHostView();
			this.maximizePhoto();
			this.freezeBookView();
			this.dimOutBackground();
			this.hideBorder();
			this.hideShadow();
		} else {
			super.didPinchWithGestureRecognizer(gestureRecognizer);
		}
	}
	
	public boolean handleBackPressed() {
		boolean handled;
		
		if (mPhotoMaximized) {
			// Dismissing needs the scroll view in the host, which happens only after the maximize
			// animation completes. Back is still reported as handled while animating, so it is
			// consumed.
			if (mMaximizedView != null && mMaximizedView.getParent() == this.getHostView()) {
				this.dismissMaximizedPhoto();
				this.restorePhoto();
				this.unfreezeBookView();
				this.dimUpBackground();
				this.hideBorder();
				this.hideShadow();
			}
			handled = true;
		}
		else {
			handled = super.handleBackPressed();
		}
		
		return handled;
	}
	
	/**
	 * While maximized, the overlays added to the host view are removed and the book view is
	 * unfrozen. The delegate is told the content was restored after the superclass has released,
	 * because objectViewWillMaximizeContent was sent earlier.
	 */
	public void release() {
		if (mPhotoMaximized) {
			if (mMaximizedView != null) {
				mMaximizedView.removeFromSuperview();
			}
			if (mDimView != null) {
				mDimView.removeFromSuperview();
			}
			this.unfreezeBookView();
		}
		super.release();
		if (mPhotoMaximized && this.getDelegate() != null) {
			this.getDelegate().objectViewDidRestoreContent(this);
		}
		this.releaseImage(mImage);
		this.releaseImage(mHalfImage);
		mPhotoView.release();
		mCaptionView.release();
	}
	
	//
	// Class methods
	//
	public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect bounds) {
		// The size is worked out exactly as for PapyrusPhotoView.
		return PapyrusPhotoView.getSizeWithHelper(helper, bounds);
	}
}
