// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), in the early 2.x API that the app calls;
// Maven Central serves no 2.x release with that API.
// The player. It decodes and sounds nothing: prepare() opens the media source on a worker thread
// (a missing file or a failed HTTP request is a player error, else the player is READY with an
// unknown duration), and the position runs on the clock at the set speed while playing.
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
    private PlaybackParams mPlaybackParams;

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
        setState(STATE_BUFFERING);
        new Thread(new Runnable() {
            public void run() {
                IOException error = null;
                try {
                    mediaSource.openSource();
                } catch (IOException e) {
                    error = e;
                }
                final IOException failure = error;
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
        mListeners.clear();
    }

    @Override
    public long getDuration() {
        return C.TIME_UNSET;
    }

    @Override
    public long getCurrentPosition() {
        if (mState == STATE_READY && mPlayWhenReady) {
            float speed = mPlaybackParams != null ? mPlaybackParams.getSpeed() : 1.0f;
            return mPositionMs + (long) ((SystemClock.elapsedRealtime() - mClockBase) * speed);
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
    }

    private void setState(int state) {
        if (state != mState) {
            mPositionMs = getCurrentPosition();
            mClockBase = SystemClock.elapsedRealtime();
            mState = state;
            notifyState();
        }
    }

    private void notifyState() {
        for (EventListener l : mListeners) {
            l.onPlayerStateChanged(mPlayWhenReady, mState);
        }
    }
}
