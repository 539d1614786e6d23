/*
 * Robolectric tests of the browse tabs: playlists, artists, albums, genres and folders at pager
 * pages 1 to 5, all filled from the media store. Each test taps rows, which opens a new
 * Mp3PlayerActivity with a filtered song list, and checks that list. Other tests cover the
 * long-press popup, the search filter with Show all, playing a chosen song in a folder, reloading
 * pages that already exist, and theme colours. setUp creates three songs, two in Music and one in
 * Music/sub, and each test builds on them.
 */
package com.pelnotra.mp3player;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.*;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.*;

import com.pelnotra.mp3player.activities.*;
import com.pelnotra.mp3player.adapters.PagerAdapter;
import com.pelnotra.mp3player.helper.G;
import com.pelnotra.mp3player.models.Playlist;
import com.pelnotra.mp3player.models.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class BrowseTabsTest {
    private Context app;
    private SharedPreferences sp;
    private File music;
    /**
     * These are the content Uris returned for the three songs. Their ids go into the Favorites
     * playlist, and beta is also the data source the player is expected to use.
     */
    private Uri alpha, beta, gamma;

    @Before
    public void setUp() throws Exception {
        app = TestHost.setUp();
        sp = app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // The songs are placed under external storage so that the Folders tab finds Music and its
        // sub folder.
        music = new File(Environment.getExternalStorageDirectory(), "Music");
        // The apostrophe in Ann's stays, so tapping that artist later filters on a value that
        // contains a quote.
        alpha = TestHost.add(TestHost.mp3(music, "a.mp3", "Alpha", "Ann's", "One", "Rock", 20));
        beta = TestHost.add(TestHost.mp3(music, "b.mp3", "Beta", "Bob", "Two", "Jazz", 20));
        // Gamma sits one level deeper, in Music/sub, so the Music folder lists it only once
        // subfolders are included.
        gamma = TestHost.add(TestHost.mp3(new File(music, "sub"), "c.mp3", "Gamma", "Bob", "Two", "Rock", 20));
    }

    private static Mp3PlayerActivity main() {
        return TestHost.start(new Intent(Intent.ACTION_MAIN)).get();
    }

    private static Fragment page(Mp3PlayerActivity a, int t) {
        // Reads the fragment the adapter holds for page t. It does not select the tab, so the page
        // must already have been created.
        return ((PagerAdapter) ((ViewPager) a.findViewById(R.id.pager)).getAdapter()).getCurrentFragment(t);
    }

    private static BrowseFragment tab(Mp3PlayerActivity a, int t) {
        ((TabLayout) a.findViewById(R.id.tab_layout)).getTabAt(t).select();
        // Idles after selecting so the page change and its loading have run before the fragment is
        // fetched.
        TestHost.idle();
        return (BrowseFragment) page(a, t);
    }

    private static ListView list(BrowseFragment f) {
        return (ListView) f.getView().findViewById(R.id.browse_list);
    }

    private static List<String> rows(BrowseFragment f) {
        List<String> titles = new ArrayList<>();
        // Column 1 of each row's cursor is taken as the title shown, and the tests compare these
        // strings.
        for (int i = 0; i < list(f).getCount(); i++) titles.add(((Cursor) list(f).getItemAtPosition(i)).getString(1));
        return titles;
    }

    private static List<String> songs(Activity a) {
        ListView l = (ListView) a.findViewById(R.id.list_songs);
        List<String> names = new ArrayList<>();
        // The Songs list holds Song objects, not cursors, so names come from getSongName.
        for (int i = 0; i < l.getCount(); i++) names.add(((Song) l.getItemAtPosition(i)).getSongName());
        return names;
    }

    // Taps the row titled so on the tab and starts the activity it opens.
    private static Mp3PlayerActivity open(Mp3PlayerActivity a, int t, String title) {
        BrowseFragment f = tab(a, t);
        ListView l = list(f);
        int i = rows(f).indexOf(title);
        // Clicks through the ListView, so the fragment's item click listener runs with the row's
        // real position and id.
        l.performItemClick(l.getChildAt(i), i, l.getItemIdAtPosition(i));
        Intent intent = shadowOf(a).getNextStartedActivity();
        // The default of true makes a missing extra fail as well, so a browsed list must be marked
        // as not being the first startup.
        assertFalse(intent.getBooleanExtra(Mp3PlayerActivity.IS_FIRST_STARTUP, true));
        // Starts the sent intent as a new activity. Each call returns a fresh screen, while a
        // stays on its tab and can open more.
        return TestHost.start(intent).get();
    }

    private void favorites(Uri... songs) {
        long id = Playlist.getPlaylistIdByName(app, "Favorites");
        // Puts each song into the Favorites playlist, found by name, in the order given. The int
        // id is the Uri's last segment.
        for (Uri song : songs) Playlist.addToRecentlyPlayList(app.getContentResolver(), (int) ContentUris.parseId(song), id);
    }

    @Test
    public void eachTabListsItsItemsFromTheMediaStore() {
        // Writes album art onto Alpha's row so the Albums tab has a path to show for album One.
        ContentValues art = new ContentValues();
        art.put(MediaStore.Audio.Albums.ALBUM_ART, "/art/one.png");
        app.getContentResolver().update(alpha, art, null, null);
        Mp3PlayerActivity a = main();
        // Bob, Two and Rock each belong to two songs, yet every tab is expected to list each name
        // once, sorted.
        assertEquals(asList("Favorites", "Recently Played"), rows(tab(a, 1)));
        assertEquals(asList("Ann's", "Bob"), rows(tab(a, 2)));
        BrowseFragment albums = tab(a, 3);
        assertEquals(asList("One", "Two"), rows(albums));
        // Column 3 of the first album row is expected to carry the art path written above.
        assertEquals("/art/one.png", ((Cursor) list(albums).getItemAtPosition(0)).getString(3));
        assertEquals(asList("Jazz", "Rock"), rows(tab(a, 4)));
        // Folders are listed by their last path segment: Music, then its sub folder.
        assertEquals(asList("Music", "sub"), rows(tab(a, 5)));
    }

    @Test
    public void tappingAnItemListsExactlyItsSongs() {
        Mp3PlayerActivity a = main();
        // Gamma is added before Alpha, but the Favorites list is expected in name order.
        favorites(gamma, alpha);
        assertEquals(asList("Alpha", "Gamma"), songs(open(a, 1, "Favorites")));
        assertEquals(asList("Alpha"), songs(open(a, 2, "Ann's")));
        assertEquals(asList("Beta", "Gamma"), songs(open(a, 3, "Two")));
        assertEquals(asList("Alpha", "Gamma"), songs(open(a, 4, "Rock")));
        // Without the subfolder setting, Music lists only the two files directly in it.
        assertEquals(asList("Alpha", "Beta"), songs(open(a, 5, "Music")));
        // commit writes the setting before returning, so the next open reads it.
        sp.edit().putBoolean(SettingsFragment.INCLUDE_SUBFOLDER, true).commit();
        assertEquals(asList("Alpha", "Beta", "Gamma"), songs(open(a, 5, "Music")));
    }

    @Test
    public void playlistViewOffersRemoveAndRemovesTheSong() {
        Mp3PlayerActivity a = main();
        favorites(beta, alpha);
        // On the plain Songs list, the popup offers adding to a playlist but not removing.
        PopupMenu popup = longPress(a, 0);
        assertNotNull(popup.getMenu().findItem(R.id.action_add_to_playlist));
        assertNull(popup.getMenu().findItem(R.id.action_remove_from_playlist));
        Mp3PlayerActivity p = open(a, 1, "Favorites");
        popup = longPress(p, 0);
        assertNull(popup.getMenu().findItem(R.id.action_add_to_playlist));
        // Row 0 of Favorites is Alpha, since the list comes out Alpha then Beta, so removing it
        // leaves Beta.
        popup.getMenu().performIdentifierAction(R.id.action_remove_from_playlist, 0);
        assertEquals(asList("Beta"), songs(p));
        // Reopening Favorites from the main screen shows the removal was written to the store and
        // not just to this list.
        assertEquals(asList("Beta"), songs(open(a, 1, "Favorites")));
    }

    private static PopupMenu longPress(Activity a, int i) {
        ListView l = (ListView) a.findViewById(R.id.list_songs);
        // Calls the listener directly with position and id both set to i, since the tests need
        // only its popup.
        l.getOnItemLongClickListener().onItemLongClick(l, l.getChildAt(i), i, i);
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    @Test
    public void folderAndSelectedSongPlayThatSong() {
        main();
        // Gives a folder path and a song inside it. The folder's list is Alpha and Beta, so b.mp3
        // sits at position 1.
        Intent intent = new Intent(app, Mp3PlayerActivity.class).putExtra(Mp3PlayerFragment.FOLDER_PATH, music.getPath())
                .putExtra(Mp3PlayerFragment.SELECTED_SONG_PATH, new File(music, "b.mp3").getPath());
        TestHost.start(intent);
        assertTrue(G.serviceMusic.isPlaying());
        // Beta's position in the folder list, not in the full library, is expected as the playing
        // index.
        assertEquals(1, G.serviceMusic.getSongPos());
        assertEquals(DataSource.toDataSource(app, beta), shadowOf(G.serviceMusic.getMediaPlayer()).getDataSource());
    }

    @Test
    public void showAllClearsTheFilter() {
        // The ARTIST extra limits the list to Bob's two songs.
        Mp3PlayerActivity a = TestHost.start(new Intent(app, Mp3PlayerActivity.class).putExtra(Mp3PlayerFragment.ARTIST, "Bob")).get();
        assertEquals(asList("Beta", "Gamma"), songs(a));
        shadowOf(a).clickMenuItem(R.id.action_search);
        // Search answers through a dialog, and "gam" narrows the artist-filtered list to Gamma.
        answer("gam");
        assertEquals(asList("Gamma"), songs(a));
        View showAll = a.findViewById(R.id.btnShowAllSongs);
        assertEquals(View.VISIBLE, showAll.getVisibility());
        showAll.performClick();
        // Show all is expected to drop both the search text and the artist filter, giving the
        // whole library.
        assertEquals(asList("Alpha", "Beta", "Gamma"), songs(a));
    }

    private static void answer(String text) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.userInput)).setText(text);
        // Idled after OK so the work the button starts has run before the list is checked.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idle();
    }

    @Test
    public void playlistsAndAlbumsTabsReload() {
        Mp3PlayerActivity a = main();
        BrowseFragment playlists = (BrowseFragment) page(a, 1);
        // Long-pressing row 1 and choosing Add to playlist opens a chooser dialog.
        longPress(a, 1).getMenu().performIdentifierAction(R.id.action_add_to_playlist, 0);
        // Item 0 of the chooser is taken, and the follow-up prompt is answered with Road.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        answer("Road");
        // The playlists page was fetched before Road existed. It is expected to show Road without
        // being selected again.
        assertEquals(asList("Favorites", "Recently Played", "Road"), rows(playlists));
        BrowseFragment albums = tab(a, 3);
        // Album art is shown by default once one album has an art path.
        assertEquals(View.VISIBLE, art(albums));
        // The Songs page is off screen: its menu item as the Songs tab would get it.
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof Mp3PlayerFragment) f.onOptionsItemSelected(new RoboMenuItem(R.id.action_album));
        // The Songs fragment's album menu item is expected to turn art off in the Albums page's
        // existing adapter.
        assertEquals(View.GONE, art(albums));
    }

    private static int art(BrowseFragment albums) {
        // Passing null as the convertView builds a fresh row, so the visibility reflects the
        // current setting rather than an old view.
        return list(albums).getAdapter().getView(0, null, list(albums)).findViewById(R.id.browse_image).getVisibility();
    }

    @Test
    public void eachTabTakesTheThemeAndChangesWithIt() {
        Mp3PlayerActivity a = main();
        // The default body colour is expected as the first stop of a gradient background.
        int body = Color.parseColor(a.getString(R.string.default_body_color));
        // With the ViewPager's default off-screen limit of one, selecting tab 2 creates pages 1 to
        // 3.
        tab(a, 2);
        for (int i = 1; i <= 3; i++) assertEquals(body, ((GradientDrawable) bg(a, i)).getColors()[0]);
        theme(a, "#112233", false);
        // With gradient off, each page is expected to get a solid ColorDrawable in the body
        // colour, with full alpha added.
        for (int i = 1; i <= 3; i++) assertEquals(0xFF112233, ((ColorDrawable) bg(a, i)).getColor());
        // Moving to tab 5 creates pages 4 and 5, which have not been painted yet.
        tab(a, 5);
        theme(a, "#445566", true);
        // With gradient on, the new pages take a GradientDrawable whose first colour is the saved
        // body colour.
        for (int i = 4; i <= 5; i++) assertEquals(0xFF445566, ((GradientDrawable) bg(a, i)).getColors()[0]);
    }

    private static Drawable bg(Mp3PlayerActivity a, int t) {
        return page(a, t).getView().getBackground();
    }

    // Saves colours as Settings would and returns from it.
    private void theme(Mp3PlayerActivity a, String body, boolean gradient) {
        sp.edit().putString(SettingsFragment.THEME_COLOR_BODY, body).putBoolean(SettingsFragment.ENABLE_GRADIENT_EFFECT, gradient).commit();
        // The drawer's Settings item starts the settings screen, and its result is fed back at
        // once.
        a.onDrawerItemSelected(null, "Settings");
        // Returning RESULT_OK is what makes the activity reread the saved colours and repaint the
        // pages it holds.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, null);
    }
}
