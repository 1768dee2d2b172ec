/*
 * Plays one audio URL through an ExoPlayer, optionally limited to a window given by a BKMediaTime
 * whose begin and end times are absolute positions in the media. Positions exposed to callers
 * through getCurrentTime, setCurrentTime and getDuration are relative to the window start, and
 * every seek adds the begin time back. play either resumes a source that is already loaded or
 * takes audio focus through BKAudioSession and prepares a fresh one; while an end time is set, a
 * main-looper timer stops playback once the position passes it. The Delegate is told of a finish
 * by that timer and by the player reaching its end, and of a failure by player errors.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.mp3.Mp3Extractor;
import com.google.android.exoplayer2.extractor.mp4.Mp4Extractor;
import com.google.android.exoplayer2.extractor.ogg.OggExtractor;
import com.google.android.exoplayer2.extractor.wav.WavExtractor;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSourceFactory;

import java.util.Timer;

public class BKAudioPlayer implements ExoPlayer.EventListener {
    private static final String sUserAgent = "Jalsavo-AudioPlayer";
    private static final int sConnectTimeout = 8000;
    private static final int sReadTimeout = 8000;

    private boolean mMuted;
    /**
     * Playback position relative to the window start, in milliseconds; kept while paused or
     * stopped and applied at the next play or seek.
     */
    private long mCurrentTime;
    /**
     * Media length reported by the player once it is ready, used by getDuration when no end time
     * is set.
     */
    private long mDuration;
    private Uri mURL;
    private Delegate mDelegate;
    protected Timer mEndTimer;
    protected SimpleExoPlayer mAudioPlayer;
    protected BKMediaTime mPlayingTime;
    private Handler mHandler;

    /**
     * The no-argument Handler binds to the constructing thread's looper, so the player must be
     * built on a thread that has one.
     */
    public BKAudioPlayer() {
        mAudioPlayer = createExoPlayer(BaseKit.getMainActivity());
        mAudioPlayer.addListener(this);
        mPlayingTime = BKMediaTime.getFullTime();
        mHandler = new Handler();
    }

    public Uri getURL() {
        return mURL;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Resets both cached times so that playback starts at the window's begin time.
     */
    public boolean playWithURL(Uri url, BKMediaTime mediaTime) {
        mURL = url;
        mPlayingTime = mediaTime;
        mDuration = 0;
        mCurrentTime = 0;
        play();
        return false;
    }

    /**
     * Nothing is loaded here; the media source is built by the first play().
     */
    public boolean prepareWithURL(Uri url, BKMediaTime mediaTime) {
        mURL = url;
        mPlayingTime = mediaTime;
        mDuration = 0;
        mCurrentTime = 0;
        return false;
    }

    public void play() {
        // A source is loaded but paused, so resume and seek to the saved position; with begin 2000
        // and mCurrentTime 500 the seek goes to 2500.
        if (isPlayerPlayingBack() && !mAudioPlayer.getPlayWhenReady()) {
            mAudioPlayer.setPlayWhenReady(true);
            mAudioPlayer.seekTo(mPlayingTime.getBeginTime() + mCurrentTime);
            if (mPlayingTime.getEndTime() > 0 && mEndTimer == null) {
                startEndTimer();
            }
        } else if (BKAudioSession.enablePlayback()) {
            // Reached when the player is idle or ended and focus was granted; when focus is
            // refused nothing happens.
            mAudioPlayer.prepare(createMediaSourceForURL(mURL));
            mAudioPlayer.setPlayWhenReady(true);
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    mAudioPlayer.seekTo(mPlayingTime.getBeginTime() + mCurrentTime);
                }
            });
            if (mPlayingTime.getEndTime() > 0 && mEndTimer == null) {
                startEndTimer();
            }
        }
    }

    public void pause() {
        if (isPlayerPlayingBack() && mAudioPlayer.getPlayWhenReady()) {
            // Saved relative to the window start and clamped at 0 when the player is still before
            // the begin time.
            mCurrentTime = Math.max(mAudioPlayer.getCurrentPosition() - mPlayingTime.getBeginTime(), 0);
            mAudioPlayer.setPlayWhenReady(false);
            if (mPlayingTime.getEndTime() > 0 && mEndTimer != null) {
                stopEndTimer();
            }
        }
    }

    public void stop() {
        if (isPlayerPlayingBack()) {
            mAudioPlayer.stop();
            if (mPlayingTime.getEndTime() > 0 && mEndTimer != null) {
                stopEndTimer();
            }
        }
        // Focus is given up even when nothing was playing.
        BKAudioSession.disablePlayback();
    }

    /**
     * While paused or stopped the value is only stored and takes effect at the next play.
     */
    public void setCurrentTime(long currentTime) {
        mCurrentTime = currentTime;
        if (isPlayerPlayingBack() && mAudioPlayer.getPlayWhenReady()) {
            mAudioPlayer.seekTo(mPlayingTime.getBeginTime() + mCurrentTime);
        }
    }

    public long getCurrentTime() {
        return (isPlayerPlayingBack() && mAudioPlayer.getPlayWhenReady()
                ? (Math.max(mAudioPlayer.getCurrentPosition() - mPlayingTime.getBeginTime(), 0))
                : mCurrentTime);
    }

    /**
     * Example: begin 2000 with no end (0) and media of 10000 ms gives 8000; end 5000 gives 3000.
     * Before the player is ready mDuration is 0, so without an end time the result is 0.
     */
    public long getDuration() {
        return ((mPlayingTime.getEndTime() == 0
                ? (Math.max(mDuration - mPlayingTime.getBeginTime(), 0))
                : (mPlayingTime.getEndTime() - mPlayingTime.getBeginTime())));
    }

    public boolean isPlaying() {
        return (isPlayerPlayingBack() && mAudioPlayer.getPlayWhenReady());
    }

    public boolean isPaused() {
        return (isPlayerPlayingBack() && !mAudioPlayer.getPlayWhenReady());
    }

    public boolean isStopped() {
        return !isPlayerPlayingBack();
    }

    /**
     * The music stream volume from before muting is saved in the default preferences under
     * "AudioPlayer:volume", so unmute can restore it even after the app restarts. This changes the
     * device stream volume, not only this player's.
     */
    public void mute() {
        AudioManager audioManager = (AudioManager) BaseKit.getSystemService(Context.AUDIO_SERVICE);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_PLAY_SOUND);
        SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
        SharedPreferences.Editor editor = userDefaults.edit();
        editor.putInt("AudioPlayer:volume", volume);
        editor.apply();
        mMuted = true;
    }

    public void unmute() {
        AudioManager audioManager = (AudioManager) BaseKit.getSystemService(Context.AUDIO_SERVICE);
        SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
        // Integer.MAX_VALUE - 1 marks that no volume was saved, in which case the stream volume is
        // left as it is.
        int volume = userDefaults.getInt("AudioPlayer:volume", Integer.MAX_VALUE - 1);
        if (volume != Integer.MAX_VALUE - 1) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_PLAY_SOUND);
        }
        mMuted = false;
    }

    public boolean isMuted() {
        return mMuted;
    }

    /**
     * Speed changes only on API 23 and later, where PlaybackParams exists; on older systems the
     * call does nothing and getRate reports 1.0.
     */
    public void setRate(float rate) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PlaybackParams playbackParams = mAudioPlayer.getPlaybackParams();
            if (playbackParams == null) {
                playbackParams = new PlaybackParams();
            }
            playbackParams.setSpeed(rate);
            mAudioPlayer.setPlaybackParams(playbackParams);
        }
    }

    public float getRate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PlaybackParams playbackParams = mAudioPlayer.getPlaybackParams();
            if (playbackParams != null) {
                return playbackParams.getSpeed();
            }
        }
        return 1.0f;
    }

    private MediaSource createMediaSourceForURL(Uri url) {
        return new ExtractorMediaSource(url, createSourceFactoryForURL(url), new AudioExtractorsFactory(), mHandler, null);
    }

    /**
     * File URLs are read from disk; anything else goes over HTTP with the user agent above,
     * 8-second connect and read timeouts, and redirects allowed between http and https.
     */
    private DataSource.Factory createSourceFactoryForURL(Uri url) {
        return (URLUtils.isFileURL(url) ? new FileDataSourceFactory() : createDefaultHttpDataSourceFactory());
    }

    private DataSource.Factory createDefaultHttpDataSourceFactory() {
        return new DefaultHttpDataSourceFactory(sUserAgent, null, sConnectTimeout, sReadTimeout, true);
    }

    /**
     * True while buffering or ready, that is while a source is loaded and not finished, whether or
     * not play-when-ready is set.
     */
    private boolean isPlayerPlayingBack() {
        return (mAudioPlayer.getPlaybackState() != ExoPlayer.STATE_IDLE && mAudioPlayer.getPlaybackState() != ExoPlayer.STATE_ENDED);
    }

    private void startEndTimer() {
        // Ticks are handled on the main looper; the mEndTimer check drops ticks that arrive after
        // stopEndTimer cleared the field.
        mEndTimer = TimerUtils.createScheduledTimer(100, true, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (mEndTimer != null) {
                    handleEndTimer();
                }
            }
        });
    }

    private void stopEndTimer() {
        mEndTimer.cancel();
        mEndTimer = null;
    }

    private void handleEndTimer() {
        // Both sides are absolute positions, so with end 5000 the first tick after 5000 ms stops
        // playback and reports a successful finish.
        if (mPlayingTime.getEndTime() < mAudioPlayer.getCurrentPosition()) {
            stop();
            if (mDelegate != null) {
                mDelegate.audioPlayerDidFinishPlayingSuccessfully(this, true);
            }
        }
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if (playbackState == ExoPlayer.STATE_READY) {
            // Cached for getDuration.
            mDuration = mAudioPlayer.getDuration();
        } else if (playbackState == ExoPlayer.STATE_ENDED) {
            // Stopping returns the player to idle, so a later play() goes through the prepare
            // branch.
            mAudioPlayer.stop();
            if (mDelegate != null) {
                mDelegate.audioPlayerDidFinishPlayingSuccessfully(this, true);
            }
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // An error is reported as an unsuccessful finish; the player is not stopped here.
        if (mDelegate != null) {
            mDelegate.audioPlayerDidFinishPlayingSuccessfully(this, false);
        }
    }

    @Override
    public void onPositionDiscontinuity() {
    }

    private static SimpleExoPlayer createExoPlayer(Context context) {
        TrackSelector trackSelector = createTrackSelector();
        LoadControl loadControl = createLoadControl();
        return ExoPlayerFactory.newSimpleInstance(context, trackSelector, loadControl);
    }

    private static TrackSelector createTrackSelector() {
        return new DefaultTrackSelector();
    }

    private static LoadControl createLoadControl() {
        // Buffer durations in milliseconds handed to DefaultLoadControl; the allocator hands out
        // 64 KiB segments and is trimmed when the control resets.
        final int DEFAULT_MIN_BUFFER_MS = 15_000;
        final int DEFAULT_MAX_BUFFER_MS = 30_000;
        final int DEFAULT_BUFFER_FOR_PLAYBACK_MS = 2_500;
        final int DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 5_000;
        return new DefaultLoadControl(
                new DefaultAllocator(true, 65536),
                DEFAULT_MIN_BUFFER_MS,
                DEFAULT_MAX_BUFFER_MS,
                DEFAULT_BUFFER_FOR_PLAYBACK_MS,
                DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS);
    }

    /**
     * Sniffing is limited to Ogg, WAV, MP3 and MP4 containers; media in any other container fails
     * to load and reaches onPlayerError.
     */
    private static class AudioExtractorsFactory implements ExtractorsFactory {
        public Extractor[] createExtractors() {
            return new Extractor[]{
                    new OggExtractor(),
                    new WavExtractor(),
                    new Mp3Extractor(),
                    new Mp4Extractor()
            };
        }
    }

    /**
     * Cancels any end timer and then releases the ExoPlayer, after which this instance cannot play
     * again.
     */
    public void release() {
        if (mEndTimer != null) {
            stopEndTimer();
        }
        mAudioPlayer.release();
    }

    public interface Delegate {
        void audioPlayerDidFinishPlayingSuccessfully(BKAudioPlayer player, boolean successful);
    }
}
