/*
 * Tests the Songs tab and the MusicService behind it on four MP3s of 40, 30, 20 and 10 seconds,
 * covering listing and filtering, playback buttons, song end, notifications, failures, recent
 * plays, menu sorting and the full-screen player. start launches the main activity and finds the
 * Mp3PlayerFragment, its view and its song list, and every helper reads those fields, so start
 * must run first. The service is reached through G.serviceMusic, and the shadow media player's
 * data source is compared with a song's URI to tell which song is loaded. Playback time advances
 * only when the main looper is idled, which idleFor does by whole seconds.
 */
package com.pelnotra.mp3player;

import static com.pelnotra.mp3player.activities.SettingsFragment.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.*;

import com.pelnotra.mp3player.activities.*;
import com.pelnotra.mp3player.adapters.SongListAdapter;
import com.pelnotra.mp3player.helper.G;
import com.pelnotra.mp3player.models.*;
import com.pelnotra.mp3player.services.MusicService;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SongsTabTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private ActivityController<Mp3PlayerActivity> controller;
    private Mp3PlayerActivity activity;
    private MusicPlayerActivity player;
    private Mp3PlayerFragment fragment;
    private ListView list;
    private View v;

    @Before
    public void setUp() throws Exception {
        app = TestHost.setUp();
        File dir = tmp.newFolder("Music");
        // The list shows this song as Cherry, so the title is cut at the dot.
        TestHost.add(TestHost.mp3(dir, "c.mp3", "Cherry.Live", "Ann", "Xa", "Pop", 40));
        TestHost.add(TestHost.mp3(dir, "a.mp3", "Apple", "Bob", "Za", "Pop", 30));
        TestHost.add(TestHost.mp3(dir, "b.mp3", "Banana", "Cid", "Ya", "Pop", 20));
        // Tiny, at 10 s, never appears: every listing here holds at most three songs, so the
        // default duration filter drops it.
        TestHost.add(TestHost.mp3(dir, "t.mp3", "Tiny", "Ann", "Xa", "Pop", 10));
    }

    /**
     * Mode 0 is MODE_PRIVATE, and the file name comes from the same string resource the app uses,
     * so tests write and read the app's own settings.
     */
    private SharedPreferences sp() { return app.getSharedPreferences(app.getString(R.string.preference_file_key), 0); }

    private void start() {
        controller = TestHost.start(new Intent(Intent.ACTION_MAIN));
        activity = controller.get();
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof Mp3PlayerFragment) fragment = (Mp3PlayerFragment) f;
        v = fragment.getView();
        list = v.findViewById(R.id.list_songs);
    }

    private Song song(int i) { return (Song) list.getAdapter().getItem(i); }
    /**
     * A fresh row view is built with no recycled view, so it reflects the current preferences
     * without any layout pass.
     */
    private View row(int i) { return list.getAdapter().getView(i, null, list); }
    private String names() {
        String s = "";
        // Names are joined in adapter order with spaces; trim drops the leading space, and an
        // empty list gives "".
        for (int i = 0; i < list.getAdapter().getCount(); i++) s += " " + song(i).getSongName();
        return s.trim();
    }
    private static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }
    private static boolean shown(View v, int id) { return v.findViewById(id).getVisibility() == View.VISIBLE; }
    private static void click(View v, int id) { v.findViewById(id).performClick(); TestHost.idle(); }
    /**
     * Position pos counts in the current sorted, filtered list; by default that is Apple 0, Banana
     * 1, Cherry 2.
     */
    private void tap(int pos) { shadowOf(list).performItemClick(pos); TestHost.idle(); }
    private void idleFor(int s) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s)); }
    /**
     * The fake item carries only an id, which is all the fragment's menu handling reads here.
     */
    private void menu(int id) { fragment.onOptionsItemSelected(new RoboMenuItem(id)); TestHost.idle(); }
    private static void seek(SeekBar bar) {
        // 9000 ms with fromUser true is treated as a user seek, and the service position must then
        // equal it exactly.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 9000, true);
        TestHost.idle();
        assertEquals(9000, G.serviceMusic.getMediaPosition());
    }

    private void assertPlaying(int pos) {
        assertEquals(pos, G.serviceMusic.getSongPos());
        // Comparing data sources proves the player actually loaded that song, not just that the
        // service index changed.
        assertEquals(DataSource.toDataSource(app, song(pos).getSongUri()),
                shadowOf(G.serviceMusic.getMediaPlayer()).getDataSource());
        assertTrue(G.serviceMusic.isPlaying());
    }

    @Test
    public void listsSongsOverTheFilterInTheSavedOrderAndArt() {
        // Worked example: a 25000 ms filter keeps Cherry (40 s) and Apple (30 s) and drops Banana
        // and Tiny; artist descending puts Bob's Apple before Ann's Cherry.
        sp().edit().putLong(DURATION_FILTER, 25000).putString(SORTING_OPTION, "artist").putString(SORTING_ORDER, "DESC")
                .putBoolean(SHOW_ALBUM_ART, false).commit();
        start();
        assertEquals("Apple Cherry", names());
        View r = row(1);
        // Durations are formatted as mm:ss, so 40 s shows as 00:40.
        assertEquals("CherryAnn00:40", text(r, R.id.song_name) + text(r, R.id.song_artist) + text(r, R.id.song_duration));
        assertFalse(shown(r, R.id.song_album_art));
    }

    @Test
    public void tapPlaysViaServiceSeekBarFollowsAndSeeks() {
        start();
        tap(1);
        assertPlaying(1);
        assertEquals(1, ((SongListAdapter) list.getAdapter()).getSelectedPosition());
        assertTrue(shown(v, R.id.btnPause) && !shown(v, R.id.btnPlay));
        idleFor(3);
        SeekBar bar = v.findViewById(R.id.seekBar);
        // Three seconds of looper time give about 3000 ms of progress, within a 100 ms margin.
        assertEquals(3000, bar.getProgress(), 100);
        // The elapsed time may read 00:02 or 00:03; the end is Banana's 00:20.
        assertTrue((text(v, R.id.txtStart) + text(v, R.id.txtEnd)).matches("00:0[23]00:20"));
        seek(bar);
    }

    @Test
    public void buttonsPlayPauseAndStepWrapping() {
        start();
        // Position 2 is last, so next wraps to 0 and previous from 0 wraps back to 2.
        tap(2);
        click(v, R.id.btnNext);
        assertPlaying(0);
        click(v, R.id.btnPrevious);
        assertPlaying(2);
        click(v, R.id.btnPause);
        assertTrue(!G.serviceMusic.isPlaying() && shown(v, R.id.btnPlay));
        click(v, R.id.btnPlay);
        assertPlaying(2);
        assertTrue(shown(v, R.id.btnPause));
    }

    @Test
    public void shuffleAndRepeatToggleSavedWithToasts() {
        start();
        // Each button toggles, so two clicks return it to off; the toast uses a custom view with
        // toastText, and the preference holds the new state.
        for (String on : new String[]{"Shuffle On", "Shuffle Off", "Repeat On", "Repeat Off"}) {
            boolean shuffle = on.startsWith("S");
            click(v, shuffle ? R.id.btnShuffle : R.id.btnRepeat);
            assertEquals(on, text(ShadowToast.getLatestToast().getView(), R.id.toastText));
            assertEquals(on.endsWith("On"), sp().getBoolean(shuffle ? IS_SHUFFLE : IS_REPEAT, false));
        }
    }

    @Test
    public void songEndStartsNextOrSameWithRepeat() {
        start();
        tap(1);
        // Twenty-one seconds pass Banana's 20 s end, so playback moves on to position 2, Cherry.
        idleFor(21);
        assertPlaying(2);
        click(v, R.id.btnRepeat);
        // With repeat on, 41 s covers Cherry's 40 s and the same song restarts, so the position
        // stays 2 and playback is back under 2000 ms.
        idleFor(41);
        assertPlaying(2);
        assertTrue(G.serviceMusic.getMediaPosition() < 2000);
    }

    @Test
    public void notificationButtonsReachServiceAndWork() {
        start();
        tap(0);
        ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals(R.layout.notification_mediacontroller, nm.getAllNotifications().get(0).contentView.getLayoutId());
        String[] actions = "PAUSE PLAY NEXT PREVIOUS STOP".split(" ");
        // Request codes pair by index with the action names; FLAG_NO_CREATE only returns a pending
        // intent the app already made with that code and action.
        int[] codes = {101, 105, 103, 102, 104};
        for (int i = 0; i < 5; i++) {
            // The remote view is inflated again on each pass so it shows the notification as it is
            // now.
            View n = nm.getAllNotifications().get(0).contentView.apply(app, new FrameLayout(app));
            // Trace: PAUSE on Apple, PLAY resumes Apple, NEXT moves to Banana, PREVIOUS seen while
            // on Banana returns to Apple, STOP seen on Apple.
            assertEquals(i == 3 ? "Banana" : "Apple", text(n, R.id.notify_song_name));
            assertTrue(i == 1 == shown(n, R.id.notify_btn_play) && i != 1 == shown(n, R.id.notify_btn_pause));
            // The fragment's own play button must match the notification, showing only while
            // paused.
            assertEquals(i == 1, shown(v, R.id.btnPlay));
            Intent sent = shadowOf(PendingIntent.getService(app, codes[i],
                    new Intent("com.love.Musique.musicplayer." + actions[i]), PendingIntent.FLAG_NO_CREATE)).getSavedIntent();
            assertEquals(MusicService.class.getName(), app.getPackageManager().resolveService(sent, 0).serviceInfo.name);
            // STOP is only checked to resolve to the service and is not sent, so playback is still
            // on in the last pass.
            if (i < 4) G.serviceMusic.onStartCommand(sent, 0, i);
            TestHost.idle();
            assertEquals(i != 0, G.serviceMusic.isPlaying());
            if (i > 0 && i < 4) assertPlaying(i == 2 ? 1 : 0);
        }
    }

    @Test
    public void afterBackTheServiceUnboundGoesOnFromTheNotificationUntilDestroyed() {
        start();
        tap(0);
        MusicService service = G.serviceMusic;
        // With the activity not the task root, back goes through the app's own handling before the
        // controller tears the activity down.
        shadowOf(activity).setIsTaskRoot(false);
        activity.onBackPressed();
        controller.pause().stop().destroy();
        // Destroying the activity leaves exactly one connection unbound, the one to the music
        // service.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        service.onUnbind(null); // the system's call once no screen is bound
        assertTrue(service.isPlaying());
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call must pause playback with no activity present.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(service.isPlaying());
        service.onStartCommand(new Intent("com.love.Musique.musicplayer.NEXT"), 0, 1);
        TestHost.idle();
        assertTrue(service.isPlaying() && service.getSongPos() == 1);
        service.onDestroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(service.getMediaPlayer()).getState());
        // After onDestroy the player is released, no task remains on the main looper and no
        // phone-state events are listened for.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        assertEquals(0, shadowOf(phone).getEventFlags());
    }

    @Test
    public void songsThatCannotBeOpenedAreSkippedUntilAllHaveFailed() {
        start();
        // The shadow player throws on this song's source, so tapping it must skip to position 1
        // instead of stopping.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, song(0).getSongUri()), new IOException("gone"));
        tap(0);
        assertPlaying(1);
        // Songs 1 and 2 are made to fail as well while song 0 still fails, so every song fails and
        // playback ends rather than cycling.
        for (int i = 1; i < 3; i++) ShadowMediaPlayer.addException(DataSource.toDataSource(app, song(i).getSongUri()), new IOException("gone"));
        tap(0);
        assertFalse(G.serviceMusic.isPlaying());
    }

    @Test
    public void playedSongsGoToRecentlyPlayed() {
        start();
        long recent = Playlist.getPlaylistIdByName(app, "Recently Played");
        // Both startup playlists exist once the activity has started.
        assertTrue(recent > 0 && Playlist.getPlaylistIdByName(app, "Favorites") > 0);
        tap(2);
        tap(0);
        tap(2);
        Cursor c = app.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", recent),
                new String[]{"audio_id"}, null, null, "play_order");
        String ids = "";
        while (c.moveToNext()) ids += c.getInt(0) + " ";
        // Plays go 2, 0, 2, yet the list holds song 0 then song 2 once each: a replayed song
        // leaves its earlier place and goes to the end.
        assertEquals(song(0).getSongId() + " " + song(2).getSongId() + " ", ids);
    }

    @Test
    public void menuTogglesArtSearchesAndSorts() {
        start();
        assertTrue(shown(row(0), R.id.song_album_art));
        menu(R.id.action_album);
        // The album-art menu item turns the setting off and saves it, and rows built afterwards
        // hide the art.
        assertFalse(sp().getBoolean(SHOW_ALBUM_ART, true));
        assertFalse(shown(row(0), R.id.song_album_art));
        menu(R.id.action_search);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.userInput)).setText("aNA");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        // The search ignores case and matches inside titles, so "aNA" finds only Banana, and the
        // service's song count follows the filtered list.
        assertEquals("Banana", names());
        assertEquals(1, G.serviceMusic.getSongCount());
        click(v, R.id.btnShowAllSongs);
        assertEquals("Apple Banana Cherry", names());
        // The same column again flips the order; another keeps it.
        int[] ids = {R.id.sortArtist, R.id.sortArtist, R.id.sortDuration, R.id.sortAlbum, R.id.sortYear, R.id.sortDateAdded, R.id.sortTitle};
        // Worked example: artist ascending gives Ann, Bob, Cid; a second click reverses it;
        // duration then keeps descending, 40, 30, 20 s; album descending gives Za, Ya, Xa; for
        // year and date_added only the saved option is checked; title descending gives Cherry,
        // Banana, Apple.
        String[] want = {"artist Cherry Apple Banana", "artist Banana Apple Cherry", "duration Cherry Apple Banana",
                "album Apple Banana Cherry", "year ", "date_added ", "title Cherry Banana Apple"};
        for (int i = 0; i < ids.length; i++) {
            menu(ids[i]);
            assertTrue((sp().getString(SORTING_OPTION, null) + " " + names()).startsWith(want[i]));
        }
    }

    private View openedPlayer(int pos) {
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(MusicPlayerActivity.class.getName(), i.getComponent().getClassName());
        // The intent carries the three listed songs and the selected position, and the player is
        // built from that same intent.
        assertEquals(3, ((java.util.List<?>) i.getSerializableExtra("com.love.Musique.musicplayer.current_songs")).size());
        assertEquals(pos, i.getIntExtra("com.love.Musique.musicplayer.current_position", -1));
        player = Robolectric.buildActivity(MusicPlayerActivity.class, i).setup().get();
        // The decor view lets the click and text helpers work on the player's views.
        return player.getWindow().getDecorView();
    }

    @Test
    public void fullScreenOpensOnSelectedSongAndDrivesService() {
        start();
        tap(1);
        click(v, R.id.btnFullScreen);
        View pv = openedPlayer(1);
        assertEquals("Banana Cid", text(pv, R.id.player_song_name) + " " + text(pv, R.id.player_artist));
        click(pv, R.id.player_pause);
        assertTrue(!G.serviceMusic.isPlaying() && shown(pv, R.id.player_play));
        click(pv, R.id.player_play);
        assertTrue(G.serviceMusic.isPlaying() && shown(pv, R.id.player_pause));
        click(pv, R.id.player_next);
        assertPlaying(2);
        assertEquals("Cherry", text(pv, R.id.player_song_name));
        click(pv, R.id.player_previous);
        assertPlaying(1);
        idleFor(2);
        // Two seconds after previous restarts Banana the start reads 00:01 or 00:02 and the end
        // 00:20.
        assertTrue((text(pv, R.id.player_start) + text(pv, R.id.player_end)).matches("00:0[12]00:20"));
        seek(pv.findViewById(R.id.player_seek_bar));
        player.onBackPressed();
        assertTrue(player.isFinishing());
    }

    @Test
    public void withoutMusicControlTapOpensPlayerAndPlays() {
        // With music control off, a tap opens the full-screen player directly and playback still
        // starts on the tapped song.
        sp().edit().putBoolean(ENABLE_MUSIC_CONTROL, false).commit();
        start();
        tap(2);
        View pv = openedPlayer(2);
        assertPlaying(2);
        assertEquals("Cherry", text(pv, R.id.player_song_name));
        assertTrue(shown(pv, R.id.player_pause));
    }
}
