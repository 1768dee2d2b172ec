/*
 * Lays out the comic reader's settings panel on phones, giving it different sizes for portrait and
 * landscape. The content view is pinned to the bottom of the view's own bounds. The turn-effect
 * menu sits near the bottom of that content view, and the brightness slider sits directly above
 * the menu. Each position reads frames set by earlier steps, so the order of the steps matters.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusComicSettingsView extends PapyrusBookSettingsView {

    public PapyrusComicSettingsView(Context context) {
        super(context);
    }

    public PapyrusComicSettingsView(Context context, Rect frame) {
        super(context, frame);
    }

    public PapyrusComicSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusComicSettingsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sizes are in dp, converted to pixels. On tablets this override changes no frames.
     */
    @Override
    protected void layoutWithOrientation(PapyrusBook.Orientation orientation) {
        boolean isLandscape = (orientation == PapyrusBook.Orientation.LANDSCAPE);

        if (!BaseKit.isTablet()) {
            float contentX = BKView.getOrigin(mContentView).x;
            // Subtracting the panel height from the view's height pins the panel to the bottom
            // edge: 160dp in portrait, 144dp in landscape.
            float contentY = getBounds().height - (isLandscape ? DisplayUtils.DP2PX(144) : DisplayUtils.DP2PX(160));
            float contentWidth = BKView.getBounds(mContentView).width;
            float contentHeight = (isLandscape ? DisplayUtils.DP2PX(144) : DisplayUtils.DP2PX(160));
            BKView.setFrame(mContentView, new Rect(contentX, contentY , contentWidth, contentHeight));

            float margin = DisplayUtils.DP2PX(20);
            float itemX = DisplayUtils.DP2PX(10);

            {
                // Each button keeps its current origin; only its width and height change with the
                // orientation.
                for (View buttonObj : mTurnEffectMenu.getButtons()) {
                    float x = BKView.getOrigin(buttonObj).x;
                    float y = BKView.getOrigin(buttonObj).y;
                    float width = (isLandscape ? DisplayUtils.DP2PX(52) : DisplayUtils.DP2PX(46));
                    float height = (isLandscape ? DisplayUtils.DP2PX(44) : DisplayUtils.DP2PX(52));
                    BKView.setFrame(buttonObj, new Rect(x, y, width, height));
                }

                // The menu is centred in the width to the right of itemX. For example, with a
                // 400dp-wide content view in portrait: 10 + (400 - 10 - 300) / 2 = 55dp.
                float x = itemX + ((BKView.getBounds(mContentView).width - itemX - (isLandscape ? DisplayUtils.DP2PX(320) : DisplayUtils.DP2PX(300))) / 2.0f);
                // In portrait, 160 - (52 + 20) = 88dp, so the menu leaves a 20dp margin below it.
                float y = BKView.getBounds(mContentView).height - ((isLandscape ? DisplayUtils.DP2PX(44) : DisplayUtils.DP2PX(52)) + margin);
                float width = (isLandscape ? DisplayUtils.DP2PX(320) : DisplayUtils.DP2PX(300));
                float height = (isLandscape ? DisplayUtils.DP2PX(44) : DisplayUtils.DP2PX(52));
                BKView.setFrame(mTurnEffectMenu, new Rect(x, y, width, height));
            }

            {
                float x = itemX + ((BKView.getBounds(mContentView).width - itemX - (isLandscape ? DisplayUtils.DP2PX(320) : DisplayUtils.DP2PX(300))) / 2.0f);
                // This reads the menu's origin, so the menu's frame must be set first. In
                // portrait, 88 - 88 = 0, and in landscape, 80 - 80 = 0, so the slider fills the
                // top of the panel.
                float y = BKView.getOrigin(mTurnEffectMenu).y - (isLandscape ? DisplayUtils.DP2PX(80) : DisplayUtils.DP2PX(88));
                float width = (isLandscape ? DisplayUtils.DP2PX(320) : DisplayUtils.DP2PX(300));
                float height = (isLandscape ? DisplayUtils.DP2PX(80) : DisplayUtils.DP2PX(88));
                BKView.setFrame(mBrightnessSlider, new Rect(x, y, width, height));
            }
        }
    }
}
