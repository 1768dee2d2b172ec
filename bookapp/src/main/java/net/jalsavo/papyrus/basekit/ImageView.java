package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * An image view that can also play a list of drawables as frames, like UIImageView's animation
 * images: duration is the time of one cycle in milliseconds, and the cycle is repeated
 * repeatCount times (0 repeats it until stopAnimating). After the last cycle the first frame
 * stays.
 */
public class ImageView extends android.widget.ImageView {
	private ArrayList<Drawable> mAnimationDrawables = new ArrayList<Drawable>();
	private long mDuration;
	private int mRepeatCount;
	private boolean mAnimating;
	private int mFrameIndex;
	private int mCycles;

	private final Runnable mNextFrame = new Runnable() {
		@Override
		public void run() {
			if (!mAnimating || mAnimationDrawables.isEmpty()) {
				return;
			}
			mFrameIndex++;
			if (mFrameIndex >= mAnimationDrawables.size()) {
				mFrameIndex = 0;
				mCycles++;
				if (mRepeatCount > 0 && mCycles >= mRepeatCount) {
					mAnimating = false;
					setImageDrawable(mAnimationDrawables.get(0));
					return;
				}
			}
			setImageDrawable(mAnimationDrawables.get(mFrameIndex));
			postDelayed(this, getFrameDelay());
		}
	};

	public ImageView(Context context) {
		super(context);
	}

	/**
	 * The first frame is shown at once; a running animation goes on with the new frames.
	 */
	public void setAnimationDrawables(ArrayList<Drawable> drawables) {
		mAnimationDrawables = (drawables != null) ? new ArrayList<Drawable>(drawables) : new ArrayList<Drawable>();
		mFrameIndex = 0;
		setImageDrawable(mAnimationDrawables.isEmpty() ? null : mAnimationDrawables.get(0));
	}

	public ArrayList<Drawable> getAnimationDrawables() {
		return mAnimationDrawables;
	}

	public void setDuration(long duration) {
		mDuration = duration;
	}

	public long getDuration() {
		return mDuration;
	}

	public void setRepeatCount(int repeatCount) {
		mRepeatCount = repeatCount;
	}

	public int getRepeatCount() {
		return mRepeatCount;
	}

	public boolean isAnimating() {
		return mAnimating;
	}

	public void startAnimating() {
		removeCallbacks(mNextFrame);
		if (mAnimationDrawables.isEmpty()) {
			return;
		}
		mAnimating = true;
		mFrameIndex = 0;
		mCycles = 0;
		setImageDrawable(mAnimationDrawables.get(0));
		postDelayed(mNextFrame, getFrameDelay());
	}

	public void stopAnimating() {
		mAnimating = false;
		removeCallbacks(mNextFrame);
	}

	/**
	 * One cycle's duration shared by the frames; without a duration, 30 frames a second.
	 */
	private long getFrameDelay() {
		int count = Math.max(mAnimationDrawables.size(), 1);
		return (mDuration > 0) ? Math.max(mDuration / count, 1) : 1000 / 30;
	}
}
