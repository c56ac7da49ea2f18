/*
 * Keeps one process-wide controller that starts, binds to and drives the ScreenRecording service
 * on behalf of Unity. initialize must supply a Context first. startRecording then ends any earlier
 * binding, starts the service and binds to it. Once connected, the connection callback either asks
 * the user for screen-capture consent through the Activity or, if the service already holds a
 * MediaProjection, has it share the screen at once. The consent result returns through
 * onActivityResult, which tells Unity the outcome and hands the grant to the service. The other
 * control calls are gated on the bound flag, which the connection callbacks set and
 * endRecordingService clears.
 */
package com.alvolor.unityplugins.screenrecording;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class ScreenRecordingHandler {
    private static final String BASE = "com.alvolor.unityplugins.screenrecording.ScreenRecordingHandler";
    private static final String TAG = "ScreenRecordingHandler";

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed object
     * to other threads.
     */
    private static volatile ScreenRecordingHandler INSTANCE;
    /**
     * Request code for the screen-capture consent activity; onActivityResult logs and ignores
     * results carrying any other code.
     */
    private static final int PERMISSION_CODE = 1;

    /**
     * Assigned in onServiceConnected and only used while mBound is true.
     */
    private ScreenRecording screenRecordingService;
    /**
     * True from onServiceConnected until onServiceDisconnected or endRecordingService; every call
     * on screenRecordingService is guarded by it.
     */
    private boolean mBound = false;
    /**
     * Must be an Activity whenever the consent prompt is needed, because onServiceConnected casts
     * it to launch the capture intent.
     */
    private Context mContext;

    private ScreenRecordingHandler() {
        // Rejects a second construction, for example through reflection, once the singleton
        // exists.
        if (INSTANCE != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    public static ScreenRecordingHandler getInstance(){
        if (INSTANCE == null){
            synchronized (ScreenRecordingHandler.class){
                if (INSTANCE == null){
                    INSTANCE = new ScreenRecordingHandler();
                }
            }
        }
        return INSTANCE;
    }

    protected ScreenRecordingHandler readResolve(){
        return getInstance();
    }

    /**
     * Without a Context, canStartRecording and canUseRecording both return false, so every
     * recording call becomes a no-op.
     */
    public void initialize(Context context){
        mContext = context;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        if (requestCode != PERMISSION_CODE) {
            Log.e(TAG , "Unknown request code: " + requestCode);
            return;
        }

        // A refusal reports false to Unity, then ends and unbinds the service that startRecording
        // launched, so the next start begins from scratch.
        if(resultCode != Activity.RESULT_OK) {
            Log.e(TAG, "Screen Cast Permission Denied");
            sendRecordingPermissionUnityMessage(false);
            endRecordingService();
            return;
        }

        // The grant is forwarded only while bound; if the service has disconnected in the
        // meantime, the result is dropped and Unity is sent nothing.
        if (mBound) {
            sendRecordingPermissionUnityMessage(true);
            screenRecordingService.onActivityResult(resultCode, data);
            return;
        }
    }

    private void bindToScreenRecordingServiceAndStartRecording(){
        if (mContext == null) {
            return;
        }

        Intent intent = new Intent(mContext, ScreenRecording.class);
        // The service is started as well as bound, so it is not tied to the binding alone; on O
        // and above it must be started as a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mContext.startForegroundService(intent);
        } else {
            mContext.startService(intent);
        }
        // Binding completes asynchronously, so recording actually begins later in
        // onServiceConnected.
        mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public void onDestroy(){
        endRecordingService();
    }

    public void startRecording() {
        if (!canStartRecording()) {
            return;
        }

        // Ending any bound session first gives each start a fresh connection and a new check for
        // consent.
        endRecordingService();
        bindToScreenRecordingServiceAndStartRecording();
    }

    public void stopRecording(){
        if (!canUseRecording()){
            return;
        }
        screenRecordingService.stopRecording(true);
    }

    public void resumeRecording(){
        if (!canUseRecording()){
            return;
        }
        screenRecordingService.resumeScreenRecording();
    }

    public void pauseRecording() {
        if (!canUseRecording()){
            return;
        }
        screenRecordingService.pauseScreenRecording();
    }

    public void saveRecording(String fileName) {
        if (!canUseRecording()){
            return;
        }
        // The service is ended right after saving, so the next clip needs another startRecording.
        screenRecordingService.saveCurrentVideoFile(mContext, fileName);
        endRecordingService();
    }

    public void deleteCurrentVideo() {
        if (!canUseRecording()) {
            return;
        }
        screenRecordingService.deleteCurrentVideoFile();
        endRecordingService();
    }

    //MARK: - Getters
    public boolean canUseRecording(){
        // Below API 26 every gated control call returns early.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }
        return mContext != null && mBound;
    }

    public boolean canStartRecording(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }

        // Unlike canUseRecording, no binding is required, since startRecording is what creates it.
        return mContext != null;
    }

    //MARK: - Utils
    public static boolean isDeviceCapableOfVideoRecording(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public boolean isRecording(){
        if (!canUseRecording()){
            return false;
        }
        return screenRecordingService.isRecording();
    }

    //MARK - Private Helpers
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast requires the binder to be the service's local ScreenRecorderBinder, meaning
            // the service runs in this process.
            ScreenRecording.ScreenRecorderBinder binder = (ScreenRecording.ScreenRecorderBinder) service;
            screenRecordingService = binder.getService();
            mBound = true;

            // No MediaProjection yet means consent is needed: mContext is cast to Activity to show
            // the system capture prompt, whose result comes back through onActivityResult with
            // PERMISSION_CODE.
            if (screenRecordingService.getMediaProjection() == null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    return;
                }

                ((Activity)mContext).startActivityForResult(screenRecordingService.getProjectionManager().createScreenCaptureIntent(), PERMISSION_CODE);
            }

            else {
                // A projection is already held, so sharing starts without prompting again.
                screenRecordingService.shareScreen();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The service reference stays set, but clearing mBound makes every gated call return
            // early.
            mBound = false;
        }
    };

    private void endRecordingService(){
        // Does nothing when unbound, so repeated calls, such as a refusal followed by onDestroy,
        // have no further effect.
        if (mBound){
            screenRecordingService.endService();
            // Android does not call onServiceDisconnected for a deliberate unbind, which is why
            // mBound is reset by hand here.
            mContext.unbindService(connection);
            mBound = false;
        }
    }

    private void sendRecordingPermissionUnityMessage(boolean isEnabled) {
        // Sends "true" or "false" to the OnScreenStartRecordingPromptEnabled method of the Unity
        // object named ScreenRecorder.
        UnityPlayer.UnitySendMessage("ScreenRecorder", "OnScreenStartRecordingPromptEnabled", isEnabled ? "true" : "false");
    }
}
