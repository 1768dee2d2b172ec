// Stand-in for the Vungle SDK's EventListener (com.vungle.publisher): the ad events an app hears.
package com.vungle.publisher;

public interface EventListener {
    void onAdEnd(boolean wasSuccessfulView, boolean wasCallToActionClicked);
    void onAdStart();
    void onAdUnavailable(String reason);
    void onAdPlayableChanged(boolean isAdPlayable);
    void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis);
}
