/*
 * Launches the Unity player activity under Robolectric and checks what its lifecycle and callbacks
 * set in motion. Setup alone must make the activity Unity's current activity and initialise the
 * screen-recording and audio-device plugins. A new intent carrying a help-chat push must then open
 * the chat screen and also forward the push to Firebase's messaging service. Permission results
 * are routed by request code to Unity messages, which are read back from the log and so accumulate
 * across the whole test.
 */
package com.alvolor.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.alvolor.helpchatter.HelpchatterActivity;
import com.alvolor.unityplugins.audiodeviceinfo.AudioDeviceInfoUnityInterface;
import com.alvolor.unityplugins.screenrecording.ScreenRecordingHandler;
import com.google.firebase.messaging.MessageForwardingService;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomUnityPlayerActivityTest {
    /**
     * Collects, in log order, the messages logged under UnityPlayer.TAG; the tests read these
     * entries as the messages sent to Unity.
     */
    private static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) messages.add(item.msg);
        return messages;
    }

    @Test
    public void launchStartsThePluginsAndForwardsIntentsAndPermissionResults() {
        ActivityController<CustomUnityPlayerActivity> controller = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup();
        CustomUnityPlayerActivity activity = controller.get();

        assertSame(activity, UnityPlayer.currentActivity);
        assertTrue(ScreenRecordingHandler.getInstance().canStartRecording());
        AudioDeviceInfoUnityInterface.getAllDevices(); // throws unless init ran

        // a tapped help-chat push renews the activity: the chat opens and the push reaches Firebase
        Bundle push = new Bundle();
        push.putString("hc", "1");
        Intent renewed = new Intent().putExtra("hcClick", push).putExtra("google.message_id", "m1")
                .setData(Uri.parse("app://push/1"));
        controller.newIntent(renewed);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpchatterActivity.class.getName(), chat.getComponent().getClassName());
        Intent forwarded = shadowOf(activity).getNextStartedService();
        assertEquals(MessageForwardingService.class.getName(), forwarded.getComponent().getClassName());
        assertEquals("com.google.android.c2dm.intent.RECEIVE", forwarded.getAction());
        assertEquals(Uri.parse("app://push/1"), forwarded.getData());
        assertEquals("m1", forwarded.getStringExtra("google.message_id"));

        activity.onRequestPermissionsResult(7, new String[0], new int[0]);
        // Exact equality shows that launching and the new intent logged nothing under the Unity
        // tag, and that request code 7 produced exactly one message.
        assertEquals(List.of("ScreenRecorder.OnPermissionResponse()"), unityMessages());
        activity.onRequestPermissionsResult(112, new String[0], new int[0]);
        // Only contains can be checked here, because the code-7 message is still in the log.
        assertTrue(unityMessages().contains("PermissionHelper.OnStoragePermissionGranted()"));

        // No assertion follows, so this part passes as long as pause, stop and destroy raise
        // nothing.
        controller.pause().stop().destroy();
    }
}
