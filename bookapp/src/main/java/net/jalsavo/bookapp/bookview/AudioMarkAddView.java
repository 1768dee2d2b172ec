/*
 * Subclass of the audio mark add view that adds no behaviour, passing each constructor's context,
 * frame, attributes and default style straight to the superclass.
 */
package net.jalsavo.bookapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.PapyrusAudioMarkAddView;
import net.jalsavo.papyrus.sbml.Rect;

public class AudioMarkAddView extends PapyrusAudioMarkAddView {

    public AudioMarkAddView(Context context) {
        super(context);
    }

    public AudioMarkAddView(Context context, Rect frame) {
        super(context, frame);
    }

    public AudioMarkAddView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AudioMarkAddView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
