/*
 * Eagerly created singleton that forwards debug and error messages to Android's Log under a
 * caller-given tag, usually one of the constants here, but only while the static logEnabled flag
 * is true.
 */
package com.garmerel.boutir.manager;

import android.util.Log;

public class DebugManager {

    public static DebugManager getInstance() {
        return instance;
    }

    private static DebugManager instance = new DebugManager();

    public static String TAG_APP = "APP";
    public static String TAG_NETWORK = "NETWORK";
    public static String TAG_BUY = "BUY";
    public static String TAG_LIFECYCLE = "LIFECYCLE";

    /**
     * Static and off by default, so nothing is logged until it is set to true.
     */
    public static boolean logEnabled = false;

    public void debug(String tag, String msg) {
        if (logEnabled) {
            Log.d(tag, msg);
        }
    }

    public void error(String tag, String msg, Throwable tr) {
        if (logEnabled) {
            Log.e(tag, msg, tr);
        }
    }
}
