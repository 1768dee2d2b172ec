/*
 * A text-selection pop-up menu for a book view. It shows one of two button bars: one for a plain
 * selection and one for an existing highlight, which adds delete and color buttons. A color-picker
 * bar slides in and out sideways. Subviews come either from a tablet or phone layout, found by tag
 * in onInflateView, or from placeholders built in onCreateView. Presses go through each
 * BKTabMenuView's menuButtonPressed, come back to tabMenuViewDidSelectMenuAtIndex, and are turned
 * into Delegate calls. The color bar's x origin is the only record of whether it is shown, and
 * setTheme reads buttons by position, so it must run after the subviews exist.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKButton;
import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKTabMenuView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusSelectionMenu extends BKView implements BKTabMenuView.Delegate {

    //------------------------------------------------------------------------------
    //=== Static Methods ===
    //------------------------------------------------------------------------------

    public static PapyrusSelectionMenu loadFromXml() {
        // The layout is picked by BaseKit.isTablet(), and the cast assumes the root of either
        // layout is this class.
        PapyrusSelectionMenu selectionMenu;
        if (BaseKit.isTablet()) {
            selectionMenu = (PapyrusSelectionMenu)BaseKit.loadFromXml("selectionmenu_tablet");
        }
        else {
            selectionMenu = (PapyrusSelectionMenu)BaseKit.loadFromXml("selectionmenu_phone");
        }
        return selectionMenu;
    }

    //------------------------------------------------------------------------------
    //=== Constructors ===
    //------------------------------------------------------------------------------

    public PapyrusSelectionMenu(Context context) {
        super(context);
    }

    public PapyrusSelectionMenu(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * Layout-driven constructors pass the attributes unchanged to BKView, which may later hand
     * them to onCreateView.
     */
    public PapyrusSelectionMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusSelectionMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    //------------------------------------------------------------------------------
    //=== Overridden Methods ===
    //------------------------------------------------------------------------------

    @Override
    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);
        // With no attributes there is no layout to search, so placeholder bars and labels are made
        // in code. The counts (5, 5, 7 buttons and 10 labels) cover every index that initSubviews
        // and applyTheme read later, so their indexed lookups stay in range.
        if (attrs == null) {
            mSelectionMenu = new BKTabMenuView(getContext());
            mHighlightMenu = new BKTabMenuView(getContext());
            mColorMenu = new BKTabMenuView(getContext());
            mColorButton = new BKButton(getContext());
            mCloseColorButton = new BKButton(getContext());
            mSelectionMenu.setButtons(BKArrayList.getArrayWithObjectForCount(new BKButton(getContext()), 5));
            mHighlightMenu.setButtons(BKArrayList.getArrayWithObjectForCount(new BKButton(getContext()), 5));
            mColorMenu.setButtons(BKArrayList.getArrayWithObjectForCount(new BKButton(getContext()), 7));
            mMenuLabels = BKArrayList.getArrayWithObjectForCount(new BKLabel(getContext()), 10);
        }
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();
        // These tags are the contract with both layout files, and each later step uses the views
        // found here.
        mSelectionMenu = (BKTabMenuView)findViewWithTag("selectionMenu", BKTabMenuView.class);
        mHighlightMenu = (BKTabMenuView)findViewWithTag("highlightMenu", BKTabMenuView.class);
        mColorMenu = (BKTabMenuView)findViewWithTag("colorMenu", BKTabMenuView.class);
        mColorButton = (BKButton)findViewWithTag("colorButton", BKButton.class);
        mCloseColorButton = (BKButton)findViewWithTag("closeColorButton", BKButton.class);

        // List order sets the index that the tab menu reports: 0 highlight, 1 memo, 2 dictionary,
        // 3 search, 4 copy. Each button targets the tab menu's own menuButtonPressed, and
        // setDelegate(this) lets that tab menu report the index back to this view.
        ArrayList<BKButton> selectionButtons = new ArrayList<BKButton>();
        selectionButtons.add((BKButton)mSelectionMenu.findViewWithTag("highlightButton", BKButton.class));
        selectionButtons.get(0).addTargetWithAction(mSelectionMenu, "menuButtonPressed");
        selectionButtons.add((BKButton)mSelectionMenu.findViewWithTag("memoButton", BKButton.class));
        selectionButtons.get(1).addTargetWithAction(mSelectionMenu, "menuButtonPressed");
        selectionButtons.add((BKButton)mSelectionMenu.findViewWithTag("dictionaryButton", BKButton.class));
        selectionButtons.get(2).addTargetWithAction(mSelectionMenu, "menuButtonPressed");
        selectionButtons.add((BKButton)mSelectionMenu.findViewWithTag("searchButton", BKButton.class));
        selectionButtons.get(3).addTargetWithAction(mSelectionMenu, "menuButtonPressed");
        selectionButtons.add((BKButton)mSelectionMenu.findViewWithTag("copyButton", BKButton.class));
        selectionButtons.get(4).addTargetWithAction(mSelectionMenu, "menuButtonPressed");
        // setButtons replaces any placeholder list from onCreateView with the buttons found in the
        // layout.
        mSelectionMenu.setButtons(selectionButtons);
        mSelectionMenu.setDelegate(this);

        // The highlight bar reuses the selection bar's positions 1 to 4, so
        // tabMenuViewDidSelectMenuAtIndex needs to tell the two bars apart only at index 0, which
        // is delete here.
        ArrayList<BKButton> highlightButtons = new ArrayList<BKButton>();
        highlightButtons.add((BKButton)mHighlightMenu.findViewWithTag("deleteButton", BKButton.class));
        highlightButtons.get(0).addTargetWithAction(mHighlightMenu, "menuButtonPressed");
        highlightButtons.add((BKButton)mHighlightMenu.findViewWithTag("memoButton", BKButton.class));
        highlightButtons.get(1).addTargetWithAction(mHighlightMenu, "menuButtonPressed");
        highlightButtons.add((BKButton)mHighlightMenu.findViewWithTag("dictionaryButton", BKButton.class));
        highlightButtons.get(2).addTargetWithAction(mHighlightMenu, "menuButtonPressed");
        highlightButtons.add((BKButton)mHighlightMenu.findViewWithTag("searchButton", BKButton.class));
        highlightButtons.get(3).addTargetWithAction(mHighlightMenu, "menuButtonPressed");
        highlightButtons.add((BKButton)mHighlightMenu.findViewWithTag("copyButton", BKButton.class));
        highlightButtons.get(4).addTargetWithAction(mHighlightMenu, "menuButtonPressed");
        // The sixth button targets colorButtonPressed on this view rather than the tab menu, so a
        // press slides in the color bar instead of going through the tab menu.
        highlightButtons.add((BKButton)mHighlightMenu.findViewWithTag("colorButton", BKButton.class));
        highlightButtons.get(5).addTargetWithAction(this, "colorButtonPressed");
        mHighlightMenu.setButtons(highlightButtons);
        mHighlightMenu.setDelegate(this);

        // Index 0 of the color bar is its close button, wired straight to closeColorButtonPressed.
        // color01Button to color06Button take indexes 1 to 6, and the delegate later gets index
        // minus one, so color01Button reports color 0.
        ArrayList<BKButton> colorButtons = new ArrayList<BKButton>();
        colorButtons.add((BKButton) mColorMenu.findViewWithTag("closeColorButton", BKButton.class));
        colorButtons.get(0).addTargetWithAction(this, "closeColorButtonPressed");
        colorButtons.add((BKButton) mColorMenu.findViewWithTag("color01Button", BKButton.class));
        colorButtons.get(1).addTargetWithAction(mColorMenu, "menuButtonPressed");
        colorButtons.add((BKButton) mColorMenu.findViewWithTag("color02Button", BKButton.class));
        colorButtons.get(2).addTargetWithAction(mColorMenu, "menuButtonPressed");
        colorButtons.add((BKButton) mColorMenu.findViewWithTag("color03Button", BKButton.class));
        colorButtons.get(3).addTargetWithAction(mColorMenu, "menuButtonPressed");
        colorButtons.add((BKButton) mColorMenu.findViewWithTag("color04Button", BKButton.class));
        colorButtons.get(4).addTargetWithAction(mColorMenu, "menuButtonPressed");
        colorButtons.add((BKButton) mColorMenu.findViewWithTag("color05Button", BKButton.class));
        colorButtons.get(5).addTargetWithAction(mColorMenu, "menuButtonPressed");
        colorButtons.add((BKButton) mColorMenu.findViewWithTag("color06Button", BKButton.class));
        colorButtons.get(6).addTargetWithAction(mColorMenu, "menuButtonPressed");
        mColorMenu.setButtons(colorButtons);
        mColorMenu.setDelegate(this);

        // Ten labels in button order: positions 0 to 4 belong to the selection bar and 5 to 9 to
        // the highlight bar. initSubviews sets each text by position, so reordering these adds
        // gives labels the wrong text.
        mMenuLabels = new ArrayList<BKLabel>();
        mMenuLabels.add((BKLabel)mSelectionMenu.findViewWithTag("highlightLabel", BKLabel.class));
        mMenuLabels.add((BKLabel)mSelectionMenu.findViewWithTag("memoLabel", BKLabel.class));
        mMenuLabels.add((BKLabel)mSelectionMenu.findViewWithTag("dictionaryLabel", BKLabel.class));
        mMenuLabels.add((BKLabel)mSelectionMenu.findViewWithTag("searchLabel", BKLabel.class));
        mMenuLabels.add((BKLabel)mSelectionMenu.findViewWithTag("copyLabel", BKLabel.class));
        mMenuLabels.add((BKLabel)mHighlightMenu.findViewWithTag("deleteLabel", BKLabel.class));
        mMenuLabels.add((BKLabel)mHighlightMenu.findViewWithTag("memoLabel", BKLabel.class));
        mMenuLabels.add((BKLabel)mHighlightMenu.findViewWithTag("dictionaryLabel", BKLabel.class));
        mMenuLabels.add((BKLabel)mHighlightMenu.findViewWithTag("searchLabel", BKLabel.class));
        mMenuLabels.add((BKLabel)mHighlightMenu.findViewWithTag("copyLabel", BKLabel.class));
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        BKLabel label;

        // Each label takes a localized string resource paired with a default text. Its font comes
        // from the SelectionMenu/MenuLabel entry, which is passed the label's current font.
        label = mMenuLabels.get(0);
        label.setText(BKResources.getLocalizedString(R.string.menu_highlight_underline, "밑줄"));
        label.setFont(BKResources.getLocalizedFont("SelectionMenu", "MenuLabel", label.getFont()));

        label = mMenuLabels.get(1);
        label.setText(BKResources.getLocalizedString(R.string.menu_highlight_memo, "메모"));
        label.setFont(BKResources.getLocalizedFont("SelectionMenu", "MenuLabel", label.getFont()));

        label = mMenuLabels.get(2);
        label.setText(BKResources.getLocalizedString(R.string.menu_highlight_define, "사전"));
        label.setFont(BKResources.getLocalizedFont("SelectionMenu", "MenuLabel", label.getFont()));

        label = mMenuLabels.get(3);
        label.setText(BKResources.getLocalizedString(R.string.menu_highlight_search, "검색"));
        label.setFont(BKResources.getLocalizedFont("SelectionMenu", "MenuLabel", label.getFont()));

        label = mMenuLabels.get(4);
        label.setText(BKResources.getLocalizedString(R.string.menu_highlight_copy, "복사"));
        label.setFont(BKResources.getLocalizedFont("SelectionMenu", "MenuLabel", label.getFont()));

        // Position 5 is the highlight bar's delete label. Positions 6 to 9 reuse the same string
        // resources as 1 to 4.
        label = mMenuLabels.get(5);
        label.setText(BKResources.getLocalizedString(R.string.menu_highlight_delete, "제거"));
        label.setFont(BKResources.getLocalizedFont("SelectionMenu", "MenuLabel", label.getFont()));

        label = mMenuLabels.get(6);
        label.setText(BKResources.getLocalizedString(R.string.menu_highlight_memo, "메모"));
        label.setFont(BKResources.getLocalizedFont("SelectionMenu", "MenuLabel", label.getFont()));

        label = mMenuLabels.get(7);
        label.setText(BKResources.getLocalizedString(R.string.menu_highlight_define, "사전"));
        label.setFont(BKResources.getLocalizedFont("SelectionMenu", "MenuLabel", label.getFont()));

        label = mMenuLabels.get(8);
        label.setText(BKResources.getLocalizedString(R.string.menu_highlight_search, "검색"));
        label.setFont(BKResources.getLocalizedFont("SelectionMenu", "MenuLabel", label.getFont()));

        label = mMenuLabels.get(9);
        label.setText(BKResources.getLocalizedString(R.string.menu_highlight_copy, "복사"));
        label.setFont(BKResources.getLocalizedFont("SelectionMenu", "MenuLabel", label.getFont()));

        BKButton button;
        Drawable drawable;

        // Color buttons start at index 1 because index 0 is the close button, so button i gets
        // color index i minus 1. Each button gets drawables in state slots 0 and 4 of
        // setBackgroundDrawable.
        button = mColorMenu.getButtons().get(1);
        drawable = getIconImageForColorAtIndex(0, false);
        button.setBackgroundDrawable(drawable, 0);
        drawable = getIconImageForColorAtIndex(0, true);
        button.setBackgroundDrawable(drawable, 4);

        button = mColorMenu.getButtons().get(2);
        drawable = getIconImageForColorAtIndex(1, false);
        button.setBackgroundDrawable(drawable, 0);
        drawable = getIconImageForColorAtIndex(1, true);
        button.setBackgroundDrawable(drawable, 4);

        button = mColorMenu.getButtons().get(3);
        drawable = getIconImageForColorAtIndex(2, false);
        button.setBackgroundDrawable(drawable, 0);
        drawable = getIconImageForColorAtIndex(2, true);
        button.setBackgroundDrawable(drawable, 4);

        button = mColorMenu.getButtons().get(4);
        drawable = getIconImageForColorAtIndex(3, false);
        button.setBackgroundDrawable(drawable, 0);
        drawable = getIconImageForColorAtIndex(3, true);
        button.setBackgroundDrawable(drawable, 4);

        button = mColorMenu.getButtons().get(5);
        drawable = getIconImageForColorAtIndex(4, false);
        button.setBackgroundDrawable(drawable, 0);
        drawable = getIconImageForColorAtIndex(4, true);
        button.setBackgroundDrawable(drawable, 4);

        button = mColorMenu.getButtons().get(6);
        drawable = getIconImageForColorAtIndex(5, false);
        button.setBackgroundDrawable(drawable, 0);
        drawable = getIconImageForColorAtIndex(5, true);
        button.setBackgroundDrawable(drawable, 4);

        // Always starts with the selection bar shown, whatever mHighlightMode holds. The color bar
        // is placed to match mWantsColorMenu with no animation.
        mSelectionMenu.setHidden(false);
        mHighlightMenu.setHidden(true);
        setColorMenuVisible(mWantsColorMenu, false);
    }

    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();
        // Each layout pass puts the color bar back where mWantsColorMenu asks, without animation.
        // Because setColorMenuVisible returns early when the state already matches, a pass that
        // changes nothing moves nothing.
        setColorMenuVisible(mWantsColorMenu, false);
    }

    //------------------------------------------------------------------------------
    //=== Public Methods ===
    //------------------------------------------------------------------------------

    public void setHighlightMode(boolean yn) {
        // Only swaps which of the two bars is hidden. The color bar's position and mWantsColorMenu
        // are left as they are.
        mHighlightMode = yn;
        if (mHighlightMode) {
            mSelectionMenu.setHidden(true);
            mHighlightMenu.setHidden(false);
        }
        else {
            mSelectionMenu.setHidden(false);
            mHighlightMenu.setHidden(true);
        }
    }

    public boolean isHighlightMode() {
        return mHighlightMode;
    }

    public void setWantsColorMenu(boolean wantsColorMenu) {
        // Only stores the wish. The bar moves at the next initSubviews or layoutSubviews, not
        // here.
        mWantsColorMenu = wantsColorMenu;
    }

    public boolean wantsColorMenu() {
        return mWantsColorMenu;
    }

    public void setColorIndex(int colorIndex) {
        // The index goes straight to the color tab menu, whose button 0 is the close button.
        // Unlike selectionMenuDidChangeColorAtIndex, no offset of one is applied in either
        // direction here.
        mColorMenu.selectMenuAtIndex(colorIndex);
    }

    public int getColorIndex() {
        return mColorMenu.getSelectIndex();
    }

    public void setDelegate(Delegate delegate) {
        // The delegate is called without a null check from button handlers and
        // tabMenuViewDidSelectMenuAtIndex, so it must be set before the user can press anything.
        mDelegate = delegate;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void setTheme(String theme) {
        // Stores the theme and applies it at once, so the bars and their buttons must already be
        // set up.
        mTheme = theme;
        applyTheme(mTheme);
    }

    //------------------------------------------------------------------------------
    //=== Private Methods ===
    //------------------------------------------------------------------------------

    protected void applyTheme(String theme) {
        // All three bars share the same theme menu color entry, and every label gets one label
        // color entry. Button icons are assigned by list position, which must match the order
        // built in onInflateView.
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
        mSelectionMenu.setBackgroundColor(themeData.getMenuColorForTheme(0, theme));
        mHighlightMenu.setBackgroundColor(themeData.getMenuColorForTheme(0, theme));
        mColorMenu.setBackgroundColor(themeData.getMenuColorForTheme(0, theme));
        for (BKLabel label : mMenuLabels) {
            label.setTextColor(themeData.getLabelColorForTheme(2, theme));
        }
        BKButton button;
        Drawable drawable;
        button = mSelectionMenu.getButtons().get(0);
        drawable = themeData.getImageNamed("bookview_selection_btn_highlight.png", theme, "BookView");
        button.setImageDrawable(drawable, 0);
        button = mSelectionMenu.getButtons().get(1);
        drawable = themeData.getImageNamed("bookview_selection_btn_memo.png", theme, "BookView");
        button.setImageDrawable(drawable, 0);
        button = mSelectionMenu.getButtons().get(2);
        drawable = themeData.getImageNamed("bookview_selection_btn_dictionary.png", theme, "BookView");
        button.setImageDrawable(drawable, 0);
        button = mSelectionMenu.getButtons().get(3);
        drawable = themeData.getImageNamed("bookview_selection_btn_search.png", theme, "BookView");
        button.setImageDrawable(drawable, 0);
        button = mSelectionMenu.getButtons().get(4);
        drawable = themeData.getImageNamed("bookview_selection_btn_copy.png", theme, "BookView");
        button.setImageDrawable(drawable, 0);
        // The highlight bar's sixth (color) button gets no icon here; only positions 0 to 4 are
        // themed.
        button = mHighlightMenu.getButtons().get(0);
        drawable = themeData.getImageNamed("bookview_selection_btn_delete.png", theme, "BookView");
        button.setImageDrawable(drawable, 0);
        button = mHighlightMenu.getButtons().get(1);
        drawable = themeData.getImageNamed("bookview_selection_btn_memo.png", theme, "BookView");
        button.setImageDrawable(drawable, 0);
        button = mHighlightMenu.getButtons().get(2);
        drawable = themeData.getImageNamed("bookview_selection_btn_dictionary.png", theme, "BookView");
        button.setImageDrawable(drawable, 0);
        button = mHighlightMenu.getButtons().get(3);
        drawable = themeData.getImageNamed("bookview_selection_btn_search.png", theme, "BookView");
        button.setImageDrawable(drawable, 0);
        button = mHighlightMenu.getButtons().get(4);
        drawable = themeData.getImageNamed("bookview_selection_btn_copy.png", theme, "BookView");
        button.setImageDrawable(drawable, 0);
        // The root-level color and close-color buttons get next and back arrow images for opening
        // and closing the color bar.
        drawable = themeData.getImageNamed("bookview_btn_next.png", theme, "BookView");
        mColorButton.setImageDrawable(drawable, 0);
        drawable = themeData.getImageNamed("bookview_btn_back.png", theme, "BookView");
        mCloseColorButton.setImageDrawable(drawable, 0);
    }

    /**
     * Set in onCreateView or onInflateView; every later method uses them without null checks.
     */
    protected BKTabMenuView mSelectionMenu;
    protected BKTabMenuView mHighlightMenu;
    protected BKTabMenuView mColorMenu;
    protected BKButton mColorButton;
    protected BKButton mCloseColorButton;
    /**
     * Ten labels, laid out by position as described in onInflateView.
     */
    protected ArrayList<BKLabel> mMenuLabels;

    private boolean mColorIndex;

    /**
     * Which bar setHighlightMode last showed. initSubviews shows the selection bar without reading
     * this.
     */
    private boolean mHighlightMode;
    /**
     * The wished-for state of the color bar, applied on layout. The real state is read from the
     * bar's x origin.
     */
    private boolean mWantsColorMenu;

    /**
     * Receiver of every button event; must be non-null before presses arrive.
     */
    protected PapyrusSelectionMenu.Delegate mDelegate;
    protected String mTheme;

    /**
     * Builds a color swatch: a GradientDrawable filled with the entry at colorIndex from
     * PapyrusHighlight.getAvailableColors(), with a 25 dp corner radius and a 2 dp gray stroke of
     * RGB 115,115,115. initSubviews asks for indexes 0 to 5, so the array must hold at least six
     * colors.
     */
    private Drawable getIconImageForColorAtIndex(int colorIndex, boolean selected) {
        GradientDrawable drawable = new GradientDrawable();
        int[] colors = PapyrusHighlight.getAvailableColors();
        drawable.setCornerRadius(DisplayUtils.DP2PX(25));
        drawable.setColor(colors[colorIndex]);
        drawable.setStroke((int)DisplayUtils.DP2PX(2), Color.argb(255, 115, 115, 115));
        return drawable;
    }

    private void setColorMenuVisible(boolean visible, boolean animated) {
        // Leaving early when the state already matches keeps repeated layout passes from moving
        // the bar or restarting an animation.
        if (isColorMenuVisible() == visible) {
            return;
        }
        // Only x changes: 0 when shown, and the bar's own width when hidden, so it slides right by
        // its width. For a 300-wide bar, it sits at x=300 when hidden and at x=0 when shown. y,
        // width and height are kept.
        float x = (visible ? 0 : BKView.getBounds(mColorMenu).width);
        float y = BKView.getOrigin(mColorMenu).y;
        float w = BKView.getBounds(mColorMenu).width;
        float h = BKView.getBounds(mColorMenu).height;
        if (animated) {
            // A final copy of x so the anonymous Runnable can use it. 100 is the duration handed
            // to BKAnimator.
            final float targetX =  x;
            BKAnimator.animateWithDuration(100, new Runnable() {
                @Override
                public void run() {
                    BKView.setFrame(mColorMenu, new Rect(targetX, y, w, h));
                }
            });
        }
        else {
            BKView.setFrame(mColorMenu, new Rect(x, y, w, h));
        }
    }

    private boolean isColorMenuVisible() {
        // Counts as visible when the bar's left edge lies inside this view's width. With both 320
        // wide, x=320 reads as hidden and x=0 as visible.
        return (BKView.getOrigin(mColorMenu).x < getBounds().width);
    }

    public void colorButtonPressed(View sender) {
        // Slides the bar in with animation first, then tells the delegate that color mode began.
        setColorMenuVisible(true, true);
        mDelegate.selectionMenuDidEnterColorMode(this);
    }

    public void closeColorButtonPressed(View sender) {
        // Slides the bar out, then tells the delegate that color mode ended. The close button
        // never reaches tabMenuViewDidSelectMenuAtIndex as a color choice.
        setColorMenuVisible(false, true);
        mDelegate.selectionMenuDidLeaveColorMode(this);
    }

    //------------------------------------------------------------------------------
    //=== BKTabMenuView.Delegate Methods ===
    //------------------------------------------------------------------------------

    public void tabMenuViewDidSelectMenuAtIndex(BKTabMenuView tabMenuView, int index) {
        // Both bars share one index map. Only index 0 differs: highlight on the selection bar,
        // delete on the highlight bar. Indexes 1 to 5 give the same delegate call whichever bar
        // sent them.
        if ((tabMenuView==mSelectionMenu) || (tabMenuView==mHighlightMenu)) {
            BKButton button = tabMenuView.getButtons().get(index);
            if (index == 0) {
                if (tabMenuView == mSelectionMenu) {
                    mDelegate.selectionMenuDidPressHighlightButton(this, button);
                }
                else if (tabMenuView == mHighlightMenu) {
                    mDelegate.selectionMenuDidPressDeleteButton(this, button);
                }
            }
            else if (index == 1) {
                mDelegate.selectionMenuDidPressMemoButton(this, button);
            }
            else if (index == 2) {
                mDelegate.selectionMenuDidPressDictionaryButton(this, button);
            }
            else if (index == 3) {
                mDelegate.selectionMenuDidPressSearchButton(this, button);
            }
            else if (index == 4) {
                mDelegate.selectionMenuDidPressCopyButton(this, button);
            }
            else if (index == 5) {
                mDelegate.selectionMenuDidPressShareButton(this, button);
            }
        }
        // A separate if, not an else. Color bar index 0 is the close button and is skipped, and
        // indexes 1 to 6 become color indexes 0 to 5. For example, a press on color03Button, at
        // index 3, reports color 2.
        if ((tabMenuView==mColorMenu) && (index > 0)) {
            mDelegate.selectionMenuDidChangeColorAtIndex(this, index-1);
        }
    }

    //------------------------------------------------------------------------------
    //=== PapyrusSelectionMenu.Delegate Interface ===
    //------------------------------------------------------------------------------

    public interface Delegate {
        /**
         * Button callbacks get this menu and the pressed button, so a receiver can place UI next
         * to the sender.
         */
        void selectionMenuDidPressHighlightButton(PapyrusSelectionMenu selectionMenu, BKButton sender);
        void selectionMenuDidPressMemoButton(PapyrusSelectionMenu selectionMenu, BKButton sender);
        void selectionMenuDidPressDictionaryButton(PapyrusSelectionMenu selectionMenu, BKButton sender);
        void selectionMenuDidPressSearchButton(PapyrusSelectionMenu selectionMenu, BKButton sender);
        void selectionMenuDidPressCopyButton(PapyrusSelectionMenu selectionMenu, BKButton sender);
        void selectionMenuDidPressDeleteButton(PapyrusSelectionMenu selectionMenu, BKButton sender);
        void selectionMenuDidPressShareButton(PapyrusSelectionMenu selectionMenu, BKButton sender);
        /**
         * Color-mode callbacks come after the bar has started sliding.
         * selectionMenuDidChangeColorAtIndex gets a zero-based color index, already shifted past
         * the close button.
         */
        void selectionMenuDidLeaveColorMode(PapyrusSelectionMenu selectionMenu);
        void selectionMenuDidEnterColorMode(PapyrusSelectionMenu selectionMenu);
        void selectionMenuDidChangeColorAtIndex(PapyrusSelectionMenu selectionMenu, int colorIndex);
    }

}
