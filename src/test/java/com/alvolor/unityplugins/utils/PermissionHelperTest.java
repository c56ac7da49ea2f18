/*
 * Checks PermissionHelper against Robolectric's permission and package state, with a plain
 * activity set as Unity's current activity. The helper's permission answers follow the
 * application's grants, and its requests go to the current activity with fixed request codes. App
 * settings open on the details screen or, when that screen cannot be resolved, on the applications
 * list. 'Permanently denied' is derived from whether the permission was asked for, granted and due
 * a rationale.
 */
package com.alvolor.unityplugins.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {
    private Activity activity;
    private Application app;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // PermissionHelper works on UnityPlayer.currentActivity, which is why its requests show up
        // on this activity's shadow.
        UnityPlayer.currentActivity = activity;
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void answersFollowTheGrantsAndRequestsAndSettingsGoOut() {
        assertFalse(PermissionHelper.isStoragePermissionAllowed());
        assertFalse(PermissionHelper.isAudioRecordingPermissionAllowed());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        assertTrue(PermissionHelper.isStoragePermissionAllowed());
        assertTrue(PermissionHelper.isAudioRecordingPermissionAllowed());

        // Request codes are fixed at 112 for storage and 113 for audio recording; 112 is also the
        // code the Unity activity test routes to OnStoragePermissionGranted.
        PermissionHelper.makeStoragePermissionRequest();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(112, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        PermissionHelper.makeAudioRecordingPermissionRequest();
        request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(113, request.requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);

        PermissionHelper.openAppInfo();
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The URI carries the application's own package name, so the details screen opens for this
        // app.
        assertEquals("package:com.alvolor.pianodreamsgp", details.getDataString());
    }

    @Test
    public void openAppInfoFallsBackToTheApplicationsList() {
        // With activity checking on, only intents that resolve can be started. Only the
        // applications-list intent is registered, so the helper must fall back to it.
        shadowOf(app).checkActivities(true);
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "ManageApplications";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS), settings);

        PermissionHelper.openAppInfo();
        assertEquals(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void permanentlyDeniedOnlyWhenAskedNotGrantedAndNoRationaleIsDue() {
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Traced through the rule: not yet asked gives false; asked and still ungranted with no
        // rationale gives true; a due rationale gives false; granted gives false.
        assertFalse(PermissionHelper.isStoragePermissionPermanentlyDenied()); // never asked yet
        PermissionHelper.makeStoragePermissionRequest();
        // The request leaves the permission ungranted and no rationale is set yet, so this counts
        // as permanently denied.
        assertTrue(PermissionHelper.isStoragePermissionPermanentlyDenied());
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(storage, true);
        assertTrue(PermissionHelper.shouldShowRequestStoragePermissionRationale());
        assertFalse(PermissionHelper.isStoragePermissionPermanentlyDenied());
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(storage, false);
        shadowOf(app).grantPermissions(storage);
        assertFalse(PermissionHelper.isStoragePermissionPermanentlyDenied());
    }
}
