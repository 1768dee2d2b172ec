/*
 * A themed bar for a book view that holds one text label and an info button. Its subviews are
 * built in code when it is created without attributes, or taken from tagged children when it is
 * inflated. initSubviews then gives the label a localized font. Both setters re-apply the theme,
 * and on phones setOrientation also moves the bar up or down.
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

public class PapyrusBookViewPointsBar extends BKView {

    protected PapyrusBook.Orientation mOrientation;
    protected BKLabel mTextLabel;
    protected BKButton mInfoButton;
    protected String mTheme;

    public PapyrusBookViewPointsBar(Context context) {
        super(context);
    }
    public PapyrusBookViewPointsBar(Context context, Rect frame) {
        super(context, frame);
    }
    public PapyrusBookViewPointsBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public PapyrusBookViewPointsBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);
        // With no XML attributes there is nothing to inflate, so the label and button are built in
        // code; otherwise onInflateView fills these fields from the children tagged textLabel and
        // infoButton.
        if (attrs == null) {
            mTextLabel = new BKLabel(getContext());
            mInfoButton = new BKButton(getContext());
        }
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();
        mTextLabel = (BKLabel)findViewWithTag("textLabel", BKLabel.class);
        mInfoButton = (BKButton)findViewWithTag("infoButton", BKButton.class);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();
        // mTextLabel must already be set by onCreateView or onInflateView, and its current font is
        // passed as the default for the localized lookup.
        mTextLabel.setFont(BKResources.getLocalizedFont("BookViewPointsBar", "TextLabel", mTextLabel.getFont()));
    }
    
    public void setTextLabel(BKLabel textLabel) {
        mTextLabel = textLabel;
    }
    public BKLabel getTextLabel() {
        return mTextLabel;
    }
    public void setInfoButton(BKButton infoButton) {
        mInfoButton = infoButton;
    }
    public BKButton getInfoButton() {
        return mInfoButton;
    }
    public void setOrientation(PapyrusBook.Orientation orientation) {
        mOrientation = orientation;

        // Tablets keep their frame. On phones only the y origin changes, to 54 dp in landscape and
        // 64 dp otherwise, which are the phone heights the title bar uses; x, width and height
        // stay the same.
        if (!BaseKit.isTablet()) {
            Boolean landscape = mOrientation == PapyrusBook.Orientation.LANDSCAPE;
            {
                // On phones the vertical offset depends on the orientation
                float x = getFrame().x;
                float y = DisplayUtils.DP2PX(landscape ? 54.0F : 64.0F);
                float w = getBounds().width;
                float h = getBounds().height;
                setFrame(new Rect(x, y, w, h));
            }
        }

        applyTheme(mTheme, mOrientation);
    }
    public void setTheme(String theme) {
        mTheme = theme;
        applyTheme(mTheme, mOrientation);
    }

    public void setText(String text) {
        mTextLabel.setText(text);
    }

    /**
     * The orientation argument is not used, so only the theme decides the colors and the info
     * icon: menu color index 1 fills the background and label color index 0 colors the text.
     */
    protected void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
        setBackgroundColor(themeData.getMenuColorForTheme(1, theme));
        mTextLabel.setTextColor(themeData.getLabelColorForTheme(0, theme));
        {
            Drawable themeImage = themeData.getImageNamed("bookview_titlebar_btn_info.png", theme, "BookView");
            mInfoButton.setImageDrawable(themeImage, 0);
        }
    }

}
