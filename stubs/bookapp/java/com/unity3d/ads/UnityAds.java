// Stand-in for the Unity Ads SDK (com.unity3d.ads.UnityAds), a video ad network. Plain stand-in:
// it shows no ad and sends nothing; no ad is ever ready, and a show is answered with an error.
package com.unity3d.ads;

import android.app.Activity;

public class UnityAds {
    public enum FinishState { ERROR, SKIPPED, COMPLETED }
    public enum UnityAdsError { NOT_INITIALIZED, INITIALIZE_FAILED, INVALID_ARGUMENT, SHOW_ERROR, INTERNAL_ERROR }

    private static IUnityAdsListener sListener;

    public static void initialize(Activity activity, String gameId, IUnityAdsListener listener, boolean testMode) {
        sListener = listener;
    }

    public static boolean isReady() {
        return false;
    }

    public static void show(Activity activity) {
        show(activity, null);
    }

    public static void show(Activity activity, String placementId) {
        if (sListener != null) {
            sListener.onUnityAdsError(UnityAdsError.SHOW_ERROR, "no ad is ready");
        }
    }
}
