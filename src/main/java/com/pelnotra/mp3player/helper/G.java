package com.pelnotra.mp3player.helper;

import com.pelnotra.mp3player.services.MusicService;

/**
 * Global holder of the bound music service (set by Mp3PlayerFragment's ServiceConnection).
 */
public class G {
    public static MusicService serviceMusic;
}
