package com.alvolor.hcframework.utils;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/**
 * Access to the Unity activity and to Unity's message channel for the hcframework classes.
 */
public class Utilities {
    private static Utilities instance;

    /**
     * Created on first use; synchronized so every thread gets the same instance.
     */
    public static synchronized Utilities getInstance() {
        if (instance == null) {
            instance = new Utilities();
        }
        return instance;
    }

    /**
     * Read on each call, so a recreated Unity activity is picked up.
     */
    public Activity getUnityActivity() {
        // Null until Unity's player sets it; getString then throws.
        return UnityPlayer.currentActivity;
    }

    public String getString(int resourceId) {
        return getUnityActivity().getString(resourceId);
    }

    public void UnitySendMessage(String gameObject, String methodName, String message) {
        // Delivered to the named GameObject's method inside Unity, with the message as its one
        // string argument.
        UnityPlayer.UnitySendMessage(gameObject, methodName, message);
    }
}
