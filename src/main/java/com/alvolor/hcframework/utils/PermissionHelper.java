/*
 * Runs the runtime permission flow on the Unity activity for storage, audio recording and
 * notifications, and reports outcomes to Unity by sending messages to a fixed receiver object.
 * Each check method reports at once when the permission is held. Otherwise it asks the system, or,
 * once the user has refused and the system offers no rationale, shows a dialog that can open the
 * app's settings page. A per-permission boolean kept in UserDefaults separates a first request
 * from a permanent denial, because the system's rationale flag is false in both cases.
 */
package com.alvolor.hcframework.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alvolor.hcframework.R;
import com.alvolor.hcframework.alertview.AlertViewPlugin;
import com.alvolor.hcframework.core.UserDefaults;

public class PermissionHelper {

    /**
     * These are UserDefaults keys. Each flag reads as true while absent and is set to false as
     * soon as the first request for that permission is made.
     */
    private static final String STORAGE_FIRST_ASK = "STORAGE_PERMISSION_FIRST_ASK";
    private static final String AUDIO_FIRST_ASK = "AUDIO_PERMISSION_FIRST_ASK";
    private static final String NOTIFICATION_FIRST_ASK = "NOTIFICATION_PERMISSION_FIRST_ASK";

    /**
     * Receiver name passed to UnitySendMessage for every result message sent from this class.
     */
    private static final String UNITY_RECEIVER_OBJECT_NAME = "HCFrameworkReceiver";

    /**
     * Request codes passed to requestPermissions. The activity's permission-result callback gets
     * them back and uses them to tell which permission an answer belongs to.
     */
    public static final int REQUEST_WRITE_STORAGE = 112;
    public static final int REQUEST_AUDIO_RECORD = 113;
    public static final int REQUEST_NOTIFICATION = 114;


    /**
     * Storage flow, traced for a fresh install: the permission is not granted, there is no
     * rationale and the flag is absent, so it reads true; the system dialog is requested and the
     * flag turns false. After one denial the rationale is true and the request repeats. After
     * "don't ask again" the rationale is false and the flag is false, so the settings dialog
     * appears instead.
     */
    public static void checkStoragePermission() {
        Activity activity = Utilities.getInstance().getUnityActivity();
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Permission has already been granted
            storagePermissionGranted(false);
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                makeStoragePermissionRequest();
                // The flag is cleared on this branch too, so any later false rationale is taken as
                // a permanent denial rather than a first ask.
                UserDefaults.putBoolean(STORAGE_FIRST_ASK, false);
                UserDefaults.synchronize();
            } else {
                boolean isFirstAsk = UserDefaults.getBoolean(STORAGE_FIRST_ASK, true);
                if (isFirstAsk) {
                    makeStoragePermissionRequest();
                    UserDefaults.putBoolean(STORAGE_FIRST_ASK, false);
                    UserDefaults.synchronize();
                } else {
                    // Permanent-denial path. The first callback opens the app info screen, where
                    // the user can grant the permission by hand. The second sends the same Unity
                    // message as the granted path, with false.
                    AlertViewPlugin.show(
                            R.string.hcframework_permission_notification_title,
                            R.string.hcframework_permission_notification_storage_message,
                            R.string.hcframework_permission_notification_button_accept,
                            R.string.hcframework_permission_notification_button_cancel,
                            PermissionHelper::openAppInfo,
                            () -> {
                                storagePermissionGranted(false);
                            }
                    );
                }
            }
        }
    }

    /**
     * Uses the same three-way flow as checkStoragePermission, keyed on AUDIO_FIRST_ASK and
     * reporting through OnAudioRecordingPermissionGranted.
     */
    public static void checkAudioPermission() {
        Activity activity = Utilities.getInstance().getUnityActivity();
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            // Permission has already been granted
            audioRecordingPermissionGranted(false);
        }
        else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)) {
                makeAudioRecordingPermissionRequest();
                UserDefaults.putBoolean(AUDIO_FIRST_ASK, false);
                UserDefaults.synchronize();
            } else {
                boolean isFirstAsk = UserDefaults.getBoolean(AUDIO_FIRST_ASK, true);
                if (isFirstAsk) {
                    makeAudioRecordingPermissionRequest();
                    UserDefaults.putBoolean(AUDIO_FIRST_ASK, false);
                    UserDefaults.synchronize();
                } else {
                    AlertViewPlugin.show(
                            R.string.hcframework_permission_notification_title,
                            R.string.hcframework_permission_notification_audio_message,
                            R.string.hcframework_permission_notification_button_accept,
                            R.string.hcframework_permission_notification_button_cancel,
                            PermissionHelper::openAppInfo,
                            () -> {
                                audioRecordingPermissionGranted(false);
                            }
                    );
                }
            }
        }
    }

    public static void checkNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. On older versions this
        // method does nothing and sends no message to Unity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Activity activity = Utilities.getInstance().getUnityActivity();

            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED) {
                //Permission already granted
                notificationPermissionGranted(false);
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS)) {
                    makeNotificationPermissionRequest();
                    UserDefaults.putBoolean(NOTIFICATION_FIRST_ASK, false);
                    UserDefaults.synchronize();
                } else {
                    boolean isFirstAsk = UserDefaults.getBoolean(NOTIFICATION_FIRST_ASK, true);

                    if (isFirstAsk) {
                        makeNotificationPermissionRequest();
                        UserDefaults.putBoolean(NOTIFICATION_FIRST_ASK, false);
                        UserDefaults.synchronize();
                    } else {
                        AlertViewPlugin.show(
                                R.string.hcframework_permission_notification_title,
                                R.string.hcframework_permission_notification_message,
                                R.string.hcframework_permission_notification_button_accept,
                                R.string.hcframework_permission_notification_button_cancel,
                                PermissionHelper::openAppInfo,
                                () -> {
                                    notificationPermissionGranted(false);
                                }
                        );
                    }
                }
            }
        }
    }

    public static boolean isStoragePermissionAllowed() {
        return isPermissionAllowed(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Returns true both after "don't ask again" and before the first request, because Android
     * gives no rationale in either state.
     */
    public static boolean isStoragePermissionPermanentlyDenied() {
        return isPermissionPermanentlyDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean shouldShowRequestStoragePermissionRationale() {
        return ActivityCompat.shouldShowRequestPermissionRationale(Utilities.getInstance().getUnityActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static void makeStoragePermissionRequest() {
        makePermissionRequest(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_WRITE_STORAGE);
    }

    public static boolean isAudioRecordingPermissionAllowed() {
        return isPermissionAllowed(Manifest.permission.RECORD_AUDIO);
    }

    public static void makeAudioRecordingPermissionRequest() {
        makePermissionRequest(Manifest.permission.RECORD_AUDIO, REQUEST_AUDIO_RECORD);
    }

    public static boolean isNotificationPermissionAllowed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return isPermissionAllowed(Manifest.permission.POST_NOTIFICATIONS);
        }
        // Below API 33 notifications need no runtime grant, so they count as allowed.
        return true;
    }

    public static boolean isNotificationPermissionPermanentlyDenied() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return isPermissionPermanentlyDenied(Manifest.permission.POST_NOTIFICATIONS);
        }
        // With no runtime permission on older versions there is nothing to deny.
        return false;
    }

    public static boolean shouldShowRequestNotificationPermissionRationale() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ActivityCompat.shouldShowRequestPermissionRationale(Utilities.getInstance().getUnityActivity(), Manifest.permission.POST_NOTIFICATIONS);
        }
        // Returns false on older versions, so callers never show a rationale there.
        return false;
    }

    public static void makeNotificationPermissionRequest() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Below API 33 this is a silent no-op, and no result callback follows.
            makePermissionRequest(Manifest.permission.POST_NOTIFICATIONS, REQUEST_NOTIFICATION);
        }
    }

    public static boolean isPhoneStatePermissionAllowed() {
        return isPermissionAllowed(Manifest.permission.READ_PHONE_STATE);
    }

    private static boolean isPermissionAllowed(String permission) {
        Activity activity = Utilities.getInstance().getUnityActivity();
        // Any result other than PERMISSION_GRANTED gives false.
        return ContextCompat.checkSelfPermission(activity.getApplicationContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Not granted plus no rationale is read as a permanent denial. Because a never-asked
     * permission also has no rationale, it returns true here too; the check methods rely on the
     * first-ask flags to tell these cases apart.
     */
    private static boolean isPermissionPermanentlyDenied(String permission) {
        if (isPermissionAllowed(permission)) {
            return false;
        }

        return !ActivityCompat.shouldShowRequestPermissionRationale(Utilities.getInstance().getUnityActivity(), permission);
    }

    private static void makePermissionRequest(String permission, int requestCode) {
        Activity activity = Utilities.getInstance().getUnityActivity();
        // Requests one permission at a time. The system dialog runs asynchronously, and the answer
        // arrives later in the activity's permission callback with requestCode.
        ActivityCompat.requestPermissions(activity, new String[]{ permission }, requestCode);
    }

    public static void openAppInfo() {
        Context context = Utilities.getInstance().getUnityActivity().getApplicationContext();
        try {
            //Open the specific App Info page:
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The package: URI points the settings screen at this app's own details page.
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            // Starting an activity from an application context rather than an activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

        } catch ( ActivityNotFoundException e ) {
            //Open the generic Apps page:
            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            // Reached only when the details screen cannot be resolved; the new-task flag is needed
            // here for the same reason.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static void audioRecordingPermissionGranted(boolean canShowRationale) {
        // Unity messages carry a single string, so the boolean is sent as "true" or "false". Every
        // call in this class passes false.
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnAudioRecordingPermissionGranted", canShowRationale ? "true" : "false");
    }

    public static void storagePermissionGranted(boolean canShowRationale) {
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnStoragePermissionGranted", canShowRationale ? "true" : "false");
    }

    public static void notificationPermissionGranted(boolean canShowRationale) {
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnNotificationPermissionGranted", canShowRationale ? "true" : "false");
    }
}
