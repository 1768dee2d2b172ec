package net.jalsavo.papyrus.basekit;

import android.view.MotionEvent;

/**
 * An object in the touch responder chain, like UIResponder: a view that does not handle a touch
 * hands it on to its next responder through handleTouchEvent or cancelTouchEvent.
 */
public interface BKTouchResponder {
	public boolean isUserInteractionEnabled();

	/**
	 * False when this responder (or one up its chain) does not take touches now.
	 */
	public boolean canReceiveTouch();

	public void handleTouchEvent(MotionEvent touch);

	public void cancelTouchEvent(MotionEvent touch);

	public void touchesBegan(MotionEvent touch);

	public void touchesMoved(MotionEvent touch);

	public void touchesEnded(MotionEvent touch);

	public void touchesCancelled(MotionEvent touch);
}
