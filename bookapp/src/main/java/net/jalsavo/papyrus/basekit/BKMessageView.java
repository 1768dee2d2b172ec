/*
 * A view that shows one text message through a BKLabel supplied by setMessageLabel; setMessage and
 * getMessage go straight to that label, so it must be set before either is used.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.sbml.Rect;

public class BKMessageView extends BKView {
    protected BKLabel mMessageLabel;

    public BKMessageView(Context context) {
        super(context);
    }

    public BKMessageView(Context context, Rect frame) {
        super(context, frame);
    }

    public BKMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKMessageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMessageLabel(BKLabel messageLabel) {
        mMessageLabel = messageLabel;
    }

    public BKLabel getMessageLabel() {
        return mMessageLabel;
    }

    public void setMessage(String message) {
        mMessageLabel.setText(message);
    }

    public String getMessage() {
        // The label's CharSequence text is converted with toString, so any styling is dropped from
        // the returned String.
        return mMessageLabel.getText().toString();
    }
}
