/*
 * Holds one audio focus listener for the app and uses it to request and give up music-stream
 * focus. initialize must run before enablePlayback or disablePlayback, which read the listener
 * from the static instance.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.media.AudioManager;

public class BKAudioSession {
    private static BKAudioSession sInstance;

    private AudioManager.OnAudioFocusChangeListener mFocusListener;

    private BKAudioSession(AudioManager.OnAudioFocusChangeListener focusListener) {
        mFocusListener = focusListener;
    }

    public static void initialize(AudioManager.OnAudioFocusChangeListener focusListener) {
        sInstance = new BKAudioSession(focusListener);
    }

    /**
     * Any result other than AUDIOFOCUS_REQUEST_FAILED counts as success.
     */
    public static boolean enablePlayback() {
        AudioManager audioManager = (AudioManager) BaseKit.getSystemService(Context.AUDIO_SERVICE);
        int result = audioManager.requestAudioFocus(sInstance.mFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        return (result != AudioManager.AUDIOFOCUS_REQUEST_FAILED);
    }

    public static boolean disablePlayback() {
        AudioManager audioManager = (AudioManager) BaseKit.getSystemService(Context.AUDIO_SERVICE);
        // The same listener as in the request must be passed so the platform can match it and
        // release the focus.
        int result = audioManager.abandonAudioFocus(sInstance.mFocusListener);
        return (result != AudioManager.AUDIOFOCUS_REQUEST_FAILED);
    }

    public interface AudioSessionObserver {
        void audioSessionDidChangeFocusForReason(int focusChange);
    }
}
