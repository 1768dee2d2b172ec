/*
 * A table cell for a contents entry that shows a text label, an image or a supplied view as its
 * background. Content set through setTocData replaces what the cell showed before, clearing the
 * label when a background is used and removing the background when text is shown. The theme and
 * orientation setters re-apply the theme colors, which also re-theme an sbml view used as the
 * background, and preview mode dims both background and label to half opacity.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import net.jalsavo.papyrus.basekit.BKImageView;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKTableViewCell;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.ColorUtils;

public class PapyrusContentsTableViewCell extends BKTableViewCell {

    private boolean mPreview;
    private String mTheme;
    private PapyrusBook.Orientation mOrientation;

    public PapyrusContentsTableViewCell(Context context) {
        super(context);
    }

    public PapyrusContentsTableViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusContentsTableViewCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();

        setBackgroundColor(Color.TRANSPARENT);

        // The theme stays "White" until setTheme is called.
        mTheme = "White";
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        getTextLabel().setFont(
                BKResources.getLocalizedFont("ContentsTableViewCell", "TextLabel", getTextLabel().getFont()));
    }

    public void setOrientation(PapyrusBook.Orientation orientation) {
        mOrientation = orientation;
        applyTheme(mTheme, mOrientation);
    }

    public void setTheme(String theme) {
        mTheme = theme;
        applyTheme(mTheme, mOrientation);
    }

    /**
     * Values that are not a View, PapyrusImage or String are ignored, and the cell keeps its
     * previous content.
     */
    public void setTocData(Object data) {
        if (data instanceof View) {
            setView((View)data);
        } else if (data instanceof PapyrusImage) {
            setImage((PapyrusImage)data);
        } else if (data instanceof String) {
            setText((String)data);
        }
    }

    public void setPreview(boolean preview) {
        mPreview = preview;
        if (getBackgroundView() != null)
            BKView.setAlpha(getBackgroundView(), mPreview ? 0.5f : 1.0f);
        getTextLabel().setAlpha(mPreview ? 0.5f : 1.0f);
    }

    private void setText(String text) {
        getTextLabel().setText(text);
        setBackgroundView(null);
    }

    private void setImage(PapyrusImage image) {
        // The image view takes the cell's frame at the moment the image is set.
        BKImageView imageView = new BKImageView(getContext(), getFrame());
        imageView.setImageDrawable(image.getDrawable());
        setBackgroundView(imageView);
        getTextLabel().setText("");
    }

    private void setView(View view) {
        setBackgroundView(view);
        getTextLabel().setText("");
    }

    /**
     * The label color comes from theme entry 0, and the selected color from menu entry 1 with
     * alpha 75. Only setTheme and setOrientation call this, so an sbml background view set through
     * setTocData is themed at the next of those calls.
     */
    protected void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();

        getTextLabel().setTextColor(themeData.getLabelColorForTheme(0, theme));
        setSelectedColor(ColorUtils.getColorWithAlpha(
                themeData.getMenuColorForTheme(1, theme), 75));

        if (getBackgroundView() instanceof PapyrusSbmlView) {
            PapyrusSbmlView sbmlView = (PapyrusSbmlView)getBackgroundView();
            sbmlView.setTheme(theme);
        }
    }
}
