/*
 * Shows one PapyrusImage in a child BKImageView, optionally covered by a mask ImageView nested
 * inside that child. setObject reads the object's properties to pick the image, trying the
 * filename, then a cached or downloaded image-url, then a default image, and setProperties can
 * start new loads later; every load callback goes through didLoadImage to setImage. Images are
 * held through retainImage and released when they are replaced or when release runs. Whenever the
 * image, scale mode or gravity changes, the mask view is reframed to the image frame so it covers
 * the drawn picture rather than the full bounds.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Set;

import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKImageView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusImageView extends PapyrusObjectView {

    /**
     * Maps types to classes and is created on first registration; lookups made before any
     * registration return null.
     */
    private static HashMap<String, Class> sClassMap = null;

    public static void registerObjectClassForType(Class objectClass, String type) {
        if (sClassMap == null) {
            sClassMap = new HashMap<String, Class>();
        }
        sClassMap.put(type, objectClass);
    }

    public static Class getObjectClassForType(String type) {
        return sClassMap != null ? sClassMap.get(type) : null;
    }

    /**
     * Falls back in three steps: the content-size property, then the size of the filename image,
     * then the size of the default-image, and each later step runs only while the size is still
     * 0×0. For example, a content-size of 0×0, an empty filename and a default-image named x give
     * the size of x.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect bounds) {
        Size size = helper.resolveSizeForProperty("content-size");
        if (size.equals(new Size(0, 0))) {
            String imageName = helper.valueForProperty("filename");
            if (imageName.length() > 0) {
                size = getSizeForImageNamed(imageName, helper);
            }
            if (size.equals(new Size(0, 0))) {
                imageName = helper.valueForProperty("default-image");
                if (imageName.length() > 0) {
                    size = getSizeForImageNamed(imageName, helper);
                }
            }
        }
        return size;
    }

    public PapyrusImageView(Context context, Rect frame) {
        super(context, frame);
    }

    protected void initAttributes() {
        super.initAttributes();
        setBackgroundColor(Color.TRANSPARENT);
        setUserInteractionEnabled(false);
    }

    /**
     * The child image view fits its drawable to the bounds, centres it and resizes with this view;
     * these are the defaults that the scale-mode and content-gravity properties override in
     * setObject.
     */
    protected void initSubviews() {
        super.initSubviews();
        mImageView = new BKImageView(getContext(), getBounds());
        mImageView.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
        mImageView.setBackgroundColor(Color.TRANSPARENT);
        mImageView.setScaleMode(BKView.BKContentMode.FIT);
        mImageView.setGravity(BKGeometry.BKGravity.Center);
        addView(mImageView);
    }

    public void setObject(PapyrusObject object, PapyrusObjectHelper objectHelper) {
        super.setObject(object, objectHelper);

        // Lazy-loading objects skip the immediate filename lookup, so getImage returns null and
        // the block below starts an asynchronous load instead.
        setImage(object.isLazyLoading() ? null : imageForProperty("filename", isImageDownloadable()));
        setMaskImage(resizableImageForProperty("mask-image"));
        // Passing the current mode and gravity as defaults keeps them when the properties are
        // absent; these two setters also realign a mask created just above to the image frame.
        setScaleMode(contentModeForProperty("scale-mode", mImageView.getScaleMode()));
        setGravity(gravityForProperty("content-gravity", mImageView.getGravity()));

        if (getImage() == null) {
            Uri url = URLForProperty("image-url");
            if (url != null) {
                // A cache hit under the URL's cache name is shown at once; only a miss starts a
                // download, whose callback sets the image.
                String imageName = getImageCacheNameForURL(url);
                PapyrusImage image = getResourceLoader().cachedImageNamed(imageName);
                if (image == null) {
                    loadImageAtURL(url, null, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            PapyrusImage image = (PapyrusImage) param;
                            didLoadImage(image);
                        }
                    });
                } else {
                    setImage(image);
                }
            } else {
                loadImageForProperty("filename", new RunBlock() {
                    @Override
                    public void run(Object param) {
                        PapyrusImage image = (PapyrusImage) param;
                        didLoadImage(image);
                    }
                });
            }
            // If no image has been set by this point, the default image fills the view; a later
            // load callback replaces it through didLoadImage.
            if (getImage() == null) {
                setImage(getDefaultImage());
            }
        }
    }

    public void setImage(PapyrusImage image) {
        // The old image is released before the new one is retained, and passing null clears the
        // drawable.
        releaseImage(mImage);
        mImage = retainImage(image);
        Drawable drawable = mImage != null ? mImage.getDrawable() : null;
        mImageView.setImageDrawable(drawable);
        // The image frame depends on the new drawable, so the mask has to follow it.
        if (null != mMaskView) {
            BKView.setFrame(mMaskView, mImageView.getImageFrame());
        }
    }

    public PapyrusImage getImage() {
        return mImage;
    }

    private BKImageView mImageView;
    private PapyrusImage mImage;

    public void setMaskImage(PapyrusImage maskImage) {
        // The mask view is created once, and only when a non-null mask arrives; after that a null
        // mask clears its drawable but keeps the view. It starts at the full bounds and stretches
        // its drawable (FIT_XY) until a later image, scale or gravity change moves it to the image
        // frame.
        if (null == mMaskView && null != maskImage) {
            mMaskView = new ImageView(getContext());
            BKView.setFrame(mMaskView, getBounds());
            BKView.setAutoresizingMask(mMaskView, BKViewAutoresizingFlexibleSize);
            mMaskView.setBackgroundColor(Color.TRANSPARENT);
            mMaskView.setScaleType(ImageView.ScaleType.FIT_XY);
            mImageView.addView(mMaskView);
        }
        if (null != mMaskView) {
            releaseImage(mMaskImage);
            mMaskImage = retainImage(maskImage);
            Drawable drawable = mMaskImage != null ? mMaskImage.getDrawable() : null;
            mMaskView.setImageDrawable(drawable);
        }
    }

    public PapyrusImage getMaskImage() {
        return mMaskImage;
    }

    public void setScaleMode(BKView.BKContentMode scaleMode) {
        mImageView.setScaleMode(scaleMode);
        if (null != mMaskView) {
            BKView.setFrame(mMaskView, mImageView.getImageFrame());
        }
    }

    public BKView.BKContentMode getScaleMode() {
        return mImageView.getScaleMode();
    }

    public void setGravity(BKGeometry.BKGravity gravity) {
        mImageView.setGravity(gravity);
        if (null != mMaskView) {
            BKView.setFrame(mMaskView, mImageView.getImageFrame());
        }
    }

    public BKGeometry.BKGravity getGravity() {
        return mImageView.getGravity();
    }

    public void setBorderWidth(float borderWidth) {
        mImageView.setBorderWidth(borderWidth);
    }

    public float getBorderWidth() {
        return mImageView.getBorderWidth();
    }

    public void setBorderColor(int borderColor) {
        mImageView.setBorderColor(borderColor);
    }

    public int getBorderColor() {
        return mImageView.getBorderColor();
    }

    public void setCornerRadius(float cornerRadius) {
        mImageView.setCornerRadius(cornerRadius);
    }

    public float getCornerRadius() {
        return mImageView.getCornerRadius();
    }

    /**
     * Each "image-url" or "filename" key starts its own load. When both keys are present, both
     * callbacks call setImage, so the load that finishes last wins, and the HashMap gives the keys
     * no fixed order.
     */
    public void setProperties(HashMap<String, Object> properties) {
        super.setProperties(properties);

        Set<String> keys = properties.keySet();
        for (String property : keys) {
            String value = BKHashMap.getStringForKey(properties, property);
            if (property.equals("image-url")) {
                Uri url = URLUtils.getURLWithString(value);
                loadImageAtURL(url, null, new RunBlock() {
                    @Override
                    public void run(Object param) {
                        PapyrusImage image = (PapyrusImage) param;
                        didLoadImage(image);
                    }
                });
            } else if (property.equals("filename")) {
                loadImageForName(value, new RunBlock() {
                    @Override
                    public void run(Object param) {
                        PapyrusImage image = (PapyrusImage) param;
                        didLoadImage(image);
                    }
                });
            }
        }
    }

    private ImageView mMaskView;
    private PapyrusImage mMaskImage;

    public void didLoadImage(PapyrusImage image) {
        setImage(image);
    }

    /**
     * Drops this view's hold on both the image and the mask image after the superclass release.
     */
    public void release() {
        super.release();
        releaseImage(mImage);
        releaseImage(mMaskImage);
    }
}
