package com.pelnotra.mp3player.activities;

import android.support.v4.app.Fragment;

/**
 * Hosts SettingsFragment, which calls setTheme() after a colour is picked.
 */
public class SettingsActivity extends ThemedActivity {

    public SettingsActivity() {
        super("Settings");
    }

    @Override
    protected Fragment newFragment() {
        return new SettingsFragment();
    }
}
