/*
 * Counts started activities so that Localytics start and stop hooks fire only when the app moves
 * between background and foreground, while pause and resume are forwarded for every activity. The
 * counter is the only shared state, and each start or stop callback checks it in a fixed order
 * around its update.
 */
package com.alvolor.hcframework.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.alvolor.hcframework.localytics.LocalyticsPlugin;

public class KaActivityLifecycleCallback implements Application.ActivityLifecycleCallbacks {

    private final String TAG = "KaLifeCycle";
    /**
     * Number of activities between onActivityStarted and onActivityStopped; greater than zero
     * means foreground.
     */
    private int mActivityCounter = 0;


    // region Private Methods


    private boolean isAppInForeground() {
        return mActivityCounter > 0;
    }

    private void incrementActivityCounter() {
        mActivityCounter++;
    }

    /**
     * Keeps the count at zero or above; a stop with no matching start logs an error instead.
     */
    private void decrementActivityCounter() {

        if (mActivityCounter > 0) {
            mActivityCounter--;
        }
        else {
            Log.e(TAG, "Something is wrong, please fix.");
        }
    }

    // endregion
    // region Activity Lifecycle Callbacks Methods


    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {
        LocalyticsPlugin.onActivityPaused(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        LocalyticsPlugin.onActivityResumed(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Checked before incrementing, so only the 0-to-1 transition reports a start; a second
        // activity starting (1 to 2) does not.
        if (!isAppInForeground()) {
            LocalyticsPlugin.onActivityStarted(activity);
        }

        incrementActivityCounter();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Decremented first, so the stop is reported only when the count drops from 1 to 0.
        decrementActivityCounter();

        if (isAppInForeground()) {
            return;
        }

        LocalyticsPlugin.onActivityStopped(activity);
    }

    // endregion

}
