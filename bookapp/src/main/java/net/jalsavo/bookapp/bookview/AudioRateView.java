/*
 * Audio rate view subclass that adds no behaviour, passing each constructor's context, frame,
 * attributes and default style straight to the superclass.
 */
package net.jalsavo.bookapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.PapyrusAudioRateView;
import net.jalsavo.papyrus.sbml.Rect;

public class AudioRateView extends PapyrusAudioRateView {

    public AudioRateView(Context context) {
        super(context);
    }

    public AudioRateView(Context context, Rect frame) {
        super(context, frame);
    }

    public AudioRateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AudioRateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
