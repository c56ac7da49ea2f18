/*
 * Turns a push payload Bundle into a posted system notification. showNotification ignores bundles
 * without the "hc" key, takes the title and message, and picks the small icon through resolveIcon.
 * It wraps the whole bundle in an Intent for the caller's activity and builds the notification
 * with one of three builders chosen by API level. On Android O and later, createChannel registers
 * the channel id the builders use before notify posts the notification.
 */
package com.alvolor.helpchatter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

public class NotificationHelper {

    /**
     * User-visible channel name passed to createChannel.
     */
    public static final CharSequence channelName = "Help Chatter";

    /**
     * -1 means no icon was given. On API 21–27 the fallback icon is preferred and on other levels
     * the selected one; the default drawable is used when the preferred icon is -1.
     */
    public static int resolveIcon(int selectedIcon, int fallbackIcon) {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1)) {
            if (fallbackIcon != -1) {
                // Enables the fallback icon
                return fallbackIcon;
            }

            // Sets a default icon
            return R.drawable.ic_stat_name;
        }

        if (selectedIcon != -1) {
            // Enables the selected icon
            return selectedIcon;
        }

        // Sets a default icon
        return R.drawable.ic_stat_name;
    }

    /**
     * Does nothing below O. Creating a channel whose id already exists does not add a second one,
     * so calling this before each notification is fine; the id must match the one passed to the
     * builders.
     */
    public static void createChannel(NotificationManager manager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "helpchatterandroidchannel";
            int importance   = NotificationManager.IMPORTANCE_DEFAULT;

            // NotificationChannel(String id, CharSequence name, int importance)
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            manager.createNotificationChannel(channel);
        }
    }

    public static void showNotification(Context context, Bundle data, Class<?> notificationActivity, int selectedIcon, int fallbackIcon) {
        // Is it a Help Chatter notification?
        if (!data.containsKey("hc")) {
            return;
        }

        String titleOfNotification = data.getString("title", "");
        String textOfNotification = data.getString("message", "");
        // Truncated milliseconds serve as both the PendingIntent request code and the notification
        // id, so notifications posted in different milliseconds neither replace each other nor
        // share a PendingIntent.
        int requestCode = (int)System.currentTimeMillis();
        int iconToUse = resolveIcon(selectedIcon, fallbackIcon);

        Intent intent = new Intent(context, notificationActivity);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The whole payload rides along as "hcClick", so the opened activity can read what was
        // tapped.
        intent.putExtra("hcClick", data);

        // If a matching PendingIntent already exists, FLAG_UPDATE_CURRENT replaces its extras with
        // this intent's.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification;
        NotificationManager manager;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Notification.Builder notificationBuilder;
            notificationBuilder = new Notification.Builder(context, "helpchatterandroidchannel");
            notification = notificationBuilder
                    .setSmallIcon(iconToUse)
                    .setContentTitle(titleOfNotification)
                    .setContentText(textOfNotification)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .build();
            manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            createChannel(manager);
        }
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            NotificationCompat.Builder notificationBuilder;
            notificationBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(iconToUse)
                    .setContentTitle(titleOfNotification)
                    .setContentText(textOfNotification)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(textOfNotification))
                    .setContentIntent(pendingIntent)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                    .setAutoCancel(true);
            manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            createChannel(manager);
            notification = notificationBuilder.build();
        }
        else {
            Notification.Builder notificationBuilder;
            notificationBuilder = new Notification.Builder(context, "helpchatterandroidchannel");
            notification = notificationBuilder.setSmallIcon(iconToUse)
                    .setContentTitle(titleOfNotification)
                    .setContentText(textOfNotification)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .build();
            manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            createChannel(manager);
        }

        // On O and later, a notification whose channel does not exist is not shown, which is why
        // every branch creates the channel first.
        manager.notify(requestCode, notification);
    }
}
