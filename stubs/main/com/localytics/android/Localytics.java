// Stand-in for the Localytics analytics SDK (not served by Maven Central), with only the calls that
// LocalyticsPlugin makes. It keeps the session and the in-app message activity itself and logs
// each call under the tag "Localytics", where the SDK would record it for upload.
package com.localytics.android;

import android.app.Activity;
import android.util.Log;

import java.lang.ref.WeakReference;

public final class Localytics {
    public static final String TAG = "Localytics";
    private static boolean sessionOpen;
    private static WeakReference<Activity> inAppMessageDisplayActivity = new WeakReference<>(null);

    public static synchronized void openSession() {
        Log.i(TAG, sessionOpen ? "openSession: already open" : "openSession: opened");
        sessionOpen = true;
    }

    public static synchronized void closeSession() {
        Log.i(TAG, sessionOpen ? "closeSession: closed" : "closeSession: none open");
        sessionOpen = false;
    }

    public static synchronized void setInAppMessageDisplayActivity(Activity activity) {
        inAppMessageDisplayActivity = new WeakReference<>(activity);
        Log.i(TAG, "in-app messages over " + activity.getClass().getSimpleName());
    }

    public static synchronized void clearInAppMessageDisplayActivity() {
        inAppMessageDisplayActivity.clear();
        Log.i(TAG, "in-app messages off");
    }
}
