/*
 * Checks and requests the runtime permissions for writing storage and recording audio through
 * Unity's current Activity. Each request first records, in the PermissionHelper SharedPreferences
 * file, that the permission has been asked for. That flag lets the permanent-denial check tell a
 * permission never asked for apart from one the user blocked, because the rationale check returns
 * false in both cases. Request results are delivered to the Activity's permission-result callback
 * with code 112 or 113. openAppInfo offers a route to the settings screen when no prompt can be
 * shown.
 */
package com.alvolor.unityplugins.utils;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.unity3d.player.UnityPlayer;

public class PermissionHelper {
    /**
     * These request codes come back with the permission result, so the receiver can tell which
     * request finished.
     */
    public static final int REQUEST_WRITE_STORAGE = 112;
    public static final int REQUEST_AUDIO_RECORD = 113;

    public static boolean isStoragePermissionAllowed(){
        return isPermissionAllowed(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean isStoragePermissionPermanentlyDenied(){
        return isPermissionPermanentlyDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean shouldShowRequestStoragePermissionRationale() {
        // True after an earlier denial when Android still allows a fresh prompt; false both before
        // the first request and after a permanent denial.
        return ActivityCompat.shouldShowRequestPermissionRationale(UnityPlayer.currentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static void makeStoragePermissionRequest(){
        makePermissionRequest(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_WRITE_STORAGE);
    }

    public static boolean isAudioRecordingPermissionAllowed(){
        return isPermissionAllowed(Manifest.permission.RECORD_AUDIO);
    }

    public static void makeAudioRecordingPermissionRequest() {
        makePermissionRequest(Manifest.permission.RECORD_AUDIO, REQUEST_AUDIO_RECORD);
    }

    //MARK: Helper Functions

    //Checks if permission allowed
    private static boolean isPermissionAllowed(String permission){
        // Checked against the application context, which gives the same answer as the Activity for
        // this app's permissions.
        return ContextCompat.checkSelfPermission(UnityPlayer.currentActivity.getApplicationContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    // Permanently denied: permission was requested, is not granted and no rationale should be shown
    private static boolean isPermissionPermanentlyDenied(String permission){
        if (isPermissionAllowed(permission)){
            return false;
        }
        // No rationale is due before the first request either, so that is not a denial.
        if (!UnityPlayer.currentActivity.getSharedPreferences("PermissionHelper", Context.MODE_PRIVATE).getBoolean(permission, false)){
            return false;
        }

        // Asked for before and still not granted: no rationale means the system will no longer
        // show the prompt.
        return !ActivityCompat.shouldShowRequestPermissionRationale(UnityPlayer.currentActivity,  permission);
    }

    private static void makePermissionRequest(String permission, int requestCode){
        // apply writes to disk asynchronously, but the in-memory preferences already hold true, so
        // a check made right after sees the flag.
        UnityPlayer.currentActivity.getSharedPreferences("PermissionHelper", Context.MODE_PRIVATE).edit().putBoolean(permission, true).apply();
        // The dialog result arrives asynchronously in the Activity, tagged with requestCode.
        ActivityCompat.requestPermissions(UnityPlayer.currentActivity, new String[]{permission}, requestCode);
    }

    public static void openAppInfo(){
        Context applicationContext = UnityPlayer.currentActivity.getApplicationContext();
        try {
            // Opens this app's details page, where the user can grant a permission that can no
            // longer be requested.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + applicationContext.getPackageName()));
            // NEW_TASK is required because the activity is started from an application context
            // rather than an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            applicationContext.startActivity(intent);
        }
        catch (ActivityNotFoundException anfe){
            // Falls back to the general list of apps when the details screen cannot be resolved.
            Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            applicationContext.startActivity(settingsIntent);
        }
    }

    //MARK: - Callbacks
    public static void storagePermissionGranted() { UnitySendMessageStoragePermissionGranted(); }

    //MARK: - Unity Send Messages
    private static void UnitySendMessageStoragePermissionGranted() { UnityPlayer.UnitySendMessage("PermissionHelper", "OnStoragePermissionGranted", ""); }
}
