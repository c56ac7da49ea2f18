/*
 * Robolectric tests of the hcframework bridge inside CustomUnityPlayerActivity. They cover screen
 * recording through ScreenRecordingHandler and its bound ScreenRecordingService, permission
 * prompts, sharing through a chooser, object serialization and analytics sessions. Each test gets
 * a freshly resumed activity and calls the same static entry points Unity calls, then checks the
 * results through Robolectric shadows. Messages to Unity are read back from the log under the
 * "Unity" tag. Work posted to the main thread is flushed with idle, while recording results that
 * finish off that thread are polled for.
 */
package com.alvolor.hcframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.alvolor.hcframework.screenrecording.ScreenRecordingHandler;
import com.alvolor.unity.CustomUnityPlayerActivity;
import com.alvolor.hcframework.screenrecording.ScreenRecordingService;
import com.alvolor.hcframework.utils.KaActivityLifecycleCallback;
import com.alvolor.hcframework.utils.KaObjectSerializer;
import com.alvolor.hcframework.utils.PermissionHelper;
import com.alvolor.hcframework.utils.ShareUtils;
import com.alvolor.shadows.ShadowScreenMediaRecorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One test per hcframework job, driven the way the Unity activity drives HCFramework, then the
 * rules those jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class HCFrameworkTest {
    /**
     * Kept with its dot, so startsWith matches this receiver object only and a method name can be
     * appended.
     */
    static final String RECEIVER = "HCFrameworkReceiver.";
    ActivityController<CustomUnityPlayerActivity> controller;
    CustomUnityPlayerActivity activity;

    @Before
    public void launchUnityActivity() {
        // setup runs create, start and resume, so the activity is in front when the tests call
        // into hcframework.
        controller = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void closeUnityActivity() {
        // Some tests destroy the activity themselves, so teardown skips it then.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    static void idle() {
        // Runs everything posted to the main looper, such as dialog clicks and results passed back
        // by the recording code, so the asserts that follow see their effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts a recording as Unity does and answers the capture prompt; returns the bound service. */
    ScreenRecordingService startRecording(int consent) {
        // The system's part of binding: it creates the service and hands its binder to the caller.
        ScreenRecordingService service = Robolectric.buildService(ScreenRecordingService.class).create().get();
        // Registering the binder for this component makes the handler's bindService connect to the
        // service built above instead of finding nothing.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, ScreenRecordingService.class), service.onBind(null));
        ScreenRecordingHandler.getInstance().startRecording();
        idle();
        // The handler asks for capture consent with startActivityForResult. Feeding back consent
        // answers it as the user would: RESULT_OK allows capture, RESULT_CANCELED denies it.
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(prompt.intent, consent, new Intent());
        idle();
        return service;
    }

    static String awaitUnityMessage(String prefix) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart, about five seconds in all. The first message with
        // the prefix wins, so a test expecting a second one with the same prefix would get the
        // older one.
        for (int i = 0; i < 100; i++) {
            for (String message : logs("Unity")) {
                if (message.startsWith(RECEIVER + prefix)) return message;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + prefix + " in " + logs("Unity"));
    }

    /**
     * Takes the text between the first ( and the last character, which must be the closing ); for
     * OnX(/a/b.mp4) it gives /a/b.mp4.
     */
    static String argument(String message) {
        return message.substring(message.indexOf('(') + 1, message.length() - 1);
    }

    @Test
    public void recordsPausesResumesStopsAndSavesTheScreen() throws Exception {
        ScreenRecordingService service = startRecording(Activity.RESULT_OK);
        assertTrue(logs("Unity").contains(RECEIVER + "OnScreenStartRecordingPromptEnabled(true)"));
        assertTrue(ScreenRecordingHandler.getInstance().isRecording());
        // Recording runs as a foreground service whose notification uses the screen_recording
        // channel.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("screen_recording", notification.getChannelId());

        // The recorder is read from the service's private field so its shadow can report the
        // recorder's state.
        MediaRecorder recorder = ReflectionHelpers.getField(service, "mMediaRecorder");
        ShadowScreenMediaRecorder shadowRecorder = Shadow.extract(recorder);
        // Pausing and resuming the Unity activity must pause and resume the recorder with it.
        controller.pause();
        assertEquals(ShadowScreenMediaRecorder.STATE_PAUSED, shadowRecorder.getState());
        controller.resume();
        assertEquals(ShadowScreenMediaRecorder.STATE_RECORDING, shadowRecorder.getState());

        ScreenRecordingHandler.getInstance().stopRecording();
        // Stopping releases the recorder at once, but the finished file is reported to Unity only
        // later, hence the wait.
        assertEquals(ShadowScreenMediaRecorder.STATE_RELEASED, shadowRecorder.getState());
        File recording = new File(argument(awaitUnityMessage("OnScreenRecordingVideoAvailable")));
        String content = new String(Files.readAllBytes(recording.toPath()));
        // Content written through ShadowScreenMediaRecorder begins with "video ", which shows the
        // file came from this recorder.
        assertTrue(content, content.startsWith("video "));

        ScreenRecordingHandler.getInstance().saveRecording("clip");
        // Saving puts the clip under Movies in the app's external files folder with an .mp4
        // ending. The copy must match the recording, and the recorded file must be gone
        // afterwards.
        File saved = new File(activity.getExternalFilesDir(""), "Movies/clip.mp4");
        assertEquals(saved.getAbsolutePath(), argument(awaitUnityMessage("OnScreenRecordingVideoSaved")));
        assertEquals(content, new String(Files.readAllBytes(saved.toPath())));
        assertFalse(recording.exists());
    }

    @Test
    public void permissionRequestsAreReportedWithTheirResult() {
        // These arrays line up by index: each check, the permission it asks for, its request code,
        // the answer fed back and the Unity message that answer must produce.
        Runnable[] checks = {PermissionHelper::checkStoragePermission,
                PermissionHelper::checkAudioPermission, PermissionHelper::checkNotificationPermission};
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS};
        int[] codes = {112, 113, 114};
        int[] results = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_GRANTED};
        String[] reports = {"OnStoragePermissionGranted(true)", "OnAudioRecordingPermissionGranted(false)",
                "OnNotificationPermissionGranted(true)"};
        for (int i = 0; i < checks.length; i++) {
            checks[i].run();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(codes[i], request.requestCode);
            assertEquals(Arrays.asList(permissions[i]), Arrays.asList(request.requestedPermissions));
            // Delivering the answer through the activity must make hcframework report it, true
            // only for PERMISSION_GRANTED.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {results[i]});
            assertEquals(RECEIVER + reports[i], lastUnityMessage());
        }

        // Held permissions are reported at once; the argument is the rationale flag, false here.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        // Kept so the loop below can show that no held permission caused a new request.
        ShadowActivity.PermissionsRequest lastRequest = shadowOf(activity).getLastRequestedPermission();
        for (int i = 0; i < checks.length; i++) {
            checks[i].run();
            assertEquals(RECEIVER + reports[i].replace("(true)", "(false)"), lastUnityMessage());
        }
        // The same instance means none of the three checks opened a system prompt.
        assertTrue(lastRequest == shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void sharesImagesAndVideosAndReportsTheChosenApp() throws Exception {
        // FileProvider keeps its roots statically; each test here has new folders
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // Marks external storage as mounted before the external files path is used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File image = new File(ShareUtils.getInternalScreenshotDirectoryPath(), "shot.png");
        File video = new File(ShareUtils.getExternalFilesPath(), "clip.mp4");
        // Both files must exist, because sharing hands out content URIs for real files.
        assertTrue(image.createNewFile() && video.createNewFile());

        // The image in the screenshot folder maps to the provider's cache/share root and goes out
        // as image/png. The package of the chosen app comes back as Method.
        share(() -> ShareUtils.shareImage("Look", "", image.getPath()), "image/png",
                "content://com.alvolor.pianodreamsgp.provider/cache/share/shot.png", "com.example.mail");
        assertEquals(RECEIVER + "OnShareScreenComplete({\"Method\":\"com.example.mail\",\"Completed\":true})",
                lastUnityMessage());

        share(() -> ShareUtils.shareVideo("Watch", "Clip", video.getPath()), "video/*",
                "content://com.alvolor.pianodreamsgp.provider/external_files/clip.mp4", "com.example.chat");
        assertEquals(RECEIVER + "OnShareVideoComplete({\"Method\":\"com.example.chat\",\"Completed\":true})",
                lastUnityMessage());
    }

    /** Runs a share, checks the chooser's content, picks an app in it and closes it. */
    void share(Runnable start, String type, String uri, String chosenPackage) throws Exception {
        start.run();
        // The share opens a chooser for a result, with the actual send intent wrapped inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(type, send.getType());
        assertEquals(Uri.parse(uri), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The chooser tells the sender which app was picked (the key depends on the Android version).
        IntentSender chosen = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        // Either sender leads to the same report. With neither present, the next line fails with a
        // NullPointerException.
        if (chosen == null) chosen = chooser.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT_INTENT_SENDER);
        chosen.sendIntent(activity, Activity.RESULT_OK, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                new ComponentName(chosenPackage, chosenPackage + ".Share")), null, null);
        idle();
        // The report is checked after this close, so by then it must name the chosen app and say
        // Completed true.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
    }

    @Test
    public void serializedObjectsReadBackByName() {
        ArrayList<String> scores = new ArrayList<>(Arrays.asList("Prelude", "Nocturne"));
        // serialize returns true on success. Reading the same name gives back an equal list, and
        // an unknown name gives null.
        assertTrue(KaObjectSerializer.getSharedInstance().serialize(activity, "scores", scores));
        assertEquals(scores, KaObjectSerializer.getSharedInstance().deserialize(activity, "scores"));
        assertNull(KaObjectSerializer.getSharedInstance().deserialize(activity, "unknown"));
    }

    @Test
    public void oneLocalyticsSessionWhileTheAppIsInFront() {
        // The second activity comes to the front before the Unity one stops, so the app stays in
        // front until both stop. Only one session may open, and it closes once at the end.
        ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).setup();
        controller.pause().stop();
        other.pause().stop();
        List<String> sessionCalls = new ArrayList<>();
        for (String message : logs("Localytics")) {
            if (message.contains("Session")) sessionCalls.add(message);
        }
        assertEquals(Arrays.asList("openSession: opened", "closeSession: closed"), sessionCalls);
        // The activity is already stopped, so the lifecycle is finished here; teardown then skips
        // the destroyed activity.
        controller.destroy();
    }

    // Rules the jobs rest on.

    @Test
    public void asksFirstThenAfterARationaleThenOffersTheSettings() {
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // The first storage check goes straight to the system prompt with request code 112.
        PermissionHelper.checkStoragePermission();
        assertEquals(112, shadowOf(activity).getLastRequestedPermission().requestCode);
        PermissionHelper.checkAudioPermission(); // each permission remembers its own first ask
        assertEquals(113, shadowOf(activity).getLastRequestedPermission().requestCode);

        // With a rationale to show, the permission is requested again rather than sent to
        // settings.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(storage, true);
        PermissionHelper.checkStoragePermission();
        ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        assertEquals(storage, again.requestedPermissions[0]);

        // Asked before and no rationale: the system would not ask, so the alert offers the settings.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(storage, false);
        PermissionHelper.checkStoragePermission();
        // No new system request is made; the alert is shown instead.
        assertSame(again, shadowOf(activity).getLastRequestedPermission());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.hcframework_permission_notification_storage_message),
                shadowOf(alert).getMessage().toString());
        // Declining the alert reports the permission as not granted.
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(RECEIVER + "OnStoragePermissionGranted(false)", lastUnityMessage());

        PermissionHelper.checkStoragePermission();
        // Accepting opens this app's details page in system settings, addressed by a package: URI.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.alvolor.pianodreamsgp", settings.getDataString());
    }

    @Test
    public void aStopWithoutItsStartDoesNotLetASecondSessionOpen() {
        // A fresh callback with a cleared log, so only its own session calls are counted.
        KaActivityLifecycleCallback callback = new KaActivityLifecycleCallback();
        Activity other = Robolectric.buildActivity(Activity.class).get();
        ShadowLog.clear();
        // The sequence starts with a stop that has no start. After that, two starts and one stop
        // must leave exactly one session opened, and the second close comes only when the last
        // started activity stops.
        callback.onActivityStopped(activity);
        callback.onActivityStarted(activity);
        callback.onActivityStarted(other);
        callback.onActivityStopped(activity);
        assertEquals(1, countLogs("Localytics", "openSession"));
        assertEquals(1, countLogs("Localytics", "closeSession"));
        callback.onActivityStopped(other);
        assertEquals(2, countLogs("Localytics", "closeSession"));
    }

    static int countLogs(String tag, String prefix) {
        int count = 0;
        for (String message : logs(tag)) {
            if (message.startsWith(prefix)) count++;
        }
        return count;
    }

    @Test
    public void savingNumbersTheNameWhenItIsTaken() throws Exception {
        // The first two names are already taken, so the save must skip clip.mp4 and clip(1).mp4
        // and use the next free number.
        File movies = new File(activity.getExternalFilesDir(""), "Movies");
        assertTrue(movies.mkdirs());
        Files.write(new File(movies, "clip.mp4").toPath(), "first".getBytes());
        Files.write(new File(movies, "clip(1).mp4").toPath(), "second".getBytes());
        startRecording(Activity.RESULT_OK);
        ScreenRecordingHandler.getInstance().stopRecording();
        ScreenRecordingHandler.getInstance().saveRecording("clip");
        assertEquals(new File(movies, "clip(2).mp4").getAbsolutePath(), argument(awaitUnityMessage("OnScreenRecordingVideoSaved")));
        // Files that were already there keep their content, so nothing is overwritten.
        assertEquals("first", new String(Files.readAllBytes(new File(movies, "clip.mp4").toPath())));
        assertEquals("second", new String(Files.readAllBytes(new File(movies, "clip(1).mp4").toPath())));
        assertTrue(new String(Files.readAllBytes(new File(movies, "clip(2).mp4").toPath())).startsWith("video "));
    }

    @Test
    public void aFailedSaveKeepsTheRecordingAndReportsOnlyTheError() throws Exception {
        ScreenRecordingService service = startRecording(Activity.RESULT_OK);
        ScreenRecordingHandler.getInstance().stopRecording();
        File recording = new File(argument(awaitUnityMessage("OnScreenRecordingVideoAvailable")));
        service.shareScreen(); // the stop released the projection, so there is nothing to share
        idle();
        // A name under a folder that does not exist makes the save fail, and the error repeats the
        // name as given.
        ScreenRecordingHandler.getInstance().saveRecording("missing/clip");
        assertEquals("Failed to save file: missing/clip", argument(awaitUnityMessage("OnScreenRecordingError")));
        // After a failed save the recording stays where it was, and no saved message is sent.
        assertTrue(recording.exists());
        assertFalse(logs("Unity").toString().contains("OnScreenRecordingVideoSaved"));
    }

    @Test
    public void deniedCaptureIsReportedAndEndsTheService() {
        ScreenRecordingService service = startRecording(Activity.RESULT_CANCELED);
        // Denied consent is reported to Unity as false, the service stops itself and recording can
        // no longer be used.
        assertEquals(RECEIVER + "OnScreenStartRecordingPromptEnabled(false)", lastUnityMessage());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(ScreenRecordingHandler.getInstance().canUseRecording());
    }

    @Test
    public void deletingDiscardsTheRecording() throws Exception {
        startRecording(Activity.RESULT_OK);
        ScreenRecordingHandler.getInstance().stopRecording();
        File recording = new File(argument(awaitUnityMessage("OnScreenRecordingVideoAvailable")));
        assertTrue(recording.exists());
        // Deleting removes the finished recording without saving it.
        ScreenRecordingHandler.getInstance().deleteCurrentVideo();
        assertFalse(recording.exists());
    }

    /** Messages logged under a tag, oldest first: "Unity" holds "object.method(arg)". */
    static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        // ShadowLog returns items in the order they were logged, so the list is oldest first.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** The last message to hcframework's Unity object (the activity also messages others). */
    static String lastUnityMessage() {
        List<String> messages = logs("Unity");
        // Filters a fresh copy, so the log is untouched. The method returns null when nothing was
        // sent to this receiver.
        messages.removeIf(message -> !message.startsWith(RECEIVER));
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }
}
