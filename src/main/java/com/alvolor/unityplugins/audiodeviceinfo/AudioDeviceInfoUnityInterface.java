/*
 * Lets Unity list the device's audio endpoints. init stores the context and looks up the
 * PackageManager and AudioManager. Each public getter asks AudioManager for devices by one flag
 * (all, inputs or outputs) and wraps every returned AudioDeviceInfo in an AudioDeviceListEntry.
 * All state is static, so init must run before any getter; until then mAudioManager is null.
 */
package com.alvolor.unityplugins.audiodeviceinfo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AudioDeviceInfoUnityInterface {

    private static final String TAG = "AudioDeviceInfoUnityInterface";

    private static Context mContext;
    private static AudioManager mAudioManager;
    private static PackageManager mPackageManager;

    public static void init(Context context){
        Log.d(TAG, "init!" );
        mContext = context;
        mPackageManager = mContext.getPackageManager();

        // The feature check only writes a log line, and the AudioManager is fetched either way.
        if (!mPackageManager.hasSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT)) {
            Log.d(TAG, "the android device does not support FEATURE_AUDIO_OUTPUT. AudioManager cannot be trusted! :( " );
        }else{
            Log.d(TAG, "the android device does support FEATURE_AUDIO_OUTPUT. AudioManager can be trusted! :) " );
        }

        mAudioManager = (AudioManager)mContext.getSystemService(mContext.AUDIO_SERVICE);
    }

    public static List<AudioDeviceListEntry> getAllDevices(){
        List<AudioDeviceListEntry> list = createListFrom(getDevices(AudioManager.GET_DEVICES_ALL));
        Log.d(TAG, "===getAllDevices: num=" + list.size() + "!" );
        return list;
    }

    public static List<AudioDeviceListEntry> getAllInputDevices(){
        List<AudioDeviceListEntry> list = createListFrom(getDevices(AudioManager.GET_DEVICES_INPUTS));
        Log.d(TAG, "===getInputDevices: num=" + list.size() + "!" );
        return list;
    }

    public static List<AudioDeviceListEntry> getAllOutputDevices(){
        Log.d(TAG, "getOutputDevices!" );
        List<AudioDeviceListEntry> list = createListFrom(getDevices(AudioManager.GET_DEVICES_OUTPUTS));
        Log.d(TAG, "===getOutputDevices: num=" + list.size() + "!" );
        return list;
    }

    /**
     * Passes the flag straight to AudioManager.getDevices. GET_DEVICES_ALL covers both inputs and
     * outputs.
     */
    private static AudioDeviceInfo[] getDevices(int GET_DEVICES_FLAGS){
        AudioDeviceInfo[] audioDevices = mAudioManager.getDevices(GET_DEVICES_FLAGS);
        Log.d(TAG, "===getDevices: " + audioDevices.toString() + "!" );
        return audioDevices;
    }

    /**
     * Keeps AudioManager's order and returns a fresh ArrayList each time, so callers may change
     * it. An empty array gives an empty list.
     */
    private static List<AudioDeviceListEntry> createListFrom(AudioDeviceInfo[] audioDevices){
        Log.d(TAG, "===createListFrom: " + audioDevices.toString() + "!" );
        List<AudioDeviceListEntry> list = new ArrayList<AudioDeviceListEntry>();
        if(audioDevices == null){
            return list;
        }

        for( AudioDeviceInfo audioDeviceInfo: audioDevices){
            list.add(new AudioDeviceListEntry(audioDeviceInfo));
        }
        return list;
    }

}
