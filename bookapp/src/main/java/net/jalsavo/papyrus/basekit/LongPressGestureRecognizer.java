/*
 * Reports a long press as a sequence of recognizer states. The long-press callback starts it with
 * Begin, later moves report Changed, and lifting or cancelling ends it, with the action invoked at
 * each step.
 */
package net.jalsavo.papyrus.basekit;

import android.view.MotionEvent;

public class LongPressGestureRecognizer extends GestureRecognizer {

    private boolean mIgnoreTouch;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // A new touch clears the flag so a long press detected during it may begin.
                // Lifting or cancelling sets it, so a long press reported after the finger is gone
                // is ignored.
                mIgnoreTouch = false;
                break;
            case MotionEvent.ACTION_UP:
                mIgnoreTouch = true;
                if (mState == State.Begin || mState == State.Changed) {
                    mState = State.Ended;
                    invokeAction();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mIgnoreTouch = true;
                if (mState == State.Begin || mState == State.Changed) {
                    mState = State.Cancelled;
                    invokeAction();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mState == State.Begin || mState == State.Changed) {
                    mState = State.Changed;
                    invokeAction();
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onLongPress(MotionEvent e) {
        if (mEnabled && !mIgnoreTouch) {
            mState = State.Begin;
            invokeAction();
        }
    }
}
