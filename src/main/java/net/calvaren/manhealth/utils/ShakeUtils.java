/*
 * Watches the accelerometer and calls a listener once per shake. A shake is a reading whose total
 * acceleration differs from gravity by at least the threshold. onResume registers the inner sensor
 * listener and onPause unregisters it, and the registered flag keeps that pair balanced. Each
 * event must pass a magnitude test and then a time gate before the callback runs.
 */
package net.calvaren.manhealth.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.util.Log;

/**
 * Reports a shake of the phone, read from the accelerometer. Listening runs between onResume and
 * onPause.
 */
public class ShakeUtils {
    private static final String TAG = ShakeUtils.class.getName();

    // How far the acceleration must move away from gravity, in m/s^2, to count as a shake.
    private static final float SHAKE_THRESHOLD = 15f;
    // After a shake, further shakes are ignored for this long.
    private static final long SHAKE_INTERVAL_MS = 1500;

    /**
     * Null when the system has no sensor service, and then onResume and onPause do nothing.
     */
    private SensorManager sensorManager;
    private OnShakeListener onShakeListener;
    private boolean registered = false;
    private long lastShakeTime = 0;

    public ShakeUtils(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void setOnShakeListener(OnShakeListener onShakeListener) {
        this.onShakeListener = onShakeListener;
    }

    /** Starts listening. Calling it again while listening changes nothing. */
    public void onResume() {
        if (registered || sensorManager == null) {
            return;
        }
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor == null) {
            Log.w(TAG, "no accelerometer");
            return;
        }
        // registered takes the result of registerListener, so a refused registration leaves it
        // false and the next onResume tries again.
        registered = sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    /** Stops listening. */
    public void onPause() {
        if (registered && sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
        }
        registered = false;
    }

    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // An event with a null sensor still gets through; only a sensor of another type or
            // fewer than three values is rejected.
            if ((event.sensor != null && event.sensor.getType() != Sensor.TYPE_ACCELEROMETER)
                    || event.values == null || event.values.length < 3) {
                return;
            }
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            // Absolute difference between the magnitude and standard gravity: a phone at rest
            // reads about 9.81 and gives a delta near 0, while a jolt of magnitude 25 gives about
            // 15.2 and counts.
            double delta = Math.abs(Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH);
            if (delta < SHAKE_THRESHOLD) {
                return;
            }

            long now = SystemClock.elapsedRealtime();
            // elapsedRealtime does not jump when the wall clock changes. Zero means no shake yet;
            // otherwise a shake 1000 ms after the last is dropped and one 1500 ms after passes.
            if (lastShakeTime != 0 && now - lastShakeTime < SHAKE_INTERVAL_MS) {
                return;
            }
            // The time is stored before the callback, so the next 1500 ms of shakes are ignored
            // even when no listener is set.
            lastShakeTime = now;

            Log.d(TAG, "shake - delta: " + delta);
            if (onShakeListener != null) {
                onShakeListener.onShake();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public interface OnShakeListener {
        void onShake();
    }
}
