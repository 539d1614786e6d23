// Stand-in for Android's media provider (Robolectric has none): the MediaStore audio URIs of authority
// "media" over SQLite, both volumes ("external", "internal") as one store. Inserting audio/media with the
// _data of a file and no title scans that file (mp3agic) the way the device's media scanner would.
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class MediaProvider extends ContentProvider {
    private static final String[] PATHS = {"audio/media", "audio/media/#", "audio/albums", "audio/albums/#",
            "audio/artists", "audio/artists/#", "audio/genres", "audio/genres/#", "audio/playlists",
            "audio/playlists/#", "audio/genres/#/members", "audio/playlists/#/members"};
    private static final String[] TABLE = {"audio", "audio", "albums", "albums", "artists", "artists",
            "genres", "genres", "playlists", "playlists", "genre_members", "playlist_members"};
    // The column a URI's number (path segment 3) selects on.
    private static final String[] ID_COLUMN = {null, "_id", null, "_id", null, "_id", null, "_id", null, "_id",
            "genre_id", "playlist_id"};
    /**
     * The audio table has only these columns, fewer than Android's media store, whose
     * MediaStore.Audio.Media columns also include title_key, artist_key and album_key. A
     * projection or selection naming any other column fails here with an SQLite error.
     */
    private static final String AUDIO_COLUMNS = "_data TEXT, _display_name TEXT, title TEXT, artist TEXT, "
            + "album TEXT, mime_type TEXT, album_art TEXT, artist_id INTEGER, album_id INTEGER, duration INTEGER, "
            + "year INTEGER, date_added INTEGER, size INTEGER, is_music INTEGER, is_ringtone INTEGER, "
            + "is_notification INTEGER, is_alarm INTEGER";
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (int i = 0; i < PATHS.length; i++) {
            MATCHER.addURI("media", "*/" + PATHS[i], i);
        }
    }

    private SQLiteOpenHelper helper;

    /** Adds one file to the store as the media scanner would; gives its audio/media URI. */
    public static Uri scan(ContentResolver resolver, File file) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        return resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
    }

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "media.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                String audio = AUDIO_COLUMNS.replaceAll(" [A-Z]+", "");
                String key = "_id INTEGER PRIMARY KEY AUTOINCREMENT, ";
                db.execSQL("CREATE TABLE audio (" + key + AUDIO_COLUMNS + ")");
                db.execSQL("CREATE TABLE genres (" + key + "name TEXT)");
                db.execSQL("CREATE TABLE genre_members (" + key + "audio_id INTEGER, genre_id INTEGER)");
                db.execSQL("CREATE TABLE playlists (" + key + "name TEXT, _data TEXT, date_added INTEGER, "
                        + "date_modified INTEGER)");
                db.execSQL("CREATE TABLE playlist_members (" + key + "audio_id INTEGER, playlist_id INTEGER, "
                        + "play_order INTEGER)");
                db.execSQL("CREATE VIEW genre_map AS SELECT m.*, " + audio
                        + " FROM genre_members m JOIN audio a ON a._id = m.audio_id");
                db.execSQL("CREATE VIEW playlist_map AS SELECT m.*, " + audio
                        + " FROM playlist_members m JOIN audio a ON a._id = m.audio_id");
                // Albums are grouped only by the album_id that assignIds gives per distinct album
                // name. The view offers _id, album, artist, album_art and numsongs, but not
                // album_key, first_year or last_year, which Android's MediaStore.Audio.Albums also
                // defines.
                db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, artist, MAX(album_art) AS album_art,"
                        + " COUNT(*) AS numsongs FROM audio WHERE album_id IS NOT NULL GROUP BY album_id");
                // The artists view offers number_of_albums and number_of_tracks, but not
                // artist_key, which Android's MediaStore.Audio.Artists defines.
                db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, COUNT(DISTINCT album_id) AS "
                        + "number_of_albums, COUNT(*) AS number_of_tracks FROM audio WHERE artist_id IS NOT NULL "
                        + "GROUP BY artist_id");
                db.execSQL("CREATE TRIGGER audio_cleanup AFTER DELETE ON audio BEGIN DELETE FROM genre_members "
                        + "WHERE audio_id = old._id; DELETE FROM playlist_members WHERE audio_id = old._id; END");
                db.execSQL("CREATE TRIGGER genres_cleanup AFTER DELETE ON genres BEGIN DELETE FROM genre_members "
                        + "WHERE genre_id = old._id; END");
                db.execSQL("CREATE TRIGGER playlists_cleanup AFTER DELETE ON playlists BEGIN DELETE FROM "
                        + "playlist_members WHERE playlist_id = old._id; END");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    // The URI's number, if any, is the first condition and the first argument.
    private static String selection(int match, String selection) {
        if (ID_COLUMN[match] == null) {
            return selection;
        }
        return ID_COLUMN[match] + " = ?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
    }

    private static String[] args(int match, Uri uri, String[] selectionArgs) {
        if (ID_COLUMN[match] == null) {
            return selectionArgs;
        }
        ArrayList<String> args = new ArrayList<>();
        args.add(uri.getPathSegments().get(3));
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return args.toArray(new String[args.size()]);
    }

    private static long find(SQLiteDatabase db, String sql, String arg) {
        Cursor c = db.rawQuery(sql, new String[]{arg});
        try {
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    // album_id and artist_id: one number per distinct album and artist name.
    private static void assignIds(SQLiteDatabase db, ContentValues values) {
        for (String key : new String[]{"album", "artist"}) {
            String name = values.getAsString(key);
            if (name != null && !values.containsKey(key + "_id")) {
                long id = find(db, "SELECT " + key + "_id FROM audio WHERE " + key + " = ? AND " + key
                        + "_id IS NOT NULL", name);
                values.put(key + "_id", id >= 0 ? id
                        : DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(" + key + "_id), 0) + 1 FROM audio", null));
            }
        }
    }

    // Fills the values from the file and its ID3 tag; gives the tag's genre.
    private static String readFile(File file, ContentValues values) {
        String name = file.getName(), genre = null;
        values.put("title", name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
        values.put("artist", MediaStore.UNKNOWN_STRING);
        values.put("album", file.getAbsoluteFile().getParentFile().getName());
        values.put("_display_name", name);
        values.put("mime_type", "audio/mpeg");
        values.put("size", file.length());
        values.put("date_added", System.currentTimeMillis() / 1000);
        values.put("is_music", 1);
        for (String key : new String[]{"is_ringtone", "is_notification", "is_alarm", "duration"}) {
            values.put(key, 0);
        }
        try {
            Mp3File mp3 = new Mp3File(file);
            values.put("duration", mp3.getLengthInMilliseconds());
            ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
            if (tag != null) {
                String[] keys = {"title", "artist", "album"};
                String[] tags = {tag.getTitle(), tag.getArtist(), tag.getAlbum()};
                for (int i = 0; i < keys.length; i++) {
                    if (!TextUtils.isEmpty(tags[i])) {
                        values.put(keys[i], tags[i].trim());
                    }
                }
                // An ID3v1 tag without a genre (mp3agic reads 255 as -1) has none, not "Unknown".
                genre = tag instanceof ID3v2 || tag.getGenre() >= 0
                        ? tag.getGenreDescription() : null;
                if (tag.getYear() != null && tag.getYear().trim().matches("\\d{4}.*")) {
                    values.put("year", Integer.parseInt(tag.getYear().trim().substring(0, 4)));
                }
                if (tag instanceof ID3v2) {
                    // Kept as bytes until the album id is known; insert writes it to a file.
                    values.put("album_art", ((ID3v2) tag).getAlbumImage());
                }
            }
        } catch (Exception e) {
            Log.w("MediaProvider", "Cannot read " + file + ": " + e);
        }
        return genre;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = match(uri);
        String table = match == 10 ? "genre_map" : match == 11 ? "playlist_map" : TABLE[match];
        Cursor c = helper.getReadableDatabase().query(table, projection, selection(match, selection),
                args(match, uri, selectionArgs), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        int match = match(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues(initialValues);
        long now = System.currentTimeMillis() / 1000, id = -1;
        String genre = null;
        if (match == 0) {
            String path = values.getAsString("_data");
            if (path != null && new File(path).isFile() && !values.containsKey("title")) {
                genre = readFile(new File(path), values);
                id = find(db, "SELECT _id FROM audio WHERE _data = ?", path);
            }
            assignIds(db, values);
            byte[] art = values.getAsByteArray("album_art");
            if (art != null) {
                File file = new File(getContext().getFilesDir(), "albumthumbs/" + values.getAsLong("album_id"));
                file.getParentFile().mkdirs();
                try {
                    FileOutputStream out = new FileOutputStream(file);
                    out.write(art);
                    out.close();
                    values.put("album_art", file.getPath());
                } catch (IOException e) {
                    values.putNull("album_art");
                }
            }
        } else if (match == 8) {
            if (!values.containsKey("date_added")) {
                values.put("date_added", now);
            }
            if (!values.containsKey("date_modified")) {
                values.put("date_modified", now);
            }
        } else if (match >= 10) {
            String owner = uri.getPathSegments().get(3);
            values.put(ID_COLUMN[match], owner);
            if (match == 11 && !values.containsKey("play_order")) {
                values.put("play_order", DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(play_order), 0) + 1 "
                        + "FROM playlist_members WHERE playlist_id = ?", new String[]{owner}));
            }
        }
        if (id >= 0) {
            // A file already in the store is rescanned in place.
            values.remove("date_added");
            db.update("audio", values, "_id = ?", new String[]{String.valueOf(id)});
            db.delete("genre_members", "audio_id = ?", new String[]{String.valueOf(id)});
        } else {
            id = db.insertOrThrow(TABLE[match], null, values);
        }
        if (!TextUtils.isEmpty(genre)) {
            long genreId = find(db, "SELECT _id FROM genres WHERE name = ?", genre);
            if (genreId < 0) {
                ContentValues genreValues = new ContentValues();
                genreValues.put("name", genre);
                genreId = db.insert("genres", null, genreValues);
            }
            ContentValues member = new ContentValues();
            member.put("audio_id", id);
            member.put("genre_id", genreId);
            db.insert("genre_members", null, member);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues initialValues, String selection, String[] selectionArgs) {
        int match = match(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues(initialValues);
        if (match < 2) {
            assignIds(db, values);
        }
        int count = db.update(TABLE[match], values, selection(match, selection), args(match, uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        if (match == 1) {
            // As on a device, deleting one song by its URI deletes its file too.
            Cursor c = query(uri, new String[]{"_data"}, selection, selectionArgs, null);
            while (c.moveToNext()) {
                if (c.getString(0) != null) {
                    new File(c.getString(0)).delete();
                }
            }
            c.close();
        }
        int count = db.delete(TABLE[match], selection(match, selection), args(match, uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gives a null type in this stub. Android's media provider gives MIME types for
        // its audio URIs, such as vnd.android.cursor.dir/audio for audio/media, so
        // ContentResolver.getType sees none here.
        return null;
    }
}
