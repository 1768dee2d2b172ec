/*
 * Shows one photo inside a Papyrus object view, with an optional caption strip, a second hidden
 * image that is cross-faded in on activation, and an optional mask laid over the photo. setObject
 * reads every property from the helper and feeds the setters below. It then starts cache or
 * asynchronous loads, and each load ends in didLoadImage. Images are held through paired
 * retainImage/releaseImage calls, including the cached half-image copies. layoutSubviews divides
 * the bounds between the photo area and a caption placed at the bottom, and the static
 * getSizeWithHelper uses the same sizing rule before the view exists.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKGeometry.BKGravity;
import net.jalsavo.papyrus.basekit.BKImageView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKView.BKContentMode;
import net.jalsavo.papyrus.basekit.BKView.BKTextAlignment;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusPhotoView extends PapyrusObjectView {
    /**
     * Holds the visible photo. Its alpha is animated to zero when a dissolving view activates.
     */
    protected BKImageView mPhotoView;
    /**
     * Created lazily by setHiddenImage and inserted below mPhotoView in child order, so it shows
     * through as the photo fades.
     */
    protected BKImageView mHiddenView;
    protected ImageView mMaskView;
    private PapyrusImage mImage;
    private PapyrusImage mHiddenImage;
    private PapyrusImage mMaskImage;
    /**
     * Cached half-cut copy of mImage, built by getImageForHalfMode. setImage and setHalfSide
     * release it and set it to null so it is rebuilt.
     */
    protected PapyrusImage mHalfImage;
    protected PapyrusImage mHalfHiddenImage;
    protected PapyrusCaptionView mCaptionView;
    private boolean mHalfMode;
    private BKGeometry.BKGravity mHalfSide;
    private boolean mDissolving;
    /**
     * A value of zero means no fixed height: the caption view's own fitted height is used instead.
     */
    private float mCaptionHeight;
    private boolean mInnerCaption;
    private int mCaptionColor;
    private int mSubcaptionColor;
    private int mCaptionBackgroundColor;

    /**
     * Picks the content size in this order: an explicit content-size, then the size of the
     * filename image, then the size of default-image. Each step runs only while the size is still
     * zero. For example, with no content-size and a 400x300 filename image, a 40 px caption and an
     * outer caption, the height becomes 300 + DP2PX(8) + 40.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect bounds) {
        Size size = helper.resolveSizeForProperty("content-size");
        if (size.equals(new Size(0, 0))) {
            String imageName;
            imageName = helper.valueForProperty("filename");
            if (imageName.length() > 0) size = getSizeForImageNamed(imageName, helper);
            if (size.equals(new Size(0, 0))) {
                imageName = helper.valueForProperty("default-image");
                if (imageName.length() > 0) size = getSizeForImageNamed(imageName, helper);
            }
        }
        // An inner caption overlays the photo, so it adds no height. Only an outer caption grows
        // the size, by the same gap and height that layoutSubviews subtracts.
        if (! helper.boolValueForProperty("inner-caption", false)) {
            float captionHeight = helper.resolveLengthForProperty("caption-height");
            // A zero caption-height falls back to a height measured for the content width.
            if (captionHeight == 0.0)
                captionHeight = getCaptionHeightInWidth(size.width, helper);
            if (captionHeight > 0.0) {
                size.height += DisplayUtils.DP2PX(8.0f);
                size.height += captionHeight;
            }
        }
        return size;
    }

    /**
     * Returns the tallest caption among the items at the given width, so items laid out together
     * can share one caption height. An empty list returns 0.
     */
    public static float getCaptionHeightForPhotoItems(ArrayList<PapyrusPhotoItem> photoItems, float width, PapyrusObjectHelper helper) {
        PapyrusFont captionFont = helper.resolveFontForProperty("caption-font", "0.8");
        PapyrusFont subcaptionFont = helper.resolveFontForProperty("subcaption-font", "0.6");
        float captionHeight = 0.0f;
        for (PapyrusPhotoItem photoItem : photoItems) {
            captionHeight = Math.max(captionHeight, PapyrusCaptionView.getHeightThatFitsInWidth(width, photoItem.getCaption(), photoItem.getSubcaption(), captionFont, subcaptionFont));
        }
        return captionHeight;
    }

    public PapyrusPhotoView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
        // Starts transparent and ignores touches. The caption colors default to opaque black and
        // the caption background to transparent.
        setBackgroundColor(0x00000000);
        setUserInteractionEnabled(false);
        mHalfSide = BKGeometry.BKGravity.Center;
        mCaptionColor = Color.argb(255, 0, 0, 0);
        mSubcaptionColor = Color.argb(255, 0, 0, 0);
        mCaptionBackgroundColor = 0x00000000;
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();
        // The photo view first fills the bounds. layoutSubviews later shrinks it when there is an
        // outer caption.
        mPhotoView = new BKImageView(getContext(), getBounds());
        mPhotoView.setAutoresizingMask(BKViewAutoresizingNone);
        mPhotoView.setBackgroundColor(0x00000000);
        mPhotoView.setScaleMode(BKView.BKContentMode.FIT);
        mPhotoView.setGravity(BKGeometry.BKGravity.Center);
        addView(mPhotoView);

        // Starts with an empty frame. layoutSubviews treats a zero size as the signal to measure
        // the caption's natural height.
        mCaptionView = new PapyrusCaptionView(getContext(), new Rect(0.0f, 0.0f, 0.0f, 0.0f));
        mCaptionView.setAutoresizingMask(BKViewAutoresizingNone);
        mCaptionView.setBackgroundColor(0x00000000);
        mCaptionView.setTextAlignment(BKView.BKTextAlignment.Left);
        addView(mCaptionView);
    }

    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();
        // With no fixed height and no size yet, the caption view gets the full bounds and
        // sizeToFit measures it. The measured height is then used just below.
        if (mCaptionView.getBounds().size().equals(new Size(0.0f, 0.0f)) && mCaptionHeight == 0.0f) {
            mCaptionView.setFrame(getBounds());
            mCaptionView.sizeToFit();
        }
        float captionHeight = mCaptionHeight == 0.0f ? mCaptionView.getHeight() : mCaptionHeight;
        // An inner caption never takes space from the photo; it is drawn over the photo's bottom
        // edge.
        boolean hasCaption = (captionHeight > 0.0f && !mInnerCaption);
        float x = 0.0f;
        float y = 0.0f;
        float w = getBounds().width;
        // Example: bounds height 300, caption 40 and a gap of 16 px give a photo height of 300 -
        // 56 = 244. The caption then starts at y = 260.
        float h = getBounds().height - (hasCaption ? DisplayUtils.DP2PX(8.0f) + captionHeight : 0.0f);
        if (!mPhotoView.getBounds().equals(new Size(w, h))) {
            mPhotoView.setFrame(new Rect(x, y, w, h));
            // The hidden view gets the same frame as the photo so the cross-fade lines up pixel
            // for pixel.
            if(mHiddenView != null)
                mHiddenView.setFrame(new Rect(x, y, w, h));
        }
        x = 0.0f;
        y = getBounds().height - captionHeight;
        w = getBounds().width;
        h = captionHeight;
        if (!mCaptionView.getOrigin().equals(new Point(x, y)) || !mCaptionView.getBounds().size().equals(new Size(w, h))) {
            mCaptionView.setFrame(new Rect(x, y, w, h));
        }
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // A lazy-loading object starts with no image here. The null then sends it through the load
        // path below.
        setImage(object.isLazyLoading() ? null : imageForProperty("filename", isImageDownloadable()));
        // Called even when the property is empty. This guarantees that mHiddenView exists after
        // setObject, which didActivate relies on.
        setHiddenImage(imageForProperty("hidden-image", false));
        setMaskImage(resizableImageForProperty("mask-image"));
        setCaption(valueForProperty("caption"));
        setSubcaption(valueForProperty("subcaption"));
        setScaleMode(contentModeForProperty("scale-mode", mPhotoView.getScaleMode()));
        setActualMode(boolValueForProperty("actual-mode", false));
        setGravity(gravityForProperty("content-gravity", mPhotoView.getGravity()));
        setHalfMode(boolValueForProperty("half-mode", false));
        setHalfSide(gravityForProperty("half-side", BKGravity.Center));
        setFloating(boolValueForProperty("floating", false));
        setDissolving(boolValueForProperty("dissolving", false));
        setCaptionFont(helper.resolveFontForProperty("caption-font", "0.8"));
        setSubcaptionFont(helper.resolveFontForProperty("subcaption-font", "0.6"));
        setCaptionAlignment(textAlignmentForProperty("caption-align", mCaptionView.getTextAlignment2()));
        setCaptionHeight(helper.resolveLengthForProperty("caption-height"));
        // setCaptionBackgroundColor runs after this call, so its color replaces the translucent
        // white that an inner caption sets.
        setInnerCaption(boolValueForProperty("inner-caption", false));
        setCaptionColor(colorForProperty("caption-color", mCaptionColor));
        setSubcaptionColor(colorForProperty("subcaption-color", mSubcaptionColor));
        setCaptionBackgroundColor(colorForProperty("caption-background-color", mCaptionBackgroundColor));

        // Load order: an image cached for image-url, otherwise an asynchronous URL load, otherwise
        // a load of the filename property. Each callback goes through didLoadImage.
        if (getImage() == null) {
            Uri url = URLForProperty("image-url");
            if (url != null) {
                String imageName = getImageCacheNameForURL(url);
                PapyrusImage image = getResourceLoader().cachedImageNamed(imageName);
                if (image == null)
                    loadImageAtURL(url, null, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            PapyrusImage image = (PapyrusImage) param;
                            didLoadImage(image);
                        }
                    });
                else
                    setImage(image);
            } else {
                loadImageForProperty("filename", new RunBlock() {
                    @Override
                    public void run(Object param) {
                        PapyrusImage image = (PapyrusImage) param;
                        didLoadImage(image);
                    }
                });
            }

            // If no image arrived synchronously, the default image is shown until a callback
            // replaces it.
            if (getImage() == null)
                setImage(getDefaultImage());
        }

        if (getHiddenImage() == null) {
            loadImageForProperty("hidden-image", new RunBlock() {
                @Override
                public void run(Object param) {
                    PapyrusImage image = (PapyrusImage) param;
                    // A null result is ignored, so the default hidden image set just after stays
                    // in place.
                    if (image != null)
                        setHiddenImage(image);
                }
            });

            if (getHiddenImage() == null)
                setHiddenImage(getDefaultImage());
        }
    }

    public void setImage(PapyrusImage image) {
        // The previous image is released before the new one is retained. The half copy is dropped
        // because it was cut from the old image.
        releaseImage(mImage);
        mImage = retainImage(image);

        releaseImage(mHalfImage);
        mHalfImage = null;
        // getImageForHalfMode needs mImage to be non-null, which is why the null case is handled
        // here.
        mPhotoView.setImageDrawable(mImage != null ? getImageForHalfMode(mHalfMode, mHalfSide) : null);
    }

    public PapyrusImage getImage() {
        return mImage;
    }

    public void setHiddenImage(PapyrusImage hiddenImage) {
        releaseImage(mHiddenImage);
        mHiddenImage = retainImage(hiddenImage);

        releaseImage(mHalfHiddenImage);
        mHalfHiddenImage = null;
        if (mHiddenView == null) {
            mHiddenView = new BKImageView(getContext(), mPhotoView.getFrame());
            mHiddenView.setBackgroundColor(0x00000000);
            mHiddenView.setHidden(true);
            // Inserting at the photo's index puts the hidden view before it in child order, so it
            // draws underneath the photo.
            addView(mHiddenView, indexOfChild(mPhotoView));
        }
        mHiddenView.setImageDrawable(mHiddenImage != null ? getHiddenImageForHalfMode(mHalfMode, mHalfSide) : null);
    }

    public PapyrusImage getHiddenImage() {
        return mHiddenImage;
    }

    public void setMaskImage(PapyrusImage maskImage) {
        releaseImage(mMaskImage);
        mMaskImage = retainImage(maskImage);
        // The mask view is created only for the first non-null mask. It is a child of the photo
        // view with flexible size, so it follows the photo's frame. Later null masks only clear
        // its drawable.
        if (mMaskView == null && maskImage != null) {
            mMaskView = new ImageView(getContext());
            BKView.setAutoresizingMask(mMaskView, BKViewAutoresizingFlexibleSize);
            mMaskView.setBackgroundColor(0x00000000);
            mPhotoView.addView(mMaskView);
        }
        if (mMaskView != null) {
            Drawable maskDrawable = mMaskImage != null ? mMaskImage.getDrawable() : null;
            mMaskView.setImageDrawable(maskDrawable);
        }
    }

    public PapyrusImage getMaskImage() {
        return mMaskImage;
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

    public void setScaleMode(BKContentMode scaleMode) {
        mPhotoView.setScaleMode(scaleMode);
    }

    public BKContentMode getScaleMode() {
        return mPhotoView.getScaleMode();
    }

    public void setActualMode(boolean actualMode) {
        mPhotoView.setActualMode(actualMode);
    }

    public boolean getActualMode() {
        return mPhotoView.isActualMode();
    }

    public void setGravity(BKGravity gravity) {
        mPhotoView.setGravity(gravity);
    }

    public BKGravity getGravity() {
        return mPhotoView.getGravity();
    }

    public void setHalfMode(boolean halfMode) {
        // The cached half images stay valid because the side has not changed. Only the drawables
        // are switched between the full and half versions.
        mHalfMode = halfMode;
        if (mImage != null)
            mPhotoView.setImageDrawable(getImageForHalfMode(mHalfMode, mHalfSide));
        if (mHiddenView != null && mHiddenImage != null)
            mHiddenView.setImageDrawable(getHiddenImageForHalfMode(mHalfMode, mHalfSide));
    }

    public boolean isHalfMode() {
        return mHalfMode;
    }

    public void setHalfSide(BKGravity halfSide) {
        mHalfSide = halfSide;
        // Changing the side makes both cached half images stale, so they are released and cleared
        // before the drawables are rebuilt.
        releaseImage(mHalfImage);
        mHalfImage = null;
        releaseImage(mHalfHiddenImage);
        mHalfHiddenImage = null;
        if (mImage != null)
            mPhotoView.setImageDrawable(getImageForHalfMode(mHalfMode, mHalfSide));
        if (mHiddenView != null && mHiddenImage != null)
            mHiddenView.setImageDrawable(getHiddenImageForHalfMode(mHalfMode, mHalfSide));
    }

    public BKGravity getHalfSide() {
        return mHalfSide;
    }

    public void setFloating(boolean floating) {
        mPhotoView.setFloating(floating);
    }

    public boolean isFloating() {
        return mPhotoView.isFloating();
    }

    public void setDissolving(boolean dissolving) {
        // Only stored here. didActivate reads it to decide whether to run the cross-fade.
        mDissolving = dissolving;
    }

    public boolean isDissolving() {
        return mDissolving;
    }

    public void setCaptionAlignment(BKTextAlignment captionAlignment) {
        mCaptionView.setTextAlignment(captionAlignment);
    }

    public BKTextAlignment getCaptionAlignment2() {
        return mCaptionView.getTextAlignment2();
    }

    public void setCaptionHeight(float captionHeight) {
        mCaptionHeight = captionHeight;
        requestLayout();
    }

    public float getCaptionHeight() {
        // A fixed height wins when it is positive; otherwise the caption view's fitted height is
        // returned.
        return mCaptionHeight > 0.0f ? mCaptionHeight : mCaptionView.getHeightThatFits();
    }

    public void setInnerCaption(boolean innerCaption) {
        mInnerCaption = innerCaption;
        if (mInnerCaption)
            mCaptionView.setBackgroundColor(Color.argb(156, 255, 255, 255));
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

    @Override
    protected void didActivate() {
        super.didActivate();
        // The hidden view copies the photo's scale settings so both images line up. After a 400 ms
        // delay, the photo's alpha animates to zero over 2000 ms, which reveals the hidden image
        // beneath it.
        if (mDissolving) {
            mHiddenView.setScaleMode(mPhotoView.getScaleMode());
            mHiddenView.setActualMode(mPhotoView.isActualMode());
            mHiddenView.setHidden(false);
            BaseKit.performBlockAfterDelay(400, new Runnable() {
                @Override
                public void run() {
                    BKAnimator.animateWithDuration(2000, new Runnable() {
                        @Override
                        public void run() {
                            mPhotoView.setAlpha(0.0f);
                        }
                    });
                }
            });
        }
    }

    @Override
    protected void didDeactivate() {
        super.didDeactivate();
    }

    @Override
    protected void didChangeTheme(String theme) {
        super.didChangeTheme(theme);
        // An outer caption under the Night theme gets a transparent background. An inner caption
        // under Night is styled as White instead, and its background comes from the theme mapping
        // of the stored background color.
        if (!mInnerCaption && theme.equals("Night")) {
            mCaptionView.setBackgroundColor(0x00000000);
            mCaptionView.setTheme("Night");
        } else {
            if (mInnerCaption && theme.equals("Night"))
                theme = "White";
            mCaptionView.setBackgroundColor(PapyrusUtil.getColorForTheme(theme, mCaptionBackgroundColor));
            mCaptionView.setTheme(theme);
        }
    }

    /**
     * Shared completion for every image load started in setObject. It replaces whatever image or
     * default is currently shown.
     */
    public void didLoadImage(PapyrusImage image) {
        setImage(image);
    }

    /**
     * Requires mImage to be non-null. A Center side shows the full image even in half mode. The
     * half image is cut once and cached until setImage or setHalfSide clears it.
     */
    private Drawable getImageForHalfMode(boolean halfMode, BKGravity side) {
        Drawable imageDrawable;
        if (halfMode && side != BKGravity.Center) {
            if (mHalfImage == null) {
                mHalfImage = mImage.getHalfImageWithGravity(side);
                retainImage(mHalfImage);
            }
            imageDrawable = mHalfImage.getDrawable();
        } else {
            imageDrawable = mImage.getDrawable();
        }
        return imageDrawable;
    }

    /**
     * Same contract as getImageForHalfMode, but for mHiddenImage and the mHalfHiddenImage cache.
     * It requires mHiddenImage to be non-null.
     */
    private Drawable getHiddenImageForHalfMode(boolean halfMode, BKGravity side) {
        Drawable hiddenImageDrawable;
        if (halfMode && side != BKGravity.Center) {
             if (mHalfHiddenImage == null) {
                 mHalfHiddenImage = mHiddenImage.getHalfImageWithGravity(side);
                 retainImage(mHalfHiddenImage);
             }
             hiddenImageDrawable = mHalfHiddenImage.getDrawable();
        } else
            hiddenImageDrawable = mHiddenImage.getDrawable();
        return hiddenImageDrawable;
    }

    @Override
    public void release() {
        super.release();
        // Balances every retainImage made in the setters and half-image builders, including the
        // two cached half copies.
        releaseImage(mImage);
        releaseImage(mHiddenImage);
        releaseImage(mHalfImage);
        releaseImage(mHalfHiddenImage);
        releaseImage(mMaskImage);
    }
}
