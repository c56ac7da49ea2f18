package com.alvolor.unityplugins.notification;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.alvolor.unityplugins.helpchatter.HelpchatterPlugin;

/**
 * Messaging service that hands each received push and each new registration token to the
 * help-chat through its Unity plugin.
 */
public class HCFrameworkUnityFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Runs for each push delivered here; the plugin gets this service as its context.
        HelpchatterPlugin.handleFirebaseMessage(this, remoteMessage);
    }

    @Override
    public void onNewToken(String token) {
        // Called when the registration token is created or replaced.
        HelpchatterPlugin.setFirebaseToken(token);
    }
}
