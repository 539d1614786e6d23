/*
 * Lists artists from the media store sorted by name, with their track counts as subtitles; a tap
 * opens the player filtered to the tapped artist's name.
 */
package com.pelnotra.mp3player.activities;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore.Audio.Artists;

/**
 * The Artists tab: each artist with its number of tracks.
 */
public class ArtistsFragment extends BrowseFragment {
    @Override
    Cursor query(ContentResolver resolver) {
        return resolver.query(Artists.EXTERNAL_CONTENT_URI, new String[]{Artists._ID, Artists.ARTIST,
                Artists.NUMBER_OF_TRACKS}, null, null, Artists.ARTIST);
    }

    /**
     * The value is the NUMBER_OF_TRACKS column as a string, so "12" is shown as "Tracks: 12".
     */
    @Override
    String subtitle(String value) {
        return "Tracks: " + value;
    }

    @Override
    void putExtras(Intent intent, Cursor row) {
        intent.putExtra(Mp3PlayerFragment.ARTIST, row.getString(1));
    }
}
