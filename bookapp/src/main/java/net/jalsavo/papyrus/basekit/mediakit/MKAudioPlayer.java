/*
 * Wraps a SimpleExoPlayer built at construction for the main activity, with a default track
 * selector and a load control that buffers 15 to 30 seconds of media, and registers itself as that
 * player's event listener. When the player reports its ended state, the wrapper stops it and tells
 * the delegate that playback finished successfully. A player error reports failure through the
 * same callback. Playback speed goes through the platform PlaybackParams, which exists only from
 * API 23, so older devices always report a rate of 1.0. Calling release frees the underlying
 * player.
 */
package net.jalsavo.papyrus.basekit.mediakit;

import android.content.Context;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import com.google.android.exoplayer2.C;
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

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.URLUtils;

public class MKAudioPlayer implements ExoPlayer.EventListener {

    private static final String sUserAgent = "Jalsavo-AudioPlayer";

    private static final int sConnectTimeout = 8000;
    private static final int sReadTimeout = 8000;

    public interface Delegate {
        /**
         * Receives true when the player reaches its ended state and false when the player reports
         * a playback error.
         */
        void audioPlayerDidFinishPlayingSuccessfully(MKAudioPlayer audioPlayer, boolean flag);
    }

    /**
     * Optional: both callback sites check for null, so leaving it unset just drops the
     * notifications.
     */
    private Delegate mDelegate;
    private Handler mHandler;
    /**
     * Created once in the constructor and used by every method; it is protected, so subclasses can
     * reach the same instance.
     */
    protected SimpleExoPlayer mAudioPlayer;

    public MKAudioPlayer() {
        mAudioPlayer = createExoPlayer(BaseKit.getMainActivity());
        // Registering this object as listener is what routes ended and error events into
        // onPlayerStateChanged and onPlayerError below.
        mAudioPlayer.addListener(this);
        // new Handler() binds to the constructing thread's Looper, so the constructor must run on
        // a thread that has one, such as the main thread, or it throws.
        mHandler = new Handler();
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }
    public Delegate getDelegate() { return mDelegate; }

    //------------------------------------------------------------------------------------------
    // Public Methods
    //------------------------------------------------------------------------------------------

    public boolean playWithURL(Uri audioURL) {
        return false;
    }

    public void pause() {
    }

    public void resume() {
    }

    public void stop() {
        // Stopping returns the player to idle; the IDLE case in onPlayerStateChanged ignores that,
        // so no delegate call follows.
        mAudioPlayer.stop();
    }

    public void seekToTime(long time) {
    }

    public void setMuted(boolean muted) {
    }

    public boolean isMuted() {
        return false;
    }

    public void setRate(float rate) {
        // PlaybackParams exists only from API 23 (M); below that the requested rate is ignored
        // without error.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PlaybackParams params = mAudioPlayer.getPlaybackParams();
            // The player may have no params yet, and a fresh PlaybackParams then stands in. Only
            // its speed is changed, so other fields carry over when params already exist; for
            // example, a rate of 1.5 plays at one and a half times normal speed.
            if (params == null) {
                params = new PlaybackParams();
            }
            params.setSpeed(rate);
            mAudioPlayer.setPlaybackParams(params);
        }
    }

    public float getRate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PlaybackParams params = mAudioPlayer.getPlaybackParams();
            // Falls back to 1.0, normal speed, both when no params have been set and on devices
            // below API 23.
            return (params != null) ? params.getSpeed() : 1.0f;
        }
        else {
            return 1.0f;
        }
    }

    //------------------------------------------------------------------------------------------
    // Private Methods
    //------------------------------------------------------------------------------------------

    private MediaSource createMediaSourceForURL(Uri audioURL) {
        return new ExtractorMediaSource(audioURL, createSourceFactoryForURL(audioURL), new AudioExtractorsFactory(), mHandler, null);
    }

    private DataSource.Factory createSourceFactoryForURL(Uri audioURL) {
        return URLUtils.isFileURL(audioURL) ? new FileDataSourceFactory() : createDefaultHttpDataSourceFactory();
    }

    private DataSource.Factory createDefaultHttpDataSourceFactory() {
        return new DefaultHttpDataSourceFactory(sUserAgent, null, sConnectTimeout, sReadTimeout, true);
    }

    private boolean isPlayerPlayingBack() {
        return mAudioPlayer.getPlaybackState() != ExoPlayer.STATE_IDLE && mAudioPlayer.getPlaybackState() != ExoPlayer.STATE_ENDED;
    }

    //------------------------------------------------------------------------------------------
    // Implements: ExoPlayer.EventListener
    //------------------------------------------------------------------------------------------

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
        // Only the ended state has an effect; buffering, idle and ready are listed but ignored.
        switch (playbackState) {
            case ExoPlayer.STATE_BUFFERING:
                break;
            case ExoPlayer.STATE_ENDED:
                // The ended player is stopped before the delegate is told. Any IDLE notification
                // the stop produces lands in a case that does nothing, so it cannot trigger a
                // second report.
                mAudioPlayer.stop();
                if (mDelegate != null) {
                    mDelegate.audioPlayerDidFinishPlayingSuccessfully(this, true);
                }
                break;
            case ExoPlayer.STATE_IDLE:
                break;
            case ExoPlayer.STATE_READY:
                break;
            default:
                break;
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Errors reuse the finish callback with false, and the player is not stopped here.
        if (mDelegate != null) {
            mDelegate.audioPlayerDidFinishPlayingSuccessfully(this, false);
        }
    }

    @Override
    public void onPositionDiscontinuity() {

    }

    //------------------------------------------------------------------------------------------
    // Private Methods
    //------------------------------------------------------------------------------------------

    private static SimpleExoPlayer createExoPlayer(Context context) {
        TrackSelector trackSelector = createTrackSelector();
        LoadControl loadControl = createLoadControl();
        return ExoPlayerFactory.newSimpleInstance(context, trackSelector, loadControl);

    }

    private static TrackSelector createTrackSelector() {
        return new DefaultTrackSelector();
    }

    private static LoadControl createLoadControl() {
        // Keeps at least 15 s and at most 30 s of media buffered ahead. Playback starts once 2.5 s
        // are buffered, and after a stall it waits for 5 s.
        int minBufferMs = 15 * 1000;
        int maxBufferMs = 30 * 1000;
        int bufferForPlaybackMs = 2500;
        int bufferForPlaybackAfterRebufferMs = 5000;

        // The allocator is created with trimOnReset set to true, so its memory is trimmed whenever
        // the load control resets; segments use ExoPlayer's default size.
        return new DefaultLoadControl(new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE), minBufferMs, maxBufferMs, bufferForPlaybackMs,
                bufferForPlaybackAfterRebufferMs);
    }

    //------------------------------------------------------------------------------------------
    // Public Methods
    //------------------------------------------------------------------------------------------

    public void release() {
        // After release the player must not be used again, so no other method of this wrapper is
        // valid afterwards.
        mAudioPlayer.release();
    }

    //------------------------------------------------------------------------------------------
    // AudioExtractorsFactory
    //------------------------------------------------------------------------------------------
    private static class AudioExtractorsFactory implements ExtractorsFactory {
        @Override
        public Extractor[] createExtractors() {
            return new Extractor[] {new OggExtractor(), new WavExtractor(), new Mp3Extractor(), new Mp4Extractor()};
        }
    }

}
