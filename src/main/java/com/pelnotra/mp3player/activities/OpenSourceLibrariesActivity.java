/*
 * Shows fixed licence text in a scrolling view under the themed toolbar. newFragment returns null,
 * so ThemedActivity adds no fragment, and onCreate fills host_container itself after the base
 * class has set the layout and theme.
 */
package com.pelnotra.mp3player.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelnotra.mp3player.R;

/**
 * Lists the open-source libraries the app uses, with their licences.
 */
public class OpenSourceLibrariesActivity extends ThemedActivity {

    /**
     * Shown verbatim as plain text, with paragraphs separated by blank lines.
     */
    private static final String LIBRARIES =
            "Android Support Library\n"
            + "Copyright (C) The Android Open Source Project\n"
            + "Licensed under the Apache License, Version 2.0. You may not use these files except in "
            + "compliance with the License. You may obtain a copy of the License at "
            + "http://www.apache.org/licenses/LICENSE-2.0. Unless required by applicable law or agreed "
            + "to in writing, software distributed under the License is distributed on an \"AS IS\" "
            + "BASIS, WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND.\n\n"
            + "mp3agic (ID3 tags and MP3 frames)\n"
            + "Copyright (c) Michael Patricios\n"
            + "MIT License: permission is granted, free of charge, to use, copy, modify, merge, publish, "
            + "distribute, sublicense and/or sell copies of the software, provided the copyright notice "
            + "and this permission notice are included. The software is provided \"as is\", without "
            + "warranty of any kind.";

    public OpenSourceLibrariesActivity() {
        super("Open Source Libraries");
    }

    @Override
    protected Fragment newFragment() {
        // Null makes ThemedActivity skip its fragment transaction.
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come first, because host_container exists only after ThemedActivity.onCreate has
        // set activity_host as the content view.
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(LIBRARIES);
        text.setTextColor(Color.WHITE);
        // setPadding takes raw pixels, so this is 32 pixels on every screen density.
        text.setPadding(32, 32, 32, 32);
        ScrollView scroll = new ScrollView(this);
        // A ScrollView holds a single child, so the text goes inside it and the scroll view goes
        // into the container.
        scroll.addView(text);
        ((FrameLayout) findViewById(R.id.host_container)).addView(scroll);
    }
}
