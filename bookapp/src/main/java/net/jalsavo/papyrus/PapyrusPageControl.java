/*
 * Page control that swaps in app drawables for its active and inactive dots, loaded in
 * initAttributes right after the base class's own setup.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import net.jalsavo.papyrus.basekit.BKPageControl;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusPageControl extends BKPageControl {

    public PapyrusPageControl(Context context) {
        super(context);
    }

    public PapyrusPageControl(Context context, Rect frame) {
        super(context, frame);
    }

    public PapyrusPageControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusPageControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
        initPageDots();
    }

    /**
     * Drawables are looked up by name in the app package at runtime. getIdentifier returns 0 when
     * a name is absent, and that dot is then left as the base class set it.
     */
    private void initPageDots() {
        Resources resources = getResources();
        String packageName = getContext().getPackageName();

        int resId;

        resId = resources.getIdentifier("pagecontrol_active_dot", "drawable", packageName);
        if (resId > 0) {
            setActivePageDot(resources.getDrawable(resId));
        }

        resId = resources.getIdentifier("pagecontrol_inactive_dot", "drawable", packageName);
        if (resId > 0) {
            setInactivePageDot(resources.getDrawable(resId));
        }
    }
}
