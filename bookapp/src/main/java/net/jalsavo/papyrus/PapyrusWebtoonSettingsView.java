/*
 * Lays out the webtoon settings panel on phones as a strip along the bottom of this view, 100 dp
 * tall in portrait and 80 dp in landscape, with the brightness slider centred inside it. On
 * tablets this method changes nothing.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusWebtoonSettingsView extends PapyrusBookSettingsView {

    public PapyrusWebtoonSettingsView(Context context) {
        super(context);
        }

    public PapyrusWebtoonSettingsView(Context context, Rect frame) {
        super(context, frame);
        }

    public PapyrusWebtoonSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        }

    public PapyrusWebtoonSettingsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        }

    protected void layoutWithOrientation(PapyrusBook.Orientation orientation) {
        
        boolean landscape = orientation == PapyrusBook.Orientation.LANDSCAPE;

        if (!BaseKit.isTablet()) {

            // Keeps the panel's x and width and pins its bottom edge to the bottom of this view.
            float x = BKView.getOrigin(mContentView).x;
            float y = getBounds().height - (landscape ? DisplayUtils.DP2PX(80) : DisplayUtils.DP2PX(100));
            float w = BKView.getBounds(mContentView).width;
            float h = landscape ? DisplayUtils.DP2PX(80) : DisplayUtils.DP2PX(100);
        
            BKView.setFrame(mContentView, new Rect(x, y, w, h));
            
            float marginTop = DisplayUtils.DP2PX(6);
            float padding = DisplayUtils.DP2PX(10);
            
            // Centres the slider in the width left after the left padding. For a panel 360 wide in
            // portrait: 10 + (360 - 10 - 300) / 2 = 35.
            float sliderOffsetX = padding + (BKView.getBounds(mContentView).width - padding - (landscape ? DisplayUtils.DP2PX(320) : DisplayUtils.DP2PX(300))) / 2.0f;
            // Places the slider so a 6 dp gap stays below it. In portrait the panel is 100 tall
            // and 100 - (88 + 6) = 6, so the slider sits 6 from the top; landscape gives 80 - (68
            // + 6) = 6 as well.
            float sliderOffsetY = BKView.getBounds(mContentView).height - ((landscape ? DisplayUtils.DP2PX(68) : DisplayUtils.DP2PX(88)) + marginTop);
            float sliderWidth = landscape ? DisplayUtils.DP2PX(320) : DisplayUtils.DP2PX(300);
            float sliderHeight = landscape ? DisplayUtils.DP2PX(68) : DisplayUtils.DP2PX(88);

            BKView.setFrame(mBrightnessSlider, new Rect(sliderOffsetX, sliderOffsetY, sliderWidth, sliderHeight));
            
            }

        }

    }
