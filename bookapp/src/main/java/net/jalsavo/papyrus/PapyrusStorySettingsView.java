/*
 * Settings view for the story screen that adds nothing to PapyrusBookSettingsView; each
 * constructor passes its arguments to the matching parent constructor.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusStorySettingsView extends PapyrusBookSettingsView {

    /* Constructors */

    public PapyrusStorySettingsView(Context context) {
        super(context);
    }

    public PapyrusStorySettingsView(Context context, Rect rect) {
        super(context, rect);
    }

    public PapyrusStorySettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusStorySettingsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
