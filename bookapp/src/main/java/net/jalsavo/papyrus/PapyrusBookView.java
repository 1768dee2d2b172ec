/*
 * Hosts a paged book display on top of the base book view. It binds each page view to the shared
 * book model, turns touches into text selection, link and action presses and highlight taps, and
 * serves as delegate for page views, object views, the input handler and the selection menu.
 * Touches enter through touchesBegan/Moved/Ended/Cancelled, pass shouldReceiveTouch, then reach
 * the didBegin/Move/End/CancelTouch handlers; when a handler returns false the superclass gets the
 * touch. Selection state is shared across mSelectAction, mSelectionRange and the point fields, and
 * the magnifying glass and selection menu are created and removed in matching pairs. Results go to
 * the host Delegate.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import net.jalsavo.papyrus.basekit.AffineTransform;
import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKBookPageView;
import net.jalsavo.papyrus.basekit.BKBookView;
import net.jalsavo.papyrus.basekit.BKButton;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.GestureRecognizer;
import net.jalsavo.papyrus.basekit.ImageUtils;
import net.jalsavo.papyrus.basekit.LongPressGestureRecognizer;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusBookView extends BKBookView implements PapyrusPageView.Delegate, PapyrusObjectView.Delegate, PapyrusInputHandler.Delegate, PapyrusSelectionMenu.Delegate, GestureRecognizer.Delegate {
    /**
     * Adds nothing to the base data source; it exists so getDataSource can hand back this narrower
     * type.
     */
    public static interface DataSource extends BKBookView.DataSource {
    };

    /**
     * Callbacks to the host. The book view uses them to report selection, highlight, copy, search,
     * share, memo, action and object-view events, and to ask for extra selection ranges, a
     * fullscreen container and custom object views. Callers in this class generally check
     * getDelegate() for null first.
     */
    public static interface Delegate extends BKBookView.Delegate {
        void bookViewDidBeginSelection(PapyrusBookView bookView);
        void bookViewDidEndSelection(PapyrusBookView bookView);
        void bookViewDidClickHighlight(PapyrusBookView bookView, PapyrusHighlight highlight);
        void bookViewDidSearchText(PapyrusBookView bookView, String string, String mode);
        void bookViewDidCopyText(PapyrusBookView bookView, String string);
        void bookViewDidAddHighlight(PapyrusBookView bookView, PapyrusHighlight highlight);
        void bookViewDidRemoveHighlight(PapyrusBookView bookView, PapyrusHighlight highlight);
        void bookViewDidChangeColorOfHighlight(PapyrusBookView bookView, PapyrusHighlight highlight);
        void bookViewDidClickBookmarkView(PapyrusBookView bookView);
        void bookViewDidFireAction(PapyrusBookView bookView, String action, PapyrusActionDispatcher dispatcher, PapyrusActionParams params);
        /**
         * Consulted first in shouldReceiveTouch; returning false sends the touch straight to the
         * superclass, so no selection, link or highlight handling happens for it.
         */
        boolean bookViewShouldReceiveTouch(PapyrusBookView bookView, MotionEvent touch);
        ViewGroup getFullscreenViewForBookView(PapyrusBookView bookView);
        void bookViewObjectViewWillMaximizeContent(PapyrusBookView bookView, PapyrusObjectView objectView);
        void bookViewObjectViewDidRestoreContent(PapyrusBookView bookView, PapyrusObjectView objectView);
        void bookViewDidRequestToPresentShareViewWithText(PapyrusBookView bookView, String text);
        void bookViewDidRequestToPresentMemoViewWithHighlight(PapyrusBookView bookView, PapyrusHighlight highlight);
        void bookViewAddOperation(PapyrusBookView bookView, Runnable runnable);
        /**
         * This and the next method are relayed unchanged to page views through
         * getNumberOfSelectionRangesInPageView and pageViewGetSelectionRangeAtIndex.
         */
        int getNumberOfSelectionRangesInBookView(PapyrusBookView bookView);
        Range bookViewGetSelectionRangeAtIndex(PapyrusBookView bookView, int index);
        /**
         * Returning null makes pageViewCreateViewForObject fall back to the page view's stock
         * object view.
         */
        PapyrusObjectView bookViewCreateViewForObject(PapyrusBookView bookView, PapyrusObject object, PapyrusObjectHelper helper);
    };

    /**
     * Starts at the descendant's parent, so the descendant itself is never returned even if it is
     * a book view; returns the nearest enclosing book view, or null once the parent chain runs
     * out.
     */
    public static PapyrusBookView getBookViewForDescendant(View descendant) {
        PapyrusBookView bookView = null;
        for (ViewParent view=descendant.getParent();(view!=null);view=view.getParent()) {
            if (view instanceof PapyrusBookView) {
                bookView = (PapyrusBookView)view;
                break;
            }
        }
        return bookView;
    }

    /**
     * Each constant must have a same-named PapyrusPageViewTheme constant, because toPageTheme maps
     * by name through valueOf, which throws IllegalArgumentException when no match exists.
     */
    public static enum PapyrusBookViewTheme {
        WHITE, SEPIA, GRAY, PAPER, NIGHT, COMIC;

        public PapyrusPageView.PapyrusPageViewTheme toPageTheme() {
            return PapyrusPageView.PapyrusPageViewTheme.valueOf(this.toString());
        }
    };

    /**
     * SLIDING moves the bookmark view vertically in and out of the top edge, DISSOLVE fades its
     * alpha, and NONE switches alpha instantly even when an animated change is requested.
     */
    public static enum PapyrusBookmarkAnimation {
        NONE, SLIDING, DISSOLVE;
    };

    /**
     * NONE means no selection drag is in progress (isSelecting is false); SELECTING_WORD grows the
     * selection from an anchored word; ADJUSTING_BEGIN and ADJUSTING_END drag one grip of an
     * existing selection.
     */
    public static enum PapyrusBookViewSelectAction {
        NONE, SELECTING_WORD, ADJUSTING_BEGIN, ADJUSTING_END
    };

    /**
     * True while an object view's content is maximized; objectViewCanMaximizeContent refuses a
     * second maximize until objectViewDidRestoreContent clears it.
     */
    protected boolean mObjectMaximized;
    /**
     * Stays null when initSubviews finds no bookmark image.
     */
    protected ImageView mBookmarkView;
    /**
     * Tap area in this view's coordinates at the top-right corner, rebuilt in layoutSubviews; a
     * tap inside it goes to bookViewDidClickBookmarkView instead of the superclass tap handling.
     */
    protected Rect mBookmarkArea;
    /**
     * Last page view configured by updateViewForPageAtIndex; objectViewGetModifierForProperty
     * reads its index.
     */
    protected PapyrusPageView mLoadingPageView;
    protected PapyrusInputHandler mInputHandler;
    private PapyrusBook mBook;
    /**
     * Added to local page indices to get book page indices: with first page 10, local page 2 is
     * book page 12.
     */
    private int mFirstPage;
    /**
     * Highlight that the selection menu is acting on; when non-null, getSelectionRect measures its
     * range instead of mSelectionRange.
     */
    protected PapyrusHighlight mCurrentHighlight;
    /**
     * Original highlight-color of the pressed link style, saved so clearHighlightForLinkInPageView
     * can put it back; null means the style had none, so the property is removed instead.
     */
    protected String mClickedHighlightColor;
    /**
     * Style under the finger on touch-down for an action or link; non-null marks a link press in
     * progress, and didEndTouch fires only if the touch ends on this same style.
     */
    protected String mClickedStyle;
    /**
     * True from a touch-down on an existing highlight until that touch ends or is cancelled.
     */
    protected boolean mTouchingHighlight;
    protected boolean mFrozen;
    private PapyrusBookViewTheme mTheme;
    /**
     * Created lazily on the first hide; until then page views receive null from
     * getIdentifiersForHiddenSectionsInPageView.
     */
    protected HashSet<String> mHiddenSectionIdentifiers;
    private PapyrusBookmarkAnimation mBookmarkAnimation;
    private PapyrusBookViewSelectAction mSelectAction;
    /**
     * Exists only between presentMagnifyingGlass and dismissMagnifyingGlass, both of which assert
     * on its state.
     */
    protected PapyrusMagnifyingGlassView mMagnifyingGlassView;
    /**
     * Set after a page turn triggered at a screen edge during a drag, so further moves do not turn
     * again until the 1500 ms retry or endSelection clears it.
     */
    protected boolean mSelectionPageTurnLocked;
    protected PapyrusSelectionMenu mSelectionMenu;
    /**
     * Zero length means no selection; clearSelection zeroes this object in place instead of
     * replacing it.
     */
    protected Range mSelectionRange;
    /**
     * This and the next field are the anchor word and touch point recorded when a word selection
     * starts; SELECTING_WORD extends from the anchor.
     */
    protected Range mSelectionBeginRange;
    protected Point mSelectionBeginPoint;
    /**
     * Latest drag point with the grip offset applied; trySelectionPageTurn and
     * updateMagnifyingGlass read it.
     */
    protected Point mSelectionPoint;
    /**
     * Offset handed to the grip hit test when a drag starts on a grip; updateSelectionAtPoint adds
     * it to each move point and trySelectionPageTurn subtracts it to recover the finger position.
     */
    protected Point mSelectionPointOffset;
    /**
     * Runs delayed edge page-turn retries; endSelection removes every pending callback.
     */
    protected Handler mRetryPageTurnHandler;
    /**
     * Set when the memo button creates a highlight whose note text is empty.
     */
    private boolean mHighlightingForMemo;

    public PapyrusBookView(Context context) {
        super(context);
    }

    public PapyrusBookView(Context context, Rect frame) {
        super(context, frame);
    }

    public PapyrusBookView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusBookView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the defaults that later code uses without null checks: the empty selection range, the
     * zero grip offset and the retry handler.
     */
    @Override
    protected void initAttributes() {
        super.initAttributes();
        this.setBackgroundColor(Color.BLACK);
        mBookmarkAnimation = PapyrusBookmarkAnimation.NONE;
        mSelectAction = PapyrusBookViewSelectAction.NONE;
        mSelectionRange = new Range(0, 0);
        mSelectionPointOffset = new Point(0, 0);
        mRetryPageTurnHandler = new Handler();
    }

    /**
     * Builds the bookmark view only if the theme data supplies the image under the "White" theme;
     * its frame sits flush with the right edge at the top, sized to the image.
     */
    @Override
    protected void initSubviews() {
        super.initSubviews();

        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();

        Drawable bookmarkImage = themeData.getImageNamed("bookview_bookmark.png", "White", "BookView");
        if (bookmarkImage != null) {
            mBookmarkView = new ImageView(this.getContext());
            BKView.setAutoresizingMask(mBookmarkView, 33);
            mBookmarkView.setBackgroundColor(Color.TRANSPARENT);
            BKView.setFrame(mBookmarkView, new Rect(this.getBounds().width-ImageUtils.getImageSize(bookmarkImage).width, 0, ImageUtils.getImageSize(bookmarkImage).width, ImageUtils.getImageSize(bookmarkImage).height));
        }

        // A long press is the only way here to start a new word selection; dragging an existing
        // grip starts in didBeginTouch.
        this.initLongPressRecognizer();
    }

    private void initLongPressRecognizer() {
        LongPressGestureRecognizer pressRecognizer = new LongPressGestureRecognizer();
        // The action is given as a method name, so the public didLongPressWithGestureRecognizer
        // must keep that name and signature.
        pressRecognizer.addTargetWithAction(this, "didLongPressWithGestureRecognizer");
        // Making this the delegate routes each touch through gestureRecognizerShouldReceiveTouch
        // before the recognizer sees it.
        pressRecognizer.setDelegate(this);
        this.addGestureRecognizer(pressRecognizer);
    }

    /**
     * Recomputes the bookmark hit area and frame from the current width so both stay pinned to the
     * right edge after a resize, then adds the bookmark view to this view.
     */
    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();
        mBookmarkArea = new Rect(this.getBounds().width-BKView.getBounds(mBookmarkView).width, 0, BKView.getBounds(mBookmarkView).width, BKView.getBounds(mBookmarkView).height);
        BKView.setFrame(mBookmarkView, new Rect(this.getBounds().width-BKView.getBounds(mBookmarkView).width, 0, BKView.getBounds(mBookmarkView).width, BKView.getBounds(mBookmarkView).height));
        this.addView(mBookmarkView);
    }

    /**
     * A size change invalidates every rectangle the selection and menu were laid out from, so the
     * menu is dismissed, the selection emptied and the current highlight dropped.
     */
    @Override
    protected void didChangeSize(Size oldSize) {
        super.didChangeSize(oldSize);
        if (mSelectionMenu != null) {
            this.dismissSelectionMenu();
        }
        this.clearSelection();
        mCurrentHighlight = null;
    }

    public void setBook(PapyrusBook book) {
        mBook = book;
    }
    public PapyrusBook getBook() {
        return mBook;
    }

    public void setFirstPage(int firstPage) {
        mFirstPage = firstPage;
    }

    public int getFirstPage() {
        return mFirstPage;
    }

    public void setBookmarkAnimation(PapyrusBookmarkAnimation bookmarkAnimation) {
        mBookmarkAnimation = bookmarkAnimation;
    }

    public PapyrusBookmarkAnimation getBookmarkAnimation() {
        return mBookmarkAnimation;
    }

    @Override
    public void setDataSource(BKBookView.DataSource dataSource) {
        super.setDataSource(dataSource);
    }

    @Override
    public PapyrusBookView.DataSource getDataSource() {
        return (PapyrusBookView.DataSource)super.getDataSource();
    }

    @Override
    public void setDelegate(BKBookView.Delegate delegate) {
        super.setDelegate(delegate);
    }

    @Override
    public PapyrusBookView.Delegate getDelegate() {
        return (PapyrusBookView.Delegate)super.getDelegate();
    }

    @Override
    public PapyrusPageView getPageViewAtIndex(int pageIndex) {
        BKBookPageView pageView = super.getPageViewAtIndex(pageIndex);
        return ((pageView!=null)?(PapyrusPageView)pageView:null);
    }

    /**
     * Asserts no selection drag is active. Frozen content is scaled to 98% and page turns are
     * disabled; unfrozen restores identity and turns. The animated path takes 500 ms and
     * re-enables turns again on completion when unfrozen.
     */
    public void setFrozen(boolean frozen, boolean animated) {
        assert(!this.isSelecting());
        mFrozen = frozen;
        if (animated) {
            BKAnimator.animateWithDuration(500, new Runnable() {
                @Override
                public void run() {
                    if (mFrozen) {
                        BKView.setTransform(getContentView(), AffineTransform.makeScale(0.98f,0.98f));
                        setTurnEnabled(false);
                    } else {
                        BKView.setTransform(getContentView(), AffineTransform.identity());
                        setTurnEnabled(true);
                    }
                }
            }, new BKAnimator.AnimationHandler() {
                @Override
                public void onComplete() {
                    if (!mFrozen) {
                        setTurnEnabled(true);
                    }
                }
            });
        } else {
            if (mFrozen) {
                BKView.setTransform(this.getContentView(), AffineTransform.makeScale(0.98f,0.98f));
                this.setTurnEnabled(false);
            } else {
                BKView.setTransform(this.getContentView(), AffineTransform.identity());
                this.setTurnEnabled(true);
            }
        }
    }

    public boolean isFrozen() {
        return mFrozen;
    }

    /**
     * Applies the theme to every loaded page view, the content background and the bookmark image
     * named for that theme, and asks for page backsides for every theme except PAPER.
     * updateViewForPageAtIndex and presentSelectionMenu read mTheme, so a theme must be set before
     * pages load or the menu opens.
     */
    public void setTheme(PapyrusBookViewTheme theme) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
        String themeName = PapyrusPageView.getNameForTheme(theme.toPageTheme());
        mTheme = theme;
        int numberOfPages = this.getNumberOfPages();
        for (int index=0;(index<numberOfPages);index++) {
            PapyrusPageView pageView = this.getPageViewAtIndex(index);
            if (pageView != null) {
                pageView.setTheme(mTheme.toPageTheme());
            }
        }
        this.getContentView().setBackground(PapyrusPageView.getBackgroundColorForTheme(mTheme.toPageTheme()));
        mBookmarkView.setImageDrawable(themeData.getImageNamed("bookview_bookmark.png", themeName, "BookView"));
        this.setNeedsBackside(mTheme!=PapyrusBookViewTheme.PAPER);
    }

    public PapyrusBookViewTheme getTheme() {
        return mTheme;
    }

    /**
     * SLIDING keeps x and moves y to 0 to show or to -h to hide, placing the view wholly above the
     * top edge; with a 60 px image the hidden frame starts at y = -60. Other modes change alpha.
     * Showing animates for 500 ms, hiding for 200 ms.
     */
    public void setBookmarkVisible(final boolean visible, final boolean animated) {
        if (mBookmarkAnimation == PapyrusBookmarkAnimation.SLIDING) {
            final float x = BKView.getFrame(mBookmarkView).x;
            final float y = 0;
            final float w = BKView.getBounds(mBookmarkView).width;
            final float h = BKView.getBounds(mBookmarkView).height;
            if (animated) {
                BKAnimator.animateWithDuration(visible?500:200, new Runnable() {
                    @Override
                    public void run() {
                        BKView.setFrame(mBookmarkView, new Rect(x,(visible?y:-h),w,h));
                    }
                });
            } else {
                BKView.setFrame(mBookmarkView, new Rect(x,(visible?y:-h),w,h));
            }
        } else {
            boolean animation = (mBookmarkAnimation!=PapyrusBookmarkAnimation.NONE);
            if (animated && animation) {
                BKAnimator.animateWithDuration(visible?500:200, new Runnable() {
                    @Override
                    public void run() {
                        BKView.setAlpha(mBookmarkView, visible?1:0);
                    }
                });
            } else {
                BKView.setAlpha(mBookmarkView, visible?1:0);
            }
        }
    }

    /**
     * Follows the same mode split: SLIDING counts as visible only when the frame's y is exactly 0,
     * other modes whenever alpha is nonzero.
     */
    public boolean isBookmarkVisible() {
        boolean visible = false;
        if (mBookmarkAnimation == PapyrusBookmarkAnimation.SLIDING) {
            visible = (BKView.getFrame(mBookmarkView).y == 0);
        } else {
            visible = (mBookmarkView.getAlpha() != 0);
        }
        return visible;
    }

    /**
     * Checks the current page and, in two-sided mode, the page after it, hiding any visible
     * footnote.
     */
    public void hideFootnoteAnimated(boolean animated) {
        PapyrusPageView pageView = this.getPageViewAtIndex(mCurrentPage);
        if (pageView != null && pageView.isFootnoteVisible()) {
            pageView.setFootnoteVisible(false, animated);
        }
        if (this.isTwoSided()) {
            pageView = this.getPageViewAtIndex(mCurrentPage+1);
            if (pageView != null && pageView.isFootnoteVisible()) {
                pageView.setFootnoteVisible(false, animated);
            }
        }
    }

    /**
     * True when a footnote shows on the current page or, in two-sided mode, on the following page.
     */
    public boolean isFootnoteVisible() {
        PapyrusPageView pageView = this.getPageViewAtIndex(mCurrentPage);
        if (pageView != null && pageView.isFootnoteVisible()) {
            return true;
        }
        if (this.isTwoSided()) {
            pageView = this.getPageViewAtIndex(mCurrentPage+1);
            if (pageView != null && pageView.isFootnoteVisible()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Binds a page view the base class is about to show. The delegate is set only when none is
     * assigned, the view is remembered as mLoadingPageView, and it gets the book, its book-wide
     * index mFirstPage+pageIndex and the current theme.
     */
    @Override
    protected void updateViewForPageAtIndex(int pageIndex) {
        PapyrusPageView pageView = this.getPageViewAtIndex(pageIndex);
        assert(pageView!=null);
        if (pageView.getDelegate() == null) {
            pageView.setDelegate(this);
        }
        mLoadingPageView = pageView;
        pageView.setBook(mBook);
        pageView.setIndex(mFirstPage+pageIndex);
        pageView.setTheme(mTheme.toPageTheme());
    }

    /**
     * This and the following redraw/reload methods broadcast one page-view method by name through
     * performMethodForAllPageViews.
     */
    public void redrawContent() {
        this.performMethodForAllPageViews("redrawContent");
    }

    public void redrawSelection() {
        this.performMethodForAllPageViews("redrawSelection");
    }

    public void redrawHighlights() {
        this.performMethodForAllPageViews("redrawHighlights");
    }

    public void reloadMemoButtons() {
        this.performMethodForAllPageViews("reloadMemoButtons");
    }

    public void updateObjectViews() {
        this.performMethodForAllPageViews("updateObjectViews");
    }

    /**
     * Page views read the hidden set through getIdentifiersForHiddenSectionsInPageView, so content
     * is redrawn after each change to pick it up.
     */
    public void showSectionForIdentifier(String identifier) {
        if (mHiddenSectionIdentifiers != null) {
            mHiddenSectionIdentifiers.remove(identifier);
        }
        this.performMethodForAllPageViews("redrawContent");
    }

    /**
     * The set is created on first use; adding an identifier twice leaves one entry.
     */
    public void hideSectionForIdentifier(String identifier) {
        if (mHiddenSectionIdentifiers == null) {
            mHiddenSectionIdentifiers = new HashSet<String>();
        }
        mHiddenSectionIdentifiers.add(identifier);
        this.performMethodForAllPageViews("redrawContent");
    }

    /**
     * Work is handed to the delegate; without one the runnable is dropped and never runs.
     */
    public void addOperation(Runnable runnable) {
        if (this.getDelegate() != null) {
            this.getDelegate().bookViewAddOperation(this, runnable);
        }
    }

    /**
     * Returns the first match in page array order, skipping empty slots; null if no loaded page
     * has the identifier.
     */
    public PapyrusObject getObjectForIdentifier(String identifier) {
        PapyrusObject object = null;
        for (BKBookPageView _pageView : mPageViewArray) {
            PapyrusPageView pageView = (PapyrusPageView)_pageView;
            if (pageView == null) {
                continue;
            }
            object = pageView.getObjectForIdentifier(identifier);
            if (object != null) {
                break;
            }
        }
        return object;
    }

    /**
     * Concatenates each loaded page's objects for the group, in page array order.
     */
    public ArrayList<PapyrusObject> getObjectsForGroup(String groupName) {
        ArrayList<PapyrusObject> objects = new ArrayList<PapyrusObject>();
        for (BKBookPageView _pageView : mPageViewArray) {
            PapyrusPageView pageView = (PapyrusPageView)_pageView;
            if (pageView != null) {
                objects.addAll(pageView.getObjectsForGroup(groupName));
            }
        }
        return objects;
    }

    /**
     * Same walk as getObjectsForGroup, gathering each page's random selection for the group.
     */
    public ArrayList<PapyrusObject> getRandomObjectsForGroup(String groupName) {
        ArrayList<PapyrusObject> objects = new ArrayList<PapyrusObject>();
        for (BKBookPageView _pageView : mPageViewArray) {
            PapyrusPageView pageView = (PapyrusPageView)_pageView;
            if (pageView != null) {
                objects.addAll(pageView.getRandomObjectsForGroup(groupName));
            }
        }
        return objects;
    }

    /**
     * Collects through a HashSet so a group found on several pages appears once; the list order is
     * not defined.
     */
    public ArrayList<String> enumerateGroups() {
        HashSet<String> resultSet = new HashSet<>();
        for (BKBookPageView _pageView : mPageViewArray) {
            PapyrusPageView pageView = (PapyrusPageView)_pageView;
            if (pageView != null) {
                resultSet.addAll(pageView.enumerateGroups());
            }
        }
        return new ArrayList<>(resultSet);
    }

    public ArrayList<PapyrusObject> getObjectsForPair(String groupName) {
        ArrayList<PapyrusObject> objects = new ArrayList<PapyrusObject>();
        for (BKBookPageView _pageView : mPageViewArray) {
            PapyrusPageView pageView = (PapyrusPageView)_pageView;
            if (pageView != null) {
                objects.addAll(pageView.getObjectsForPair(groupName));
            }
        }
        return objects;
    }

    /**
     * Returns the first object view found in page array order, or null.
     */
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        for (PapyrusPageView pageView : mPageViewArray) {
            if (pageView == null) {
                continue;
            }
            PapyrusObjectView objectView = pageView.getObjectViewForIdentifier(identifier);
            if (objectView != null) {
                return objectView;
            }
        }
        return null;
    }

    /**
     * Pages that return null instead of a list are skipped.
     */
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String groupName) {
        ArrayList<PapyrusObjectView> objectViews = new ArrayList<PapyrusObjectView>();
        for (PapyrusPageView pageView : mPageViewArray) {
            if (pageView != null) {
                ArrayList<PapyrusObjectView> localObjectViews = pageView.getObjectViewsForGroup(groupName);
                if (localObjectViews != null) {
                    objectViews.addAll(localObjectViews);
                }
            }
        }
        return objectViews;
    }

    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
        ArrayList<PapyrusObjectView> objectViews = new ArrayList<PapyrusObjectView>();
        for (PapyrusPageView pageView : mPageViewArray) {
            if (pageView != null) {
                ArrayList<PapyrusObjectView> localObjectViews = pageView.getObjectViewsForOwner(owner);
                if (localObjectViews != null) {
                    objectViews.addAll(localObjectViews);
                }
            }
        }
        return objectViews;
    }

    /**
     * Created once on first request, with this view as its delegate; object views share it through
     * getInputHandlerForObjectView.
     */
    public PapyrusInputHandler getInputHandler() {
        if (mInputHandler == null) {
            mInputHandler = new PapyrusInputHandler();
            mInputHandler.setDelegate(this);
        }
        return mInputHandler;
    }

    public boolean isSelecting() {
        return (mSelectAction!=PapyrusBookViewSelectAction.NONE);
    }

    /**
     * Ignores zero-length ranges and ranges equal to the current one, so it never empties the
     * selection (clearSelection does that) and redraws only on a real change.
     */
    public void setSelectionRange(Range range) {
        if (range.length > 0 && !range.equals(mSelectionRange)) {
            mSelectionRange = range;
            this.redrawSelection();
        }
    }

    public Range getSelectionRange() {
        return mSelectionRange;
    }

    public PapyrusBookViewSelectAction getSelectAction() {
        return mSelectAction;
    }

    public void setHighlightingForMemo(boolean highlightingForMemo) {
        mHighlightingForMemo = highlightingForMemo;
    }

    public boolean isHighlightingForMemo() {
        return mHighlightingForMemo;
    }

    public boolean hasSelection() {
        return (mSelectionRange.length > 0);
    }

    /**
     * Checks the current page and, in two-sided mode, the next page when it exists. didEndTouch
     * and didCancelTouch use this to decide whether a touch concerns the selection.
     */
    public boolean hasVisibleSelection() {
        if (!this.hasSelection()) {
            return false;
        }
        if (mBook.pageAtIndexIntersectsWithRange(mCurrentPage, mSelectionRange)) {
            return true;
        }
        if (this.isTwoSided()) {
            if (((mCurrentPage+1) < this.getNumberOfPages())) {
                if (mBook.pageAtIndexIntersectsWithRange(mCurrentPage+1, mSelectionRange)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void cancelSelection() {
        if (mSelectionMenu != null) {
            this.dismissSelectionMenu();
        }
        this.clearSelection();
    }

    /**
     * Null when nothing is selected; the menu handlers then read the current highlight's text
     * instead.
     */
    public String getSelectedText() {
        if (!this.hasSelection()) {
            return null;
        }
        return mBook.getTextInRange(mSelectionRange);
    }

    /**
     * Asserts no menu is showing, so callers dismiss the old one first. Highlight mode follows
     * mCurrentHighlight, and the colour menu is requested only when no text is selected, which is
     * the state selectionMenuDidPressHighlightButton leaves. The frame is computed after the menu
     * has loaded its own bounds.
     */
    protected void presentSelectionMenu() {
        assert(mSelectionMenu==null);
        mSelectionMenu = PapyrusSelectionMenu.loadFromXml();
        mSelectionMenu.setDelegate(this);
        mSelectionMenu.setHighlightMode(mCurrentHighlight != null);
        mSelectionMenu.setWantsColorMenu(this.hasSelection() == false);
        mSelectionMenu.setColorIndex((mCurrentHighlight!=null)?mCurrentHighlight.getColorIndex():0);
        mSelectionMenu.setTheme(PapyrusPageView.getNameForTheme(mTheme.toPageTheme()));
        mSelectionMenu.setFrame(this.getFrameRectForSelectionMenu());
        this.addView(mSelectionMenu);
    }

    protected void dismissSelectionMenu() {
        assert(mSelectionMenu!=null);
        mSelectionMenu.removeFromSuperview();
        mSelectionMenu = null;
    }

    /**
     * Places the menu above the selection when its height plus 6 dp fits above the selection top,
     * otherwise below when that fits under the bottom, otherwise above the selection's middle. x
     * is centred and clamped to keep 6 dp from each side, with a 14 dp gap from the pivot. At 1 px
     * per dp, a 50 px menu over a selection spanning y 200 to 240: 56 <= 200, so y = 200 - 50 - 14
     * = 136.
     */
    protected Rect getFrameRectForSelectionMenu() {
        assert(mSelectionMenu!=null);
        final float threshold = DisplayUtils.DP2PX(6);
        final float step = DisplayUtils.DP2PX(14);
        Rect selectionRect = this.getSelectionRect();
        float y;
        float pivot;
        boolean forward = true;
        if ((mSelectionMenu.getBounds().height+threshold) <= selectionRect.getMinY()) {
            pivot = selectionRect.y;
        } else if ((mSelectionMenu.getBounds().height+threshold) <= this.getBounds().height-selectionRect.getMaxY()) {
            pivot = selectionRect.getMaxY();
            forward = false;
        } else {
            pivot = selectionRect.getMidY();
        }
        float x = selectionRect.getMidX()-(mSelectionMenu.getBounds().width/2.0f);
        float width = mSelectionMenu.getBounds().width;
        float height = mSelectionMenu.getBounds().height;
        x = Math.max(x, threshold);
        x = Math.min(x, this.getBounds().width-mSelectionMenu.getBounds().width-threshold);
        if (forward) {
            y = pivot-mSelectionMenu.getBounds().height-step;
        } else {
            y = pivot+step;
        }
        return new Rect(x, y, width, height);
    }

    /**
     * Measures the selection, or the current highlight, on the visible spread. In two-sided mode
     * the index drops to the spread's first page and the rectangles move into the right half when
     * that page's parity puts it there, depending on reading direction. Example, left-to-right,
     * first page 0, current page 3: index 2 is even, so offset 0; if page 2 has no rectangles,
     * page 3 is queried with offset width/2.
     */
    protected Rect getSelectionRect() {
        Range range = (mCurrentHighlight!=null)?mCurrentHighlight.getRange():mSelectionRange;
        int pageIndex = mCurrentPage+mFirstPage;
        if (this.isTwoSided()) {
            pageIndex -= mCurrentPage%2;
        }
        ArrayList<Rect> rects = mBook.queryRectsForRange(range, pageIndex);
        float offset = 0;
        boolean reverseDirection = this.isReverseDirection();
        if (this.isTwoSided()) {
            if ((pageIndex%2)==(reverseDirection?0:1)) {
                offset = this.getBounds().width/2.0f;
            } else {
                offset = 0;
            }
        }
        if (rects == null) {
            if (this.isTwoSided()) {
                rects = mBook.queryRectsForRange(range, pageIndex+1);
                if ((pageIndex%2)==(reverseDirection?1:0)) {
                    offset = this.getBounds().width/2.0f;
                } else {
                    offset = 0;
                }
            }
        }
        // An all-zero rectangle marks "nothing collected yet"; the first real rectangle replaces
        // it and later ones are unioned in.
        Rect selectionRect = new Rect(0,0,0,0);
        for (Rect rect : BKArrayList.safeArray(rects)) {
            if (selectionRect.equals(new Rect(0,0,0,0))) {
                selectionRect = rect;
            } else {
                selectionRect = selectionRect.union(rect);
            }
        }
        if (offset != 0) {
            selectionRect = selectionRect.offset(offset, 0);
        }
        return selectionRect;
    }

    /**
     * Asserts no drag is active. With a selection present, a grip hit starts adjusting that end;
     * otherwise the word under the point starts a word selection, and finding none returns false
     * without changing state. Both hit tests may shift the passed point's x in place in two-sided
     * mode. On success, page turns stop, any current highlight is dropped, the magnifying glass
     * appears, an open menu closes and the delegate is told.
     */
    protected boolean beginSelectionAtPoint(Point point) {
        assert(mSelectAction==PapyrusBookViewSelectAction.NONE);
        if (this.hasSelection()) {
            PapyrusSelectionView.PapyrusSelectionGripType type = this.getSelectionGripHitTest(point, mSelectionPointOffset);
            if (type == PapyrusSelectionView.PapyrusSelectionGripType.BEGIN) {
                mSelectAction = PapyrusBookViewSelectAction.ADJUSTING_BEGIN;
            }
            if (type == PapyrusSelectionView.PapyrusSelectionGripType.END) {
                mSelectAction = PapyrusBookViewSelectAction.ADJUSTING_END;
            }
        }
        if (mSelectAction == PapyrusBookViewSelectAction.NONE) {
            Range range = this.getWordRangeForPoint(point);
            if (range.length == 0) {
                return false;
            }
            this.setSelectionRange(range);
            mSelectionBeginRange = range;
            mSelectionBeginPoint = point;
            mSelectionPointOffset = new Point(0,0);
            mSelectAction = PapyrusBookViewSelectAction.SELECTING_WORD;
        }
        this.setTurnEnabled(false);
        mSelectionPoint = point;
        mCurrentHighlight = null;
        this.presentMagnifyingGlass();
        this.updateMagnifyingGlass();
        if (mSelectionMenu != null) {
            this.dismissSelectionMenu();
        }
        if (this.getDelegate() != null) {
            this.getDelegate().bookViewDidBeginSelection(this);
        }
        return true;
    }

    /**
     * Adds the grip offset to the caller's point in place and stores it. In two-sided mode the
     * book index starts at the spread's even page (+1 when reversed), and a point in the right
     * half moves left by half the width onto the other page. Example, left-to-right, first page 0,
     * current 4, width 1000, x 700: index 4, x becomes 200, index 5.
     */
    protected void updateSelectionAtPoint(Point point) {
        int _pageIndex;
        point.x += mSelectionPointOffset.x;
        point.y += mSelectionPointOffset.y;
        mSelectionPoint = point;
        _pageIndex = mCurrentPage+mFirstPage;
        if (this.isTwoSided()) {
            _pageIndex -= _pageIndex%2;
            _pageIndex += (this.isReverseDirection())?1:0;
            if (point.x > this.getBounds().width/2.0f) {
                point.x -= this.getBounds().width/2.0f;
                _pageIndex += (this.isReverseDirection())?-1:1;
            }
        }
        long location = mBook.queryLocationWithPointAtPage(point, _pageIndex);
        // No text location under the point
        if (location == BaseKit.NotFound) {
            if (!mSelectionPageTurnLocked) {
                this.trySelectionPageTurn();
            }
        } else {
            // Word mode unions the word under the finger with the anchor word. Anchor at 100,
            // length 5: a word at 120 of length 4 gives location 100, length 24; a word at 80 of
            // length 3 gives location 80, length 25.
            if (mSelectAction == PapyrusBookViewSelectAction.SELECTING_WORD) {
                Range range = this.getWordRangeForLocation(location, false, _pageIndex);
                if (range.length > 0) {
                    if (range.location > mSelectionBeginRange.location) {
                        range.length = range.getMax()-mSelectionBeginRange.location;
                        range.location = mSelectionBeginRange.location;
                    } else {
                        range.length = mSelectionBeginRange.getMax()-range.location;
                    }
                }
                if (!range.equals(mSelectionRange)) {
                    this.setSelectionRange(range);
                    this.updateMagnifyingGlass();
                }
            } else {
                // Works on a copy so the comparison with mSelectionRange below still sees the old
                // value.
                Range range = new Range(mSelectionRange.location, mSelectionRange.length);
                if (mSelectAction == PapyrusBookViewSelectAction.ADJUSTING_BEGIN) {
                    // The begin grip moves only while it stays before the end, keeping the end
                    // fixed: range 100 length 20 with location 90 becomes 90 length 30.
                    if (location < range.getMax()) {
                        range.length += range.location-location;
                        range.location = location;
                    }
                } else {
                    // The end grip moves only while it stays after the start: range 100 length 20
                    // with location 130 grows to length 30.
                    if (location > range.location) {
                        range.length += location-range.getMax();
                    }
                }
                if (!range.equals(mSelectionRange)) {
                    this.setSelectionRange(range);
                    this.updateMagnifyingGlass();
                }
            }
        }
    }

    /**
     * Ends a drag: redraws once more for word mode, re-enables page turns, resets the drag state
     * and edge lock, drops pending page-turn retries so none fires after release, removes the
     * glass and opens the menu. beginSelectionAtPoint already closed any previous menu, as
     * presentSelectionMenu's assertion requires.
     */
    protected void endSelection() {
        if (mSelectAction == PapyrusBookViewSelectAction.SELECTING_WORD) {
            this.redrawSelection();
        }
        this.setTurnEnabled(true);
        mSelectAction = PapyrusBookViewSelectAction.NONE;
        mSelectionPageTurnLocked = false;
        mRetryPageTurnHandler.removeCallbacksAndMessages(null);
        this.dismissMagnifyingGlass();
        this.presentSelectionMenu();
        if (this.getDelegate() != null) {
            this.getDelegate().bookViewDidEndSelection(this);
        }
    }

    /**
     * Zeroes the shared range object in place, so any reference earlier returned by
     * getSelectionRange also reads as empty. The redraw is skipped until the book has loaded.
     */
    protected void clearSelection() {
        mSelectionRange.location = 0;
        mSelectionRange.length = 0;
        if (mBook.isLoaded()) {
            this.redrawSelection();
        }
    }

    /**
     * A grip can be grabbed only when no drag is running and a selection exists; no offset is
     * passed because this is only a test.
     */
    protected boolean canAdjustSelectionAtPoint(Point point) {
        if (!this.isSelecting() && this.hasSelection()) {
            PapyrusSelectionView.PapyrusSelectionGripType type = this.getSelectionGripHitTest(point, null);
            if (type != PapyrusSelectionView.PapyrusSelectionGripType.NONE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses a local page index because the result feeds getPageViewAtIndex. In two-sided mode a
     * point in the right half has its x reduced by half the view width in place, changing the
     * caller's point. Returns null when that page view is not loaded.
     */
    protected PapyrusSelectionView.PapyrusSelectionGripType getSelectionGripHitTest(Point point, Point pointOffset) {
        PapyrusSelectionView.PapyrusSelectionGripType type;
        int pageIndex = mCurrentPage;
        if (this.isTwoSided()) {
            pageIndex -= pageIndex%2;
            pageIndex += (this.isReverseDirection())?1:0;
            if (point.x > this.getWidth()/2) {
                point.x -= this.getWidth()/2;
                pageIndex += (this.isReverseDirection())?-1:1;
            }
        }
        PapyrusPageView pageView = this.getPageViewAtIndex(pageIndex);
        type = (pageView==null)?null:pageView.getSelectionGripHitTest(point, pointOffset);
        return type;
    }

    /**
     * Works on the finger point with the grip offset removed. Near the left edge (or top, when
     * vertical) it moves back, unless the end grip is being dragged and the current page starts
     * before the selection. Near the right edge (or bottom) it moves forward, unless the begin
     * grip is dragged and there is no later page or that page starts beyond the selection end.
     * With a right margin of 40 and width 1000, x < 40 turns left and x >= 960 turns right.
     */
    protected void trySelectionPageTurn() {
        long location;
        Point point = new Point(mSelectionPoint.x, mSelectionPoint.y);
        point.x -= mSelectionPointOffset.x;
        point.y -= mSelectionPointOffset.y;
        if (!this.isVerticalDirection() && point.x < this.getPageTurnThresholdForSelection(false)) {
            if (mSelectAction == PapyrusBookViewSelectAction.ADJUSTING_END) {
                location = mBook.getLocationOfPageAtIndex(mCurrentPage);
                if (location < mSelectionRange.location) {
                    return;
                }
            }
            this.moveToLeftPageAnimated(true);
            mSelectionPageTurnLocked = true;
        }
        if (!this.isVerticalDirection() && point.x >= this.getBounds().width-this.getPageTurnThresholdForSelection(false)) {
            if (mSelectAction == PapyrusBookViewSelectAction.ADJUSTING_BEGIN) {
                int index = mCurrentPage;
                if (this.isTwoSided()) {
                    if ((index+1) < mBook.getNumberOfPages()) {
                        index += 1;
                    }
                }
                if ((index+1) == mBook.getNumberOfPages()) {
                    return;
                }
                location = mBook.getLocationOfPageAtIndex(index+1);
                if (location > (mSelectionRange.getMax()+1)) {
                    return;
                }
            }
            this.moveToRightPageAnimated(true);
            mSelectionPageTurnLocked = true;
        }
        if (this.isVerticalDirection() && point.y < this.getPageTurnThresholdForSelection(true)) {
            if (mSelectAction == PapyrusBookViewSelectAction.ADJUSTING_END) {
                location = mBook.getLocationOfPageAtIndex(mCurrentPage);
                if (location <= mSelectionRange.location) {
                    return;
                }
            }
            this.moveToLeftPageAnimated(true);
            mSelectionPageTurnLocked = true;
        }
        if (this.isVerticalDirection() && point.y >= this.getBounds().height-this.getPageTurnThresholdForSelection(true)) {
            if (mSelectAction == PapyrusBookViewSelectAction.ADJUSTING_BEGIN) {
                int index = mCurrentPage;
                if (this.isTwoSided()) {
                    if ((index+1) < mBook.getNumberOfPages()) {
                        index += 1;
                    }
                }
                if ((index+1) == mBook.getNumberOfPages()) {
                    return;
                }
                location = mBook.getLocationOfPageAtIndex(index+1);
                if (location >= mSelectionRange.getMax()) {
                    return;
                }
            }
            this.moveToRightPageAnimated(true);
            mSelectionPageTurnLocked = true;
        }
        // After a turn the glass is dimmed to 0.2 and a retry is queued for 1500 ms;
        // updateMagnifyingGlass restores full opacity on the next real update.
        if (mSelectionPageTurnLocked) {
            mMagnifyingGlassView.setAlpha(0.2f);
            mRetryPageTurnHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    retrySelectionPageTurn();
                }
            }, 1500);
        }
    }

    /**
     * Clears the lock before retrying, so a finger held at an edge keeps turning a page every 1.5
     * s until it moves inward, a guard stops it, or endSelection cancels the queue.
     */
    protected void retrySelectionPageTurn() {
        mSelectionPageTurnLocked = false;
        this.trySelectionPageTurn();
    }

    /**
     * Maps the point to a book page like updateSelectionAtPoint; _point is the caller's object, so
     * the right-half shift changes it. Returns location -1 with length 0 when no text lies under
     * the point, and allows the neighbouring-location fallback.
     */
    protected Range getWordRangeForPoint(Point point) {
        Range range;
        Point _point = point;
        int _pageIndex = mCurrentPage+mFirstPage;
        if (this.isTwoSided()) {
            _pageIndex -= _pageIndex%2;
            _pageIndex += (this.isReverseDirection())?1:0;
            if (_point.x > this.getBounds().width/2.0f) {
                _point.x -= this.getBounds().width/2.0f;
                _pageIndex += (this.isReverseDirection())?-1:1;
            }
        }
        if (_pageIndex == BaseKit.NotFound) {
            range = new Range(-1,0);
        } else {
            long _location = mBook.queryLocationWithPointAtPage(point, _pageIndex);
            if (_location == BaseKit.NotFound) {
                range = new Range(-1,0);
            } else {
                range = this.getWordRangeForLocation(_location, true, _pageIndex);
            }
        }
        return range;
    }

    /**
     * When the exact location yields no word and checkNearLocation is set, location-1 is tried
     * before location+1, so the preceding word wins when both exist. Any remaining failure gives
     * (-1, 0), which setSelectionRange ignores because its length is 0.
     */
    protected Range getWordRangeForLocation(long location, boolean checkNearLocation, int pageIndex) {
        Range range = mBook.getWordRangeForLocation(location, pageIndex);
        if (range.length <= 0) {
            if (checkNearLocation) {
                range = mBook.getWordRangeForLocation(location-1, pageIndex);
                if (range.length > 0) {
                    return range;
                }
                range = mBook.getWordRangeForLocation(location+1, pageIndex);
                if (range.length > 0) {
                    return range;
                }
            }
            range = new Range(-1, 0);
        }
        return range;
    }

    /**
     * Tests the touch, in the touched page view's coordinates, against the selection rectangles of
     * that page; callers in the touch path have already made sure a page view is found.
     */
    protected boolean isTouchInSelectionRange(MotionEvent touch) {
        PapyrusPageView pageView = this.getPageViewFromTouch(touch);
        Point point = BKView.getLocationInView(touch, pageView);
        ArrayList<Rect> rects = mBook.queryRectsForRange(mSelectionRange, pageView.getIndex());
        for (Rect rect : BKArrayList.safeArray(rects)) {
            if (rect.contains(point)) {
                return true;
            }
        }
        return false;
    }

    protected boolean isTouchInHighlights(MotionEvent touch) {
        ArrayList<PapyrusHighlight> marks = this.queryHighlightsWithTouch(touch);
        return (marks!=null)&&(marks.size()>0);
    }

    /**
     * Null when the touch is not over text; otherwise the book's highlights containing that text
     * location, of which didEndTouch uses the first.
     */
    protected ArrayList<PapyrusHighlight> queryHighlightsWithTouch(MotionEvent touch) {
        PapyrusPageView pageView = this.getPageViewFromTouch(touch);
        Point point = BKView.getLocationInView(touch, pageView);
        ArrayList<PapyrusHighlight> marks = null;
        long location = mBook.queryLocationWithPointAtPage(point, pageView.getIndex());
        if (location != BaseKit.NotFound) {
            marks = mBook.getHighlightsThatContainLocation(location);
        }
        return marks;
    }

    /**
     * Returns the style at the touch that defines the given property, or null; didBeginTouch and
     * didEndTouch compare these to detect a completed link press.
     */
    protected String queryStyleForPropertyWithTouch(String property, MotionEvent touch) {
        PapyrusPageView pageView = this.getPageViewFromTouch(touch);
        Point point = BKView.getLocationInView(touch, pageView);
        return mBook.getStyleForPropertyAtPage(property, point, pageView.getIndex());
    }

    /**
     * Returns an all-zero rectangle when the touch is not over text; the result anchors the action
     * dispatcher.
     */
    protected Rect queryRectWithTouch(MotionEvent touch) {
        Rect rect;
        PapyrusPageView pageView = this.getPageViewFromTouch(touch);
        Point point = BKView.getLocationInView(touch, pageView);
        long location = mBook.queryLocationWithPointAtPage(point, pageView.getIndex());
        if (location == BaseKit.NotFound) {
            rect = new Rect(0,0,0,0);
        } else {
            rect = mBook.queryRectForLocation(location, pageView.getIndex());
        }
        return rect;
    }

    /**
     * Asserts no glass exists; paired with dismissMagnifyingGlass in beginSelectionAtPoint and
     * endSelection.
     */
    protected void presentMagnifyingGlass() {
        assert(mMagnifyingGlassView==null);
        mMagnifyingGlassView = new PapyrusMagnifyingGlassView(this.getContext(), this);
        this.addView(mMagnifyingGlassView);
    }

    protected void dismissMagnifyingGlass() {
        assert(mMagnifyingGlassView!=null);
        mMagnifyingGlassView.removeFromSuperview();
        mMagnifyingGlassView = null;
    }

    /**
     * Finds the text rectangle at the grip or touch location on the spread's first page and leaves
     * the glass unchanged if it is all zero. Vertical writing centres the view on the rectangle's
     * mid-x, anchors at its left edge and scales by 22/width; horizontal centres on mid-y, anchors
     * at the bottom and scales by 22/height, so an 11 px line magnifies 2x.
     */
    protected void updateMagnifyingGlass() {
        assert(mMagnifyingGlassView!=null);
        int _pageIndex;
        _pageIndex = mCurrentPage+mFirstPage;
        Point point = new Point(mSelectionPoint.x, mSelectionPoint.y);
        Point viewPoint = new Point(0, 0);
        if (this.isTwoSided()) {
            _pageIndex -= _pageIndex%2;
            _pageIndex += (this.isReverseDirection())?1:0;
        }
        long location = this.getGripLocationAtPoint(point, _pageIndex);
        Rect rect = mBook.queryRectForLocation(location, _pageIndex);
        if (rect.equals(new Rect(0,0,0,0))) {
            return;
        }
        PapyrusMagnifyingGlassView.PapyrusMagnifyingGlassShape shape;
        float factor;
        if (mBook.pageAtIndexUsesVerticalWritingAtLocation(_pageIndex, location)) {
            viewPoint.x = rect.getMidX();
            viewPoint.y = point.y;
            point.x = rect.getMinX();
            point.y = point.y;
            shape = PapyrusMagnifyingGlassView.PapyrusMagnifyingGlassShape.VERTICAL_RECT;
            factor = (22.0f/rect.width);
        } else {
            viewPoint.x = point.x;
            viewPoint.y = rect.getMidY();
            point.x = point.x;
            point.y = rect.getMaxY();
            shape = PapyrusMagnifyingGlassView.PapyrusMagnifyingGlassShape.HORIZONTAL_RECT;
            factor = (22.0f/rect.height);
        }
        // Points are shifted back into the right half when the stored selection point lies there.
        if (this.isTwoSided()) {
            if (mSelectionPoint.x > this.getBounds().width/2.0f) {
                viewPoint.x += this.getBounds().width/2.0f;
                point.x += this.getBounds().width/2.0f;
            }
        }
        // Undoes the 0.2 dimming from trySelectionPageTurn; alpha 0 and alpha 1 are left as they
        // are.
        if (mMagnifyingGlassView.getAlpha() > 0 && mMagnifyingGlassView.getAlpha() < 1) {
            mMagnifyingGlassView.setAlpha(1.0f);
        }
        mMagnifyingGlassView.updateWithViewPoint(viewPoint, point, factor, shape);
    }

    /**
     * While a grip is dragged the glass follows the range's start or end; otherwise it follows the
     * text under the point.
     */
    protected long getGripLocationAtPoint(Point point, int pageIndex) {
        return (mSelectAction==PapyrusBookViewSelectAction.ADJUSTING_BEGIN)?mSelectionRange.location:((mSelectAction==PapyrusBookViewSelectAction.ADJUSTING_END)?mSelectionRange.getMax():mBook.queryLocationWithPointAtPage(point, pageIndex));
    }

    /**
     * Gives the pressed style its active-color, or "#ddd" when it has none, as its highlight-color
     * and redraws the page. didBeginTouch saves the original colour first, so
     * clearHighlightForLinkInPageView can undo this.
     */
    protected void highlightLinkInPageView(PapyrusPageView pageView) {
        String color = mBook.getValueForProperty("active-color", mClickedStyle);
        if (color == null) {
            color = "#ddd";
        }
        mBook.setValueForProperty(color, "highlight-color", mClickedStyle);
        pageView.redrawContent();
    }

    /**
     * Restores the saved colour or removes the property, then clears mClickedStyle, which ends the
     * link-press state.
     */
    protected void clearHighlightForLinkInPageView(PapyrusPageView pageView) {
        if (mClickedHighlightColor != null) {
            mBook.setValueForProperty(mClickedHighlightColor, "highlight-color", mClickedStyle);
            mClickedHighlightColor = null;
        } else {
            mBook.removeProperty("highlight-color", mClickedStyle);
        }
        mClickedStyle = null;
        pageView.redrawContent();
    }

    /**
     * Looks up a public no-argument page-view method by name and calls it on loaded pages: first
     * backwards from the current page, then forwards after it, stopping each way at the first
     * index with no page view. With page 5 current and pages 3 to 8 loaded, it calls 5, 4, 3, then
     * 6, 7, 8. Any exception, such as a missing method, silently stops the remaining calls.
     */
    protected void performMethodForAllPageViews(String methodName) {
        try {
            PapyrusPageView pageView;
            Method method = PapyrusPageView.class.getMethod(methodName);
            for (int index = mCurrentPage+1;(index>0);index--) {
                pageView = this.getPageViewAtIndex(index-1);
                if (pageView == null) {
                    break;
                }
                method.invoke(pageView);
            }
            for (int index = mCurrentPage+1;(index<this.getNumberOfPages());index++) {
                pageView = this.getPageViewAtIndex(index);
                if (pageView == null) {
                    break;
                }
                method.invoke(pageView);
            }
        } catch (Exception exception) {
            // Ignore
        }
    }

    /**
     * "action" fires the style's action value with the touched page and style as parameters;
     * "link" fires a "link" action whose data map holds the style's link under "url". Both anchor
     * the dispatcher at the text rectangle under the touch, and any other property does nothing.
     */
    protected void performActionForProperty(String property, String style, MotionEvent touch) {
        if (property.equals("action")) {
            PapyrusPageView pageView = this.getPageViewFromTouch(touch);
            String name = mBook.getValueForProperty("action", style);
            PapyrusPage page = new PapyrusPage(mBook, pageView.getIndex());
            PapyrusPageActionParams params = new PapyrusPageActionParams(page, style);
            PapyrusActionDispatcher dispatcher = new PapyrusActionDispatcher();
            dispatcher.setView(pageView);
            dispatcher.setRect(this.queryRectWithTouch(touch));
            this.didFireAction(name, dispatcher, params);
        } else if (property.equals("link")) {
            String url;
            PapyrusPageView pageView = this.getPageViewFromTouch(touch);
            url = mBook.getValueForProperty("link", style);
            final String finalUrl = url;
            // An anonymous HashMap subclass fills in the single "url" entry from the captured
            // final copy.
            HashMap<String, Object> dataDict = new HashMap<String, Object>() {{
                put("url", finalUrl);
            }};
            PapyrusDataActionParams params = new PapyrusDataActionParams(dataDict);
            PapyrusActionDispatcher dispatcher = new PapyrusActionDispatcher();
            dispatcher.setView(pageView);
            dispatcher.setRect(this.queryRectWithTouch(touch));
            this.didFireAction("link", dispatcher, params);
        }
    }

    /**
     * Single path for book-originated actions; with no delegate the action is dropped.
     */
    protected void didFireAction(String name, PapyrusActionDispatcher dispatcher, PapyrusActionParams params) {
        if (this.getDelegate() != null) {
            this.getDelegate().bookViewDidFireAction(this, name, dispatcher, params);
        }
    }

    /**
     * Fires only when the button defines "action". Every entry of its "params" map is copied into
     * the parameters and cast to String, so a non-string value throws ClassCastException. The
     * anchor rectangle is converted from the button's parent into page-view coordinates.
     */
    protected void didPressButtonInPageView(PapyrusButton button, PapyrusObject target, PapyrusPageView pageView) {
        String name = button.valueForProperty("action", null);
        if (name != null) {
            PapyrusActionParams params = new PapyrusObjectActionParams(button.getObject());
            HashMap<String, Object> paramsDict = params.paramsForProperty("params");
            for (String key : paramsDict.keySet()) {
                params.setValueForProperty(key, (String)paramsDict.get(key));
            }
            PapyrusActionDispatcher dispatcher = new PapyrusActionDispatcher();
            dispatcher.setView(pageView);
            dispatcher.setRect(BKView.convertRect(button.getFrame(), (View)button.getParent(), pageView));
            this.didFireAction(name, dispatcher, params);
        }
    }

    /**
     * Same action path as a button, but the book's input mark for the check box and its targets is
     * updated whether or not an action fired.
     */
    protected void didPressCheckBoxInPageView(PapyrusCheckBox checkBox, ArrayList<PapyrusObject> targets, PapyrusPageView pageView) {
        String name = checkBox.valueForProperty("action", null);
        if (name != null) {
            PapyrusActionParams params = new PapyrusObjectActionParams(checkBox.getObject());
            HashMap<String, Object> paramsDict = params.paramsForProperty("params");
            for (String key : paramsDict.keySet()) {
                params.setValueForProperty(key, (String)paramsDict.get(key));
            }
            PapyrusActionDispatcher dispatcher = new PapyrusActionDispatcher();
            dispatcher.setView(pageView);
            dispatcher.setRect(BKView.convertRect(checkBox.getFrame(), (View)checkBox.getParent(), pageView));
            this.didFireAction(name, dispatcher, params);
        }
        mBook.updateInputMarkForObject(checkBox.getObject(), targets);
    }

    /**
     * Wraps the single target in a one-element list to match the book's input mark update.
     */
    protected void didChangeStateForControlInPageView(PapyrusInputControl control, PapyrusObject target, PapyrusPageView pageView) {
        mBook.updateInputMarkForObject(control.getObject(), BKArrayList.getArrayWithObjects(new PapyrusObject[] { target }));
    }

    /**
     * Builds an unsaved highlight for the range using the most recent colour, the preview text,
     * any note text overlapping the range, the current time and source "local"; callers add it to
     * the book.
     */
    protected PapyrusHighlight getHighlightForSelectionRange(Range range) {
        PapyrusHighlight mark = new PapyrusHighlight();
        int colorIndex = mBook.getRecentHighlightColorIndex();
        String previewText = mBook.getPreviewTextForRange(range);
        String noteText = mBook.getNoteTextIntersectWithRange(range);
        mark.setLocation(range.location);
        mark.setLength(range.length);
        mark.setVolume(mBook.getVolume());
        mark.setMarkedTime(new Date());
        mark.setColorIndex(colorIndex);
        mark.setNoteText(noteText);
        mark.setPreviewText(previewText);
        mark.setSource("local");
        return mark;
    }

    /**
     * Trims the text and cuts anything over 400 characters to 400 plus "...", so 450 characters
     * become 403. The localized template with a note takes text, author, title and note; without a
     * note it takes the first three, and the inline strings are the fallback templates.
     */
    protected String getShareTextForBookText(String bookText, String noteText) {
        String text = bookText.trim();
        if (text.length() > 400) {
            text = String.format("%s...", text.substring(0, 400));
        }
        if (noteText!=null && noteText.length()>0) {
            String string = BKResources.getLocalizedString(R.string.msg_share_001, "“%s”\n\n- %s,『%s』에서\n\n%s");
            text = String.format(string, text, mBook.getAuthor(), mBook.getTitle(), noteText);
        } else {
            String string = BKResources.getLocalizedString(R.string.msg_share_002, "“%s”\n\n- %s,『%s』에서");
            text = String.format(string, text, mBook.getAuthor(), mBook.getTitle());
        }
        return text;
    }

    /**
     * Refuses a touch the delegate vetoes, any touch while frozen, and touches inside a footnote
     * view, leaving those to the superclass.
     */
    protected boolean shouldReceiveTouch(MotionEvent touch) {
        if (this.getDelegate() != null) {
            if (!this.getDelegate().bookViewShouldReceiveTouch(this, touch)) {
                return false;
            }
        }
        if (this.isFrozen()) {
            return false;
        }
        if (this.getFootnoteViewFromTouch(touch) != null) {
            return false;
        }
        return true;
    }

    /**
     * Gesture recognizers skip touches that an object view under the finger wants for its own
     * recognizers, then apply the same rules as direct touches.
     */
    @Override
    public boolean gestureRecognizerShouldReceiveTouch(GestureRecognizer gestureRecognizer, MotionEvent touch) {
        PapyrusObjectView objectView = this.getObjectViewFromTouch(touch);
        if (objectView != null) {
            if (objectView.gestureRecognizerShouldReceiveTouch(gestureRecognizer, touch)) {
                return false;
            }
        }
        return this.shouldReceiveTouch(touch);
    }

    /**
     * Returns a local page index; in two-sided mode a touch in the right half picks the spread's
     * other page, whose side depends on reading direction.
     */
    protected PapyrusPageView getPageViewFromTouch(MotionEvent touch) {
        Point point = BKView.getLocationInView(touch, this);
        int pageIndex = mCurrentPage;
        if (this.isTwoSided()) {
            pageIndex -= pageIndex%2;
            pageIndex += (this.isReverseDirection())?1:0;
            if (point.x > this.getBounds().width/2.0f) {
                pageIndex += (this.isReverseDirection())?-1:1;
            }
        }
        return this.getPageViewAtIndex(pageIndex);
    }

    /**
     * Climbs from the hit view towards this view and returns the first object view found, or null.
     */
    protected PapyrusObjectView getObjectViewFromTouch(MotionEvent touch) {
        PapyrusObjectView objectView = null;
        for (View view=BKView.getViewForTouchEvent(touch);(view!=null&&view!=this);view=(View)view.getParent()) {
            if (view instanceof PapyrusObjectView) {
                objectView = (PapyrusObjectView)view;
                break;
            }
        }
        return objectView;
    }

    /**
     * Same climb as getObjectViewFromTouch, looking for a footnote view.
     */
    protected PapyrusFootnoteView getFootnoteViewFromTouch(MotionEvent touch) {
        PapyrusFootnoteView footnoteView = null;
        for (View view=BKView.getViewForTouchEvent(touch);view!=null&&view!=this;view=(View)view.getParent()) {
            if (view instanceof PapyrusFootnoteView) {
                footnoteView = (PapyrusFootnoteView)view;
                break;
            }
        }
        return footnoteView;
    }

    /**
     * The edge zone that triggers a page turn during selection is as wide as the page's bottom
     * margin (vertical) or right margin (horizontal).
     */
    protected float getPageTurnThresholdForSelection(boolean vertical) {
        return vertical?mBook.getPageMargin().bottom:mBook.getPageMargin().right;
    }

    /**
     * Claims the touch, returning true, when it grabs a selection grip, lands on an action or link
     * style, lands on a highlight, or occurs while a selection is visible. Each claim disables the
     * gesture recognizers so the page does not turn; returning false lets the superclass handle
     * it.
     */
    protected boolean didBeginTouch(MotionEvent touch, Point point, PapyrusPageView pageView) {
        if (this.canAdjustSelectionAtPoint(point) == true) {
            this.beginSelectionAtPoint(point);
            this.disableGestureRecognizer();
        } else {
            if (this.hasVisibleSelection() == false) {
                // "action" is checked before "link", so a style defining both is treated as an
                // action press.
                for (String property : new String[] { "action", "link" }) {
                    mClickedStyle = this.queryStyleForPropertyWithTouch(property, touch);
                    if (mClickedStyle != null) {
                        mClickedHighlightColor = mBook.getValueForProperty("highlight-color", mClickedStyle);
                        this.highlightLinkInPageView(pageView);
                        this.disableGestureRecognizer();
                        return true;
                    }
                }
                if (this.isTouchInHighlights(touch)) {
                    this.disableGestureRecognizer();
                    mTouchingHighlight = true;
                    return true;
                }
                return false;
            }
            // With a visible selection the touch is still claimed, so didEndTouch can decide
            // whether to clear it.
            this.disableGestureRecognizer();
        }
        return true;
    }

    /**
     * Moves matter only during a drag; otherwise the superclass gets them for page turning.
     */
    protected boolean didMoveTouch(MotionEvent touch, Point point, PapyrusPageView pageView) {
        if (this.isSelecting() == true) {
            this.updateSelectionAtPoint(point);
            return true;
        }
        return false;
    }

    /**
     * Branches run in priority order and each re-enables the recognizers disabled at touch-down. A
     * drag ends; a tap outside a visible selection clears it; a menu without visible selection
     * closes; a link press fires only if released on the same style; a highlight tap selects the
     * first highlight under the finger, opens the menu and informs the delegate.
     */
    protected boolean didEndTouch(MotionEvent touch, Point point, PapyrusPageView pageView) {
        if (this.isSelecting() == true) {
            this.endSelection();
            this.enableGestureRecognizer();
            return true;
        }
        if (this.hasVisibleSelection() == true) {
            if (this.isTouchInSelectionRange(touch) == false) {
                if (mSelectionMenu != null) {
                    this.dismissSelectionMenu();
                }
                this.clearSelection();
                mCurrentHighlight = null;
            }
            this.enableGestureRecognizer();
            return true;
        }
        if (mSelectionMenu != null) {
            this.dismissSelectionMenu();
            this.clearSelection();
            this.enableGestureRecognizer();
            mCurrentHighlight = null;
            return true;
        }
        if (mClickedStyle != null) {
            String[] properties = new String[] { "action", "link" };
            for (String property : properties) {
                String style = this.queryStyleForPropertyWithTouch(property, touch);
                // Comparing with the style from touch-down means a finger that slides off the link
                // cancels the action but still clears the pressed look below.
                if (style != null && style.equals(mClickedStyle)) {
                    this.performActionForProperty(property, style, touch);
                }
            }
            this.clearHighlightForLinkInPageView(pageView);
            this.enableGestureRecognizer();
            return true;
        }
        if (mTouchingHighlight == true) {
            ArrayList<PapyrusHighlight> marks = this.queryHighlightsWithTouch(touch);
            if (marks != null) {
                if (marks.size() > 0) {
                    mCurrentHighlight = marks.get(0);
                    this.setSelectionRange(mCurrentHighlight.getRange());
                    this.presentSelectionMenu();
                    if (this.getDelegate() != null) {
                        this.getDelegate().bookViewDidClickHighlight(this, mCurrentHighlight);
                    }
                }
            }
            this.enableGestureRecognizer();
            mTouchingHighlight = false;
            return true;
        }
        return false;
    }

    /**
     * Follows didEndTouch's order but never fires actions or opens highlights, and keeps a visible
     * selection instead of clearing it.
     */
    protected boolean didCancelTouch(MotionEvent touch, Point point, PapyrusPageView pageView) {
        if (this.isSelecting() == true) {
            this.endSelection();
            this.enableGestureRecognizer();
            return true;
        }
        if (this.hasVisibleSelection() == true) {
            this.enableGestureRecognizer();
            return true;
        }
        if (mSelectionMenu != null) {
            this.dismissSelectionMenu();
            this.clearSelection();
            this.enableGestureRecognizer();
            mCurrentHighlight = null;
            return true;
        }
        if (mClickedStyle != null) {
            this.clearHighlightForLinkInPageView(pageView);
            this.enableGestureRecognizer();
            return true;
        }
        if (mTouchingHighlight == true) {
            this.enableGestureRecognizer();
            mTouchingHighlight = false;
            return true;
        }
        return false;
    }

    /**
     * Taps inside the bookmark area go to the delegate; all other taps take the superclass path.
     */
    @Override
    public void didTapWithGestureRecognizer(GestureRecognizer gestureRecognizer) {
        Point point = gestureRecognizer.getLocationInView(this);
        if (mBookmarkArea.contains(point)) {
            if (this.getDelegate() != null) {
                this.getDelegate().bookViewDidClickBookmarkView(this);
            }
        } else {
            super.didTapWithGestureRecognizer(gestureRecognizer);
        }
    }

    /**
     * Acts only on the gesture's begin state and when no drag is running; recognizers are disabled
     * only if a word was actually found.
     */
    public void didLongPressWithGestureRecognizer(GestureRecognizer gestureRecognizer) {
        GestureRecognizer.State state = gestureRecognizer.getState();
        if (state == GestureRecognizer.State.Begin && this.isSelecting() == false) {
            Point point = gestureRecognizer.getLocationInView(this);
            if (this.beginSelectionAtPoint(point)) {
                this.disableGestureRecognizer();
            }
        }
    }

    /**
     * The superclass receives the touch when no page view is under it, the touch is refused, or
     * the handler declines; the other three touch methods follow the same rule.
     */
    @Override
    public void touchesBegan(MotionEvent touch) {
        Point point = BKView.getLocationInView(touch, this);
        PapyrusPageView pageView = this.getPageViewFromTouch(touch);
        if (pageView == null || this.shouldReceiveTouch(touch) == false || this.didBeginTouch(touch, point, pageView) == false) {
            super.touchesBegan(touch);
        }
    }

    @Override
    public void touchesMoved(MotionEvent touch) {
        Point point = BKView.getLocationInView(touch, this);
        PapyrusPageView pageView = this.getPageViewFromTouch(touch);
        if (pageView == null || this.shouldReceiveTouch(touch) == false || this.didMoveTouch(touch, point, pageView) == false) {
            super.touchesMoved(touch);
        }
    }

    @Override
    public void touchesEnded(MotionEvent touch) {
        Point point = BKView.getLocationInView(touch, this);
        PapyrusPageView pageView = this.getPageViewFromTouch(touch);
        if (pageView == null || this.shouldReceiveTouch(touch) == false || this.didEndTouch(touch, point, pageView) == false) {
            super.touchesEnded(touch);
        }
    }

    @Override
    public void touchesCancelled(MotionEvent touch) {
        Point point = BKView.getLocationInView(touch, this);
        PapyrusPageView pageView = this.getPageViewFromTouch(touch);
        if (pageView == null || this.shouldReceiveTouch(touch) == false || this.didCancelTouch(touch, point, pageView) == false) {
            super.touchesCancelled(touch);
        }
    }

    /**
     * The delegate gets the first chance to supply an object view; the page view's stock view is
     * the fallback.
     */
    @Override
    public PapyrusObjectView pageViewCreateViewForObject(PapyrusPageView pageView, PapyrusObject object, PapyrusObjectHelper helper) {
        PapyrusObjectView objectView = null;
        if (getDelegate() != null) {
            objectView = this.getDelegate().bookViewCreateViewForObject(this, object, helper);
        }
        if (objectView == null) {
            objectView = pageView.createViewForStockObject(object, this, helper);
        }
        return objectView;
    }

    @Override
    public void pageViewDidPressButton(PapyrusPageView pageView, PapyrusButton button, PapyrusObject target) {
        this.didPressButtonInPageView(button, target, pageView);
    }

    @Override
    public void pageViewDidPressCheckBox(PapyrusPageView pageView, PapyrusCheckBox checkBox, ArrayList<PapyrusObject> targets) {
        this.didPressCheckBoxInPageView(checkBox, targets, pageView);
    }

    @Override
    public void pageViewDidChangeStateForControl(PapyrusPageView pageView, PapyrusInputControl control, PapyrusObject target) {
        this.didChangeStateForControlInPageView(control, target, pageView);
    }

    @Override
    public void pageViewDidPressMemoButton(PapyrusPageView pageView, View memoButton, PapyrusHighlight highlight) {
        if (getDelegate() != null) {
            this.getDelegate().bookViewDidRequestToPresentMemoViewWithHighlight(this, highlight);
        }
    }

    /**
     * With no delegate, page views see zero extra selection ranges.
     */
    @Override
    public int getNumberOfSelectionRangesInPageView(PapyrusPageView pageView) {
        return (getDelegate() != null)?this.getDelegate().getNumberOfSelectionRangesInBookView(this):0;
    }

    /**
     * With no delegate an empty Range is returned.
     */
    @Override
    public Range pageViewGetSelectionRangeAtIndex(PapyrusPageView pageView, int index) {
        return (getDelegate() != null)?this.getDelegate().bookViewGetSelectionRangeAtIndex(this, index):new Range();
    }

    /**
     * Returns the live set, or null when nothing has ever been hidden.
     */
    @Override
    public Set<String> getIdentifiersForHiddenSectionsInPageView(PapyrusPageView page) {
        return mHiddenSectionIdentifiers;
    }

    @Override
    public BKViewController getRootViewControllerForObjectView(PapyrusObjectView objectView) {
        return BKViewController.getRootViewController();
    }

    @Override
    public PapyrusResourceLoader getResourceLoaderForObjectView(PapyrusObjectView objectView) {
        return mBook.getResourceLoader();
    }

    @Override
    public PapyrusInputHandler getInputHandlerForObjectView(PapyrusObjectView objectView) {
        return this.getInputHandler();
    }

    @Override
    public boolean objectViewIsInLandscape(PapyrusObjectView objectView) {
        return mBook.isLandscape();
    }

    /**
     * Returns null, supplying no extra environment values to object views.
     */
    @Override
    public HashMap<String, String> getEnvironmentForObjectView(PapyrusObjectView objectView) {
        return null;
    }

    /**
     * Returns null, so nested object views get no custom view from this class.
     */
    @Override
    public PapyrusObjectView objectViewCreateViewForObject(PapyrusObjectView objectView, PapyrusObject object, PapyrusObjectHelper helper) {
        return null;
    }

    @Override
    public int getCurrentPageForObjectView(PapyrusObjectView objectView) {
        return this.getCurrentPage();
    }

    /**
     * Forwards the operation to the delegate.
     */
    @Override
    public void objectViewAddOperation(PapyrusObjectView objectView, Runnable runnable) {
        this.getDelegate().bookViewAddOperation(this, runnable);
    }

    @Override
    public void objectViewLoadSectionForIdentifier(PapyrusObjectView objectView, String identifier, PapyrusSbmlScrollView targetView) {
        targetView.loadSectionForIdentifier(identifier, mBook);
    }

    @Override
    public PapyrusObjectView objectViewGetObjectViewForIdentifier(PapyrusObjectView objectView, String identifier) {
        return this.getObjectViewForIdentifier(identifier);
    }

    @Override
    public ArrayList<PapyrusObjectView> objectViewGetObjectViewsForGroup(PapyrusObjectView objectView, String groupName) {
        return this.getObjectViewsForGroup(groupName);
    }

    @Override
    public ArrayList<PapyrusObjectView> objectViewGetObjectViewsForOwner(PapyrusObjectView objectView, String groupName) {
        return this.getObjectViewsForOwner(groupName);
    }

    @Override
    public PapyrusInputMark objectViewGetInputMarkForIdentifier(PapyrusObjectView objectView, String identifier) {
        return mBook.getInputMarkForIdentifier(identifier);
    }

    @Override
    public PapyrusInputMark objectViewGetInputMarkForObject(PapyrusObjectView objectView, PapyrusObject object) {
        return mBook.getInputMarkForObject(object);
    }

    @Override
    public void objectViewShowSectionForIdentifier(PapyrusObjectView objectView, String identifier) {
        this.showSectionForIdentifier(identifier);
    }

    @Override
    public void objectViewHideSectionForIdentifier(PapyrusObjectView objectView, String identifier) {
        this.hideSectionForIdentifier(identifier);
    }

    @Override
    public void objectViewDidFireAction(PapyrusObjectView objectView, String action, PapyrusActionParams params) {
        // The object view's owner is cast to a page view, which serves as the dispatch view; the
        // anchor is the object view's frame.
        PapyrusPageView pageView = (PapyrusPageView)objectView.getOwner();
        PapyrusActionDispatcher dispatcher = new PapyrusActionDispatcher();
        dispatcher.setView(pageView);
        dispatcher.setRect(objectView.getFrame());
        if (this.getDelegate() != null) {
            this.getDelegate().bookViewDidFireAction(this, action, dispatcher, params);
        }
    }

    @Override
    public void objectViewDidRequestToPerformScript(PapyrusObjectView objectView, String script, String formIdentifier) {
    }

    @Override
    public void objectViewDidPressButton(PapyrusObjectView objectView, PapyrusButton button, PapyrusObject target) {
        PapyrusPageView pageView = (PapyrusPageView)objectView.getOwner();
        this.didPressButtonInPageView(button, target, pageView);
    }

    @Override
    public void objectViewDidPressCheckBox(PapyrusObjectView objectView, PapyrusCheckBox checkBox, ArrayList<PapyrusObject> targets) {
        PapyrusPageView pageView = (PapyrusPageView)objectView.getOwner();
        this.didPressCheckBoxInPageView(checkBox, targets, pageView);
    }

    @Override
    public void objectViewDidChangeStateForControl(PapyrusObjectView objectView, PapyrusInputControl control, PapyrusObject target) {
        PapyrusPageView pageView = (PapyrusPageView)objectView.getOwner();
        this.didChangeStateForControlInPageView(control, target, pageView);
    }

    /**
     * Ignores the property and reports the side modifier of the page view most recently
     * configured.
     */
    @Override
    public String objectViewGetModifierForProperty(PapyrusObjectView objectView, String property) {
        return mBook.getSideModifierForPageAtIndex(mLoadingPageView.getIndex());
    }

    @Override
    public void objectViewDidTapWithGestureRecognizer(PapyrusObjectView objectView, GestureRecognizer gestureRecognizer) {
        this.didTapWithGestureRecognizer(gestureRecognizer);
    }

    @Override
    public void objectViewDidPinchWithGestureRecognizer(PapyrusObjectView objectView, GestureRecognizer gestureRecognizer) {
    }

    /**
     * Scrolling inside an object view suspends page turns; a frozen view already has them off and
     * is left alone.
     */
    @Override
    public void objectViewWillBeginScrolling(PapyrusObjectView objectView) {
        if (!mFrozen) {
            this.setTurnEnabled(false);
        }
    }

    /**
     * Restores page turns after scrolling unless the view is frozen.
     */
    @Override
    public void objectViewDidEndScrolling(PapyrusObjectView objectView) {
        if (!mFrozen) {
            this.setTurnEnabled(true);
        }
    }

    @Override
    public ViewGroup getFullscreenViewForObjectView(PapyrusObjectView objectView) {
        return (this.getDelegate() != null)?this.getDelegate().getFullscreenViewForBookView(this):null;
    }

    /**
     * Only one object may be maximized at a time.
     */
    @Override
    public boolean objectViewCanMaximizeContent(PapyrusObjectView objectView) {
        return (mObjectMaximized==false);
    }

    /**
     * The delegate is told before the flag is set.
     */
    @Override
    public void objectViewWillMaximizeContent(PapyrusObjectView objectView) {
        if (this.getDelegate() != null) {
            this.getDelegate().bookViewObjectViewWillMaximizeContent(this, objectView);
        }
        mObjectMaximized = true;
    }

    /**
     * The delegate is told before the flag is cleared.
     */
    @Override
    public void objectViewDidRestoreContent(PapyrusObjectView objectView) {
        if (this.getDelegate() != null) {
            this.getDelegate().bookViewObjectViewDidRestoreContent(this, objectView);
        }
        mObjectMaximized = false;
    }

    @Override
    public void objectViewDidRequestToSaveState(PapyrusObjectView objectView) {
    }

    @Override
    public void objectViewDidRequestToRestoreState(PapyrusObjectView objectView) {
    }

    @Override
    public void objectViewDidRequestToBringToTopmost(PapyrusObjectView objectView) {
    }

    @Override
    public void objectViewDidRequestToFreezeWithMessage(PapyrusObjectView objectView, String message) {
    }

    @Override
    public void objectViewDidRequestToUnfreeze(PapyrusObjectView objectView) {
    }

    @Override
    public ArrayList<PapyrusObject> inputHandlerGetObjectsForGroup(PapyrusInputHandler inputHandler, String groupName) {
        return this.getObjectsForGroup(groupName);
    }

    @Override
    public ArrayList<PapyrusObject> inputHandlerGetObjectsForPair(PapyrusInputHandler inputHandler, String pairName) {
        return this.getObjectsForPair(pairName);
    }

    @Override
    public void inputHandlerDidAnswerForObjects(PapyrusInputHandler inputHandler, ArrayList<PapyrusObject> objects, boolean correctAnswer) {
    }

    @Override
    public void inputHandlerDidPairForObjects(PapyrusInputHandler inputHandler, ArrayList<PapyrusObject> objects) {
    }

    @Override
    public void inputHandlerDidFailToPairForObjects(PapyrusInputHandler inputHandler, ArrayList<PapyrusObject> objects) {
    }

    /**
     * Creates a highlight from the selection, replaces any overlapping highlights, notifies and
     * redraws. It then closes the menu, clears the selection and reopens the menu. Because the
     * range is now empty while mCurrentHighlight is kept, the new menu shows highlight mode with
     * the colour menu; the close must come before the reopen because of presentSelectionMenu's
     * assertion.
     */
    @Override
    public void selectionMenuDidPressHighlightButton(PapyrusSelectionMenu selectionMenu, BKButton highlightButton) {
        mCurrentHighlight = this.getHighlightForSelectionRange(mSelectionRange);
        mBook.removeHighlightsIntersectWithRange(mSelectionRange);
        mBook.addMark(mCurrentHighlight);
        if (this.getDelegate() != null) {
            this.getDelegate().bookViewDidAddHighlight(this, mCurrentHighlight);
        }
        this.redrawHighlights();
        this.dismissSelectionMenu();
        this.clearSelection();
        this.presentSelectionMenu();
    }

    /**
     * A new highlight is made when there is none yet or text is still selected; an empty note
     * marks it as highlighted for a memo. The delegate is then asked to show the memo view for the
     * highlight before the selection and current highlight are cleared.
     */
    @Override
    public void selectionMenuDidPressMemoButton(PapyrusSelectionMenu selectionMenu, BKButton memoButton) {
        if (mCurrentHighlight == null || mSelectionRange.length > 0) {
            mCurrentHighlight = this.getHighlightForSelectionRange(mSelectionRange);
            mBook.removeHighlightsIntersectWithRange(mSelectionRange);
            mBook.addMark(mCurrentHighlight);
            this.redrawHighlights();
            if (mCurrentHighlight.getNoteText().length() == 0) {
                mHighlightingForMemo = true;
            }
            if (this.getDelegate() != null) {
                this.getDelegate().bookViewDidAddHighlight(this, mCurrentHighlight);
            }
        }
        if (this.getDelegate() != null) {
            this.getDelegate().bookViewDidRequestToPresentMemoViewWithHighlight(this, mCurrentHighlight);
        }
        this.dismissSelectionMenu();
        this.clearSelection();
        mCurrentHighlight = null;
    }

    /**
     * Falls back to the current highlight's text when no text is selected, and searches with mode
     * "Dictionary".
     */
    @Override
    public void selectionMenuDidPressDictionaryButton(PapyrusSelectionMenu selectionMenu, BKButton dictionaryButton) {
        String selectedText = this.getSelectedText();
        if (selectedText == null) {
            selectedText = mBook.getTextInRange(mCurrentHighlight.getRange());
        }
        if (this.getDelegate() != null) {
            this.getDelegate().bookViewDidSearchText(this, selectedText, "Dictionary");
        }
        this.dismissSelectionMenu();
        this.clearSelection();
    }

    /**
     * Same fallback as the dictionary button, searching with mode "Book".
     */
    @Override
    public void selectionMenuDidPressSearchButton(PapyrusSelectionMenu selectionMenu, BKButton searchButton) {
        String selectedText = this.getSelectedText();
        if (selectedText == null) {
            selectedText = mBook.getTextInRange(mCurrentHighlight.getRange());
        }
        if (this.getDelegate() != null) {
            this.getDelegate().bookViewDidSearchText(this, selectedText, "Book");
        }
        this.dismissSelectionMenu();
        this.clearSelection();
    }

    /**
     * Same text fallback; the delegate receives the text to copy.
     */
    @Override
    public void selectionMenuDidPressCopyButton(PapyrusSelectionMenu selectionMenu, BKButton copyButton) {
        assert(this.hasSelection() || mCurrentHighlight != null);
        String selectedText = this.getSelectedText();
        if (selectedText == null) {
            selectedText = mBook.getTextInRange(mCurrentHighlight.getRange());
        }
        if (this.getDelegate() != null) {
            this.getDelegate().bookViewDidCopyText(this, selectedText);
        }
        this.dismissSelectionMenu();
        this.clearSelection();
    }

    /**
     * Builds share text from the selected or highlighted text plus the highlight's note, when
     * there is a highlight.
     */
    @Override
    public void selectionMenuDidPressShareButton(PapyrusSelectionMenu selectionMenu, BKButton shareButton) {
        assert(this.hasSelection() || mCurrentHighlight != null);
        String selectedText = this.getSelectedText();
        if (selectedText == null) {
            selectedText = mBook.getTextInRange(mCurrentHighlight.getRange());
        }
        String text = this.getShareTextForBookText(selectedText, (mCurrentHighlight!=null)?mCurrentHighlight.getNoteText():null);
        if (this.getDelegate() != null) {
            this.getDelegate().bookViewDidRequestToPresentShareViewWithText(this, text);
        }
        this.dismissSelectionMenu();
        this.clearSelection();
    }

    /**
     * A highlight without a note is removed at once with the usual notifications and redraws. One
     * with a note triggers a localized confirmation prompt numbered 1001, handled in
     * didClickButtonAtIndex; only the menu is closed, and mCurrentHighlight stays set for that
     * handler.
     */
    @Override
    public void selectionMenuDidPressDeleteButton(PapyrusSelectionMenu selectionMenu, BKButton deleteButton) {
        assert(mCurrentHighlight!=null);
        PapyrusHighlight cancelledHighlight = mCurrentHighlight;
        if (mCurrentHighlight.getNoteText().length() == 0) {
            mBook.removeMark(mCurrentHighlight);
            if (this.getDelegate() != null) {
                this.getDelegate().bookViewDidRemoveHighlight(this, cancelledHighlight);
            }
            this.redrawHighlights();
            this.reloadMemoButtons();
            this.dismissSelectionMenu();
            this.clearSelection();
            mCurrentHighlight = null;
        } else {
            String title = BKResources.getLocalizedString(R.string.alert_notify, "알림");
            String message = BKResources.getLocalizedString(R.string.msg_book_001, "밑줄을 삭제하면 메모도 삭제됩니다.");
            String cancelTitle = BKResources.getLocalizedString(R.string.label_cancel, "취소");
            String deleteTitle = BKResources.getLocalizedString(R.string.label_delete, "삭제");
            this.promptMessageWithNumber(1001, title, message, cancelTitle, deleteTitle, null);
            this.dismissSelectionMenu();
        }
    }

    /**
     * Acts only on a real change: updates the colour and source, marks the book's highlights as
     * altered, and records the colour as the most recent so the next new highlight uses it.
     */
    @Override
    public void selectionMenuDidChangeColorAtIndex(PapyrusSelectionMenu selectionMenu, int colorIndex) {
        assert(mCurrentHighlight!=null);
        if (mCurrentHighlight.getColorIndex() != colorIndex) {
            assert(colorIndex < PapyrusHighlight.getAvailableColors().length);
            mCurrentHighlight.setColorIndex(colorIndex);
            mCurrentHighlight.setSource("local");
            mBook.setMarksAltered();
            mBook.setRecentHighlightColorIndex(colorIndex);
            this.redrawHighlights();
            if (this.getDelegate() != null) {
                this.getDelegate().bookViewDidChangeColorOfHighlight(this, mCurrentHighlight);
            }
        }
    }

    /**
     * Entering colour mode hides the text selection.
     */
    @Override
    public void selectionMenuDidEnterColorMode(PapyrusSelectionMenu selectionMenu) {
        this.clearSelection();
    }

    /**
     * Leaving colour mode shows the current highlight's range again as the selection.
     */
    @Override
    public void selectionMenuDidLeaveColorMode(PapyrusSelectionMenu selectionMenu) {
        this.setSelectionRange(mCurrentHighlight.getRange());
    }

    /**
     * Handles the answer to prompt 1001 from the delete button: index 1 removes the kept
     * highlight, redraws and informs the delegate, and other indices leave it. Other prompt
     * numbers go to the superclass.
     */
    @Override
    protected void didClickButtonAtIndex(int buttonIndex, int number) {
        if (number == 1001) {
            if (buttonIndex == 1) {
                PapyrusHighlight cancelledHighlight = mCurrentHighlight;
                mBook.removeMark(mCurrentHighlight);
                this.redrawHighlights();
                this.reloadMemoButtons();
                this.clearSelection();
                mCurrentHighlight = null;
                if (this.getDelegate() != null) {
                    this.getDelegate().bookViewDidRemoveHighlight(this, cancelledHighlight);
                }
            }
        } else {
            super.didClickButtonAtIndex(buttonIndex, number);
        }
    }

    /**
     * Adds nothing to the superclass release.
     */
    @Override
    public void release() {
        super.release();
    }
}
