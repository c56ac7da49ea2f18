/*
 * Static pass-through layer: each method hands its arguments unchanged to the static method of the
 * same purpose on the Helpchatter class, so callers need only this class. Nothing is checked,
 * stored or transformed here.
 */
package com.alvolor.unityplugins.helpchatter;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.alvolor.helpchatter.Helpchatter;

import java.util.Map;

public class HelpchatterPlugin {
    /**
     * Activity creation and a new intent both go to the same notification handler, so an intent is
     * handled whether it starts the activity or reaches one already running.
     */
    public static void onCreate(Context context, Intent intent){
        Helpchatter.unityHandleNotification(context, intent);
    }
    public static void onNewIntent(Context context, Intent intent){
        Helpchatter.unityHandleNotification(context, intent);
    }
    public static void onPause(){
        Helpchatter.onPause();
    }
    public static void onResume(Intent intent){
        Helpchatter.onResume(intent);
    }
    public static void setFirebaseToken(String token){
        Helpchatter.setFirebaseToken(token);
    }
    public static void handleFirebaseMessage(Context context, RemoteMessage remoteMessage){
        Helpchatter.handleFirebaseMessage(context, remoteMessage);
    }
    public static void tagEvent(String event){
        Helpchatter.tagEvent(event);
    }
    public static void tagEvent(String event, Map<String, String> metadata){
        Helpchatter.tagEvent(event, metadata);
    }
    /**
     * Arguments keep their order and are not checked here, so nulls reach Helpchatter as given.
     */
    public static void tagPurchased(String itemName, String itemId,
                                           String type, String receiptId, Map<String, String> metadata){
        Helpchatter.tagPurchased(itemName, itemId, type, receiptId, metadata);
    }


}
