/*
 * Audio recorder view subclass with no behaviour of its own, whose four constructors forward the
 * context, frame, attributes and default style unchanged.
 */
package net.jalsavo.bookapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.PapyrusAudioRecorderView;
import net.jalsavo.papyrus.sbml.Rect;

public class AudioRecorderView extends PapyrusAudioRecorderView {

    public AudioRecorderView(Context context) {
        super(context);
    }

    public AudioRecorderView(Context context, Rect frame) {
        super(context, frame);
    }

    public AudioRecorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AudioRecorderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
