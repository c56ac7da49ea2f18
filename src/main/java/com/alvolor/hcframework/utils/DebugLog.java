/*
 * Wraps android.util.Log so that calls log only in debug builds. The error variant without a
 * throwable also tags the message with the calling thread's name.
 */
package com.alvolor.hcframework.utils;

import android.util.Log;

import com.alvolor.hcframework.BuildConfig;

public class DebugLog {

    /**
     * BuildConfig.DEBUG is a compile-time constant, so in release builds every method body is
     * skipped and nothing reaches logcat.
     */
    private static final boolean ENABLED = BuildConfig.DEBUG;

    public static void v(String tag, String msg) {
        if (ENABLED) {
            Log.v(tag, msg);
        }
    }

    public static void v(String tag, String msg, Throwable tr) {
        if (ENABLED) {
            Log.v(tag, msg, tr);
        }
    }

    public static void e(String tag, String msg) {
        if (ENABLED) {
            // The thread name goes on its own line: a message "load failed" sent from the main
            // thread logs as "load failed\nTHREAD : main".
            Log.e(tag, msg + "\nTHREAD : " + Thread.currentThread().getName());
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (ENABLED) {
            Log.e(tag, msg, tr);
        }
    }

    public static void i(String tag, String msg) {
        if (ENABLED) {
            Log.i(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (ENABLED) {
            Log.d(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (ENABLED) {
            Log.w(tag, msg);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (ENABLED) {
            Log.w(tag, msg, tr);
        }
    }

    public static String getStackTraceString(Throwable tr) {
        if (ENABLED) {
            return Log.getStackTraceString(tr);
        }

        // Release builds get an empty string instead of the trace, so callers must not depend on
        // its content.
        return "";
    }

    public static void printStackTrace(Throwable e) {
        if (ENABLED) {
            e.printStackTrace();
        }
    }

}
