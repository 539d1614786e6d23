package com.pelnotra.mp3player.activities;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore.Audio.Albums;

import java.util.Arrays;

/**
 * The Albums tab: album, artist and, while the album_art preference is on, the art. Mp3PlayerActivity's
 * showHideAlbumArt reloads it through reset().
 */
public class AlbumsFragment extends BrowseFragment {
    @Override
    Cursor query(ContentResolver resolver) {
        String[] projection = {Albums._ID, Albums.ALBUM, Albums.ARTIST, Albums.ALBUM_ART};
        // Without the album_art column the row shows no image.
        if (!prefs().getBoolean("com.love.Musique.musicplayer.album_art", true)) {
            projection = Arrays.copyOf(projection, 3);
        }
        return resolver.query(Albums.EXTERNAL_CONTENT_URI, projection, null, null, Albums.ALBUM);
    }

    @Override
    void putExtras(Intent intent, Cursor row) {
        intent.putExtra(Mp3PlayerFragment.ALBUM_NAME, row.getString(1));
    }
}
