/*
 * Reads the device's Settings.Secure.ANDROID_ID string through the given context's content
 * resolver and returns it.
 */
package com.alvolor.pianodreams.idgetter;

import android.content.Context;
import android.provider.Settings;

public class AndroidIDGetter {
    public static String getAndroidID(Context context){
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

}
