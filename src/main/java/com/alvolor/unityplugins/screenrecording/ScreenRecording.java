/*
 * Bound Android service that records the screen into an MP4 file by feeding a MediaProjection's
 * virtual display into a MediaRecorder input surface, and reports results and errors to the Unity
 * object ScreenRecorder through UnitySendMessage. On Android O and later, onCreate posts the
 * foreground notification and measures the display. A client bound through ScreenRecorderBinder
 * then passes the capture-permission result to onActivityResult, which on the main looper prepares
 * the recorder, gets its surface, creates the projection and virtual display, and starts
 * recording. The flags isInitialized and isRecording gate pause, resume and stop. The finished
 * temp file is then renamed by saveCurrentVideoFile or removed by deleteCurrentVideoFile, and each
 * of these can stop the service.
 */
package com.alvolor.unityplugins.screenrecording;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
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

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.alvolor.unity.CustomUnityPlayerActivity;
import com.alvolor.unityplugins.utils.PermissionHelper;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ScreenRecording extends Service {
    /**
     * createNotificationChannel and the notification builder share this id, so the notification is
     * posted to the channel that was created.
     */
    public static final String CHANNEL_ID = "ScreenRecordingServiceChannel";
    private static final String TAG = "ScreenRecording";
    private static final String VIDEO_FOLDER_NAME = "Movies";
    /**
     * onBind returns this same binder for every bind, and its getService gives clients direct
     * access to this instance.
     */
    private final IBinder binder = new ScreenRecorderBinder();
    /**
     * Fallback capture size used until onCreate measures the display, below API 17, and after the
     * codec rejects the measured size.
     */
    private final int DEFAULT_SCREEN_WIDTH = 1280;
    private final int DEFAULT_SCREEN_HEIGHT = 720;
    private int mScreenDensity;

    /**
     * True only after MediaRecorder.start succeeds, and cleared first thing in stopMediaRecorder.
     */
    private boolean isRecording;
    /**
     * True only after prepare succeeds; cleared by resetRecorder and stopMediaRecorder, so the
     * next initializeRecording builds a new recorder.
     */
    private boolean isInitialized = false;

    private MediaProjectionManager mProjectionManager;
    private MediaProjection mMediaProjection;
    private VirtualDisplay mVirtualDisplay;
    private MediaProjectionCallback mMediaProjectionCallback;
    private MediaRecorder mMediaRecorder;
    private Surface mSurface;

    /**
     * Temp file the current recorder writes to. initRecorder creates it, resetRecorder or
     * deleteCurrentVideoFile delete it, and saveCurrentVideoFile renames it.
     */
    private File mCurrentVideoFile;
    private int mScreenWidth = DEFAULT_SCREEN_WIDTH;
    private int mScreenHeight = DEFAULT_SCREEN_HEIGHT;

    /**
     * Set when getSurface throws IllegalStateException and never cleared, so the retry in
     * initializeRecording happens at most once per service instance, and later sizes stay at
     * 1280x720.
     */
    private boolean surfaceFromCodecFailed;

    @Override
    public void onCreate() {
        super.onCreate();
        // Below Android O this returns before anything is set up, and mProjectionManager stays
        // null; initializeRecording and initRecorder also return below O, so no recording starts
        // there.
        if (!isUsingForeground())
            return;
        createNotificationChannel();
        // The foreground notification goes up first, so the service runs in the foreground from
        // creation on.
        updateForegroundNotification("Recording Started");

        mProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        mMediaProjectionCallback = new MediaProjectionCallback();

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        setScreenDensity(displayMetrics.densityDpi);

        // Size comes from getRealSize, which includes system bars, so the capture covers the whole
        // physical screen in its current orientation; density comes from the metrics above.
        Point point= new Point();
        windowManager.getDefaultDisplay().getRealSize(point);
        setScreenDimensions(point.x, point.y);
    }

    @Override
    public void onDestroy() {
        // Stops without reporting a file to Unity; stopRecording returns at once when nothing is
        // recording.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;
        stopRecording(false);
        endService();
        super.onDestroy();
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        switch (level) {
            case TRIM_MEMORY_RUNNING_LOW:
                //Device is running low on memory.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    return;
                stopRecording(true);
                endService();
                break;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * After a codec failure, or below API 17, this returns 1280 whatever was measured; otherwise
     * it returns the width measured in onCreate.
     */
    private int getScreenWidth() {
        return surfaceFromCodecFailed || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ? DEFAULT_SCREEN_WIDTH : mScreenWidth;
    }

    /**
     * Same rule as getScreenWidth with 720 as the fallback; the two switch together, so
     * setVideoSize and createVirtualDisplay get a matching pair.
     */
    private int getScreenHeight() {
        return surfaceFromCodecFailed || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ? DEFAULT_SCREEN_HEIGHT : mScreenHeight;
    }

    private void setScreenDensity(int screenDensity) {
        mScreenDensity = screenDensity;
    }

    private void setScreenDimensions(int screenWidth, int screenHeight) {
        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;
    }

    /**
     * Calling startForeground again with the same id 10 replaces the visible notification text
     * instead of adding a second notification; tapping it opens CustomUnityPlayerActivity.
     */
    private void updateForegroundNotification(String contentText) {
        if (!isUsingForeground())
            return;
        Intent notificationIntent = new Intent(this, CustomUnityPlayerActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Piano Dream Recording")
                .setContentText(contentText)
                .setContentIntent(pendingIntent)
                .build();

        startForeground(10, notification);
    }

    /**
     * Creating a channel that already exists leaves it unchanged, so each onCreate can call this
     * again.
     */
    private void createNotificationChannel() {
        if (!isUsingForeground())
            return;
        NotificationChannel serviceChannel = new NotificationChannel(
                CHANNEL_ID,
                "Foreground Service Channel",
                NotificationManager.IMPORTANCE_DEFAULT
        );
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(serviceChannel);
    }

    private boolean isUsingForeground() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void onActivityResult(final int resultCode, final Intent data) {
        initializeRecording(resultCode, data);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void shareScreen() {
        if (mMediaProjection == null)
            return;
        initializeRecording(0, null);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void initializeRecording(final int resultCode, final Intent data) {
        new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (!isUsingForeground())
                    return;
                if (!isInitialized)
                    initRecorder();
                // A null recorder here means getVideoFile gave no file.
                if (mMediaRecorder == null)
                    return;
                try {
                    // getSurface throws IllegalStateException when the recorder is not prepared.
                    // The first time, the recorder and its temp file are discarded and setup is
                    // reposted at 1280x720. On a second failure the error is reported and
                    // execution falls through with mSurface as it was.
                    mSurface = mMediaRecorder.getSurface();
                } catch (IllegalStateException exception) {
                    handleError(exception);
                    if (!surfaceFromCodecFailed) {
                        // Retry once with the default video size
                        surfaceFromCodecFailed = true;
                        resetRecorder();
                        initializeRecording(resultCode, data);
                        return;
                    }
                } catch (Exception exception) {
                    // Any other exception from getSurface ends setup without telling Unity.
                    return;
                }
                if (data != null) {
                    try {
                        // The stop callback is registered with a null handler, so it runs on the
                        // calling thread's looper, which is the main looper here.
                        mMediaProjection = mProjectionManager.getMediaProjection(resultCode, data);
                        mMediaProjection.registerCallback(mMediaProjectionCallback, null);
                    } catch (Exception exception) {
                        handleError(exception);
                        return;
                    }
                }
                // Without data this reuses the existing mMediaProjection, which shareScreen
                // checked.
                mVirtualDisplay = createVirtualDisplay();
                // A null display means the recorder or surface is missing, so the recorder is
                // never started.
                if (mVirtualDisplay == null)
                    return;
                try {
                    mMediaRecorder.start();
                } catch (IllegalStateException exception) {
                    // A failed start discards the recorder and its temp file, so the next attempt
                    // begins with a fresh initRecorder.
                    handleError(exception);
                    resetRecorder();
                    return;
                } catch (Exception exception) {
                    handleError(exception);
                    resetRecorder();
                    return;
                }
                isRecording = true;
                // The notification text is refreshed only on the shareScreen path, where data is
                // null.
                if (data == null)
                    updateForegroundNotification("Recording Started");
            }
        }.obtainMessage().sendToTarget();
    }

    /**
     * Null below Android O, since onCreate returns before assigning it.
     */
    public MediaProjectionManager getProjectionManager() {
        return mProjectionManager;
    }

    /**
     * Null until setup with permission data succeeds, and again after stopMediaProjection or the
     * projection's onStop.
     */
    public MediaProjection getMediaProjection() {
        return mMediaProjection;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void stopRecording(boolean saveVideo) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            return;
        if (!isRecording)
            return;
        stopMediaRecorder();
        stopScreenSharing();
        stopMediaProjection();
        updateForegroundNotification("Recording Stopped");
        if (saveVideo && mCurrentVideoFile != null && mCurrentVideoFile.exists()) {
            UnityPlayer.UnitySendMessage("ScreenRecorder", "OnRecordedVideoAvailable", mCurrentVideoFile.getAbsolutePath());
        }
    }

    public boolean isRecording() {
        return isRecording;
    }

    /**
     * Releases the recorder and nulls it so initRecorder creates a new one, then deletes its temp
     * file and ignores delete errors; mCurrentVideoFile keeps pointing at the deleted file until
     * initRecorder replaces it.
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
            } catch (Exception exception) {}
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void stopMediaRecorder() {
        if (!isRecording)
            return;
        isRecording = false;
        isInitialized = false;
        if (mMediaRecorder != null) {
            try {
                mMediaRecorder.stop();
            } catch (RuntimeException exception) {
                handleError(exception);
                deleteCurrentVideoFile();
            } catch (Exception exception) {}
            mMediaRecorder.reset();
        }
    }

    /**
     * Releases the virtual display, then the recorder, and nulls both; the null checks let
     * repeated calls pass without effect.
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

    @RequiresApi(api = Build.VERSION_CODES.N)
    public void pauseScreenRecording() {
        if (!isInitialized || !isRecording)
            return;
        if (mMediaRecorder == null) {
            return;
        }
        try {
            mMediaRecorder.pause();
        } catch (IllegalStateException exception) {
            handleError(exception);
            stopRecording(false);
            deleteCurrentVideoFile();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    public void resumeScreenRecording() {
        if (!isInitialized || !isRecording)
            return;
        if (mMediaRecorder == null) {
            return;
        }
        try {
            mMediaRecorder.resume();
        } catch (IllegalStateException exception) {
            handleError(exception);
            stopRecording(false);
            deleteCurrentVideoFile();
        }
    }

    /**
     * The work runs on a new thread, so this returns before the move is done and Unity learns the
     * result only by message. ".mp4" is appended, and a counter is added while the name is taken:
     * with clip.mp4 and clip(1).mp4 present, fileName "clip" gives clip(2).mp4. renameTo moves the
     * file within the directory from getVideoFileDirectoryLocation, where getVideoFile created it.
     */
    public void saveCurrentVideoFile(final Context context, final String fileName){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if(mCurrentVideoFile == null)
                    return;
                if(!mCurrentVideoFile.exists())
                    return;
                try{
                    String location = getVideoFileDirectoryLocation();
                    if(location == null)
                        return;

                    File destFile = new File (location + File.separator + fileName + ".mp4");
                    int i = 1;
                    while (destFile.exists())
                    {
                        destFile = new File (location+ File.separator + fileName + "(" + i + ").mp4");
                        i++;
                    }
                    boolean renameSuccess = mCurrentVideoFile.renameTo(destFile);

                    // Unity receives the saved file's path; a failed rename keeps the recording.
                    if (!renameSuccess)
                        handleError("Failed to save file: " + fileName);
                    else {
                        UnityPlayer.UnitySendMessage("ScreenRecorder", "OnRecordedVideoRenamed", destFile.getAbsolutePath());
                        endService();
                    }
                } catch(SecurityException exception){
                    handleError(exception);
                    exception.printStackTrace();
                } catch(NullPointerException exception){
                    handleError(exception);
                }
            }
        });
        thread.start();
    }

    /**
     * Only an existing file is deleted, and only then is stopSelf called; with no file the service
     * keeps running.
     */
    public void deleteCurrentVideoFile() {
        if (mCurrentVideoFile == null)
            return;
        if (!mCurrentVideoFile.exists())
            return;
        mCurrentVideoFile.delete();
        stopSelf();
    }

    /**
     * Removes the foreground notification on Android O and later, where it was posted, before
     * calling stopSelf.
     */
    public void endService() {
        if(isUsingForeground())
            stopForeground(true);
        stopSelf();
    }

    @RequiresApi(api = Build.VERSION_CODES.ECLAIR)
    public boolean addVideoToGallery(File inputFile, String fileName) {
        ContentValues values = new ContentValues(3);
        long timestamp = System.currentTimeMillis() / 1000;

        values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DATE_ADDED, timestamp);
        values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Video.Media.DATE_MODIFIED, timestamp);

        values.put(MediaStore.Video.Media.DATA, inputFile.getAbsolutePath());
        try {
            Uri uri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    values);
            if (uri == null) {
                throw new IOException("Failed to create new MediaStore record.");
            }
            // try-with-resources closes both streams even when the copy throws.
            try (InputStream fis=new FileInputStream(inputFile);
                 OutputStream fos= getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[4096];
                int length;
                while ((length =( fis.read(buffer))) != -1) {
                    fos.write(buffer, 0, length);
                }
                fos.flush();
            }

        } catch (Exception exception) {
            Log.e(TAG, "exception while writing video: ", exception);
            return false;
        }
        return true;
    }

    /**
     * True on Android 10 and later, where getVideoFileDirectoryLocation skips the mount check.
     */
    private boolean shouldSaveToMediaStore() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private VirtualDisplay createVirtualDisplay() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return null;
        if (mMediaRecorder == null)
            return null;
        if (mSurface == null)
            return null;
        return mMediaProjection.createVirtualDisplay("MainActivity", getScreenWidth(), getScreenHeight(), mScreenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mSurface, null, null);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void stopMediaProjection() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mMediaProjection != null) {
                mMediaProjection.unregisterCallback(mMediaProjectionCallback);
                mMediaProjection.stop();
                mMediaProjection = null;
            }
        }
    }

    /**
     * Returns false when prepare fails: an IllegalStateException is reported to Unity, while an
     * IOException fails without a message.
     */
    private boolean prepareRecorder() {
        boolean success = true;
        try {
            mMediaRecorder.prepare();
        } catch (IllegalStateException exception) {
            handleError(exception);
            success = false;
        } catch (IOException exception) {
            success = false;
        }
        return success;
    }



    /**
     * Builds the Movies folder path under the current Unity activity's external files directory.
     * Below Android 10 it also needs external storage mounted, and otherwise reports an error and
     * returns null.
     */
    public String getVideoFileDirectoryLocation() {
        String dir = UnityPlayer.currentActivity.getExternalFilesDir("").getAbsolutePath() + File.separator + VIDEO_FOLDER_NAME;
        if (!shouldSaveToMediaStore() && !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Log.e(TAG, "Failed to get External Storage");
            handleError("Failed to access external storage");
            return null;
        }
        return dir;
    }

    /**
     * mkdir creates one level, inside the directory that getExternalFilesDir creates.
     * createTempFile then adds a file with a unique name that starts with pd_vid_ and ends with
     * .mp4. Returns null if the directory is unavailable or cannot be made, or if createTempFile
     * fails.
     */
    public File getVideoFile() {
        String directoryLocation = getVideoFileDirectoryLocation();
        if (directoryLocation == null)
            return null;
        final File folder = new File(directoryLocation);
        boolean success = true;
        if (!folder.exists()) {
            success = folder.mkdir();
        }
        if (success) {
            File file = null;
            try {
                file = File.createTempFile("pd_vid_", ".mp4", folder);
            } catch (IOException exception) {
                handleError(exception);
            }
            return file;
        } else {
            Log.e(TAG, "Failed to create Piano Dream directory");
        }
        return null;
    }

    /**
     * Sets the recorder up in the order MediaRecorder requires: sources, then output format, then
     * encoders, size, frame rate, output file and bit rate, and last prepare. The mic source and
     * audio encoder depend on the same permission check, so both are set or neither is, and
     * without permission the video has no audio track.
     */
    private void initRecorder() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
        // An existing recorder is reused as-is, with its file; only a newly created one is
        // configured and prepared.
        if (mMediaRecorder != null) {
        } else {
            // Each new recorder gets a new temp file; if none can be made, no recorder is created
            // and initializeRecording returns.
            mCurrentVideoFile = getVideoFile();
            if (mCurrentVideoFile == null)
                return;
            mMediaRecorder = new MediaRecorder();
            if(PermissionHelper.isAudioRecordingPermissionAllowed())
                mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            if(PermissionHelper.isAudioRecordingPermissionAllowed())
                mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

            // After a surface failure this is 1280x720; createVirtualDisplay uses the same pair.
            mMediaRecorder.setVideoSize(getScreenWidth(), getScreenHeight());

            mMediaRecorder.setVideoFrameRate(30);

            // initRecorder returns below Android O, so the File overload added in API 26 is the
            // branch that runs.
            if(isUsingForeground())
                mMediaRecorder.setOutputFile(mCurrentVideoFile);
             else
                mMediaRecorder.setOutputFile(mCurrentVideoFile.getAbsolutePath());

            // 512 * 10000 = 5,120,000 bits per second, about 5.1 Mbps.
            mMediaRecorder.setVideoEncodingBitRate(512 * 10000);
            if (prepareRecorder())
                isInitialized = true;
        }
    }

    /**
     * Sends the exception's localized message, which can be null, to Unity as OnRecordingError.
     */
    private void handleError(Exception exception) {
        handleError(exception.getLocalizedMessage());
    }

    private void handleError(String error) {
        UnityPlayer.UnitySendMessage("ScreenRecorder","OnRecordingError", error);
    }

    /**
     * Runs when the projection stops other than through stopMediaProjection, which unregisters it
     * first. It stops the recorder if it is recording and releases display and recorder. It nulls
     * mMediaProjection before calling stopMediaProjection, so that call finds null and does not
     * stop the projection again. No file is reported to Unity here.
     */
    private class MediaProjectionCallback extends MediaProjection.Callback {
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void onStop() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                return;
            if (isRecording) {
                stopMediaRecorder();
                Log.v(TAG, "Recording Stopped");
            }
            mMediaProjection = null;
            stopScreenSharing();
            stopMediaProjection();
            Log.i(TAG, "MediaProjection Stopped");
        }
    }

    /**
     * getService is package-private, so only classes in this package can reach the instance
     * through the binder.
     */
    public class ScreenRecorderBinder extends Binder {
        ScreenRecording getService() {
            return ScreenRecording.this;
        }
    }

}
