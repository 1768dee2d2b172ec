/*
 * Cell class that every index of the packages showcase uses, adding nothing to ShowcaseViewCell.
 */
package net.jalsavo.storebase;

import android.content.Context;

import net.jalsavo.papyrus.sbml.Rect;

public class PackagesViewCell extends ShowcaseViewCell {

    public PackagesViewCell(Context context) {
        super(context);
    }

    public PackagesViewCell(Context context, Rect frame) {
        super(context, frame);
    }

}
