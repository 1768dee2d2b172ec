/*
 * Records microphone audio with MediaRecorder to an AAC-in-MPEG-4 file at the URL's path, with
 * pause and resume and an optional length limit taken from a BKMediaTime end time. recordWithURL
 * or prepareWithURL builds and prepares a new recorder, discarding any previous one, and record,
 * pause and stop then move it through its states. Recorded time is counted by wall clock: a
 * periodic timer adds the time since mLastRecordDate, and a second timer stops recording once that
 * count passes the end time. The Delegate hears of a finished recording from stop and of failures
 * from MediaRecorder errors.
 */
package net.jalsavo.papyrus.basekit;

import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.util.Date;
import java.util.Timer;

public class BKAudioRecorder implements MediaRecorder.OnErrorListener {
    /**
     * Milliseconds recorded so far, paused spans excluded.
     */
    private long mCurrentTime;
    private Uri mURL;
    private boolean isRecording;
    /**
     * Set after the first start(), so later record() calls resume instead of starting again.
     */
    private boolean isStarted;
    /**
     * Wall-clock moment from which the next recorded slice is measured; null while paused or
     * stopped.
     */
    private Date mLastRecordDate;
    protected Delegate mDelegate;
    protected Timer mEndTimer;
    protected Timer mTimeTimer;
    protected MediaRecorder mAudioRecorder;
    protected BKMediaTime mRecordingTime;

    public Uri getURL() {
        return mURL;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public boolean recordWithURL(Uri url, BKMediaTime mediaTime) {
        boolean retVal = true;
        if (mAudioRecorder != null) {
            discardRecorder();
        }
        mAudioRecorder = new MediaRecorder();
        isStarted = false;
        // MediaRecorder needs this order: source, then format, then encoder and its settings (96
        // kbps, 44.1 kHz), then output file, with prepare before start.
        mAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mAudioRecorder.setAudioEncodingBitRate(96000);
        mAudioRecorder.setAudioSamplingRate(44100);
        mAudioRecorder.setOutputFile(url.getPath());
        mAudioRecorder.setOnErrorListener(this);
        mURL = url;
        mRecordingTime = mediaTime;
        mCurrentTime = 0;
        try {
            mAudioRecorder.prepare();
        } catch (IOException e) {
            // The new recorder is released and false returned without recording.
            mAudioRecorder.release();
            mAudioRecorder = null;
            return false;
        }
        record();
        return retVal;
    }

    public boolean prepareWithURL(Uri url, BKMediaTime mediaTime) {
        boolean retVal = true;
        if (mAudioRecorder != null) {
            discardRecorder();
        }
        mAudioRecorder = new MediaRecorder();
        isStarted = false;
        mAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mAudioRecorder.setAudioEncodingBitRate(96000);
        mAudioRecorder.setAudioSamplingRate(44100);
        mAudioRecorder.setOutputFile(url.getPath());
        mAudioRecorder.setOnErrorListener(this);
        mURL = url;
        mRecordingTime = mediaTime;
        mCurrentTime = 0;
        try {
            mAudioRecorder.prepare();
        } catch (IOException e) {
            mAudioRecorder.release();
            mAudioRecorder = null;
            retVal = false;
        }
        return retVal;
    }

    public void record() {
        if (mAudioRecorder != null && !isRecording) {
            if (isStarted) {
                // resume() exists only from API 24; on older versions the timers and flags restart
                // but the recorder call is skipped.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    mAudioRecorder.resume();
                }
            } else {
                mAudioRecorder.start();
                isStarted = true;
            }
            startTimeTimer();
            if (mRecordingTime.getEndTime() > 0) {
                startEndTimer();
            }
            mLastRecordDate = new Date();
            isRecording = true;
        }
    }

    public void pause() {
        if (mAudioRecorder != null && isRecording) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mAudioRecorder.pause();
            }
            stopTimeTimer();
            if (mRecordingTime.getEndTime() > 0) {
                stopEndTimer();
            }
            // Folds in the slice since the last tick; if ticks brought mCurrentTime to 1200 and
            // the last reset was 40 ms ago, it becomes 1240.
            mCurrentTime += (new Date()).getTime() - mLastRecordDate.getTime();
            mLastRecordDate = null;
            isRecording = false;
        }
    }

    public void stop() {
        if (mAudioRecorder != null && isRecording) {
            // The delegate callback is posted 10 ms later, by which time mAudioRecorder is already
            // null.
            mAudioRecorder.stop();
            mAudioRecorder.release();
            stopTimeTimer();
            if (mRecordingTime.getEndTime() > 0) {
                stopEndTimer();
            }
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFinishRecording(true);
                }
            });
            mCurrentTime = 0;
            mLastRecordDate = null;
            isRecording = false;
        } else if (mAudioRecorder != null) {
            // A paused or never-started recorder is discarded without telling the delegate.
            discardRecorder();
        }
        mAudioRecorder = null;
    }

    /**
     * Pauses a recording in progress, stops the recorder if it was started, and releases it.
     */
    private void discardRecorder() {
        // Leaves the field pointing at a released recorder; every caller replaces it or sets it to
        // null right after.
        pause();
        if (isStarted) {
            mAudioRecorder.stop();
        }
        mAudioRecorder.release();
    }

    public long getCurrentTime() {
        return mCurrentTime;
    }

    public boolean isRecording() {
        return (mAudioRecorder != null && isRecording);
    }

    /**
     * Also true right after prepareWithURL, before record is first called.
     */
    public boolean isPaused() {
        return (mAudioRecorder != null && !isRecording);
    }

    public boolean isStopped() {
        return (mAudioRecorder == null);
    }

    protected void startEndTimer() {
        mEndTimer = TimerUtils.createScheduledTimer(100, true, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (mEndTimer != null) {
                    handleEndTimer();
                }
            }
        });
    }

    protected void stopEndTimer() {
        mEndTimer.cancel();
        mEndTimer = null;
    }

    protected void handleEndTimer() {
        // Unlike the player, the end time acts as a recorded length here: with end 5000 the first
        // tick after 5 s of recorded time stops and finishes.
        if (mRecordingTime.getEndTime() < mCurrentTime) {
            stop();
        }
    }

    protected void startTimeTimer() {
        mTimeTimer = TimerUtils.createScheduledTimer(100, true, true, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (mTimeTimer != null) {
                    handleTimeTimer();
                }
            }
        });
    }

    protected void stopTimeTimer() {
        mTimeTimer.cancel();
        mTimeTimer = null;
    }

    protected void handleTimeTimer() {
        // Each slice is measured and then restarted, so paused spans never count.
        if (mLastRecordDate != null) {
            mCurrentTime += (new Date()).getTime() - mLastRecordDate.getTime();
            mLastRecordDate = new Date();
        }
    }

    protected void didFinishRecording(boolean successful) {
        if (mDelegate != null) {
            mDelegate.audioRecorderDidFinishRecordingSuccessfully(this, successful);
        }
    }

    /**
     * Only reports the failure to the delegate.
     */
    public void onError(MediaRecorder recorder, int what, int extra) {
        didFinishRecording(false);
    }

    /**
     * Pauses first so the timers are cancelled and elapsed time folded in, then releases without
     * stopping the recorder or calling the delegate.
     */
    public void release() {
        if (mAudioRecorder != null) {
            pause();
            mAudioRecorder.release();
            mAudioRecorder = null;
        }
    }

    public interface Delegate {
        void audioRecorderDidFinishRecordingSuccessfully(BKAudioRecorder recorder, boolean successful);
    }
}
