/*
 * Fires the recognizer's action on a single tap or a double tap, depending on the required tap
 * count; any other count never fires.
 */
package net.jalsavo.papyrus.basekit;

import android.view.MotionEvent;

public class TapGestureRecognizer extends GestureRecognizer {
    private int mNumberOfTapsRequired = 1;

    public void setNumberOfTapsRequired(int numberOfTapsRequired) {
        mNumberOfTapsRequired = numberOfTapsRequired;
        // Only a count of 2 attaches the double-tap listener; setting 1 later leaves it attached,
        // but onDoubleTap then returns false.
        if (mNumberOfTapsRequired == 2) {
            mGestureDetector.setOnDoubleTapListener(this);
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        boolean handled = false;
        if (mNumberOfTapsRequired == 1) {
            mOwner.cancelTouchEvent(event);
            invokeAction();
            handled = true;
        }
        return handled;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        boolean handled = false;
        if (mNumberOfTapsRequired == 2) {
            mOwner.cancelTouchEvent(event);
            invokeAction();
            handled = true;
        }
        return handled;
    }
}
