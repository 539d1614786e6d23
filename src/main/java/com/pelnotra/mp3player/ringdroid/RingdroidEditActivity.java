/*
 * An activity that cuts an MP3 into a ringtone. onCreate takes the file path from the intent data,
 * reads the length in seconds with mp3agic and prefills the end field with it. save checks the two
 * second values, has cut write the chosen frames to a new file in the public Ringtones directory
 * and registers that file in the media store. cut walks the MPEG frame headers one by one, adding
 * up frame durations to decide which frames fall in the range. Any exception while cutting or
 * inserting is shown as a toast and the activity stays open.
 */
package com.pelnotra.mp3player.ringdroid;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.MpegFrame;
import com.mpatric.mp3agic.Mp3File;
import com.pelnotra.mp3player.R;
import com.pelnotra.mp3player.activities.ThemedActivity;
import com.pelnotra.mp3player.helper.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

/**
 * The ringtone cutter: started with ACTION_EDIT and the song's path as data. Save copies the
 * whole MP3 frames from start to end (seconds) into the Ringtones folder and adds the new file
 * to the media store as a ringtone.
 */
public class RingdroidEditActivity extends AppCompatActivity {

    private String path;
    private String title;
    /**
     * Stays 0 when mp3agic can't read the file, and then save rejects any positive end.
     */
    private long length;
    private EditText txtStart;
    private EditText txtEnd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ringdroid_edit);
        ThemedActivity.applyTheme(this, null, findViewById(R.id.ringdroid_layout));
        path = getIntent().getData().getPath();
        // Strips a trailing .mp3 in any letter case: "Song.MP3" becomes "Song".
        title = new File(path).getName().replaceFirst("(?i)\\.mp3$", "");
        try {
            length = new Mp3File(path).getLengthInSeconds();
        } catch (Exception e) {
            length = 0;
        }
        ((TextView) findViewById(R.id.ringdroid_title)).setText(title);
        ((TextView) findViewById(R.id.ringdroid_length)).setText("Length " + Utilities.getDuration(length * 1000));
        txtStart = (EditText) findViewById(R.id.ringdroid_start);
        txtEnd = (EditText) findViewById(R.id.ringdroid_end);
        txtEnd.setText(String.valueOf(length));
        findViewById(R.id.ringdroid_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        String start = txtStart.getText().toString();
        String end = txtEnd.getText().toString();
        // With length 200, start 10 and end 40 pass, while end 250 or an end of 10 is rejected.
        if (start.isEmpty() || end.isEmpty() || Long.parseLong(end) <= Long.parseLong(start)
                || Long.parseLong(end) > length) {
            Toast.makeText(this, "Enter a start and an end (seconds) within the song, the end after the start",
                    Toast.LENGTH_LONG).show();
            return;
        }
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
        dir.mkdirs();
        // The name depends only on the title, so cutting the same song again writes to the same
        // file.
        File out = new File(dir, title + "_ringtone.mp3");
        try {
            long duration = cut(out, Long.parseLong(start), Long.parseLong(end));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, out.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, title + " ringtone");
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            // Milliseconds from cut's copied frames; since only whole frames are copied, this can
            // differ slightly from end minus start.
            values.put(MediaStore.Audio.Media.DURATION, duration);
            getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(out.getAbsolutePath()), values);
            Toast.makeText(this, "Saved " + out.getName() + " as a ringtone", Toast.LENGTH_LONG).show();
            finish();
        } catch (Exception e) {
            Toast.makeText(this, "Could not save the ringtone: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Copies the frames whose start time lies in [start, end) seconds; returns their length in ms.
     */
    private long cut(File out, long start, long end) throws Exception {
        Mp3File mp3 = new Mp3File(path);
        // endOffset is the last byte of the last frame, so the frames are contiguous in data.
        byte[] data = new byte[mp3.getEndOffset() + 1 - mp3.getStartOffset()];
        // Only the bytes between the start and end offsets are read into memory, so anything
        // outside the audio frames is left out.
        RandomAccessFile in = new RandomAccessFile(path, "r");
        try {
            in.seek(mp3.getStartOffset());
            in.readFully(data);
        } finally {
            in.close();
        }
        FileOutputStream os = new FileOutputStream(out);
        double time = 0;
        double copied = 0;
        try {
            // The loop stops at the end of data or once the running time reaches end, and it needs
            // four bytes left for a header.
            for (int pos = 0; pos + 4 <= data.length && time < end; ) {
                MpegFrame frame;
                try {
                    frame = new MpegFrame(data[pos], data[pos + 1], data[pos + 2], data[pos + 3]);
                } catch (InvalidDataException e) {
                    pos++;
                    continue;
                }
                // Samples per frame: 384 for Layer I, 576 for Layer III of MPEG 2 and 2.5, else 1152.
                int samples = MpegFrame.MPEG_LAYER_1.equals(frame.getLayer()) ? 384
                        : MpegFrame.MPEG_LAYER_3.equals(frame.getLayer())
                        && !MpegFrame.MPEG_VERSION_1_0.equals(frame.getVersion()) ? 576 : 1152;
                // For example, 1152 samples at 44100 Hz last about 26.1 ms, so a start of 10 s
                // skips roughly 383 frames.
                double frameTime = samples / (double) frame.getSampleRate();
                // Capped so a truncated last frame is not copied past the end of data.
                int frameLength = Math.min(frame.getLengthInBytes(), data.length - pos);
                // Frames are chosen by their start time, so the last copied frame starts before
                // end and can run slightly past it.
                if (time >= start) {
                    os.write(data, pos, frameLength);
                    copied += frameTime;
                }
                time += frameTime;
                pos += frameLength;
            }
        } finally {
            os.close();
        }
        // Copied seconds are rounded to whole milliseconds.
        return Math.round(copied * 1000);
    }
}
