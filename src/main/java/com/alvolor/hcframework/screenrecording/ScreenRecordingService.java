/*
 * Records the device screen into an MP4 by mirroring the display through a MediaProjection into a
 * VirtualDisplay whose surface feeds a MediaRecorder. onCreate sets up the foreground
 * notification, projection manager and display metrics; onActivityResult or shareScreen then posts
 * initializeRecording to the main thread, which configures the recorder, gets its surface, obtains
 * the projection, creates the display and starts. Stopping runs in a fixed order: recorder, then
 * display and recorder release, then projection. The flags isInitialized, isRecording and
 * surfaceFromCodecFailed are shared by these steps. Events, saved paths and errors go out as
 * messages to a receiver object through Utilities.
 */
package com.alvolor.hcframework.screenrecording;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentCallbacks2;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.alvolor.hcframework.notification.NotificationUtils;
import com.alvolor.hcframework.utils.PermissionHelper;
import com.alvolor.hcframework.utils.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@RequiresApi(api = Build.VERSION_CODES.KITKAT)
public class ScreenRecordingService extends Service {
    private static final String TAG = "HCFramework";
    private static final String UNITY_RECEIVER_OBJECT_NAME = "HCFrameworkReceiver";
    private static final String VIDEO_FOLDER_NAME = "Movies";

    /**
     * Temporary file created by getVideoFile in initRecorder; renamed on save and deleted by
     * resetRecorder or deleteCurrentVideoFile.
     */
    private File mCurrentVideoFile;
    private final IBinder binder = new ScreenRecorderBinder();
    /**
     * Fallback size, used when surfaceFromCodecFailed is set or below API 17.
     */
    private final int DEFAULT_SCREEN_WIDTH = 720;
    private final int DEFAULT_SCREEN_HEIGHT = 1280;
    /**
     * True only after prepare succeeded; cleared by resetRecorder and stopMediaRecorder.
     */
    private boolean isInitialized = false;
    /**
     * Set only after MediaRecorder.start returned without throwing.
     */
    private boolean isRecording;
    private int mScreenWidth = DEFAULT_SCREEN_WIDTH;
    private int mScreenHeight = DEFAULT_SCREEN_HEIGHT;
    private int mScreenDensity;
    private MediaProjectionManager mProjectionManager;
    private MediaProjection mMediaProjection;
    private MediaProjectionCallback mMediaProjectionCallback;
    private MediaRecorder mMediaRecorder;
    private Surface mSurface;
    private VirtualDisplay mVirtualDisplay;
    /**
     * Set after the first getSurface failure and not cleared anywhere in this class, so later
     * recordings by this instance use 720x1280.
     */
    private boolean surfaceFromCodecFailed;

    /**
     * The notification is posted first because a service started with startForegroundService must
     * call startForeground soon after starting. getRealSize gives the full display size, including
     * system bars.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public void onCreate() {
        super.onCreate();
        if (!isUsingForeground()) return;

        createNotificationChannel();
        updateForegroundNotification("Recording Started");

        mProjectionManager = (MediaProjectionManager) getSystemService
                (Context.MEDIA_PROJECTION_SERVICE);

        mMediaProjectionCallback = new MediaProjectionCallback();

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        setScreenDensity(metrics.densityDpi);

        Point realSize = new Point();
        windowManager.getDefaultDisplay().getRealSize(realSize);
        setScreenDimensions(realSize.x, realSize.y);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system will not recreate this service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Stops without reporting a file, then removes the notification and stops the service.
     */
    @Override
    public void onDestroy() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
        stopRecording(false);
        endService();
        super.onDestroy();
    }

    /**
     * Under memory pressure the recording is stopped with its path reported, so the file can still
     * be used.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;

            stopRecording(true);
            endService();
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * With a real size of 1080x2400 this returns 1080, or 720 once surfaceFromCodecFailed is set.
     */
    private int getScreenWidth() {
        return (surfaceFromCodecFailed || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
                ? DEFAULT_SCREEN_WIDTH
                : mScreenWidth;
    }

    private int getScreenHeight() {
        return (surfaceFromCodecFailed || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
                ? DEFAULT_SCREEN_HEIGHT
                : mScreenHeight;
    }

    private void setScreenDensity(int screenDensity) {
        mScreenDensity = screenDensity;
    }

    private void setScreenDimensions(int screenWidth, int screenHeight) {
        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;
    }

    /**
     * Uses the activity from Utilities as context. Notification id 10 is reused, so later calls
     * replace the status text of the same notification.
     */
    private void updateForegroundNotification(String status) {
        if (!isUsingForeground()) return;
        Context ctx = Utilities.getInstance().getUnityActivity();
        PendingIntent pendingIntent =
                NotificationUtils.getInstance().getNotificationPendingIntent(ctx,
                        "screen_recording", "", 50);

        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationUtils.createNotificationChannel(notificationManager, NotificationUtils.ChannelType.ScreenRecording);
        Notification notification = NotificationUtils.getNotification(ctx,
                "Screen Recording", status, pendingIntent, NotificationUtils.ChannelType.ScreenRecording);
        startForeground(10, notification);
    }

    private void createNotificationChannel() {
        if (!isUsingForeground()) return;

        String channelId = NotificationUtils.getChannelId(NotificationUtils.ChannelType.ScreenRecording);
        CharSequence name = NotificationUtils.getChannelName(NotificationUtils.ChannelType.ScreenRecording);
        NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT);

        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    private boolean isUsingForeground() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Takes the capture prompt's result; non-null data makes initializeRecording build a new
     * projection.
     */
    public void onActivityResult(final int resultCode, final Intent data) {
        initializeRecording(resultCode, data);
    }

    /**
     * Reuses the projection already held. Null data skips building a new one, and the notification
     * is updated once recording starts.
     */
    public void shareScreen() {
        if (mMediaProjection == null) return;
        initializeRecording(0, null);
    }

    /**
     * Posts an empty message to a new main-looper Handler, so the body runs later on the main
     * thread rather than inline. The order matters: the display needs both the recorder surface
     * and the projection.
     */
    @SuppressLint("HandlerLeak")
    private void initializeRecording(final int resultCode, final Intent data) {
        new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (!isUsingForeground()) return;

                if (!isInitialized) {
                    initRecorder();
                }

                // initRecorder leaves the recorder null when no video file could be created.
                if (mMediaRecorder == null) {
                    return;
                }

                // On the first getSurface failure the flag is set, the recorder is released and
                // its file deleted, and the whole sequence is re-posted with the default 720x1280
                // size.
                try {
                    mSurface = mMediaRecorder.getSurface();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    handleError(e);
                    //Getting the surface failed.
                    //Reinitialize to use the default IO surface for recording.
                    if (!surfaceFromCodecFailed) {
                        surfaceFromCodecFailed = true;
                        resetRecorder();
                        initializeRecording(resultCode, data);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                // With null data, from shareScreen, the existing mMediaProjection is used as is.
                if (data != null) {
                    try {
                        mMediaProjection =
                                mProjectionManager.getMediaProjection(resultCode, data);
                        mMediaProjection.registerCallback(mMediaProjectionCallback, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                        handleError(e);
                        return;
                    }
                }

                // Null when the recorder or surface is missing; nothing is started then.
                mVirtualDisplay = createVirtualDisplay();
                if (mVirtualDisplay == null) {
                    return;
                }
                try {
                    mMediaRecorder.start();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    handleError(e);
                    resetRecorder();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    handleError(e);
                    resetRecorder();
                    return;
                }
                isRecording = true;

                //updating notification once recording has actually started
                if (data == null) {
                    updateForegroundNotification("Recording Started");
                }
            }
        }.obtainMessage().sendToTarget();
    }

    public MediaProjectionManager getProjectionManager() {
        return mProjectionManager;
    }

    public MediaProjection getMediaProjection() {
        return mMediaProjection;
    }

    /**
     * Stopping the projection clears it, so the handler's next start shows the capture prompt
     * again. A path is reported only when saving is requested and the file exists.
     */
    public void stopRecording(boolean shouldSaveRecording) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return;
        if (!isRecording) return;

        stopMediaRecorder();
        stopScreenSharing();
        stopMediaProjection();
        updateForegroundNotification("Recording Stopped");

        if (shouldSaveRecording && mCurrentVideoFile != null && mCurrentVideoFile.exists()) {
            Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME,
                    "OnScreenRecordingVideoAvailable", mCurrentVideoFile.getAbsolutePath());
        }
    }

    public boolean isRecording() {
        return isRecording;
    }

    /**
     * Releases the recorder and deletes its file, so a failed attempt leaves no partial video.
     */
    private void resetRecorder() {
        isInitialized = false;
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
            mMediaRecorder = null;
        }

        if (mCurrentVideoFile != null && mCurrentVideoFile.exists()) {
            try {
                mCurrentVideoFile.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Flags are cleared first so the pause, resume and stop guards see the recording as over.
     * MediaRecorder.stop throws a RuntimeException when no valid data was recorded, for example
     * right after start; that file is then deleted. reset returns the recorder to its idle state
     * before stopScreenSharing releases it.
     */
    private void stopMediaRecorder() {
        if (!isRecording) return;
        isRecording = false;
        isInitialized = false;
        if (mMediaRecorder != null) {
            try {
                mMediaRecorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
                handleError(e);
                deleteCurrentVideoFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mMediaRecorder.reset();
        }
    }

    /**
     * Fields are nulled so later null checks and createVirtualDisplay skip released objects.
     */
    private void stopScreenSharing() {
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
        }

        if (mMediaRecorder != null) {
            mMediaRecorder.release();
        }

        mMediaRecorder = null;
        mVirtualDisplay = null;
    }

    private void stopMediaProjection() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mMediaProjection != null) {
                // Unregistering before stop keeps MediaProjectionCallback.onStop from running for
                // this deliberate stop.
                mMediaProjection.unregisterCallback(mMediaProjectionCallback);
                mMediaProjection.stop();
                mMediaProjection = null;
            }
        }
    }

    /**
     * MediaRecorder.pause needs API 24; the handler only calls this from API 26. A failure stops
     * without reporting and deletes the file.
     */
    public void pauseScreenRecording() {
        if (!isInitialized || !isRecording || mMediaRecorder == null) {
            return;
        }
        try {
            mMediaRecorder.pause();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            handleError(e);
            stopRecording(false);
            deleteCurrentVideoFile();
        }
    }

    /**
     * Same guards and failure handling as pauseScreenRecording.
     */
    public void resumeScreenRecording() {
        if (!isInitialized || !isRecording || mMediaRecorder == null) {
            return;
        }
        try {
            mMediaRecorder.resume();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            handleError(e);
            stopRecording(false);
            deleteCurrentVideoFile();
        }
    }

    public void saveCurrentVideoFile(Context context, String fileName) {
        // Runs on a new thread. For fileName "clip" with clip.mp4 and clip(1).mp4 already present,
        // the counter goes 1, 2 and the file becomes clip(2).mp4. renameTo moves the temp file
        // within the same directory; on success the path is reported and the service ends.
        new Thread(() -> {
            if (mCurrentVideoFile == null) {
                return;
            }
            if (!mCurrentVideoFile.exists()) {
                return;
            }

            boolean success = false;
            try {
                String dirToSaveTo = getVideoFileDirectoryLocation();
                if (dirToSaveTo == null) {
                    return;
                }
                File finalFile = new File(dirToSaveTo + File.separator + fileName + ".mp4");
                int duplicateFilenameCounter = 1;
                while (finalFile.exists()) {
                    finalFile = new File(dirToSaveTo + File.separator + fileName + "(" + duplicateFilenameCounter + ").mp4");
                    duplicateFilenameCounter++;
                }

                success = mCurrentVideoFile.renameTo(finalFile);
                if (!success) {
                    handleError("Failed to save file: " + fileName);
                } else {
                    Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME,
                            "OnScreenRecordingVideoSaved", finalFile.getAbsolutePath());
                    endService();
                }

            } catch (SecurityException e) {
                e.printStackTrace();
                handleError(e);
            } catch (NullPointerException e) {
                e.printStackTrace();
                handleError(e);
            }
        }).start();

    }

    /**
     * stopSelf runs only when a file existed to delete.
     */
    public void deleteCurrentVideoFile() {
        if (mCurrentVideoFile == null) {
            return;
        }
        if (!mCurrentVideoFile.exists()) {
            return;
        }
        boolean result = mCurrentVideoFile.delete();
        Log.i(TAG, "ScreenRecording.deleteCurrentVideoFile: result=" + result);
        stopSelf();
    }

    public void endService() {
        if (isUsingForeground()) {
            // Passing true also removes the recording notification.
            stopForeground(true);
        }

        stopSelf();
    }

    /**
     * Runs when the projection is stopped from outside, such as by the system; it stops the
     * recorder without reporting a file and releases the display and projection.
     */
    private class MediaProjectionCallback extends MediaProjection.Callback {

        @Override
        public void onStop() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return;

            if (isRecording) {
                stopMediaRecorder();
                Log.v(TAG, "Recording Stopped");
            }
            stopScreenSharing();
            stopMediaProjection();
            Log.i(TAG, "MediaProjection Stopped");
        }
    }

    public class ScreenRecorderBinder extends Binder {
        ScreenRecordingService getService() {
            return ScreenRecordingService.this;
        }
    }

    /**
     * Inserts a MediaStore row, then copies the file into it in 4 KiB chunks; DATE_ADDED and
     * DATE_MODIFIED are in seconds, DATE_TAKEN in milliseconds. Returns true once the row exists,
     * even if no output stream opened; a null uri or any exception returns false. The source file
     * is left in place.
     */
    public boolean addVideoToGallery(File source, String videoFileName) {
        final int BUFFER_SIZE = 1024 * 4;
        final String VIDEO_MIME_TYPE = "video/mp4";
        final ContentValues values = new ContentValues(3);
        final long currentTimeSeconds = System.currentTimeMillis() / 1000;

        values.put(MediaStore.Video.Media.DISPLAY_NAME, videoFileName);
        values.put(MediaStore.Video.Media.MIME_TYPE, VIDEO_MIME_TYPE);
        values.put(MediaStore.Video.Media.DATE_ADDED, currentTimeSeconds);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
        }
        values.put(MediaStore.Video.Media.DATE_MODIFIED, currentTimeSeconds);
        values.put(MediaStore.Video.Media.DATA, source.getAbsolutePath());

        //Insert the file in the MediaStore
        try {
            Uri uri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                //Here we write the file to the gallery
                try (InputStream in = new FileInputStream(source);
                     OutputStream out = getContentResolver().openOutputStream(uri)) {
                    if (out != null) {
                        int size;
                        byte[] buffer = new byte[BUFFER_SIZE];
                        while ((size = in.read(buffer)) != -1) {
                            out.write(buffer, 0, size);
                        }
                        out.flush();
                        return true;
                    }
                }
                return true;
            }
            throw new IOException("Failed to create new MediaStore record.");
        } catch (final Exception e) {
            Log.e(TAG, "exception while writing video: ", e);
            return false;
        }

    }

    private boolean shouldSaveToMediaStore() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    private VirtualDisplay createVirtualDisplay() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return null;

        if (mMediaRecorder == null || mSurface == null) return null;
        // mMediaProjection must already be set by initializeRecording. AUTO_MIRROR mirrors the
        // default display's content into mSurface.
        return mMediaProjection.createVirtualDisplay("HCFramework_ScreenRecording",
                getScreenWidth(), getScreenHeight(), mScreenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mSurface, null, null);
    }

    private boolean prepareRecorder() {
        try {
            mMediaRecorder.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            handleError(e);
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Gives <app external files dir>/Movies. From API 29 the mount check is skipped; otherwise an
     * unmounted state reports an error and returns null.
     */
    public String getVideoFileDirectoryLocation() {
        String dirToSaveTo;
        dirToSaveTo = Utilities.getInstance().getUnityActivity().getExternalFilesDir("").getAbsolutePath() +
                File.separator + VIDEO_FOLDER_NAME;

        if (shouldSaveToMediaStore() || Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Log.d(TAG, "ScreenRecording.getVideoFileDirectoryLocation: directory=" + dirToSaveTo);
        } else {
            Log.e(TAG, "Failed to get External Storage");
            handleError("Failed to access external storage");
            return null;
        }
        return dirToSaveTo;
    }

    public File getVideoFile() {
        final String videosDir = getVideoFileDirectoryLocation();
        if (videosDir == null) {
            return null;
        }

        File parentFile = new File(videosDir);
        // mkdir creates only the last directory level.
        boolean created = parentFile.exists() || parentFile.mkdir();

        if (created) {
            File videoFile = null;
            try {
                // createTempFile adds a unique part between "ScreenRecording" and ".mp4"; an
                // IOException is reported and null returned.
                videoFile = File.createTempFile("ScreenRecording", ".mp4", parentFile);
            } catch (IOException e) {
                handleError(e);
            }
            return videoFile;
        } else {
            Log.e(TAG, "Failed to create Movies directory");
        }
        return null;
    }

    private void initRecorder() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return; //MediaRecorder.setOutputFile(File) increase api from 21 to 26

        // An existing recorder is kept as it is, with its file, and configuration is skipped.
        if (mMediaRecorder != null) {
            return;
        }
        mCurrentVideoFile = getVideoFile();
        if (mCurrentVideoFile == null) {
            return;
        }
        mMediaRecorder = new MediaRecorder();

        // The MediaRecorder state machine needs sources set before the output format, encoders and
        // size after it, and the output file before prepare. Audio source and encoder share the
        // same permission check, so both are set or neither.
        if (PermissionHelper.isAudioRecordingPermissionAllowed())
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        if (PermissionHelper.isAudioRecordingPermissionAllowed())
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mMediaRecorder.setVideoSize(getScreenWidth(), getScreenHeight());
        mMediaRecorder.setVideoFrameRate(30);

        // Always true here because of the early return below API 26, so the File overload is used.
        if (isUsingForeground()) {
            mMediaRecorder.setOutputFile(mCurrentVideoFile);
        } else {
            mMediaRecorder.setOutputFile(mCurrentVideoFile.getAbsolutePath());
        }
        // 5 * 1024 * 1000 = 5,120,000 bits per second, at 30 frames per second.
        mMediaRecorder.setVideoEncodingBitRate(5 * 1024 * 1000);
        if (prepareRecorder()) {
            isInitialized = true;
        }
    }

    private void handleError(Exception e) {
        // getLocalizedMessage can be null, which is then sent as the message.
        handleError(e.getLocalizedMessage());
    }

    private void handleError(String message){
        // Every error is sent as "OnScreenRecordingError" to the same receiver object.
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME,
                "OnScreenRecordingError", message);
    }
}
