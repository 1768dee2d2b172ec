/*
 * Renders one page of a PapyrusBook as a stack of child views and forwards what happens on that
 * page to a Delegate. Callers set the book and then the index: setIndex rebuilds the page's object
 * views, then redraws the background, content, selection, highlights and memo buttons, and
 * setTheme repeats those redraws when the theme changes. The PapyrusPageContentView children use
 * this view as their DataSource, and it passes their questions about selection ranges and hidden
 * sections on to the Delegate. Footnotes appear in a panel that slides up from the bottom edge.
 * Static helpers map themes to names, text colors and background drawables.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKBookPageView;
import net.jalsavo.papyrus.basekit.BKButton;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.ImageUtils;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusPageView extends BKBookPageView implements PapyrusPageContentView.DataSource {
    /**
     * Walks up the parent chain starting at the view's parent, so the given view itself is never
     * returned even if it is a PapyrusPageView; returns null when no ancestor matches.
     */
    public static PapyrusPageView getPageViewForDescendant(View view) {
        for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof PapyrusPageView) return (PapyrusPageView) parent;
        }
        return null;
    }

    public static PapyrusPageViewTheme getThemeForName(String name) {
        // Any name other than the six listed, including a different letter case, falls back to
        // WHITE; a null name throws because equals is called on it.
        return name.equals("White")? PapyrusPageViewTheme.WHITE :
            name.equals("Sepia")? PapyrusPageViewTheme.SEPIA :
            name.equals("Gray")? PapyrusPageViewTheme.GRAY :
            name.equals("Paper")? PapyrusPageViewTheme.PAPER :
            name.equals("Night")? PapyrusPageViewTheme.NIGHT :
            name.equals("Comic")? PapyrusPageViewTheme.COMIC :
            PapyrusPageViewTheme.WHITE;
    }

    public static String getNameForTheme(PapyrusPageViewTheme theme) {
        return theme == PapyrusPageViewTheme.WHITE? "White" :
            theme == PapyrusPageViewTheme.SEPIA? "Sepia" :
            theme == PapyrusPageViewTheme.GRAY? "Gray" :
            theme == PapyrusPageViewTheme.NIGHT? "Night" :
            theme == PapyrusPageViewTheme.COMIC? "Comic" :
            "White";
    }

    /**
     * Looks up the text color by theme name in the shared PapyrusThemeData rather than keeping
     * colors in this class.
     */
    public static int getTextColorForTheme(PapyrusPageViewTheme theme) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
        String themeName = getNameForTheme(theme);

        return themeData.getTextColorForTheme(themeName);
    }

    /**
     * PAPER is checked before the theme data is used and returns the tiled page pattern; every
     * other theme gets a flat ColorDrawable built from the theme data's background color.
     */
    public static Drawable getBackgroundColorForTheme(PapyrusPageViewTheme theme) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
        String themeName = getNameForTheme(theme);

        if (theme == PapyrusPageViewTheme.PAPER) {
            return getBackgroundPattern();
        }

        return new ColorDrawable(themeData.getBackgroundColorForTheme(themeName));
    }

    /**
     * Tiling is set only when the resource loads as a BitmapDrawable; any other drawable type is
     * returned unchanged, and so is a null result.
     */
    public static Drawable getBackgroundPattern() {
        Drawable image = ImageUtils.getResourceImageNamed("bookview_page_bg");

        if (image instanceof BitmapDrawable) {
            ((BitmapDrawable)image).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }

        return image;
    }

    /**
     * Callbacks through which the page asks its owner for selection and hidden-section data, lets
     * it build custom object views, and reports button, check box, control and memo presses.
     */
    public interface Delegate {
        public Set<String> getIdentifiersForHiddenSectionsInPageView(PapyrusPageView pageView);

        public int getNumberOfSelectionRangesInPageView(PapyrusPageView pageView);
        public Range pageViewGetSelectionRangeAtIndex(PapyrusPageView pageView, int index);

        public PapyrusObjectView pageViewCreateViewForObject(PapyrusPageView pageView, PapyrusObject object, PapyrusObjectHelper helper);
        public void pageViewDidChangeStateForControl(PapyrusPageView pageView, PapyrusInputControl control, PapyrusObject object);
        public void pageViewDidPressButton(PapyrusPageView pageView, PapyrusButton button, PapyrusObject object);
        public void pageViewDidPressCheckBox(PapyrusPageView pageView, PapyrusCheckBox checkBox, ArrayList<PapyrusObject> relatedObjects);
        public void pageViewDidPressMemoButton(PapyrusPageView pageView, View memoButton, PapyrusHighlight highlight);
    }

    /**
     * May be null; every use checks for null first and then falls back to a default or skips the
     * callback.
     */
    protected Delegate mDelegate;
    private PapyrusBook mBook;
    private int mIndex;

    private PapyrusPageViewTheme mTheme;

    /**
     * Found by walking up the parents in didMoveToSuperview; stays null while the page is not
     * inside a PapyrusBookView.
     */
    protected PapyrusBookView mContainingBookView;

    /**
     * Exists only while the page has highlights. It then draws the non-text content behind the
     * highlight view, while mContentView draws only the text in front.
     */
    protected PapyrusPageContentView mContentBackgroundView;
    protected PapyrusPageContentView mContentView;
    protected PapyrusHighlightView mHighlightView;
    protected PapyrusSelectionView mSelectionView;
    protected PapyrusFootnoteView mFootnoteView;
    /**
     * mMemoButtons and mMemoHighlights are parallel lists: the button at position i opens the
     * highlight at the same position, and reloadMemoButtons clears and refills both together.
     */
    protected ArrayList<BKButton> mMemoButtons;
    protected ArrayList<PapyrusHighlight> mMemoHighlights;

    /**
     * Null until the first setIndex; the loops over it go through BKArrayList.safeArray.
     */
    protected ArrayList<PapyrusObject> mObjects;

    public PapyrusPageView(Context context, String reuseIdentifier) {
        super(context, reuseIdentifier);
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();

        mMemoButtons = new ArrayList<BKButton>();
        mMemoHighlights = new ArrayList<PapyrusHighlight>();

        // 2147483646 marks a page view without an assigned page
        mIndex = BaseKit.NotFound;
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        // The main content view covers the page bounds and grows with it. It starts with content
        // type ALL and is narrowed to TEXT only while mContentBackgroundView exists.
        mContentView = new PapyrusPageContentView(getContext(), getBounds());
        mContentView.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
        mContentView.setBackgroundColor(Color.TRANSPARENT);
        mContentView.setDataSource(this);
        mContentView.setTouchResponder(this);
        mContentView.setContentType(PapyrusPageContentView.PapyrusPageContentType.ALL);
        addView(mContentView);
    }

    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();

        // Memo button positions depend on the content view's bounds and on book queries, so they
        // are rebuilt on each layout, but only once the book reports that it is loaded.
        if (mBook != null && mBook.isLoaded()) {
            reloadMemoButtons();
        }
    }

    @Override
    protected void didMoveToSuperview() {
        // Touch input is handed to the enclosing book view when there is one; with no book view
        // the responder is left as it was.
        mContainingBookView = PapyrusBookView.getBookViewForDescendant(this);

        if (mContainingBookView != null) {
            setTouchResponder(mContainingBookView);
        }
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void setBook(PapyrusBook book) {
        mBook = book;
    }

    public PapyrusBook getBook() {
        return mBook;
    }

    /**
     * Requires a book to have been set. NotFound clears the page without drawing anything, while
     * any other index must be below the book's page count.
     */
    public void setIndex(int index) {
        assert(mBook != null);
        assert(index == BaseKit.NotFound || index < mBook.getNumberOfPages());

        mIndex = index;
        // Order matters: the footnote is cleared and the objects are rebuilt for the new index
        // before any drawing. The leftover background content view is then removed, and the
        // content view is set back to ALL, so that redrawHighlights can create it again only if
        // the new page has highlights.
        setFootnoteIdentifier(null);

        reloadObjects();

        if (mContentBackgroundView != null) {
            mContentBackgroundView.removeFromSuperview();
            mContentBackgroundView = null;
            mContentView.setContentType(PapyrusPageContentView.PapyrusPageContentType.ALL);
        }

        // The content view is pointed at the book and page first, because the redraws and memo
        // layout that follow query mBook for this index.
        if (mIndex != BaseKit.NotFound) {
            mContentView.setBook(mBook);
            mContentView.setIndex(mIndex);

            resetBackground();
            redrawContent();
            redrawSelection();
            redrawHighlights();
            reloadMemoButtons();
        }
    }

    public int getIndex() {
        return mIndex;
    }

    public void setTheme(PapyrusPageViewTheme theme) {
        // Setting the same theme again returns at once and skips every redraw. The redraws use
        // mBook and mIndex, so a book must already be set.
        if (mTheme == theme) {
            return;
        }

        mTheme = theme;

        resetBackground();
        redrawContent();
        redrawSelection();
        redrawHighlights();
        reloadMemoButtons();

        // The object views get the theme as its string name, while the footnote view below gets
        // the enum value.
        for (PapyrusObject object : BKArrayList.safeArray(mObjects)) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();

            if (objectView != null) {
                objectView.setTheme(getNameForTheme(mTheme));
            }
        }

        if (mFootnoteView != null) {
            mFootnoteView.setTheme(theme);
        }
    }

    public PapyrusPageViewTheme getTheme() {
        return mTheme;
    }

    public ArrayList<PapyrusObject> getObjects() {
        return mObjects;
    }

    public PapyrusBookView getContainingBookView() {
        return mContainingBookView;
    }

    public void redrawContent() {
        // Both content layers are invalidated so that the text and non-text parts stay in step
        // when highlights split them.
        if (mContentBackgroundView != null) {
            mContentBackgroundView.invalidate();
        }

        mContentView.invalidate();
    }

    public void redrawSelection() {
        PapyrusBookView bookView = getContainingBookView();
        Range selectionRange;

        // Without a containing book view the range (0, 0) is used, which normally leaves no
        // selection overlay on this page.
        if (bookView != null) {
            selectionRange = bookView.getSelectionRange();
        } else {
            selectionRange = new Range(0, 0);
        }

        // The selection view is created only when the current selection touches this page. It is
        // inserted just above mContentView so that it draws over the text, and it is removed when
        // the selection leaves the page.
        if (mBook.pageAtIndexIntersectsWithRange(mIndex, selectionRange)) {
            if (mSelectionView != null) {
                mSelectionView.invalidate();
            } else {
                mSelectionView = new PapyrusSelectionView(getContext(), this);
                addView(mSelectionView, indexOfChild(mContentView) + 1);
            }
        } else if (mSelectionView != null) {
            mSelectionView.removeFromSuperview();
            mSelectionView = null;
        }
    }

    public void redrawHighlights() {
        ArrayList<PapyrusHighlight> highlights = mBook.getHighlightsInPageAtIndex(mIndex);

        // The highlight view is inserted at mContentView's position, which places it just below
        // the text. It is added before rearrangeContentViewsWithHighlightCount runs, so the
        // background content view, inserted at index 0, ends up below the highlights.
        if (highlights.size() > 0) {
            if (mHighlightView != null) {
                mHighlightView.invalidate();
            } else {
                mHighlightView = new PapyrusHighlightView(getContext(), this);
                addView(mHighlightView, indexOfChild(mContentView));
            }

            // The theme is applied again on every call, not only when the view is created, so a
            // theme change also reaches an existing highlight view.
            mHighlightView.setTheme(mTheme);
        } else if (mHighlightView != null) {
            mHighlightView.removeFromSuperview();
            mHighlightView = null;
        }

        rearrangeContentViewsWithHighlightCount(highlights.size());
    }

    /**
     * Removes all memo buttons and then lays out one icon button for each highlight that has note
     * text. The vertical-writing icon is built lazily on first use and reused for later highlights
     * on the same page.
     */
    public void reloadMemoButtons() {
        ArrayList<PapyrusHighlight> highlights = mBook.getHighlightsInPageAtIndex(mIndex);

        for (View memoButton : mMemoButtons) {
            BKView.removeFromSuperview(memoButton);
        }
        mMemoButtons.clear();
        mMemoHighlights.clear();

        if (highlights.size() == 0) {
            return;
        }

        // A highlight whose location is before this page's first location started on an earlier
        // page, so its memo button belongs there and it is skipped here.
        long beginLocation = mBook.getLocationOfPageAtIndex(mIndex);

        Drawable horzMemoIcon = getImageForMemoIconWithTheme(mTheme);
        Drawable memoImage;
        Drawable vertMemoIcon = null;
        float lastPosX;
        float lastPosY = 0;
        float x, y, w, h;

        // Vertical-writing buttons are placed leftward from the right edge of the content.
        // lastPosX starts at the content width, and each button is pushed left so that it does not
        // overlap the previous one.
        lastPosX = mContentView.getBounds().width;

        for (PapyrusHighlight highlight : highlights) {
            if (highlight.getNoteText().length() == 0 || highlight.getLocation() < beginLocation) {
                continue;
            }

            BKButton memoButton = new BKButton(getContext());
            Rect highlightRect = mBook.queryRectForLocation(highlight.getLocation(), mIndex);
            memoImage = horzMemoIcon;

            if (mBook.pageAtIndexUsesVerticalWritingAtLocation(mIndex, highlight.getLocation())) {
                if (vertMemoIcon == null) {
                    vertMemoIcon = makeVerticalMemoImage(mTheme);
                }

                memoImage = vertMemoIcon;

                x = highlightRect.x;
                y = 0;

                // Example: content width 600 and icon width 30. A highlight at x 590 is moved to
                // 570, and a following one at x 580 is moved to 540 because lastPosX is now 570.
                if (x > lastPosX - memoImage.getIntrinsicWidth()) {
                    x = lastPosX - memoImage.getIntrinsicWidth();
                }
                lastPosX = x;
            } else {
                // On a two-sided book the even pages put the memo column at the left edge, and all
                // other pages put it at the right edge.
                if (mBook.isTwoSided() && (mIndex % 2 == 0)) {
                    x = 0;
                    y = highlightRect.y;
                } else {
                    x = mContentView.getBounds().width - memoImage.getIntrinsicWidth();
                    y = highlightRect.y;
                }
                // Buttons stack downward so that they do not overlap. With an icon height of 30, a
                // first highlight at y 10 moves to 30 because lastPosY starts at 0, and a second
                // one at y 40 moves to 60.
                if (y < lastPosY + memoImage.getIntrinsicHeight()) {
                    y = lastPosY + memoImage.getIntrinsicHeight();
                }
                lastPosY = y;
            }

            w = memoImage.getIntrinsicWidth();
            h = memoImage.getIntrinsicHeight();

            memoButton.setFrame(new Rect(x, y, w, h));
            memoButton.setImageDrawable(memoImage, 0);
            // The action is bound by method name, so renaming memoButtonPressed breaks the button.
            // The button is added inside mContentView, so it shares that view's coordinates.
            memoButton.addTargetWithAction(PapyrusPageView.this, "memoButtonPressed");
            mContentView.addView(memoButton);
            mMemoButtons.add(memoButton);
            mMemoHighlights.add(highlight);
        }
    }

    public void updateObjectViews() {
        // Asks each existing object view to refresh its status. Objects with no view are skipped.
        for (PapyrusObject object : BKArrayList.safeArray(mObjects)) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();

            if (objectView != null) {
                objectView.updateStatus();
            }
        }
    }

    /**
     * Searches in page order. Each object's own identifier is checked before searching inside it
     * when its view is a PapyrusSectionView, so the first match is returned, whether at top level
     * or nested. Returns null if nothing matches.
     */
    public PapyrusObject getObjectForIdentifier(String identifier) {
        PapyrusObject objectInSection;

        for (PapyrusObject object : BKArrayList.safeArray(mObjects)) {
            if (object.getIdentifier().equals(identifier)) {
                return object;
            }

            if (object.getView() instanceof PapyrusSectionView) {
                PapyrusSectionView sectionView = (PapyrusSectionView)object.getView();
                objectInSection = sectionView.getObjectForIdentifier(identifier);

                if (objectInSection != null) {
                    return objectInSection;
                }
            }
        }

        return null;
    }

    /**
     * Collects only top-level page objects in page order. Objects nested inside section views are
     * not examined, unlike getObjectForIdentifier.
     */
    public ArrayList<PapyrusObject> getObjectsForGroup(String group) {
        ArrayList<PapyrusObject> objects = new ArrayList<PapyrusObject>();

        for (PapyrusObject object : BKArrayList.safeArray(mObjects)) {
            if (object.getGroup().equals(group)) {
                objects.add(object);
            }
        }

        return objects;
    }

    public ArrayList<PapyrusObject> getObjectsForOwner(String owner) {
        ArrayList<PapyrusObject> objects = new ArrayList<PapyrusObject>();

        for (PapyrusObject object : BKArrayList.safeArray(mObjects)) {
            if (object.getOwner().equals(owner)) {
                objects.add(object);
            }
        }

        return objects;
    }

    public ArrayList<PapyrusObject> getObjectsForPair(String pair) {
        ArrayList<PapyrusObject> objects = new ArrayList<PapyrusObject>();

        for (PapyrusObject object : BKArrayList.safeArray(mObjects)) {
            if (object.getPair().equals(pair)) {
                objects.add(object);
            }
        }

        return objects;
    }

    /**
     * Keeps the objects that are in the group and also flagged as random, in page order.
     */
    public ArrayList<PapyrusObject> getRandomObjectsForGroup(String group) {
        ArrayList<PapyrusObject> objects = new ArrayList<PapyrusObject>();

        for (PapyrusObject object : BKArrayList.safeArray(mObjects)) {
            if (object.isRandom() && object.getGroup().equals(group)) {
                objects.add(object);
            }
        }

        return objects;
    }

    /**
     * Empty group names are skipped, and duplicates collapse through the HashSet, so the order of
     * the returned list is not defined.
     */
    public ArrayList<String> enumerateGroups() {
        HashSet<String> groups = new HashSet<String>();

        for (PapyrusObject object : BKArrayList.safeArray(mObjects)) {
            if (object.getGroup().length() > 0) {
                groups.add(object.getGroup());
            }
        }

        return new ArrayList<String>(groups);
    }

    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        PapyrusObject object = getObjectForIdentifier(identifier);

        // Objects whose display is NONE count as not shown and give null even when they have a
        // view.
        if (object != null && object.getDisplay() != PapyrusObject.Display.NONE) {
            return (PapyrusObjectView)object.getView();
        }

        return null;
    }

    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
        ArrayList<PapyrusObject> objects = getObjectsForGroup(group);
        ArrayList<PapyrusObjectView> objectViews = new ArrayList<PapyrusObjectView>();

        for (PapyrusObject object : objects) {
            // Skips objects with no view and objects whose display is NONE, so this list can be
            // shorter than getObjectsForGroup for the same group.
            if (object.getView() != null && object.getDisplay() != PapyrusObject.Display.NONE) {
                objectViews.add((PapyrusObjectView)object.getView());
            }
        }

        return objectViews;
    }

    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
        ArrayList<PapyrusObject> objects = getObjectsForOwner(owner);
        ArrayList<PapyrusObjectView> objectViews = new ArrayList<PapyrusObjectView>();

        for (PapyrusObject object : objects) {
            if (object.getView() != null && object.getDisplay() != PapyrusObject.Display.NONE) {
                objectViews.add((PapyrusObjectView)object.getView());
            }
        }

        return objectViews;
    }

    public void setFootnoteIdentifier(String noteIdentifier) {
        // A null identifier tears down the footnote view completely. Any other identifier reuses
        // or creates the view and loads that note into it.
        if (noteIdentifier == null) {
            if (mFootnoteView != null) {
                mFootnoteView.removeFromSuperview();
                mFootnoteView.release();
                mFootnoteView = null;
            }
        } else {
            // The footnote panel is capped at half the page height, and its height is the smaller
            // of its content height and that cap.
            float maxHeight = getBounds().height / 2;
            Size maxSize = new Size(getBounds().width, maxHeight);

            if (mFootnoteView == null) {
                mFootnoteView = new PapyrusFootnoteView(getContext(), new Rect(maxSize), mBook);
                mFootnoteView.setOwner(this);
                mFootnoteView.setTheme(mTheme);

                addView(mFootnoteView);
            }

            mFootnoteView.setNoteIdentifier(noteIdentifier);
            mFootnoteView.activateObjects();

            float x = 0;
            // The panel is placed just below the page bounds, off screen; setFootnoteVisible
            // slides it up. Example: page height 800 gives a cap of 400, so content 250 high gets
            // frame y 800, h 250.
            float y = getBounds().height;
            float w = getBounds().width;
            float h = Math.min(mFootnoteView.getContentSize().height, maxHeight);

            mFootnoteView.setFrame(new Rect(x, y, w, h));
        }
    }

    /**
     * Needs a footnote view made earlier by setFootnoteIdentifier. Showing moves the panel so that
     * its bottom meets the page bottom; with the numbers above, y becomes 550. Hiding moves it
     * back to y equal to the page height.
     */
    public void setFootnoteVisible(final boolean visible, boolean animated) {
        float frameX;
        float frameY;
        float frameWidth;
        float frameHeight;

        if (visible) {
            frameX = mFootnoteView.getOrigin().x;
            frameY = getBounds().height - mFootnoteView.getBounds().height;
            frameWidth = mFootnoteView.getBounds().width;
            frameHeight = mFootnoteView.getBounds().height;
        } else {
            frameX = mFootnoteView.getOrigin().x;
            frameY = getBounds().height;
            frameWidth = mFootnoteView.getBounds().width;
            frameHeight = mFootnoteView.getBounds().height;
        }

        // The view is made visible before moving in both directions, so a slide-out is seen while
        // it animates. It is only set invisible, and its objects deactivated, after the move ends.
        mFootnoteView.setVisibility(VISIBLE);

        if (animated) {
            // The frame change runs in a 200 millisecond animation, and the hide steps wait for
            // onComplete so that they do not cut the slide short.
            BKAnimator.animateWithDuration(200, new Runnable() {
                @Override
                public void run() {
                    mFootnoteView.setFrame(new Rect(frameX, frameY, frameWidth, frameHeight));
                }
            }, new BKAnimator.AnimationHandler() {
                @Override
                public void onComplete() {
                    if (!visible) {
                        mFootnoteView.deactivateObjects();
                        mFootnoteView.setVisibility(INVISIBLE);
                    }
                }
            });
        } else {
            mFootnoteView.setFrame(new Rect(frameX, frameY, frameWidth, frameHeight));

            if (!visible) {
                mFootnoteView.deactivateObjects();
                mFootnoteView.setVisibility(INVISIBLE);
            }
        }
    }

    public boolean isFootnoteVisible() {
        // Counts as visible whenever the footnote view exists and its visibility is VISIBLE,
        // whatever its frame.
        return mFootnoteView != null? mFootnoteView.getVisibility() == VISIBLE : false;
    }

    /**
     * Chooses the page background in this order: the theme's page_background.jpg image, then the
     * book's own color for this page unless the theme is NIGHT, then the theme's default color or
     * pattern.
     */
    private void resetBackground() {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
        String themeName = getNameForTheme(mTheme);
        Drawable backgroundColor = null;

        Drawable pageBackgroundImage = themeData.getImageNamed("page_background.jpg", themeName, "BookView", mBook.isTwoSided());
        if (pageBackgroundImage != null) {
            backgroundColor = pageBackgroundImage;
        } else {
            if (mTheme != PapyrusPageViewTheme.NIGHT) {
                backgroundColor = mBook.getBackgroundColorForPageAtIndex(mIndex);
            }

            if (backgroundColor == null) {
                backgroundColor = getBackgroundColorForTheme(mTheme);
            }
        }

        setBackground(backgroundColor);
    }

    /**
     * With highlights, the page is split into a background content view at the bottom (NOTEXT) and
     * mContentView on top (TEXT), so highlights can sit between the artwork and the text. With
     * none, the extra view is removed and mContentView draws ALL again.
     */
    private void rearrangeContentViewsWithHighlightCount(int highlightCount) {
        if (highlightCount > 0) {
            if (mContentBackgroundView == null) {
                mContentBackgroundView = new PapyrusPageContentView(getContext(), getBounds());
                mContentBackgroundView.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
                mContentBackgroundView.setBackgroundColor(Color.TRANSPARENT);
                mContentBackgroundView.setDataSource(this);
                mContentBackgroundView.setContentType(PapyrusPageContentView.PapyrusPageContentType.NOTEXT);
                mContentBackgroundView.setBook(mBook);
                mContentBackgroundView.setIndex(mIndex);
                addView(mContentBackgroundView, 0);

                mContentView.setContentType(PapyrusPageContentView.PapyrusPageContentType.TEXT);

                Log.d("PapyrusPageView", "mContentBackgroundView CREATED");
            }
        } else {
            if (mContentBackgroundView != null) {
                mContentBackgroundView.removeFromSuperview();
                mContentBackgroundView = null;

                mContentView.setContentType(PapyrusPageContentView.PapyrusPageContentType.ALL);

                Log.d("PapyrusPageView", "mContentBackgroundView DESTROYED");
            }
        }
    }

    /**
     * Picks the memo icon. A two-sided book uses a left icon on even pages and a right icon on odd
     * pages, and falls back to the generic icon when neither loads. At each step the theme image
     * is tried before the bundled resource.
     */
    private Drawable getImageForMemoIconWithTheme(PapyrusPageViewTheme theme) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
        String themeName = getNameForTheme(theme);
        Drawable iconImage = null;

        if (mBook.isTwoSided()) {
            if (mIndex % 2 == 0) {
                iconImage = themeData.getImageNamed("bookview_icon_memo_left.png", themeName, "BookView");

                if (iconImage == null) {
                    iconImage = ImageUtils.getResourceImageNamed("bookview_icon_memo_left.png");
                }
            } else {
                iconImage = themeData.getImageNamed("bookview_icon_memo_right.png", themeName, "BookView");

                if (iconImage == null) {
                    iconImage = ImageUtils.getResourceImageNamed("bookview_icon_memo_right.png");
                }
            }
        }

        if (iconImage == null) {
            iconImage = themeData.getImageNamed("bookview_icon_memo.png", themeName, "BookView");

            if (iconImage == null) {
                iconImage = ImageUtils.getResourceImageNamed("bookview_icon_memo.png");
            }
        }

        return iconImage;
    }

    /**
     * getImageNamed tries the bundled resource, then the theme images. Without any vertical image
     * it falls back to the horizontal icon.
     */
    private Drawable makeVerticalMemoImage(PapyrusPageViewTheme theme) {
        // Only the theme's vertical image is tried here. When it is missing, the horizontal icon
        // for the same theme is used, so vertical memos still get an icon.
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
        String themeName = getNameForTheme(theme);

        Drawable iconImage = themeData.getImageNamed("bookview_icon_memo_vertical", themeName, "BookView");

        return iconImage != null? iconImage : getImageForMemoIconWithTheme(theme);
    }

    public PapyrusSelectionView.PapyrusSelectionGripType getSelectionGripHitTest(Point pt, Point offset) {
        // With no selection view there is nothing to grab, so the result is NONE.
        if (mSelectionView != null) {
            return mSelectionView.getSelectionGripHitTest(pt, offset);
        }

        return PapyrusSelectionView.PapyrusSelectionGripType.NONE;
    }

    public PapyrusObjectView createViewForStockObject(PapyrusObject object, PapyrusObjectView.Delegate objectViewDelegate, PapyrusObjectHelper objectHelper) {
        // Builds a built-in view for the object and wires its actions by method name to
        // buttonPressed or checkBoxPressed on this page.
        PapyrusObjectView objectView = PapyrusObjectView.createViewForObject(object, this, objectViewDelegate, objectHelper);

        if (objectView instanceof PapyrusButton) {
            PapyrusButton button = (PapyrusButton)objectView;
            button.addTargetWithAction(this, "buttonPressed");
        } else if (objectView instanceof PapyrusCheckBox) {
            PapyrusCheckBox checkBox = (PapyrusCheckBox)objectView;
            checkBox.addTargetWithAction(this, "checkBoxPressed");
        } else if (objectView instanceof PapyrusInputControl) {
            PapyrusInputControl control = (PapyrusInputControl)objectView;
        } else if (objectView instanceof PapyrusComicView) {
            // Comic pages in a two-sided book show one half of the image. Even pages show the
            // right half and odd pages the left, and reverse reading direction swaps them. This
            // needs a containing book view.
            if (getBook().isTwoSided()) {
                if (getIndex() % 2 == 0) {
                    if (getContainingBookView().isReverseDirection()) {
                        ((PapyrusComicView)objectView).getImageView().leftImage();
                    } else {
                        ((PapyrusComicView)objectView).getImageView().rightImage();
                    }
                } else {
                    if (getContainingBookView().isReverseDirection()) {
                        ((PapyrusComicView)objectView).getImageView().rightImage();
                    } else {
                        ((PapyrusComicView)objectView).getImageView().leftImage();
                    }
                }
            }
        }

        return objectView;
    }

    /**
     * Views created earlier are destroyed first. One helper, built for this page, is reset for
     * each object before its view is made, and each view gets the current theme, is linked back to
     * its object and is added inside mContentView.
     */
    private void reloadObjects() {
        String themeName;

        if (mObjects != null) destroyObjects();

        mObjects = mBook.enumerateObjectsForPageAtIndex(mIndex);

        if (mObjects.size() > 0) {
            PapyrusPage page = new PapyrusPage(mBook, mIndex);
            PapyrusPageObjectHelper objectHelper = new PapyrusPageObjectHelper(page);
            PapyrusObjectView objectView;
            themeName = getNameForTheme(mTheme);

            for (PapyrusObject object : mObjects) {
                objectHelper.resetWithObject(object);

                objectView = createViewForObject(object, objectHelper);
                if (objectView != null) {
                    objectView.setTheme(themeName);
                    object.setView(objectView);
                    mContentView.addView(objectView);
                }
            }
        }
    }

    private void buildObjects() {
    }

    /**
     * Removes and releases each object view and clears the object's link to it, so no object keeps
     * a released view. The list is then dropped.
     */
    private void destroyObjects() {
        PapyrusObjectView objectView;

        for (PapyrusObject object : mObjects) {
            objectView = (PapyrusObjectView) object.getView();

            if (objectView != null) {
                objectView.removeFromSuperview();
                objectView.release();
            }

            object.setView(null);
        }

        mObjects = null;
    }

    private void loadObjects() {
    }

    /**
     * A view from the delegate takes priority. Only when it returns null, or there is no delegate,
     * is a stock view built, with the containing book view as the object view delegate.
     */
    private PapyrusObjectView createViewForObject(PapyrusObject object, PapyrusObjectHelper objectHelper) {
        PapyrusBookView bookView = PapyrusBookView.getBookViewForDescendant(this);
        PapyrusObjectView objectView = null;

        if (mDelegate != null) objectView = mDelegate.pageViewCreateViewForObject(this, object, objectHelper);
        if (objectView == null) objectView = createViewForStockObject(object, bookView, objectHelper);

        return objectView;
    }

    public void buttonPressed(PapyrusInputControl button) {
        if (mDelegate != null) {
            mDelegate.pageViewDidPressButton(this, (PapyrusButton) button, button.getObject());
        }
    }

    /**
     * Related objects are gathered before the delegate is checked, so that lookup runs even when
     * there is no delegate.
     */
    public void checkBoxPressed(PapyrusInputControl checkBox) {
        ArrayList<PapyrusObject> relatedObjects = getObjectsForInputControl(checkBox);
        if (mDelegate != null) {
            mDelegate.pageViewDidPressCheckBox(this, (PapyrusCheckBox) checkBox, relatedObjects);
        }
    }

    public void stateChanged(PapyrusInputControl control) {
        if (mDelegate != null) {
            mDelegate.pageViewDidChangeStateForControl(this, control, control.getObject());
        }
    }

    /**
     * Finds the highlight through the parallel lists: the button's position in mMemoButtons is the
     * highlight's position in mMemoHighlights.
     */
    public void memoButtonPressed(View memoButton) {
        int index = mMemoButtons.indexOf(memoButton);
        PapyrusHighlight highlight = mMemoHighlights.get(index);

        if (mDelegate != null) {
            mDelegate.pageViewDidPressMemoButton(this, memoButton, highlight);
        }
    }

    /**
     * A pair property takes precedence over a group property, and both are looked up across the
     * whole book view, not only this page. Without either property, or without a book view, the
     * list holds just the control's own object.
     */
    private ArrayList<PapyrusObject> getObjectsForInputControl(PapyrusInputControl control) {
        ArrayList<PapyrusObject> relatedObjects;
        PapyrusBookView bookView = getContainingBookView();
        String pair = control.valueForProperty("pair", null);

        if (pair != null && bookView != null) {
            relatedObjects = bookView.getObjectsForPair(pair);
        } else {
            String group = control.valueForProperty("group", null);

            if (group != null && bookView != null) {
                relatedObjects = bookView.getObjectsForGroup(group);
            } else {
                relatedObjects = BKArrayList.getArrayWithObjects(new PapyrusObject[]{control.getObject()});
            }
        }

        return relatedObjects;
    }

    // PapyrusPageContentView.DataSource
    @Override
    public int getNumberOfSelectionRangesInPageContentView(PapyrusPageContentView pageContentView) {
        // With no delegate the content view sees no selection ranges.
        if (mDelegate != null) {
            return mDelegate.getNumberOfSelectionRangesInPageView(this);
        }

        return 0;
    }

    @Override
    public Range pageContentViewGetSelectionRangeAtIndex(PapyrusPageContentView pageContentView, int index) {
        if (mDelegate != null) {
            return mDelegate.pageViewGetSelectionRangeAtIndex(this, index);
        }

        return new Range(0, 0);
    }

    @Override
    public Set<String> getIdentifiersForHiddenSectionsInPageContentView(PapyrusPageContentView pageContentView) {
        // With no delegate this returns null rather than an empty set.
        if (mDelegate != null) {
            return mDelegate.getIdentifiersForHiddenSectionsInPageView(this);
        }

        return null;
    }

    @Override
    public boolean handleBackPressed() {
        // Offers the back press to each object view in page order and stops at the first one that
        // handles it.
        for (PapyrusObject object : BKArrayList.safeArray(mObjects)) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();

            if (objectView != null && objectView.handleBackPressed()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void release() {
        // The content view is released after the superclass cleanup.
        super.release();
        mContentView.release();
    }

    /**
     * The six reading themes. Their string forms come from getNameForTheme, and getThemeForName
     * maps strings back.
     */
    public enum PapyrusPageViewTheme {
        WHITE,
        SEPIA,
        GRAY,
        PAPER,
        NIGHT,
        COMIC
    }
}
