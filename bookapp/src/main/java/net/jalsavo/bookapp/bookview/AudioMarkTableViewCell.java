/*
 * Audio mark table cell subclass that adds nothing, and whose three constructors forward the
 * context, attributes and default style to the superclass unchanged.
 */
package net.jalsavo.bookapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.PapyrusAudioMarkTableViewCell;

public class AudioMarkTableViewCell extends PapyrusAudioMarkTableViewCell {

    public AudioMarkTableViewCell(Context context) {
        super(context);
    }

    public AudioMarkTableViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AudioMarkTableViewCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
