// Stand-in for Google Analytics (com.google.android.gms.analytics): makes Trackers that only write
// hits to the log; nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    /** configResId is the tracker's XML configuration; it is not read. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
