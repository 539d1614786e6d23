/*
 * Turns accelerometer events into shake callbacks: each event's acceleration magnitude in g is
 * compared with a threshold, hits closer together than 500 ms are dropped, and the rest are
 * counted in a run that restarts after 3 s without one. Register it with a SensorManager for the
 * accelerometer and set a listener; without a listener every event is ignored. mShakeTimestamp and
 * mShakeCount carry the state from one event to the next.
 */
package com.pelnotra.mp3player.helper;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Reports shakes: accelerometer readings over SHAKE_THRESHOLD_GRAVITY (in g), counting shakes close together.
 */
public class ShakeDetector implements SensorEventListener {

    /**
     * Public and not final, so changing it affects every instance at once.
     */
    public static float SHAKE_THRESHOLD_GRAVITY = 2.7F;
    private static final int SHAKE_SLOP_TIME_MS = 500;
    private static final int SHAKE_COUNT_RESET_TIME_MS = 3000;

    private OnShakeListener mListener;
    private long mShakeTimestamp;
    private int mShakeCount;

    public void setOnShakeListener(OnShakeListener listener) {
        this.mListener = listener;
    }

    public interface OnShakeListener {
        void onShake(int count);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (mListener == null) {
            return;
        }
        float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
        float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
        float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
        // A phone at rest reads about 1 g from gravity alone, e.g. values (0, 0, 9.81) give 1.0,
        // so 2.7 needs a strong jolt.
        double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);
        if (gForce > SHAKE_THRESHOLD_GRAVITY) {
            long now = SystemClock.elapsedRealtime();
            // ignore shakes too close to the last one
            if (mShakeTimestamp != 0 && mShakeTimestamp + SHAKE_SLOP_TIME_MS > now) {
                return;
            }
            // reset the count after a pause
            if (mShakeTimestamp + SHAKE_COUNT_RESET_TIME_MS < now) {
                mShakeCount = 0;
            }
            mShakeTimestamp = now;
            mShakeCount++;
            mListener.onShake(mShakeCount);
        }
    }
}
