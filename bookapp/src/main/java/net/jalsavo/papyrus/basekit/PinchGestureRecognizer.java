/*
 * Turns multi-finger touch input into pinch callbacks using Android's ScaleGestureDetector. Each
 * scale step cancels the owner's current touch handling and then invokes the action, which can
 * read that step's scale factor and focus point.
 */
package net.jalsavo.papyrus.basekit;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class PinchGestureRecognizer extends GestureRecognizer implements ScaleGestureDetector.OnScaleGestureListener {

    private ScaleGestureDetector mScaleGestureDetector;

    public PinchGestureRecognizer() {
        mScaleGestureDetector = new ScaleGestureDetector(BaseKit.getApplication(), this);
    }

    public float getScale() {
        return mScaleGestureDetector.getScaleFactor();
    }

    public float getFocusX() {
        return mScaleGestureDetector.getFocusX();
    }

    public float getFocusY() {
        return mScaleGestureDetector.getFocusY();
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        mLastEvent = motionEvent;
        // Single-finger events, and every event while disabled, bypass the detector and report
        // false. The event is still kept so that onScale can cancel it.
        return mEnabled && motionEvent.getPointerCount() != 1 ? mScaleGestureDetector.onTouchEvent(motionEvent) : false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        mOwner.cancelTouchEvent(mLastEvent);
        invokeAction();
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }
}
