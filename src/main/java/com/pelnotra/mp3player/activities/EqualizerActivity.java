/*
 * Gives ThemedActivity the Equalizer title and a new EqualizerFragment to add below its toolbar.
 */
package com.pelnotra.mp3player.activities;

import android.support.v4.app.Fragment;

/**
 * Hosts EqualizerFragment.
 */
public class EqualizerActivity extends ThemedActivity {

    public EqualizerActivity() {
        super("Equalizer");
    }

    @Override
    protected Fragment newFragment() {
        return new EqualizerFragment();
    }
}
