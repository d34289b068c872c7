package com.garmerel.boutir.util;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

public class ActivityUtil {

    static final String TAG = "ActivityUtil";

    /**
     * Milliseconds from System.currentTimeMillis. Each value stays 0 until its first event.
     */
    static long activity_pause_time = 0, activity_resume_time = 0, activity_stop_time = 0;
    // Max number of milliseconds allowed that pause can count as background
    static int MAX_BACKGROUND_LIMIT = 1000;
    // If true, pause time (instead of stop time) is used to decide background state
    static boolean IS_PAUSE_COUNT_AS_BACKGROUND = false;
    static int numOfStack;

    static public void setCallback(Callback obj) {
        callback = obj;
    }

    /***
     * Check if the app is activation (from background -> foreground)
     *
     * @return if app returns from background to foreground
     */
    public static boolean isApplicationBroughtFromBackground() {
        // With a limit of 1000 and a stop at 10000, a resume at 10500 gives 500, which is not a
        // return. A resume at 11200 gives 1200, which is. This check uses >, while
        // isApplicationInBackground uses >=.
        if (IS_PAUSE_COUNT_AS_BACKGROUND)
            return (activity_resume_time - activity_pause_time) > MAX_BACKGROUND_LIMIT;
        else
            return (activity_resume_time - activity_stop_time) > MAX_BACKGROUND_LIMIT;
    }

    /***
     * Check if application in background
     *
     * @return if app is in background
     */
    public static boolean isApplicationInBackground() {
        // A resume after the last stop or pause makes this difference negative, so the result is
        // false.
        if (!IS_PAUSE_COUNT_AS_BACKGROUND)
            return (activity_stop_time - activity_resume_time) >= MAX_BACKGROUND_LIMIT;
        else
            return (activity_pause_time - activity_resume_time) >= MAX_BACKGROUND_LIMIT;
    }

    /***
     * Set the duration (ms) of pause that counted as ON BACKGROUND (Default is 1000)
     *
     * @param value value
     */
    public static void setBackgroundTimeLimit(int value) {
        // Also used as the delay in setActivityStopTime, so it sets both the threshold and how
        // long background reporting waits.
        MAX_BACKGROUND_LIMIT = value;
    }

    public static void setIsPauseCountAsBackground(boolean obj) {
        IS_PAUSE_COUNT_AS_BACKGROUND = obj;
    }

    public interface Callback {
        public void onAppBringToForeground();

        public void onAppBringToBackground();

        public void onActivityDestroyed(Activity activity);

        public void onActivityCreated(Activity activity, Bundle savedInstanceState);
    }

    public static Callback callback;

    public static class ApplicationLifecycleHandler implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

        final String TAG = ApplicationLifecycleHandler.class.getSimpleName();
        boolean isInBackground = false;

        /**
         * Records the resume time and may report the app coming to foreground
         */
        @Override
        public void onActivityResumed(Activity activity) {

            setActivityResumeTime();
        }

        /**
         * Records the pause time
         */
        @Override
        public void onActivityPaused(Activity activity) {

            setActivityPauseTime();

        }

        /**
         * Forwards activity creation to the callback
         */
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            // callback is not null-checked here, so setCallback must run before the first activity
            // is created.
            callback.onActivityCreated(activity, savedInstanceState);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        /**
         * Records the stop time and may report the app going to background
         */
        @Override
        public void onActivityStopped(Activity activity) {
            setActivityStopTime();
        }

        /**
         * Forwards activity destruction to the callback
         */
        @Override
        public void onActivityDestroyed(Activity activity) {

            // Same as onActivityCreated: callback must already be set.
            callback.onActivityDestroyed(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
        }

        @Override
        public void onTrimMemory(int level) {
        }

        @Override
        public void onLowMemory() {
        }
    }

    /**
     * Records the time the last activity was paused
     */
    public static void setActivityPauseTime() {
        Log.i(TAG, "setActivityPauseTime");
        activity_pause_time = System.currentTimeMillis();
    }

    /**
     * Records the time the last activity was stopped and, after the background limit,
     * notifies the callback if the app is still in background
     */
    public static void setActivityStopTime() {
        Log.i(TAG, "setActivityStopTime");
        activity_stop_time = System.currentTimeMillis();


        // Handler binds to the calling thread's Looper. The check runs MAX_BACKGROUND_LIMIT ms
        // later, using the stored timestamps rather than the current time.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // If a resume came after this stop, stop minus resume is negative and nothing is
                // reported.
                if (ActivityUtil.callback != null && isApplicationInBackground()) {
                    ActivityUtil.callback.onAppBringToBackground();
                }
            }
        }, MAX_BACKGROUND_LIMIT);
    }

    /**
     * Records the time the last activity was resumed and notifies the callback
     * if the app came back from background
     */
    public static void setActivityResumeTime() {
        Log.i(TAG, "setActivityResumeTime");
        activity_resume_time = System.currentTimeMillis();

        // On the first resume, activity_stop_time is still 0. The gap is then the whole clock
        // value, so the foreground callback fires at launch.
        if (isApplicationBroughtFromBackground()) {
            if (ActivityUtil.callback != null) {
                ActivityUtil.callback.onAppBringToForeground();
            }
        }
    }
}
