/*
 * Builds the folder list itself. It reads every song's file path, keeps each parent directory once
 * in sorted order, and serves the result as an in-memory cursor in BrowseFragment's column layout.
 */
package com.pelnotra.mp3player.activities;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.MediaStore;

import java.io.File;
import java.util.TreeSet;

/**
 * The Folders tab: every folder that directly holds a song, by name with its path below.
 */
public class FoldersFragment extends BrowseFragment {
    @Override
    Cursor query(ContentResolver resolver) {
        Cursor songs = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DATA}, null, null, null);
        TreeSet<String> folders = new TreeSet<>();
        while (songs.moveToNext()) {
            // The TreeSet drops duplicates, so /music/rock/a.mp3 and /music/rock/b.mp3 give the
            // single row /music/rock.
            folders.add(new File(songs.getString(0)).getParent());
        }
        songs.close();
        MatrixCursor rows = new MatrixCursor(new String[]{"_id", "name", MediaStore.Audio.Media.DATA});
        for (String folder : folders) {
            // The row count before the add serves as a 0-based _id. The folder name fills the
            // title, and the full path fills the subtitle.
            rows.addRow(new Object[]{rows.getCount(), new File(folder).getName(), folder});
        }
        return rows;
    }

    @Override
    void putExtras(Intent intent, Cursor row) {
        intent.putExtra(Mp3PlayerFragment.FOLDER_PATH, row.getString(2));
    }
}
