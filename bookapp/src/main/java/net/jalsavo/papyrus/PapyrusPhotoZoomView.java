/*
 * Shows a photo with a caption strip below it or laid over it, and lets the reader zoom the photo
 * out of the page. A pinch or a tap on the image moves the photo view into the host view, animates
 * it to fill the host, fades in a dim view beneath it and freezes the enclosing book view. A tap,
 * a back press or a pinch below 0.8 animates it back and returns it to this view. The
 * mPhotoMaximized flag, mNormalPhotoFrame, mDimView and the tap recognizer are shared by these
 * paths. attachPhotoToHostView must run before the first restorePhoto, because it records the
 * frame that restorePhoto animates back to.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.ViewGroup;

import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKPinchImageView;
import net.jalsavo.papyrus.basekit.BKPinchZoomView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.GestureRecognizer;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.TapGestureRecognizer;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusPhotoZoomView extends PapyrusObjectView implements BKPinchZoomView.BKPinchZoomViewDelegate {
    private PapyrusImage mImage;
    protected BKPinchImageView mPhotoView;
    protected PapyrusCaptionView mCaptionView;
    /**
     * Scale mode while the photo sits in the page; restorePhoto animates back to it.
     */
    private BKView.BKContentMode mScaleMode;
    /**
     * Scale mode applied by applyMaximizeScaleMode once the maximize animation has finished.
     */
    private BKView.BKContentMode mMaximizeScaleMode;
    private int mBorderColor;
    private int mShadowColor;
    private BKGeometry.BKGravity mGravity;
    private BKView.BKTextAlignment mCaptionAlignment;
    /**
     * Zero means the caption height comes from the caption view's own fitted height.
     */
    private float mCaptionHeight;
    /**
     * When true, the caption overlays the bottom of the photo instead of taking space below it.
     */
    private boolean mInnerCaption;
    private int mCaptionColor;
    private int mSubcaptionColor;
    private int mCaptionBackgroundColor;
    /**
     * Set as soon as maximizePhoto starts its animation and cleared as soon as restorePhoto
     * starts, not when the animations end.
     */
    protected boolean mPhotoMaximized;
    /**
     * Photo frame in host-view coordinates at the moment it was lifted out of this view.
     */
    protected Rect mNormalPhotoFrame;
    /**
     * Replaced by a new view on every dimOutBackground call and removed from its parent when
     * dimUpBackground's fade ends.
     */
    protected BKView mDimView;
    private int mDimColor;
    /**
     * Attached to this view normally and to the photo view while maximized, so taps on the
     * full-size photo still arrive here.
     */
    protected TapGestureRecognizer mTapRecognizer;
    private float mBorderWidth;

    public PapyrusPhotoZoomView(Context context, Rect frame) {
        super(context, frame);
    }

    //----------------------------------------------------------------

    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect bounds) {
        // Uses the same size calculation as PapyrusPhotoView, so this view and a plain photo get
        // the same size for a given helper and bounds.
        return PapyrusPhotoView.getSizeWithHelper(helper, bounds);
    }

    //----------------------------------------------------------------

    @Override
    protected void initAttributes() {
        super.initAttributes();

        // Border, shadow and caption background start fully transparent (alpha 0), the dim color
        // is opaque white and the caption text is black; setObject passes these as fallbacks when
        // a property is absent.
        mBorderColor = Color.argb(0, 0, 0, 0);
        mShadowColor = Color.argb(0, 0, 0, 0);
        mDimColor = Color.argb(255, 255, 255, 255);
        mCaptionColor = Color.argb(255, 0, 0, 0);
        mSubcaptionColor = Color.argb(255, 0, 0, 0);
        mCaptionBackgroundColor = Color.argb(0, 0, 0, 0);

        mScaleMode = BKView.BKContentMode.FILL;
        mMaximizeScaleMode = BKView.BKContentMode.FIT;
        mGravity = BKGeometry.BKGravity.Center;

        mCaptionAlignment = BKView.BKTextAlignment.Left;
    }

    //----------------------------------------------------------------

    @Override
    protected void initSubviews() {
        super.initSubviews();

        // The photo starts out covering the whole bounds; layoutSubviews later shortens it when a
        // caption bar is shown.
        mPhotoView = new BKPinchImageView(getContext(), getBounds());
        mPhotoView.setAutoresizingMask(BKViewAutoresizingNone);
        mPhotoView.setBackgroundColor(Color.TRANSPARENT);
        mPhotoView.setScaleMode(mScaleMode);
        mPhotoView.setPinchEnabled(true);
        // Registering as delegate routes the pinch begin and end callbacks to the zoomView methods
        // below.
        mPhotoView.setDelegate(this);
        addView(mPhotoView);

        // Created with zero size; the first layoutSubviews pass sizes it to fit its text.
        mCaptionView = new PapyrusCaptionView(getContext(), new Rect(0F, 0F, 0F, 0F));
        mCaptionView.setAutoresizingMask(BKViewAutoresizingNone);
        mCaptionView.setBackgroundColor(Color.TRANSPARENT);
        addView(mCaptionView);

        initTapRecognizer();
    }

    //----------------------------------------------------------------

    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();

        // Only while the caption has never been sized and no explicit height is set, it is laid
        // out against the full bounds and sized to fit, to find its natural height.
        if (mCaptionView.getBounds().size().equals(new Size(0, 0)) && mCaptionHeight == 0) {
            mCaptionView.setFrame(getBounds());
            mCaptionView.sizeToFit();
        }

        float h = mCaptionHeight;
        if (mCaptionHeight == 0) h = mCaptionView.getHeight();

        // A separate bar is reserved only for an outer caption with a non-zero height; an inner
        // caption leaves the photo at full height.
        boolean captionbar = (h > 0) && !mInnerCaption;

        {
            float x = 0, y = 0;
            float w = getBounds().width;
            // The photo loses the caption height plus an 8 dp gap; with bounds 400 high, a caption
            // 40 high and 8 dp = 16 px, the photo becomes 344 high.
            float h2 = getBounds().height - (captionbar ? (DisplayUtils.DP2PX(8F) + h) : 0);
            // The frame is left alone while maximized, because then the photo lives in the host
            // view with a frame in host coordinates.
            if (!mPhotoView.getBounds().equals(new Size(w, h2)) && !mPhotoMaximized) {
                mPhotoView.setFrame(new Rect(x, y, w, h2));
            }
        }
        {
            // The caption is pinned to the bottom edge at full width, so an inner caption overlaps
            // the photo's lower part.
            float x = 0, y = getBounds().height - h, w = getBounds().width, h2 = h;
            if (!mCaptionView.getOrigin().equals(new Point(x, y)) || !mCaptionView.getBounds().size().equals(new Size(w, h2))) {
                mCaptionView.setFrame(new Rect(x, y, w, h2));
            }
        }

        resizeShadow();
    }

    //----------------------------------------------------------------

    @Override
    protected void didMoveToSuperview() {
        // A maximized photo and the dim view live in the host view rather than in this view, so
        // both are detached from it here.
        if (mPhotoMaximized) {
            mPhotoView.removeFromSuperview();
        }
        if (mDimView != null) {
            mDimView.removeFromSuperview();
        }
    }

    //----------------------------------------------------------------

    protected void didMoveToWindow() {
        if ((getParent() != null) && (mPhotoView.getBaseView() != null)) {
            mPhotoView.setBaseView((BKView) getHostView());
        }
    }

    //----------------------------------------------------------------

    private void initTapRecognizer() {
        mTapRecognizer = new TapGestureRecognizer();
        // The action is named by string, so it must keep matching the didTapWithGestureRecognizer
        // method name.
        mTapRecognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
        mTapRecognizer.setDelegate(this);
        mTapRecognizer.setNumberOfTapsRequired(1);
        addGestureRecognizer(mTapRecognizer);
    }

    //================================================================
    // Content
    //================================================================

    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // Lazy-loading objects skip the immediate lookup and start with no image, which sends them
        // into the loading branch below.
        setImage((object.isLazyLoading() == false) ? imageForProperty("filename", isImageDownloadable()) : null);
        setCaption(valueForProperty("caption"));
        setSubcaption(valueForProperty("subcaption"));
        setScaleMode(contentModeForProperty("scale-mode", mScaleMode));
        setMaximizeScaleMode(contentModeForProperty("maximize-scale-mode", mMaximizeScaleMode));
        setGravity(gravityForProperty("content-gravity", mGravity));
        setBorderColor(colorForProperty("content-border-color", mBorderColor));
        // The strings "0.8" and "0.6" are the fallback values passed when the caption fonts are
        // not given.
        setCaptionFont(helper.resolveFontForProperty("caption-font", "0.8"));
        setSubcaptionFont(helper.resolveFontForProperty("subcaption-font", "0.6"));
        setCaptionAlignment(textAlignmentForProperty("caption-align", mCaptionAlignment));
        setCaptionHeight(helper.resolveLengthForProperty("caption-height"));
        setInnerCaption(boolValueForProperty("inner-caption", false));
        setCaptionColor(colorForProperty("caption-color", mCaptionColor));
        setSubcaptionColor(colorForProperty("subcaption-color", mSubcaptionColor));
        setCaptionBackgroundColor(colorForProperty("caption-background-color", mCaptionBackgroundColor));

        // A "url" property takes precedence over "filename"; either loader hands its image to
        // setImage in the callback.
        if (getImage() == null) {
            Uri url = URLForProperty("url");
            if (url != null) {
                loadImageAtURL(url, null, new RunBlock() {
                    public void run(Object param) {
                        PapyrusImage image = (PapyrusImage) param;
                        setImage(image);
                    }
                });
            } else {
                loadImageForProperty("filename", new RunBlock() {
                    public void run(Object param) {
                        PapyrusImage image = (PapyrusImage) param;
                        setImage(image);
                    }
                });
            }
            // The default image is installed right after the load has been started; the callback
            // later replaces it through setImage.
            setImage(getDefaultImage());
        }

        normalBorder();
        normalShadow();

        requestLayout();
    }

    public void setImage(PapyrusImage image) {
        // The old image is released before the new one is retained, so retains and releases stay
        // paired; a null image clears the drawable.
        releaseImage(mImage);
        mImage = retainImage(image);
        Drawable drawable = ((mImage != null) ? mImage.getDrawable() : null);
        mPhotoView.setImageDrawable(drawable);
    }

    public PapyrusImage getImage() {
        return mImage;
    }

    public void setCaption(String caption) {
        mCaptionView.setCaption(caption);
        requestLayout();
    }

    public String getCaption() {
        return mCaptionView.getCaption();
    }

    public void setSubcaption(String subcaption) {
        mCaptionView.setSubcaption(subcaption);
        requestLayout();
    }

    public String getSubcaption() {
        return mCaptionView.getSubcaption();
    }

    public void setScaleMode(BKView.BKContentMode scaleMode) {
        mScaleMode = scaleMode;
        // While maximized the photo keeps the maximize mode; the new value is stored and used when
        // restorePhoto animates back.
        if (!mPhotoMaximized) {
            mPhotoView.setScaleMode(mScaleMode);
        }
    }

    public BKView.BKContentMode getScaleMode() {
        return mScaleMode;
    }

    public void setMaximizeScaleMode(BKView.BKContentMode scaleMode) {
        mMaximizeScaleMode = scaleMode;
        if (mPhotoMaximized) {
            mPhotoView.setScaleMode(mMaximizeScaleMode);
        }
    }

    private BKView.BKContentMode getMaximizeScaleMode() {
        return mMaximizeScaleMode;
    }

    public void setGravity(BKGeometry.BKGravity gravity) {
        mGravity = gravity;
        // Stored but not pushed to the photo while it is maximized.
        if (!mPhotoMaximized) {
            mPhotoView.setGravity(mGravity);
        }
    }

    public BKGeometry.BKGravity getGravity() {
        return mGravity;
    }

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

    public void setCaptionAlignment(BKView.BKTextAlignment captionAlignment) {
        mCaptionView.setTextAlignment(captionAlignment);
    }

    public BKView.BKTextAlignment getCaptionAlignment2() {
        return mCaptionView.getTextAlignment2();
    }

    public void setCaptionHeight(float captionHeight) {
        mCaptionHeight = captionHeight;
        requestLayout();
    }

    public float getCaptionHeight() {
        // An explicit positive height wins; otherwise the caption view reports the height its text
        // needs.
        return (mCaptionHeight > 0) ? mCaptionHeight : mCaptionView.getHeightThatFits();
    }

    public void setInnerCaption(boolean innerCaption) {
        mInnerCaption = innerCaption;
        if (mInnerCaption) {
            // The semi-transparent white lets the photo show through; setObject calls
            // setCaptionBackgroundColor afterwards, which replaces this color.
            mCaptionView.setBackgroundColor(Color.argb(156, 255, 255, 255));
        }
        requestLayout();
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

    //================================================================
    // Theme
    //================================================================

    @Override
    protected void didChangeTheme(String theme) {
        super.didChangeTheme(theme);

        // An outer caption under Night gets a transparent background and the Night theme.
        if (!mInnerCaption && theme.equals("Night")) {
            mCaptionView.setBackgroundColor(Color.TRANSPARENT);
            mCaptionView.setTheme("Night");
        } else {
            // An inner caption is given the White theme under Night, and in every other case the
            // caption background is the theme's color for mCaptionBackgroundColor.
            if (mInnerCaption && theme.equals("Night")) {
                theme = "White";
            }
            mCaptionView.setBackgroundColor(PapyrusUtil.getColorForTheme(theme, mCaptionBackgroundColor));
            mCaptionView.setTheme(theme);
        }
    }

    //================================================================
    // Zoom/Maximize
    //================================================================

    private void attachPhotoToHostView() {
        ViewGroup hostView = getHostView();

        // Runs only while the photo is still inside this view; the frame is converted to host
        // coordinates before reparenting so the photo stays at the same spot on screen.
        if (BKView.isDescendantOfView(mPhotoView, this)) {
            mPhotoView.setFrame(BKView.convertRect(mPhotoView.getFrame(), this, hostView));
            mNormalPhotoFrame = mPhotoView.getFrame();

            hostView.addView(mPhotoView);
            // This view is the photo's touch responder while it is in the host view;
            // putPhotoBackInPlace clears it again.
            mPhotoView.setTouchResponder(this);
        }
    }

    //----------------------------------------------------------------

    private void putPhotoBackInPlace() {
        ViewGroup hostView = getHostView();

        if (!BKView.isDescendantOfView(mPhotoView, this)) {
            mPhotoView.setFrame(BKView.convertRect(mPhotoView.getFrame(), hostView, this));

            addView(mPhotoView);
            // Re-adding the photo puts it on top, so the caption is raised back above it.
            bringChildToFront(mCaptionView);
            mPhotoView.setTouchResponder(null);
        }
    }

    //----------------------------------------------------------------

    private void maximizePhoto() {
        ViewGroup hostView = getHostView();
        // The target frame is the host's full size at its origin.
        final Rect hostViewFrame = new Rect(0F, 0F, hostView.getWidth(), hostView.getHeight());

        if (BKView.isDescendantOfView(mPhotoView, hostView)) {
            BKAnimator.animateWithDuration(300, new Runnable() {
                public void run() {
                    // Zoom is reset and the frame and scale mode are changed between lockLayout
                    // and commitLayout, inside one 300 ms animation.
                    mPhotoView.resetZoom();
                    mPhotoView.lockLayout();
                    mPhotoView.setFrame(hostViewFrame);
                    mPhotoView.setScaleMode(mScaleMode);
                    mPhotoView.commitLayout();

                    resizeShadow();
                }
            }, new BKAnimator.AnimationHandler() {
                // Once the photo fills the host, the maximize scale mode is faded in, and the tap
                // recognizer moves from this view to the photo so a tap can restore it.
                public void onComplete() {
                    applyMaximizeScaleMode();
                    hideShadow();
                    mPhotoView.setPinchEnabled(true);
                    removeGestureRecognizer(mTapRecognizer);
                    mPhotoView.addGestureRecognizer(mTapRecognizer);
                }
            });
            // The flag flips and pinching is disabled right after the animation is started;
            // pinching is re-enabled only in onComplete.
            mPhotoMaximized = true;
            mPhotoView.setPinchEnabled(false);

            // The delegate hears about the maximize at the start of the animation, not at its end.
            if (getDelegate() != null) getDelegate().objectViewWillMaximizeContent(this);
        }
    }

    //----------------------------------------------------------------

    private void restorePhoto() {
        ViewGroup hostView = getHostView();

        // Animates back to mNormalPhotoFrame over 500 ms; only on completion is the photo
        // reparented into this view, its border restored and the tap recognizer moved back.
        if (BKPinchImageView.isDescendantOfView(mPhotoView, hostView)) {
            BKAnimator.animateWithDuration(500, new Runnable() {
                public void run() {
                    mPhotoView.resetZoom();
                    mPhotoView.lockLayout();
                    mPhotoView.setFrame(mNormalPhotoFrame);
                    mPhotoView.setScaleMode(mScaleMode);
                    mPhotoView.commitLayout();

                    resizeShadow();
                }
            }, new BKAnimator.AnimationHandler() {
                public void onComplete() {
                    putPhotoBackInPlace();
                    normalBorder();
                    normalShadow();
                    mPhotoView.setPinchEnabled(true);
                    mPhotoView.removeGestureRecognizer(mTapRecognizer);
                    addGestureRecognizer(mTapRecognizer);
                }
            });
            mPhotoMaximized = false;
            mPhotoView.setPinchEnabled(false);

            if (getDelegate() != null) getDelegate().objectViewDidRestoreContent(this);
        }
    }

    //----------------------------------------------------------------

    private void applyMaximizeScaleMode() {
        // A separate 1200 ms transition from the page scale mode to the maximize mode, for example
        // from FILL to FIT with the defaults.
        BKAnimator.animateWithDuration(1200, new Runnable() {
            public void run() {
                mPhotoView.lockLayout();
                mPhotoView.setScaleMode(mMaximizeScaleMode);
                mPhotoView.commitLayout();
            }
        });
    }

    //----------------------------------------------------------------

    private void resetPhotoZoom() {
        // Pinching is disabled while zoom animates back; on completion a photo that is not
        // maximized is returned to this view, because a pinch had lifted it into the host view.
        BKAnimator.animateWithDuration(300, new Runnable() {
            public void run() {
                mPhotoView.resetZoom();
            }
        }, new BKAnimator.AnimationHandler() {
            public void onComplete() {
                if (!mPhotoMaximized) {
                    putPhotoBackInPlace();
                }
                mPhotoView.setPinchEnabled(true);
            }
        });
        mPhotoView.setPinchEnabled(false);
    }

    //----------------------------------------------------------------

    public void freezeBookView() {
        // Does nothing when this view has no enclosing book view.
        PapyrusBookView bookView = PapyrusBookView.getBookViewForDescendant(this);
        if (bookView != null) {
            bookView.setFrozen(true, true);
        }
    }

    public void unfreezeBookView() {
        PapyrusBookView bookView = PapyrusBookView.getBookViewForDescendant(this);
        if (bookView != null) {
            bookView.setFrozen(false, true);
        }
    }

    //----------------------------------------------------------------

    public void dimOutBackground() {
        ViewGroup hostView = getHostView();

        // Covers this view's bounds with flexible autoresizing, starts invisible and fades to
        // alpha 1 over 500 ms.
        mDimView = new BKView(getContext(), getBounds());
        mDimView.setTouchResponder(this);
        mDimView.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
        mDimView.setBackgroundColor(mDimColor);
        mDimView.setAlpha(0);

        // Place the dim view right below the photo in the host view
        if (mPhotoView.getParent() == hostView) {
            // Inserting at the photo's index puts the dim view just below the photo; when the
            // photo is not in the host view, the dim view is not added to any parent.
            hostView.addView(mDimView, hostView.indexOfChild(mPhotoView));
        }

        BKAnimator.animateWithDuration(500, new Runnable() {
            public void run() {
                mDimView.setAlpha(1.0F);
            }
        });
    }

    //----------------------------------------------------------------

    public void dimUpBackground() {
        // Nothing to fade before the first dimOutBackground call.
        if (mDimView == null) {
            return;
        }

        BKAnimator.animateWithDuration(500, new Runnable() {
            public void run() {
                mDimView.setAlpha(0);
            }
        }, new BKAnimator.AnimationHandler() {
            public void onComplete() {
                mDimView.removeFromSuperview();
            }
        });
    }

    //----------------------------------------------------------------

    protected void normalBorder() {
        // Restores the configured border; hideBorder below sets width and color to zero.
        mPhotoView.setBorderWidth(mBorderWidth);
        mPhotoView.setBorderColor(mBorderColor);
    }

    protected void hideBorder() {
        mPhotoView.setBorderWidth(0.0F);
        mPhotoView.setBorderColor(0);
    }

    /**
     * These shadow hooks are empty; the zoom code calls them at each state change and during the
     * animations, so an override receives those points.
     */
    protected void normalShadow() {
        // Do nothing.
    }

    protected void floatingShadow() {
        // Do nothing.
    }

    protected void hideShadow() {
        // Do nothing.
    }

    protected void resizeShadow() {
        // Do nothing.
    }

    //================================================================
    // Events
    //================================================================

    public void zoomViewPinchBegunWithMotionEvent(BKPinchZoomView zoomView, MotionEvent event) {
        // The first pinch on the page lifts the photo into the host and freezes the book view; a
        // maximized photo is already there, and only its dim view is faded away.
        if (!mPhotoMaximized) {
            attachPhotoToHostView();
            freezeBookView();
        }
        dimUpBackground();
        hideBorder();
        floatingShadow();
    }

    //----------------------------------------------------------------

    public void zoomViewPinchEndedWithMotionEvent(BKPinchZoomView zoomView, MotionEvent event) {
        // Above 1.2 an unmaximized photo is maximized if allowed, otherwise it springs back; for
        // example, ending at 1.5 with canMaximizeContent false resets the zoom and the border.
        if ((zoomView.getZoomScale() > 1.2) && !mPhotoMaximized) {
            if (canMaximizeContent()) {
                maximizePhoto();
                dimOutBackground();
                hideBorder();
                hideShadow();
            } else {
                resetPhotoZoom();
                unfreezeBookView();
                normalBorder();
                normalShadow();
            }
        } else if ((zoomView.getZoomScale() < 0.8) && mPhotoMaximized) {
            restorePhoto();
            unfreezeBookView();
            hideBorder();
            hideShadow();
        } else if (mPhotoMaximized) {
            resetPhotoZoom();
            dimOutBackground();
            hideBorder();
            hideShadow();
        } else {
            resetPhotoZoom();
            unfreezeBookView();
            normalBorder();
            normalShadow();
        }
    }

    //----------------------------------------------------------------

    @Override
    public boolean gestureRecognizerShouldReceiveTouch(GestureRecognizer gestureRecognizer, MotionEvent touch) {
        // Through this delegate, tap recognizers accept touches and any other recognizer type is
        // refused.
        return (gestureRecognizer instanceof TapGestureRecognizer);
    }

    //----------------------------------------------------------------

    public void didTapWithGestureRecognizer(GestureRecognizer gestureRecognizer) {
        if (!mPhotoMaximized) {
            // The point is taken in photo coordinates, so a tap on the area around the drawn image
            // falls to the superclass handling.
            Point touchPoint = gestureRecognizer.getLocationInView(mPhotoView);
            if (mPhotoView.isPointInsideImage(touchPoint)) {
                if (canMaximizeContent()) {
                    // attachPhotoToHostView runs before maximizePhoto so that mNormalPhotoFrame is
                    // recorded for the later restore; when maximizing is not allowed, a tap on the
                    // image does nothing.
                    attachPhotoToHostView();
                    maximizePhoto();
                    freezeBookView();
                    dimOutBackground();
                    hideShadow();
                }
            } else {
                super.didTapWithGestureRecognizer(gestureRecognizer);
            }
        } else {
            restorePhoto();
            unfreezeBookView();
            dimUpBackground();
            hideShadow();
        }
    }

    //----------------------------------------------------------------

    public boolean handleBackPressed() {
        boolean handled = false;

        // The back press is consumed while maximized and restores the photo; otherwise the
        // superclass decides.
        if (mPhotoMaximized) {
            restorePhoto();
            unfreezeBookView();
            dimUpBackground();
            hideShadow();
            handled = true;
        } else {
            handled = super.handleBackPressed();
        }

        return handled;
    }

    //================================================================
    // The Last Moment in the Universe
    //================================================================

    public void release() {
        super.release();

        // A view released while still maximized reports the restore, which balances the
        // objectViewWillMaximizeContent call the delegate received.
        if (mPhotoMaximized && (getDelegate() != null)) {
            getDelegate().objectViewDidRestoreContent(this);
        }

        // Pairs with the retainImage in setImage.
        releaseImage(mImage);

        mPhotoView.release();
        mCaptionView.release();
    }
}
