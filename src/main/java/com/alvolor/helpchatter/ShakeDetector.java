/*
 * Detects shakes from accelerometer readings and calls the listener for each reading whose
 * filtered change in acceleration magnitude exceeds 10. start registers for the default
 * accelerometer and seeds the filter, onSensorChanged updates a decaying sum of magnitude changes,
 * and stop unregisters so that start can register again.
 */
package com.alvolor.helpchatter;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeDetector implements SensorEventListener
{
    public interface OnShakeListener
    {
        void onShake();
    }

    private final OnShakeListener listener;

    private SensorManager sensorManager;
    private Sensor accelerometer;
    private float previousMagnitude;
    private float magnitude;
    private float filteredDelta;

    public ShakeDetector(OnShakeListener listener) {
        this.listener = listener;
    }

    /**
     * Only acts after a successful start. Clearing both fields lets a later start register again.
     */
    public void stop()
    {
        if (accelerometer != null && sensorManager != null) {
            sensorManager.unregisterListener(this, accelerometer);
            sensorManager = null;
            accelerometer = null;
        }
    }

    /**
     * Returns true without registering again if the detector is already running. Returns false and
     * leaves the fields unset when the device has no accelerometer.
     */
    public boolean start(SensorManager sensorManager)
    {
        if (this.accelerometer != null) { return true; }

        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            this.sensorManager = sensorManager;
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            filteredDelta = 0.0f;
            // Seeding with gravity makes the first reading from a device at rest give a delta near
            // zero instead of about 9.8.
            magnitude = SensorManager.GRAVITY_EARTH;
            previousMagnitude = SensorManager.GRAVITY_EARTH;
        }
        return (accelerometer != null);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        float[] values = event.values;
        float x = values[0];
        float y = values[1];
        float z = values[2];

        previousMagnitude = magnitude;
        magnitude = (float)Math.sqrt(x*x + y*y + z*z);
        float delta = magnitude - previousMagnitude;
        // Each reading adds its change and decays the earlier total by 0.9. For example, rises of
        // 6 and then 5 give 6, then 6*0.9+5 = 10.4, which fires. A steady device decays 11 to 9.9
        // to 8.91, and drops in magnitude subtract from the total.
        filteredDelta = filteredDelta*0.9f + delta;

        if (filteredDelta > 10) {
            listener.onShake();
        }
    }
}
