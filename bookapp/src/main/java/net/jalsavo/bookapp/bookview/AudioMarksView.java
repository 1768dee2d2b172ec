/*
 * Audio marks view subclass with no added behaviour, whose constructors forward a context plus a
 * frame, attributes or a default style to the superclass.
 */
package net.jalsavo.bookapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.PapyrusAudioMarksView;
import net.jalsavo.papyrus.sbml.Rect;

public class AudioMarksView extends PapyrusAudioMarksView {

    public AudioMarksView(Context context) {
        super(context);
    }

    public AudioMarksView(Context context, Rect frame) {
        super(context, frame);
    }

    public AudioMarksView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AudioMarksView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
