/*
 * Keeps one shared controller that starts, binds and drives ScreenRecordingService, and routes the
 * screen-capture prompt result and runtime permission results from the host activity. initialize
 * must be given an Activity before anything else, since the connection callback casts the context
 * to launch the capture prompt. startRecording tears down any bound service, then starts and binds
 * a new one. Once connected, an existing projection is reused; otherwise the prompt is shown and
 * its result must be forwarded to onActivityResult. The mBound flag and the service reference,
 * both set by the connection, gate every later control call.
 */
package com.alvolor.hcframework.screenrecording;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.alvolor.hcframework.utils.PermissionHelper;
import com.alvolor.hcframework.utils.Utilities;

public class ScreenRecordingHandler {
    private static final String BASE = "com.alvolor.hcframework.screenrecording.ScreenRecordingHandler";
    private static final int PERMISSION_CODE = 1;
    private static final String TAG = "HCFramework";
    private static final String UNITY_RECEIVER_OBJECT_NAME = "HCFrameworkReceiver";
    private boolean mBound = false;
    private Context mContext = null;
    private ScreenRecordingService screenRecordingService;
    private static volatile ScreenRecordingHandler instance = null;
    /**
     * Throws once an instance exists, so only getInstance's first call can create the object.
     */
    private ScreenRecordingHandler(){
        //enforce single ton
        if(instance != null){
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    /**
     * Double-checked locking on the class; the volatile field makes a fully built instance visible
     * to other threads before they skip the lock.
     */
    public static ScreenRecordingHandler getInstance(){
        if(instance == null){
            //double-locking to make thread-safe
            synchronized (ScreenRecordingHandler.class){
                if(instance == null){
                    instance = new ScreenRecordingHandler();
                }
            }
        }
        return instance;
    }

    //this must return getInstance() to ensure the class is a single-ton class
    protected ScreenRecordingHandler readResolve(){
        return getInstance();
    }

    public void initialize(Context context){
        this.mContext = context;
    }

    /**
     * The host activity must forward its results here. Only the capture prompt's request code is
     * handled. A denial reports false and ends the service, while a grant is passed on so the
     * service can build its projection.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;

        if (requestCode != PERMISSION_CODE) return;

        if (resultCode != Activity.RESULT_OK) {
            Log.e(TAG, "Screen Cast Permission Denied");
            sendRecordingPermissionUnityMessage(false);
            endRecordingService();
            return;
        }
        // If the connection dropped before the prompt returned, a grant is neither reported nor
        // forwarded.
        if(mBound) {
            sendRecordingPermissionUnityMessage(true);
            screenRecordingService.onActivityResult(resultCode, data);
        }
    }

    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // An empty grantResults array, as from a cancelled request, counts as denied; only the
        // first entry is checked.
        boolean permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if(requestCode == PermissionHelper.REQUEST_AUDIO_RECORD) {
            PermissionHelper.audioRecordingPermissionGranted(permissionGranted);
        }
        else if(requestCode == PermissionHelper.REQUEST_WRITE_STORAGE) {
            PermissionHelper.storagePermissionGranted(permissionGranted);
        }
    }

    /**
     * Returns silently when initialize was never called. From API 26 startForegroundService
     * requires the service to call startForeground promptly, which its onCreate does.
     */
    private void bindToScreenRecordingServiceAndStartRecording(){
        if (mContext == null) {
            return;
        }

        Intent intent = new Intent(mContext, ScreenRecordingService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mContext.startForegroundService(intent);
        } else {
            mContext.startService(intent);
        }
        mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE); //Binding to the service!
    }

    /**
     * Works only with a service in this process, since the binder is cast straight to the local
     * ScreenRecorderBinder.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ScreenRecordingService.ScreenRecorderBinder binder = (ScreenRecordingService.ScreenRecorderBinder) service;
            screenRecordingService = binder.getService(); //Get instance of the service
            mBound = true;

            // A projection still held from an earlier session skips the prompt; after
            // stopRecording it is cleared, so the next start prompts again.
            if(screenRecordingService.getMediaProjection() != null) {
                screenRecordingService.shareScreen();
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ((Activity) mContext).startActivityForResult( // call onActivityResult()
                        screenRecordingService.getProjectionManager().createScreenCaptureIntent(),
                        PERMISSION_CODE);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            screenRecordingService = null;
            mBound = false;
        }
    };

    public void onDestroy(){
        endRecordingService();
    }

    /**
     * Any bound service is ended first, so each start goes through a new bind and connection
     * callback.
     */
    public void startRecording(){
        if (!canStartRecording()){
            return;
        }
        //end old recording service if needed
        endRecordingService();
        bindToScreenRecordingServiceAndStartRecording();
    }

    public void stopRecording(){
        if (!canUseRecording()){
            return;
        }
        // Passing true makes the service report the recorded file path if the file exists.
        screenRecordingService.stopRecording(true);
    }

    public void resumeRecording(){
        if (!canUseRecording()){
            return;
        }
        screenRecordingService.resumeScreenRecording();
    }

    public void pauseRecording(){
        if (!canUseRecording()){
            return;
        }
        screenRecordingService.pauseScreenRecording();
    }

    public void saveRecording(String fileName){
        if (!canUseRecording()){
            return;
        }
        // The service saves on its own thread, so the unbind and stop below run without waiting
        // for the rename to finish.
        screenRecordingService.saveCurrentVideoFile(mContext,fileName);
        endRecordingService();
    }

    public void deleteCurrentVideo(){
        if (!canUseRecording()){
            return;
        }
        screenRecordingService.deleteCurrentVideoFile();
        endRecordingService();
    }

    /**
     * Needs API 26, a context and a live binding; every control method returns early when this is
     * false.
     */
    public boolean canUseRecording(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }

        return mContext != null && mBound;
    }

    /**
     * Unlike canUseRecording, no binding is needed, since starting creates one.
     */
    public boolean canStartRecording(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }

        return mContext != null;
    }

    public static boolean isDeviceCapableOfVideoRecording(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public boolean isRecording(){
        if (canUseRecording()){
            return screenRecordingService.isRecording();
        }
        return false;
    }

    /**
     * Does nothing unless bound, so repeated calls are harmless. mBound is cleared here because
     * unbinding does not trigger onServiceDisconnected.
     */
    private void endRecordingService(){
        if(mBound){
            screenRecordingService.endService();
            mContext.unbindService(connection);
            mBound = false;
        }
    }

    /**
     * The flag is sent as the string "true" or "false" to the receiver object.
     */
    private void sendRecordingPermissionUnityMessage(boolean permissionEnabled) {
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME,
                "OnScreenStartRecordingPromptEnabled", permissionEnabled ? "true" : "false");
    }
}
