/*
 * Shows a horizontal strip of photo thumbnails and, when one is tapped, a full-screen pager of the
 * same photos with captions. getSizeWithHelper and its helpers work out the object's size from
 * properties and image sizes, and setObject loads the photos and styles with layout locked. A
 * thumbnail tap zooms a copy of the image from the cell up to the host view, freezes the book
 * view, dims the background and then hands over to a page scroll view. A later tap reverses this
 * in the opposite order. One tap recognizer is shared: it is attached to this view while minimized
 * and to the pager while maximized.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKImageScrollView;
import net.jalsavo.papyrus.basekit.BKImageView;
import net.jalsavo.papyrus.basekit.BKPageScrollView;
import net.jalsavo.papyrus.basekit.BKScrollViewBase;
import net.jalsavo.papyrus.basekit.BKTileView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.GestureRecognizer;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.TapGestureRecognizer;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusPhotoRollView extends PapyrusObjectView
                                   implements BKPageScrollView.DataSource, BKPageScrollView.Delegate,
                                              BKTileView.DataSource, BKTileView.Delegate
{
    /**
     * Photo list shared by both data sources. Thumbnail tiles and pager pages are indexed by the
     * same positions in this list.
     */
    protected ArrayList<PapyrusPhotoItem> mPhotoArray;

    private BKContentMode mMaximizeScaleMode;
    private boolean mInnerCaption;
    /**
     * Zero means no fixed height. The pager then fits the caption to its text.
     */
    private float mCaptionHeight;
    private int mDimColor;
    private int mCaptionColor;
    private int mSubcaptionColor;
    private int mCaptionBackgroundColor;
    private PapyrusFont mCaptionFont;
    private PapyrusFont mSubcaptionFont;
    private BKTextAlignment mCaptionAlignment;

    protected BKView mDimView;
    protected BKTileView mThumbnailList;
    protected BKPageScrollView mMaximumPhotos;
    protected BKImageView mZoomingView;
    protected PapyrusCaptionView mCaptionView;

    /**
     * Set while setObject applies many properties, so that each setter skips reloading the
     * thumbnails. commitLayout then does a single reload.
     */
    protected boolean mLockLayout;
    /**
     * Set as soon as maximizing starts and cleared as soon as restoring starts. It is not tied to
     * when the animations finish.
     */
    protected boolean mPhotoMaximized;
    /**
     * Index of the page last shown in the pager. It starts at Integer.MAX_VALUE - 1, meaning no
     * page has been shown yet.
     */
    protected int mLastPhotoIndex;
    /**
     * Photo index that the zoom animations and the pager start from. It is set on thumbnail
     * selection and updated to the current page when the pager is dismissed.
     */
    protected int mLastThumbnailIndex;
    protected int mLastThumbnailOffset;
    /**
     * Thumbnail cell that is hidden while the zooming copy animates over it. It is shown again and
     * cleared when each animation completes.
     */
    protected View mLastThumbnailCell;
    /**
     * Frame of the displayed image in host coordinates, taken when the pager is dismissed. The
     * restore animation starts from it.
     */
    protected Rect mLastPhotoFrame;

    protected TapGestureRecognizer mTapRecognizer;

    /**
     * Returns content-size if it is set and not zero. Otherwise the height is the photo height and
     * the width is "width", falling back to photo width times item count. For example, 3 photos of
     * width 100 and no width give 300. When captions sit outside the photo, the caption height
     * plus 8dp of spacing is added below.
     */
    static public Size getSizeWithHelper(PapyrusObjectHelper helper, Rect bounds)
    {
        Size contentSize = helper.resolveSizeForProperty("content-size");

        // A zero content-size means it was left unset, so the size is derived from the photos.
        if (contentSize.equals(new Size(0, 0))) {
            ArrayList<PapyrusPhotoItem> photoItems = PapyrusPhotoItem.getPhotoItemsWithHelper(helper);
            Size photoSize = getPhotoSizeForItems(photoItems, helper);
            float contentWidth = helper.resolveLengthForProperty("width");

            contentSize.width = contentWidth;
            contentSize.height = photoSize.height;

            if (contentSize.width == 0) {
                contentSize.width = photoSize.width * photoItems.size();
            }
        }

        if (!helper.boolValueForProperty("inner-caption", false)) {
            float captionHeight = helper.resolveLengthForProperty("caption-height");

            if (captionHeight == 0) {
                captionHeight = getCaptionHeightInWidth(contentSize.width, helper);
            }

            // A zero caption height adds nothing, so the 8dp gap appears only when there is a
            // caption.
            if (captionHeight > 0) {
                contentSize.height += DisplayUtils.DP2PX(8f);
                contentSize.height += captionHeight;
            }
        }

        return contentSize;
    }

    /**
     * An explicit "height" is used as is, with no content-ratio applied. Otherwise the height is
     * the smallest height any image reaches when scaled to the photo width, and both sides are
     * then scaled by content-ratio. For example, width 100 with images 400x300 and 200x200 gives
     * heights 75 and 100, so 75. A ratio of 0.5 then gives 50x37.5.
     */
    static private Size getPhotoSizeForItems(ArrayList<PapyrusPhotoItem> photoItems, PapyrusObjectHelper helper)
    {
        Size photoSize;
        float photoWidth = getPhotoWidthForItems(photoItems, helper);
        float photoHeight = helper.resolveLengthForProperty("height");

        photoSize = new Size(photoWidth, photoHeight);

        if (photoSize.height == 0) {
            // With no items the height stays 0 and only content-ratio is applied.
            if (photoItems.size() > 0) {
                // Starts at the largest float so the first measured image sets the minimum.
                photoSize.height = Float.MAX_VALUE;

                for (PapyrusPhotoItem photoItem : photoItems) {
                    Size imageSize = getSizeForImageNamed(photoItem.getFilename(), helper);

                    // Images with zero width are skipped, which avoids dividing by zero.
                    if (imageSize.width > 0) {
                        photoHeight = imageSize.height * photoWidth / imageSize.width;
                        photoSize.height = Math.min(photoSize.height, photoHeight);
                    }
                }
            }

            float contentRatio = helper.floatValueForProperty("content-ratio", 1.0f);

            photoSize.width *= contentRatio;
            photoSize.height *= contentRatio;
        }

        return photoSize;
    }

    /**
     * A positive photo-width wins outright. Otherwise the total width, from "width" or else the
     * widest image, is shared evenly among the items. For example, width 300 over 3 items gives
     * 100. A widest image of 600 over 2 items gives 300.
     */
    static private float getPhotoWidthForItems(ArrayList<PapyrusPhotoItem> photoItems, PapyrusObjectHelper helper)
    {
        float photoWidth = helper.resolveLengthForProperty("photo-width");

        if (photoWidth > 0) return photoWidth;

        photoWidth = helper.resolveLengthForProperty("width");

        if (photoWidth == 0) {
            for (PapyrusPhotoItem photoItem : photoItems) {
                Size imageSize = helper.getSizeForImageNamed(photoItem.getFilename());
                photoWidth = Math.max(photoWidth, imageSize.width);
            }
        }

        // An empty list returns the total width undivided, which avoids division by zero.
        return photoItems.size() > 0 ? photoWidth / photoItems.size() : photoWidth;
    }

    public PapyrusPhotoRollView(Context context, Rect frame)
    {
        super(context, frame);
    }

    /**
     * Sets default colors and styles before any object is applied: an opaque white dim and black
     * caption text on a transparent caption background.
     */
    protected void initAttributes()
    {
        super.initAttributes();

        mPhotoArray = new ArrayList<PapyrusPhotoItem>();
        mDimColor = Color.argb(0xff, 0xff, 0xff, 0xff);
        mCaptionColor = Color.argb(0xff, 0x00, 0x00, 0x00);
        mSubcaptionColor = Color.argb(0xff, 0x00, 0x00, 0x00);
        mCaptionBackgroundColor = Color.argb(0x00, 0x00, 0x00, 0x00);
        mMaximizeScaleMode = BKContentMode.FIT;
        mCaptionAlignment = BKTextAlignment.Left;
        // Integer.MAX_VALUE - 1 serves as the "nothing shown yet" marker.
        // pageScrollViewDidMoveToPageAtIndex compares against this same value.
        mLastPhotoIndex = Integer.MAX_VALUE - 1;
        mLastThumbnailIndex = Integer.MAX_VALUE - 1;

        // The recognizer is created disabled. The maximize animation enables it only once the
        // pager is about to appear.
        initTapRecognizer();
    }

    protected void initSubviews()
    {
        super.initSubviews();

        // The thumbnail strip has a single row. Tile index paths therefore use row 0, and the
        // column is the photo index.
        mThumbnailList = new BKTileView(getContext(), getBounds());
        mThumbnailList.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
        mThumbnailList.setDataSource(this);
        mThumbnailList.setDelegate(this);
        mThumbnailList.setNumberOfRows(1);
        mThumbnailList.setNumberOfColumns(0);
        mThumbnailList.setBackgroundColor(0);
        mThumbnailList.setClipChildren(true);
        addView(mThumbnailList);

        // The zooming view is a hidden, zero-sized image view. It is reused as the animated copy
        // for both the zoom-in and the zoom-out.
        mZoomingView = new BKImageView(getContext(), new Rect(0, 0, 0, 0));
        mZoomingView.setAutoresizingMask(BKViewAutoresizingNone);
        mZoomingView.setHidden(true);
        addView(mZoomingView);
    }

    protected void layoutSubviews()
    {
        super.layoutSubviews();

        // Rebuilds the tiles on each layout so their size follows the bounds. It is skipped while
        // setObject holds the lock.
        if (mPhotoArray.size() > 0 && !mLockLayout) {
            mThumbnailList.reloadData();
        }
    }

    /**
     * Tears down the pager and the dim layer, because both live in the host view rather than in
     * this view.
     */
    protected void didMoveToSuperview()
    {
        if (mPhotoMaximized) {
            mMaximumPhotos.removeFromSuperview();
        }

        if (mDimView != null) {
            mDimView.removeFromSuperview();
            mDimView = null;
        }
    }

    private void initTapRecognizer()
    {
        mTapRecognizer = new TapGestureRecognizer();
        mTapRecognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
        mTapRecognizer.setDelegate(this);
        mTapRecognizer.setNumberOfTapsRequired(1);
        mTapRecognizer.setEnabled(false);
        addGestureRecognizer(mTapRecognizer);
    }

    /**
     * Photo items are appended before the size is set, so getPhotoSizeForItems and the tiles see
     * the same list. Because the lock is held, the single reload happens in commitLayout.
     */
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper)
    {
        super.setObject(object, helper);

        lockLayout();

        ArrayList<PapyrusPhotoItem> photoItems = PapyrusPhotoItem.getPhotoItemsWithHelper(helper);

        for (PapyrusPhotoItem photoItem : photoItems) {
            addPhotoItem(photoItem);
        }

        setPhotoSize(getPhotoSizeForItems(photoItems, helper));
        setPhotoSpacing(helper.resolveLengthForProperty("photo-spacing"));
        setMaximizeScaleMode(contentModeForProperty("maximize-scale-mode", mMaximizeScaleMode));
        setDimColor(colorForProperty("dim-color", mDimColor));
        setCaptionFont(helper.resolveFontForProperty("caption-font", "0.8"));
        setSubcaptionFont(helper.resolveFontForProperty("subcaption-font", "0.6"));
        setCaptionAlignment(textAlignmentForProperty("caption-align", mCaptionAlignment));
        // Unlike getSizeWithHelper, this reads caption-height as a plain float rather than a
        // resolved length.
        setCaptionHeight(floatValueForProperty("caption-height", 0));
        setInnerCaption(boolValueForProperty("inner-caption", false));
        setCaptionColor(colorForProperty("caption-color", mCaptionColor));
        setSubcaptionColor(colorForProperty("subcaption-color", mSubcaptionColor));
        setCaptionBackgroundColor(colorForProperty("caption-background-color", mCaptionBackgroundColor));

        commitLayout();
    }

    public void setMaximizeScaleMode(BKContentMode maximizeScaleMode)
    {
        mMaximizeScaleMode = maximizeScaleMode;
    }

    public BKContentMode getMaximizeScaleMode()
    {
        return mMaximizeScaleMode;
    }

    /**
     * Reloads immediately only when there are photos and no lock is held. Otherwise the new tile
     * size takes effect on the next reload.
     */
    public void setPhotoSize(Size photoSize)
    {
        mThumbnailList.setTileSize(photoSize);

        if (mPhotoArray.size() > 0 && !mLockLayout) {
            mThumbnailList.reloadData();
        }
    }

    public Size getPhotoSize()
    {
        return mThumbnailList.getTileSize();
    }

    public void setPhotoSpacing(float photoSpacing)
    {
        mThumbnailList.setTileSpacing(photoSpacing);

        if (mPhotoArray.size() > 0 && !mLockLayout) {
            mThumbnailList.reloadData();
        }
    }

    public float getPhotoSpacing()
    {
        return mThumbnailList.getTileSpacing();
    }

    public void setDimColor(int dimColor)
    {
        mDimColor = dimColor;
    }

    public int getDimColor()
    {
        return mDimColor;
    }

    public void setCaptionAlignment(BKTextAlignment captionAlignment)
    {
        mCaptionAlignment = captionAlignment;
    }

    public BKTextAlignment getCaptionAlignment()
    {
        return mCaptionAlignment;
    }

    public void setCaptionHeight(float captionHeight)
    {
        mCaptionHeight = captionHeight;
    }

    /**
     * A non-positive stored height falls back to getMaximumCaptionHeight, which returns 0.
     */
    public float getCaptionHeight()
    {
        return mCaptionHeight > 0 ? mCaptionHeight : getMaximumCaptionHeight();
    }

    public void setInnerCaption(boolean innerCaption)
    {
        mInnerCaption = innerCaption;
    }

    public boolean isInnerCaption()
    {
        return mInnerCaption;
    }

    public void setCaptionFont(PapyrusFont captionFont)
    {
        mCaptionFont = captionFont;
    }

    public PapyrusFont getCaptionFont()
    {
        return mCaptionFont;
    }

    public void setSubcaptionFont(PapyrusFont subcaptionFont)
    {
        mSubcaptionFont = subcaptionFont;
    }

    public PapyrusFont getSubcaptionFont()
    {
        return mSubcaptionFont;
    }

    public void setCaptionColor(int captionColor)
    {
        mCaptionColor = captionColor;
    }

    public int getCaptionColor()
    {
        return mCaptionColor;
    }

    public void setSubcaptionColor(int subcaptionColor)
    {
        mSubcaptionColor = subcaptionColor;
    }

    public int getSubcaptionColor()
    {
        return mSubcaptionColor;
    }

    public void setCaptionBackgroundColor(int captionBackgroundColor)
    {
        mCaptionBackgroundColor = captionBackgroundColor;
    }

    public int captionBackgroundColor()
    {
        return mCaptionBackgroundColor;
    }

    /**
     * Passes the theme to the caption view only when captions are outside the photo and no caption
     * background color is set. An explicit color keeps its own look.
     */
    protected void didChangeTheme(String theme)
    {
        super.didChangeTheme(theme);

        String captionBackgroundColor = getObject().valueForProperty("caption-background-color");

        if (!mInnerCaption && captionBackgroundColor.length() == 0) {
            if (mCaptionView != null) {
                mCaptionView.setTheme(theme);
            }
        }
    }

    /**
     * Unlike addPhotoItem, this reloads even when the list is now empty, so the tiles are cleared.
     */
    private void resetPhotoItems()
    {
        mPhotoArray.clear();

        if (!mLockLayout) {
            mThumbnailList.reloadData();
        }
    }

    private void addPhotoItem(PapyrusPhotoItem photoItem)
    {
        mPhotoArray.add(photoItem);

        if (mPhotoArray.size() > 0 && !mLockLayout) {
            mThumbnailList.reloadData();
        }
    }

    private void lockLayout()
    {
        mLockLayout = true;
    }

    /**
     * Must follow lockLayout. It does the one deferred reload and only then clears the lock.
     */
    private void commitLayout()
    {
        if (mPhotoArray.size() > 0) {
            mThumbnailList.reloadData();
        }

        mLockLayout = false;
    }

    private float getMaximumCaptionHeight()
    {
        return 0;
    }

    /**
     * The zooming copy starts on the thumbnail's frame, converted to host coordinates, and uses
     * FILL to match the cell. The real cell is hidden underneath. Over 300 ms the copy grows to
     * the host bounds and switches to the maximize scale mode. When it finishes, the copy is
     * hidden, the cell is shown again, the tap recognizer is enabled and the pager takes over.
     */
    private void maximizePhoto()
    {
        final ViewGroup hostView = getHostView();
        final BKTileView.IndexPath thumbnailIndex = new BKTileView.IndexPath(0, mLastThumbnailIndex);
        final BKImageView thumbnailCell = (BKImageView)mThumbnailList.getCellForTileAtIndexPath(thumbnailIndex);

        PapyrusPhotoItem photoItem = mPhotoArray.get(mLastThumbnailIndex);
        mZoomingView.setFrame(convertRect(thumbnailCell.getFrame(), (View)thumbnailCell.getParent(), hostView));

        PapyrusImage image = getImageNamed(photoItem.getFilename(), avoidsImageCaching());
        mZoomingView.setImageDrawable((image != null) ? image.getDrawable() : null);
        mZoomingView.setScaleMode(BKContentMode.FILL);
        mZoomingView.setHidden(false);

        // The copy is moved into the host view so it can grow past this view's bounds.
        addView(hostView, mZoomingView);

        mLastThumbnailCell = thumbnailCell;

        setHidden(mLastThumbnailCell, true);

        BKAnimator.animateWithDuration(300, new Runnable() {
            public void run() {
                mZoomingView.lockLayout();
                mZoomingView.setFrame(getBounds(hostView));
                mZoomingView.setScaleMode(mMaximizeScaleMode);
                mZoomingView.commitLayout();
            }
        }, new BKAnimator.AnimationHandler() {
            public void onComplete() {
                mZoomingView.setHidden(true);
                setHidden(mLastThumbnailCell, false);

                mTapRecognizer.setEnabled(true);

                presentMaximizedPhoto();

                mLastThumbnailCell = null;
             }
        });

        // Set before the animation ends, so a second selection during the zoom is ignored.
        mPhotoMaximized = true;

        if (getDelegate() != null) {
            getDelegate().objectViewWillMaximizeContent(this);
        }
    }

    /**
     * The reverse of maximizePhoto. It requires dismissMaximizedPhoto to have run first, because
     * it starts from mLastPhotoFrame and the current page index. The copy shrinks back onto the
     * thumbnail cell over 300 ms and returns to FILL.
     */
    private void restorePhoto()
    {
        final ViewGroup hostView = getHostView();
        final BKTileView.IndexPath thumbnailIndex = new BKTileView.IndexPath(0, mLastThumbnailIndex);
        final BKImageView thumbnailCell = (BKImageView) mThumbnailList.getCellForTileAtIndexPath(thumbnailIndex);
        PapyrusPhotoItem photoItem = mPhotoArray.get(mLastThumbnailIndex);

        // Frame, image and scale mode are applied inside one lock/commit pair, so the copy is laid
        // out once at its starting state.
        mZoomingView.lockLayout();
        mZoomingView.setFrame(mLastPhotoFrame);

        PapyrusImage image = getImageNamed(photoItem.getFilename(), avoidsImageCaching());
        mZoomingView.setImageDrawable((image != null) ? image.getDrawable() : null);
        mZoomingView.setScaleMode(mMaximizeScaleMode);
        mZoomingView.setHidden(false);
        mZoomingView.commitLayout();

        mLastThumbnailCell = thumbnailCell;

        setHidden(mLastThumbnailCell, true);

        BKAnimator.animateWithDuration(300, new Runnable() {
            public void run() {
                mZoomingView.lockLayout();
                mZoomingView.setFrame(convertRect(thumbnailCell.getFrame(), (View)thumbnailCell.getParent(), hostView));
                mZoomingView.setScaleMode(BKContentMode.FILL);
                mZoomingView.commitLayout();
            }
        }, new BKAnimator.AnimationHandler() {
            public void onComplete() {
                mZoomingView.setHidden(true);
                setHidden(mLastThumbnailCell, false);

                // Disabled again so that, while minimized, taps reach the thumbnails instead of
                // the restore path.
                mTapRecognizer.setEnabled(false);

                mLastThumbnailCell = null;
            }
        });

        mPhotoMaximized = false;

        if (getDelegate() != null) {
            getDelegate().objectViewDidRestoreContent(this);
        }
    }

    /**
     * Builds the pager over the full host bounds and starts it on the selected photo without
     * animation. The caption view starts transparent. Its frame and alpha are set each time a page
     * is shown.
     */
    private void presentMaximizedPhoto()
    {
        final ViewGroup hostView = getHostView();
        mMaximumPhotos = new BKPageScrollView(getContext(), getBounds(hostView));
        mMaximumPhotos.setAutoresizingMask(BKViewAutoresizingFlexibleSize);

        mMaximumPhotos.setBackgroundColor(0);

        mMaximumPhotos.setDataSource(this);
        mMaximumPhotos.setDelegate(this);

        mCaptionView = new PapyrusCaptionView(getContext(), new Rect(0, 0, 0, 0));
        mCaptionView.setAutoresizingMask(BKViewAutoresizingNone);
        mCaptionView.setTextAlignment(mCaptionAlignment);
        mCaptionView.setCaptionFont(mCaptionFont);
        mCaptionView.setSubcaptionFont(mSubcaptionFont);
        mCaptionView.setCaptionColor(mCaptionColor);
        mCaptionView.setSubcaptionColor(mSubcaptionColor);
        mCaptionView.setBackgroundColor(mCaptionBackgroundColor);
        mCaptionView.setAlpha(0);

        mMaximumPhotos.addView(mCaptionView);
        mMaximumPhotos.setPageSpacing(DisplayUtils.DP2PX(5f));
        mMaximumPhotos.setTouchResponder(this);
        mMaximumPhotos.reloadData();
        mMaximumPhotos.setCurrentPage(mLastThumbnailIndex, false);

        addView(hostView, mMaximumPhotos);

        // The recognizer moves to the pager, so a tap anywhere on the maximized photo reaches
        // didTapWithGestureRecognizer.
        removeGestureRecognizer(mTapRecognizer);
        mMaximumPhotos.addGestureRecognizer(mTapRecognizer);
    }

    /**
     * Records where the current image sits in host coordinates for the restore animation. It then
     * removes the pager and returns the tap recognizer to this view. The pager and caption
     * references are cleared, so callbacks that use them must not run after this.
     */
    private void dismissMaximizedPhoto()
    {
        ViewGroup hostView = getHostView();
        // mLastThumbnailIndex has just been set to the current page, so this is the visible page.
        BKImageScrollView pageView = (BKImageScrollView) mMaximumPhotos.getViewForPageAtIndex(mLastThumbnailIndex);

        mLastPhotoFrame = pageView.convertRect(pageView.getImageFrame(), hostView);

        mMaximumPhotos.setTouchResponder(null);
        mMaximumPhotos.removeFromSuperview();
        mMaximumPhotos.removeGestureRecognizer(mTapRecognizer);

        addGestureRecognizer(mTapRecognizer);

        mCaptionView = null;
        mMaximumPhotos = null;
    }

    private void freezeBookView()
    {
        // Freezing is skipped when this view is not inside a book view.
        PapyrusBookView bookView = PapyrusBookView.getBookViewForDescendant(this);

        if (bookView != null) {
            bookView.setFrozen(true, true);
        }
    }

    private void unfreezeBookView()
    {
        PapyrusBookView bookView = PapyrusBookView.getBookViewForDescendant(this);

        if (bookView != null) {
            bookView.setFrozen(false, true);
        }
    }

    /**
     * Adds a transparent full-host layer in the dim color and fades it in over 500 ms. Touches on
     * it are sent to this view.
     */
    private void dimOutBackground()
    {
        final ViewGroup hostView = getHostView();
        mDimView = new BKView(getContext(), getBounds(hostView));
        mDimView.setTouchResponder(this);
        mDimView.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
        mDimView.setBackgroundColor(mDimColor);
        mDimView.setAlpha(0);

        addView(hostView, mDimView);

        // When the zooming copy is already in the host, the dim view is placed at the copy's child
        // index. This keeps the copy drawn above the dim layer. It is true when maximizePhoto has
        // run first, as tileViewDidSelectCellAtIndexPath ensures.
        if (mZoomingView.getParent() == hostView) {
            addView(hostView, mDimView, hostView.indexOfChild(mZoomingView));
        }

        BKAnimator.animateWithDuration(500, new Runnable() {
            public void run() {
                mDimView.setAlpha(1f);
            }
        });
    }

    /**
     * Fades the dim layer out over 500 ms and only then removes it. mDimView stays set until the
     * fade completes.
     */
    private void dimUpBackground()
    {
        BKAnimator.animateWithDuration(500, new Runnable() {
            public void run() {
                mDimView.setAlpha(0f);
            }
        }, new BKAnimator.AnimationHandler() {
            public void onComplete() {
                mDimView.removeFromSuperview();
                mDimView = null;
            }
        });
    }

    public int getNumberOfPagesInPageScrollView(BKPageScrollView scrollView)
    {
        return mPhotoArray.size();
    }

    /**
     * Each page gets a zoomable image view with scale limited to 1x to 6x. If the image is not
     * available yet, the default image is shown and an asynchronous load replaces it.
     */
    public View pageScrollViewGetViewForPageAtIndex(BKPageScrollView scrollView, int index)
    {
        final BKImageScrollView photoView = new BKImageScrollView(getContext(), scrollView.getBounds());
        PapyrusPhotoItem photoItem = mPhotoArray.get(index);
        PapyrusImage image = getImageNamed(photoItem.getFilename(), avoidsImageCaching());

        photoView.setImageDrawable((image != null) ? image.getDrawable() : null);
        photoView.setScaleMode(mMaximizeScaleMode);
        photoView.setMinimumImageScale(1f);
        photoView.setMaximumImageScale(6f);
        photoView.setBackgroundColor(0);
        photoView.setClipChildren(true);

        // When the image is missing, the load is started before the default image is set. If its
        // callback ran synchronously, the default image would be set after the loaded one.
        if (photoView.getImageDrawable() == null) {
            loadImageForName(photoItem.getFilename(), new RunBlock() {
                public void run(Object param) {
                    PapyrusImage image = (PapyrusImage) param;
                    photoView.setImageDrawable(image.getDrawable());
                }
            });

            PapyrusImage defaultImage = getDefaultImage();
            photoView.setImageDrawable((defaultImage != null) ? getDefaultImage().getDrawable() : null);
        }

        return photoView;
    }

    public void pageScrollViewDidLoadPageAtIndex(BKPageScrollView scrollView, int index)
    {
    }

    public void pageScrollViewWillUnloadPageAtIndex(BKPageScrollView scrollView, int index)
    {
    }

    /**
     * With no fixed caption height, the caption is fitted against the full bounds and pinned to
     * the bottom. For example, a fitted height of 60 in bounds 800 high gives y = 740. A fixed
     * height gives a caption of that height, as wide as the viewer, pinned to the bottom.
     */
    public void pageScrollViewDidMoveToPageAtIndex(BKPageScrollView scrollView, int index, boolean animated)
    {
        PapyrusPhotoItem photoItem = mPhotoArray.get(index);
        float x, y, w, h;

        mCaptionView.setCaption(photoItem.getCaption());
        mCaptionView.setSubcaption(photoItem.getSubcaption());

        if (mCaptionHeight == 0) {
            mCaptionView.setFrame(mMaximumPhotos.getBounds());
            mCaptionView.sizeToFit();
            x = 0;
            y = mMaximumPhotos.getBounds().height - mCaptionView.getBounds().height;
            w = mCaptionView.getBounds().width;
            h = mCaptionView.getBounds().height;
        } else {
            x = 0;
            y = mMaximumPhotos.getBounds().height - mCaptionHeight;
            w = mMaximumPhotos.getBounds().width;
            h = mCaptionHeight;
        }

        mCaptionView.setFrame(new Rect(x, y, w, h));

        if (animated) {
            BKAnimator.animateWithDuration(200, new Runnable() {
                public void run() {
                    mCaptionView.setAlpha(1f);
                }
            });
        } else {
            mCaptionView.setAlpha(1);
        }

        // Re-raises the caption so it stays above the pager's other children.
        mMaximumPhotos.bringChildToFront(mCaptionView);

        // Reset the zoom of the page that was shown before
        if (mLastPhotoIndex != index && mLastPhotoIndex != Integer.MAX_VALUE - 1) {
            BKImageScrollView lastView = (BKImageScrollView)mMaximumPhotos.getViewForPageAtIndex(mLastPhotoIndex);
            if (lastView != null) {
                lastView.setZoomScale(1f);
            }
        }

        // Remembered so the next page change can reset this page's zoom to 1.
        mLastPhotoIndex = index;
    }

    public void pageScrollViewDidReachBeginOfFirstPage(BKPageScrollView scrollView)
    {
    }

    public void pageScrollViewDidReachEndOfLastPage(BKPageScrollView scrollView)
    {
    }

    /**
     * The caption fades out while dragging and fades back in from
     * pageScrollViewDidMoveToPageAtIndex when a page settles.
     */
    public void pageScrollViewWillBeginDragging(BKPageScrollView scrollView)
    {
        BKAnimator.animateWithDuration(200, new Runnable() {
            public void run() {
                mCaptionView.setAlpha(0f);
            }
        });
    }

    public void pageScrollViewDidEndDragging(BKPageScrollView scrollView)
    {
    }

    public void pageScrollViewWillBeginAnimation(BKPageScrollView scrollView)
    {
    }

    public void pageScrollViewDidEndAnimation(BKPageScrollView scrollView)
    {
    }

    public int getNumberOfTilesInTileView(BKTileView tileView)
    {
        return mPhotoArray.size();
    }

    /**
     * Builds each thumbnail cell inside one lock/commit pair. It prefers a thumbnail scaled to the
     * tile size. If none is available, it starts a load and, once the load finishes, asks for the
     * thumbnail again.
     */
    public View tileViewGetCellForTileAtIndex(BKTileView tileView, int index)
    {
        final BKImageView thumbnailCell = new BKImageView(getContext());
        final PapyrusPhotoItem item = mPhotoArray.get(index);

        thumbnailCell.lockLayout();

        PapyrusImage thumbnailImage = getThumbnailImageNamed(item.getFilename(), mThumbnailList.getTileSize());
        thumbnailCell.setImageDrawable((thumbnailImage != null) ? thumbnailImage.getDrawable() : null);
        thumbnailCell.setScaleMode(BKContentMode.FILL);

        if (thumbnailCell.getImageDrawable() == null) {
            loadImageForName(item.getFilename(), new RunBlock() {
                public void run(Object param) {
                    PapyrusImage thumbnailImage = getThumbnailImageNamed(item.getFilename(), mThumbnailList.getTileSize());
                    Drawable drawable = (thumbnailImage != null) ? thumbnailImage.getDrawable() : null;
                    thumbnailCell.setImageDrawable(drawable);
                }
            });

            // If the load has not already filled the cell, the "default-image" thumbnail is shown
            // until the callback replaces it.
            if (thumbnailCell.getImageDrawable() == null) {
                PapyrusImage defaultImage = thumbnailImageForProperty("default-image", mThumbnailList.getTileSize());
                thumbnailCell.setImageDrawable((defaultImage != null) ? defaultImage.getDrawable() : null);
            }
        }

        thumbnailCell.commitLayout();

        return thumbnailCell;
    }

    /**
     * Ignored while maximized or when canMaximizeContent refuses. The column is the photo index
     * because the strip has one row.
     */
    public void tileViewDidSelectCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath)
    {
        if (!mPhotoMaximized) {
            if (canMaximizeContent()) {
                mThumbnailList.getIndexPathForTileAtPoint(new Point(0f, 0f));

                mLastThumbnailIndex = indexPath.column;
                mLastThumbnailOffset = indexPath.column;

                // Order matters. maximizePhoto puts the zooming copy into the host first, and
                // dimOutBackground then slips the dim layer beneath it.
                maximizePhoto();
                freezeBookView();
                dimOutBackground();
            }
        }
    }

    public void tileViewDidLongPressCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath)
    {
    }

    public void tileViewWillDisplayCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath)
    {
    }

    public boolean tileViewCanDisplayCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath)
    {
        return true;
    }

    public void tileViewDidLoadCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath)
    {
    }

    public void tileViewWillUnloadCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath)
    {
    }

    public View getViewForHeaderInTileView(BKTileView tileView)
    {
        return null;
    }

    public View getViewForFooterInTileView(BKTileView tileView)
    {
        return null;
    }

    public View getHiddenViewForHeaderInTileView(BKTileView tileView)
    {
        return null;
    }

    public View getHiddenViewForFooterInTileView(BKTileView tileView)
    {
        return null;
    }

    public void scrollViewDidScroll(BKScrollViewBase scrollView)
    {
    }

    public void scrollViewWillBeginDragging(BKScrollViewBase scrollView)
    {
    }

    public void scrollViewDidEndDragging(BKScrollViewBase scrollView, boolean decelerate)
    {
    }

    public void scrollViewWillBeginDeceleration(BKScrollViewBase scrollView)
    {
    }

    public void scrollViewDidEndDecelerating(BKScrollViewBase scrollView)
    {
    }

    public void scrollViewDidEndScrollingAnimation(BKScrollViewBase scrollView)
    {
    }

    public View getViewForZoomingInScrollView(BKScrollViewBase scrollView)
    {
        return null;
    }

    public void scrollViewDidZoom(BKScrollViewBase scrollView)
    {
    }

    public void scrollViewWillBeginZooming(BKScrollViewBase scrollView, View target)
    {
    }

    public void scrollViewDidEndZooming(BKScrollViewBase scrollView, View target, float scale)
    {
    }

    /**
     * The tap recognizer always gets touches. This applies whether it is attached here or to the
     * pager.
     */
    public boolean gestureRecognizerShouldReceiveTouch(GestureRecognizer gestureRecognizer, MotionEvent touch)
    {
        if (gestureRecognizer == mTapRecognizer) {
            return true;
        }

        return super.gestureRecognizerShouldReceiveTouch(gestureRecognizer, touch);
    }

    /**
     * When maximized, a tap first scrolls the strip so the current page's thumbnail is visible as
     * the shrink target, and records that page. Dismiss must come before restore, because it
     * captures the image frame that restore starts from.
     */
    public void didTapWithGestureRecognizer(GestureRecognizer gestureRecognizer)
    {
        if (mPhotoMaximized) {
            int firstIndex = mMaximumPhotos.getCurrentPage();
            BKTileView.IndexPath thumbnailIndex = new BKTileView.IndexPath(0, firstIndex);

            mThumbnailList.scrollTileAtIndexPathToVisible(thumbnailIndex, false);
            mLastThumbnailIndex = mMaximumPhotos.getCurrentPage();

            dismissMaximizedPhoto();
            restorePhoto();
            unfreezeBookView();
            dimUpBackground();
        } else {
            // While minimized, taps fall through to the superclass behavior.
            super.didTapWithGestureRecognizer(gestureRecognizer);
        }
    }

    /**
     * If the view is released while maximized, the delegate still gets its restore notice. It is
     * not told otherwise, because restorePhoto never runs.
     */
    public void release()
    {
        super.release();

        if (mPhotoMaximized && getDelegate() != null) {
            getDelegate().objectViewDidRestoreContent(this);
        }
    }
}
