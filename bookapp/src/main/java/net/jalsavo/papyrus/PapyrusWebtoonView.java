/*
 * Shows a webtoon as one vertical column of images in a scroll view. Image names come from
 * numbered object properties. Each image gets a frame as wide as the view and as tall as its ratio
 * dictates, and the content height is the sum of those frames. Only images in or near the visible
 * range get views, each loaded through an added operation and then set on the main thread. A pool
 * keeps one retained image per slot, released on unload or release. reloadData runs when the
 * object is set or on each activation, depending on the lazy-loading property.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKScrollView;
import net.jalsavo.papyrus.basekit.BKScrollViewBase;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.ImageView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusWebtoonView
    extends PapyrusObjectView
    implements BKScrollView.Delegate {

    /**
     * Always returns a zero size, whatever the helper or frame.
     */
    static public Size getSizeWithHelper(PapyrusObjectHelper helper, Rect contentsFrame) {
        return new Size(0,0);
        }

    protected Size                  mContentSize;
    protected BKScrollView          mScrollView;
    /**
     * mImageArray, mImageViews, mImagePool and mImageRects are index-aligned, one entry per image.
     * A null view or pool entry means that slot is not loaded.
     */
    protected ArrayList<String>     mImageArray;
    protected ArrayList<ImageView>  mImageViews;
    protected ArrayList<PapyrusImage>
                                    mImagePool;
    protected ArrayList<Rect>       mImageRects;

    private float                   mImageRatio;
    private boolean                 mEagerLoading;
    private boolean                 mLoadsImmediately;
    private boolean                 mKeepsOffscreenImages;

    public PapyrusWebtoonView(Context context, Rect frame) {
        super(context, frame);
        }

    protected void initSubviews() {

        super.initSubviews();

        // The scroll view fills this view's bounds, resizes with it and has a fully transparent
        // background.
        mScrollView = new BKScrollView(getContext(), getBounds());
        // flexible width and height
        mScrollView.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
        mScrollView.setBackgroundColor(0);
        mScrollView.setDelegate(this);

        addView(mScrollView);

        }

    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {

        super.setObject(object, helper);

        // A positive image-ratio applies one height-to-width ratio to every image; 0 makes
        // buildImageRects ask each image for its own size.
        mImageRatio             = floatValueForProperty("image-ratio", 0);
        mEagerLoading           = boolValueForProperty("eager-loading", false);
        // lazy-loading defaults to true, so by default nothing is built until didActivate.
        mLoadsImmediately       = !boolValueForProperty("lazy-loading", true);
        mKeepsOffscreenImages   = boolValueForProperty("keeps-offscreen-images", true);

        if (mLoadsImmediately)
            reloadData();

        }

    /**
     * The steps run in order, each using what the one before built: names, then empty slots, then
     * frames, then content height, then the scroll view's size, then views for the visible range.
     */
    public void reloadData() {
        buildImageArray();
        buildImageViews();
        buildImageRects();
        recalcContentSize();
        updateContentSize();
        loadVisibleImages();
        }

    protected void didActivate() {

        super.didActivate();

        // With lazy loading, every activation rebuilds from scratch; buildImageViews first unloads
        // any views left from a previous activation.
        if (!mLoadsImmediately)
            reloadData();

        }

    protected void recalcContentSize() {

        // With no images the last frame is missing and a zero rectangle gives a content height of
        // 0.
        Rect lastRect = (Rect)BKArrayList.getLastObject(mImageRects);

        if (lastRect == null)
            lastRect = new Rect(0,0,0,0);

        float contentWidth = getBounds().width;
        // The frames are stacked without gaps, so the bottom of the last frame is the total
        // height.
        float contentHeight = lastRect.y + lastRect.height;

        mContentSize = new Size(contentWidth, contentHeight);

        }

    protected void updateContentSize() {

        mScrollView.setContentSize(mContentSize);

        }

    /**
     * Reads image-1, image-2 and so on, stopping at the first missing or empty value; a gap such
     * as a missing image-3 hides every later image.
     */
    protected void buildImageArray() {

        mImageArray = new ArrayList<String>();

        for (int i = 1; ; i++) {
            String k = String.format("image-%d", i);
            String v = valueForProperty(k, null);
            if (v == null || v.length() == 0)
                break;
            mImageArray.add(v);
            }

        }

    /**
     * Unloads every loaded slot before replacing the lists, so their views are removed and pooled
     * images released; then it creates one null view slot and one null pool slot per name.
     */
    protected void buildImageViews() {

        if (mImageViews != null) {
            for (int i = 0; i < mImageViews.size(); i++) {
                if (mImageViews.get(i) != null)
                    unloadImageAtIndex(i);
                }
            }

        mImageViews = new ArrayList<ImageView>();
        mImagePool = new ArrayList<PapyrusImage>();

        for (int i = 0; i < mImageArray.size(); i++) {
            mImageViews.add(null);
            mImagePool.add(null);
            }

        }

    /**
     * Stacks one frame per image from the top, each as wide as the view rounded up. For a width of
     * 360 and a ratio of 1.5, the height comes from 360 * 1.5 = 540, and the next frame starts at
     * y = 540.
     */
    protected void buildImageRects() {

        mImageRects = new ArrayList<Rect>();

        float x = 0;
        float y = 0;
        float w = 0;
        float h = 0;
        float hr = 0;

        float previousOffsetY = 0;

        for (int i = 0; i < mImageArray.size(); i++) {

            if (mImageRatio > 0)
                hr = mImageRatio;
            else
                hr = getImageRatioAtIndex(i);

            x = 0;
            y = previousOffsetY;
            w = (float)Math.ceil(getBounds().width);
            h = (float)Math.ceil(DisplayUtils.PXROUND(getBounds().width * hr));

            Rect rect = new Rect(x, y, w, h);

            mImageRects.add(rect);

            previousOffsetY += h;

            }

        }

    protected void loadVisibleImages() {

        // Eager loading widens the range to every index; otherwise only the visible range, with
        // one extra image on each side, is loaded.
        int minIndex = mEagerLoading ? 0 : getMinIndexVisible();
        int maxIndex = mEagerLoading ? mImageViews.size() - 1 : getMaxIndexVisible();

        for (int i = 0; i < mImageArray.size(); i++) {

            ImageView imageView = mImageViews.get(i);

            if (i >= minIndex && i <= maxIndex) {
                if (imageView == null)
                    loadImageAtIndex(i);
                }
            else {
                if (imageView != null) {
                    // Off-screen views are kept by default; with keeps-offscreen-images false they
                    // are unloaded as they leave the range.
                    if (!mKeepsOffscreenImages)
                        unloadImageAtIndex(i);
                    }
                }

            }

        }

    /**
     * Creates a view at the slot's precomputed frame and records it at once, so later scroll
     * callbacks see the slot as taken while the image is still loading.
     */
    protected void loadImageAtIndex(int index) {

        ImageView imageView = new ImageView(getContext());

        Rect rect = mImageRects.get(index);

        BKView.setFrame(imageView, rect);

        loadImageAtIndex(index, imageView);

        mScrollView.addView(imageView);

        mImageViews.set(index, imageView);

        }

    /**
     * Loads the image through an added operation, then sets it on the main thread unless this view
     * has been destroyed.
     */
    protected void loadImageAtIndex(final int index, final ImageView imageView) {

        Runnable operation = new Runnable() {
            @Override
            public void run() {

                String imageName = BKArrayList.getStringAtIndex(mImageArray, index);

                final PapyrusImage image = getResourceLoader().loadImageNamed(imageName);

                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!destroyed()) {
                            imageView.setImageDrawable(image.getDrawable());
                            // The image is retained in the pool only if this view still occupies
                            // the slot. If the slot was unloaded or rebuilt during the load,
                            // nothing is retained for a stale view.
                            if (index < mImageViews.size() && mImageViews.get(index) == imageView)
                                mImagePool.set(index, retainImage(image));
                            }
                        }
                    });

                }
            };

        addOperation(operation);

        }

     /**
      * The pool entry may still be null if the image load has not finished; it is passed to
      * releaseImage as it stands.
      */
     protected void unloadImageAtIndex(int index) {

        ImageView imageView = mImageViews.get(index);

        BKView.removeFromSuperview(imageView);

        releaseImage(mImagePool.get(index));

        mImageViews.set(index, null);
        mImagePool.set(index, null);

        }

    /**
     * Finds the first frame whose bottom lies below the top of the visible area and steps back one
     * for a buffer. With frames 500 tall and an offset of 600, index 1 is the first match, so 0 is
     * returned. When nothing matches, 0 is returned.
     */
    protected int getMinIndexVisible() {

        int minIndex = 0;

        for (int i = 0; i < mImageArray.size(); i++) {

            Rect rect = mImageRects.get(i);

            if (rect.y + rect.height > mScrollView.getContentOffset().y) {
                minIndex = i > 0 ? i-1 : 0;
                break;
                }

            }

        return minIndex;

        }

    /**
     * Scans backward for the last frame whose top lies above the bottom of the visible area and
     * adds one for a buffer, capped at the last index. With frames 500 tall, an offset of 0 and a
     * height of 400, index 0 matches and 1 is returned.
     */
    protected int getMaxIndexVisible() {

        int maxIndex = 0;

        for (int i = 0; i < mImageArray.size(); i++) {

            Rect rect = mImageRects.get(mImageRects.size() - i - 1);

            if (rect.y < mScrollView.getContentOffset().y + mScrollView.getBounds().height) {
                maxIndex = mImageRects.size() - i - 1;
                maxIndex = maxIndex + 1 < mImageRects.size() ? maxIndex + 1 : mImageArray.size() - 1;
                break;
                }

            }

        return maxIndex;

        }

    /**
     * The ratio is height divided by width of the image's size as reported by the resource loader.
     */
    protected float getImageRatioAtIndex(int index) {

        String imageName = BKArrayList.getStringAtIndex(mImageArray, index);
        Size imageSize = getResourceLoader().getSizeForImageNamed(imageName);
        float hr = imageSize.height / imageSize.width;

        return hr;

        }

    /**
     * Each scroll re-evaluates which slots should be loaded or unloaded.
     */
    public void scrollViewDidScroll(BKScrollViewBase scrollView) {
        loadVisibleImages();
        }

    public void scrollViewWillBeginDragging(BKScrollViewBase scrollView) {
        }

    public void scrollViewDidEndDragging(BKScrollViewBase scrollView, boolean willDecelerate) {
        }

    public void scrollViewWillBeginDeceleration(BKScrollViewBase scrollView) {
        }

    public void scrollViewDidEndDecelerating(BKScrollViewBase scrollView) {
        }

    public void scrollViewDidEndScrollingAnimation(BKScrollViewBase scrollView) {
        }

    public View getViewForZoomingInScrollView(BKScrollViewBase scrollView) {
        return null;
        }

    public void scrollViewDidZoom(BKScrollViewBase scrollView) {
        }

    public void scrollViewWillBeginZooming(BKScrollViewBase scrollView, View view) {
        }

    public void scrollViewDidEndZooming(BKScrollViewBase scrollView, View view, float scale) {
        }

    /**
     * Releases every pooled entry, including null ones for slots never loaded, then empties the
     * pool.
     */
    public void release() {

        super.release();

        if (mImagePool != null) {
            for (PapyrusImage image : mImagePool)
                releaseImage(image);

            mImagePool.clear();
            }

        }

    }
