// Stand-in for the device's screen-capture service (MediaProjectionManager), which Robolectric
// leaves to the system server. The consent prompt is the activity that createScreenCaptureIntent
// names, started for result: answering it with RESULT_OK and any data intent grants capture, any
// other answer denies it. A grant yields a MediaProjection run by ShadowMediaProjection.
package com.alvolor.shadows;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaProjectionManager.class)
public class ShadowMediaProjectionManager {
    @RealObject private MediaProjectionManager realManager;

    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
        if (resultCode != Activity.RESULT_OK || resultData == null) {
            return null;
        }
        // Any non-null data intent grants capture here. The platform instead reads the projection
        // token from the intent's extras.
        Context context = ReflectionHelpers.getField(realManager, "mContext");
        return Shadow.newInstance(MediaProjection.class,
                new Class<?>[] {Context.class, IMediaProjection.class, DisplayManager.class},
                new Object[] {context, null, context.getSystemService(DisplayManager.class)});
    }
}
