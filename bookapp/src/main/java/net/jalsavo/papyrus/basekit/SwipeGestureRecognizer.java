/*
 * Turns a fling reported by the inherited gesture detector into one of four swipe directions and
 * fires the recognizer's action only when that direction matches the one set with setDirection.
 * onFling classifies the fling, and each onSwipe method compares it with mDirection; on a match it
 * cancels the owner's touch event and then invokes the action.
 */
package net.jalsavo.papyrus.basekit;

import android.view.MotionEvent;

public class SwipeGestureRecognizer extends GestureRecognizer {
    /**
     * Minimum travel between the down and up events, in MotionEvent coordinates.
     */
    private static final int SWIPE_THRESHOLD = 100;
    /**
     * Minimum fling speed along the dominant axis, in pixels per second as passed to onFling.
     */
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    public enum SwipeGestureDirection {
        LEFT,
        RIGHT,
        UP,
        DOWN
    }

    /**
     * While this is null, no swipe fires.
     */
    private SwipeGestureDirection mDirection;

    public void setDirection(SwipeGestureDirection direction)
    {
        mDirection = direction;
    }

    public SwipeGestureDirection getDirection()
    {
        return mDirection;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        float diffY = e2.getY() - e1.getY();
        float diffX = e2.getX() - e1.getX();
        boolean result = true;

        // A mostly horizontal fling is always consumed, even below the thresholds.
        if (Math.abs(diffX) > Math.abs(diffY)) {
            if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                // The direction comes from the sign of the velocity: diffX 150, diffY 40 and
                // velocityX -300 give a left swipe.
                if (velocityX > 0) {
                    onSwipeRight(e2);
                } else {
                    onSwipeLeft(e2);
                }
            }
        } else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
            // Screen Y grows downward, so a positive velocityY is a swipe toward the bottom.
            if (velocityY > 0) {
                onSwipeBottom(e2);
            } else {
                onSwipeTop(e2);
            }
        } else {
            result = false;
        }
        return result;
    }

    protected void onSwipeLeft(MotionEvent event) {
        if (mDirection == SwipeGestureDirection.LEFT) {
            mOwner.cancelTouchEvent(event);
            invokeAction();
        }
    }

    protected void onSwipeRight(MotionEvent event) {
        if (mDirection == SwipeGestureDirection.RIGHT) {
            mOwner.cancelTouchEvent(event);
            invokeAction();
        }
    }

    protected void onSwipeTop(MotionEvent event) {
        if (mDirection == SwipeGestureDirection.UP) {
            mOwner.cancelTouchEvent(event);
            invokeAction();
        }
    }

    protected void onSwipeBottom(MotionEvent event) {
        if (mDirection == SwipeGestureDirection.DOWN) {
            mOwner.cancelTouchEvent(event);
            invokeAction();
        }
    }
}
