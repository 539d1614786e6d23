/*
 * Gives ThemedActivity the Sensor title and a new SensorFragment to add below its toolbar.
 */
package com.pelnotra.mp3player.activities;

import android.support.v4.app.Fragment;

/**
 * Hosts SensorFragment.
 */
public class SensorActivity extends ThemedActivity {

    public SensorActivity() {
        super("Sensor");
    }

    @Override
    protected Fragment newFragment() {
        return new SensorFragment();
    }
}
