// Stand-in for Google Analytics (com.google.android.gms.analytics): a tracker that writes each hit,
// with the current screen name, to the log; nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private String screenName;

    Tracker() {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> logged = new HashMap<>(hit);
        if (screenName != null) logged.put("&cd", screenName);
        Log.d("GoogleAnalytics", "hit " + logged);
    }
}
