/*
 * Places the webtoon toolbar on phones as a 60 dp strip along the bottom of its parent in both
 * orientations, keeping its x and width; on tablets the frame is left as it is.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusWebtoonViewToolbar extends PapyrusBookViewToolbar {

    public PapyrusWebtoonViewToolbar(Context context) {
        super(context);
        }

    public PapyrusWebtoonViewToolbar(Context context, Rect frame) {
        super(context, frame);
        }

    public PapyrusWebtoonViewToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        }

    public PapyrusWebtoonViewToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        }

    protected void layoutWithOrientation(PapyrusBook.Orientation orientation) {
        
        boolean landscape = orientation == PapyrusBook.Orientation.LANDSCAPE;

        if (!BaseKit.isTablet()) {

            float x = getFrame().x;
            // Both orientation branches give 60 dp, so for a parent 640 tall the toolbar's top
            // lands at 580. The parent must be a View, because of the cast.
            float y = BKView.getBounds((View)getParent()).height - (landscape ? DisplayUtils.DP2PX(60) : DisplayUtils.DP2PX(60));
            float w = getBounds().width;
            float h = landscape ? DisplayUtils.DP2PX(60) : DisplayUtils.DP2PX(60);
            
            setFrame(new Rect(x, y, w, h));
            
            }
        
        }

    }
