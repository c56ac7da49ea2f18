package com.alvolor.hcframework;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.alvolor.hcframework.screenrecording.ScreenRecordingHandler;
import com.alvolor.hcframework.utils.KaActivityLifecycleCallback;
import com.alvolor.hcframework.utils.PermissionHelper;
import com.alvolor.hcframework.utils.ShareUtils;

/**
 * Entry point for the Unity activity: it forwards its lifecycle and result callbacks here, and each
 * is handed to the hcframework parts that need it.
 */
public class HCFramework {
    /**
     * Compared by identity, so a recreated activity of the same application does not register a
     * second callback.
     */
    private static Application registeredApplication;

    /**
     * Registers the foreground tracking once per application, before this activity's onStart, and
     * gives the screen recorder the activity that launches its consent prompt.
     */
    public static void onCreateActivity(Activity activity, Intent intent) {
        Application application = activity.getApplication();
        if (registeredApplication != application) {
            registeredApplication = application;
            application.registerActivityLifecycleCallbacks(new KaActivityLifecycleCallback());
        }
        // Runs on every create, not only the first, so each new activity instance is handed over.
        ScreenRecordingHandler.getInstance().initialize(activity);
    }

    /**
     * No hcframework part reads the new intent.
     */
    public static void onNewIntent(Activity activity, Intent intent) {
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to both handlers unfiltered, so their request codes must not collide.
        ScreenRecordingHandler.getInstance().onActivityResult(requestCode, resultCode, data);
        ShareUtils.onActivityResult(requestCode, data);
    }

    /**
     * Storage (112) and audio (113) results are reported by the recording handler; the notification
     * result (114) is reported here.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Called for every request code, not only 112 and 113.
        ScreenRecordingHandler.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PermissionHelper.REQUEST_NOTIFICATION) {
            // An empty grantResults, as when the request is interrupted, counts as denied.
            PermissionHelper.notificationPermissionGranted(grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    public static void onActivityResume() {
        ScreenRecordingHandler.getInstance().resumeRecording();
    }

    public static void onActivityPause() {
        ScreenRecordingHandler.getInstance().pauseRecording();
    }

    public static void onActivityDestroy() {
        ScreenRecordingHandler.getInstance().onDestroy();
    }
}
