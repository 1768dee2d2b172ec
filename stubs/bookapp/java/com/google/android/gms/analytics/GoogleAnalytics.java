// Stand-in for Google Analytics for Android (com.google.android.gms.analytics.GoogleAnalytics,
// play-services-analytics, whose parts Maven Central does not serve). Plain stand-in: it sends nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
