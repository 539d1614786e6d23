package com.pelnotra.mp3player.activities;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore.Audio.Playlists;

/**
 * The Playlists tab (Favorites and Recently Played among them). Mp3PlayerActivity.resetPlaylist reloads
 * it through reset() when a playlist is created.
 */
public class PlaylistsFragment extends BrowseFragment {
    @Override
    Cursor query(ContentResolver resolver) {
        return resolver.query(Playlists.EXTERNAL_CONTENT_URI, new String[]{Playlists._ID, Playlists.NAME},
                null, null, Playlists.NAME);
    }

    @Override
    void putExtras(Intent intent, Cursor row) {
        intent.putExtra(Mp3PlayerFragment.PLAYLIST_ID, row.getLong(0));
        intent.putExtra(Mp3PlayerFragment.PLAYLIST_NAME, row.getString(1));
    }
}
