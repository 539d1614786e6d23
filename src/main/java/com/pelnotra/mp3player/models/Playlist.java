/*
 * Wraps the media store's playlist tables: create makes a named playlist only when
 * getPlaylistIdByName finds none, and the member helpers edit a single playlist's rows through its
 * Members Uri. addToRecentlyPlayList calls removeFromPlaylist first, so a song occurs at most once
 * and moves to the end, with a play order one past the current highest. Timestamps are in Unix
 * seconds. The same append serves any playlist id, not only Recently Played.
 */
package com.pelnotra.mp3player.models;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Playlists of the media store (MediaStore.Audio.Playlists) the app keeps itself: "Favorites" and
 * "Recently Played".
 */
public class Playlist {

    public static void createFavoritePlaylist(Context context) {
        create(context, "Favorites");
    }

    public static void createRecentlyPlayList(Context context) {
        create(context, "Recently Played");
    }

    /** Creates the playlist unless one of that name exists. */
    private static void create(Context context, String name) {
        // Relies on 0 being getPlaylistIdByName's not-found value, so repeated calls add at most
        // one playlist of the name.
        if (getPlaylistIdByName(context, name) == 0) {
            long now = System.currentTimeMillis() / 1000;
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Playlists.NAME, name);
            values.put(MediaStore.Audio.Playlists.DATE_ADDED, now);
            values.put(MediaStore.Audio.Playlists.DATE_MODIFIED, now);
            context.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        }
    }

    /** The playlist's id, or 0 when there is none of that name. */
    public static long getPlaylistIdByName(Context context, String name) {
        long id = 0;
        // When several playlists share the name, the id of the first returned row is used.
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID}, MediaStore.Audio.Playlists.NAME + " = ?",
                new String[]{name}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
            cursor.close();
        }
        return id;
    }

    /** Puts the song in the playlist once, as its last (latest) entry. */
    public static void addToRecentlyPlayList(ContentResolver resolver, int songId, long playlistId) {
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        // Removing first keeps the song's old row out of the maximum below: orders 1, 2, 3 with
        // the song at 2 lead to removal, a maximum of 3 and the song inserted at 4.
        removeFromPlaylist(resolver, songId, playlistId);
        int order = 0;
        Cursor cursor = resolver.query(uri, new String[]{MediaStore.Audio.Playlists.Members.PLAY_ORDER},
                null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER + " DESC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                order = cursor.getInt(0);
            }
            cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songId);
        values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, order + 1);
        resolver.insert(uri, values);
    }

    public static void removeFromPlaylist(ContentResolver resolver, int songId, long playlistId) {
        // Deletes every row of that song in the playlist, however many there are.
        resolver.delete(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                MediaStore.Audio.Playlists.Members.AUDIO_ID + " = ?", new String[]{String.valueOf(songId)});
    }
}
