// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), in the early 2.x API that the app calls;
// Maven Central serves no 2.x release with that API.
// The player. It decodes and sounds nothing: prepare() opens the media source on a worker thread
// (a missing file or a failed HTTP request is a player error, else the player is READY with the
// duration that the media's header gives, if any), and the position runs on the clock at the set
// speed while playing, until the player ENDS at the duration.
package com.google.android.exoplayer2;

import android.media.PlaybackParams;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements ExoPlayer {
    private final Handler mHandler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private final CopyOnWriteArrayList<EventListener> mListeners = new CopyOnWriteArrayList<EventListener>();
    private int mState = STATE_IDLE;
    private boolean mPlayWhenReady;
    private int mPrepareCount;
    private long mPositionMs;
    private long mClockBase;
    private long mDurationMs = C.TIME_UNSET;
    private PlaybackParams mPlaybackParams;
    private final Runnable mEnd = new Runnable() {
        public void run() {
            if (getCurrentPosition() >= mDurationMs) {
                setState(STATE_ENDED);
            } else {
                scheduleEnd();
            }
        }
    };

    SimpleExoPlayer() {
    }

    @Override
    public void addListener(EventListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void prepare(final MediaSource mediaSource) {
        final int prepare = ++mPrepareCount;
        mPositionMs = 0;
        mDurationMs = C.TIME_UNSET;
        setState(STATE_BUFFERING);
        new Thread(new Runnable() {
            public void run() {
                IOException error = null;
                long duration = C.TIME_UNSET;
                try {
                    duration = mediaSource.openSource();
                } catch (IOException e) {
                    error = e;
                }
                final IOException failure = error;
                final long durationMs = duration;
                mHandler.post(new Runnable() {
                    public void run() {
                        if (prepare != mPrepareCount || mState == STATE_IDLE) {
                            return;
                        }
                        if (failure != null) {
                            mState = STATE_IDLE;
                            for (EventListener l : mListeners) {
                                l.onPlayerError(new ExoPlaybackException(failure));
                            }
                        } else {
                            mDurationMs = durationMs;
                            setState(STATE_READY);
                        }
                    }
                });
            }
        }, "ExoPlayer:source").start();
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (playWhenReady != mPlayWhenReady) {
            mPositionMs = getCurrentPosition();
            mClockBase = SystemClock.elapsedRealtime();
            mPlayWhenReady = playWhenReady;
            scheduleEnd();
            notifyState();
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return mPlayWhenReady;
    }

    @Override
    public int getPlaybackState() {
        return mState;
    }

    @Override
    public void seekTo(long positionMs) {
        mPositionMs = Math.max(positionMs, 0);
        mClockBase = SystemClock.elapsedRealtime();
        scheduleEnd();
    }

    @Override
    public void stop() {
        mPositionMs = getCurrentPosition();
        setState(STATE_IDLE);
    }

    @Override
    public void release() {
        mPrepareCount++;
        mState = STATE_IDLE;
        mHandler.removeCallbacks(mEnd);
        mListeners.clear();
    }

    @Override
    public long getDuration() {
        return mDurationMs;
    }

    @Override
    public long getCurrentPosition() {
        if (mState == STATE_READY && mPlayWhenReady) {
            // The position comes from the wall clock scaled by the speed, unlike ExoPlayer, whose
            // position follows what its renderers have played: from 10000 ms, after 3000 ms at
            // speed 1.5, it is 14500 ms, capped at a known duration.
            long position = mPositionMs + (long) ((SystemClock.elapsedRealtime() - mClockBase) * getSpeed());
            return mDurationMs != C.TIME_UNSET ? Math.min(position, mDurationMs) : position;
        }
        return mPositionMs;
    }

    public PlaybackParams getPlaybackParams() {
        return mPlaybackParams;
    }

    public void setPlaybackParams(PlaybackParams params) {
        mPositionMs = getCurrentPosition();
        mClockBase = SystemClock.elapsedRealtime();
        mPlaybackParams = params;
        scheduleEnd();
    }

    private float getSpeed() {
        return mPlaybackParams != null ? mPlaybackParams.getSpeed() : 1.0f;
    }

    /** While playing media of a known duration, the end comes when the position reaches it. */
    private void scheduleEnd() {
        mHandler.removeCallbacks(mEnd);
        if (mState == STATE_READY && mPlayWhenReady && mDurationMs != C.TIME_UNSET) {
            // The end is timed on the clock, not found by reaching the end of the stream as in
            // ExoPlayer: 60000 ms left at speed 2 fire after 30000 ms, and mEnd checks again if
            // the position still falls short.
            mHandler.postDelayed(mEnd, (long) Math.max(0, (mDurationMs - getCurrentPosition()) / getSpeed()));
        }
    }

    private void setState(int state) {
        if (state != mState) {
            mPositionMs = getCurrentPosition();
            mClockBase = SystemClock.elapsedRealtime();
            mState = state;
            scheduleEnd();
            notifyState();
        }
    }

    private void notifyState() {
        for (EventListener l : mListeners) {
            l.onPlayerStateChanged(mPlayWhenReady, mState);
        }
    }
}
