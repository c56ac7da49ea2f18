// Stand-in for a granted screen capture (MediaProjection), which needs the system server on a
// device. Virtual displays are made by the display manager that Robolectric already runs; stop()
// releases them and tells each registered callback onStop on its handler (the main looper when
// none was given), as the system does when capture ends.
package com.alvolor.shadows;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(MediaProjection.class)
public class ShadowMediaProjection {
    private Context context;
    private final Map<MediaProjection.Callback, Handler> callbacks = new LinkedHashMap<>();
    private final List<VirtualDisplay> displays = new ArrayList<>();
    private boolean stopped;

    @Implementation
    protected void __constructor__(Context context, IMediaProjection impl, DisplayManager displayManager) {
        this.context = context;
    }

    @Implementation
    protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
        callbacks.put(callback, handler != null ? handler : new Handler(Looper.getMainLooper()));
    }

    @Implementation
    protected void unregisterCallback(MediaProjection.Callback callback) {
        callbacks.remove(callback);
    }

    @Implementation
    protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
            Surface surface, VirtualDisplay.Callback callback, Handler handler) {
        if (stopped) {
            throw new IllegalStateException("The media projection has been stopped");
        }
        VirtualDisplay display = context.getSystemService(DisplayManager.class)
                .createVirtualDisplay(name, width, height, dpi, surface, flags, callback, handler);
        displays.add(display);
        return display;
    }

    @Implementation
    protected void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        for (VirtualDisplay display : displays) {
            display.release();
        }
        for (Map.Entry<MediaProjection.Callback, Handler> entry : callbacks.entrySet()) {
            entry.getValue().post(entry.getKey()::onStop);
        }
    }

    public boolean isStopped() {
        return stopped;
    }
}
