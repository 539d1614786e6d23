/*
 * Starts the main activity on a media store holding three songs and checks what the Songs tab
 * lists: which songs are kept, their sort order, how titles are shown, and each row's artist and
 * mm:ss duration.
 */
package com.pelnotra.mp3player;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.pelnotra.mp3player.activities.Mp3PlayerActivity;
import com.pelnotra.mp3player.models.Song;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void startListsTheMediaStoreSongsInTheSongsTab() throws Exception {
        TestHost.setUp();
        File dir = tmp.newFolder("Music");
        TestHost.add(TestHost.mp3(dir, "b.mp3", "Beta.Live", "Ann", "One", "Rock", 20));
        TestHost.add(TestHost.mp3(dir, "a.mp3", "Alpha", "Bob", "Two", "Jazz", 30));
        TestHost.add(TestHost.mp3(dir, "short.mp3", "Short", "Bob", "Two", "Jazz", 10));
        Mp3PlayerActivity activity = TestHost.start(new Intent(Intent.ACTION_MAIN)).get();
        ListView list = (ListView) activity.findViewById(R.id.list_songs);
        // Short has the smallest length, 10, and is expected to be left out, so only two of the
        // three rows remain.
        assertEquals(2, list.getAdapter().getCount());
        Song first = (Song) list.getAdapter().getItem(0);
        assertEquals("Alpha", first.getSongName());
        assertEquals("Bob", first.getArtist());
        assertEquals("00:30", first.getSongDuration());
        // The title was stored as Beta.Live, and the row is expected to show only the part before
        // the dot. It also sorts after Alpha even though it was added first.
        assertEquals("Beta", ((Song) list.getAdapter().getItem(1)).getSongName());
    }
}
