package com.alvolor.hcframework.alertview;

import android.app.Activity;
import android.app.AlertDialog;

import com.alvolor.hcframework.utils.Utilities;

/**
 * Native two-button alerts shown over the Unity activity.
 */
public class AlertViewPlugin {

    /**
     * Shows the alert on the UI thread. It cannot be dismissed without a button, so exactly one of
     * the two actions runs.
     */
    public static void show(int titleRes, int messageRes, int acceptRes, int cancelRes,
                            Runnable onAccept, Runnable onCancel) {
        // Read on the calling thread; with no Unity activity this is null and the call throws.
        Activity activity = Utilities.getInstance().getUnityActivity();
        // Unity script calls can arrive off the UI thread, and a dialog must be built and shown on
        // it.
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(acceptRes, (dialog, which) -> onAccept.run())
                .setNegativeButton(cancelRes, (dialog, which) -> onCancel.run())
                .setCancelable(false)
                .show());
    }
}
