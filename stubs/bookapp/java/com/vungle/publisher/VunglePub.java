// Stand-in for the Vungle SDK (com.vungle.publisher.VunglePub), a video ad network. Plain stand-in:
// it shows no ad and sends nothing; playAd answers that no ad is available.
package com.vungle.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class VunglePub {
    private static final VunglePub sInstance = new VunglePub();
    private EventListener[] mListeners = new EventListener[0];

    public static VunglePub getInstance() {
        return sInstance;
    }

    public boolean init(Context context, String appId) {
        return true;
    }

    public void setEventListeners(EventListener... listeners) {
        mListeners = listeners;
    }

    public void playAd() {
        final EventListener[] listeners = mListeners;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                for (EventListener l : listeners) {
                    l.onAdUnavailable("no ad is available");
                }
            }
        });
    }

    public void onResume() {
    }

    public void onPause() {
    }
}
