/*
 * Exercises the long-press menu of the first row in the Songs list against one MP3 entered into
 * the media store, judging each action by its effect: playlist membership, the default ringtone, a
 * cut ringtone file, rewritten ID3 tags, a share chooser and deletion. Every test calls open
 * first, because open sets the activity and list fields that longPress, pick, count and
 * answerPrompt all read. pick presses row 0, clicks the chosen item on the popup the shadow
 * recorded last, then idles so posted work can finish. Dialogs are reached through the
 * latest-dialog shadows, so each helper acts on whichever dialog opened most recently.
 */
package com.pelnotra.mp3player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;
import com.pelnotra.mp3player.activities.Mp3PlayerActivity;
import com.pelnotra.mp3player.activities.Mp3PlayerFragment;
import com.pelnotra.mp3player.activities.PlaylistsFragment;
import com.pelnotra.mp3player.helper.G;
import com.pelnotra.mp3player.models.Playlist;
import com.pelnotra.mp3player.models.Song;
import com.pelnotra.mp3player.ringdroid.RingdroidEditActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SongActionsTest {
    /**
     * Each test gets a fresh folder, so the MP3 written in setUp never carries tag edits from an
     * earlier test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File file;
    private Uri uri;
    private Mp3PlayerActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
        // The tests later read these arguments back as title, artist, album and genre, and the
        // cutter expects a length of 00:20 from the last one.
        file = TestHost.mp3(tmp.newFolder("Music"), "alpha.mp3", "Alpha", "Bob", "Two", "Jazz", 20);
        // The returned media-store URI is what the ringtone and share tests compare against and
        // what the delete test counts rows under.
        uri = TestHost.add(file);
    }

    private void open(Intent intent) {
        // Both fields are reassigned, so after a second open call, as in removeFromPlaylist, the
        // helpers act on the new activity's list.
        activity = TestHost.start(intent).get();
        list = (ListView) activity.findViewById(R.id.list_songs);
    }

    private PopupMenu longPress() {
        // The listener is called directly with position 0 and id 0, so every action picked through
        // this helper targets the first song shown.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private void pick(int action) {
        PopupMenu popup = longPress();
        // The real MenuItem from the popup's menu is passed, so the app's handler sees the same
        // item id a user's tap would give it.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(action));
        // Runs after each action so that work it posted can complete before the test asserts.
        TestHost.idle();
    }

    private int count(Uri table, String selection, String... args) {
        // A null selection with no arguments counts every row under the URI; try-with-resources
        // closes the cursor even when the query result is counted and returned at once.
        try (Cursor c = activity.getContentResolver().query(table, null, selection, args, null)) {
            return c.getCount();
        }
    }

    private Uri members(long playlistId) {
        // Membership rows are counted by audio_id under this per-playlist URI on the external
        // volume.
        return MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
    }

    private void answerPrompt(String text) {
        // Expects the latest alert dialog to be the name prompt, holding an EditText with id
        // userInput; the positive button submits it.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) prompt.findViewById(R.id.userInput)).setText(text);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
    }

    /**
     * Start and end are typed as text and the save click does the checking, so callers judge the
     * outcome by toast or by the output file.
     */
    private static void save(RingdroidEditActivity cutter, String start, String end) {
        ((EditText) cutter.findViewById(R.id.ringdroid_start)).setText(start);
        ((EditText) cutter.findViewById(R.id.ringdroid_end)).setText(end);
        cutter.findViewById(R.id.ringdroid_save).performClick();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void addToPlaylistPickedOrNew() {
        open(new Intent(Intent.ACTION_MAIN));
        // The song id is taken from the adapter so that membership can be checked by audio_id.
        int id = ((Song) list.getAdapter().getItem(0)).getSongId();
        pick(R.id.action_add_to_playlist);
        // Item 1 is Favorites; item 0 leads to the name prompt, as the later clickOnItem(0)
        // followed by answerPrompt shows.
        assertEquals("Favorites", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[1]);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(1, count(members(Playlist.getPlaylistIdByName(activity, "Favorites")), "audio_id = ?", "" + id));

        pick(R.id.action_add_to_playlist);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // A name of only a space is refused with a toast, and the playlist count stays at the two
        // playlists present from startup.
        answerPrompt(" ");
        assertEquals("Please enter a playlist name", ShadowToast.getTextOfLatestToast());
        assertEquals(2, count(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null));

        pick(R.id.action_add_to_playlist);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        answerPrompt("Road");
        assertEquals(1, count(members(Playlist.getPlaylistIdByName(activity, "Road")), "audio_id = ?", "" + id));
        ListView tab = null;
        // The Playlists tab's list is found by scanning the fragments by type rather than by tab
        // position.
        for (Object f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof PlaylistsFragment) tab = (ListView) ((PlaylistsFragment) f).getView().findViewById(R.id.browse_list);
        }
        // Favorites, the startup playlist and the new Road make three rows, with Road last at
        // index 2 and its name in cursor column 1.
        assertEquals(3, tab.getAdapter().getCount());
        assertEquals("Road", ((Cursor) tab.getAdapter().getItem(2)).getString(1));
    }

    @Test
    public void removeFromPlaylist() {
        open(new Intent(Intent.ACTION_MAIN));
        long fav = Playlist.getPlaylistIdByName(activity, "Favorites");
        // The recently-played helper is given the Favorites id, putting the song into Favorites
        // without going through the menu.
        Playlist.addToRecentlyPlayList(activity.getContentResolver(), (int) ContentUris.parseId(uri), fav);
        // The playlist id extra makes the reopened list show only that playlist's members, here
        // the single song just added.
        open(new Intent().putExtra(Mp3PlayerActivity.IS_FIRST_STARTUP, false).putExtra(Mp3PlayerFragment.PLAYLIST_ID, fav));
        assertEquals(1, list.getAdapter().getCount());
        // Inside a playlist view the menu has no add-to-playlist entry, so findItem gives null.
        assertNull(longPress().getMenu().findItem(R.id.action_add_to_playlist));
        pick(R.id.action_remove_from_playlist);
        assertEquals(0, count(members(fav), null));
        assertEquals(0, list.getAdapter().getCount());
        // Removal affects only playlist membership: the song stays in the media store.
        assertEquals(1, count(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null));
    }

    @Test
    public void setAsRingtone() {
        open(new Intent(Intent.ACTION_MAIN));
        pick(R.id.action_set_as_ringtone);
        // The system default ringtone becomes the song's media-store URI, not its file path.
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
        assertEquals("Alpha is set as ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ringtoneCutter() throws Exception {
        open(new Intent(Intent.ACTION_MAIN));
        // Playback is started first so the test can show that opening the cutter stops it.
        list.performItemClick(list.getChildAt(0), 0, 0);
        TestHost.idle();
        assertTrue(G.serviceMusic.isPlaying());
        pick(R.id.action_ringtone_cutter);
        assertFalse(G.serviceMusic.isPlaying());
        // The cutter is launched by explicit component with the song's file path as the intent
        // data.
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.pelnotra.mp3player.ringdroid.RingdroidEditActivity", edit.getComponent().getClassName());
        assertEquals(file.getPath(), edit.getData().getPath());

        RingdroidEditActivity cutter = Robolectric.buildActivity(RingdroidEditActivity.class, edit).setup().get();
        // The cutter shows the file name without its extension, "alpha", not the tag title
        // "Alpha".
        assertEquals("alpha", text(cutter, R.id.ringdroid_title));
        assertTrue(text(cutter, R.id.ringdroid_length).contains("00:20"));
        File out = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "alpha_ringtone.mp3");
        // Three bad inputs: no start, no end, and start equal to end; each must toast, and the
        // later exists check shows none of them wrote a file.
        for (String[] bad : new String[][]{{"", "10"}, {"5", ""}, {"10", "10"}}) {
            // Reset so the toast checked belongs to this attempt alone.
            ShadowToast.reset();
            save(cutter, bad[0], bad[1]);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Enter a start and an end"));
        }
        assertFalse(out.exists());
        save(cutter, "5", "10");
        // 1152 samples at 44.1 kHz a frame: the frames starting in [5 s, 10 s) are numbers 192..382.
        assertEquals(191, new Mp3File(out).getFrameCount());
        // Each kept frame is 417 bytes, so the output holds exactly the 191 frames and nothing
        // more: 191 × 417 = 79,647 bytes.
        assertEquals(191 * 417, out.length());
        // The saved file is also entered into the media store with is_ringtone set.
        assertEquals(1, count(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data = ? AND is_ringtone = 1", out.getPath()));
    }

    @Test
    public void editTrackInfo() throws Exception {
        open(new Intent(Intent.ACTION_MAIN));
        pick(R.id.action_edit);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The id, old and new arrays line up by index: title, artist, album, genre.
        int[] ids = {R.id.editTitle, R.id.editArtist, R.id.editAlbum, R.id.editGenre};
        String[] old = {"Alpha", "Bob", "Two", "Jazz"}, now = {"Omega", "Eve", "Three", "Chillhop"};
        for (int i = 0; i < 4; i++) {
            EditText field = (EditText) dialog.findViewById(ids[i]);
            assertEquals(old[i], field.getText().toString());
            field.setText(now[i]);
        }
        // OK writes the tags into the file itself, which the test checks by reading the ID3v2 tag
        // back.
        dialog.findViewById(R.id.btnOK).performClick();
        TestHost.idle();
        ID3v2 tag = new Mp3File(file).getId3v2Tag();
        assertArrayEquals(now, new String[]{tag.getTitle(), tag.getArtist(), tag.getAlbum(), tag.getGenreDescription()});
        Song song = (Song) list.getAdapter().getItem(0);
        // The list's Song object and its row view both pick up the new values without reopening
        // the activity.
        assertArrayEquals(new String[]{"Omega", "Eve", "Three"}, new String[]{song.getSongName(), song.getArtist(), song.getSongAlbumName()});
        assertEquals("Omega", ((TextView) list.getChildAt(0).findViewById(R.id.song_name)).getText().toString());
        // The edited path is passed to the media scanner so the store can pick up the changed
        // tags.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getPath()));
        pick(R.id.action_edit); // a genre outside ID3v1's list is read back from the file
        assertEquals("Chillhop", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editGenre)).getText().toString());
    }

    @Test
    public void shareFile() {
        open(new Intent(Intent.ACTION_MAIN));
        pick(R.id.action_share_file);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The real share intent travels inside the chooser as EXTRA_INTENT, and its stream is the
        // content URI.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deleteOnlyAfterYes() {
        open(new Intent(Intent.ACTION_MAIN));
        pick(R.id.action_delete);
        // Answering no first must leave both the store row and the list row in place.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestHost.idle();
        assertEquals(1, count(uri, null));
        assertEquals(1, list.getAdapter().getCount());
        pick(R.id.action_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        // Only after yes does the row leave the media store and the list.
        assertEquals(0, count(uri, null));
        assertEquals(0, list.getAdapter().getCount());
    }
}
