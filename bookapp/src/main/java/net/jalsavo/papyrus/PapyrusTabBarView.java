/*
 * Tab bar object view that keeps its parent's setup; getSizeWithHelper ignores its arguments and
 * always reports a zero size.
 */
package net.jalsavo.papyrus;

import android.content.Context;

import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusTabBarView extends PapyrusObjectView {

    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect pageRect) {
        return new Size(0, 0);
    }

    public PapyrusTabBarView(Context context, Rect rect) {
        super(context, rect);
    }
}
