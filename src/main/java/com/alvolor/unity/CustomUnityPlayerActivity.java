/*
 * Extends the Firebase messaging Unity activity and fans its lifecycle callbacks out to the app's
 * plugins: HCFramework, HelpchatterPlugin, the screen-recording handler and interface, and the
 * audio-device helper. Each override calls super first, except onDestroy. There the
 * screen-recording handler is torn down before super, and HCFramework is told after it. New
 * intents are also re-sent to Firebase's MessageForwardingService, so push payloads that arrive
 * while the activity is running reach Firebase messaging.
 */
package com.alvolor.unity;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.MessagingUnityPlayerActivity;
import com.google.firebase.messaging.MessageForwardingService;
import com.alvolor.hcframework.HCFramework;
import com.alvolor.unityplugins.audiodeviceinfo.AudioDeviceInfoUnityInterface;
import com.alvolor.unityplugins.helpchatter.HelpchatterPlugin;
import com.alvolor.unityplugins.screenrecording.ScreenRecordingHandler;
import com.alvolor.unityplugins.screenrecording.ScreenRecordingUnityInterface;
import com.alvolor.unityplugins.utils.PermissionHelper;
import com.unity3d.player.UnityPlayer;

public class CustomUnityPlayerActivity extends MessagingUnityPlayerActivity {
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        HCFramework.onNewIntent(this, intent);
        HelpchatterPlugin.onNewIntent(this,getIntent());

        // Intercept new intent and forward to firebase messaging service if intent is a push notification
        Intent forwardIntent = new Intent(this, MessageForwardingService.class);
        // The forwarded intent carries the c2dm RECEIVE action, plus every extra and the data URI
        // of the incoming intent.
        forwardIntent.setAction("com.google.android.c2dm.intent.RECEIVE");
        forwardIntent.putExtras(intent);
        forwardIntent.setData(intent.getData());
        try {
            startService(forwardIntent);
        } catch (IllegalStateException ignored) {
            // Can throw IllegalStateException if the app is in the background.
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        HCFramework.onCreateActivity(this,getIntent());
        HelpchatterPlugin.onCreate(this,getIntent());
        ScreenRecordingHandler.getInstance().initialize(this);
        // Gives the audio-device helper this activity as its Context. Its device queries fail
        // unless this init has run.
        AudioDeviceInfoUnityInterface.init(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult( requestCode, resultCode, data );
        HCFramework.onActivityResult(requestCode, resultCode, data);

        ScreenRecordingHandler.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        HCFramework.onRequestPermissionsResult(requestCode,permissions,grantResults);

        // Sent for every permission result, whatever the request code, as an empty message to
        // Unity's ScreenRecorder object. The storage check below adds a callback only for the
        // storage request code.
        UnityPlayer.UnitySendMessage("ScreenRecorder","OnPermissionResponse","");

        //check if is storage permission
        if (requestCode == PermissionHelper.REQUEST_WRITE_STORAGE){
            PermissionHelper.storagePermissionGranted();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        HelpchatterPlugin.onResume(getIntent());
        // Recording resumes here and pauses in onPause, both after the superclass has handled the
        // lifecycle change.
        ScreenRecordingUnityInterface.resumeRecording();
        HCFramework.onActivityResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        HelpchatterPlugin.onPause();
        ScreenRecordingUnityInterface.pauseRecording();
        HCFramework.onActivityPause();
    }

    @Override
    protected void onDestroy() {
        // Screen-recording cleanup runs before super.onDestroy, and HCFramework is told only after
        // super returns.
        ScreenRecordingHandler.getInstance().onDestroy();
        super.onDestroy();
        HCFramework.onActivityDestroy();
    }
}
