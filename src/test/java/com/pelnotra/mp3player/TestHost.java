package com.pelnotra.mp3player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.android.providers.media.MediaProvider;
import com.mpatric.mp3agic.ID3v23Tag;
import com.pelnotra.mp3player.activities.Mp3PlayerActivity;
import com.pelnotra.mp3player.helper.G;
import com.pelnotra.mp3player.services.MusicService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Joins the app to its Robolectric host as a device would: the media-provider stand-in on authority
 * "media", MusicService answering bindService, and each scanned song playable by the MediaPlayer shadow.
 */
public final class TestHost {
    public static MusicService service;

    public static Application setUp() {
        Application app = RuntimeEnvironment.getApplication();
        G.serviceMusic = null;
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        service = Robolectric.setupService(MusicService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicService.class), service.onBind(null));
        return app;
    }

    /** Writes an MP3 file: an ID3v2.3 tag (as lame writes) and silent 128 kbps, 44.1 kHz MPEG-1 Layer III frames (16000 bytes a second). */
    public static File mp3(File dir, String name, String title, String artist, String album,
                           String genre, int seconds) throws IOException {
        dir.mkdirs();
        File f = new File(dir, name);
        ID3v23Tag tag = new ID3v23Tag();
        tag.setTitle(title);
        tag.setArtist(artist);
        tag.setAlbum(album);
        tag.setGenreDescription(genre);
        tag.setYear("2001");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(tag.toBytes());
            byte[] frame = new byte[417];
            frame[0] = (byte) 0xFF; frame[1] = (byte) 0xFB; frame[2] = (byte) 0x90; frame[3] = (byte) 0x64;
            for (int i = 0; i < seconds * 16000 / 417 + 1; i++) out.write(frame);
        } catch (Exception e) {
            throw new IOException(e);
        }
        return f;
    }

    /** Enters a file into the media store as the scanner would and makes its URI playable. */
    public static Uri add(File f) {
        Application app = RuntimeEnvironment.getApplication();
        // The app plays each song by its external URI (the stand-in keeps both volumes as one store).
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                ContentUris.parseId(MediaProvider.scan(app.getContentResolver(), f)));
        try (Cursor c = app.getContentResolver().query(uri, new String[]{MediaStore.Audio.Media.DURATION}, null, null, null)) {
            c.moveToFirst();
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(c.getInt(0), 0));
        }
        return uri;
    }

    public static ActivityController<Mp3PlayerActivity> start(Intent intent) {
        ActivityController<Mp3PlayerActivity> c = Robolectric.buildActivity(Mp3PlayerActivity.class, intent).setup();
        idle();
        return c;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
