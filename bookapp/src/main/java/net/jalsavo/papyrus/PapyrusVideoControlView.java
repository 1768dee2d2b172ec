/*
 * A scroll view that reports swipes to its delegate. During initAttributes one swipe recognizer
 * per direction is attached, and each calls didSwipeWithGestureRecognizer by name. That method
 * forwards the recognizer's direction to the delegate. The nested Delegate adds this swipe
 * callback to the parent's delegate interface.
 */
package net.jalsavo.papyrus;

import android.content.Context;

import net.jalsavo.papyrus.basekit.GestureRecognizer;
import net.jalsavo.papyrus.basekit.SwipeGestureRecognizer;
import net.jalsavo.papyrus.basekit.SwipeGestureRecognizer.SwipeGestureDirection;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusVideoControlView extends PapyrusSbmlScrollView {
	
	public PapyrusVideoControlView(Context context, Rect bounds) {
		super(context, bounds);
	}
	
	protected void initAttributes() {
		super.initAttributes();
		// The recognizers are attached during attribute setup, so swipes are detected once
		// construction completes.
		this.initSwipeRecognizer();
	}
	
	private void initSwipeRecognizer() {
		SwipeGestureRecognizer swipeRecognizerLeft = new SwipeGestureRecognizer();
		SwipeGestureRecognizer swipeRecognizerRight = new SwipeGestureRecognizer();
		SwipeGestureRecognizer swipeRecognizerTop = new SwipeGestureRecognizer();
		SwipeGestureRecognizer swipeRecognizerBottom = new SwipeGestureRecognizer();
		
		swipeRecognizerLeft.setDirection(SwipeGestureDirection.LEFT);
		swipeRecognizerRight.setDirection(SwipeGestureDirection.RIGHT);
		swipeRecognizerTop.setDirection(SwipeGestureDirection.UP);
		swipeRecognizerBottom.setDirection(SwipeGestureDirection.DOWN);
		
		// The action is named by a string, which must match the public method
		// didSwipeWithGestureRecognizer below for each of the four recognizers.
		swipeRecognizerLeft.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
		swipeRecognizerRight.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
		swipeRecognizerTop.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
		swipeRecognizerBottom.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
		
		this.addGestureRecognizer(swipeRecognizerLeft);
		this.addGestureRecognizer(swipeRecognizerRight);
		this.addGestureRecognizer(swipeRecognizerTop);
		this.addGestureRecognizer(swipeRecognizerBottom);
	}
	
	public void setDelegate(Delegate delegate) {
		super.setDelegate(delegate);
	}
	
	public Delegate getDelegate() {
		// The cast holds for delegates set through setDelegate, which accepts only this Delegate
		// type.
		return (Delegate)super.getDelegate();
	}
	
	public void didSwipeWithGestureRecognizer(GestureRecognizer gestureRecognizer) {
		// Only SwipeGestureRecognizers are registered with this action, so the cast holds. When no
		// delegate is set, the swipe is dropped.
		SwipeGestureRecognizer swipeRecognizer = (SwipeGestureRecognizer)gestureRecognizer;
		if (this.getDelegate() != null) this.getDelegate().videoControlViewDidSwipeToDirection(this, swipeRecognizer.getDirection());
	}
	
	public interface Delegate extends PapyrusSbmlView.Delegate {
		void videoControlViewDidSwipeToDirection(PapyrusVideoControlView videoControlView, SwipeGestureDirection direction);
	}

}
