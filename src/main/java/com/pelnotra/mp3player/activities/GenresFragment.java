/*
 * Lists genres from the media store sorted by name; a tap opens the player with both the genre's
 * id and its name.
 */
package com.pelnotra.mp3player.activities;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore.Audio.Genres;

/**
 * The Genres tab.
 */
public class GenresFragment extends BrowseFragment {
    @Override
    Cursor query(ContentResolver resolver) {
        return resolver.query(Genres.EXTERNAL_CONTENT_URI, new String[]{Genres._ID, Genres.NAME},
                null, null, Genres.NAME);
    }

    @Override
    void putExtras(Intent intent, Cursor row) {
        // Column 0 is _id, so the id is read straight from the tapped row.
        intent.putExtra(Mp3PlayerFragment.GENRE_ID, row.getLong(0));
        intent.putExtra(Mp3PlayerFragment.GENRES_NAME, row.getString(1));
    }
}
