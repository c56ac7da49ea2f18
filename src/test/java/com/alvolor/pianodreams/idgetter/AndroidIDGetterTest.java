/*
 * Stores a value as Settings.Secure.ANDROID_ID in Robolectric's settings and checks that
 * AndroidIDGetter.getAndroidID returns it unchanged for that context.
 */
package com.alvolor.pianodreams.idgetter;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidIDGetterTest {
    @Test
    public void returnsTheDevicesAndroidId() {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        assertEquals("a1b2c3d4e5f60718", AndroidIDGetter.getAndroidID(context));
    }
}
