/*
 * Showcase object view that adds nothing beyond its frame constructor.
 */
package net.jalsavo.storebase;

import android.content.Context;

import net.jalsavo.papyrus.sbml.Rect;

public class ContactsObjectView extends ShowcaseObjectView {
    public ContactsObjectView(Context context, Rect frame) {
        super(context,frame);
    }
}
