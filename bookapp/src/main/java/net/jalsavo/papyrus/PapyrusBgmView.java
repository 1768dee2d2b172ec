/*
 * A plain BKView sized by a frame; reloadData has an empty body, so calling it changes nothing.
 */
package net.jalsavo.papyrus;

import android.content.Context;

import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusBgmView extends BKView {

    public PapyrusBgmView(Context context, Rect frame) {
        super(context, frame);
    }

    public void reloadData() {
    }
}
