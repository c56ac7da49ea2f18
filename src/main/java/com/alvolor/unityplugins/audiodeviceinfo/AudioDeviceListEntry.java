/*
 * Holds a plain snapshot of one audio device's id, type, product name and direction, built from an
 * AudioDeviceInfo and read back through getters.
 */
package com.alvolor.unityplugins.audiodeviceinfo;

import android.media.AudioDeviceInfo;

public class AudioDeviceListEntry {
    private int mId;
    private int mType;
    private String mName;

    private boolean mIsInput;
    private boolean mIsOutput;

    /**
     * This constructor leaves both direction flags false.
     */
    public AudioDeviceListEntry(int id, int type, String name){
        this.mId = id;
        this.mType = type;
        this.mName = name;
    }

    public AudioDeviceListEntry(AudioDeviceInfo audioDeviceInfo){
        this.mId = audioDeviceInfo.getId();
        this.mType = audioDeviceInfo.getType();
        this.mName = audioDeviceInfo.getProductName().toString();

        // isSource marks the entry as an input device, and isSink as an output device.
        this.mIsInput = audioDeviceInfo.isSource();
        this.mIsOutput = audioDeviceInfo.isSink();
    }

    public int getId(){
        return mId;
    }
    public int getType(){
        return mType;
    }
    public String getName(){
        return mName;
    }
    public boolean isInput(){
        return mIsInput;
    }
    public boolean isOutput(){
        return mIsOutput;
    }

    /**
     * Returns the product name, so printed lists show device names.
     */
    public String toString(){
        return getName();
    }

}
