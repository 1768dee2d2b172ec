/*
 * Title bar for the story screen that reuses the book title bar and changes only its look. It sets
 * a localized title font, a theme menu background with black title text, and close-button images
 * for the normal and pressed states. layoutWithOrientation is left empty, so no
 * orientation-specific layout is applied.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusStoryViewTitleBar extends PapyrusBookViewTitleBar {
    public PapyrusStoryViewTitleBar(Context context) {
        super(context);
    }

    public PapyrusStoryViewTitleBar(Context context, Rect rect) {
        super(context, rect);
    }

    public PapyrusStoryViewTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusStoryViewTitleBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /* Override Methods */

    @Override
    protected void initAttributes() {
        super.initAttributes();
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        // Looks up the localized title font under "StoryViewTitleBar"/"TitleLabel", passing the
        // label's current font as the last argument.
        getTitleLabel().setFont(BKResources.getLocalizedFont("StoryViewTitleBar", "TitleLabel", mTitleLabel.getFont()));
    }

    @Override
    protected void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
        Drawable themeImage;

        // The bar background takes the theme's menu color at index 1.
        getContentView().setBackgroundColor(themeData.getMenuColorForTheme(1, theme));
        // Alpha 255 makes the black title text fully opaque.
        getTitleLabel().setTextColor(Color.argb(255, 0, 0, 0));

        // 0: 通常時, 1: 押下時
        themeImage = themeData.getImageNamed("storyview_btn_close.png", theme, "BookView");
        getHomeButton().setImageDrawable(themeImage, 0);
        themeImage = themeData.getImageNamed("storyview_btn_close_down.png", theme, "BookView");
        getHomeButton().setImageDrawable(themeImage, 1);
    }

    @Override
    protected void layoutWithOrientation(PapyrusBook.Orientation orientation) {
    }
}
