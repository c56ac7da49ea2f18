package com.alvolor.hcframework.utils;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Told by the share chooser which app the user picked; ShareUtils reports it with the share
 * result.
 */
public class ShareAppReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The chooser fills this only when it was started with a callback IntentSender.
        ComponentName chosenComponent = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
        // Without a chosen component the last stored share method stays as it was.
        if (chosenComponent != null) {
            ShareUtils.shareMethod = chosenComponent.getPackageName();
        }
    }
}
