/*
 * Shows one zoomable photo with an optional caption strip under it or over its bottom edge, set up
 * from a PapyrusObject's properties. setObject reads each property and passes it through setters
 * that forward to two child views: a BKImageScrollView for the photo and a PapyrusCaptionView for
 * the text. layoutSubviews then splits the bounds between them from the caption height and the
 * inner-caption flag. The image comes from the "filename" property, a cached or downloaded
 * "image-url", or a default image. setImage keeps the image retained until it is replaced, and
 * release() frees the last one.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import net.jalsavo.papyrus.basekit.BKImageScrollView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusPhotoScrollView extends PapyrusObjectView {

  
    /**
     * Both child views are created in initSubviews; setObject reads their current settings as
     * defaults, so they must exist first.
     */
    protected BKImageScrollView     mPhotoView;
    protected PapyrusCaptionView    mCaptionView;
    
    private PapyrusImage            mImage;
    /**
     * When true, the caption overlaps the bottom of the photo instead of taking space below it.
     */
    private boolean                 mInnerCaption;
    private BKView.BKContentMode    mScaleMode;
    
    /**
     * The colours are kept here as well as in the caption view, so the getters can return them and
     * setObject can use them as fallbacks.
     */
    private int                     mCaptionColor;
    private int                     mSubcaptionColor;
    private int                     mCaptionBackgroundColor;
    
    /**
     * Zero means "no explicit height": the caption view's own fitted height is used instead.
     */
    private float                   mCaptionHeight;
    
    
    /**
     * Sizing is handed to PapyrusPhotoView, so both photo views measure the same way.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect bounds) {
        return PapyrusPhotoView.getSizeWithHelper(helper, bounds);
    }
    
    public PapyrusPhotoScrollView(Context context, Rect frame) {
        super(context, frame);
    }
    
    @Override
    protected void initAttributes() {
        super.initAttributes();
        this.setBackgroundColor(Color.TRANSPARENT);
        this.setEnabled(true);
        // caption
        mCaptionColor = Color.argb(255, 0, 0, 0);
        mSubcaptionColor = Color.argb(255, 0, 0, 0);
        mCaptionBackgroundColor = Color.TRANSPARENT;
    }
    
    @Override
    protected void initSubviews() {
        super.initSubviews();

        // Starts at the full bounds with autoresizing off; layoutSubviews sets the real frame.
        mPhotoView = new BKImageScrollView(this.getContext(), this.getBounds());
        mPhotoView.setAutoresizingMask(BKViewAutoresizingNone);
        mPhotoView.setBackgroundColor(Color.TRANSPARENT);
        mPhotoView.setScaleMode(BKView.BKContentMode.FILL);
        // Zoom runs from 1x to 3x; setObject replaces the maximum with "max-scale", which also
        // defaults to 3.
        mPhotoView.setMaximumImageScale(3.0f);
        mPhotoView.setMinimumImageScale(1.0f);
        mPhotoView.setBounces(false);
        mPhotoView.setBouncesZoom(true);
        this.addView(mPhotoView);

        // Created with a zero rect; layoutSubviews treats a zero size as "never measured" and
        // sizes it to fit.
        mCaptionView = new PapyrusCaptionView(this.getContext(), new Rect(0, 0, 0, 0));
        mCaptionView.setAutoresizingMask(BKViewAutoresizingNone);
        mCaptionView.setBackgroundColor(Color.TRANSPARENT);
        mCaptionView.setTextAlignment(BKView.BKTextAlignment.Left);
        this.addView(mCaptionView);
    }
    
    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();

        // Only when the caption has never been sized and no height is given, it is framed to the
        // whole bounds and shrunk to fit, so its height can be read below.
        if ( mCaptionView.getBounds().size().equals(new Size(0, 0)) && mCaptionHeight == 0 ) {
            mCaptionView.setFrame(this.getBounds());
            mCaptionView.sizeToFit();
        }

        // For example, with no explicit height and a fitted caption of 40, captionHeight is 40; a
        // set height of 60 is used as is.
        float captionHeight = (mCaptionHeight == 0 ? mCaptionView.getHeight() : mCaptionHeight);
        boolean hasOuterCaption = (captionHeight > 0 && !mInnerCaption);

        {
            // With an outer caption, the photo gives up the caption height plus an 8dp gap: in a
            // 600-high view, with DP2PX(8) giving 16 and a caption of 40, the photo is 544 high.
            // An inner caption leaves the photo at full height.
            float x = 0, y = 0, w = this.getBounds().width, h = this.getBounds().height - (hasOuterCaption ? DisplayUtils.DP2PX(8) + captionHeight : 0);
            // The photo frame is set again only when its size changes; its origin is always 0,0.
            if ( !mPhotoView.getBounds().size().equals(new Size(w, h)) ) {
                mPhotoView.setFrame( new Rect(x, y, w, h) );
            }
        }

        {
            // The caption is always anchored to the bottom edge at full width; with height 0 it
            // sits on the bottom edge and takes no space.
            float x = 0, y = this.getBounds().height - captionHeight, w = this.getBounds().width, h = captionHeight;
            // The origin and size are compared, so the frame is set again only when the caption's
            // position or size changes.
            if ( !mCaptionView.getOrigin().equals(new Point(x, y)) || !mCaptionView.getBounds().size().equals(new Size(w, h)) ) {
                mCaptionView.setFrame( new Rect(x, y, w, h) );
            }
        }
    }
    
    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // Lazy-loading objects start with no image here, which sends them down the loading path
        // below.
        this.setImage( object.isLazyLoading() ? null : this.imageForProperty("filename", this.isImageDownloadable()) );
        this.setCaption( this.valueForProperty("caption") );
        this.setSubcaption( this.valueForProperty("subcaption") );
        // Current values are passed as defaults, so properties the object lacks keep the settings
        // from initAttributes and initSubviews.
        this.setScaleMode( this.contentModeForProperty("scale-mode", mPhotoView.getScaleMode()) );
        this.setMaxScale( this.floatValueForProperty("max-scale", 3) );
        this.setCaptionFont( helper.resolveFontForProperty("caption-font", "0.8") );
        this.setSubcaptionFont( helper.resolveFontForProperty("subcaption-font", "0.6") );
        this.setCaptionAlignment( this.textAlignmentForProperty("caption-align", mCaptionView.getTextAlignment2()) );
        this.setCaptionHeight( helper.resolveLengthForProperty("caption-height") );
        // This runs before "caption-background-color" is applied, so an explicit background colour
        // overrides the translucent white that setInnerCaption sets.
        this.setInnerCaption( this.boolValueForProperty("inner-caption", false) );
        this.setCaptionColor( this.colorForProperty("caption-color", mCaptionColor) );
        this.setSubcaptionColor( this.colorForProperty("subcaption-color", mSubcaptionColor) );
        this.setCaptionBackgroundColor( this.colorForProperty("caption-background-color", mCaptionBackgroundColor) );

        // Fallback order: a cached image for "image-url" is used at once; an uncached URL is
        // loaded asynchronously; with no URL, "filename" is loaded through loadImageForProperty.
        // Both loads report back through didLoadImage.
        if ( this.getImage() == null ) {
            Uri imageURL = this.URLForProperty("image-url");
            if ( imageURL != null ) {
                String imageName = this.getImageCacheNameForURL(imageURL);
                PapyrusImage cachedImage = this.getResourceLoader().cachedImageNamed(imageName);
                if ( cachedImage == null ) {
                    this.loadImageAtURL(imageURL, null, new RunBlock() {
                        @Override
                        public void run(Object data) {
                            PapyrusImage image = (PapyrusImage)data;
                            PapyrusPhotoScrollView.this.didLoadImage(image);
                        }
                    });
                }
                else {
                    this.setImage(cachedImage);
                }
            }
            else {
                this.loadImageForProperty("filename", new RunBlock() {
                    @Override
                    public void run(Object data) {
                        PapyrusImage image = (PapyrusImage)data;
                        PapyrusPhotoScrollView.this.didLoadImage(image);
                    }
                });
            }
            // If no image is set by this point, the default image is shown until a load callback
            // replaces it.
            if ( this.getImage() == null ) {
                this.setImage(this.getDefaultImage());
            }
        }

        this.requestLayout();
    }
    
    public void setImage(PapyrusImage image) {
        // The old image is released before the new one is retained, so each image stays retained
        // only while it is current; null clears the drawable.
        this.releaseImage(mImage);
        mImage = this.retainImage(image);
        
        Drawable imageDrawable = (mImage != null ? mImage.getDrawable() : null);
        mPhotoView.setImageDrawable(imageDrawable);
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

    public void setScaleMode(BKView.BKContentMode scaleMode) {
        mPhotoView.setScaleMode(scaleMode);
    }
    
    public BKView.BKContentMode getScaleMode() {
        return mPhotoView.getScaleMode();
    }
    
    public void setZoomScale(float zoomScale) {
        mPhotoView.setZoomScale(zoomScale);
    }
    
    public float getZoomScale() {
        return mPhotoView.getZoomScale();
    }
    
    public void setZoomable(boolean zoomable) {
        mPhotoView.setZoomable(zoomable);
    }
    
    public boolean isZoomable() {
        return mPhotoView.isZoomable();
    }
    
    public void setMaxScale(float maxScale) {
        mPhotoView.setMaximumImageScale(maxScale);
    }

    public float getMaxScale() {
        return mPhotoView.getMaximumImageScale();
    }
    
    public void setCenterAlign(boolean centerAlign) {
        mPhotoView.setCenterAlign(centerAlign);
    }
    
    public boolean isCenterAlign() {
        return mPhotoView.isCenterAlign();
    }

    public Rect getImageFrame() {
        return mPhotoView.getImageFrame();
    }

    public void setCaptionAlignment(BKView.BKTextAlignment captionAlignment) {
        mCaptionView.setTextAlignment(captionAlignment);
    }
    
    public BKView.BKTextAlignment getCaptionAlignment2() {
        return mCaptionView.getTextAlignment2();
    }

    public void setCaptionHeight(float captionHeight) {
        mCaptionHeight = captionHeight;
        this.requestLayout();
    }
    
    /**
     * An explicit positive height wins. Otherwise the caption is measured, and it is framed to the
     * bounds first if it has never been sized, as in layoutSubviews.
     */
    public float getCaptionHeight() {
        if ( mCaptionHeight > 0 ) {
            return mCaptionHeight;
        }
        else {
            if ( mCaptionView.getBounds().size().equals(new Size(0, 0)) ) {
                mCaptionView.setFrame(this.getBounds());
                mCaptionView.sizeToFit();
            }
            return mCaptionView.getHeightThatFits();
        }
    }
    
    public void setInnerCaption(boolean innerCaption) {
        mInnerCaption = innerCaption;
        if ( mInnerCaption ) {
            // The inner caption gets a translucent white background (alpha 0x9C) so it stays
            // readable over the photo. Setting the flag to false leaves the background as it is.
            mCaptionView.setBackgroundColor(Color.argb(0x9C, 0xFF, 0xFF, 0xFF));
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

    @Override
    protected void didChangeTheme(String theme) {
        super.didChangeTheme(theme);

        // An outer caption in Night theme gets a transparent background and the Night theme. An
        // inner caption in Night is styled as "White", matching its light overlay. All other cases
        // map mCaptionBackgroundColor through getColorForTheme.
        if ( mInnerCaption == false && theme.equals("Night") ) {
            mCaptionView.setBackgroundColor(Color.TRANSPARENT);
            mCaptionView.setTheme("Night");
        }
        else {
            if ( mInnerCaption == true && theme.equals("Night") ) {
                theme = "White";
            }
            mCaptionView.setBackgroundColor( PapyrusUtil.getColorForTheme(theme, mCaptionBackgroundColor) );
            mCaptionView.setTheme(theme);
        }
    }

    /**
     * Callback target for both asynchronous load paths in setObject; it replaces any placeholder
     * image.
     */
    public void didLoadImage(PapyrusImage image) {
        this.setImage(image);
    }

    @Override
    public void release() {
        super.release();
        // Releases the image retained by setImage; mImage itself is not cleared.
        this.releaseImage(mImage);
    }
    
}
