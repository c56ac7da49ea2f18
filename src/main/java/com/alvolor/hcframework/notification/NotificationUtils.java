/*
 * Makes the pieces that let a service appear as an ongoing notification. ChannelType holds each
 * channel's id and display name, and createNotificationChannel registers the channel.
 * getNotification builds a notification in that channel, and getNotificationPendingIntent makes
 * the tap action that reopens the caller's own activity class. On API 26 and later the channel
 * must be created before a notification posted to its id can show. Every method except the
 * pending-intent one is static; that one is reached through the singleton, which is made on first
 * use.
 */
package com.alvolor.hcframework.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Notification channels and notifications for the hcframework services.
 */
public class NotificationUtils {
    /**
     * Extra keys under which the tap intent carries the notification's type and data back to the
     * reopened activity.
     */
    private static final String EXTRA_NOTIFICATION_TYPE = "notification_type";
    private static final String EXTRA_NOTIFICATION_DATA = "notification_data";

    public enum ChannelType {
        ScreenRecording("screen_recording", "Screen Recording");

        private final String id;
        private final String name;

        ChannelType(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private static NotificationUtils instance;

    /**
     * Synchronized, so two threads cannot each create an instance on first use.
     */
    public static synchronized NotificationUtils getInstance() {
        if (instance == null) {
            instance = new NotificationUtils();
        }
        return instance;
    }

    public static String getChannelId(ChannelType type) {
        return type.id;
    }

    public static String getChannelName(ChannelType type) {
        return type.name;
    }

    /**
     * Channels exist only from API 26; creating an existing channel again changes nothing.
     */
    public static void createNotificationChannel(NotificationManager manager, ChannelType type) {
        // Below API 26 nothing is created; notifications there ignore the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(getChannelId(type),
                    getChannelName(type), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /**
     * An ongoing notification in the type's channel, with the app's icon, that opens the
     * pending intent when tapped.
     */
    public static Notification getNotification(Context context, String title, String text,
                                               PendingIntent pendingIntent, ChannelType type) {
        // The app's icon from its manifest; 0 means none is set, and then a platform drawable is
        // used, because a notification needs a small icon.
        int icon = context.getApplicationInfo().icon;
        return new NotificationCompat.Builder(context, getChannelId(type))
                .setSmallIcon(icon != 0 ? icon : android.R.drawable.presence_video_online)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
    }

    /**
     * Brings the given activity's screen back to the front, carrying the notification's type and
     * data as extras.
     */
    public PendingIntent getNotificationPendingIntent(Context context, String type, String data, int requestCode) {
        // The target is the context's own runtime class, so the context must be an Activity for a
        // tap to open a screen.
        Intent intent = new Intent(context, context.getClass());
        // SINGLE_TOP makes a tap on an activity already at the top deliver the intent to its
        // onNewIntent instead of stacking a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(EXTRA_NOTIFICATION_TYPE, type);
        intent.putExtra(EXTRA_NOTIFICATION_DATA, data);
        // UPDATE_CURRENT replaces the extras of an existing pending intent with the same request
        // code. FLAG_IMMUTABLE exists only from API 23, so it is added only there.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity(context, requestCode, intent, flags);
    }
}
