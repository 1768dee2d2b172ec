/*
 * Book settings view subclass that adds no behaviour, passing each constructor's context, frame,
 * attributes and default style directly to the superclass.
 */
package net.jalsavo.bookapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.PapyrusBookSettingsView;
import net.jalsavo.papyrus.sbml.Rect;

public class BookSettingsView extends PapyrusBookSettingsView {

    public BookSettingsView(Context context) {
        super(context);
    }

    public BookSettingsView(Context context, Rect frame) {
        super(context, frame);
    }

    public BookSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookSettingsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
