/*
 * Drives the push path end to end through the Unity Firebase messaging service. A new-token intent
 * goes in first, then data pushes, and the checks read the requests the fake server recorded and
 * the notifications on the shadow NotificationManager. The tapped notification's saved intent is
 * then replayed twice: into HelpchatterActivity after the library singleton is cleared, and into
 * CustomUnityPlayerActivity, to show both routes reach the chat. A second test checks
 * NotificationHelper.resolveIcon at two SDK levels by overwriting Build.VERSION.SDK_INT.
 */
package com.alvolor.helpchatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.alvolor.unity.CustomUnityPlayerActivity;
import com.alvolor.unityplugins.notification.UnityFirebaseMessagingService;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends ChatTestBase {

    /**
     * Builds a new service instance with the intent, then runs onCreate and onStartCommand with
     * flags 0 and start id 1, so each delivery is handled as a separate start.
     */
    private void deliver(Intent intent) {
        Robolectric.buildService(UnityFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Reads every notification posted so far through the Robolectric shadow of the system service,
     * so the list grows across deliveries within one test.
     */
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void pushesPostANotificationThatOpensTheChatAndTokensAreSent() throws Exception {
        // The token must reach the server as firebaseId inside the metaData of the latest
        // user/updateUser request, and devicePush/linkDevice must also have been called.
        deliver(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "tok-1"));
        waitFor("the token in the metadata", () -> server.last("user/updateUser") != null
                && server.last("user/updateUser").get("metaData").contains("\"firebaseId\":\"tok-1\""));
        assertTrue(server.paths().contains("devicePush/linkDevice"));

        Bundle data = new Bundle();
        data.putString("title", "Acme Support");
        data.putString("message", "We replied to you");
        // A push without the "hc" key posts nothing, so index 0 below can only be the notification
        // from the second delivery, which carries hc "1" and the same title and message.
        deliver(new Intent(FirebaseMessagingService.ACTION_RECEIVE).putExtras(data));
        assertEquals("a push without hc", 0, notifications().size());
        data.putString("hc", "1");
        deliver(new Intent(FirebaseMessagingService.ACTION_RECEIVE).putExtras(data));
        Notification shown = notifications().get(0);
        assertEquals("Acme Support/We replied to you", shown.extras.getString(Notification.EXTRA_TITLE) + "/" + shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_stat_name, shown.getSmallIcon().getResId());

        // tapped in a new process, where the game has not initialised the library
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        // Clearing the static instance makes the library look uninitialised, so the chat activity
        // must initialise it itself, which isInit then confirms.
        ReflectionHelpers.setStaticField(Helpchatter.class, "instance", null);
        HelpchatterActivity chat = Robolectric.buildActivity(HelpchatterActivity.class, tap).setup().get();
        assertTrue(Helpchatter.getInstance().isInit());
        waitFor("the chat", () -> texts(chat.findViewById(R.id.recycler_view_message_list)).contains("Hello! How can we help?"));
        // A recorded devicePush/openPush shows that opening the chat from the tap is reported to
        // the server.
        assertTrue(server.paths().contains("devicePush/openPush"));

        // or the game's activity, started by the tap, opens the chat
        CustomUnityPlayerActivity unity = Robolectric.buildActivity(CustomUnityPlayerActivity.class,
                new Intent().putExtra("hcClick", tap.getBundleExtra("hcClick"))).create().get();
        // The Unity activity receives only the hcClick bundle, and it must start
        // HelpchatterActivity with that bundle forwarded, hc still "1".
        Intent opened = shadowOf(unity).getNextStartedActivity();
        assertEquals(HelpchatterActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("1", opened.getBundleExtra("hcClick").getString("hc"));
    }

    @Test
    public void notificationIconIsTheFallbackOnApi21To27() {
        // At the run's default level the first argument wins unless it is -1, which falls back to
        // ic_stat_name; at SDK 27 the second argument wins, with the same fallback, so (7, 9)
        // gives 7 here and 9 below.
        assertEquals(7, NotificationHelper.resolveIcon(7, 9));
        assertEquals(R.drawable.ic_stat_name, NotificationHelper.resolveIcon(-1, 9));
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        try {
            assertEquals(9, NotificationHelper.resolveIcon(7, 9));
            assertEquals(R.drawable.ic_stat_name, NotificationHelper.resolveIcon(7, -1));
        } finally {
            // Sets the level back to 35 in finally, so a failed assertion cannot leave SDK 27 in
            // place.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }
}
