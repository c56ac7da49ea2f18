/*
 * Drives ShakeDetector with synthetic accelerometer events through Robolectric's SensorManager
 * shadow. The first test sets up CustomUnityPlayerActivity as if in a new process. It then checks
 * that a strong reading shows the hcShakePopup fragment with a screenshot, that cancel discards
 * the image, that send starts the chat which uploads it as a .png, and that a paused activity
 * shows no popup. The second test uses the detector alone: start fails with no accelerometer, and
 * a shake fires only when the rise goes beyond 10.
 */
package com.alvolor.helpchatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import app.util.Utilities2;

import com.alvolor.unity.CustomUnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ShakeTest extends ChatTestBase {
    private SensorManager sensors;
    private Sensor accelerometer;

    /** Sends accelerometer readings (total acceleration, in m/s²) and runs what they post. */
    private void readings(float... magnitudes) {
        for (float z : magnitudes) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, z}).build());
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment popup(CustomUnityPlayerActivity unity) {
        return unity.getFragmentManager().findFragmentByTag("hcShakePopup");
    }

    @Test
    public void shakeOnTheUnityActivityOffersToSendTheScreen() throws Exception {
        // the Unity activity of a new process: nothing kept from an earlier one
        ReflectionHelpers.setField(Utilities2.getInstance(), "unityActivity", null);
        // Clearing the stored Unity activity, the detector and the initialised flag makes the init
        // below act as on a first launch.
        ReflectionHelpers.setField(Helpchatter.getInstance(), "shakeDetector", null);
        ReflectionHelpers.setField(Helpchatter.getInstance(), "initialized", false);
        ActivityController<CustomUnityPlayerActivity> controller = Robolectric.buildActivity(CustomUnityPlayerActivity.class).create();
        CustomUnityPlayerActivity unity = controller.get();
        sensors = (SensorManager) unity.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // The accelerometer is added before start and resume so the detector finds one when it
        // starts.
        controller.start().resume().visible();
        Helpchatter.init(app, BUNDLE, KEY, "Ann"); // a Unity script's init, after the first onResume

        // 9.8 then 14 is a rise of only 4.2, too small for a popup.
        readings(9.8f, 14f);
        assertNull("a small jolt", popup(unity));
        // A fragment of the game's own goes into android.R.id.content so its survival can be
        // checked after the popup is removed.
        Fragment game = new Fragment();
        unity.getFragmentManager().beginTransaction().add(android.R.id.content, game).commitNow();
        readings(22f);
        ImageView shot = popup(unity).getView().findViewById(R.id.image_view_shake_popup);
        // The popup's image must show the very Bitmap held in ShakePopupFragment.screenshot.
        assertSame(ShakePopupFragment.screenshot, ((BitmapDrawable) shot.getDrawable()).getBitmap());
        popup(unity).getView().findViewById(R.id.button_cancel).performClick();
        readings(9.8f);
        assertNull(popup(unity));
        assertNull("a declined screenshot is not sent later", ShakePopupFragment.screenshot);
        assertTrue("the game's own fragment stays", game.isAdded());

        // After a run of readings at rest, the jump from 9.8 to 30 is a rise of 20.2, well past
        // the threshold.
        readings(9.8f, 9.8f, 9.8f, 9.8f, 9.8f, 9.8f, 9.8f, 9.8f, 9.8f, 9.8f, 9.8f, 9.8f, 9.8f, 9.8f, 9.8f, 9.8f, 9.8f, 30f);
        popup(unity).getView().findViewById(R.id.button_send_image).performClick();
        readings(9.8f);
        assertNull(popup(unity));
        // Sending starts HelpchatterActivity; building it from that intent lets it upload the
        // screenshot, after which the static field is cleared.
        Robolectric.buildActivity(HelpchatterActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        waitFor("the screenshot sent", () -> server.messages(DEVICE).size() == 1);
        assertTrue(server.messages(DEVICE).get(0).getString("image").endsWith(".png"));
        assertNull(ShakePopupFragment.screenshot);

        // While paused, two rises of 30.2 must not bring up the popup.
        controller.pause();
        readings(9.8f, 40f, 9.8f, 40f);
        assertNull("no popup while the game is paused", popup(unity));
    }

    @Test
    public void shakeFiresOnlyOnAHeldRiseOverTheThreshold() {
        List<String> shakes = new ArrayList<>();
        ShakeDetector detector = new ShakeDetector(() -> shakes.add("shake"));
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // start reports false when no accelerometer is registered and true once one is added.
        assertEquals(false, detector.start(sensors)); // no accelerometer
        shadowOf(sensors).addSensor(accelerometer);
        assertTrue(detector.start(sensors));

        // 19.8 - 9.8 is exactly 10, so the rise must be strictly greater than 10.
        readings(9.8f, 19.8f); // a rise of exactly 10 does not count
        assertEquals(0, shakes.size());
        // Twenty readings at rest separate the earlier rise from the next check.
        readings(9.8f, 9.8f, 9.8f, 9.8f, 9.8f, 9.8f, 9.8f, 9.8f, 9.8f, 9.8f, 9.8f, 9.8f, 9.8f, 9.8f, 9.8f, 9.8f, 9.8f, 9.8f, 9.8f, 9.8f);
        readings(14.8f, 20.8f); // 5, then 4.5 + 6 = 10.5
        assertEquals(1, shakes.size());
        detector.stop();
        // After stop the detector is no longer registered as a sensor listener.
        assertEquals(false, shadowOf(sensors).hasListener(detector));
    }
}
