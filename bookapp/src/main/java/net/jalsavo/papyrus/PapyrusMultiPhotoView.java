/*
 * Shows a set of captioned photos as a horizontally paged list with a page indicator strip under
 * it, and lets a tap blow the current photo up to fill the host view. Tapping a page makes an
 * image view grow from the photo's on-screen frame to the host bounds, dims the background and
 * freezes the book view. When that growth ends, a second page scroller with zoomable pages and a
 * caption overlay is built. Both scrollers use this view as data source and delegate and are told
 * apart by identity. The shared tap recognizer moves between this view and the maximized scroller,
 * and a second tap or back press runs the same steps in reverse.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKImageScrollView;
import net.jalsavo.papyrus.basekit.BKImageView;
import net.jalsavo.papyrus.basekit.BKPageScrollView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.GestureRecognizer;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.TapGestureRecognizer;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusMultiPhotoView extends PapyrusObjectView implements BKPageScrollView.Delegate, BKPageScrollView.DataSource {

    /**
     * Height of the page indicator strip. It is reserved at the bottom, below an 8dp gap, both in
     * the size calculation and in layoutSubviews.
     */
    private static float PAGECONROL_HEIGHT = DisplayUtils.DP2PX(20);

    protected ArrayList<PapyrusPhotoItem> mPhotoArray;
    protected float mPhotoSpacing;
    private int mCaptionBackgroundColor;
    private int mCaptionColor;
    private int mSubcaptionColor;
    private BKView.BKTextAlignment mCaptionAlignment;
    private float mCaptionHeight;
    private boolean mInnerCaption;
    private PapyrusFont mCaptionFont;
    private PapyrusFont mSubcaptionFont;
    private int mDimColor;
    private BKView.BKContentMode mScaleMode;
    protected PapyrusPageControl mPageControl;
    protected BKPageScrollView mPhotoList;
    protected BKImageView mZoomingView;
    protected BKPageScrollView mMaximumPhotos;
    protected BKView mDimView;
    protected PapyrusCaptionView mCaptionView;
    protected boolean mPhotoMaximized;
    protected TapGestureRecognizer mTapRecognizer;
    /**
     * Index of the page shown when maximized, which restorePhoto shrinks back from;
     * Integer.MAX_VALUE - 1 marks that no page has been recorded yet.
     */
    protected int mLastPhotoIndex;
    /**
     * While true, addPhotoItem and resetPhotoItems only change mPhotoArray, and commitLayout does
     * a single reload at the end.
     */
    protected boolean mLockLayout;

    /**
     * Computes the frame size for the object before a view exists. The photo box comes from
     * "content-size", or, when that is zero, from the largest width and largest height over all
     * photos. Example: photos of 400x300 and 320x480 give 400x480. Unless captions sit inside the
     * photo, the height then grows by a caption band and by the page strip. With DP2PX(8) taken as
     * 8, a strip of 20 and a caption height of 40, that is 480 + 8 + 40 + 8 + 20 = 556.
     */
    static public Size getSizeWithHelper(PapyrusObjectHelper helper, Rect bounds) {
        ArrayList<PapyrusPhotoItem> photoArray = PapyrusPhotoItem.getPhotoItemsWithHelper(helper);

        // 초기값 구하기
        Size size = helper.resolveSizeForProperty("content-size");
        // A zero content size means none was given, so the size is derived from the images
        // themselves.
        if (size.equals(new Size(0, 0))) {
            for (PapyrusPhotoItem photoItem : photoArray) {
                Size photoSize = PapyrusObjectView.getSizeForImageNamed(photoItem.getFilename(), helper);
                size.width = Math.max(size.width, photoSize.width);
                size.height = Math.max(size.height, photoSize.height);
            }
        }

        boolean innerCaption = helper.boolValueForProperty("inner-caption", false);
        // Inner captions are drawn over the photo, so they need no extra height, and in this
        // branch neither does the page strip.
        if (!innerCaption) {
            float captionHeight = helper.resolveLengthForProperty("caption-height");
            if (captionHeight == 0) {
                // A caption height of zero means it was not set, so one is measured from the
                // items' caption text at the computed width.
                captionHeight = PapyrusPhotoView.getCaptionHeightForPhotoItems(photoArray,size.width, helper);
            }
            // The 8dp gap above the caption is added only when there is a caption band.
            if (captionHeight > 0) {
                size.height += DisplayUtils.DP2PX(8);
                size.height += captionHeight;
            }

            size.height = size.height + DisplayUtils.DP2PX(8) + PAGECONROL_HEIGHT;
        }

        return size;
    }

    public PapyrusMultiPhotoView(Context context, Rect frame) {
        super(context, frame);
    }

    protected void initAttributes() {
        super.initAttributes();

        mPhotoArray = new ArrayList<PapyrusPhotoItem>();
        mDimColor = Color.argb(255, 255, 255, 255);
        mCaptionColor = Color.argb(255, 0, 0, 0);
        mSubcaptionColor = Color.argb(255, 0, 0, 0);
        mCaptionBackgroundColor = Color.argb(0, 0, 0, 0);
        mPhotoSpacing = DisplayUtils.DP2PX(20);
        mScaleMode = BKView.BKContentMode.FIT;
        mCaptionAlignment = BKView.BKTextAlignment.Left;
        // The sentinel keeps pageScrollViewDidMoveToPageAtIndex from resetting the zoom of a page
        // that was never recorded.
        mLastPhotoIndex = Integer.MAX_VALUE - 1;
        initTapRecognizer();
    }

    protected void initSubviews() {
        super.initSubviews();

        // The frame starts empty. layoutSubviews gives it its real size once bounds are known.
        mPhotoList = new BKPageScrollView(getContext(),new Rect(0, 0, 0, 0));
        mPhotoList.setAutoresizingMask(BKViewAutoresizingNone);
        mPhotoList.setBackgroundColor(Color.TRANSPARENT);
        mPhotoList.setPageSpacing(mPhotoSpacing);
        // The list pulls its page count and page views from this view, and reports page moves back
        // to it.
        mPhotoList.setDataSource(this);
        mPhotoList.setDelegate(this);
        addView(mPhotoList);

        mPageControl = new PapyrusPageControl(getContext(), new Rect(0, 0, 0, 0));
        mPageControl.setAutoresizingMask(BKViewAutoresizingNone);
        addView(mPageControl);

        // Hidden helper used only for the grow and shrink animations between the small page and
        // the full-size view.
        mZoomingView = new BKImageView(getContext(), new Rect(0, 0, 0, 0));
        mZoomingView.setAutoresizingMask(BKViewAutoresizingNone);
        mZoomingView.setHidden(true);
        addView(mZoomingView);
    }

    /**
     * Splits the bounds into the photo list on top and the page strip at the bottom, with an 8dp
     * gap between them. Example: a 556-high view with a 20-high strip gives a list of 556 - 20 - 8
     * = 528. Frames are set only when the size differs, which avoids a reload on every layout
     * pass.
     */
    protected void layoutSubviews() {
        super.layoutSubviews();

        float x, y, w, h;
        x = 0;
        y = 0;
        w = getBounds().width;
        h = getBounds().height - PAGECONROL_HEIGHT - DisplayUtils.DP2PX(8);
        // Skipped while maximized, so the list the zoom animation returns to keeps its frame.
        if (!mPhotoList.getBounds().equals(new Size(w, h)) && !mPhotoMaximized) {
            mPhotoList.setFrame(new Rect(x, y, w, h));
            mPhotoList.setPageSize(new Size(w, h));
        }

        x = 0;
        y = getBounds().height - PAGECONROL_HEIGHT;
        w = getBounds().width;
        h = PAGECONROL_HEIGHT;
        if (!mPageControl.getBounds().equals(new Size(w, h))) {
            mPageControl.setFrame(new Rect(x, y, w, h));
        }
    }

    /**
     * Called when the view is moved. It tears down any full-size scroller and dim layer left in
     * the host view so they do not outlive this view there.
     */
    protected void didMoveToSuperview() {
        if (mPhotoMaximized) {
            mMaximumPhotos.removeFromSuperview();
        }
        if (mDimView != null) {
            mDimView.removeFromSuperview();
            mDimView = null;
        }
    }

    /**
     * One single-tap recognizer serves both states. presentMaximizedPhoto and
     * dismissMaximizedPhoto move it between this view and the maximized scroller.
     */
    private void initTapRecognizer() {
        mTapRecognizer = new TapGestureRecognizer();
        mTapRecognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
        mTapRecognizer.setDelegate(this);
        mTapRecognizer.setNumberOfTapsRequired(1);

        addGestureRecognizer(mTapRecognizer);
    }

    /**
     * Loads the photo items and style properties from the helper. Layout is locked first so each
     * added item does not trigger its own reload. The setters store into fields that the single
     * reload in commitLayout then reads when it builds the pages.
     */
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        lockLayout();


        ArrayList<PapyrusPhotoItem> photoItems = PapyrusPhotoItem.getPhotoItemsWithHelper(helper);
        for (PapyrusPhotoItem photoItem : photoItems) {
            addPhotoItem(photoItem);
        }

        setScaleMode(contentModeForProperty("scale-mode", mScaleMode));
        setDimColor(colorForProperty("dim-color", mDimColor));
        setCaptionFont(helper.resolveFontForProperty("caption-font", "0.8"));
        setSubcaptionFont(helper.resolveFontForProperty("subcaption-font", "0.6"));
        setCaptionAlignment(textAlignmentForProperty("caption-align", mCaptionAlignment));
        setCaptionHeight(floatValueForProperty("caption-height", 0));
        setInnerCaption(boolValueForProperty("inner-caption", false));
        setCaptionColor(colorForProperty("caption-color", mCaptionColor));
        setSubcaptionColor(colorForProperty("subcaption-color", mCaptionColor));
        setCaptionBackgroundColor(colorForProperty("caption-background-color", mCaptionBackgroundColor));

        // A zero caption height means none was given, so it is measured from the items at the
        // current width, as getSizeWithHelper does.
        if (getCaptionHeight() == 0) {
            setCaptionHeight(PapyrusPhotoView.getCaptionHeightForPhotoItems(photoItems, getBounds().width, helper));
        }



        commitLayout();
    }

    /**
     * Each style setter follows the same pattern. It stores the value in a field, which
     * pageScrollViewGetViewForPageAtIndex reads for pages built later. It also pushes the value to
     * the pages the list has already built.
     */
    public void setScaleMode(final BKView.BKContentMode scaleMode) {
        mScaleMode = scaleMode;
        performBlockOnPhotoViews(new RunBlock() {
            public void run(Object param) {
                PapyrusPhotoView photoView = (PapyrusPhotoView)param;
                photoView.setScaleMode(mScaleMode);
            }
        });
    }

    public BKView.BKContentMode getScaleMode() {
        return mScaleMode;
    }

    /**
     * Not pushed to any page. It is read only when dimOutBackground creates the dim layer.
     */
    public void setDimColor(int dimColor) {
        mDimColor = dimColor;
    }

    public int getDimColor() {
        return mDimColor;
    }

    public void setCaptionAlignment(final BKView.BKTextAlignment captionAlignment) {
        mCaptionAlignment = captionAlignment;
        performBlockOnPhotoViews(new RunBlock() {
            public void run(Object param) {
                PapyrusPhotoView photoView = (PapyrusPhotoView)param;
                photoView.setCaptionAlignment(mCaptionAlignment);
            }
        });
    }

    public BKView.BKTextAlignment getCaptionAlignment() {
        return mCaptionAlignment;
    }

    public void setCaptionHeight(final float captionHeight) {
        mCaptionHeight = captionHeight;
        performBlockOnPhotoViews(new RunBlock() {
            public void run(Object param) {
                PapyrusPhotoView photoView = (PapyrusPhotoView)param;
                photoView.setCaptionHeight(mCaptionHeight);
            }
        });
    }

    public float getCaptionHeight() {
        return mCaptionHeight;
    }

    public void setInnerCaption(final boolean innerCaption) {
        mInnerCaption = innerCaption;
        performBlockOnPhotoViews(new RunBlock() {
            public void run(Object param) {
                PapyrusPhotoView photoView = (PapyrusPhotoView)param;
                photoView.setInnerCaption(mInnerCaption);
            }
        });
    }

    public boolean isInnerCaption() {
        return mInnerCaption;
    }

    public void setCaptionFont(final PapyrusFont captionFont) {
        mCaptionFont = captionFont;
        performBlockOnPhotoViews(new RunBlock() {
            public void run(Object param) {
                PapyrusPhotoView photoView = (PapyrusPhotoView)param;
                photoView.setCaptionFont(mCaptionFont);
            }
        });
    }

    public PapyrusFont getCaptionFont() {
        return mCaptionFont;
    }

    public void setSubcaptionFont(final PapyrusFont subcaptionFont) {
        mSubcaptionFont = subcaptionFont;
        performBlockOnPhotoViews(new RunBlock() {
            public void run(Object param) {
                PapyrusPhotoView photoView = (PapyrusPhotoView)param;
                photoView.setSubcaptionFont(mSubcaptionFont);
            }
        });
    }

    public PapyrusFont getSubcaptionFont() {
        return mSubcaptionFont;
    }

    public void setCaptionColor(final int captionColor) {
        mCaptionColor = captionColor;
        performBlockOnPhotoViews(new RunBlock() {
            public void run(Object param) {
                PapyrusPhotoView photoView = (PapyrusPhotoView)param;
                photoView.setCaptionColor(mCaptionColor);
            }
        });
    }

    public int getCaptionColor() {
        return mCaptionColor;
    }

    public void setSubcaptionColor(final int subcaptionColor) {
        mSubcaptionColor = subcaptionColor;
        performBlockOnPhotoViews(new RunBlock() {
            public void run(Object param) {
                PapyrusPhotoView photoView = (PapyrusPhotoView)param;
                photoView.setSubcaptionColor(mSubcaptionColor);
            }
        });
    }

    public int getSubcaptionColor() {
        return mSubcaptionColor;
    }

    public void setCaptionBackgroundColor(final int captionBackgroundColor) {
        mCaptionBackgroundColor = captionBackgroundColor;
        performBlockOnPhotoViews(new RunBlock() {
            public void run(Object param) {
                PapyrusPhotoView photoView = (PapyrusPhotoView)param;
                photoView.setCaptionBackgroundColor(mCaptionBackgroundColor);
            }
        });
    }

    @Override
    protected void didChangeTheme(final String theme) {
        super.didChangeTheme(theme);

        // Only pages that already exist get the new theme; performBlockOnPhotoViews skips pages
        // without a view.
        performBlockOnPhotoViews(new RunBlock() {
            public void run(Object param) {
                PapyrusPhotoView photoView = (PapyrusPhotoView)param;
                photoView.setTheme(theme);
            }
        });
    }

    private void resetPhotoItems() {
        mPhotoArray.clear();
        if (!mLockLayout) {
            mPageControl.setNumberOfPages(mPhotoArray.size());
            mPhotoList.reloadData();
        }
    }

    /**
     * When layout is unlocked, each added item updates the page count and reloads the list. The
     * list is then put back on the page control's current page so the reload does not jump to
     * another photo.
     */
    private void addPhotoItem(PapyrusPhotoItem photoItem) {
        mPhotoArray.add(photoItem);

        if (mPhotoArray.size() > 0) {
            if (!mLockLayout) {
                mPageControl.setNumberOfPages(mPhotoArray.size());
                mPhotoList.reloadData();
                mPhotoList.setCurrentPage(mPageControl.getCurrentPage(), false);
            }
        }
    }

    private void lockLayout() {
        mLockLayout = true;
    }

    /**
     * Ends a batch started by lockLayout. An empty array skips the reload, but the lock is cleared
     * either way.
     */
    private void commitLayout() {
        if (mPhotoArray.size() > 0) {
            mPageControl.setNumberOfPages(mPhotoArray.size());
            mPhotoList.reloadData();
            mPhotoList.setCurrentPage(mPageControl.getCurrentPage(), false);
        }
        mLockLayout = false;
    }

    /**
     * Starts the grow animation from the current small page. The zooming view is moved into the
     * host view so it can grow past this view's bounds. It starts at the page's frame converted to
     * host coordinates, so it sits exactly over the photo. It then animates to the full host
     * bounds over 300ms, and the full-size scroller is built only when that finishes.
     */
    private void maximizePhoto() {
        PapyrusPhotoView photoView = (PapyrusPhotoView)mPhotoList.getViewForPageAtIndex(mPhotoList.getCurrentPage());

        ((ViewGroup)mZoomingView.getParent()).removeView(mZoomingView);
        getHostView().addView(mZoomingView);

        // The lock/commit pair applies frame, image and scale mode as one layout change rather
        // than three.
        mZoomingView.lockLayout();
        mZoomingView.setFrame(BKView.convertRect(photoView.getFrame(), (View)photoView.getParent(), getHostView()));
        mZoomingView.setImageDrawable(photoView.getImage().getDrawable());
        mZoomingView.setScaleMode(mScaleMode);
        mZoomingView.commitLayout();
        mZoomingView.setHidden(false);

        // The list is hidden so only the growing copy is seen during the animation.
        mPhotoList.setHidden(true);

        BKAnimator.animateWithDuration(300, new Runnable() {
            public void run() {
                mZoomingView.lockLayout();
                mZoomingView.setFrame(BKView.getBounds(getHostView()));
                mZoomingView.setScaleMode(mScaleMode);
                mZoomingView.commitLayout();
            }
        }, new BKAnimator.AnimationHandler() {
            public void onComplete() {
                mZoomingView.setHidden(true);
                presentMaximizedPhoto();
            }
        });

        // Set right away, not when the animation ends. A tap that arrives before
        // presentMaximizedPhoto has run finds mMaximumPhotos still null, and the tap is ignored.
        mPhotoMaximized = true;

        if (getDelegate() != null)
            getDelegate().objectViewWillMaximizeContent(this);
    }

    /**
     * Reverses maximizePhoto from the page last shown full size. The zooming view starts at that
     * page's image frame in host coordinates. The small list is moved to the same page before its
     * view is fetched, so the shrink ends on the photo that was being viewed. The full-size
     * scroller is then removed, and the list is shown again when the 300ms shrink completes.
     */
    private void restorePhoto() {
        final BKImageScrollView photoView = (BKImageScrollView)mMaximumPhotos.getViewForPageAtIndex(mLastPhotoIndex);

        // 초기 상태로 설정
        mZoomingView.lockLayout();
        mZoomingView.setFrame(BKView.convertRect(photoView.getImageFrame(), photoView, getHostView()));
        mZoomingView.setImageDrawable(photoView.getImageDrawable());
        mZoomingView.setScaleMode(mScaleMode);
        mZoomingView.commitLayout();
        mZoomingView.setHidden(false);
        mPhotoList.setCurrentPage(mLastPhotoIndex, false);
        final PapyrusPhotoView smallPhotoView = (PapyrusPhotoView)mPhotoList.getViewForPageAtIndex(mLastPhotoIndex);
        dismissMaximizedPhoto();

        // 애니메이션 시작
        BKAnimator.animateWithDuration(300, new Runnable() {
            public void run() {
                mZoomingView.lockLayout();
                mZoomingView.setFrame(BKView.convertRect(smallPhotoView.getFrame(), (View)smallPhotoView.getParent(), getHostView()));
                mZoomingView.setScaleMode(mScaleMode);
                mZoomingView.commitLayout();
            }
        }, new BKAnimator.AnimationHandler() {
            public void onComplete() {
                mZoomingView.setHidden(true);
                mPhotoList.setHidden(false);
            }
        });

        mPhotoMaximized = false;

        if (getDelegate() != null)
            getDelegate().objectViewDidRestoreContent(this);

    }

    /**
     * Builds the full-size scroller over the whole host view. It shares the same data source, so
     * it has one page per photo, and it opens on the small list's current page. The caption view
     * is a child of the scroller and starts transparent. pageScrollViewDidMoveToPageAtIndex fills
     * it in and fades it in.
     */
    private void presentMaximizedPhoto() {
        ViewGroup hostView = getHostView();

        mMaximumPhotos = new BKPageScrollView(getContext(), BKView.getBounds(hostView));
        mMaximumPhotos.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
        mMaximumPhotos.setBackgroundColor(Color.TRANSPARENT);
        mMaximumPhotos.setDataSource(this);
        mMaximumPhotos.setDelegate(this);

        mCaptionView = new PapyrusCaptionView(getContext(), new Rect(0, 0, 0, 0));
        mCaptionView.setTextAlignment(mCaptionAlignment);
        mCaptionView.setCaptionFont(mCaptionFont);
        mCaptionView.setSubcaptionFont(mSubcaptionFont);
        mCaptionView.setCaptionColor(mCaptionColor);
        mCaptionView.setSubcaptionColor(mSubcaptionColor);
        mCaptionView.setBackgroundColor(mCaptionBackgroundColor);
        mCaptionView.setAlpha(0);
        mMaximumPhotos.addView(mCaptionView);

        mMaximumPhotos.setPageSize(mMaximumPhotos.getBounds().size());
        mMaximumPhotos.setPageSpacing(DisplayUtils.DP2PX(5));
        // Touches are routed to this view as the responder, so taps on the full-size pages reach
        // the same handlers.
        mMaximumPhotos.setTouchResponder(this);
        mMaximumPhotos.reloadData();
        mMaximumPhotos.setCurrentPage(mPhotoList.getCurrentPage(), false);

        hostView.addView(mMaximumPhotos);

        // Moving the recognizer onto the scroller is what lets a tap on a full-size photo call
        // restorePhoto.
        removeGestureRecognizer(mTapRecognizer);
        mMaximumPhotos.addGestureRecognizer(mTapRecognizer);
    }

    /**
     * Undoes presentMaximizedPhoto and gives the tap recognizer back to this view. Clearing
     * mMaximumPhotos is what stops didTapWithGestureRecognizer and handleBackPressed from
     * restoring twice.
     */
    private void dismissMaximizedPhoto() {
        mMaximumPhotos.removeFromSuperview();
        mCaptionView.removeFromSuperview();

        mMaximumPhotos.removeGestureRecognizer(mTapRecognizer);
        addGestureRecognizer(mTapRecognizer);

        mCaptionView = null;
        mMaximumPhotos = null;
    }

    /**
     * Both helpers do nothing when no book view is found above this view.
     */
    private void freezeBookView() {
        PapyrusBookView bookView = PapyrusBookView.getBookViewForDescendant(this);
        if (bookView != null)
            bookView.setFrozen(true, true);
    }

    private void unfreezeBookView() {
        PapyrusBookView bookView = PapyrusBookView.getBookViewForDescendant(this);
        if (bookView != null)
            bookView.setFrozen(false, true);
    }

    /**
     * Covers the host view with a layer in the dim color and fades it from transparent to opaque
     * over 300ms.
     */
    private void dimOutBackground() {
        ViewGroup hostView = getHostView();
        mDimView = new BKView(getContext(), BKView.getBounds(hostView));
        mDimView.setTouchResponder(this);
        mDimView.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
        mDimView.setBackgroundColor(mDimColor);
        mDimView.setAlpha(0);
        hostView.addView(mDimView);

        // After maximizePhoto the zooming view is already in the host. Re-inserting the dim layer
        // at the zooming view's index puts it underneath, so the photo stays visible above the
        // dimmed page.
        if (mZoomingView.getParent() == hostView) {
            mDimView.removeFromSuperview();
            hostView.addView(mDimView, hostView.indexOfChild(mZoomingView));
        }

        BKAnimator.animateWithDuration(300, new Runnable() {
            public void run() {
                mDimView.setAlpha(1.0f);
            }
        });
    }

    /**
     * Fades the dim layer out and drops it only when the fade completes, so it stays visible for
     * the whole animation.
     */
    private void dimUpBackground() {
        BKAnimator.animateWithDuration(300, new Runnable() {
            public void run() {
                mDimView.setAlpha(0);
            }
        }, new BKAnimator.AnimationHandler() {
            public void onComplete() {
                mDimView.removeFromSuperview();
                mDimView = null;
            }
        });
    }

    /**
     * Runs the block on each page view of the small list, skipping indexes with no view.
     */
    private void performBlockOnPhotoViews(RunBlock handler) {
        for (int i = 0; i < mPhotoList.getNumberOfPages(); i++) {
            PapyrusPhotoView photoView = (PapyrusPhotoView)mPhotoList.getViewForPageAtIndex(i);
            if (photoView != null) {
                handler.run(photoView);
            }
        }
    }

    /*
    BKPageScrollView DataSource
    */
    public int getNumberOfPagesInPageScrollView(BKPageScrollView scrollView) {
        return mPhotoArray.size();
    }

    /**
     * Builds a page for either scroller, choosing by identity. The small list gets a captioned
     * photo view styled from the fields. The full-size scroller gets a zoomable image view with
     * scale limits of 1 to 6. Any other scroller gets null.
     */
    public View pageScrollViewGetViewForPageAtIndex(BKPageScrollView scrollView, final int index) {
        final BKView view;

        if (scrollView == mPhotoList) {
            final PapyrusPhotoView photoView = new PapyrusPhotoView(getContext(), mPhotoList.getBounds());
            view = photoView;
            PapyrusPhotoItem photoItem = mPhotoArray.get(index);

            photoView.setDelegate(getDelegate());
            photoView.setImage(getImageNamed(photoItem.getFilename(), isImageDownloadable()));
            photoView.setScaleMode(mScaleMode);
            photoView.setCaptionAlignment(mCaptionAlignment);

            // With no image at hand, a load is started whose callback sets the image when it
            // arrives. If the image is still empty right after that call, a default image fills in
            // until then.
            if (photoView.getImage() == null) {
                loadImageForName(photoItem.getFilename(), new RunBlock() {
                    public void run(Object param) {
                        PapyrusImage image = (PapyrusImage)param;
                        photoView.setImage(image);
                    }
                });

                if (photoView.getImage() == null) {
                    photoView.setImage(getDefaultImage());
                }
            }

            photoView.setCaption(photoItem.getCaption());
            photoView.setSubcaption(photoItem.getSubcaption());
            photoView.setCaptionHeight(mCaptionHeight);
            photoView.setCaptionColor(mCaptionColor);
            photoView.setSubcaptionColor(mSubcaptionColor);
            photoView.setCaptionBackgroundColor(mCaptionBackgroundColor);
            photoView.setCaptionFont(mCaptionFont);
            photoView.setSubcaptionFont(mSubcaptionFont);
        }
        else if (scrollView == mMaximumPhotos) {
            final BKImageScrollView photoView = new BKImageScrollView(getContext(), scrollView.getBounds());
            view = photoView;
            PapyrusPhotoItem photoItem = mPhotoArray.get(index);

            // The full-size page passes avoidsImageCaching() where the small page passes
            // isImageDownloadable().
            PapyrusImage image = getImageNamed(photoItem.getFilename(), avoidsImageCaching());
            photoView.setImageDrawable(image != null ? image.getDrawable() : null);
            photoView.setScaleMode(mScaleMode);
            photoView.setMinimumImageScale(1.0f);
            photoView.setMaximumImageScale(6.0f);
            photoView.setBackgroundColor(Color.TRANSPARENT);
            photoView.setClipChildren(true);

            if (photoView.getImageDrawable() == null) {
                loadImageForName(photoItem.getFilename(), new RunBlock() {
                    public void run(Object param) {
                        PapyrusImage image = (PapyrusImage)param;
                        photoView.setImageDrawable(image.getDrawable());
                    }
                });

                if (photoView.getImageDrawable() == null) {
                    photoView.setImageDrawable(getDefaultImage().getDrawable());
                }
            }
        }
        else {
            view = null;
        }

        return view;
    }

    public void pageScrollViewDidLoadPageAtIndex(BKPageScrollView scrollView, int index) {

    }

    public void pageScrollViewWillUnloadPageAtIndex(BKPageScrollView scrollView, int index) {

    }

    /**
     * For the small list, this keeps the page strip in step with the page shown. For the full-size
     * scroller, it updates the caption and places it along the bottom. A zero caption height sizes
     * the caption to fit its text. Otherwise it is a full-width band of that height, for example y
     * = 800 - 60 = 740 for an 800-high scroller and a 60-high caption.
     */
    public void pageScrollViewDidMoveToPageAtIndex(final BKPageScrollView scrollView, final int index, boolean animated) {
        if (scrollView == mPhotoList) {
            mPageControl.setCurrentPage(index);
        }
        else if (scrollView == mMaximumPhotos) {
            PapyrusPhotoItem photoItem = mPhotoArray.get(index);

            mCaptionView.setCaption(photoItem.getCaption());
            mCaptionView.setSubcaption(photoItem.getSubcaption());

            float x, y, w, h;
            if (mCaptionHeight == 0) {
                mCaptionView.setFrame(mMaximumPhotos.getBounds());
                // The caption is given the whole scroller frame first, so sizeToFit has the full
                // area to measure within before it is pinned to the bottom.
                mCaptionView.sizeToFit();
                x = 0;
                y = mMaximumPhotos.getBounds().height - mCaptionView.getBounds().height;
                w = mCaptionView.getBounds().width;
                h = mCaptionView.getBounds().height;
            }
            else {
                x = 0;
                y = mMaximumPhotos.getBounds().height - mCaptionHeight;
                w = mMaximumPhotos.getBounds().width;
                h = mCaptionHeight;
            }
            mCaptionView.setFrame(new Rect(x, y, w, h));

            if (animated) {
                BKAnimator.animateWithDuration(200, new Runnable() {
                    public void run() {
                        mCaptionView.setAlpha(1.0f);
                    }
                });
            }
            else {
                mCaptionView.setAlpha(1.0f);
            }

            // Pages are added to the same scroller as the caption, so the caption is raised to
            // stay on top of them.
            mMaximumPhotos.bringChildToFront(mCaptionView);

            // Resets the zoom on the page just left, so it opens at scale 1 when swiped back to.
            // This runs only on a real page change and once an index has been recorded.
            if (mLastPhotoIndex != index && mLastPhotoIndex != Integer.MAX_VALUE - 1) {
                BKImageScrollView lastView = (BKImageScrollView)mMaximumPhotos.getViewForPageAtIndex(mLastPhotoIndex);
                if (lastView != null) {
                    lastView.setZoomScale(1.0f);
                }

                mLastPhotoIndex = index;
            }
        }
    }

    public void pageScrollViewDidReachBeginOfFirstPage(BKPageScrollView scrollView) {

    }

    public void pageScrollViewDidReachEndOfLastPage(BKPageScrollView scrollView) {

    }

    /**
     * Also fires for the small list when mCaptionView is null, hence the check. The caption fades
     * out during a drag and is faded back in when the next page settles.
     */
    public void pageScrollViewWillBeginDragging(BKPageScrollView scrollView) {
        BKAnimator.animateWithDuration(200, new Runnable() {
            public void run() {
                if (mCaptionView != null) {
                    mCaptionView.setAlpha(0);
                }
            }
        });
    }

    public void pageScrollViewDidEndDragging(BKPageScrollView scrollView) {

    }

    public void pageScrollViewWillBeginAnimation(BKPageScrollView scrollView) {

    }

    public void pageScrollViewDidEndAnimation(BKPageScrollView scrollView) {

    }

    /**
     * Only tap recognizers get touches, which leaves drags to the page scrollers.
     */
    public boolean gestureRecognizerShouldReceiveTouch(GestureRecognizer gestureRecognizer, MotionEvent touch) {
        return gestureRecognizer instanceof TapGestureRecognizer;
    }

    /**
     * When not maximized, a tap inside the photo list maximizes, if allowed, in a fixed order. The
     * index is recorded first, then the zooming view is placed in the host, and only then is the
     * dim layer built, since its stacking depends on that view being there. A tap outside the
     * list, on the page strip area, goes to the superclass. When maximized, a tap restores only
     * once the full-size scroller exists.
     */
    public void didTapWithGestureRecognizer(GestureRecognizer gestureRecognizer) {
        if (!mPhotoMaximized) {
            Point touchPoint = gestureRecognizer.getLocationInView(mPhotoList);
            if (mPhotoList.getBounds().contains(touchPoint)) {
                if (canMaximizeContent()) {
                    mLastPhotoIndex = mPhotoList.getCurrentPage();
                    maximizePhoto();
                    freezeBookView();
                    dimOutBackground();
                }
            }
            else {
                super.didTapWithGestureRecognizer(gestureRecognizer);
            }
        }
        else if (mMaximumPhotos != null) {
            restorePhoto();
            unfreezeBookView();
            dimUpBackground();
        }
    }

    public boolean handleBackPressed() {
        boolean consumed;
        if (mPhotoMaximized) {
            // restorePhoto dismisses the maximized photos itself
            if (mMaximumPhotos != null) {
                restorePhoto();
                unfreezeBookView();
                dimUpBackground();
            }
            // The back press counts as handled while maximized even if the grow animation has not
            // finished, so it does not fall through to navigation.
            consumed = true;
        }
        else {
            consumed = super.handleBackPressed();
        }
        return consumed;
    }

    /**
     * If the view is released while still maximized, the delegate is still told the content was
     * restored, keeping its state paired with the earlier objectViewWillMaximizeContent.
     */
    public void release() {
        super.release();

        if (mPhotoMaximized && getDelegate() != null) {
            getDelegate().objectViewDidRestoreContent(this);
        }
    }
}
