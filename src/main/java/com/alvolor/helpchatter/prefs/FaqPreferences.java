package com.alvolor.helpchatter.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvolor.helpchatter.Helpchatter;

/**
 * The help-chat's stored values (saved messages, FAQ answers, permission state). Setters collect
 * the changes and save() writes them; reads see saved values only. Absent numbers read as 0 and
 * absent texts as "".
 */
public class FaqPreferences {
    /**
     * Pending changes shared by every setter until save(). It is null when nothing is pending.
     */
    private static SharedPreferences.Editor editor;

    private static SharedPreferences preferences() {
        return Helpchatter.getContext().getSharedPreferences("helpchatter", Context.MODE_PRIVATE);
    }

    /**
     * synchronized, so two first setters share one editor and neither replaces the other's pending
     * changes.
     */
    private static synchronized SharedPreferences.Editor editor() {
        if (editor == null) {
            editor = preferences().edit();
        }
        return editor;
    }

    /**
     * Values set but not yet saved are not seen here.
     */
    public static int getInt(String key) {
        return preferences().getInt(key, 0);
    }

    public static String getString(String key) {
        return preferences().getString(key, "");
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return preferences().getBoolean(key, defaultValue);
    }

    public static void setInt(String key, int value) {
        editor().putInt(key, value);
    }

    public static void setString(String key, String value) {
        editor().putString(key, value);
    }

    public static void setBoolean(String key, boolean value) {
        editor().putBoolean(key, value);
    }

    /**
     * commit() writes at once. The editor is then dropped, so the next setter starts a new batch.
     * With nothing pending this does nothing.
     */
    public static synchronized void save() {
        if (editor != null) {
            editor.commit();
            editor = null;
        }
    }
}
