/*
 * Both animations run for DURATION milliseconds. They work by rewriting LayoutParams.height on
 * every frame and requesting layout, so the surrounding views move along with the change.
 */
package kr.co.obrinex.common.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Opens a view by growing its height from 0 to the given height, and closes it by shrinking it to 0.
 */
public class LibropiaAnimation {

	private static final long DURATION = 300;

	public static void expand(final View v, final int targetHeight) {
		// Height is zeroed before the view becomes visible, so it does not appear at full size for
		// a frame.
		v.getLayoutParams().height = 0;
		v.setVisibility(View.VISIBLE);
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// Height is the target scaled by progress: with targetHeight 200, an
				// interpolatedTime of 0.5 gives 100.
				v.getLayoutParams().height = (int) (targetHeight * interpolatedTime);
				v.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		a.setDuration(DURATION);
		v.startAnimation(a);
	}

	public static void collapse(final View v) {
		// Uses the measured height, so the view must already have been measured. The height is not
		// restored afterwards, which is why expand takes the target height instead of reading it.
		final int initialHeight = v.getMeasuredHeight();
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if (interpolatedTime == 1) {
					v.setVisibility(View.GONE);
				} else {
					v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
					v.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		a.setDuration(DURATION);
		v.startAnimation(a);
	}
}
