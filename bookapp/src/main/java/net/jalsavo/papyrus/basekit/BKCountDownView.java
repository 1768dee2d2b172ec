/*
 * Runs a countdown on the main looper. startWithSecond shows the starting second and posts mTick;
 * each tick lowers mSecond, asks the delegate for that second's image and reposts itself. When the
 * count reaches zero the tick tells the delegate instead. cancel removes any pending tick. Both
 * the image view and the delegate may be unset.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

/**
 * Counts down whole seconds, showing the delegate's image for each second in its image view, and
 * tells the delegate when zero is reached.
 */
public class BKCountDownView extends BKView {
	public interface Delegate {
		public void countDownViewDidReachToZero(BKCountDownView countDownView);

		public Drawable countDownViewGetImageForSecond(BKCountDownView countDownView, int second);
	}

	private Delegate mDelegate;
	private BKImageView mImageView;
	private int mSecond;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Starting at 3, the images for 3, 2 and 1 appear a second apart, and the zero call comes one
	 * second after 1. The image for zero is never requested.
	 */
	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			mSecond--;
			if (mSecond > 0) {
				showSecond();
				mHandler.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
			} else if (mDelegate != null) {
				mDelegate.countDownViewDidReachToZero(BKCountDownView.this);
			}
		}
	};

	public BKCountDownView(Context context) {
		super(context);
	}

	public BKCountDownView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDelegate(Delegate delegate) {
		mDelegate = delegate;
	}

	public void setImageView(BKImageView imageView) {
		mImageView = imageView;
	}

	public BKImageView getImageView() {
		return mImageView;
	}

	/**
	 * Shows the given second at once and counts one down each second after.
	 */
	public void startWithSecond(int second) {
		// Drops any pending tick, so a restart does not leave two countdowns running at once.
		cancel();
		mSecond = second;
		if (mSecond > 0) {
			showSecond();
			mHandler.postDelayed(mTick, DateUtils.SECOND_IN_MILLIS);
		} else if (mDelegate != null) {
			mDelegate.countDownViewDidReachToZero(this);
		}
	}

	public void cancel() {
		mHandler.removeCallbacks(mTick);
	}

	public int getSecond() {
		return mSecond;
	}

	private void showSecond() {
		if (mImageView != null && mDelegate != null) {
			mImageView.setImageDrawable(mDelegate.countDownViewGetImageForSecond(this, mSecond));
		}
	}
}
