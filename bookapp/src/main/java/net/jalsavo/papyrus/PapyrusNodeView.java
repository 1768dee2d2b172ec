/*
 * Object view subclass that adds nothing beyond PapyrusObjectView and is built from a context and
 * a frame.
 */
package net.jalsavo.papyrus;

import android.annotation.SuppressLint;
import android.content.Context;

import net.jalsavo.papyrus.sbml.Rect;

@SuppressLint("ViewConstructor")
public class PapyrusNodeView extends PapyrusObjectView {

    public PapyrusNodeView(Context context, Rect frame) {
        super(context, frame);
    }
}
