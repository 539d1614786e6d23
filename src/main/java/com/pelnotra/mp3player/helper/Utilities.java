/*
 * Static helpers used across the player; they hold no state of their own and reach the service
 * only through G. The colour and time helpers are pure calculations, while the album art and
 * playlist helpers query the media store through the ContentResolver. Playlist naming and the
 * sleep timer share the private prompt dialog, which calls its OnInput with the trimmed text only
 * when OK is pressed. The dialog helpers return at once and do their work in click callbacks.
 */
package com.pelnotra.mp3player.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnotra.mp3player.R;
import com.pelnotra.mp3player.activities.Mp3PlayerActivity;
import com.pelnotra.mp3player.models.Playlist;
import com.pelnotra.mp3player.models.Song;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Shared helpers: colours, times, album art, playlist/ringtone/timer dialogs and the store page.
 */
public class Utilities {

    /** The colour with its brightness (HSV value) times factor, capped at 1, opaque. */
    public static int getBrightness(String color, double factor) {
        // parseColor takes forms such as "#RRGGBB" and throws IllegalArgumentException on text it
        // can't parse.
        float[] hsv = new float[3];
        Color.colorToHSV(Color.parseColor(color), hsv);
        // The value is capped at 1: a grey with value about 0.5 and factor 3 gives 1.5, capped to
        // 1, which is white.
        hsv[2] = (float) Math.min(hsv[2] * factor, 1);
        return Color.HSVToColor(hsv);
    }

    /** Milliseconds as "mm:ss". */
    public static String getDuration(long ms) {
        // Minutes are not wrapped at the hour: 3,725,000 ms is 62 minutes and 3725 % 60 = 5
        // seconds, so "62:05".
        return String.format(Locale.US, "%02d:%02d", ms / 60000, ms / 1000 % 60);
    }

    /** The album's art path from the media store, or "". */
    public static String getAlbumArt(Long albumId, Context context) {
        String path = null;
        // Selects the ALBUM_ART column of the row whose _ID matches; the column itself can be
        // null.
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Albums.ALBUM_ART}, MediaStore.Audio.Albums._ID + " = ?",
                new String[]{String.valueOf(albumId)}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        // Never null: no cursor, no matching row or a null column all give "".
        return path == null ? "" : path;
    }

    /** Lets the user pick a playlist, or name a new one, for the song at position. */
    public static void addToPlaylist(final Activity activity, final ArrayList<Song> songs, final int position) {
        final ContentResolver resolver = activity.getContentResolver();
        final ArrayList<String> names = new ArrayList<>();
        final ArrayList<Long> ids = new ArrayList<>();
        // Index 0 is the New playlist entry, so a store playlist at names index i has its id at
        // ids index i - 1.
        names.add("New playlist");
        Cursor cursor = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME}, null, null,
                MediaStore.Audio.Playlists.NAME);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
                names.add(cursor.getString(1));
            }
            cursor.close();
        }
        // The song id is read before the dialog opens, so the click uses the song that was at
        // position at this moment.
        final int songId = songs.get(position).getSongId();
        new AlertDialog.Builder(activity).setTitle("Add to playlist")
                .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // For example, which 2 picks ids.get(1), the second playlist in name
                        // order.
                        if (which > 0) {
                            // adds the song once, at the end of the playlist
                            Playlist.addToRecentlyPlayList(resolver, songId, ids.get(which - 1));
                            Toast.makeText(activity, "Added to " + names.get(which), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        prompt(activity, "Playlist name", InputType.TYPE_CLASS_TEXT, new OnInput() {
                            public void onInput(String name) {
                                if (name.isEmpty()) {
                                    Toast.makeText(activity, "Please enter a playlist name", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // The media store's date columns are in seconds, hence the
                                // division.
                                long now = System.currentTimeMillis() / 1000;
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Audio.Playlists.NAME, name);
                                values.put(MediaStore.Audio.Playlists.DATE_ADDED, now);
                                values.put(MediaStore.Audio.Playlists.DATE_MODIFIED, now);
                                Uri uri = resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
                                // parseId reads the new playlist's id from the end of the returned
                                // Uri.
                                Playlist.addToRecentlyPlayList(resolver, songId, ContentUris.parseId(uri));
                                Toast.makeText(activity, "Added to " + name, Toast.LENGTH_SHORT).show();
                                // Only the main activity gets its playlist list reset after a new
                                // playlist is created.
                                if (activity instanceof Mp3PlayerActivity) {
                                    ((Mp3PlayerActivity) activity).resetPlaylist();
                                }
                            }
                        });
                    }
                }).show();
    }

    /** Makes the song at position the default ringtone. */
    public static void setRingTone(Activity activity, ArrayList<Song> songs, int position) {
        Uri songUri = songs.get(position).getSongUri();
        ContentValues values = new ContentValues();
        // The row is marked as a ringtone before it becomes the default ringtone.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, 1);
        activity.getContentResolver().update(songUri, values, null, null);
        RingtoneManager.setActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE, songUri);
        Toast.makeText(activity, songs.get(position).getSongName() + " is set as ringtone", Toast.LENGTH_SHORT).show();
    }

    /** The sleep timer: asks for minutes, then the service pauses the music after them. */
    public static void showSleepTimerDialog(final Activity activity) {
        prompt(activity, "Sleep timer (minutes)", InputType.TYPE_CLASS_NUMBER, new OnInput() {
            public void onInput(String text) {
                if (text.isEmpty()) {
                    Toast.makeText(activity, "Please enter the minutes", Toast.LENGTH_SHORT).show();
                    return;
                }
                // For example, 5 minutes becomes 5 * 60 * 1000 = 300,000 ms for the service.
                long minutes = Long.parseLong(text);
                // The timer is set only when a service is bound; the toast is shown either way.
                if (G.serviceMusic != null) {
                    G.serviceMusic.setTimer(minutes * 60 * 1000);
                }
                Toast.makeText(activity, "Music will stop in " + minutes + " minutes", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Opens this app's store page (the web page when no store app is there). */
    public static void rateApp(Activity activity) {
        String pkg = activity.getPackageName();
        // The market scheme opens the store app; without one, ActivityNotFoundException switches
        // to the web page.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
        }
    }

    private interface OnInput {
        void onInput(String text);
    }

    /** A dialog with the prompts layout; OK hands the trimmed entry on. */
    private static void prompt(Activity activity, String title, int inputType, final OnInput onInput) {
        // Inflated with no parent, so the view gets its layout from the dialog it is placed in.
        View view = LayoutInflater.from(activity).inflate(R.layout.prompts, null);
        ((TextView) view.findViewById(R.id.textView)).setText(title);
        final EditText input = (EditText) view.findViewById(R.id.userInput);
        input.setInputType(inputType);
        // Not cancelable, so back and outside taps don't close it; only OK or Cancel do, and
        // Cancel does nothing more.
        new AlertDialog.Builder(activity).setView(view).setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        onInput.onInput(input.getText().toString().trim());
                    }
                }).setNegativeButton("Cancel", null).show();
    }
}
