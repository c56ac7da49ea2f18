package com.alvolor.hcframework;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The Unity activity for the tests: it hands its callbacks to HCFramework the way
 * CustomUnityPlayerActivity does.
 */
public class HostActivity extends UnityPlayerActivity {
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        HCFramework.onNewIntent(this, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HCFramework.onCreateActivity(this, getIntent());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        HCFramework.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        HCFramework.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        HCFramework.onActivityResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        HCFramework.onActivityPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        HCFramework.onActivityDestroy();
    }

    /** Messages logged under a tag, oldest first: "Unity" holds "object.method(arg)". */
    static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    static String lastUnityMessage() {
        List<String> messages = logs("Unity");
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }
}
