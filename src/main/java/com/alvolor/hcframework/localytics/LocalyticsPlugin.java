package com.alvolor.hcframework.localytics;

import android.app.Activity;

import com.localytics.android.Localytics;

/**
 * Bridges the app's foreground state to Localytics: one session while the app is in the
 * foreground, and in-app messages shown over the resumed activity.
 */
public class LocalyticsPlugin {

    /**
     * Each start opens a session and each stop closes one, so starts and stops must stay paired.
     */
    public static void onActivityStarted(Activity activity) {
        Localytics.openSession();
    }

    public static void onActivityResumed(Activity activity) {
        Localytics.setInAppMessageDisplayActivity(activity);
    }

    public static void onActivityPaused(Activity activity) {
        // Cleared on pause so no in-app message is shown over an activity no longer in front.
        Localytics.clearInAppMessageDisplayActivity();
    }

    public static void onActivityStopped(Activity activity) {
        Localytics.closeSession();
    }
}
