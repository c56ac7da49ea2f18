// Stand-in for the MBridge ad SDK's log helper (the SDK is not served): logs at debug level.
package com.mbridge.msdk.foundation.tools;

import android.util.Log;

public class LogUtil {
    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
