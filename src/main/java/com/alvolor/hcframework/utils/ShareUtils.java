/*
 * Shares an image or video file from app storage through the system chooser launched on the Unity
 * activity, and reports completion to Unity when the activity result comes back. Files are exposed
 * through a FileProvider content URI. On API 22 and later the chooser also gets a broadcast
 * PendingIntent aimed at ShareAppReceiver. shareMethod is a public static slot that is sent with
 * the completion message and then reset, so one share should finish before the next starts.
 */
package com.alvolor.hcframework.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.alvolor.hcframework.R;

import java.io.File;

import org.json.JSONObject;

public class ShareUtils {
    /**
     * onActivityResult matches these request codes to decide which Unity message to send.
     */
    private static final int SHARE_IMAGE_REQUEST_CODE = 783;
    private static final int SHARE_VIDEO_REQUEST_CODE = 784;
    private static final String UNITY_RECEIVER_OBJECT_NAME = "HCFrameworkReceiver";

    /**
     * Read and then reset by onActivityResult; nothing else in this class sets it, so when it is
     * left unset the message carries an empty Method.
     */
    public static String shareMethod = "";

    public static void shareImage(String message, String subject, String imagePath) {
        Activity activity = Utilities.getInstance().getUnityActivity();

        File shareImageFile = new File(imagePath);
        // The authority must match the FileProvider declared in the manifest, and the file must
        // lie under one of that provider's configured paths; otherwise getUriForFile throws
        // IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", shareImageFile);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        // subject must be non-null. An empty subject leaves EXTRA_SUBJECT unset.
        if (!subject.isEmpty()) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // The MIME type is fixed at image/png whatever the file's real format.
        intent.setType("image/png");
        Intent receiverIntent = new Intent(activity, ShareAppReceiver.class);
        int pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Mutable, because the chooser fills the chosen app into this intent; targets from
            // API 31 onward require an explicit mutability flag.
            pendingIntentFlag |= PendingIntent.FLAG_MUTABLE;
        }
        // Both share methods use request code 0 with the same receiver intent, so they resolve to
        // one PendingIntent, and FLAG_UPDATE_CURRENT updates it instead of creating another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, receiverIntent, pendingIntentFlag);
        String chooserTitle = Utilities.getInstance().getString(R.string.hcframework_share_utils_choose_app);

        // The three-argument createChooser, which reports the chosen component to the
        // IntentSender, exists only from API 22. Older devices get a plain chooser and no
        // callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            activity.startActivityForResult(Intent.createChooser(intent, chooserTitle, pendingIntent.getIntentSender()), SHARE_IMAGE_REQUEST_CODE);
        } else {
            activity.startActivityForResult(Intent.createChooser(intent, chooserTitle), SHARE_IMAGE_REQUEST_CODE);
        }
    }

    public static void shareVideo(String message, String subject, String videoPath) {
        Activity activity = Utilities.getInstance().getUnityActivity();

        File shareVideoFile = new File(videoPath);
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", shareVideoFile);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        if (!subject.isEmpty()) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // The wildcard type accepts any video format; everything else mirrors shareImage.
        intent.setType("video/*");
        Intent receiverIntent = new Intent(activity, ShareAppReceiver.class);
        int pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntentFlag |= PendingIntent.FLAG_MUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, receiverIntent, pendingIntentFlag);
        String chooserTitle = Utilities.getInstance().getString(R.string.hcframework_share_utils_choose_app);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            activity.startActivityForResult(Intent.createChooser(intent, chooserTitle, pendingIntent.getIntentSender()), SHARE_VIDEO_REQUEST_CODE);
        } else {
            activity.startActivityForResult(Intent.createChooser(intent, chooserTitle), SHARE_VIDEO_REQUEST_CODE);
        }
    }

    /**
     * No result code is passed in, so every matching return from the chooser is reported with
     * Completed true, whether the user shared or backed out. Other request codes are ignored.
     */
    public static void onActivityResult(int requestCode, Intent data) {
        if (requestCode == SHARE_IMAGE_REQUEST_CODE) {
            JSONObject shareObject = new JSONObject();

            try {
                // For example, with shareMethod set to "mail" the message sent is
                // {"Method":"mail","Completed":true}.
                shareObject.put("Method", shareMethod);
                shareObject.put("Completed", true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnShareScreenComplete", shareObject.toString());
            // Reset so that a later share does not report a stale method.
            shareMethod = "";
        } else if (requestCode == SHARE_VIDEO_REQUEST_CODE) {
            JSONObject shareObject = new JSONObject();

            try {
                shareObject.put("Method", shareMethod);
                shareObject.put("Completed", true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnShareVideoComplete", shareObject.toString());
            shareMethod = "";
        }
    }

    /**
     * Returns the app's files directory on the secondary external storage if there is one,
     * else on the primary one; null when external storage is not writable.
     */
    public static String getExternalFilesPath() {
        if (isExternalStorageWritable()) {
            // Get the primary and default directory path
            Activity activity = Utilities.getInstance().getUnityActivity();
            File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(activity, null);

            // There is another external storage
            if (externalFilesDirs.length > 1) {
                // getExternalFilesDirs lists the primary volume first and leaves null for a
                // secondary volume that is not available, so index 1 is checked before it is used.
                if (externalFilesDirs[1] == null) {
                    return activity.getExternalFilesDir(null).getAbsolutePath();
                } else {
                    return externalFilesDirs[1].getAbsolutePath();
                }
            } else {
                return activity.getExternalFilesDir(null).getAbsolutePath();
            }
        }
        return null;
    }

    public static String getInternalScreenshotDirectoryPath() {
        Activity activity = Utilities.getInstance().getUnityActivity();
        // This sits in the cache directory, which the system may clear when storage runs low, so
        // files here suit only short-lived shares.
        String path = activity.getCacheDir().toString() + File.separator + "share";
        File directory = new File(path);

        if (!directory.exists()) {
            // mkdirs also creates missing parent directories. An existing directory is returned as
            // it is.
            directory.mkdirs();
        }

        return directory.getAbsolutePath();
    }

    /* Checks if external storage is available for read and write */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; a read-only mount gives false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }
}
