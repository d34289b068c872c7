/*
 * Sends Google Analytics hits through one Tracker that is created lazily and shared by all calls.
 * getTracker builds it from the app context and the global_tracker XML config on first use.
 * trackScreen sets the screen name, sends a hit and logs the name.
 */
package com.garmerel.boutir.app;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.garmerel.boutir.R;
import com.garmerel.boutir.util.Common;
import com.garmerel.boutir.utils.Toolbox;

public class GoogleAnalyticsHelper{


    private static Tracker tracker;

    /**
     * Synchronized so that two threads making the first call cannot each create a Tracker.
     */
    private synchronized static Tracker getTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(Toolbox.appContext);
            tracker = analytics.newTracker(R.xml.global_tracker);
        }
        return tracker;
    }


    public static void trackScreen(String screenName) {
        Tracker t = getTracker();
        // The name stays set on the shared tracker, so later hits from any caller carry it until
        // it is changed.
        t.setScreenName(screenName);
        t.send(new HitBuilders.EventBuilder().build());
        Common.d("GoogleAnalyticsHelper trackScreen: " + screenName);
    }

}
