// Stand-in for the Unity engine's UnityPlayerActivity: the activity the engine is launched in. It
// makes itself UnityPlayer.currentActivity, shows an empty frame where the engine would render, and
// takes a new intent as its own, so getIntent() returns it.
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
        // Empty; Unity's activity shows the engine's view.
        setContentView(new FrameLayout(this));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }
}
