/*
 * Shows a single comic image inside a zoomable, scrollable image view, with an optional gutter
 * strip placed on the left or right edge. setObject reads the object's properties to set the
 * image, scale mode, zoom and gutter. When no image is available straight away, it tries the image
 * URL cache, then an asynchronous load, and shows a default image until the load finishes. The
 * image is reference-counted through retainImage and releaseImage. The gutter is re-laid out
 * whenever the alignment or the layout changes.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import net.jalsavo.papyrus.basekit.BKImageScrollView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.GestureRecognizer;
import net.jalsavo.papyrus.basekit.ImageUtils;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusComicView extends PapyrusObjectView implements GestureRecognizer.Delegate {

    private BKImageScrollView mImageView;
    private ImageView mGutterView;
    /**
     * Holds one retain on the image shown; setImage and release balance it.
     */
    private PapyrusImage mImage;
    private PapyrusObject.PapyrusGutterAlignment mGutterAlignment;

    /**
     * Returns a zero size whatever the helper or bounds are.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect bounds) {
        return new Size(0, 0);
    }

    public PapyrusComicView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();

        setBackgroundColor(Color.TRANSPARENT);

        mGutterAlignment = PapyrusObject.PapyrusGutterAlignment.None;
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        // The scroll view starts with the same size as this view and resizes along with it.
        mImageView = new BKImageScrollView(getContext(), getBounds());
        // flexible width and height
        mImageView.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
        mImageView.setBackgroundColor(Color.TRANSPARENT);
        mImageView.setScaleMode(BKView.BKContentMode.FILL);
        mImageView.setZoomable(true);
        mImageView.setZoomScale(1.0f);
        mImageView.setContentOffset(new Point(0.0f, 0.0f));
        mImageView.setShowsScrollIndicator(false);
        // Sends the scroll view's gesture callbacks to this view, for example taps, which go to
        // didTapWithGestureRecognizer.
        for (GestureRecognizer gestureRecognizer : mImageView.getGestureRecognizers()) {
            gestureRecognizer.setDelegate(this);
        }
        addView(mImageView);

        mGutterView = new ImageView(getContext());
        BKView.setAutoresizingMask(mGutterView, BKViewAutoresizingNone);
        mGutterView.setScaleType(ImageView.ScaleType.FIT_XY);
        mGutterView.setImageDrawable(getGutterImage());
        // The gutter starts hidden, and setObject keeps it hidden unless "gutter-hidden" says
        // otherwise.
        mGutterView.setVisibility(GONE);
        addView(mGutterView);
    }

    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();

        layoutGutterView();
    }

    private void layoutGutterView() {
        // With an alignment of None, no frame is set and the gutter keeps its previous frame.
        if (mGutterAlignment == PapyrusObject.PapyrusGutterAlignment.Left) {
            // Shifts the gutter left by half its image width, so it straddles the left edge.
            float x = -ImageUtils.getImageSize(mGutterView.getDrawable()).width / 2.0f;
            float y = 0.0f;
            float width = ImageUtils.getImageSize(mGutterView.getDrawable()).width;
            float height = getBounds().height;
            BKView.setFrame(mGutterView, new Rect(x, y, width, height));
        }
        else if (mGutterAlignment == PapyrusObject.PapyrusGutterAlignment.Right) {
            // Centres the gutter on the right edge. For example, with a width of 320 and a
            // 20px-wide gutter image, x = 310, so the gutter spans 310 to 330.
            float x = getBounds().width - ImageUtils.getImageSize(mGutterView.getDrawable()).width / 2.0f;
            float y = 0.0f;
            float width = ImageUtils.getImageSize(mGutterView.getDrawable()).width;
            float height = getBounds().height;
            BKView.setFrame(mGutterView, new Rect(x, y, width, height));
        }
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper objectHelper) {
        super.setObject(object, objectHelper);

        // Lazy-loading objects start without an image, which sends them down the fallback path
        // below.
        setImage(object.isLazyLoading() ? null : imageForProperty("image", isImageDownloadable()));
        // Each property falls back to the current value of the image view when it is absent.
        setScaleMode(contentModeForProperty("scale-mode", mImageView.getScaleMode()));
        setZoomable(boolValueForProperty("zoomable", mImageView.isZoomable()));

        setGutterAlignment(gutterAlignmentForProperty("gutter-align", mGutterAlignment));
        setGutterHidden(boolValueForProperty("gutter-hidden", true));

        // Fallback order: a cached copy of the image URL, then an asynchronous load by URL or by
        // the "image" property.
        if (getImage() == null) {
            Uri url = URLForProperty("image-url");
            if (url != null) {
                String imageName = getImageCacheNameForURL(url);
                // A cache hit is shown at once and skips the network load.
                PapyrusImage image = getResourceLoader().cachedImageNamed(imageName);
                if (image == null) {
                    // The callback replaces whatever image is showing when it runs.
                    loadImageAtURL(url, null, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            PapyrusImage image = (PapyrusImage)param;
                            PapyrusComicView.this.didLoadImage(image);
                        }
                    });
                } else {
                    setImage(image);
                }
            }
            else {
                loadImageForProperty("image", new RunBlock() {
                    @Override
                    public void run(Object param) {
                        PapyrusImage image = (PapyrusImage)param;
                        PapyrusComicView.this.didLoadImage(image);
                    }
                });
            }

            // If no image has been set by this point, the default image fills in until
            // didLoadImage replaces it.
            if (getImage() == null) {
                setImage(getDefaultImage());
            }
        }
    }

    public void setImage(PapyrusImage image) {
        // The old image is released before the new one is retained, so this view holds at most one
        // retain. A null image clears the drawable.
        releaseImage(mImage);
        mImage = retainImage(image);

        Drawable drawable = (mImage != null ? mImage.getDrawable() : null);
        mImageView.setImageDrawable(drawable);
    }

    public PapyrusImage getImage() {
        return mImage;
    }

    public BKImageScrollView getImageView() {
        return mImageView;
    }

    public void setScaleMode(BKView.BKContentMode scaleMode) {
        mImageView.setScaleMode(scaleMode);
        // Centring is recomputed after each change of scale mode, because it depends on that mode.
        mImageView.setCenterAlign(needsAlignCenter());
    }

    public BKView.BKContentMode getScaleMode() {
        return mImageView.getScaleMode();
    }

    public void setZoomable(boolean zoomable) {
        mImageView.setZoomable(zoomable);
    }

    public boolean isZoomable() {
        return mImageView.isZoomable();
    }

    public void setZoomScale(float zoomScale) {
        mImageView.setZoomScale(zoomScale);
    }

    public float getZoomScale() {
        return mImageView.getZoomScale();
    }

    public void setContentOffset(Point contentOffset) {
        // Deliberately ignored; the image view's offset is left untouched.
    }

    public Point getContentOffset() {
        // Always returns a new origin point, which matches the setter ignoring offsets.
        return new Point(0.0f, 0.0f);
    }

    public void setGutterAlignment(PapyrusObject.PapyrusGutterAlignment gutterAlignment) {
        mGutterAlignment = gutterAlignment;
        // Laying out straight away applies the new alignment without waiting for the next layout
        // pass.
        layoutGutterView();
    }

    public PapyrusObject.PapyrusGutterAlignment getGutterAlignment() {
        return mGutterAlignment;
    }

    public void setGutterHidden(boolean hidden) {
        mGutterView.setVisibility(hidden ? GONE : VISIBLE);
    }

    public boolean isGutterHidden() {
        // Only GONE counts as hidden; a view marked INVISIBLE would report false.
        return mGutterView.getVisibility() == GONE;
    }

    @Override
    public boolean avoidsImageCaching() {
        String imageCache = valueForProperty("avoids-image-caching");
        // The check is case-sensitive and only the exact value "no" allows caching. For example, a
        // missing value, "yes" or "No" all return true.
        return ((imageCache == null) || (imageCache.equals("no") == false));
    }

    public void scrollToBottom() {
        mImageView.scrollToBottom();
    }

    public void didLoadImage(PapyrusImage image) {
        setImage(image);
    }

    private Drawable getGutterImage() {
        return ImageUtils.getResourceImageNamed("comicview_gutter.png");
    }

    private boolean needsAlignCenter() {
        // FILL already covers the bounds, so only the other modes need centring.
        return (mImageView.getScaleMode() != BKView.BKContentMode.FILL);
    }

    @Override
    public void didTapWithGestureRecognizer(GestureRecognizer gestureRecognizer) {
        super.didTapWithGestureRecognizer(gestureRecognizer);
    }

    @Override
    public void release() {
        super.release();

        // Balances the retain held from the last setImage call.
        releaseImage(mImage);
    }
}
