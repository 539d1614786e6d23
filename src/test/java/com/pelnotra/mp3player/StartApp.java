/*
 * Starts the app on real MP3 files, prints the Songs tab's rows as title, artist and duration, and
 * saves a PNG screenshot of the window. Files are entered into the media store before the activity
 * starts, so the list is built from them.
 */
package com.pelnotra.mp3player;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelnotra.mp3player.activities.Mp3PlayerActivity;
import com.pelnotra.mp3player.models.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * Starts the app as a device would, on the MP3 files of -Dmusic.dir entered into the media store:
 * prints what the Songs tab lists and writes a screenshot to -Dscreenshot (target/screenshot.png).
 * Run: mvn -q test -Dtest=StartApp -Dmusic.dir=FOLDER
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        TestHost.setUp();
        // With no music.dir set, the working directory is searched; only names ending in .mp3 in
        // any letter case are taken.
        File[] files = new File(System.getProperty("music.dir", ".")).listFiles((d, n) -> n.toLowerCase().endsWith(".mp3"));
        // Sorting adds the files in path order, so repeated runs enter them in the same order.
        Arrays.sort(files);
        for (File f : files) {
            TestHost.add(f);
        }
        Mp3PlayerActivity activity = TestHost.start(new Intent(Intent.ACTION_MAIN)).get();
        ListAdapter songs = ((ListView) activity.findViewById(R.id.list_songs)).getAdapter();
        System.out.println("Songs tab (" + songs.getCount() + "):");
        for (int i = 0; i < songs.getCount(); i++) {
            Song s = (Song) songs.getItem(i);
            System.out.println("  " + s.getSongName() + " | " + s.getArtist() + " | " + s.getSongDuration());
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and root.draw renders the whole window
        // into it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The default path is relative to the working directory; the absolute form is what gets
        // printed.
        File out = new File(System.getProperty("screenshot", "target/screenshot.png")).getAbsoluteFile();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out);
    }
}
