// Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics). Plain stand-in: hits
// are built as the app asks but sent nowhere.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    private final String mTrackingId;
    private String mScreenName;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void send(Map<String, String> params) {
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void enableExceptionReporting(boolean enable) {
    }

    public void enableAdvertisingIdCollection(boolean enable) {
    }

    public void enableAutoActivityTracking(boolean enable) {
    }
}
