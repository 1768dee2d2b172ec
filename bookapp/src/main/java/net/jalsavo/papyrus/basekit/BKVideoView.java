/*
 * Plays one video URI at a time in a platform VideoView with a MediaController, limited to a begin
 * and end window taken from a BKMediaTime, and reports each lifecycle step to a delegate.
 * loadWithURL creates the player on first use, clears the old video, stores the time window and
 * shows a preview overlay. The onPrepared callback then marks the video loaded and may start
 * playback. Before that point, play, pause and stop only record whether playback should start once
 * loading ends. The preview and control overlays are hidden by delayed blocks, and each block
 * checks that the Date it captured is still current, so blocks left over from an earlier load or
 * an earlier tap do nothing. seekTo, the playback queries and the time getters read mVideoView and
 * mPlayingTime, so loadWithURL must run first.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import java.util.Date;
import java.util.Timer;

import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class BKVideoView extends BKView implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    // Delegate

    public interface Delegate {
        void videoViewDidReadyToPlay(BKVideoView videoView);

        void videoViewDidStartPlaying(BKVideoView videoView);

        void videoViewDidPausePlaying(BKVideoView videoView);

        void videoViewDidFinishPlaying(BKVideoView videoView, boolean reachedEndTime);

        void videoViewNotAvailable(BKVideoView videoView, String reason);

        void videoViewDidBeginFullscreen(BKVideoView videoView);

        void videoViewDidEndFullscreen(BKVideoView videoView);

        boolean videoViewIsInLandscape(BKVideoView videoView);

        void videoViewDidShowPreview(BKVideoView videoView);

        BKView getAlternateControlForVideoView(BKVideoView videoView);

        BKView getFullscreenControlForVideoView(BKVideoView videoView);

        BKView getPreviewViewForVideoView(BKVideoView videoView);
    }

    // Properties

    private Uri mUrl;
    /**
     * When true, onPrepared starts playback without an explicit play call.
     */
    private boolean mAutoplay;
    /**
     * When true, reaching the end time or the natural end seeks back to the begin time instead of
     * stopping.
     */
    private boolean mRepeats;
    /**
     * Hides the MediaController, and if no alternate control exists, loadPlayer also turns off
     * touch handling for this view.
     */
    private boolean mControlHidden;
    private Drawable mPreviewDrawable;
    /**
     * Milliseconds the preview must stay up, counted from configurePreview, before play lets the
     * video run.
     */
    private long mMinimumPreviewTime;
    /**
     * Milliseconds before a shown control fades out; zero or less turns off the automatic fade.
     */
    private long mMinimumControlTime;
    private boolean mSimulatesFullscreen;
    /**
     * Records a play request made before onPrepared; pause or stop clears it.
     */
    private boolean mPlaysWhenLoad;
    private Delegate mDelegate;

    // State

    protected boolean mVideoLoaded;
    /**
     * True from play until stop or a finished playback, because VideoView.isPlaying alone cannot
     * tell paused from stopped.
     */
    protected boolean mStartPlaying;
    /**
     * Set by handleEndTimer just before stop so the delegate learns the end time was reached; stop
     * then clears it.
     */
    protected boolean mReachedEndTime;
    /**
     * While true, play, pause, stop, seekTo and showAlternateControl leave the control fade timer
     * alone.
     */
    protected boolean mControlLocked;

    // Playing time

    protected BKMediaTime mPlayingTime;

    // Video view

    protected VideoView mVideoView;
    protected MediaController mMediaController;
    protected ActivityIndicator mActivityIndicator;
    /**
     * Non-null only while end-time polling is running; the start and stop paths test it to avoid a
     * second timer.
     */
    protected Timer mEndTimer;

    // Overlay views

    protected BKView mPreviewView;
    protected BKView mAlternateControl;
    protected BKView mFullscreenControl;

    // Track times for overlay views

    protected Date mPreviewDate;
    /**
     * Time the current control display began, or null when no fade is pending; each new Date makes
     * earlier scheduled fades do nothing.
     */
    protected Date mControlDate;

    // Initializers

    public BKVideoView(Context context) {
        super(context);
    }

    public BKVideoView(Context context, Rect frame) {
        super(context, frame);
    }

    public BKVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Layout view

    @Override
    protected void initAttributes() {
        super.initAttributes();
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();
        // Starts spinning right away; layoutSubviews centres it again on every layout pass.
        mActivityIndicator = new ActivityIndicator(getContext(), null, android.R.attr.progressBarStyleInverse);
        mActivityIndicator.setLayoutParams(new BKLayoutParams(getBounds()));
        mActivityIndicator.startAnimating();
        addView(mActivityIndicator);
    }

    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();
        setCenter(mActivityIndicator, getIndicatorBounds().getCenter());
    }

    // Public interface

    public void loadWithURL(Uri url, BKMediaTime playingTime) {
        // The order matters: clearing the old URI resets mVideoLoaded, so play calls made before
        // the new onPrepared are deferred, and the end timer is stopped so it never compares the
        // new video against the old window.
        mUrl = url;
        if (mVideoView == null) {
            loadPlayer();
        }
        unloadCurrentVideo();
        if (mEndTimer != null) stopEndTimer();
        loadVideoWithURL(url);
        configureTime(playingTime);
        configurePreview();
    }

    public void unload() {
        // unloadPlayer reads mVideoView, so this call must follow a loadWithURL; a later
        // loadWithURL builds a fresh player.
        unloadPlayer();
        mVideoLoaded = false;
        if (mEndTimer != null) stopEndTimer();
        mUrl = null;
    }

    public Uri getUrl() {
        return mUrl;
    }

    public void setAutoplay(boolean autoplay) {
        mAutoplay = autoplay;
    }

    public boolean isAutoplay() {
        return mAutoplay;
    }

    public void setRepeats(boolean repeats) {
        mRepeats = repeats;
    }

    public boolean repeats() {
        return mRepeats;
    }

    public void setControlHidden(boolean controlHidden) {
        mControlHidden = controlHidden;
        if (mMediaController != null) {
            mMediaController.setVisibility(controlHidden ? View.GONE : View.VISIBLE);
        }
    }

    public boolean isControlHidden() {
        return mControlHidden;
    }

    public void setPreviewDrawable(Drawable previewDrawable) {
        mPreviewDrawable = previewDrawable;
    }

    public Drawable getPreviewDrawable() {
        return mPreviewDrawable;
    }

    public void setMinimumPreviewTime(long minimumPreviewTime) {
        mMinimumPreviewTime = minimumPreviewTime;
    }

    public long getMinimumPreviewTime() {
        return mMinimumPreviewTime;
    }

    public void setMinimumControlTime(long minimumControlTime) {
        mMinimumControlTime = minimumControlTime;
    }

    public long getMinimumControlTime() {
        return mMinimumControlTime;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    /**
     * Example: with mMinimumPreviewTime 2000 and play called 500 ms after loading, the video
     * starts, pauses at once, and a block 1500 ms later clears mPreviewDate and calls play again,
     * which now takes the branch that removes the preview. In that case the delegate hears paused
     * and then started.
     */
    public void play() {
        if (!mVideoLoaded) {
            mPlaysWhenLoad = true;
        }
        else {
            mVideoView.start();
            // An end time of zero means there is no end limit, so no polling is needed.
            if (mPlayingTime.getEndTime() > 0L) {
                if (mEndTimer == null) startEndTimer();
            }
            if (mControlDate != null) {
                if (!mControlLocked) startControlTime();
            }
            if (mPreviewDate != null && !reachesMinimumPreviewTime()) {
                pause();
                schedulePreviewTime();
            }
            else {
                // Once the preview has had its minimum time, it is removed 300 ms after playback
                // starts.
                BaseKit.performBlockAfterDelay(300L, new Runnable() {
                    @Override
                    public void run() {
                        removePreviewView();
                    }
                });
            }
            mStartPlaying = true;
            if (mDelegate != null) mDelegate.videoViewDidStartPlaying(this);
        }
    }

    /**
     * The end timer keeps running while paused, and handleEndTimer only acts once the position
     * passes the end time.
     */
    public void pause() {
        if (!mVideoLoaded) {
            mPlaysWhenLoad = false;
        }
        else {
            mVideoView.pause();
            if (mControlDate != null) {
                if (!mControlLocked) startControlTime();
            }
            mPlaysWhenLoad = false;
            if (mDelegate != null) mDelegate.videoViewDidPausePlaying(this);
        }
    }

    /**
     * Rewinds to the begin time rather than zero, stops end polling, and reports whether the end
     * time caused the stop before clearing that flag.
     */
    public void stop() {
        if (!mVideoLoaded) {
            mPlaysWhenLoad = false;
        }
        else {
            mVideoView.seekTo((int) mPlayingTime.getBeginTime());
            mVideoView.pause();
            if (mPlayingTime.getEndTime() > 0L) {
                if (mEndTimer != null) stopEndTimer();
            }
            if (mControlDate != null) {
                if (!mControlLocked) startControlTime();
            }
            mStartPlaying = false;
            mPlaysWhenLoad = false;
            if (mDelegate != null) mDelegate.videoViewDidFinishPlaying(this, mReachedEndTime);
            mReachedEndTime = false;
        }
    }

    /**
     * The time is relative to the begin time: with begin 5000, seekTo(1000) moves to 6000 ms in
     * the file.
     */
    public void seekTo(long time) {
        mVideoView.seekTo((int) (mPlayingTime.getBeginTime() + time));
        if (mControlDate != null) {
            if (!mControlLocked) startControlTime();
        }
    }

    // Video playback

    public boolean isPlaying() {
        // Both the started flag and the player state must agree, so a paused video counts as
        // paused, not playing.
        return (mStartPlaying && mVideoView.isPlaying());
    }

    public boolean isPaused() {
        return (mStartPlaying && !mVideoView.isPlaying());
    }

    public boolean isStopped() {
        return !mStartPlaying;
    }

    // Alternate control

    public void showAlternateControl() {
        // Acts only while the video view sits inside this view, that is, outside fullscreen. It
        // shows the control fully and starts its fade countdown unless the control is locked.
        if (mAlternateControl != null && isDescendantOfView(mVideoView, this)) {
            mAlternateControl.setAlpha(1.0f);
            for (int i = 0; i < mAlternateControl.getChildCount(); i++) {
                setHidden(mAlternateControl.getChildAt(i), false);
            }
            if (!mControlLocked) startControlTime();
        }
    }

    public void hideAlternateControl() {
        if (mAlternateControl != null && isDescendantOfView(mVideoView, this)) {
            mAlternateControl.setAlpha(0.1f);
            for (int i = 0; i < mAlternateControl.getChildCount(); i++) {
                setHidden(mAlternateControl.getChildAt(i), true);
            }
            cancelControlTime();
        }
    }

    public void lockControl() {
        // Cancels any pending fade so the control stays visible until unlockControl.
        cancelControlTime();
        mControlLocked = true;
    }

    public void unlockControl() {
        // Restarts the fade countdown from now.
        startControlTime();
        mControlLocked = false;
    }

    // Playing position relative to the playing time

    public long getCurrentTime() {
        // Example: position 7000 with begin 5000 gives 2000, and a position before the begin time
        // gives 0.
        long currentTime = mVideoView.getCurrentPosition();
        if (mPlayingTime.getBeginTime() > 0L) {
            currentTime = Math.max(currentTime - mPlayingTime.getBeginTime(), 0L);
        }
        return currentTime;
    }

    /**
     * An end time of 0 means play to the file's end, so the file duration minus the begin time is
     * used. Example: begin 5000 and end 12000 give 7000. A negative end time gives 0.
     */
    public long getDuration() {
        long duration = mVideoView.getDuration();
        if (mPlayingTime.getEndTime() == 0L) {
            return Math.max(duration - mPlayingTime.getBeginTime(), 0L);
        }
        else if (mPlayingTime.getEndTime() > 0L) {
            return Math.max(mPlayingTime.getEndTime() - mPlayingTime.getBeginTime(), 0L);
        }
        return 0L;
    }

    // Internal

    protected void loadPlayer() {
        // Builds the player inside this view's bounds and sizes it with the view. It becomes the
        // listener for prepared, completion and error events.
        mVideoView = new VideoView(getContext());
        setFrame(mVideoView, getBounds());
        setAutoresizingMask(mVideoView, BKViewAutoresizingFlexibleSize); // Flexible width and height
        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnErrorListener(this);
        if (mPreviewView != null) {
            // Inserting at the preview's index puts the video below the preview, so the preview
            // still covers it.
            addView(mVideoView, indexOfChild(mPreviewView));
        }
        else {
            addView(mVideoView);
        }
        mMediaController = new MediaController(getContext());
        mMediaController.setMediaPlayer(mVideoView);
        mMediaController.setAnchorView(mVideoView);
        // The controller is anchored to the video view; when mControlHidden is set it is kept but
        // not shown.
        mMediaController.setFocusable(false);
        if (mControlHidden) {
            mMediaController.setVisibility(View.GONE);
        }
        mVideoView.setMediaController(mMediaController);
        // The alternate control is requested from the delegate only once and only while the video
        // view is inside this view.
        if (mAlternateControl == null) {
            if (isDescendantOfView(mVideoView, this)) {
                enableAlternateControl();
            }
        }
        if (mAlternateControl == null) {
            if (mControlHidden) {
                setUserInteractionEnabled(false);
            }
        }
    }

    protected void unloadPlayer() {
        // Detaches the player and drops the controller; mVideoLoaded is cleared by the caller.
        removeFromSuperview(mVideoView);
        mVideoView.setMediaController(null);
        mMediaController = null;
        mVideoView = null;
    }

    protected void loadVideoWithURL(Uri url) {
        mVideoView.setVideoURI(url);
    }

    protected void unloadCurrentVideo() {
        // A null URI clears the current video, and the flag stays false until the next onPrepared.
        mVideoView.setVideoURI(null);
        mVideoLoaded = false;
    }

    protected void configureTime(BKMediaTime playingTime) {
        mPlayingTime = playingTime;
        mReachedEndTime = false;
    }

    protected void configurePreview() {
        // The preview clock restarts on every load, so the minimum preview time counts from the
        // most recent load. The preview view itself is made only if none exists.
        mPreviewDate = new Date();
        if (mPreviewView == null) {
            enablePreviewView();
        }
        if (mDelegate != null) mDelegate.videoViewDidShowPreview(this);
    }

    protected void startEndTimer() {
        // The handler runs on the main looper, and the null check drops messages that arrive after
        // stopEndTimer.
        mEndTimer = TimerUtils.createScheduledTimer(100L, true, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (mEndTimer != null) handleEndTimer();
            }
        });
    }

    protected void stopEndTimer() {
        mEndTimer.cancel();
        mEndTimer = null;
    }

    protected void handleEndTimer() {
        // Compares the end time with the absolute file position, not a relative one. Example:
        // begin 5000, end 12000 and position 12100 means a seek back to 5000 when repeating, or
        // otherwise a stop that also ends the polling.
        if (mPlayingTime.getEndTime() < mVideoView.getCurrentPosition()) {
            if (mRepeats) {
                mVideoView.seekTo((int) mPlayingTime.getBeginTime());
            }
            else {
                mReachedEndTime = true;
                stop();
            }
        }
    }

    protected void attachVideoViewToRootView() {
        // Converts the bounds into root-view coordinates so the video keeps its place on screen
        // when moved to the root view; isFullscreenMode is true from then on.
        setFrame(mVideoView, convertRect(getBounds(), this, getRootView()));
        addView((ViewGroup) getRootView(), mVideoView);
    }

    protected void putVideoViewBackInPlace() {
        setFrame(mVideoView, getBounds());
        addView(mVideoView); // Reattach video view and queue as the last child.
    }

    protected void enablePreviewView() {
        // The preview matches the video frame and is inserted directly above it. mPreviewView is
        // assigned even when it is null.
        BKView previewView = getPreviewView();
        if (previewView != null) {
            previewView.setFrame(getFrame(mVideoView));
            addView(previewView, indexOfChild(mVideoView) + 1);
        }
        mPreviewView = previewView;
    }

    protected void removePreviewView() {
        if (mPreviewView != null) mPreviewView.removeFromSuperview();
        mPreviewView = null;
    }

    /**
     * A delegate-supplied view takes priority; otherwise a default image view built from
     * mPreviewDrawable is used.
     */
    protected BKView getPreviewView() {
        BKView previewView = null;
        if (mDelegate != null) {
            previewView = mDelegate.getPreviewViewForVideoView(this);
            if (previewView != null) return previewView;
        }
        previewView = getDefaultPreviewView();
        return previewView;
    }

    protected BKView getDefaultPreviewView() {
        BKImageView previewView = new BKImageView(getContext(), getBounds());
        previewView.setAutoresizingMask(BKViewAutoresizingFlexibleSize); // Flexible width and height
        previewView.setBackgroundColor(Color.TRANSPARENT);
        previewView.setScaleMode(BKContentMode.FILL);
        previewView.setImageDrawable(mPreviewDrawable); // Instead of using image name, use drawable.
        // With no drawable the default preview stays hidden, while play still waits out the
        // minimum preview time.
        previewView.setHidden(mPreviewDrawable == null);
        return previewView;
    }

    protected void schedulePreviewTime() {
        // Waits only for the remaining time, never less than zero. The block goes ahead only if
        // mPreviewDate still equals the captured Date, so a block from an earlier load does
        // nothing, and clearing the date before play lets play skip the preview wait.
        long consumedTime = new Date().getTime() - mPreviewDate.getTime();
        final Date lastPreviewDate = mPreviewDate;
        BaseKit.performBlockAfterDelay(Math.max(mMinimumPreviewTime - consumedTime, 0L), new Runnable() {
            @Override
            public void run() {
                if (mPreviewDate != null) {
                    if (lastPreviewDate.equals(mPreviewDate)) {
                        mPreviewDate = null;
                        play();
                    }
                }
            }
        });
    }

    protected boolean reachesMinimumPreviewTime() {
        // Uses a strict comparison, so an elapsed time exactly equal to the minimum still counts
        // as too short.
        long consumedTime = new Date().getTime() - mPreviewDate.getTime();
        return consumedTime > mMinimumPreviewTime;
    }

    protected void enableAlternateControl() {
        // The control starts faded with every child hidden, takes its own touches and forwards
        // them to this view, and matches the video frame.
        BKView alternateControl = getAlternateControl();
        if (alternateControl != null) {
            alternateControl.setUserInteractionEnabled(true);
            alternateControl.setTouchResponder(this);
            alternateControl.setFrame(getFrame(mVideoView));
            alternateControl.setAlpha(0.1f);
            for (int i = 0; i < alternateControl.getChildCount(); i++) {
                View subview = alternateControl.getChildAt(i);
                setHidden(subview, true);
            }
            // Added last, so it sits above both the video and the preview.
            addView(alternateControl);
        }
        mAlternateControl = alternateControl;
    }

    protected void removeAlternateControl() {
        if (mAlternateControl != null) mAlternateControl.removeFromSuperview();
        mAlternateControl = null;
    }

    protected BKView getAlternateControl() {
        return (mDelegate != null ? mDelegate.getAlternateControlForVideoView(this) : null);
    }

    protected void enableFullscreenControl() {
        // Same setup as the alternate control, but it also copies the video view's transform and
        // is added to the root view rather than to this view.
        BKView fullscreenControl = getFullscreenControl();
        if (fullscreenControl != null) {
            fullscreenControl.setUserInteractionEnabled(true);
            fullscreenControl.setTouchResponder(this);
            fullscreenControl.setTransform(getTransform(mVideoView));
            fullscreenControl.setFrame(getFrame(mVideoView));
            fullscreenControl.setAlpha(0.1f);
            for (int i = 0; i < fullscreenControl.getChildCount(); i++) {
                View subview = fullscreenControl.getChildAt(i);
                setHidden(subview, true);
            }
            addView((ViewGroup) getRootView(), fullscreenControl);
        }
        mFullscreenControl = fullscreenControl;
    }

    protected void removeFullscreenControl() {
        if (mFullscreenControl != null) mFullscreenControl.removeFromSuperview();
        mFullscreenControl = null;
    }

    protected BKView getFullscreenControl() {
        return (mDelegate != null ? mDelegate.getFullscreenControlForVideoView(this) : null);
    }

    protected void startControlTime() {
        // A fresh Date invalidates any fade already scheduled. With no minimum control time the
        // date is still set but no fade is scheduled.
        mControlDate = new Date();
        if (mMinimumControlTime > 0L) {
            scheduleControlTime();
        }
    }

    protected void cancelControlTime() {
        // Clearing the date makes any pending fade block do nothing.
        mControlDate = null;
    }

    protected void scheduleControlTime() {
        // Example: with mMinimumControlTime 3000, a show at 0 schedules a fade at 3000. Another
        // tap at 1000 stamps a new Date, so the first block is skipped and the fade happens at
        // 4000.
        long consumedTime = new Date().getTime() - mControlDate.getTime();
        final Date lastControlDate = mControlDate;
        BaseKit.performBlockAfterDelay(Math.max(mMinimumControlTime - consumedTime, 0L), new Runnable() {
            @Override
            public void run() {
                if (mControlDate != null) {
                    if (lastControlDate.equals(mControlDate)) {
                        // Hides whichever control is current, if there is one.
                        BKView control = (isFullscreenMode() ? mFullscreenControl : mAlternateControl);
                        if (control != null) {
                            control.setAlpha(0.1f);
                            for (int i = 0; i < control.getChildCount(); i++) {
                                View subview = control.getChildAt(i);
                                setHidden(subview, true);
                            }
                        }
                        mControlDate = null;
                    }
                }
            }
        });
    }

    protected boolean reachesMinimumControlTime() {
        // Elapsed time since the control was shown, checked strictly against the minimum.
        long consumedTime = new Date().getTime() - mControlDate.getTime();
        return consumedTime > mMinimumControlTime;
    }

    // Fullscreen mode. Not used now.

    public void enterFullscreen() {
        if (mSimulatesFullscreen) {
        }
    }

    public void exitFullscreen() {
        if (mSimulatesFullscreen) {
        }
    }

    public void updateFullscreen() {
        if (mSimulatesFullscreen) {
        }
    }

    public boolean isFullscreenMode() {
        // True once the video view has been moved out of this view, as attachVideoViewToRootView
        // does.
        return !isDescendantOfView(mVideoView, this);
    }

    // Audio volume. Not used now.

    public void mute() {
    }

    public void unmute() {
    }

    public void volumeUp() {
    }

    public void volumeDown() {
    }

    // Internal

    protected Size getScreenSizeForFullscreen() {
        if (isLandscape()) {
        }
        else {
        }
        // Returns the root view's size whatever the orientation.
        return getBounds(getRootView()).size();
    }

    protected AffineTransform getTransformForFullscreen() {
        if (isLandscape()) {
        }
        else {
        }
        return AffineTransform.identity();
    }

    protected boolean isLandscape() {
        // Without a delegate, portrait is assumed.
        return (mDelegate != null ? mDelegate.videoViewIsInLandscape(this) : false);
    }

    // Notified from Android API

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The short delay lets this method finish setting mVideoLoaded first, so the deferred play
        // takes the loaded branch instead of recording the request again.
        if (mAutoplay || mPlaysWhenLoad) {
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                        @Override
                        public void run() {
                            play();
                        }
                    }
            );
        }
        mVideoLoaded = true;
        if (mDelegate != null) mDelegate.videoViewDidReadyToPlay(this);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Natural end of the file, reported as having reached the end.
        didFinishPlaying(true);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // An error ends playback without repeating; returning false tells the player the error was
        // not handled here.
        didFinishPlaying(false);
        return false;
    }

    // Common

    private void didFinishPlaying(boolean reachesEndTime) {
        // Only a natural end repeats. Both branches rewind to the begin time so the next play
        // starts at the window's start, and a non-repeating finish clears the started flag so
        // isStopped becomes true.
        if (mRepeats && reachesEndTime) {
            mVideoView.seekTo((int) mPlayingTime.getBeginTime());
            mVideoView.start();
        }
        else {
            mVideoView.seekTo((int) mPlayingTime.getBeginTime());
            mStartPlaying = false;
            if (mDelegate != null) mDelegate.videoViewDidFinishPlaying(this, reachesEndTime);
        }
    }

    // Implementation of BKView

    @Override
    public void release() {
        super.release();
    }
}
