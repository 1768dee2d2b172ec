/*
 * Object view with no content of its own: it reports a zero size for any helper and bounds, and
 * uses the object's color property as its background.
 */
package net.jalsavo.papyrus;

import android.content.Context;

import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusBlankView extends PapyrusObjectView {

    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect bounds) {
        return new Size(0f, 0f);
    }

    public PapyrusBlankView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);
        int color = colorForProperty("color", 0);
        // A color of 0, which is also the default passed to colorForProperty, leaves the inherited
        // background untouched.
        if (color != 0) {
            setBackgroundColor(color);
        }
    }
}
