package com.alvolor.hcframework.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvolor.hcframework.utils.Utilities;

/**
 * Small key-value store kept in the app's shared preferences, so values outlive the process.
 */
public class UserDefaults {
    private static final String PREFERENCES_NAME = "HCFrameworkUserDefaults";

    /**
     * Looked up on every call through the current Unity activity, so one must exist; the
     * application context keeps no reference to the activity.
     */
    private static SharedPreferences getPreferences() {
        return Utilities.getInstance().getUnityActivity().getApplicationContext()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    /**
     * The value is readable at once; it reaches the disk in the background, or by synchronize.
     */
    public static void putBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    /**
     * Blocks until every value put so far is written to disk.
     */
    public static void synchronize() {
        // An edit with no changes is enough: its commit waits for the writes queued by earlier
        // apply calls.
        getPreferences().edit().commit();
    }
}
