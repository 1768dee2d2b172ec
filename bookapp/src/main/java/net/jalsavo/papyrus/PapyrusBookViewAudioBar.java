/*
 * Drives an audio player from a bar of a slider, time labels and transport buttons, and keeps
 * those controls in step with playback. Subviews are either created in code (onCreateView with no
 * attributes) or looked up by tag after inflation, and button taps are wired by method name to the
 * *ButtonPressed handlers. Starting playback creates a timer whose ticks post to the main thread
 * and call updateStatus, which refreshes the labels, the slider and which buttons are hidden;
 * pausing, stopping, finishing or releasing cancels that timer. While the slider is held,
 * mLockUpdatingStatus suppresses those refreshes, and letting go seeks the player. Next, previous
 * and end-of-playback events are passed on to the delegate.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import java.util.Timer;

import net.jalsavo.papyrus.basekit.BKAudioPlayer;
import net.jalsavo.papyrus.basekit.BKButton;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKSlider;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.ImageUtils;
import net.jalsavo.papyrus.basekit.TimerUtils;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusBookViewAudioBar extends PapyrusBookViewMediaBar implements BKAudioPlayer.Delegate, BKSlider.Delegate {
	/**
	 * This field is separate from the base class's own delegate field, and setDelegate here fills
	 * only this one. The next, previous and finish handlers read it, so a delegate must be set
	 * before any of them fires.
	 */
	private PapyrusBookViewMediaBar.Delegate mDelegate;

	protected BKSlider mTimeSlider;
	protected BKLabel mPlayingTimeLabel;
	protected BKLabel mDuringTimeLabel;
	protected BKButton mPauseButton;
	protected BKButton mPlayButton;
	protected BKButton mFastForwardButton;
	protected BKButton mFastRewindButton;
	protected BKButton mNextButton;
	protected BKButton mPrevButton;
	protected BKButton mMuteButton;
	protected BKButton mUnmuteButton;
	protected BKButton mRateButton;

	protected BKAudioPlayer mAudioPlayer;
	/**
	 * Non-null exactly while refreshes are scheduled. Every start checks for null first, so at
	 * most one timer runs, and every stop clears the field.
	 */
	protected Timer mUpdateTimer;

	/**
	 * True from sliderTouchDown to sliderTouchUp, so timer ticks don't move the thumb or the
	 * labels away from where the user is dragging.
	 */
	protected boolean mLockUpdatingStatus;

	public PapyrusBookViewAudioBar(Context context) {
		super(context);
	}

	public PapyrusBookViewAudioBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PapyrusBookViewAudioBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onCreateView(AttributeSet attrs) {
		super.onCreateView(attrs);

		// Only a bar built in code gets fresh subviews here; an inflated bar gets them from
		// onInflateView by tag.
		if (attrs == null) {
			mTimeSlider = new BKSlider(getContext());
			mPlayingTimeLabel = new BKLabel(getContext());
			mDuringTimeLabel = new BKLabel(getContext());
			mPlayButton = new BKButton(getContext());
			mPauseButton = new BKButton(getContext());
			mFastForwardButton = new BKButton(getContext());
			mFastRewindButton = new BKButton(getContext());
			mNextButton = new BKButton(getContext());
			mPrevButton = new BKButton(getContext());
			mMuteButton = new BKButton(getContext());
			mUnmuteButton = new BKButton(getContext());
			mRateButton = new BKButton(getContext());
		}
	}

	@Override
	protected void onInflateView() {
		super.onInflateView();

		mTimeSlider = (BKSlider)findViewWithTag("timeSlider", BKSlider.class);
		mPlayingTimeLabel = (BKLabel)findViewWithTag("playingTimeLabel", BKLabel.class);
		mDuringTimeLabel = (BKLabel)findViewWithTag("duringTimeLabel", BKLabel.class);
		mPlayButton = (BKButton)findViewWithTag("playButton", BKButton.class);
		mPauseButton = (BKButton)findViewWithTag("pauseButton", BKButton.class);
		mFastForwardButton = (BKButton)findViewWithTag("fastForwardButton", BKButton.class);
		mFastRewindButton = (BKButton)findViewWithTag("fastRewindButton", BKButton.class);
		mNextButton = (BKButton)findViewWithTag("nextButton", BKButton.class);
		mPrevButton = (BKButton)findViewWithTag("prevButton", BKButton.class);
		mMuteButton = (BKButton)findViewWithTag("muteButton", BKButton.class);
		mUnmuteButton = (BKButton)findViewWithTag("unmuteButton", BKButton.class);
		mRateButton = (BKButton)findViewWithTag("rateButton", BKButton.class);

		// Each action is given as a method-name string matching a public handler below that takes
		// a View, so renaming a handler means changing its string here too.
		mPlayButton.addTargetWithAction(this, "playButtonPressed");
		mPauseButton.addTargetWithAction(this, "pauseButtonPressed");
		mFastForwardButton.addTargetWithAction(this, "fastForwardButtonPressed");
		mFastRewindButton.addTargetWithAction(this, "fastRewindButtonPressed");
		mNextButton.addTargetWithAction(this, "nextButtonPressed");
		mPrevButton.addTargetWithAction(this, "prevButtonPressed");
		mMuteButton.addTargetWithAction(this, "muteButtonPressed");
		mUnmuteButton.addTargetWithAction(this, "unmuteButtonPressed");
		mRateButton.addTargetWithAction(this, "rateButtonPressed");
	}

	@Override
	public void initAttributes() {
		super.initAttributes();

		// The bar registers as the player's delegate so that the end of playback arrives in
		// audioPlayerDidFinishPlayingSuccessfully.
		mAudioPlayer = new BKAudioPlayer();
		mAudioPlayer.setDelegate(this);
	}

	@Override
	public void initSubviews() {
		super.initSubviews();

		// No maximum is set yet, because the duration is unknown until a track loads; updateStatus
		// sets it from the player each time.
		mTimeSlider.setValue(0);
		mTimeSlider.setMinimumValue(0);

		mPlayingTimeLabel.setFont(BKResources.getLocalizedFont("BookViewMediaBar", "TimeLabel", mPlayingTimeLabel.getFont()));
		mDuringTimeLabel.setFont(BKResources.getLocalizedFont("BookViewMediaBar", "TimeLabel", mDuringTimeLabel.getFont()));
		mRateButton.setTitleFont(BKResources.getLocalizedFont("BookViewMediaBar", "RateButton", mRateButton.getTitleFont()));
	}

	@Override
	public void setDelegate(PapyrusBookViewMediaBar.Delegate delegate) {
		mDelegate = delegate;
	}

	public PapyrusBookViewMediaBar.Delegate getDelegate() {
		return mDelegate;
	}

	public void setTimeSlider(BKSlider timeSlider) {
		mTimeSlider = timeSlider;
	}

	public BKSlider getTimeSlider() {
		return mTimeSlider;
	}

	public void setPlayingTimeLabel(BKLabel playingTimeLabel) {
		mPlayingTimeLabel = playingTimeLabel;
	}

	public BKLabel getPlayingTimeLabel() {
		return mPlayingTimeLabel;
	}

	public void setDuringTimeLabel(BKLabel duringTimeLabel) {
		mDuringTimeLabel = duringTimeLabel;
	}

	public BKLabel getDuringTimeLabel() {
		return mDuringTimeLabel;
	}

	public void setPauseButton(BKButton pauseButton) {
		mPauseButton = pauseButton;
	}

	public BKButton getPauseButton() {
		return mPauseButton;
	}

	public void setPlayButton(BKButton playButton) {
		mPlayButton = playButton;
	}

	public BKButton getPlayButton() {
		return mPlayButton;
	}

	public void setFastForwardButton(BKButton fastForwardButton) {
		mFastForwardButton = fastForwardButton;
	}

	public BKButton getFastForwardButton() {
		return mFastForwardButton;
	}

	public void setFastRewindButton(BKButton fastRewindButton) {
		mFastRewindButton = fastRewindButton;
	}

	public BKButton getFastRewindButton() {
		return mFastRewindButton;
	}

	public void setNextButton(BKButton nextButton) {
		mNextButton = nextButton;
	}

	public BKButton getNextButton() {
		return mNextButton;
	}

	public void setPrevButton(BKButton prevButton) {
		mPrevButton = prevButton;
	}

	public BKButton getPrevButton() {
		return mPrevButton;
	}

	public void setMuteButton(BKButton muteButton) {
		mMuteButton = muteButton;
	}

	public BKButton getMuteButton() {
		return mMuteButton;
	}

	public void setUnmuteButton(BKButton unmuteButton) {
		mUnmuteButton = unmuteButton;
	}

	public BKButton getUnmuteButton() {
		return mUnmuteButton;
	}

	public void setRateButton(BKButton rateButton) {
		mRateButton = rateButton;
	}

	public BKButton getRateButton() {
		return mRateButton;
	}

	/**
	 * Resolves the name against the book and starts playback at the given time. The URL is null
	 * when getURLForAudioNamed finds no file, and it is passed to the player as is.
	 */
	public void playAudioNamed(String audioName, BKMediaTime time, PapyrusBook book) {
		Uri url = getURLForAudioNamed(audioName, book);

		mAudioPlayer.playWithURL(url, time);

		// The null check keeps a repeated play call from stacking a second timer on the first.
		if (mUpdateTimer == null) {
			startUpdateTimer();
		}

		updateStatus();
	}

	public void playAudioWithURL(Uri url, BKMediaTime time) {
		mAudioPlayer.playWithURL(url, time);

		if (mUpdateTimer == null) {
			startUpdateTimer();
		}

		updateStatus();
	}

	@Override
	public void play() {
		mAudioPlayer.play();

		if (mUpdateTimer == null) {
			startUpdateTimer();
		}

		updateStatus();
	}

	@Override
	public void pause() {
		mAudioPlayer.pause();

		// stopUpdateTimer dereferences the timer, so the call is guarded. A pause with no timer
		// running still refreshes the controls.
		if (mUpdateTimer != null) {
			stopUpdateTimer();
		}

		updateStatus();
	}

	@Override
	public void stop() {
		mAudioPlayer.stop();

		if (mUpdateTimer != null) {
			stopUpdateTimer();
		}

		updateStatus();
	}

	@Override
	public boolean isPlaying() {
		return mAudioPlayer.isPlaying();
	}

	@Override
	public boolean isPaused() {
		return mAudioPlayer.isPaused();
	}

	public BKAudioPlayer getAudioPlayer() {
		return mAudioPlayer;
	}

	/**
	 * Seeks directly without refreshing; the labels and slider catch up on the next timer tick or
	 * updateStatus call.
	 */
	public void setCurrentTime(long currentTime) {
		mAudioPlayer.setCurrentTime(currentTime);
	}

	public long getCurrentTime() {
		return mAudioPlayer.getCurrentTime();
	}

	public long getDuration() {
		return mAudioPlayer.getDuration();
	}

	public void setRate(float rate) {
		mAudioPlayer.setRate(rate);
	}

	public float getRate() {
		return mAudioPlayer.getRate();
	}

	/**
	 * Times are in milliseconds, since getStringFromTime divides by 1000. For a duration of 180000
	 * at position 45000, the left label reads "0:45", the right label shows the remaining 135000
	 * as "2:15", and the slider spans 0 to 180000 with its value at 45000.
	 */
	public void updateStatus() {
		if (!mLockUpdatingStatus) {
			long duringTime = mAudioPlayer.getDuration() - mAudioPlayer.getCurrentTime();

			mPlayingTimeLabel.setText(getStringFromTime(mAudioPlayer.getCurrentTime()));
			mDuringTimeLabel.setText(getStringFromTime(duringTime));

			mTimeSlider.setMinimumValue(0);
			mTimeSlider.setMaximumValue(mAudioPlayer.getDuration());
			mTimeSlider.setValue(mAudioPlayer.getCurrentTime());

			// Play and pause occupy the bar together, so exactly one is shown: pause while
			// playing, play otherwise. Mute and unmute swap the same way on the muted state.
			mPlayButton.setHidden(mAudioPlayer.isPlaying());
			mPauseButton.setHidden(!mAudioPlayer.isPlaying());

			mMuteButton.setHidden(mAudioPlayer.isMuted());
			mUnmuteButton.setHidden(!mAudioPlayer.isMuted());

			// Formats with one decimal place, so a rate of 1.5 shows as "x 1.5" and 1.0 as "x
			// 1.0".
			mRateButton.setTitle(String.format("x %.1f", mAudioPlayer.getRate()), 0);
		}
	}

	@Override
	protected void applyTheme(String theme, PapyrusBook.Orientation orientation) {
		PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
		Drawable themeImage;
		boolean isLandscape = (orientation == PapyrusBook.Orientation.LANDSCAPE);

		setBackgroundColor(themeData.getMenuColorForTheme(0, theme));
		mPlayingTimeLabel.setTextColor(themeData.getLabelColorForTheme(1, theme));
		mDuringTimeLabel.setTextColor(themeData.getLabelColorForTheme(1, theme));

		// Each image lookup passes isLandscape, so each orientation can get its own image.
		themeImage = themeData.getImageNamed("bookview_mediabar_scroll_thumb.png", theme, "BookView", isLandscape);
		mTimeSlider.setThumbImageDrawable(themeImage, 0);

		// Both track parts share one solid-color drawable
		int trackColor = Color.argb(180, 115, 115, 115);
		themeImage = ImageUtils.getImageWithColor(trackColor, new Size(1.0f, 1.0f));
		mTimeSlider.setMinimumTrackImageDrawable(themeImage, 0);
		mTimeSlider.setMaximumTrackImageDrawable(themeImage, 0);

		themeImage = themeData.getImageNamed("bookview_mediabar_btn_play.png", theme, "BookView", isLandscape);
		mPlayButton.setImageDrawable(themeImage, 0);

		themeImage = themeData.getImageNamed("bookview_mediabar_btn_pause.png", theme, "BookView", isLandscape);
		mPauseButton.setImageDrawable(themeImage, 0);

		themeImage = themeData.getImageNamed("bookview_mediabar_btn_fast_forward.png", theme, "BookView", isLandscape);
		mFastForwardButton.setImageDrawable(themeImage, 0);

		themeImage = themeData.getImageNamed("bookview_mediabar_btn_fast_rewind.png", theme, "BookView", isLandscape);
		mFastRewindButton.setImageDrawable(themeImage, 0);

		themeImage = themeData.getImageNamed("bookview_mediabar_btn_next.png", theme, "BookView", isLandscape);
		mNextButton.setImageDrawable(themeImage, 0);

		themeImage = themeData.getImageNamed("bookview_mediabar_btn_prev.png", theme, "BookView", isLandscape);
		mPrevButton.setImageDrawable(themeImage, 0);

		themeImage = themeData.getImageNamed("bookview_mediabar_btn_mute.png", theme, "BookView", isLandscape);
		mMuteButton.setImageDrawable(themeImage, 0);

		themeImage = themeData.getImageNamed("bookview_mediabar_btn_unmute.png", theme, "BookView", isLandscape);
		mUnmuteButton.setImageDrawable(themeImage, 0);
	}

	/**
	 * First looks for the name among the book's "Audios" resources. If that gives no path, it
	 * takes the name's path under the book's "Records" data and swaps its extension for m4a, so a
	 * name ending "intro.mp3" becomes "intro.m4a". That path is used only if the file exists; when
	 * neither is found, null is returned.
	 */
	protected Uri getURLForAudioNamed(String audioName, PapyrusBook book) {
		PapyrusResourceLoader resourceLoader = book.getResourceLoader();
		Uri url = null;

		String audioPath = resourceLoader.getResourcePathWithName(audioName, "Audios");
		if (audioPath != null) {
			url = resourceLoader.getURLForFileAtPath(audioPath);
		} else {
			// Fall back to a recorded .m4a file in the book's data directory
			String recordPath = book.getDataPathWithName(audioName, "Records");
			recordPath = BKString.getStringByDeletingPathExtension(recordPath);
			recordPath = BKString.getStringByAppendingPathExtension(recordPath, "m4a");

			if (BKFileManager.fileExistsAtPath(recordPath)) {
				url = resourceLoader.getURLForFileAtPath(recordPath);
			}
		}

		return url;
	}

	private void startUpdateTimer() {
		// Timer callbacks are routed through a main-looper Handler so that updateStatus touches
		// the views on the UI thread. The null check drops any message still queued after
		// stopUpdateTimer has cleared the field.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (mUpdateTimer != null) {
					handleUpdateTimer();
				}
			}
		};

		mUpdateTimer = TimerUtils.createScheduledTimer(100, true, false, handler);
	}

	private void stopUpdateTimer() {
		mUpdateTimer.cancel();
		mUpdateTimer = null;
	}

	private void handleUpdateTimer() {
		updateStatus();
	}

	/**
	 * Converts milliseconds to "m:ss", or to "h:mm:ss" from one hour up, and drops anything below
	 * a second. For example, 65000 gives 65 s, so minute 1 and second 5, giving "1:05"; 3725000
	 * gives 3725 s, so hour 1, minute 62 % 60 = 2 and second 5, giving "1:02:05".
	 */
	private String getStringFromTime(long time) {
		long secondTime = (time / 1000);

		int hour = (int)secondTime / 3600;
		int minute = (int)secondTime / 60 % 60;
		int second = (int)secondTime % 60;

		String timeString;

		if (hour > 0)
			timeString = String.format("%d:%02d:%02d", hour, minute, second);
		else
			timeString = String.format("%d:%02d", minute, second);

		return timeString;
	}

	/**
	 * Runs the same steps as play(), reached from the play button's tap.
	 */
	public void playButtonPressed(View sender) {
		mAudioPlayer.play();

		if (mUpdateTimer == null) {
			startUpdateTimer();
		}

		updateStatus();
	}

	public void pauseButtonPressed(View sender) {
		mAudioPlayer.pause();

		if (mUpdateTimer != null) {
			stopUpdateTimer();
		}

		updateStatus();
	}

	/**
	 * Moves 3000 ms ahead with no check against the duration here, so any limit is left to
	 * BKAudioPlayer. The controls change only on the next timer tick or updateStatus call.
	 */
	public void fastForwardButtonPressed(View sender) {
		mAudioPlayer.setCurrentTime(mAudioPlayer.getCurrentTime() + 3000);
	}

	public void fastRewindButtonPressed(View sender) {
		// Steps 3000 ms back, clamped at 0: from 5000 it lands on 2000, and from 2000 it lands on
		// 0.
		mAudioPlayer.setCurrentTime(mAudioPlayer.getCurrentTime() > 3000 ? mAudioPlayer.getCurrentTime() - 3000 : 0);
	}

	public void nextButtonPressed(View sender) {
		mDelegate.mediaBarDidRequestToPlayNextMedia(this);
	}

	public void prevButtonPressed(View sender) {
		mDelegate.mediaBarDidRequestToPlayPrevMedia(this);
	}

	public void muteButtonPressed(View sender) {
		mAudioPlayer.mute();
		updateStatus();
	}

	public void unmuteButtonPressed(View sender) {
		mAudioPlayer.unmute();
		updateStatus();
	}

	@Override
	public void sliderDidChangeValue(BKSlider slider, float value) {
		// Reads the slider rather than the player, so the labels follow the thumb during a drag
		// while updateStatus is locked out. The remainder is rounded up: a maximum of 180000 and a
		// value of 44999.5 give 135001.
		long duringTime = (long) Math.ceil(mTimeSlider.getMaximumValue() - mTimeSlider.getValue());
		mPlayingTimeLabel.setText(getStringFromTime((long) mTimeSlider.getValue()));
		mDuringTimeLabel.setText(getStringFromTime(duringTime));
	}

	@Override
	public void sliderTouchDown(BKSlider slider) {
		// Set as the drag begins so that timer ticks stop overwriting the thumb position.
		mLockUpdatingStatus = true;
	}

	@Override
	public void sliderTouchUp(BKSlider slider) {
		// The seek happens before unlocking, so the refresh right after reads the new position and
		// not the old one.
		mAudioPlayer.setCurrentTime((long) slider.getValue());
		mLockUpdatingStatus = false;
		updateStatus();
	}

	@Override
	public void audioPlayerDidFinishPlayingSuccessfully(BKAudioPlayer audioPlayer, boolean success) {
		// Rewinds to the start before the refresh, so the bar shows 0 elapsed and the full
		// duration remaining. The delegate is told last, after the controls are reset.
		mAudioPlayer.setCurrentTime(0);

		if (mUpdateTimer != null) {
			stopUpdateTimer();
		}

		updateStatus();

		mDelegate.mediaBarDidFinishPlayingSuccessfully(this, success);
	}

	@Override
	public void release() {
		super.release();

		// The timer is cancelled before the player is released, so no later tick calls
		// updateStatus against a released player.
		if (mUpdateTimer != null) {
			stopUpdateTimer();
		}

		mAudioPlayer.release();
	}

}
