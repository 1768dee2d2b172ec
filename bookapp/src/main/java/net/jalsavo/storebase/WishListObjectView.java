/*
 * Subclasses ShowcaseObjectView and only passes context and frame through to its constructor,
 * adding nothing else.
 */
package net.jalsavo.storebase;

import android.content.Context;

import net.jalsavo.papyrus.sbml.Rect;

public class WishListObjectView extends ShowcaseObjectView
{
    public WishListObjectView(Context context, Rect frame) {
        super(context, frame);
    }
}
