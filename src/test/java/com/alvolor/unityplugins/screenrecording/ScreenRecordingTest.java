/*
 * Each test starts a recording with the real ScreenRecording service bound to the launched
 * activity, answers the capture consent prompt, and then checks the effects. These are the
 * recorder's paused state following the activity lifecycle, the file written on stop, renaming
 * into the Movies folder without overwriting, deletion, a failed save, and a refused prompt.
 * Results come back as ScreenRecorder messages in the log, and the tests wait for them by polling.
 */
package com.alvolor.unityplugins.screenrecording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Looper;

import com.alvolor.shadows.ShadowScreenMediaRecorder;
import com.alvolor.unity.CustomUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

/** Unity's ScreenRecorder script driving ScreenRecordingUnityInterface on the Unity activity. */
@RunWith(RobolectricTestRunner.class)
public class ScreenRecordingTest {
    private ActivityController<CustomUnityPlayerActivity> controller;
    private CustomUnityPlayerActivity activity;
    private ScreenRecording service;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup();
        activity = controller.get();
    }

    /** Starts a recording from Unity and answers the capture prompt as the user would. */
    private void startRecording(int consent) {
        // Registering the service's binder under its component makes the plugin's bindService
        // connect to this very instance, so the tests can inspect its recorder and whether it
        // stopped itself.
        service = Robolectric.buildService(ScreenRecording.class).create().get();
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, ScreenRecording.class), service.onBind(null));
        ScreenRecordingUnityInterface.startRecording();
        // Idling runs the work posted to the main thread, which binds the service and starts the
        // consent prompt; the second idle runs what the answer posted.
        shadowOf(Looper.getMainLooper()).idle();
        // The prompt is the screen-capture intent started for result; RESULT_OK grants capture and
        // any other code refuses it.
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(prompt, consent, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String awaitUnityMessage(String message) throws InterruptedException {
        // Polls up to 200 times at 10 ms intervals, about two seconds, because the message may
        // arrive after the triggering call returns; the newest matching entry wins.
        for (int i = 0; i < 200; i++) {
            List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(UnityPlayer.TAG);
            for (int j = items.size() - 1; j >= 0; j--) {
                String msg = items.get(j).msg;
                // Returns the text between the first '(' and the last character, so
                // 'ScreenRecorder.OnRecordedVideoRenamed(/x/Movies/clip(2).mp4)' yields
                // '/x/Movies/clip(2).mp4', with the parentheses inside the argument kept.
                if (msg.startsWith("ScreenRecorder." + message + "(")) return msg.substring(msg.indexOf('(') + 1, msg.length() - 1);
            }
            Thread.sleep(10);
        }
        fail("Unity got no " + message);
        return null;
    }

    @Test
    public void recordsPausesStopsAndSavesUnderTheGivenName() throws Exception {
        startRecording(Activity.RESULT_OK);
        assertEquals("true", awaitUnityMessage("OnScreenStartRecordingPromptEnabled"));
        assertTrue(ScreenRecordingUnityInterface.isRecording());
        ShadowScreenMediaRecorder recorder = Shadow.extract(
                (MediaRecorder) ReflectionHelpers.getField(service, "mMediaRecorder"));

        controller.pause();
        assertEquals(ShadowScreenMediaRecorder.STATE_PAUSED, recorder.getState());
        controller.resume();
        assertEquals(ShadowScreenMediaRecorder.STATE_RECORDING, recorder.getState());

        ScreenRecordingUnityInterface.stopRecording();
        assertFalse(ScreenRecordingUnityInterface.isRecording());
        File recording = new File(awaitUnityMessage("OnRecordedVideoAvailable"));
        // The file is non-empty because stopping the recorder writes a line describing the
        // recording to its output file.
        assertTrue(recording.length() > 0);
        String content = new String(java.nio.file.Files.readAllBytes(recording.toPath()));

        File movies = recording.getParentFile();
        assertEquals("Movies", movies.getName());
        new File(movies, "clip.mp4").createNewFile();
        new File(movies, "clip(1).mp4").createNewFile();
        ScreenRecordingUnityInterface.saveRecording("clip");
        // clip.mp4 and clip(1).mp4 are already taken, so the save picks the first free suffix,
        // (2); clip(1).mp4 keeping zero length confirms nothing was overwritten.
        File saved = new File(movies, "clip(2).mp4");
        assertEquals(saved.getAbsolutePath(), awaitUnityMessage("OnRecordedVideoRenamed"));
        assertEquals(content, new String(java.nio.file.Files.readAllBytes(saved.toPath())));
        // The recording is moved, not copied: the same bytes sit at the new name and the original
        // path is gone.
        assertFalse(recording.exists());
        assertEquals(0, new File(movies, "clip(1).mp4").length());
    }

    @Test
    public void deleteRemovesTheRecording() throws Exception {
        startRecording(Activity.RESULT_OK);
        ScreenRecordingUnityInterface.stopRecording();
        File recording = new File(awaitUnityMessage("OnRecordedVideoAvailable"));
        ScreenRecordingUnityInterface.deleteCurrentVideo();
        assertFalse(recording.exists());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aFailedSaveKeepsTheRecordingAndReportsOnlyTheError() throws Exception {
        startRecording(Activity.RESULT_OK);
        ScreenRecordingUnityInterface.stopRecording();
        File recording = new File(awaitUnityMessage("OnRecordedVideoAvailable"));
        service.shareScreen(); // the stop released the projection, so there is nothing to share
        shadowOf(Looper.getMainLooper()).idle();
        // No 'missing' folder exists under Movies, so the save fails. The error names the
        // requested name, the recording stays where it was, and no rename message is sent.
        ScreenRecordingUnityInterface.saveRecording("missing/clip");
        assertEquals("Failed to save file: missing/clip", awaitUnityMessage("OnRecordingError"));
        assertTrue(recording.exists());
        assertTrue(ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().noneMatch(item -> item.msg.contains("OnRecordedVideoRenamed")));
    }

    @Test
    public void deniedCaptureIsReportedAndEndsTheService() throws Exception {
        startRecording(Activity.RESULT_CANCELED);
        assertEquals("false", awaitUnityMessage("OnScreenStartRecordingPromptEnabled"));
        // A refused prompt must make the service stop itself and leave the handler unable to use
        // recording.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(ScreenRecordingHandler.getInstance().canUseRecording());
    }
}
