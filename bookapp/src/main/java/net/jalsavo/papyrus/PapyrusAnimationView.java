/*
 * Plays a frame-by-frame image animation inside an object view. setObject reads the filename,
 * frame count, duration, repeat count and autoplay flag, then derives one image name per frame. It
 * either loads the images at once or shows default images while the real ones load through a
 * callback. Playback starts on activation when autoplay is on and an image list exists, and stops
 * on deactivation. release frees each image and empties the list.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.ImageView;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusAnimationView extends PapyrusObjectView {
    private ImageView mImageView;
    private String mFilename;
    private int mFrameCount;
    private ArrayList<PapyrusImage> mImageList;
    private boolean mAutoplay;

    /**
     * The size comes from "content-size" first. If that is zero, it falls back to the size of the
     * first frame image and then to "default-image".
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect bounds) {
        Size size = helper.resolveSizeForProperty("content-size");
        if (size.equals(new Size(0.0f, 0.0f))) {
            String imageName = helper.valueForProperty("filename");
            if (imageName.length() > 0) {
                String title = BKString.getStringByDeletingPathExtension(imageName);
                String extension = BKString.getPathExtension(imageName);
                // Frame images are numbered from 1, so for "walk.png" this checks "walk_1.png".
                imageName = String.format("%s_1.%s", title, extension);
                size = getSizeForImageNamed(imageName, helper);
            }
            if (size.equals(new Size(0.0f, 0.0f))) {
                imageName = helper.valueForProperty("default-image");
                if (imageName.length() > 0) {
                    size = getSizeForImageNamed(imageName, helper);
                }
            }
        }

        return size;
    }

    public PapyrusAnimationView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();

        this.setUserInteractionEnabled(false);
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        mImageView = new ImageView(getContext());
        // The image view fills the bounds and resizes with this view through the flexible-size
        // mask; a background color of 0 makes it transparent.
        BKView.setFrame(mImageView, getBounds());
        BKView.setAutoresizingMask(mImageView, BKViewAutoresizingFlexibleSize);
        mImageView.setBackgroundColor(0);
        this.addView(mImageView);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        this.setFilename(valueForProperty("filename"));
        this.setFrameCount(intValueForProperty("frame-count", 0));
        // The duration is given in seconds and converted to milliseconds, truncated to an int: 1.5
        // becomes 1500, and the default of 1 becomes 1000.
        this.setDuration((int)(floatValueForProperty("duration", 1) * 1000));
        this.setRepeatCount(intValueForProperty("repeat-count", 0));
        this.setAutoplay(boolValueForProperty("autoplay", true));

        // This reads mFilename and mFrameCount, so the setters above must run first.
        ArrayList<String> imageNames = getImageNamesForName(mFilename, mFrameCount);
        ArrayList<PapyrusImage> imageList;
        // Lazy-loading objects skip loading here, and their null list sends them down the callback
        // path below.
        if (object.isLazyLoading()) {
            imageList = null;
        }
        else {
            imageList = getImageListForNames(imageNames, this.isImageDownloadable());
        }
        this.setImageList(imageList);

        // This branch is also taken when getImageListForNames returns null for an object that is
        // not lazy-loading.
        if (mImageList == null) {
            // The callback swaps in the loaded frames. It starts playback itself only when the
            // view is already active and autoplay is on.
            loadImageListForNames(imageNames, new RunBlock() {
                @Override
                public void run(Object param) {
                    // 読み込み成功
                    ArrayList<PapyrusImage> imageList = (ArrayList)param;
                    setImageList(imageList);
                    if (activated() && mAutoplay) {
                        mImageView.startAnimating();
                    }
                }
            });
            // Until the callback runs, placeholder images from getDefaultImagesForCount are shown
            // for the frame count.
            this.setImageList(getDefaultImagesForCount(mFrameCount));
        }
    }

    /**
     * The list is stored as given, even when null, and each image's drawable is passed to the
     * image view in list order.
     */
    public void setImageList(ArrayList<PapyrusImage> imageList) {
        mImageList = imageList;

        ArrayList<Drawable> drawables = new ArrayList<Drawable>();
        for (PapyrusImage image : BKArrayList.safeArray(imageList)) {
            drawables.add(image.getDrawable());
        }
        mImageView.setAnimationDrawables(drawables);
    }

    public ArrayList<PapyrusImage> getImageList() {
        return mImageList;
    }

    public void setFilename(String filename) {
        mFilename = filename;
    }

    public String getFilename() {
        return mFilename;
    }

    public void setFrameCount(int frameCount) {
        mFrameCount = frameCount;
    }

    public int getFrameCount() {
        return mFrameCount;
    }

    /**
     * The duration and the repeat count are kept only on the image view, not in fields of this
     * class.
     */
    public void setDuration(long duration) {
        mImageView.setDuration(duration);
    }

    public long getDuration() {
        return mImageView.getDuration();
    }

    public void setRepeatCount(int repeatCount) {
        mImageView.setRepeatCount(repeatCount);
    }

    public void setAutoplay(boolean autoplay) {
        mAutoplay = autoplay;
    }

    @Override
    protected void didActivate() {
        super.didActivate();

        // This needs a non-null image list, and the placeholder list set while images load also
        // meets that condition.
        if (mAutoplay && mImageList != null) {
            mImageView.startAnimating();
        }
    }

    @Override
    protected void didDeactivate() {
        super.didDeactivate();

        // Playback is stopped here whether or not it was ever started.
        mImageView.stopAnimating();
    }

    @Override
    public void release() {
        super.release();

        // Each image is released before the list is cleared, which leaves the list empty rather
        // than null.
        for (PapyrusImage image : BKArrayList.safeArray(mImageList)) {
            releaseImage(image);
        }
        if (mImageList != null) {
            mImageList.clear();
        }
    }
}
