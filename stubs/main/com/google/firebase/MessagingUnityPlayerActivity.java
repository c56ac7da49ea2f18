// Stand-in for Firebase's Unity messaging activity (not served): the Unity activity it extends,
// with nothing of Firebase's own added.
package com.google.firebase;

import com.unity3d.player.UnityPlayerActivity;

public class MessagingUnityPlayerActivity extends UnityPlayerActivity {
}
