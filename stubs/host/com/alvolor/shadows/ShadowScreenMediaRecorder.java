// Stand-in for the device's media recorder as a screen recorder uses it. Robolectric's own shadow
// keeps the settings and the prepare/start/stop states; this one adds pause and resume, which (like
// stop) the device refuses before start and after stop, and on stop writes what was recorded to
// the output file (a line of text in place of the encoded video the device would write).
package com.alvolor.shadows;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

@Implements(MediaRecorder.class)
public class ShadowScreenMediaRecorder extends ShadowMediaRecorder {
    public static final int STATE_PAUSED = 7;

    private File outputFile;
    private boolean paused;
    private long recordedMillis;
    private long runningSince;

    @Implementation
    protected void setOutputFile(File file) {
        outputFile = file;
    }

    @Implementation
    @Override
    protected void start() {
        super.start();
        recordedMillis = 0;
        runningSince = SystemClock.uptimeMillis();
    }

    @Implementation
    protected void pause() {
        checkStarted("pause");
        if (paused) {
            return;
        }
        recordedMillis += SystemClock.uptimeMillis() - runningSince;
        paused = true;
    }

    @Implementation
    protected void resume() {
        checkStarted("resume");
        if (!paused) {
            return;
        }
        runningSince = SystemClock.uptimeMillis();
        paused = false;
    }

    /**
     * This stop always writes the file, whereas a device's MediaRecorder.stop throws
     * RuntimeException when no valid audio or video data was received.
     */
    @Implementation
    @Override
    protected void stop() {
        checkStarted("stop");
        if (!paused) {
            recordedMillis += SystemClock.uptimeMillis() - runningSince;
        }
        paused = false;
        super.stop();
        File file = outputFile != null ? outputFile : getOutputPath() != null ? new File(getOutputPath()) : null;
        if (file == null) {
            return;
        }
        try (Writer writer = new FileWriter(file)) {
            writer.write("video " + getVideoWidth() + "x" + getVideoHeight() + " at " + getVideoFrameRate()
                    + " fps, audio source " + getAudioSource() + ", " + recordedMillis + " ms\n");
        } catch (IOException e) {
            throw new RuntimeException("stop failed: " + e.getMessage(), e);
        }
    }

    @Implementation
    @Override
    protected void reset() {
        paused = false;
        super.reset();
    }

    private void checkStarted(String call) {
        if (getState() != STATE_RECORDING && getState() != STATE_PAUSED) {
            throw new IllegalStateException(call + " called in state " + getState());
        }
    }

    @Override
    public int getState() {
        return paused ? STATE_PAUSED : super.getState();
    }
}
