/*
 * Shows a book's marks in a table that the user can filter by kind, by highlight color and by
 * episode, and order either by position in the book or by marked time. Changes from the sort, mode
 * and color tab menus update mSortType, mViewMode or mColorIndex and then call reloadMarks, which
 * rebuilds mMarks and, for book order, mSections. The table data source reads only those lists. A
 * book must be set before marks load, because reloadMarks does nothing while mBook is null. Theme
 * and orientation setters restyle every subview through applyTheme, and a tap outside the content
 * view asks the delegate to close.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Comparator;

import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKButton;
import net.jalsavo.papyrus.basekit.BKDate;
import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKScrollViewBase;
import net.jalsavo.papyrus.basekit.BKTabMenuView;
import net.jalsavo.papyrus.basekit.BKTableView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.GestureRecognizer;
import net.jalsavo.papyrus.basekit.ImageUtils;
import net.jalsavo.papyrus.basekit.TapGestureRecognizer;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusMarksView extends BKView implements BKTableView.DataSource, BKTableView.Delegate, BKTabMenuView.Delegate, GestureRecognizer.Delegate {
    /**
     * This view is both the delegate and the data source of this table, so every row, header and
     * height comes from mSortType, mMarks and mSections.
     */
    protected BKTableView mMarksTable;

    protected PapyrusBook.Orientation mOrientation;
    protected BKLabel mTitleLabel;
    protected BKButton mCloseButton;
    protected BKButton mSortButton;
    protected BKButton mCloseColorButton;
    protected BKButton mColorButton;
    protected BKTabMenuView mSortMenu;
    protected BKTabMenuView mModeMenu;
    protected BKTabMenuView mColorMenu;

    protected String mTheme;
    protected View mContentView;
    protected View mTitleBar;

    private PapyrusBook mBook;
    private String mEpisode;

    protected int mHeaderColor;
    protected PapyrusFont mHeaderFont;

    /**
     * Chooses which list the table reads: BOOK reads mSections, one table section per run of marks
     * with the same page title, and RECENT reads mMarks as a single section.
     */
    protected PapyrusMarksSortType mSortType;
    protected PapyrusMarksViewMode mViewMode;
    /**
     * Zero means no color filter, and any other value N keeps only highlights whose color index is
     * N - 1. The value equals the selected color menu index, so menu index 3 keeps color 2.
     */
    protected int mColorIndex;
    /**
     * Rebuilt only while the sort type is BOOK; under RECENT it keeps the last grouping, which the
     * row and cell methods do not read.
     */
    protected ArrayList<ArrayList<PapyrusMark>> mSections;
    /**
     * Null until the first reloadMarks with a book set, which is why the RECENT row count checks
     * it for null.
     */
    protected ArrayList<PapyrusMark> mMarks;

    protected TapGestureRecognizer mTapRecognizer;

    protected Delegate mDelegate;
    public interface Delegate {
        void marksViewDidRequestToClose(PapyrusMarksView marksView);
        void marksViewDidSwitchToMode(PapyrusMarksView marksView, PapyrusMarksViewMode mode);
        void marksViewDidSelectItemOfLocation(PapyrusMarksView marksView, long location);
        void marksViewDidDeleteMark(PapyrusMarksView marksView, PapyrusMark mark);
    }

    /**
     * Ordinals must match the sort menu's button order (book first, recent second), because a menu
     * index is turned into a constant with values()[index].
     */
    public enum PapyrusMarksSortType {
        BOOK,
        RECENT,
    }

    /**
     * Ordinals must match the mode menu's button order, because selectMenuAtIndex is given
     * ordinal() and menu indexes are turned back with values()[index]; reordering the constants
     * breaks both directions.
     */
    public enum PapyrusMarksViewMode {
        ALL,
        HIGHLIGHT,
        MEMO,
        BOOKMARK,
    }

    /**
     * Inflates the whole tablet or phone book view layout and returns its first direct child that
     * is a PapyrusMarksView, or null when the layout has none.
     */
    public static PapyrusMarksView loadFromXml() {
        BKView bookView;
        PapyrusMarksView view;

        if (BaseKit.isTablet()) {
            bookView = (BKView)BaseKit.loadFromXml("bookview_controller_tablet");
        }
        else {
            bookView = (BKView)BaseKit.loadFromXml("bookview_controller_phone");
        }

        view = null;
        for (int ii=0; ii<bookView.getChildCount(); ++ii) {
            View subView = bookView.getChildAt(ii);
            if (subView instanceof PapyrusMarksView) {
                view = (PapyrusMarksView)subView;
                break;
            }
        }

        return view;
    }

    public PapyrusMarksView(Context context) {
        super(context);
    }

    public PapyrusMarksView(Context context, Rect frame) {
        super(context, frame);
    }

    public PapyrusMarksView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusMarksView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Runs the code-built path only when there are no XML attributes, creating bare subviews and
     * placeholder menus with 2 sort, 4 mode and 7 color buttons. These counts must match the
     * indexes that initSubviews reads, or that method goes out of range.
     */
    @Override
    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);

        if (attrs == null) {
            mContentView = new View(getContext());
            mTitleBar = new View(getContext());
            mTitleLabel = new BKLabel(getContext());
            mCloseButton = new BKButton(getContext());
            mSortButton = new BKButton(getContext());
            mSortMenu = new BKTabMenuView(getContext());
            mModeMenu = new BKTabMenuView(getContext());
            mColorButton = new BKButton(getContext());
            mCloseColorButton = new BKButton(getContext());
            mColorMenu = new BKTabMenuView(getContext());
            mMarksTable = new BKTableView(getContext());

            mSortMenu.setButtons(BKArrayList.getArrayWithObjectForCount(new BKButton(getContext()), 2));
            mModeMenu.setButtons(BKArrayList.getArrayWithObjectForCount(new BKButton(getContext()), 4));
            mColorMenu.setButtons(BKArrayList.getArrayWithObjectForCount(new BKButton(getContext()), 7));

            mMarksTable.setDelegate(this);
            mMarksTable.setDataSource(this);
        }
    }

    /**
     * Binds subviews by tag. Each list's order defines the menu indexes: sort is book then recent,
     * mode follows the enum order, and color index 0 means every color while indexes 1 to 6 are
     * palette entries 0 to 5. Each button targets its own menu's menuButtonPressed, so a press
     * reaches tabMenuViewDidSelectMenuAtIndex through the menu delegate.
     */
    @Override
    protected void onInflateView() {
        super.onInflateView();

        mContentView = findViewWithTag("contentView", View.class);
        mTitleBar = findViewWithTag("titleBar", View.class);
        mTitleLabel = (BKLabel)findViewWithTag("titleLabel", BKLabel.class);
        mCloseButton = (BKButton)findViewWithTag("closeButton", BKButton.class);
        mSortButton = (BKButton)findViewWithTag("sortButton", BKButton.class);
        mSortMenu = (BKTabMenuView)findViewWithTag("sortMenu", BKTabMenuView.class);
        mModeMenu = (BKTabMenuView)findViewWithTag("modeMenu", BKTabMenuView.class);
        mColorButton = (BKButton)findViewWithTag("colorButton", BKButton.class);
        mCloseColorButton = (BKButton)findViewWithTag("closeColorButton", BKButton.class);
        mColorMenu = (BKTabMenuView)findViewWithTag("colorMenu", BKTabMenuView.class);
        mMarksTable = (BKTableView)findViewWithTag("marksTable", BKTableView.class);

        ArrayList<BKButton> sortButtons = new ArrayList<BKButton>();
        sortButtons.add((BKButton)mSortMenu.findViewWithTag("bookButton", BKButton.class));
        sortButtons.get(0).addTargetWithAction(mSortMenu, "menuButtonPressed");
        sortButtons.add((BKButton)mSortMenu.findViewWithTag("recentButton", BKButton.class));
        sortButtons.get(1).addTargetWithAction(mSortMenu, "menuButtonPressed");
        mSortMenu.setButtons(sortButtons);
        mSortMenu.setDelegate(this);

        ArrayList<BKButton> modeButtons = new ArrayList<BKButton>();
        modeButtons.add((BKButton)mModeMenu.findViewWithTag("allButton", BKButton.class));
        modeButtons.get(0).addTargetWithAction(mModeMenu, "menuButtonPressed");
        modeButtons.add((BKButton)mModeMenu.findViewWithTag("underlineButton", BKButton.class));
        modeButtons.get(1).addTargetWithAction(mModeMenu, "menuButtonPressed");
        modeButtons.add((BKButton)mModeMenu.findViewWithTag("memoButton", BKButton.class));
        modeButtons.get(2).addTargetWithAction(mModeMenu, "menuButtonPressed");
        modeButtons.add((BKButton)mModeMenu.findViewWithTag("bookmarkButton", BKButton.class));
        modeButtons.get(3).addTargetWithAction(mModeMenu, "menuButtonPressed");
        mModeMenu.setButtons(modeButtons);
        mModeMenu.setDelegate(this);

        ArrayList<BKButton> colorButtons = new ArrayList<BKButton>();
        colorButtons.add((BKButton)mColorMenu.findViewWithTag("colorButton01", BKButton.class));
        colorButtons.get(0).addTargetWithAction(mColorMenu, "menuButtonPressed");
        colorButtons.add((BKButton)mColorMenu.findViewWithTag("colorButton02", BKButton.class));
        colorButtons.get(1).addTargetWithAction(mColorMenu, "menuButtonPressed");
        colorButtons.add((BKButton)mColorMenu.findViewWithTag("colorButton03", BKButton.class));
        colorButtons.get(2).addTargetWithAction(mColorMenu, "menuButtonPressed");
        colorButtons.add((BKButton)mColorMenu.findViewWithTag("colorButton04", BKButton.class));
        colorButtons.get(3).addTargetWithAction(mColorMenu, "menuButtonPressed");
        colorButtons.add((BKButton)mColorMenu.findViewWithTag("colorButton05", BKButton.class));
        colorButtons.get(4).addTargetWithAction(mColorMenu, "menuButtonPressed");
        colorButtons.add((BKButton)mColorMenu.findViewWithTag("colorButton06", BKButton.class));
        colorButtons.get(5).addTargetWithAction(mColorMenu, "menuButtonPressed");
        colorButtons.add((BKButton)mColorMenu.findViewWithTag("colorButton07", BKButton.class));
        colorButtons.get(6).addTargetWithAction(mColorMenu, "menuButtonPressed");
        mColorMenu.setButtons(colorButtons);
        mColorMenu.setDelegate(this);

        mMarksTable.setDelegate(this);
        mMarksTable.setDataSource(this);

        mSortButton.addTargetWithAction(this, "sortButtonPressed");
        mColorButton.addTargetWithAction(this, "colorButtonPressed");
        mCloseColorButton.addTargetWithAction(this, "closeColorButtonPressed");
        mCloseButton.addTargetWithAction(this, "closeButtonPressed");
    }

    /**
     * Defaults to all marks in book order with no color filter. The empty mSections gives a
     * section count of zero before the first reload.
     */
    @Override
    protected void initAttributes() {
        super.initAttributes();

        mViewMode = PapyrusMarksViewMode.ALL;
        mSortType = PapyrusMarksSortType.BOOK;
        mColorIndex = 0;
        mSections = new ArrayList<ArrayList<PapyrusMark>>();
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        // Each localized lookup falls back to the literal given as the second argument.
        mTitleLabel.setText(BKResources.getLocalizedString(R.string.label_note, "노트"));
        mTitleLabel.setFont(BKResources.getLocalizedFont("MarksView", "TitleLabel", null));

        BKButton menuButton;

        menuButton = mModeMenu.getButtons().get(0);
        menuButton.setTitle(BKResources.getLocalizedString(R.string.label_all, "전체"), 0);
        menuButton.setTitleFont(BKResources.getLocalizedFont("MarksView", "MenuButton", menuButton.getTitleFont()));

        menuButton = mModeMenu.getButtons().get(1);
        menuButton.setTitle(BKResources.getLocalizedString(R.string.label_highlight, "밑줄"), 0);
        menuButton.setTitleFont(BKResources.getLocalizedFont("MarksView", "MenuButton", menuButton.getTitleFont()));

        menuButton = mModeMenu.getButtons().get(2);
        menuButton.setTitle(BKResources.getLocalizedString(R.string.label_memo, "메모"), 0);
        menuButton.setTitleFont(BKResources.getLocalizedFont("MarksView", "MenuButton", menuButton.getTitleFont()));

        menuButton = mModeMenu.getButtons().get(3);
        menuButton.setTitle(BKResources.getLocalizedString(R.string.label_bookmark, "책갈피"), 0);
        menuButton.setTitleFont(BKResources.getLocalizedFont("MarksView", "MenuButton", menuButton.getTitleFont()));

        menuButton = mSortMenu.getButtons().get(0);
        menuButton.setTitle(BKResources.getLocalizedString(R.string.label_sort_contents, "차례순"), 0);
        menuButton.setTitleFont(BKResources.getLocalizedFont("MarksView", "MenuButton", menuButton.getTitleFont()));

        menuButton = mSortMenu.getButtons().get(1);
        menuButton.setTitle(BKResources.getLocalizedString(R.string.label_sort_recent, "최신순"), 0);
        menuButton.setTitleFont(BKResources.getLocalizedFont("MarksView", "MenuButton", menuButton.getTitleFont()));

        // The sort button carries two titles, the book-order label for state 0 and the recent
        // label for state 4; tabMenuViewDidSelectMenuAtIndex marks the button selected whenever
        // the sort is not book order.
        mSortButton.setTitle(BKResources.getLocalizedString(R.string.label_sort_contents, "차례순"), 0);
        mSortButton.setTitle(BKResources.getLocalizedString(R.string.label_sort_recent, "최신순"), 4);

        // Color menu index 0 is the text-only no-filter entry, so the palette icons start at index
        // 1 with palette color 0.
        menuButton = mColorMenu.getButtons().get(0);
        menuButton.setTitle(BKResources.getLocalizedString(R.string.label_all, "전체"), 0);
        menuButton.setTitleFont(BKResources.getLocalizedFont("MarksView", "MenuButton", menuButton.getTitleFont()));

        menuButton = mColorMenu.getButtons().get(1);
        menuButton.setImageDrawable(getIconImageForColorAtIndex(0), 0);

        menuButton = mColorMenu.getButtons().get(2);
        menuButton.setImageDrawable(getIconImageForColorAtIndex(1), 0);

        menuButton = mColorMenu.getButtons().get(3);
        menuButton.setImageDrawable(getIconImageForColorAtIndex(2), 0);

        menuButton = mColorMenu.getButtons().get(4);
        menuButton.setImageDrawable(getIconImageForColorAtIndex(3), 0);

        menuButton = mColorMenu.getButtons().get(5);
        menuButton.setImageDrawable(getIconImageForColorAtIndex(4), 0);

        menuButton = mColorMenu.getButtons().get(6);
        menuButton.setImageDrawable(getIconImageForColorAtIndex(5), 0);

        // Kept for the section headers' font.
        mHeaderFont = BKResources.getLocalizedFont("MarkTableViewCell", "TitleLabel", null);

        // Only HIGHLIGHT and MEMO filter by color in getMarksForMode, so the color button is
        // hidden for the other modes.
        mColorButton.setHidden(!hasColorForMode(mViewMode));
        // Both menus start closed and without animation, so the sort button shows and the color
        // menu sits off to the right.
        setSortMenuVisible(false, false);
        setColorMenuVisible(false, false);
        initTapRecognizer();
    }

    /**
     * Every layout pass closes both menus without animation, so an open sort or color menu
     * collapses whenever the view lays out again.
     */
    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();

        setSortMenuVisible(false, false);
        setColorMenuVisible(false, false);
    }

    /**
     * A single-tap recognizer on this whole view. Setting this view as its delegate lets
     * gestureRecognizerShouldReceiveTouch drop touches that fall inside the content view.
     */
    private void initTapRecognizer() {
        mTapRecognizer = new TapGestureRecognizer();
        mTapRecognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
        mTapRecognizer.setDelegate(this);
        mTapRecognizer.setNumberOfTapsRequired(1);
        addGestureRecognizer(mTapRecognizer);
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void setContentView(View contentView) {
        mContentView = contentView;
    }

    public View getContentView() {
        return mContentView;
    }

    public void setTitleBar(View titleBar) {
        mTitleBar = titleBar;
    }

    public View getTitleBar() {
        return mTitleBar;
    }

    public void setTitleLabel(BKLabel titleLabel) {
        mTitleLabel = titleLabel;
    }

    public BKLabel getTitleLabel() {
        return mTitleLabel;
    }

    public void setCloseButton(BKButton closeButton) {
        mCloseButton = closeButton;
    }

    public BKButton getCloseButton() {
        return mCloseButton;
    }

    public void setSortButton(BKButton sortButton) {
        mSortButton = sortButton;
    }

    public BKButton getSortButton() {
        return mSortButton;
    }

    public void setSortMenu(BKTabMenuView sortMenu) {
        mSortMenu = sortMenu;
    }

    public BKTabMenuView getSortMenu() {
        return mSortMenu;
    }

    public void setModeMenu(BKTabMenuView modeMenu) {
        mModeMenu = modeMenu;
    }

    public BKTabMenuView getModeMenu() {
        return mModeMenu;
    }

    public void setColorButton(BKButton colorButton) {
        mColorButton = colorButton;
    }

    public BKButton getColorButton() {
        return mColorButton;
    }

    public void setCloseColorButton(BKButton closeColorButton) {
        mCloseColorButton = closeColorButton;
    }

    public BKButton getCloseColorButton() {
        return mCloseColorButton;
    }

    public void setColorMenu(BKTabMenuView colorMenu) {
        mColorMenu = colorMenu;
    }

    public BKTabMenuView getColorMenu() {
        return mColorMenu;
    }

    public void setMarksTable(BKTableView marksTable) {
        mMarksTable = marksTable;
    }

    public BKTableView getMarksTable() {
        return mMarksTable;
    }

    /**
     * Reapplies the full theme using the current theme and the new orientation.
     */
    public void setOrientation(PapyrusBook.Orientation orientation) {
        mOrientation = orientation;
        applyTheme(mTheme, mOrientation);
    }

    /**
     * Reapplies the full theme with the new theme name; applyTheme also reloads the table so cells
     * pick up the change.
     */
    public void setTheme(String theme) {
        mTheme = theme;
        applyTheme(mTheme, mOrientation);
    }

    /**
     * The book must not be null because it is dereferenced at once. For comics the title changes
     * to the bookmark label, and marks are not reloaded here.
     */
    public void setBook(PapyrusBook book) {
        mBook = book;
        if (mBook.isComic()) {
            mTitleLabel.setText(BKResources.getLocalizedString(R.string.label_bookmark, "책갈피"));
        }
    }

    public PapyrusBook getBook() {
        return mBook;
    }

    /**
     * Null shows marks from the whole book; otherwise getMarksForEpisode limits them to that
     * episode's section. The list does not refresh until reloadMarks is called.
     */
    public void setEpisode(String episode) {
        mEpisode = episode;
    }

    public String getEpisode() {
        return mEpisode;
    }

    public void setViewMode(PapyrusMarksViewMode viewMode) {
        setViewMode(viewMode, false);
    }

    /**
     * Does nothing if the mode is unchanged. Otherwise it syncs the mode menu, shows or hides the
     * color button, reloads and then notifies the delegate, which is called without a null check
     * and so must be set. mColorIndex is kept, so moving from HIGHLIGHT to MEMO keeps filtering by
     * the same color.
     */
    public void setViewMode(PapyrusMarksViewMode viewMode, boolean animated) {
        if (mViewMode != viewMode) {
            mViewMode = viewMode;
            if (mModeMenu != null) {
                mModeMenu.selectMenuAtIndex(mViewMode.ordinal());
            }
            mColorButton.setHidden(!hasColorForMode(mViewMode));
            reloadMarks();
            mDelegate.marksViewDidSwitchToMode(this, mViewMode);
        }
    }

    public PapyrusMarksViewMode getViewMode() {
        return mViewMode;
    }

    /**
     * Builds the visible list in three steps: filter by mode and color, optionally reorder, then
     * group for book order. With RECENT the comparator passes mark2 before mark1, so a mark with
     * the later marked time comes first. With BOOK the order from the book's mark list is kept and
     * split into sections. The table is reloaded last so it only ever reads lists that are already
     * complete.
     */
    public void reloadMarks() {
        if (mBook != null) {
            ArrayList<PapyrusMark> marks;

            marks = getMarksForMode(mViewMode, mColorIndex);
            if (mSortType == PapyrusMarksSortType.RECENT) {
                marks = BKArrayList.getSortedArray(marks, new Comparator<PapyrusMark>() {
                    @Override
                    public int compare(PapyrusMark mark1, PapyrusMark mark2) {
                        return BKDate.compareTo(mark2.getMarkedTime(), mark1.getMarkedTime());
                    }
                });
            }
            mMarks = new ArrayList<PapyrusMark>(marks);
            if (mSortType == PapyrusMarksSortType.BOOK) {
                ArrayList<ArrayList<PapyrusMark>> sections = getSectionsForMarks(mMarks);
                mSections = new ArrayList<ArrayList<PapyrusMark>>(sections);
            }

            mMarksTable.reloadData();
        }
    }

    // Private Methods

    protected void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        // Theme colors are looked up by slot index; slot 1 colors the title bar and all three menu
        // backgrounds, while slot 0 colors the content area.
        PapyrusThemeData data = PapyrusThemeData.getSharedData();
        Drawable image;

        mTitleLabel.setTextColor(data.getLabelColorForTheme(0, theme));
        mContentView.setBackgroundColor(data.getMenuColorForTheme(0, theme));
        mTitleBar.setBackgroundColor(data.getMenuColorForTheme(1, theme));
        mModeMenu.setBackgroundColor(data.getMenuColorForTheme(1, theme));
        mColorMenu.setBackgroundColor(data.getMenuColorForTheme(1, theme));
        mSortMenu.setBackgroundColor(data.getMenuColorForTheme(1, theme));

        // Each sort button gets the slot 2 label color for state 0 and the slot 1 color for states
        // 1 and 5.
        for (View sub : mSortMenu.getButtons()) {
            BKButton menuButton = (BKButton)sub;
            int color;

            color = data.getLabelColorForTheme(2, theme);
            menuButton.setTitleColor(color, 0);
            color = data.getLabelColorForTheme(1, theme);
            menuButton.setTitleColor(color, 1);
            menuButton.setTitleColor(color, 5);
        }

        for (View sub : mModeMenu.getButtons()) {
            BKButton menuButton = (BKButton)sub;
            int color;

            color = data.getLabelColorForTheme(2, theme);
            menuButton.setTitleColor(color, 0);
            color = data.getLabelColorForTheme(1, theme);
            menuButton.setTitleColor(color, 1);
            menuButton.setTitleColor(color, 5);

            // Mode and color buttons also get the underline image from
            // getSelectedImageForModeButton for states 4 and 5; sort buttons do not.
            image = getSelectedImageForModeButton(menuButton);
            menuButton.setBackgroundDrawable(image, 4);
            menuButton.setBackgroundDrawable(image, 5);
        }

        for (View sub : mColorMenu.getButtons()) {
            BKButton menuButton = (BKButton)sub;
            int color;

            color = data.getLabelColorForTheme(2, theme);
            menuButton.setTitleColor(color, 0);
            color = data.getLabelColorForTheme(1, theme);
            menuButton.setTitleColor(color, 1);
            menuButton.setTitleColor(color, 5);

            image = getSelectedImageForModeButton(menuButton);
            menuButton.setBackgroundDrawable(image, 4);
            menuButton.setBackgroundDrawable(image, 5);
        }

        int color;

        color = data.getLabelColorForTheme(2, theme);
        mSortButton.setTitleColor(color, 0);
        mSortButton.setTitleColor(color, 5);

        image = data.getImageNamed("bookview_btn_next.png", theme, "BookView");
        mColorButton.setImageDrawable(image, 0);

        image = data.getImageNamed("bookview_btn_back.png", theme, "BookView");
        mCloseColorButton.setImageDrawable(image, 0);

        image = data.getImageNamed("bookview_btn_close.png", theme, "BookView");
        mCloseButton.setImageDrawable(image, 0);

        mHeaderColor = data.getLabelColorForTheme(2, theme);

        // Reloads the table so cells that are already visible are rebuilt with the new theme and
        // orientation.
        mMarksTable.reloadData();
    }

    /**
     * ALL keeps every PapyrusReadingMark and BOOKMARK keeps every PapyrusBookmark, both ignoring
     * color. HIGHLIGHT keeps highlights with empty note text and MEMO keeps those with note text,
     * both then filtered by colorIndex: 0 passes all, and 3 keeps only highlights of color 2.
     * Since every enum constant is handled, the null branch is not reached.
     */
    private ArrayList<PapyrusMark> getMarksForMode(PapyrusMarksViewMode viewMode, int colorIndex) {
        ArrayList<PapyrusMark> marks = new ArrayList<PapyrusMark>();
        if (viewMode == PapyrusMarksViewMode.ALL) {
            for (PapyrusMark mark : getMarksForEpisode(mEpisode)) {
                if (mark instanceof PapyrusReadingMark) {
                    marks.add(mark);
                }
            }
        }
        else if (viewMode == PapyrusMarksViewMode.HIGHLIGHT) {
            for (PapyrusMark mark : getMarksForEpisode(mEpisode)) {
                if (mark instanceof PapyrusHighlight) {
                    PapyrusHighlight highlight = (PapyrusHighlight)mark;
                    if (highlight.getNoteText().length() == 0 && (colorIndex == 0 || highlight.getColorIndex() == colorIndex - 1)) {
                        marks.add(mark);
                    }
                }
            }
        }
        else if (viewMode == PapyrusMarksViewMode.MEMO) {
            for (PapyrusMark mark : getMarksForEpisode(mEpisode)) {
                if (mark instanceof PapyrusHighlight) {
                    PapyrusHighlight highlight = (PapyrusHighlight)mark;
                    if (highlight.getNoteText().length() > 0 && (colorIndex == 0 || highlight.getColorIndex() == colorIndex - 1)) {
                        marks.add(mark);
                    }
                }
            }
        }
        else if (viewMode == PapyrusMarksViewMode.BOOKMARK) {
            for (PapyrusMark mark : getMarksForEpisode(mEpisode)) {
                if (mark instanceof PapyrusBookmark) {
                    marks.add(mark);
                }
            }
        }
        else {
            marks = null;
        }
        return marks;
    }

    /**
     * When the episode is null or the book finds no section for it, episodeSection stays null and
     * every mark passes. Either way the result keeps the book's own mark order.
     */
    private ArrayList<PapyrusMark> getMarksForEpisode(String episode) {
        PapyrusEpisodeSection episodeSection = null;

        if (episode != null) {
            episodeSection = mBook.getEpisodeSectionForIdentifier(episode);
        }

        ArrayList<PapyrusMark> marks = new ArrayList<PapyrusMark>();
        for (PapyrusMark mark : mBook.getMarks()) {
            if (episodeSection != null && episodeSection.containsLocation(mark.getLocation()) == false) {
                continue;
            }
            marks.add(mark);
        }

        return marks;
    }

    /**
     * Starts a new section whenever the page title differs from the previous mark's title, so only
     * adjacent marks are grouped. Titles A, A, B, A give three sections of sizes 2, 1 and 1. The
     * first mark always opens a section because no title equals the initial null. An empty input
     * gives an empty list.
     */
    private ArrayList<ArrayList<PapyrusMark>> getSectionsForMarks(ArrayList<PapyrusMark> marks) {
        ArrayList<ArrayList<PapyrusMark>> sections = new ArrayList<ArrayList<PapyrusMark>>();
        ArrayList<PapyrusMark> section = null;
        String lastTitle = null;

        for (PapyrusMark mark : marks) {
            String title = getTitleForMark(mark);
            if (title.equals(lastTitle) == false) {
                section = new ArrayList<PapyrusMark>();
                sections.add(section);
                lastTitle = title;
            }
            section.add(mark);
        }

        return sections;
    }

    /**
     * Marks whose location maps to no page get an empty title, so consecutive such marks share one
     * section.
     */
    private String getTitleForMark(PapyrusMark mark) {
        int pageIndex = mBook.getPageIndexForLocation(mark.getLocation());
        return pageIndex != BaseKit.NotFound ? mBook.getTitleForPageAtIndex(pageIndex) : "";
    }

    /**
     * Draws a 17dp oval filled with the palette color at colorIndex, which must be a valid index
     * into getAvailableColors. For index 5 the oval turns white and a second oval of the palette
     * color with 5dp padding is layered on top.
     */
    private Drawable getIconImageForColorAtIndex(int colorIndex) {
        int[] colors = PapyrusHighlight.getAvailableColors();
        ShapeDrawable image = new ShapeDrawable(new OvalShape());
        int w = (int)DisplayUtils.DP2PX(17);
        int h = (int)DisplayUtils.DP2PX(17);

        image.setIntrinsicHeight(h);
        image.setIntrinsicWidth(w);
        image.setBounds(0, 0, w, h);
        image.getPaint().setColor(colors[colorIndex]);

        if (colorIndex == 5) {
            // White circle with a smaller colored dot inside
            ShapeDrawable image2 = new ShapeDrawable(new OvalShape());
            int p = (int)DisplayUtils.DP2PX(5);

            image2.setIntrinsicHeight(h);
            image2.setIntrinsicWidth(w);
            image2.setBounds(0, 0, w, h);
            image2.setPadding(p, p, p, p);
            image2.getPaint().setColor(colors[colorIndex]);
            image.getPaint().setColor(Color.WHITE);

            return new LayerDrawable(new Drawable[] {image, image2});
        }

        return image;
    }

    /**
     * Renders a 1dp-wide view as tall as the button, transparent except for a 2dp gray strip along
     * its bottom, into a drawable used as the selected-state background. Its height comes from the
     * button's bounds at the moment applyTheme runs.
     */
    private Drawable getSelectedImageForModeButton(BKButton modeButton) {
        BKView baseView = new BKView(getContext(), new Rect(0, 0, 0, 0));
        BKView overlayView = new BKView(getContext(), new Rect(0, 0, 0, 0));
        Drawable image;

        baseView.setFrame(new Rect(0, 0, DisplayUtils.DP2PX(1), modeButton.getBounds().height));
        baseView.setBackgroundColor(Color.TRANSPARENT);
        overlayView.setFrame(new Rect(0, modeButton.getBounds().height - DisplayUtils.DP2PX(2), DisplayUtils.DP2PX(1), DisplayUtils.DP2PX(2)));
        overlayView.setBackgroundColor(Color.argb(255, 115, 115, 115));
        baseView.addView(overlayView);
        image = ImageUtils.getImageWithView(baseView);

        return image;
    }

    /**
     * Inflates a new cell for the layout named by the reuse identifier, with a transparent
     * background so the themed content view shows through. The assert runs only when Java
     * assertions are enabled.
     */
    private PapyrusMarkTableViewCell createMarkCellWithReuseIdentifier(String reuseIdentifier) {
        PapyrusMarkTableViewCell cell = PapyrusMarkTableViewCell.loadFromXmlWithReuseIdentifier(reuseIdentifier);

        assert(reuseIdentifier.equals(cell.getReuseIdentifier()));

        cell.setBackgroundColor(Color.TRANSPARENT);

        return cell;
    }

    /**
     * Each sort type has its own cell layout and identifier, so dequeued cells never cross between
     * the two layouts and row heights match the cells.
     */
    private String getReuseIdentifierForSortType(PapyrusMarksSortType sortType) {
        return sortType == PapyrusMarksSortType.BOOK ? "PapyrusMarkTableViewCell-Book" : "PapyrusMarkTableViewCell-Recent";
    }

    /**
     * Cross-fades over 300 ms: an open menu is fully opaque while the sort button is transparent,
     * and the reverse when closed. It does nothing when the menu is already in the requested
     * state.
     */
    private void setSortMenuVisible(final boolean visible, final boolean animated) {
        if (isSortMenuVisible() != visible) {
            if (animated) {
                BKAnimator.animateWithDuration(300, new Runnable() {
                    @Override
                    public void run() {
                        mSortMenu.setAlpha(visible ? 1.0f : 0.0f);
                        mSortButton.setAlpha(visible ? 0.0f : 1.0f);
                    }
                });
            }
            else {
                mSortMenu.setAlpha(visible ? 1.0f : 0.0f);
                mSortButton.setAlpha(visible ? 0.0f : 1.0f);
            }
        }
    }

    /**
     * The menu's alpha is the only visibility state; any alpha above zero counts as open.
     */
    private boolean isSortMenuVisible() {
        return (mSortMenu.getAlpha() > 0);
    }

    /**
     * Slides the menu horizontally, keeping its y, width and height: x is 0 when shown and its own
     * width when hidden, which puts it just off the right edge. It does nothing when the menu is
     * already in the requested state.
     */
    private void setColorMenuVisible(boolean visible, boolean animated) {
        if (isColorMenuVisible() != visible) {
            final float startX = visible ? 0 : mColorMenu.getBounds().width;
            final float y = mColorMenu.getOrigin().y;
            final float w = mColorMenu.getBounds().width;
            final float h = mColorMenu.getBounds().height;
            if (animated) {
                BKAnimator.animateWithDuration(300, new Runnable() {
                    @Override
                    public void run() {
                        mColorMenu.setFrame(new Rect(startX, y, w, h));
                    }
                });
            }
            else {
                mColorMenu.setFrame(new Rect(startX, y, w, h));
            }
        }
    }

    /**
     * Compares the color menu's x with the mode menu's width. With both 320 wide, a hidden menu at
     * x 320 reads as closed and a shown menu at x 0 reads as open, so the check relies on the two
     * menus being about the same width.
     */
    private boolean isColorMenuVisible() {
        return (mColorMenu.getFrame().x < mModeMenu.getBounds().width);
    }

    /**
     * The two highlight-based modes, the only ones whose filter in getMarksForMode reads the color
     * index.
     */
    private boolean hasColorForMode(PapyrusMarksViewMode viewMode) {
        if (viewMode == PapyrusMarksViewMode.HIGHLIGHT || viewMode == PapyrusMarksViewMode.MEMO) {
            return true;
        }
        return false;
    }

    // Actions

    @SuppressWarnings("unused")
    public void sortButtonPressed(View sender) {
        // Opens the sort menu with the fade; the menu closes again once an entry is chosen.
        setSortMenuVisible(true, true);
    }

    /**
     * Pre-selects the current color filter in the menu before sliding it in, so the menu reflects
     * mColorIndex.
     */
    @SuppressWarnings("unused")
    public void colorButtonPressed(View sender) {
        mColorMenu.selectMenuAtIndex(mColorIndex);
        setColorMenuVisible(true, true);
    }

    /**
     * Closing the color menu also clears the color filter to 0 and reloads, so closing always
     * returns to showing every color.
     */
    @SuppressWarnings("unused")
    public void closeColorButtonPressed(View sender) {
        setColorMenuVisible(false, true);
        mColorIndex = 0;
        reloadMarks();
    }

    /**
     * Calls the delegate without a null check, so one must be set before this button can be
     * pressed.
     */
    @SuppressWarnings("unused")
    public void closeButtonPressed(View sender) {
        mDelegate.marksViewDidRequestToClose(this);
    }

    // BKTableView.DataSource

    @Override
    public int getNumberOfSectionsInTableView(BKTableView tableView) {
        // Book order uses one table section per title group; recent order uses a single section.
        return (mSortType == PapyrusMarksSortType.BOOK ? mSections.size() : 1);
    }

    @Override
    public int tableViewGetNumberOfRowsInSection(BKTableView tableView, int section) {
        // An index past the end of mSections throws, so the table must be reloaded after mSections
        // changes, which reloadMarks does.
        int rows = 0;
        if (mSortType == PapyrusMarksSortType.BOOK) {
            rows = mSections.get(section).size();
        }
        else if (mMarks != null) {
            rows = mMarks.size();
        }
        return rows;
    }

    @Override
    public View tableViewGetCellForRowAtIndexPath(BKTableView tableView, BKTableView.IndexPath indexPath) {
        // Dequeues a cell of the current sort type's layout, or inflates one. Every cell, new or
        // reused, gets the theme, orientation, book and mark again so no values remain from an
        // earlier row.
        PapyrusMarkTableViewCell markCell;
        String reuseIdentifier = getReuseIdentifierForSortType(mSortType);

        markCell = (PapyrusMarkTableViewCell)tableView.dequeueReusableCellWithIdentifier(reuseIdentifier);
        if (markCell == null) {
            markCell = createMarkCellWithReuseIdentifier(reuseIdentifier);
        }

        // In book order the row indexes into its title group; otherwise it indexes the flat list.
        ArrayList<PapyrusMark> marks = mMarks;
        if (mSortType == PapyrusMarksSortType.BOOK) {
            marks = mSections.get(indexPath.section);
        }

        markCell.setTheme(mTheme);
        markCell.setOrientation(mOrientation);
        markCell.setBook(mBook);
        markCell.setMark(marks.get(indexPath.row));

        return markCell;
    }

    @Override
    public View tableViewGetViewForHeaderInSection(BKTableView tableView, int section) {
        // Inflates a fresh header on each call and titles it from the section's first mark, which
        // always exists because getSectionsForMarks only creates non-empty sections.
        PapyrusMarkTableViewHeader headerView = PapyrusMarkTableViewHeader.loadFromXml();
        PapyrusMark mark = mSections.get(section).get(0);

        headerView.getTitleLabel().setText(getTitleForMark(mark));
        headerView.setTheme(mTheme);
        return headerView;
    }

    // BKTableView.Delegate

    @Override
    public float tableViewGetHeightForRowAtIndexPath(BKTableView tableView, BKTableView.IndexPath indexPath) {
        // Row height depends only on the sort type's layout, so all rows in one sort type share a
        // height.
        String reuseIdentifier = getReuseIdentifierForSortType(mSortType);
        return PapyrusMarkTableViewCell.getHeightThatFitsWithReuseIdentifier(reuseIdentifier);
    }

    @Override
    public float tableViewGetHeightForHeaderInSection(BKTableView tableView, int section) {
        // Headers take no height in recent order, so only book order shows section titles.
        return (mSortType == PapyrusMarksSortType.BOOK ? PapyrusMarkTableViewHeader.getHeightThatFits() : 0f);
    }

    @Override
    public void tableViewDidSelectRowAtIndexPath(BKTableView tableView, BKTableView.IndexPath indexPath) {
        // Reads the mark from the cell shown at that index and passes its location to the
        // delegate.
        PapyrusMarkTableViewCell markCell = (PapyrusMarkTableViewCell)tableView.getCellForRowAtIndexPath(indexPath);
        mDelegate.marksViewDidSelectItemOfLocation(this, markCell.getMark().getLocation());
    }

    // BKTabMenuView.Delegate

    @Override
    public void tabMenuViewDidSelectMenuAtIndex(BKTabMenuView tabBar, int index) {
        // The menu is identified by reference. A sort pick maps the index to a sort type, marks
        // the sort button selected for any type other than book, fades the menu out and reloads.
        if (tabBar == mSortMenu) {
            mSortButton.setSelected(index != 0);
            mSortType = PapyrusMarksSortType.values()[index];
            setSortMenuVisible(false, true);
            reloadMarks();
        }
        else if (tabBar == mModeMenu) {
            // A mode pick goes through setViewMode, so picking the current mode again does
            // nothing.
            PapyrusMarksViewMode mode = PapyrusMarksViewMode.values()[index];
            setViewMode(mode);
        }
        else if (tabBar == mColorMenu) {
            // The color index is stored as the menu index, with 0 meaning no filter; the color
            // menu stays open after the pick.
            mColorIndex = index;
            reloadMarks();
        }
    }

    /**
     * Scroll and zoom callbacks are part of the delegate interfaces and need no handling here, so
     * they are left empty.
     */
    @Override
    public void scrollViewDidScroll(BKScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewWillBeginDragging(BKScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewDidEndDragging(BKScrollViewBase scrollView, boolean decelerate) {
    }

    @Override
    public void scrollViewWillBeginDeceleration(BKScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewDidEndDecelerating(BKScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewDidEndScrollingAnimation(BKScrollViewBase scrollView) {
    }

    @Override
    public View getViewForZoomingInScrollView(BKScrollViewBase scrollView) {
        // No subview is zoomable, so zooming is off.
        return null;
    }

    @Override
    public void scrollViewDidZoom(BKScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewWillBeginZooming(BKScrollViewBase scrollView, View view) {
    }

    @Override
    public void scrollViewDidEndZooming(BKScrollViewBase scrollView, View view, float scale) {
    }

    // GestureRecognizer.Delegate

    @Override
    public boolean gestureRecognizerShouldReceiveTouch(GestureRecognizer gestureRecognizer, MotionEvent touch) {
        // Refuses touches that land inside the content view, so taps on rows reach the table and
        // do not close the view; touches outside it go to the tap recognizer.
        if (touch.getPointerCount() > 0) {
            Point touchPoint = BKView.getLocationInView(touch, mContentView);
            Rect contentViewBound = BKView.getBounds(mContentView);
            if (contentViewBound.contains(touchPoint)) {
                return false;
            }
        }
        return true;
    }

    public void didTapWithGestureRecognizer(GestureRecognizer gestureRecognizer) {
        // Checks the tap location again against the content view's bounds and asks the delegate to
        // close only for taps outside it, doing nothing when no delegate is set.
        Point touchPoint = gestureRecognizer.getLocationInView(mContentView);
        Rect contentViewBound = BKView.getBounds(mContentView);
        if (contentViewBound.contains(touchPoint) == false) {
            if (mDelegate != null) {
                mDelegate.marksViewDidRequestToClose(this);
            }
        }
    }

    @Override
    public void release() {
        super.release();
    }

}
