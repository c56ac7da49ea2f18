/*
 * Checks that the audio-device plugin reports what the platform's AudioManager lists.
 * Robolectric's AudioManager shadow is loaded with one wired-headset input and one
 * wired-headphones output, and the plugin is initialised with the application context. Its all,
 * input and output queries must then return entries whose id, type, name and direction match those
 * devices.
 */
package com.alvolor.unityplugins.audiodeviceinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioPort;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioDeviceInfoUnityInterfaceTest {
    // The builder sets only the type (output types only); a device also has an id, name and direction.
    private static AudioDeviceInfo device(int type, int id, String name, int role) {
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        // Reflection into the framework's private port fields ties this helper to the field names
        // of the Android SDK that Robolectric runs. The role decides direction: ROLE_SOURCE reads
        // back as input and ROLE_SINK as output.
        Object port = ReflectionHelpers.getField(device, "mPort");
        ReflectionHelpers.setField(port, "mName", name);
        ReflectionHelpers.setField(port, "mRole", role);
        // The id is stored on the port's handle, not on the port itself, and the entry's getId
        // returns it, giving the 7 and 9 asserted below.
        ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", id);
        return device;
    }

    @Test
    public void listsTheDevicesThatAudioManagerReports() {
        Context context = RuntimeEnvironment.getApplication();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audioManager).setInputDevices(Collections.singletonList(
                device(AudioDeviceInfo.TYPE_WIRED_HEADSET, 7, "Headset", AudioPort.ROLE_SOURCE)));
        shadowOf(audioManager).setOutputDevices(Collections.singletonList(
                device(AudioDeviceInfo.TYPE_WIRED_HEADPHONES, 9, "Headphones", AudioPort.ROLE_SINK)));

        // init must run before any query; getAllDevices covers both lists, so 1 input plus 1
        // output gives the 2 asserted next.
        AudioDeviceInfoUnityInterface.init(context);
        assertEquals(2, AudioDeviceInfoUnityInterface.getAllDevices().size());
        List<AudioDeviceListEntry> inputs = AudioDeviceInfoUnityInterface.getAllInputDevices();
        assertEquals(1, inputs.size());
        AudioDeviceListEntry mic = inputs.get(0);
        assertEquals(7, mic.getId());
        assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADSET, mic.getType());
        assertEquals("Headset", mic.getName());
        assertTrue(mic.isInput());
        assertFalse(mic.isOutput());
        List<AudioDeviceListEntry> outputs = AudioDeviceInfoUnityInterface.getAllOutputDevices();
        assertEquals(1, outputs.size());
        assertEquals(9, outputs.get(0).getId());
        assertEquals("Headphones", outputs.get(0).getName());
        assertTrue(outputs.get(0).isOutput());
        assertFalse(outputs.get(0).isInput());
    }
}
