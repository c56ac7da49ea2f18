/*
 * Checks and requests the read and write external storage permissions. requestPermission does
 * nothing if the permission is granted. Otherwise it asks the system on the first attempt or when
 * a rationale is due, recording the first ask in FaqPreferences, and after that it shows a dialog
 * that opens the app's settings. The class holds no state, and all its members are static.
 */
package com.alvolor.helpchatter;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alvolor.helpchatter.prefs.FaqPreferences;
import ui.FaqDialog;

public class StoragePermissions
{
    private StoragePermissions() { }

    public enum PermissionType { READ, WRITE }

    /**
     * Every type other than WRITE maps to the read permission.
     */
    private static String getPermissionName(PermissionType permissionType)
    {
        switch (permissionType) {
            case WRITE:
                return Manifest.permission.WRITE_EXTERNAL_STORAGE;
            default:
                return Manifest.permission.READ_EXTERNAL_STORAGE;
        }
    }

    /**
     * If the app-details screen cannot be opened, this falls back to the general list of
     * applications.
     */
    private static void openAppSettings()
    {
        Context context = Helpchatter.getContext();

        try {
            Intent appSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            appSettingsIntent.setData(Uri.parse("package:" + context.getPackageName()));
            // The context is the application context, which needs a new task to start an activity.
            appSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(appSettingsIntent);
        } catch (ActivityNotFoundException e) {
            Intent appSettingsIntent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            appSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(appSettingsIntent);
        }
    }

    public static void requestPermission(Activity activity, PermissionType permissionType)
    {
        String permission = getPermissionName(permissionType);
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            // already granted
        } else {
            // The system dialog is shown when a rationale is due or on the very first ask.
            // Otherwise a denial is treated as permanent and the user is sent to settings instead.
            // Each permission keeps its own first-ask flag; READ keeps the original key.
            String firstAskKey = "HelpchatterStoragePermissionFirstAsk" + (permissionType == PermissionType.WRITE ? "Write" : "");
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
                || FaqPreferences.getBoolean(firstAskKey, true))
            {
                // The first-ask flag is cleared and saved after the request, whatever the user
                // answers, so a later denial without a rationale goes to the settings dialog.
                requestPermissionFromSystem(activity, permissionType);
                FaqPreferences.setBoolean(firstAskKey, false);
                FaqPreferences.save();
            } else {
                final FaqDialog alertDialog = new FaqDialog(activity);
                alertDialog.setTitle(R.string.hc_permission_notification_title);
                alertDialog.setMessageRes(R.string.hc_permission_notification_message);
                alertDialog.setPositiveButtonRes(R.string.hc_permission_notification_button_accept, (dialog, which) -> {
                    openAppSettings();
                    alertDialog.dismiss();
                });
                alertDialog.setNegativeButtonRes(R.string.hc_permission_notification_button_cancel, null);
                alertDialog.show();
            }
        }
    }

    /**
     * Performs the same check as requestPermission but never prompts the user.
     */
    public static boolean hasPermission(Context context, PermissionType permissionType)
    {
        String permission = getPermissionName(permissionType);
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void showStorageUnavailableDialog()
    {
        Context context = Helpchatter.getContext();

        final FaqDialog alertDialog = new FaqDialog(context);
        alertDialog.setTitle(R.string.hc_error_text);
        alertDialog.setMessageRes(R.string.hc_activity_no_storage_available);
        alertDialog.setPositiveButtonRes(R.string.hc_button_ok, (dialog, which) -> alertDialog.dismiss());
        alertDialog.show();
    }

    /**
     * Each type uses its own request code, so a permission-result handler can tell the two apart.
     */
    private static void requestPermissionFromSystem(Activity activity, PermissionType permissionType)
    {
        String permission = getPermissionName(permissionType);
        if (permissionType == PermissionType.READ) {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, 111);
        } else if (permissionType == PermissionType.WRITE) {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, 112);
        }
    }
}
