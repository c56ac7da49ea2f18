/*
 * Static entry points for Unity, each forwarding to the shared ScreenRecordingHandler. Most first
 * run the same availability check the handler repeats internally, so they return silently when
 * recording is unavailable. deleteCurrentVideo, isRecording and onDestroy forward directly and
 * rely on the handler's own guards.
 */
package com.alvolor.unityplugins.screenrecording;

public class ScreenRecordingUnityInterface {
    public static void startRecording() {
        if (!ScreenRecordingHandler.getInstance().canStartRecording()) {
            return;
        }
        ScreenRecordingHandler.getInstance().startRecording();
    }

    public static void stopRecording() {
        if (!ScreenRecordingHandler.getInstance().canUseRecording()){
            return;
        }
        ScreenRecordingHandler.getInstance().stopRecording();
    }

    public static void resumeRecording() {
        if (!ScreenRecordingHandler.getInstance().canUseRecording()){
            return;
        }
        ScreenRecordingHandler.getInstance().resumeRecording();
    }

    public static void pauseRecording() {
        if (!ScreenRecordingHandler.getInstance().canUseRecording()){
            return;
        }
        ScreenRecordingHandler.getInstance().pauseRecording();
    }

    public static void saveRecording(String fileName){
        if (!ScreenRecordingHandler.getInstance().canUseRecording()){
            return;
        }
        ScreenRecordingHandler.getInstance().saveRecording(fileName);
    }

    public static void deleteCurrentVideo() {
        // There is no check here, but the handler's canUseRecording gate still applies.
        ScreenRecordingHandler.getInstance().deleteCurrentVideo();
    }

    //Utils
    public static boolean isDeviceCapableOfRecordingVideo(){
        // Static, so it answers before initialize; true on Android O and above.
        return ScreenRecordingHandler.isDeviceCapableOfVideoRecording();
    }

    public static boolean isRecording(){
        return ScreenRecordingHandler.getInstance().isRecording();
    }

    //Activity Calls
    public static void onDestroy(){
        // Ends and unbinds any bound recording service, and does nothing when none is bound.
        ScreenRecordingHandler.getInstance().onDestroy();
    }
}
