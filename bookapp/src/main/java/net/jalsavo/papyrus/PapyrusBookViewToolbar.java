/*
 * Toolbar view for a book reader that shows a title and page-number label, a page slider and a row
 * of themed buttons, with all page data pulled from a Delegate. Subviews are either created in
 * code (no layout attributes) or found by tag after inflation. initSubviews then moves the page
 * info view onto this view on tablets and applies localized fonts. setTheme and setOrientation
 * share the stored theme and orientation: each calls applyTheme with whatever the other currently
 * holds, and setOrientation also relays out, which ends by refreshing the page info from the
 * delegate.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKButton;
import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKSlider;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.ImageUtils;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusBookViewToolbar extends BKView implements BKSlider.Delegate {
    /**
     * Supplies page count, current page and balloon text. updatePageInfo and the slider callbacks
     * call it without a null check, so it must be set before layout or any slider interaction.
     */
    protected Delegate mDelegate;

    protected View mPageInfoView;
    protected BKLabel mTitleLabel;
    protected BKLabel mPageNoLabel;
    protected BKView mButtonGroup;
    protected BKView mPageNavigation;
    protected BKButton mContentsButton;
    protected BKButton mMarksButton;
    protected BKButton mPrevButton;
    protected BKButton mNextButton;
    protected BKButton mRotateLockButton;
    protected BKButton mRotateUnlockButton;
    protected BKButton mBookmarkButton;
    protected BKButton mSettingsButton;
    protected BKButton mHistoryBackButton;
    protected BKButton mPrevContentsButton;
    protected BKButton mNextContentsButton;
    protected BKSlider mPageSlider;

    /**
     * Last theme given to setTheme; setOrientation reapplies it, and it is null until setTheme
     * runs.
     */
    protected String mTheme;
    /**
     * Last orientation given to setOrientation; setTheme passes it to applyTheme, and it is null
     * until setOrientation runs.
     */
    protected PapyrusBook.Orientation mOrientation;
    /**
     * When true, slider position and page index run in opposite directions: value = pageCount -
     * index - 1, and the same formula maps back.
     */
    protected boolean mReverseDirection;

    /**
     * The balloon text list is read as exactly two strings: element 0 goes to the title label and
     * element 1 to the page-number label.
     */
    public interface Delegate {
        int getNumberOfPagesInBookViewToolbar(PapyrusBookViewToolbar toolbar);
        int getCurrentPageInBookViewToolbar(PapyrusBookViewToolbar toolbar);
        ArrayList<String> bookViewToolbarGetBalloonTextForPageAtIndex(PapyrusBookViewToolbar toolbar, int pageIndex);
        void bookViewToolbarDidMovePageSliderToPageAtIndex(PapyrusBookViewToolbar toolbar, int pageIndex);
        void bookViewToolbarDidStartDraggingPageSlider(PapyrusBookViewToolbar toolbar);
        void bookViewToolbarDidFinishDraggingPageSlider(PapyrusBookViewToolbar toolbar);
    }

    public PapyrusBookViewToolbar(Context context) {
        super(context);
    }

    public PapyrusBookViewToolbar(Context context, Rect frame) {
        super(context, frame);
    }

    public PapyrusBookViewToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusBookViewToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);
        // Subviews are only created here when the view is built from code; an inflated layout
        // supplies them in onInflateView instead.
        if (attrs == null) {
            mPageInfoView = new View(getContext());
            mTitleLabel = new BKLabel(getContext());
            mPageNoLabel = new BKLabel(getContext());
            mButtonGroup = new BKView(getContext());
            mPageNavigation = new BKView(getContext());
            mContentsButton = new BKButton(getContext());
            mMarksButton = new BKButton(getContext());
            mPrevButton = new BKButton(getContext());
            mNextButton = new BKButton(getContext());
            mRotateLockButton = new BKButton(getContext());
            mRotateUnlockButton = new BKButton(getContext());
            mBookmarkButton = new BKButton(getContext());
            mSettingsButton = new BKButton(getContext());
            mHistoryBackButton = new BKButton(getContext());
            mPrevContentsButton = new BKButton(getContext());
            mNextContentsButton = new BKButton(getContext());
            mPageSlider = new BKSlider(getContext());
        }
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();
        mPageInfoView = findViewWithTag("pageInfoView", View.class);
        mTitleLabel = findViewWithTag("titleLabel", BKLabel.class);
        mPageNoLabel = findViewWithTag("pageNoLabel", BKLabel.class);
        mButtonGroup = findViewWithTag("buttonGroup", BKView.class);
        mPageNavigation = findViewWithTag("pageNavigation", BKView.class);
        mContentsButton = findViewWithTag("contentsButton", BKButton.class);
        mMarksButton = findViewWithTag("marksButton", BKButton.class);
        mPrevButton = findViewWithTag("prevButton", BKButton.class);
        mNextButton = findViewWithTag("nextButton", BKButton.class);
        mRotateLockButton = findViewWithTag("rotateLockButton", BKButton.class);
        mRotateUnlockButton = findViewWithTag("rotateUnlockButton", BKButton.class);
        mBookmarkButton = findViewWithTag("bookmarkButton", BKButton.class);
        mSettingsButton = findViewWithTag("settingsButton", BKButton.class);
        mHistoryBackButton = findViewWithTag("historyBackButton", BKButton.class);
        mPrevContentsButton = findViewWithTag("prevContentsButton", BKButton.class);
        mNextContentsButton = findViewWithTag("nextContentsButton", BKButton.class);
        mPageSlider = findViewWithTag("pageSlider", BKSlider.class);

        // Only the inflated path registers this toolbar as the slider's delegate, which routes
        // value changes and touch events to the BKSlider.Delegate methods below.
        mPageSlider.setDelegate(this);
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        if (BaseKit.isTablet()) {
            // pageInfoViewは別の親ビューから移動して来るので、座標系変換する。
            if (mPageInfoView.getParent() != null) {
                // The frame is converted out of the old parent's coordinate space while that
                // parent is still known, so the view keeps its on-screen position once added here.
                setFrame(mPageInfoView, BKView.convertRect(getFrame(mPageInfoView), (View) mPageInfoView.getParent(), this));
                addView(mPageInfoView);
            }
        }

        // The lookup uses the "BookViewToolbar" section and a per-label key, passing the label's
        // current font; whatever comes back replaces it.
        mTitleLabel.setFont(BKResources.getLocalizedFont("BookViewToolbar", "TitleLabel", mTitleLabel.getFont()));
        mPageNoLabel.setFont(BKResources.getLocalizedFont("BookViewToolbar", "PageNoLabel", mPageNoLabel.getFont()));
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void setPageInfoView(View pageInfoView) {
        mPageInfoView = pageInfoView;
    }

    public View getPageInfoView() {
        return mPageInfoView;
    }

    public void setTitleLabel(BKLabel titleLabel) {
        mTitleLabel = titleLabel;
    }

    public BKLabel getTitleLabel() {
        return mTitleLabel;
    }

    public void setPageNoLabel(BKLabel pageNoLabel) {
        mPageNoLabel = pageNoLabel;
    }

    public BKLabel getPageNoLabel() {
        return mPageNoLabel;
    }

    public void setButtonGroup(BKView buttonGroup) {
        mButtonGroup = buttonGroup;
    }

    public BKView getButtonGroup() {
        return mButtonGroup;
    }

    public void setPageNavigation(BKView pageNavigation) {
        mPageNavigation = pageNavigation;
    }

    public BKView getPageNavigation() {
        return mPageNavigation;
    }

    public void setMarksButton(BKButton marksButton) {
        mMarksButton = marksButton;
    }

    public void setContentsButton(BKButton contentsButton) {
        mContentsButton = contentsButton;
    }

    public BKButton getContentsButton() {
        return mContentsButton;
    }

    public BKButton getMarksButton() {
        return mMarksButton;
    }

    public void setPrevButton(BKButton prevButton) {
        mPrevButton = prevButton;
    }

    public BKButton getPrevButton() {
        return mPrevButton;
    }

    public void setNextButton(BKButton nextButton) {
        mNextButton = nextButton;
    }

    public BKButton getNextButton() {
        return mNextButton;
    }

    public void setRotateLockButton(BKButton rotateLockButton) {
        mRotateLockButton = rotateLockButton;
    }

    public BKButton getRotateLockButton() {
        return mRotateLockButton;
    }

    public void setRotateUnlockButton(BKButton rotateUnlockButton) {
        mRotateUnlockButton = rotateUnlockButton;
    }

    public BKButton getRotateUnlockButton() {
        return mRotateUnlockButton;
    }

    public void setHistoryBackButton(BKButton historyBackButton) {
        mHistoryBackButton = historyBackButton;
    }

    public BKButton getHistoryBackButton() {
        return mHistoryBackButton;
    }

    public void setPrevContentsButton(BKButton prevContentsButton) {
        mPrevContentsButton = prevContentsButton;
    }

    public BKButton getPrevContentsButton() {
        return mPrevContentsButton;
    }

    public void setNextContentsButton(BKButton nextContentsButton) {
        mNextContentsButton = nextContentsButton;
    }

    public BKButton getNextContentsButton() {
        return mNextContentsButton;
    }

    public void setBookmarkButton(BKButton bookmarkButton) {
        mBookmarkButton = bookmarkButton;
    }

    public BKButton getBookmarkButton() {
        return mBookmarkButton;
    }

    public void setSettingsButton(BKButton settingsButton) {
        mSettingsButton = settingsButton;
    }

    public BKButton getSettingsButton() {
        return mSettingsButton;
    }

    public void setPageSlider(BKSlider pageSlider) {
        mPageSlider = pageSlider;
    }

    public BKSlider getPageSlider() {
        return mPageSlider;
    }

    /**
     * Theme images and colors are applied before the relayout, and the relayout ends with
     * updatePageInfo, so the delegate must already be set.
     */
    public void setOrientation(PapyrusBook.Orientation orientation) {
        mOrientation = orientation;

        applyTheme(mTheme, mOrientation);
        layoutWithOrientation(mOrientation);
    }

    /**
     * Only colors and images change; sizes and positions stay as the last layout left them.
     */
    public void setTheme(String theme) {
        mTheme = theme;

        applyTheme(mTheme, mOrientation);
    }

    /**
     * Takes effect at the next updatePageInfo or slider change; the current slider position is not
     * recomputed here.
     */
    public void setReverseDirection(boolean reverseDirection) {
        mReverseDirection = reverseDirection;
    }

    public boolean isReverseDirection() {
        return mReverseDirection;
    }

    /**
     * Copies the delegate's current page into the labels and slider, and sets the slider range
     * from the page count.
     */
    public void updatePageInfo() {
        // ページ数
        int pageCount = mDelegate.getNumberOfPagesInBookViewToolbar(this);

        // 現在のページインデックス
        int pageIndex = mDelegate.getCurrentPageInBookViewToolbar(this);

        // An index equal to Integer.MAX_VALUE - 1, or not below pageCount, leaves labels and
        // slider untouched. A negative index is not filtered here.
        if (pageIndex != Integer.MAX_VALUE - 1 && pageIndex < pageCount) {
            ArrayList<String> balloonText = mDelegate.bookViewToolbarGetBalloonTextForPageAtIndex(this, pageIndex);

            // The assert only runs when assertions are enabled; otherwise a shorter list fails at
            // the get calls below.
            assert (balloonText.size() == 2);
            mTitleLabel.setText(balloonText.get(0));
            mPageNoLabel.setText(balloonText.get(1));
            mPageSlider.setMinimumValue(0);
            // The range is 0..pageCount-1, so a 10-page book gives 0..9.
            mPageSlider.setMaximumValue(pageCount - 1);
            // Reverse example: pageCount 10, pageIndex 2 gives slider value 10 - 2 - 1 = 7;
            // forward it would be 2.
            mPageSlider.setValue(mReverseDirection ? pageCount - pageIndex - 1 : pageIndex);
        }
    }

    /**
     * Pulls colors by index and images by file name from the shared theme data. State slot 0 gets
     * the normal image and slot 2 the disabled one.
     */
    protected void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();

        // 背景
        this.setBackgroundColor(themeData.getMenuColorForTheme(1, theme));
        // The page info strip uses menu color 0 while the toolbar body uses menu color 1.
        mPageInfoView.setBackgroundColor(themeData.getMenuColorForTheme(0, theme));

        // タイトルラベル
        mTitleLabel.setTextColor(themeData.getLabelColorForTheme(0, theme));

        // ページNOラベルる
        mPageNoLabel.setTextColor(themeData.getLabelColorForTheme(1, theme));

        // ページスライダー
        Drawable themeImage = getThumbImageForTheme(theme);
        mPageSlider.setThumbImageDrawable(themeImage, 0);

        // The track is a fixed translucent gray stretched from a 1x1 image and used for both the
        // filled and unfilled parts, so it does not vary with the theme.
        int themeColor = Color.argb(180, 115, 115, 115);
        themeImage = ImageUtils.getImageWithColor(themeColor, new Size(1, 1));
        mPageSlider.setMinimumTrackImageDrawable(themeImage, 0);
        mPageSlider.setMaximumTrackImageDrawable(themeImage, 0);

        // 各部ボタン
        themeImage = themeData.getImageNamed("bookview_toolbar_btn_contents.png", theme, "BookView");
        mContentsButton.setImageDrawable(themeImage, 0);

        themeImage = themeData.getImageNamed("bookview_toolbar_btn_marks.png", theme, "BookView");
        mMarksButton.setImageDrawable(themeImage, 0);

        themeImage = themeData.getImageNamed("bookview_toolbar_btn_prev.png", theme, "BookView");
        mPrevButton.setImageDrawable(themeImage, 0);

        themeImage = themeData.getImageNamed("bookview_toolbar_btn_next.png", theme, "BookView");
        mNextButton.setImageDrawable(themeImage, 0);

        themeImage = themeData.getImageNamed("bookview_toolbar_btn_rotate_lock.png", theme, "BookView");
        mRotateLockButton.setImageDrawable(themeImage, 0);

        themeImage = themeData.getImageNamed("bookview_toolbar_btn_rotate_lock_disabled.png", theme, "BookView");
        // Only the rotate lock, rotate unlock and history back buttons get a separate disabled
        // image in slot 2.
        mRotateLockButton.setImageDrawable(themeImage, 2);

        themeImage = themeData.getImageNamed("bookview_toolbar_btn_rotate_unlock.png", theme, "BookView");
        mRotateUnlockButton.setImageDrawable(themeImage, 0);

        themeImage = themeData.getImageNamed("bookview_toolbar_btn_rotate_unlock_disabled.png", theme, "BookView");
        mRotateUnlockButton.setImageDrawable(themeImage, 2);

        themeImage = themeData.getImageNamed("bookview_toolbar_btn_bookmark.png", theme, "BookView");
        mBookmarkButton.setImageDrawable(themeImage, 0);

        themeImage = themeData.getImageNamed("bookview_toolbar_btn_settings.png", theme, "BookView");
        mSettingsButton.setImageDrawable(themeImage, 0);

        themeImage = themeData.getImageNamed("bookview_toolbar_btn_history_back.png", theme, "BookView");
        mHistoryBackButton.setImageDrawable(themeImage, 0);

        themeImage = themeData.getImageNamed("bookview_toolbar_btn_history_back_disabled.png", theme, "BookView");
        mHistoryBackButton.setImageDrawable(themeImage, 2);

        themeImage = themeData.getImageNamed("bookview_toolbar_btn_prev_contents.png", theme, "BookView");
        mPrevContentsButton.setImageDrawable(themeImage, 0);

        themeImage = themeData.getImageNamed("bookview_toolbar_btn_next_contents.png", theme, "BookView");
        mNextContentsButton.setImageDrawable(themeImage, 0);
    }

    /**
     * Phones get explicit frames per orientation; tablets only re-center the page info view.
     * Either way the page info is refreshed afterwards.
     */
    protected void layoutWithOrientation(PapyrusBook.Orientation orientation) {
        boolean landscape = (orientation == PapyrusBook.Orientation.LANDSCAPE);

        // 座標系は親ビューでの座標系なので注意
        if (!BaseKit.isTablet()) {
            // The toolbar is pinned to the bottom of its parent: top = parent height - toolbar
            // height, with 109 dp in landscape and 139 dp in portrait. If DP2PX(139) yields 278, a
            // 2000-pixel-tall parent puts the top at 1722.
            this.setFrame(new Rect(getFrame().x,
                    getBounds(((View) getParent())).height - (landscape ? DisplayUtils.DP2PX(109) : DisplayUtils.DP2PX(139)),
                    getBounds().width,
                    landscape ? DisplayUtils.DP2PX(109) : DisplayUtils.DP2PX(139)));
            // The page info strip sits at the top of the toolbar (y = 0), 25 dp tall in landscape
            // and 35 dp in portrait, keeping its x and width.
            setFrame(mPageInfoView, new Rect(getOrigin(mPageInfoView).x,
                    0,
                    getBounds(mPageInfoView).width,
                    landscape ? DisplayUtils.DP2PX(25) : DisplayUtils.DP2PX(35)));
            // The button group is centered horizontally: x = (toolbar width - group width) / 2.
            // For an 800-pixel toolbar and a 688-pixel group, x = 56. In landscape it starts 5 dp
            // below the page info strip.
            mButtonGroup.setFrame(new Rect((getBounds().width - (landscape ? DisplayUtils.DP2PX(344) : DisplayUtils.DP2PX(284))) / 2.0f,
                    getBounds(mPageInfoView).height + (landscape ? DisplayUtils.DP2PX(5) : 0),
                    landscape ? DisplayUtils.DP2PX(344) : DisplayUtils.DP2PX(284),
                    landscape ? DisplayUtils.DP2PX(44) : DisplayUtils.DP2PX(60)));
            // Page navigation starts at the bottom of the button group; in landscape it moves up 5
            // dp, offsetting the gap added above the buttons.
            mPageNavigation.setFrame(new Rect(mPageNavigation.getOrigin().x,
                    mButtonGroup.getOrigin().y + mButtonGroup.getBounds().height - (landscape ? DisplayUtils.DP2PX(5) : 0),
                    mPageNavigation.getBounds().width,
                    landscape ? DisplayUtils.DP2PX(40) : DisplayUtils.DP2PX(44)));
        } else {
            // On tablets the page info view keeps its own y and takes the slider's horizontal
            // center.
            Point center = getCenter(mPageSlider);
            setCenter(mPageInfoView, new Point(center.x, getCenter(mPageInfoView).y));
        }

        // Runs after every layout so the labels and slider match the delegate even when only the
        // orientation changed.
        updatePageInfo();
    }

    /**
     * Builds the slider thumb as a 12 dp gray circle. It is wrapped in a StateListDrawable whose
     * single entry has an empty state set, so it matches every state.
     */
    protected Drawable getThumbImageForTheme(String theme) {
        StateListDrawable background = new StateListDrawable();

        int height = (int) DisplayUtils.DP2PX(12);
        int width = (int) DisplayUtils.DP2PX(12);

        ShapeDrawable thumbDrawable = new ShapeDrawable(new OvalShape());
        thumbDrawable.setIntrinsicHeight(height);
        thumbDrawable.setIntrinsicWidth(width);
        // Bounds are set to the intrinsic size so the oval draws at 12 dp even before the slider
        // sizes it.
        thumbDrawable.setBounds(0, 0, width, height);
        thumbDrawable.getPaint().setColor(Color.argb(255, 0x72, 0x72, 0x72));

        background.addState(new int[0], thumbDrawable);
        return background;
    }

    /*
     * BKSlider delegate
     */
    @Override
    public void sliderDidChangeValue(BKSlider slider, float value) {
        int pageCount = mDelegate.getNumberOfPagesInBookViewToolbar(this);
        // The float value is truncated with an int cast. Reverse example: pageCount 10, value 7.0
        // gives index 10 - 7 - 1 = 2.
        int pageIndex = mReverseDirection ? pageCount - (int) value - 1 : (int) value;

        ArrayList<String> balloonText = mDelegate.bookViewToolbarGetBalloonTextForPageAtIndex(this, pageIndex);

        assert (balloonText.size() == 2);
        mTitleLabel.setText(balloonText.get(0));
        mPageNoLabel.setText(balloonText.get(1));

        // The labels are updated first, so they already show the new page when the delegate is
        // notified.
        mDelegate.bookViewToolbarDidMovePageSliderToPageAtIndex(this, pageIndex);
    }

    @Override
    public void sliderTouchDown(BKSlider slider) {
        // Forwards the start of a drag, which arrives before the value changes it produces.
        mDelegate.bookViewToolbarDidStartDraggingPageSlider(this);
    }

    @Override
    public void sliderTouchUp(BKSlider slider) {
        // Forwards the end of a drag; the delegate may have received many value changes in
        // between.
        mDelegate.bookViewToolbarDidFinishDraggingPageSlider(this);
    }

    @Override
    public void release() {
        super.release();
    }
}
