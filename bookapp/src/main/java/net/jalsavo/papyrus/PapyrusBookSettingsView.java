/*
 * Runs the reading-settings panel. It builds its child views in code or finds them by tag after
 * inflation, then reloadData pulls each current value from the Delegate into the sliders, tab
 * menus and toggle buttons. User changes come back through the slider, tab-menu and button
 * callbacks and are reported to the Delegate, while a PapyrusSbmlView preview reloads a fixed
 * sample file to show the chosen font scale and theme. setTheme and setOrientation restyle the
 * panel through applyTheme and then position it through layoutWithOrientation. setDelegate must
 * run before reloadData or any user input, because those paths call the delegate directly.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKButton;
import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.basekit.BKMenuSlider;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKSlider;
import net.jalsavo.papyrus.basekit.BKTabMenuView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.ImageUtils;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

/**
 * Serves as the delegate for its two tab menus, its two menu sliders and its preview view, and
 * tells the callbacks apart by comparing the sender with its own fields.
 */
public class PapyrusBookSettingsView extends BKView implements BKTabMenuView.Delegate, BKMenuSlider.Delegate, PapyrusSbmlView.Delegate {
    /**
     * The getters feed reloadData. The DidChange callbacks fire as the user moves a control.
     * DidRequestToClose comes from the close button or from a touch that ends outside the content
     * view.
     */
    public interface Delegate {
        public void bookSettingsViewDidRequestToClose(PapyrusBookSettingsView bookSettingsView);
        public float getFontSizeForBookSettingsView(PapyrusBookSettingsView bookSettingsView);
        public float getFontScaleForBookSettingsView(PapyrusBookSettingsView bookSettingsView);
        public String getThemeForBookSettingsView(PapyrusBookSettingsView bookSettingsView);
        public float getBrightnessForBookSettingsView(PapyrusBookSettingsView bookSettingsView);
        public String getTurnEffectForBookSettingsView(PapyrusBookSettingsView bookSettingsView);
        public boolean isAutoPageTurnForBookSettingsView(PapyrusBookSettingsView bookSettingsView);
        public boolean isAutoSyncForBookSettingsView(PapyrusBookSettingsView bookSettingsView);
        public void bookSettingsViewDidChangeFontScale(PapyrusBookSettingsView bookSettingsView, float fontScale);
        public void bookSettingsViewDidChangeTheme(PapyrusBookSettingsView bookSettingsView, String theme);
        public void bookSettingsViewDidChangeBrightness(PapyrusBookSettingsView bookSettingsView, float brightness);
        public void bookSettingsViewDidChangeTurnEffect(PapyrusBookSettingsView bookSettingsView, String turnEffect);
        public void bookSettingsViewDidChangeAutoPageTurn(PapyrusBookSettingsView bookSettingsView, boolean value);
        public void bookSettingsViewDidChangeAutoSync(PapyrusBookSettingsView bookSettingsView, boolean value);
    }

    /**
     * A slider position is an index into this table, from 0 to 8, and 1.0 sits at index 4.
     * reloadData looks for the delegate's scale here within 1e-6, and a scale that is not in the
     * table leaves the slider and mFontScaleIndex as they were.
     */
    private static final float FONT_SCALES[] = new float[] { 0.8f, 0.85f, 0.9f, 0.95f, 1.0f, 1.1f, 1.25f, 1.45f, 1.7f };
    /**
     * The order must match the theme buttons listed in onInflateView and the buttons that
     * applyTheme paints as 0 to 4, because the tab menu's selected index is used directly as the
     * position in this array.
     */
    private static final String THEMES[] = new String[] { "White", "Sepia", "Gray", "Paper", "Night" };
    /**
     * Its order must match the turn-effect buttons in onInflateView and the icons in applyTheme. A
     * selected index maps straight to the name sent to the delegate.
     */
    private static final String TURN_EFFECTS[] = new String[] { "Curl", "Slide", "Dissolve", "None", "Scroll" };

    protected Delegate mDelegate;

    /**
     * Holds the last value given to setTheme. Each setter passes both mTheme and mOrientation to
     * applyTheme, so whichever has not been set yet goes in as null.
     */
    protected String mTheme;
    /**
     * Holds the last value given to setOrientation. A null orientation compares unequal to
     * LANDSCAPE, so applyTheme and layoutWithOrientation treat it as portrait.
     */
    protected PapyrusBook.Orientation mOrientation;

    protected View mContentView;
    protected View mTitleBar;
    protected BKLabel mTitleLabel;

    protected PapyrusSbmlView mPreviewView;
    protected View mBrightnessMask;
    protected BKMenuSlider mFontScaleSlider;
    protected BKTabMenuView mThemeMenu;
    protected BKMenuSlider mBrightnessSlider;
    protected BKTabMenuView mTurnEffectMenu;
    protected BKButton mAutoPageTurnButton;
    protected BKButton mAutoSyncOnButton;
    protected BKButton mAutoSyncOffButton;

    protected BKButton mCloseButton;

    /**
     * The font-scale index last applied. The min and max buttons step from it, and a slider drag
     * uses it to skip the preview reload when rounding lands on the same index. It stays at Java's
     * default of 0 until reloadData finds a match.
     */
    protected int mFontScaleIndex;
    /**
     * Made in initAttributes and handed to the preview through getResourceLoaderForSbmlView when
     * the preview loads its sample file.
     */
    protected PapyrusAssetResourceLoader mResourceLoader;

    public PapyrusBookSettingsView(Context context) {
        super(context);
    }

    public PapyrusBookSettingsView(Context context, Rect frame) {
        super(context, frame);
    }

    public PapyrusBookSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusBookSettingsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);

        if (attrs == null) {
            mContentView = new View(getContext());
            mTitleBar = new View(getContext());
            mTitleLabel = new BKLabel(getContext());
            mCloseButton = new BKButton(getContext());

            mPreviewView = new PapyrusSbmlView(getContext());
            mBrightnessMask = new View(getContext());
            mFontScaleSlider = new BKMenuSlider(getContext());
            mThemeMenu = new BKTabMenuView(getContext());
            mBrightnessSlider = new BKMenuSlider(getContext());
            mTurnEffectMenu = new BKTabMenuView(getContext());
            mAutoPageTurnButton = new BKButton(getContext());
            mAutoSyncOnButton = new BKButton(getContext());
            mAutoSyncOffButton = new BKButton(getContext());

            mThemeMenu.setButtons(BKArrayList.getArrayWithObjectForCount(new BKButton(getContext()), THEMES.length));
            mTurnEffectMenu.setButtons(BKArrayList.getArrayWithObjectForCount(new BKButton(getContext()), TURN_EFFECTS.length));
        }
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();

        mContentView = findViewWithTag("contentView", View.class);
        mTitleBar = findViewWithTag("titleBar", View.class);
        mTitleLabel = (BKLabel)findViewWithTag("titleLabel", BKLabel.class);
        mCloseButton = (BKButton)findViewWithTag("closeButton", BKButton.class);

        mPreviewView = (PapyrusSbmlView)findViewWithTag("previewView", PapyrusSbmlView.class);
        mBrightnessMask = findViewWithTag("brightnessMask", View.class);
        mFontScaleSlider = (BKMenuSlider)findViewWithTag("fontScaleSlider", BKMenuSlider.class);
        mThemeMenu = (BKTabMenuView)findViewWithTag("themeMenu", BKTabMenuView.class);
        mBrightnessSlider = (BKMenuSlider)findViewWithTag("brightnessSlider", BKMenuSlider.class);
        mTurnEffectMenu = (BKTabMenuView)findViewWithTag("turnEffectMenu", BKTabMenuView.class);
        mAutoPageTurnButton = (BKButton)findViewWithTag("autoPageTurnButton", BKButton.class);
        mAutoSyncOnButton = (BKButton)findViewWithTag("autoSyncOnButton", BKButton.class);
        mAutoSyncOffButton = (BKButton)findViewWithTag("autoSyncOffButton", BKButton.class);

        // mFontScaleSlider
        {
            // Sets up a chain: the inner BKSlider reports to the menu slider, the min and max
            // buttons target the menu slider, and the menu slider in turn reports to this view
            // through its Delegate. That is how menuSliderDidChangeValue and the min and max
            // callbacks below are reached.
            mFontScaleSlider.setSlider((BKSlider)mFontScaleSlider.findViewWithTag("slider", BKSlider.class));
            mFontScaleSlider.getSlider().setDelegate(mFontScaleSlider);
            mFontScaleSlider.setMaxButton((BKButton)mFontScaleSlider.findViewWithTag("maxButton", BKButton.class));
            mFontScaleSlider.getMaxButton().addTargetWithAction(mFontScaleSlider, "maxButtonPressed");
            mFontScaleSlider.setMinButton((BKButton)mFontScaleSlider.findViewWithTag("minButton", BKButton.class));
            mFontScaleSlider.getMinButton().addTargetWithAction(mFontScaleSlider, "minButtonPressed");
            mFontScaleSlider.setDelegate(this);
        }
        // mThemeMenu
        {
            // The buttons are added in THEMES order, so list index i stands for THEMES[i].
            ArrayList<BKButton> buttons = new ArrayList<>();

            buttons.add((BKButton)mThemeMenu.findViewWithTag("whiteButton", BKButton.class));
            buttons.get(0).addTargetWithAction(mThemeMenu, "menuButtonPressed");
            buttons.add((BKButton)mThemeMenu.findViewWithTag("sepiaButton", BKButton.class));
            buttons.get(1).addTargetWithAction(mThemeMenu, "menuButtonPressed");
            buttons.add((BKButton)mThemeMenu.findViewWithTag("grayButton", BKButton.class));
            buttons.get(2).addTargetWithAction(mThemeMenu, "menuButtonPressed");
            buttons.add((BKButton)mThemeMenu.findViewWithTag("paperButton", BKButton.class));
            buttons.get(3).addTargetWithAction(mThemeMenu, "menuButtonPressed");
            // The button tagged "blackButton" takes index 4, which THEMES names "Night".
            buttons.add((BKButton)mThemeMenu.findViewWithTag("blackButton", BKButton.class));
            buttons.get(4).addTargetWithAction(mThemeMenu, "menuButtonPressed");
            mThemeMenu.setButtons(buttons);
            mThemeMenu.setDelegate(this);
        }
        // mBrightnessSlider
        {
            // Wired the same way as the font-scale slider. Its min and max buttons still reach
            // this view, but the min and max handlers below act only on the font-scale slider.
            mBrightnessSlider.setSlider((BKSlider)mBrightnessSlider.findViewWithTag("slider", BKSlider.class));
            mBrightnessSlider.getSlider().setDelegate(mBrightnessSlider);
            mBrightnessSlider.setMaxButton((BKButton)mBrightnessSlider.findViewWithTag("maxButton", BKButton.class));
            mBrightnessSlider.getMaxButton().addTargetWithAction(mBrightnessSlider, "maxButtonPressed");
            mBrightnessSlider.setMinButton((BKButton)mBrightnessSlider.findViewWithTag("minButton", BKButton.class));
            mBrightnessSlider.getMinButton().addTargetWithAction(mBrightnessSlider, "minButtonPressed");
            mBrightnessSlider.setDelegate(this);
        }
        // mTurnEffectMenu
        {
            // The buttons are added in TURN_EFFECTS order, so index i is reported as
            // TURN_EFFECTS[i].
            ArrayList<BKButton> buttons = new ArrayList<>();

            buttons.add((BKButton)mTurnEffectMenu.findViewWithTag("curlButton", BKButton.class));
            buttons.get(0).addTargetWithAction(mTurnEffectMenu, "menuButtonPressed");
            buttons.add((BKButton)mTurnEffectMenu.findViewWithTag("slideButton", BKButton.class));
            buttons.get(1).addTargetWithAction(mTurnEffectMenu, "menuButtonPressed");
            buttons.add((BKButton)mTurnEffectMenu.findViewWithTag("dissolveButton", BKButton.class));
            buttons.get(2).addTargetWithAction(mTurnEffectMenu, "menuButtonPressed");
            buttons.add((BKButton)mTurnEffectMenu.findViewWithTag("noneButton", BKButton.class));
            buttons.get(3).addTargetWithAction(mTurnEffectMenu, "menuButtonPressed");
            buttons.add((BKButton)mTurnEffectMenu.findViewWithTag("scrollButton", BKButton.class));
            buttons.get(4).addTargetWithAction(mTurnEffectMenu, "menuButtonPressed");
            mTurnEffectMenu.setButtons(buttons);
            mTurnEffectMenu.setDelegate(this);
        }
        // others...
        {
            // The targets are named by string, so these names must stay in step with the public
            // handler methods further down.
            mAutoPageTurnButton.addTargetWithAction(this, "autoPageTurnButtonPressed");
            mAutoSyncOnButton.addTargetWithAction(this, "autoSyncOnButtonPressed");
            mAutoSyncOffButton.addTargetWithAction(this, "autoSyncOffButtonPressed");
            mCloseButton.addTargetWithAction(this, "closeButtonPressed");
        }
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();

        // One loader per settings view. The preview's sbml content fetches its resources through
        // it.
        mResourceLoader = new PapyrusAssetResourceLoader("Papyrus");
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        mTitleLabel.setFont(BKResources.getLocalizedFont("BookSettingsView", "TitleLabel", mTitleLabel.getFont()));
        mTitleLabel.setText(BKResources.getLocalizedString(R.string.label_settings, "설정"));

        mFontScaleSlider.setMinimumValue(0.f);
        // Evaluates to 8.0, so the font-scale slider runs over index positions from 0 to 8 rather
        // than over scale values.
        mFontScaleSlider.setMaximumValue(FONT_SCALES.length - 1.f);
        // Both ends of the font-scale slider show the same localized character as their title.
        mFontScaleSlider.getMinButton().setTitle(BKResources.getLocalizedString(R.string.label_title_char, "가"), 0);
        mFontScaleSlider.getMaxButton().setTitle(BKResources.getLocalizedString(R.string.label_title_char, "가"), 0);

        mBrightnessSlider.setMinimumValue(0.f);
        // Brightness runs from 0 to 1. menuSliderDidChangeValue and reloadData turn it into the
        // opacity of the dimming mask.
        mBrightnessSlider.setMaximumValue(1.f);

        // With this set, the preview asks this view for its resource loader and root view
        // controller when it loads the sample file.
        mPreviewView.setDelegate(this);
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /**
     * This setter and the ones below only swap the stored reference. Nothing is re-wired, restyled
     * or laid out again until setTheme, setOrientation or reloadData runs.
     */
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

    public void setPreviewView(PapyrusSbmlView previewView) {
        mPreviewView = previewView;
    }

    public PapyrusSbmlView getPreviewView() {
        return mPreviewView;
    }

    public void setBrightnessMask(View brightnessMask) {
        mBrightnessMask = brightnessMask;
    }

    public View getBrightnessMask() {
        return mBrightnessMask;
    }

    public void setFontScaleSlider(BKMenuSlider fontScaleSlider) {
        mFontScaleSlider = fontScaleSlider;
    }

    public BKMenuSlider getFontScaleSlider() {
        return mFontScaleSlider;
    }

    public void setThemeMenu(BKTabMenuView themeMenu) {
        mThemeMenu = themeMenu;
    }

    public BKTabMenuView getThemeMenu() {
        return mThemeMenu;
    }

    public void setTurnEffectMenu(BKTabMenuView turnEffectMenu) {
        mTurnEffectMenu = turnEffectMenu;
    }

    public BKTabMenuView getTurnEffectMenu() {
        return mTurnEffectMenu;
    }

    public void setBrightnessSlider(BKMenuSlider brightnessSlider) {
        mBrightnessSlider = brightnessSlider;
    }

    public BKMenuSlider getBrightnessSlider() {
        return mBrightnessSlider;
    }

    public void setAutoPageTurnButton(BKButton autoPageTurnButton) {
        mAutoPageTurnButton = autoPageTurnButton;
    }

    public BKButton getAutoPageTurnButton() {
        return mAutoPageTurnButton;
    }

    public void setCloseButton(BKButton closeButton) {
        mCloseButton = closeButton;
    }

    public BKButton getCloseButton() {
        return mCloseButton;
    }

    /**
     * Restyles before laying out, because some images come in landscape variants. The layout step
     * ends by reloading the preview.
     */
    public void setOrientation(PapyrusBook.Orientation orientation) {
        mOrientation = orientation;

        applyTheme(mTheme, mOrientation);
        layoutWithOrientation(mOrientation);
    }

    /**
     * Restyles and lays out the panel only. It neither selects the theme in the tab menu nor
     * notifies the delegate.
     */
    public void setTheme(String theme) {
        mTheme = theme;

        applyTheme(mTheme, mOrientation);
        layoutWithOrientation(mOrientation);
    }

    /**
     * Pulls every current setting from the delegate and writes it into the controls, then
     * refreshes the preview. The delegate must already be set.
     */
    public void reloadData() {
        float fontScale;
        String theme, turnEffect;

        fontScale = mDelegate.getFontScaleForBookSettingsView(this);
        // For example, a delegate scale of 1.25 matches index 6, so the slider moves to position 6
        // and mFontScaleIndex becomes 6. The first entry within 1e-6 wins.
        for (int i=0; i < FONT_SCALES.length; i++) {
            if (Math.abs(FONT_SCALES[i] - fontScale) < 0.000001) {
                mFontScaleSlider.setValue(i);
                mFontScaleIndex = i;
                break;
            }
        }

        // The match is an exact, case-sensitive equals. A theme name that is not in THEMES leaves
        // the menu selection unchanged.
        theme = mDelegate.getThemeForBookSettingsView(this);
        for (int i=0; i < THEMES.length; i++) {
            if (THEMES[i].equals(theme)) {
                mThemeMenu.selectMenuAtIndex(i);
                break;
            }
        }

        mBrightnessSlider.setValue(mDelegate.getBrightnessForBookSettingsView(this));
        // Reads the value back from the slider, so the mask follows whatever value the slider
        // holds. Slider 1 gives alpha 0, slider 0 gives 0.5, and slider 0.6 gives 0.5 × 0.4 = 0.2.
        mBrightnessMask.setAlpha(0.5f * (1.f - mBrightnessSlider.getValue()));

        turnEffect = mDelegate.getTurnEffectForBookSettingsView(this);
        for (int i=0; i < TURN_EFFECTS.length; i++) {
            if (TURN_EFFECTS[i].equals(turnEffect)) {
                mTurnEffectMenu.selectMenuAtIndex(i);
                break;
            }
        }

        // With auto page turn on, both sync buttons are hidden. The On button is selected when
        // sync is false and the Off button when sync is true, the same pairing that
        // autoSyncOnButtonPressed and autoSyncOffButtonPressed use.
        mAutoPageTurnButton.setSelected(mDelegate.isAutoPageTurnForBookSettingsView(this));
        mAutoSyncOnButton.setHidden(mDelegate.isAutoPageTurnForBookSettingsView(this));
        mAutoSyncOnButton.setSelected(!mDelegate.isAutoSyncForBookSettingsView(this));
        mAutoSyncOffButton.setHidden(mDelegate.isAutoPageTurnForBookSettingsView(this));
        mAutoSyncOffButton.setSelected(mDelegate.isAutoSyncForBookSettingsView(this));

        // The preview takes the delegate's raw scale, not the table entry matched above, and then
        // reloads the sample so the new size shows.
        mPreviewView.setFontSize(mDelegate.getFontSizeForBookSettingsView(this));
        mPreviewView.setFontScale(mDelegate.getFontScaleForBookSettingsView(this));
        reloadPreview();
    }


    ///////////////////////////////////////////////////////////////////////////////////////////
    //
    // Protected Methods
    //
    ///////////////////////////////////////////////////////////////////////////////////////////

    protected void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        // Repaints every themed part of the panel for the given theme and orientation. The
        // landscape flag only picks image variants from PapyrusThemeData for the menu masks and
        // turn-effect icons.
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
        Drawable image;
        boolean landscape = orientation == PapyrusBook.Orientation.LANDSCAPE;
        int color;

        // The title label and title bar use one index of the theme colors, and the content
        // background uses another.
        mTitleLabel.setTextColor(themeData.getLabelColorForTheme(1, theme));
        mTitleBar.setBackgroundColor(themeData.getMenuColorForTheme(1, theme));
        mContentView.setBackgroundColor(themeData.getMenuColorForTheme(0, theme));

        mPreviewView.setTheme(theme);
        // The preview's background comes from PapyrusPageView's own theme drawable, found by
        // resolving the theme name first, so it matches a real page.
        image = PapyrusPageView.getBackgroundColorForTheme(PapyrusPageView.getThemeForName(theme));
        mPreviewView.setBackground(image);

        // Each slider gets a thumb built by its own call, so the two sliders never share one
        // Drawable instance, which keeps bounds and state per view.
        image = getThumbImageForTheme(theme);
        mFontScaleSlider.setThumbImage(image);
        // The alpha of 179 is about 70% opacity. Both sides of the font-scale track use this same
        // gray, stretched from a 1dp image.
        color = Color.argb(179, 115, 115, 115);
        image = ImageUtils.getImageWithColor(color, new Size(DisplayUtils.DP2PX(1), DisplayUtils.DP2PX(1)));
        mFontScaleSlider.setMinimumTrackImage(image);
        color = Color.argb(179, 115, 115, 115);
        image = ImageUtils.getImageWithColor(color, new Size(DisplayUtils.DP2PX(1), DisplayUtils.DP2PX(1)));
        mFontScaleSlider.setMaximumTrackImage(image);

        {
            // Each theme swatch is filled with the fixed color of the theme it represents,
            // whatever the current theme is. Only the selected mask, put in the button's state 4
            // slot, follows the current theme and orientation.
            BKButton button = mThemeMenu.getButtons().get(0);
            button.setBackgroundColor(themeData.getBackgroundColorForTheme("White"));
            image = themeData.getImageNamed("bookview_settings_selected_mask.png", theme, "BookView", landscape);
            button.setBackgroundDrawable(image, 4);
        }
        {
            BKButton button = mThemeMenu.getButtons().get(1);
            button.setBackgroundColor(themeData.getBackgroundColorForTheme("Sepia"));
            image = themeData.getImageNamed("bookview_settings_selected_mask.png", theme, "BookView", landscape);
            button.setBackgroundDrawable(image, 4);
        }
        {
            BKButton button = mThemeMenu.getButtons().get(2);
            button.setBackgroundColor(themeData.getBackgroundColorForTheme("Gray"));
            image = themeData.getImageNamed("bookview_settings_selected_mask.png", theme, "BookView", landscape);
            button.setBackgroundDrawable(image, 4);
        }
        {
            BKButton button = mThemeMenu.getButtons().get(3);
            // The paper swatch uses a bitmap tiled in both directions instead of a flat color. The
            // cast expects getImageNamed to return a BitmapDrawable for this PNG.
            image = themeData.getImageNamed("bookview_settings_theme_bg_paper.png", theme, "BookView");
            // Skips tiling when the image is missing. setBackground(null) then leaves the button
            // with no background.
            if (image != null) {
                ((BitmapDrawable)image).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            }
            button.setBackground(image);
            image = themeData.getImageNamed("bookview_settings_selected_mask.png", theme, "BookView", landscape);
            button.setBackgroundDrawable(image, 4);
        }
        {
            BKButton button = mThemeMenu.getButtons().get(4);
            button.setBackgroundColor(themeData.getBackgroundColorForTheme("Night"));
            image = themeData.getImageNamed("bookview_settings_selected_mask.png", theme, "BookView", landscape);
            button.setBackgroundDrawable(image, 4);
        }

        // The brightness track is opaque white on the lower side and the same 70% gray on the
        // upper side. The min and max icons come from the current theme.
        image = getThumbImageForTheme(theme);
        mBrightnessSlider.setThumbImage(image);
        color = Color.argb(255, 255, 255, 255);
        image = ImageUtils.getImageWithColor(color, new Size(DisplayUtils.DP2PX(1), DisplayUtils.DP2PX(1)));
        mBrightnessSlider.setMinimumTrackImage(image);
        color = Color.argb(179, 115, 115, 115);
        image = ImageUtils.getImageWithColor(color, new Size(DisplayUtils.DP2PX(1), DisplayUtils.DP2PX(1)));
        mBrightnessSlider.setMaximumTrackImage(image);
        image = themeData.getImageNamed("bookview_settings_brightness_icon_min.png", theme, "BookView");
        mBrightnessSlider.setMinIcon(image);
        image = themeData.getImageNamed("bookview_settings_brightness_icon_max.png", theme, "BookView");
        mBrightnessSlider.setMaxIcon(image);

        {
            // The icons go into the state 0 slot in TURN_EFFECTS order, and each button's selected
            // mask goes into its state 4 slot.
            BKButton button = mTurnEffectMenu.getButtons().get(0);
            image = themeData.getImageNamed("bookview_settings_turneffect_icon_curl.png", theme, "BookView", landscape);
            button.setImageDrawable(image, 0);
            image = themeData.getImageNamed("bookview_settings_selected_mask.png", theme, "BookView", landscape);
            button.setBackgroundDrawable(image, 4);
        }
        {
            BKButton button = mTurnEffectMenu.getButtons().get(1);
            image = themeData.getImageNamed("bookview_settings_turneffect_icon_slide.png", theme, "BookView", landscape);
            button.setImageDrawable(image, 0);
            image = themeData.getImageNamed("bookview_settings_selected_mask.png", theme, "BookView", landscape);
            button.setBackgroundDrawable(image, 4);
        }
        {
            BKButton button = mTurnEffectMenu.getButtons().get(2);
            image = themeData.getImageNamed("bookview_settings_turneffect_icon_dissolve.png", theme, "BookView", landscape);
            button.setImageDrawable(image, 0);
            image = themeData.getImageNamed("bookview_settings_selected_mask.png", theme, "BookView", landscape);
            button.setBackgroundDrawable(image, 4);
        }
        {
            BKButton button = mTurnEffectMenu.getButtons().get(3);
            image = themeData.getImageNamed("bookview_settings_turneffect_icon_none.png", theme, "BookView", landscape);
            button.setImageDrawable(image, 0);
            image = themeData.getImageNamed("bookview_settings_selected_mask.png", theme, "BookView", landscape);
            button.setBackgroundDrawable(image, 4);
        }
        {
            BKButton button = mTurnEffectMenu.getButtons().get(4);
            image = themeData.getImageNamed("bookview_settings_turneffect_icon_scroll.png", theme, "BookView", landscape);
            button.setImageDrawable(image, 0);
            image = themeData.getImageNamed("bookview_settings_selected_mask.png", theme, "BookView", landscape);
            button.setBackgroundDrawable(image, 4);
        }

        // The close button and the toggle images use the lookup without a landscape argument, so
        // one image serves both orientations.
        image = themeData.getImageNamed("bookview_btn_close.png", theme, "BookView");
        mCloseButton.setImageDrawable(image, 0);

        // The auto-page button shows the off image in state 0 and the on image in state 4. The
        // sync buttons pair each normal image with a disabled variant in the same way.
        image = themeData.getImageNamed("storyview_btn_auto_page_off.png", theme, "BookView");
        mAutoPageTurnButton.setImageDrawable(image, 0);
        image = themeData.getImageNamed("storyview_btn_auto_page_on.png", theme, "BookView");
        mAutoPageTurnButton.setImageDrawable(image, 4);

        image = themeData.getImageNamed("storyview_btn_auto_sync_on.png", theme, "BookView");
        mAutoSyncOnButton.setImageDrawable(image, 0);
        image = themeData.getImageNamed("storyview_btn_auto_sync_on_disabled.png", theme, "BookView");
        mAutoSyncOnButton.setImageDrawable(image, 4);
        image = themeData.getImageNamed("storyview_btn_auto_sync_off.png", theme, "BookView");
        mAutoSyncOffButton.setImageDrawable(image, 0);
        image = themeData.getImageNamed("storyview_btn_auto_sync_off_disabled.png", theme, "BookView");
        mAutoSyncOffButton.setImageDrawable(image, 4);
    }

    /**
     * Tablets skip this frame arithmetic and only reload the preview. On phones, controls stack
     * upward from the bottom of the content view: turn effects, then brightness, then themes, then
     * font scale, and the preview fills the area above them. The landscape test reads the field
     * mOrientation, which both setters assign before calling.
     */
    protected void layoutWithOrientation(PapyrusBook.Orientation orientation) {
        if (!BaseKit.isTablet()) {
            boolean landscape = (mOrientation == PapyrusBook.Orientation.LANDSCAPE);
            // In landscape the stack heights are 44 + 80 + 40 + 77 = 241dp, and this centers them
            // in the height left after 64dp. For example, a height of 360dp gives a margin of (360
            // − 241 − 64) / 2 = 27.5dp. Portrait uses a fixed 20dp.
            float marginTop = landscape ? (BKView.getBounds(mContentView).height - DisplayUtils.DP2PX(241) - DisplayUtils.DP2PX(64)) / 2 : DisplayUtils.DP2PX(20);
            // In landscape the controls sit in a column of the right-hand 340dp. In portrait that
            // column starts at 0 and spans the full width.
            float marginLeft = landscape ? BKView.getBounds(mContentView).width - DisplayUtils.DP2PX(340) : 0;
            // mTurnEffectMenu
            {
                // Sets each turn-effect button's width, 52dp in landscape or 46dp in portrait, and
                // keeps its position and height.
                for (View child : mTurnEffectMenu.getButtons()) {
                    BKView.setFrame(child, new Rect(
                        BKView.getFrame(child).x,
                        BKView.getFrame(child).y,
                        landscape ? DisplayUtils.DP2PX(52) : DisplayUtils.DP2PX(46),
                        BKView.getBounds(child).height
                    ));
                }

                // In landscape x works out to W − 340 + (340 − 320) / 2 = W − 330, a 10dp inset
                // inside the column. In portrait it is (W − 300) / 2, centered. The y places the
                // menu's bottom marginTop above the content view's bottom.
                BKView.setFrame(mTurnEffectMenu, new Rect(
                    marginLeft + (BKView.getBounds(mContentView).width - marginLeft - (landscape ? DisplayUtils.DP2PX(320) : DisplayUtils.DP2PX(300))) / 2,
                    BKView.getBounds(mContentView).height - ((landscape ? DisplayUtils.DP2PX(44) : DisplayUtils.DP2PX(53)) + marginTop),
                    landscape ? DisplayUtils.DP2PX(320) : DisplayUtils.DP2PX(300),
                    landscape ? DisplayUtils.DP2PX(44) : DisplayUtils.DP2PX(53)
                ));
            }
            // mBrightnessSlider
            {
                // Sits directly above the turn-effect menu. With the 360dp example its y is 360 −
                // 27.5 − 44 − 80 = 208.5dp.
                BKView.setFrame(mBrightnessSlider, new Rect(
                    marginLeft + (BKView.getBounds(mContentView).width - marginLeft - (landscape ? DisplayUtils.DP2PX(320) : DisplayUtils.DP2PX(300))) / 2,
                    BKView.getFrame(mTurnEffectMenu).y - (landscape ? DisplayUtils.DP2PX(80) : DisplayUtils.DP2PX(88)),
                    landscape ? DisplayUtils.DP2PX(320) : DisplayUtils.DP2PX(300),
                    landscape ? DisplayUtils.DP2PX(80) : DisplayUtils.DP2PX(88)
                ));
            }
            // mThemeMenu
            {
                // Five buttons of 60dp fill the menu's 300dp width exactly.
                for (View child : mThemeMenu.getButtons()) {
                    BKView.setFrame(child, new Rect(
                        BKView.getFrame(child).x,
                        BKView.getFrame(child).y,
                        DisplayUtils.DP2PX(60),
                        BKView.getBounds(child).height
                    ));
                }

                // Its width is 300dp in both orientations, so in landscape it lands at W − 320,
                // 20dp inside the column.
                BKView.setFrame(mThemeMenu, new Rect(
                    marginLeft + (BKView.getBounds(mContentView).width - marginLeft - DisplayUtils.DP2PX(300)) / 2,
                    BKView.getFrame(mBrightnessSlider).y - DisplayUtils.DP2PX(40),
                    DisplayUtils.DP2PX(300),
                    DisplayUtils.DP2PX(40)
                ));
            }
            // mFontScaleSlider
            {
                // The topmost control. Its y sets the bottom limit of the preview in portrait.
                BKView.setFrame(mFontScaleSlider, new Rect(
                    marginLeft + (BKView.getBounds(mContentView).width - marginLeft - (landscape ? DisplayUtils.DP2PX(320) : DisplayUtils.DP2PX(300))) / 2,
                    BKView.getFrame(mThemeMenu).y - (landscape ? DisplayUtils.DP2PX(77) : DisplayUtils.DP2PX(95)),
                    landscape ? DisplayUtils.DP2PX(320) : DisplayUtils.DP2PX(300),
                    landscape ? DisplayUtils.DP2PX(77) : DisplayUtils.DP2PX(95)
                ));
            }
            // mPreviewView
            {
                // The preview starts at (5dp, 69dp). In landscape it spans W − 340 and ends 5dp
                // above the content bottom. In portrait it spans W − 10 with 5dp on each side and
                // ends 5dp above the font-scale slider.
                mPreviewView.setFrame(new Rect(
                    DisplayUtils.DP2PX(5),
                    DisplayUtils.DP2PX(64) + DisplayUtils.DP2PX(5),
                    BKView.getBounds(mContentView).width - (landscape ? DisplayUtils.DP2PX(340) : DisplayUtils.DP2PX(10)),
                    (landscape ? BKView.getBounds(mContentView).height : BKView.getFrame(mFontScaleSlider).y) - DisplayUtils.DP2PX(64) - DisplayUtils.DP2PX(10)
                ));
            }
        }

        // Runs on tablets as well, so the sample is re-laid out at the preview's current size.
        reloadPreview();
    }

    /**
     * Builds a 12dp gray circle for a slider thumb. Its single entry has an empty state set, which
     * a StateListDrawable matches in every state, so the thumb looks the same when pressed.
     */
    protected Drawable getThumbImageForTheme(String theme) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        int width, height;
        ShapeDrawable shape;

        height = (int)DisplayUtils.DP2PX(12);
        width = (int)DisplayUtils.DP2PX(12);
        shape = new ShapeDrawable(new OvalShape());

        shape.setIntrinsicHeight(height);
        shape.setIntrinsicWidth(width);
        shape.setBounds(0, 0, width, height);
        shape.getPaint().setColor(Color.argb(255, 114, 114, 114));
        stateListDrawable.addState(new int[] {}, shape);

        return stateListDrawable;
    }

    /**
     * Reloads the fixed sample document, so a font scale or theme newly set on the preview takes
     * effect. Every path that changes either setting calls this.
     */
    private void reloadPreview() {
        mPreviewView.loadContentsOfFileNamed("bookview_preview.sbml", null);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    //
    // Event Handlers
    //
    ///////////////////////////////////////////////////////////////////////////////////////////

    public void autoPageTurnButtonPressed(View sender) {
        mAutoPageTurnButton.setSelected(!mAutoPageTurnButton.isSelected());
        mAutoSyncOnButton.setHidden(mAutoPageTurnButton.isSelected());
        mAutoSyncOnButton.setSelected(!mAutoPageTurnButton.isSelected());
        mAutoSyncOffButton.setHidden(mAutoPageTurnButton.isSelected());
        mAutoSyncOffButton.setSelected(mAutoPageTurnButton.isSelected());

        mDelegate.bookSettingsViewDidChangeAutoPageTurn(this, mAutoPageTurnButton.isSelected());
        mDelegate.bookSettingsViewDidChangeAutoSync(this, mAutoPageTurnButton.isSelected());
    }

    /**
     * Selects Off and deselects On, then reports sync as enabled, the same pairing reloadData
     * uses.
     */
    public void autoSyncOnButtonPressed(View sender) {
        mAutoSyncOnButton.setSelected(false);
        mAutoSyncOffButton.setSelected(true);
        mDelegate.bookSettingsViewDidChangeAutoSync(this, true);
    }

    /**
     * Selects On and deselects Off, then reports sync as disabled.
     */
    public void autoSyncOffButtonPressed(View sender) {
        mAutoSyncOnButton.setSelected(true);
        mAutoSyncOffButton.setSelected(false);
        mDelegate.bookSettingsViewDidChangeAutoSync(this, false);
    }

    public void closeButtonPressed(View sender) {
        mDelegate.bookSettingsViewDidRequestToClose(this);
    }


    ///////////////////////////////////////////////////////////////////////////////////////////
    //
    // BKTabMenuView.Delegate
    //
    ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void tabMenuViewDidSelectMenuAtIndex(BKTabMenuView tabMenuView, int index) {
        if (tabMenuView == mThemeMenu) {
            mPreviewView.setTheme(THEMES[index]);
            reloadPreview();

            mDelegate.bookSettingsViewDidChangeTheme(this, THEMES[index]);
        } else if (tabMenuView == mTurnEffectMenu) {
            // A turn effect has no preview, so the handler only reports the name.
            mDelegate.bookSettingsViewDidChangeTurnEffect(this, TURN_EFFECTS[index]);
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////////////
    //
    // BKMenuSlider.Delegate
    //
    ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void menuSliderDidChangeValue(BKMenuSlider menuSlider, float value) {
        if (menuSlider == mFontScaleSlider) {
            int index = Math.round(value);
            float fontScale = FONT_SCALES[index];

            mFontScaleSlider.setValue(index);
            mPreviewView.setFontScale(fontScale);
            if (mFontScaleIndex != index) {
                mFontScaleIndex = index;
                reloadPreview();
            }

            if (mDelegate != null) {
                mDelegate.bookSettingsViewDidChangeFontScale(this, fontScale);
            }
        } else if (menuSlider == mBrightnessSlider) {
            mBrightnessMask.setAlpha(0.5f * (1.f - value));

            if (mDelegate != null) {
                mDelegate.bookSettingsViewDidChangeBrightness(this, value);
            }
        }
    }

    /**
     * Touch start and end need no action here. Values are handled in menuSliderDidChangeValue.
     */
    @Override
    public void menuSliderTouchDown(BKMenuSlider menuSlider) {

    }

    @Override
    public void menuSliderTouchUp(BKMenuSlider menuSlider) {

    }

    /**
     * Steps the font scale down one index. At index 0, and for the brightness slider, this does
     * nothing. For example, index 4 goes to 3, which is scale 0.95.
     */
    @Override
    public void menuSliderDidPressMinButton(BKMenuSlider menuSlider, View button) {
        if (menuSlider == mFontScaleSlider && mFontScaleIndex > 0) {
            int index = mFontScaleIndex - 1;
            float fontScale = FONT_SCALES[index];

            mFontScaleSlider.setValue(index);
            mPreviewView.setFontScale(fontScale);
            mFontScaleIndex = index;
            reloadPreview();

            mDelegate.bookSettingsViewDidChangeFontScale(this, fontScale);
        }
    }

    @Override
    public void menuSliderDidPressMaxButton(BKMenuSlider menuSlider, View button) {
        // Compares the int index with the slider maximum of 8.0, so index 8 stops the step and
        // FONT_SCALES[index + 1] stays within bounds.
        if (menuSlider == mFontScaleSlider && mFontScaleIndex < mFontScaleSlider.getMaximumValue()) {
            int index = mFontScaleIndex + 1;
            float fontScale = FONT_SCALES[index];

            mFontScaleSlider.setValue(index);
            mPreviewView.setFontScale(fontScale);
            mFontScaleIndex = index;
            reloadPreview();

            mDelegate.bookSettingsViewDidChangeFontScale(this, fontScale);
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////////////
    //
    // PapyrusSbmlView.Delegate Implementation
    //
    ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public BKViewController getRootViewControllerForSbmlView(PapyrusSbmlView sbmlView) {
        // The preview is given the app-wide root view controller.
        return BKViewController.getRootViewController();
    }

    @Override
    public PapyrusResourceLoader getResourceLoaderForSbmlView(PapyrusSbmlView sbmlView) {
        return mResourceLoader;
    }

    @Override
    public PapyrusInputHandler getInputHandlerForSbmlView(PapyrusSbmlView sbmlView) {
        // With no input handler, no environment and sbmlViewIsInLandscape fixed at false whatever
        // mOrientation is, the preview always renders as a portrait sample.
        return null;
    }

    @Override
    public boolean sbmlViewIsInLandscape(PapyrusSbmlView sbmlView) {
        return false;
    }

    @Override
    public HashMap<String, String> getEnvironmentForSbmlView(PapyrusSbmlView sbmlView) {
        return null;
    }

    /**
     * Actions, scripts and control events from the preview are not acted on by this class.
     */
    @Override
    public void sbmlViewDidFireAction(PapyrusSbmlView sbmlView, String action, PapyrusActionParams params) {

    }

    @Override
    public void sbmlViewDidRequestToPerformScript(PapyrusSbmlView sbmlView, String script, String formIdentifier) {

    }

    @Override
    public PapyrusObjectView sbmlViewCreateViewForObject(PapyrusSbmlView sbmlView, PapyrusObject object, PapyrusObjectHelper objectHelper) {
        // No custom object views are supplied for the sample document.
        return null;
    }

    @Override
    public void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView) {

    }

    @Override
    public void sbmlViewDidPressButton(PapyrusSbmlView sbmlView, PapyrusButton button, PapyrusObject inputObject) {

    }

    @Override
    public void sbmlViewDidPressCheckBox(PapyrusSbmlView sbmlView, PapyrusCheckBox checkBox, ArrayList<PapyrusObject> objects) {

    }

    @Override
    public void sbmlViewDidChangeStateForControl(PapyrusSbmlView sbmlView, PapyrusInputControl control, PapyrusObject inputObject) {

    }

    @Override
    public void sbmlViewDidAnswerForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects, boolean rightAnswer) {

    }

    @Override
    public void sbmlViewDidPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects) {

    }

    @Override
    public void sbmlViewDidFailToPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects) {

    }

    @Override
    public ViewGroup getFullscreenViewForSbmlView(PapyrusSbmlView sbmlView) {
        return null;
    }

    @Override
    public void sbmlViewWillMaximizeContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {

    }

    @Override
    public void sbmlViewDidRestoreContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {

    }

    @Override
    public void sbmlViewDidRequestToSaveStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {

    }

    @Override
    public void sbmlViewDidRequestToRestoreStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {

    }

    @Override
    public void sbmlViewDidRequestToBringObjectViewToTopmost(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {

    }

    @Override
    public void sbmlViewDidRequestToFreezeWithMessage(PapyrusSbmlView sbmlView, String message) {

    }

    @Override
    public void sbmlViewDidRequestToRequestToUnfreeze(PapyrusSbmlView sbmlView) {

    }

    @Override
    public PapyrusObjectView sbmlViewGetObjectViewForIdentifier(PapyrusSbmlView sbmlView, String identifier) {
        return null;
    }

    @Override
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForGroup(PapyrusSbmlView sbmlView, String group) {
        return null;
    }

    @Override
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForOwner(PapyrusSbmlView sbmlView, String owner) {
        return null;
    }

    @Override
    public PapyrusInputMark sbmlViewGetInputMarkForIdentifier(PapyrusSbmlView sbmlView, String identifier) {
        return null;
    }

    @Override
    public PapyrusInputMark sbmlViewGetInputMarkForObject(PapyrusSbmlView sbmlView, PapyrusObject object) {
        return null;
    }

    @Override
    public void sbmlViewAddOperation(PapyrusSbmlView sbmlView, Runnable operation) {

    }

    @Override
    public void touchesEnded(MotionEvent touch)
    {
        // Converts the touch into content-view coordinates, so the bounds check tests against the
        // content view itself. For example, a touch that ends at x = −10 in those coordinates
        // falls outside and asks the delegate to close.
        if (touch.getPointerCount() > 0) {
            Point touchPoint = BKView.getLocationInView(touch, mContentView);
            if (!BKView.getBounds(mContentView).contains(touchPoint)) {
                mDelegate.bookSettingsViewDidRequestToClose(this);
            }
        }
    }
}
