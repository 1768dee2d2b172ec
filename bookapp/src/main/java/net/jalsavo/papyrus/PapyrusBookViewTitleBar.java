/*
 * A themed title bar for a book view that holds a content view, a title label and home, review and
 * search buttons. The subviews are built in code when no attributes are given, or found by tag
 * after inflation, and initSubviews then gives the title label a localized font. setTheme recolors
 * the bar and loads each button's icon for that theme. setOrientation does the same and then, on
 * phones, changes the bar's height for the new orientation. The content view is stored and exposed
 * but is not themed or laid out here.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import net.jalsavo.papyrus.basekit.BKButton;
import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusBookViewTitleBar extends BKView {

    protected PapyrusBook.Orientation mOrientation;
    protected BKView mContentView;
    protected BKLabel mTitleLabel;
    protected BKButton mHomeButton;
    protected BKButton mReviewButton;
    protected BKButton mSearchButton;
    protected String mTheme;

    public PapyrusBookViewTitleBar(Context context) {
        super(context);
    }
    public PapyrusBookViewTitleBar(Context context, Rect frame) {
        super(context, frame);
    }
    public PapyrusBookViewTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public PapyrusBookViewTitleBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);
        // Without XML attributes every subview is created in code. With attributes they stay unset
        // here, and onInflateView assigns them from the children tagged contentView, titleLabel,
        // homeButton, reviewButton and searchButton.
        if (attrs == null) {
            mContentView = new BKView(getContext());
            mTitleLabel = new BKLabel(getContext());
            mHomeButton = new BKButton(getContext());
            mReviewButton = new BKButton(getContext());
            mSearchButton = new BKButton(getContext());
        }
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();
        mContentView = (BKView)findViewWithTag("contentView", BKView.class);
        mTitleLabel = (BKLabel)findViewWithTag("titleLabel", BKLabel.class);
        mHomeButton = (BKButton)findViewWithTag("homeButton", BKButton.class);
        mReviewButton = (BKButton)findViewWithTag("reviewButton", BKButton.class);
        mSearchButton = (BKButton)findViewWithTag("searchButton", BKButton.class);
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();
        // The label must already be set by one of the two hooks above, and its current font is
        // passed as the default for the localized lookup.
        mTitleLabel.setFont(BKResources.getLocalizedFont("BookViewTitleBar", "TitleLabel", mTitleLabel.getFont()));
    }

    public void setContentView(BKView contentView) {
        mContentView = contentView;
    }
    public BKView getContentView() {
        return mContentView;
    }
    public void setTitleLabel(BKLabel titleLabel) {
        mTitleLabel = titleLabel;
    }
    public BKLabel getTitleLabel() {
        return mTitleLabel;
    }
    public void setHomeButton(BKButton homeButton) {
        mHomeButton = homeButton;
    }
    public BKButton getHomeButton() {
        return mHomeButton;
    }
    public void setReviewButton(BKButton reviewButton) {
        mReviewButton = reviewButton;
    }
    public BKButton getReviewButton() {
        return mReviewButton;
    }
    public void setSearchButton(BKButton searchButton) {
        mSearchButton = searchButton;
    }
    public BKButton getSearchButton() {
        return mSearchButton;
    }
    
    public void setOrientation(PapyrusBook.Orientation orientation) {
        mOrientation = orientation;
        // The theme is re-applied with the stored mTheme, which is still null if setTheme has not
        // been called yet.
        applyTheme(mTheme, mOrientation);
        layoutWithOrientation(mOrientation);
    }
    public void setTheme(String theme) {
        mTheme = theme;
        applyTheme(mTheme, mOrientation);
    }

    /**
     * The orientation argument is ignored. The background comes from menu color index 1 and the
     * title text from label color index 0, and each button loads its own image with the BookView
     * argument, so a new button needs its own block here.
     */
    protected void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
        setBackgroundColor(themeData.getMenuColorForTheme(1, theme));
        mTitleLabel.setTextColor(themeData.getLabelColorForTheme(0, theme));
        {
            Drawable themeImage = themeData.getImageNamed("bookview_titlebar_btn_home.png", theme, "BookView");
            mHomeButton.setImageDrawable(themeImage, 0);
        }
        {
            Drawable themeImage = themeData.getImageNamed("bookview_titlebar_btn_review.png", theme, "BookView");
            mReviewButton.setImageDrawable(themeImage, 0);
        }
        {
            Drawable themeImage = themeData.getImageNamed("bookview_titlebar_btn_search.png", theme, "BookView");
            mSearchButton.setImageDrawable(themeImage, 0);
        }
    }

    protected void layoutWithOrientation(PapyrusBook.Orientation orientation) {
        // Tablets keep their frame. On phones the origin and width are kept and only the height
        // changes, for example to 54 dp in landscape and 64 dp in portrait or for any other
        // orientation value.
        if (!BaseKit.isTablet()) {
            boolean landscape = (orientation == PapyrusBook.Orientation.LANDSCAPE);
            {
                float x = getOrigin().x;
                float y = getOrigin().y;
                float w = getBounds().width;
                float h = DisplayUtils.DP2PX(landscape ? 54.0F : 64.0F);
                setFrame(new Rect(x, y, w, h));
            }
        }
    }

    @Override
    public void release() {
        super.release();
    }

}
