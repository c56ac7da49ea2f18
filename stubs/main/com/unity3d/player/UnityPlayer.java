// Stand-in for the Unity engine's UnityPlayer (the engine is not rebuilt here): it holds the
// activity the engine runs in and logs each message sent to a Unity object, under the tag "Unity",
// as "object.method(arg)", so a reader and a test can see what reached Unity.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "Unity";
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String arg) {
        // Logs only; Unity invokes the method.
        Log.i(TAG, gameObject + "." + method + "(" + arg + ")");
    }
}
