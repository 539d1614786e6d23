/*
 * Robolectric tests of the navigation drawer, the Themes picker, the Settings screen, the
 * equalizer screen and the rating prompt. Each test checks effects that reach the main activity,
 * its Songs tab and the notification. Shadow classes stand in for device audio effects: an
 * equalizer with a level range and two presets, a bass boost whose unset strength reads 0, a
 * ten-band equalizer, and a bass boost that cannot be created. Helpers tap drawer items and slide
 * the drawer frame by frame, find views by type, and read background colours. Preferences are read
 * and written directly under K-prefixed keys.
 */
package com.pelnotra.mp3player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.graphics.drawable.*;
import android.media.audiofx.*;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.*;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.*;
import android.widget.*;

import com.pelnotra.mp3player.activities.*;
import com.pelnotra.mp3player.colorpicker2.ColorPickerSwatch;
import com.pelnotra.mp3player.helper.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.nio.*;
import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class DrawerSettingsTest {
    /**
     * K is the prefix of every preference key the tests touch. STORE is the store page that both
     * Rate App and the rating prompt are expected to open.
     */
    static final String K = "com.love.Musique.musicplayer.", STORE = "market://details?id=com.love.Musique.musicplayer";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Answers as a device does where Robolectric's equalizer has a 0..0 level range and no presets. */
    @Implements(Equalizer.class)
    public static class DeviceEqualizer extends ShadowEqualizer {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
            // The key buffer is duplicated so that reading it leaves the caller's buffer
            // untouched. The value buffer holds up to 8 bytes in the same byte order.
            ByteBuffer k = param.duplicate().order(ByteOrder.nativeOrder()), v = ByteBuffer.allocate(8).order(k.order());
            // The first int of the parameter is the id asked for. For preset names, the int at
            // offset 4 is the preset index.
            switch (k.getInt(0)) {
                // Answers the level range as two shorts, -1500 then 1500, giving sliders a span of
                // 3000.
                case Equalizer.PARAM_LEVEL_RANGE: v.putShort((short) -1500).putShort((short) 1500); break;
                case Equalizer.PARAM_GET_NUM_OF_PRESETS: v.putShort((short) 2); break;
                // Every band reads level 0 until something sets it.
                case Equalizer.PARAM_BAND_LEVEL: v.putShort((short) 0); break;
                // Preset 0 is Flat and any other index is Rock, so index 1 reads Rock.
                case Equalizer.PARAM_GET_PRESET_NAME: v.put((k.getInt(4) == 0 ? "Flat" : "Rock").getBytes()); break;
                default: return super.getDefaultParameter(param);
            }
            // flip sets the limit to the bytes written and the position to 0, so the caller reads
            // only the answer.
            return Optional.of(v.flip());
        }
    }

    /** Robolectric answers an unset bass strength with 4 bytes where 2 are read; a device gives 0. */
    @Implements(BassBoost.class)
    public static class DeviceBassBoost extends ShadowAudioEffect {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
            // Strength-supported is answered with 4 zero bytes and every other query with 2 zero
            // bytes, so strength reads 0.
            return Optional.of(ByteBuffer.allocate(param.getInt(0) == BassBoost.PARAM_STRENGTH_SUPPORTED ? 4 : 2));
        }
    }

    /** A device with more bands (10) than the screen has sliders. */
    @Implements(Equalizer.class)
    public static class TenBandEqualizer extends DeviceEqualizer {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
            // Only the band count changes, to 10, and every other parameter falls through to
            // DeviceEqualizer.
            return param.getInt(0) != Equalizer.PARAM_NUM_BANDS ? super.getDefaultParameter(param)
                    : Optional.of(ByteBuffer.allocate(2).order(ByteOrder.nativeOrder()).putShort((short) 10).flip());
        }
    }

    /** A device whose audio stack lacks bass boost: making the effect throws. */
    @Implements(BassBoost.class)
    public static class NoBassBoost {
        @Implementation
        protected void __constructor__(int priority, int audioSession) {
            // Throwing from the constructor makes every new BassBoost fail, as on a device without
            // the effect.
            throw new UnsupportedOperationException("no bass boost");
        }
    }

    static SharedPreferences sp() {
        // Reads the app's preferences file, named K plus "preferences", without going through the
        // app's code.
        return RuntimeEnvironment.getApplication().getSharedPreferences(K + "preferences", 0);
    }

    static void click(Activity a, int... ids) {
        for (int id : ids) a.findViewById(id).performClick();
        TestHost.idle();
    }

    /** Taps a drawer item ("": none) and slides the drawer, as Robolectric draws no frames. */
    static void tap(Activity a, String title) {
        ListView l = a.findViewById(R.id.fragment_navigation_drawer);
        // Matches item text exactly. The empty title matches nothing, so only the slide below
        // runs.
        for (int i = 0; i < l.getCount(); i++) if (title.equals(l.getItemAtPosition(i))) l.performItemClick(null, i, i);
        // Ten 100 ms steps, one second in all, each followed by computeScroll, carry the drawer's
        // open or close slide to its end.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            a.findViewById(R.id.main_layout).computeScroll();
        }
    }

    static <T> List<T> find(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(v)) out.add(type.cast(v));
        // Searches depth first, adding matches in child order. Views that are not groups stop the
        // recursion.
        for (int i = 0; v instanceof ViewGroup g && i < g.getChildCount(); i++) out.addAll(find(g.getChildAt(i), type));
        return out;
    }

    static int color(View v) {
        // Takes the first stop of a gradient background, or otherwise the colour of a solid one.
        return v.getBackground() instanceof GradientDrawable g ? g.getColors()[0] : ((ColorDrawable) v.getBackground()).getColor();
    }

    static Mp3PlayerFragment songsTab(FragmentActivity a) {
        // Returns the first Mp3PlayerFragment the fragment manager holds, or null if there is
        // none.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (f instanceof Mp3PlayerFragment m) return m;
        return null;
    }

    static Mp3PlayerActivity start() {
        return TestHost.start(new Intent(Intent.ACTION_MAIN)).get();
    }

    Mp3PlayerActivity startPlaying() throws Exception {
        TestHost.setUp();
        TestHost.add(TestHost.mp3(tmp.getRoot(), "a.mp3", "A", "B", "C", "Pop", 600));
        Mp3PlayerActivity a = start();
        // Tapping row 0 starts playback, which produces the notification the theme test reads.
        a.<ListView>findViewById(R.id.list_songs).performItemClick(null, 0, 0);
        TestHost.idle();
        return a;
    }

    @Test
    public void drawerListsItemsOpensByToggleTapRunsItemAndCloses() throws Exception {
        Mp3PlayerActivity a = startPlaying();
        ListView list = a.findViewById(R.id.fragment_navigation_drawer);
        List<Object> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) titles.add(list.getItemAtPosition(i));
        // Compares the drawer's item order in full, so adding or moving an item breaks this test.
        assertEquals("[Settings, Sensor, Themes, Equalizer, Ringtone Cutter, Sleep Timer, Rate App, Share App]", titles.toString());
        DrawerLayout drawer = a.findViewById(R.id.main_layout);
        // The first ImageButton in the toolbar is tapped, and the drawer is then expected to open.
        find(a.findViewById(R.id.toolbar), ImageButton.class).get(0).performClick();
        // Tapping nothing only advances the slide so the drawer finishes opening.
        tap(a, "");
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        tap(a, "Rate App");
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(STORE, shadowOf(a).getNextStartedActivity().getDataString());
        tap(a, "Share App");
        // Share is wrapped in a chooser, and the text to share sits in the chooser's EXTRA_INTENT.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=com.love.Musique.musicplayer"));
        // Ringtone Cutter is expected to move the pager back to the Songs page and show a toast
        // with instructions.
        a.setCurrentTab(2);
        tap(a, "Ringtone Cutter");
        assertEquals(0, a.<ViewPager>findViewById(R.id.pager).getCurrentItem());
        assertEquals("Press any music for 2 seconds then select Ringtone Cutter", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void themesMarksBodyColourPickIsSavedAndRepaintsAll() throws Exception {
        // A custom top colour is stored first. Picking a theme colour is expected to replace it
        // with the default top colour.
        sp().edit().putString(K + "theme_color_top_menu", "#112233").commit();
        Mp3PlayerActivity a = startPlaying();
        tap(a, "Themes");
        List<ColorPickerSwatch> swatches = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ColorPickerSwatch.class);
        int[] colors = a.getResources().getIntArray(R.array.colors_array);
        assertEquals(colors.length, swatches.size());
        // Only the swatch for 0xFF37474F is expected to carry a mark, which here means non-empty
        // text.
        for (int i = 0; i < colors.length; i++) assertEquals(colors[i] == 0xFF37474F, swatches.get(i).getText().length() > 0);
        swatches.get(0).performClick();
        // The body colour is saved as six upper-case hex digits without alpha. For example,
        // 0xFF37474F becomes #37474F.
        String body = String.format("#%06X", 0xFFFFFF & colors[0]), top = a.getString(R.string.default_top_menu);
        assertEquals(body + top, sp().getString(K + "theme_color_body", "") + sp().getString(K + "theme_color_top_menu", ""));
        Notification n = shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // In order: toolbar and tabs in the top colour, the status bar at 0.6 brightness of it,
        // the drawer at 0.8 of the body colour, then the main layout, the Songs page and the
        // notification in the body colour.
        assertArrayEquals(new int[]{Color.parseColor(top), Color.parseColor(top), Utilities.getBrightness(top, 0.6),
                        Utilities.getBrightness(body, 0.8), colors[0], colors[0], colors[0]},
                new int[]{color(a.findViewById(R.id.toolbar)), color(a.findViewById(R.id.tab_layout)), a.getWindow().getStatusBarColor(),
                        color(a.findViewById(R.id.fragment_navigation_drawer)), color(a.findViewById(R.id.main_layout)),
                        color(songsTab(a).getView().findViewById(R.id.main_layout)),
                        color(n.contentView.apply(a, null).findViewById(R.id.notification_layout))});
    }

    static void pickColour(String hex) {
        Dialog d = ShadowDialog.getLatestDialog();
        d.<EditText>findViewById(R.id.color_picker_hex).setText(hex);
        d.findViewById(R.id.color_picker_ok).performClick();
    }

    @Test
    public void settingsAreSavedShownRuleMainScreenAndOpenScreens() throws Exception {
        Mp3PlayerActivity a = startPlaying();
        // The pager has a page transformer by default, which shows that animation effects start
        // enabled.
        assertNotNull(getField(a.findViewById(R.id.pager), "mPageTransformer"));
        tap(a, "Settings");
        ShadowActivity.IntentForResult forResult = shadowOf(a).getNextStartedActivityForResult();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, forResult.intent).setup().get();
        EditText duration = s.findViewById(R.id.txt_duration);
        // The value 700 is saved as it is typed.
        duration.setText("700");
        // Clearing the field is expected to keep 700, since the reloaded screen still shows it.
        duration.setText("");
        int[] boxes = {R.id.chkGradient, R.id.chkAnimateEffects, R.id.chkMusicControl, R.id.chkIncludeSubFolder, R.id.level_bright};
        // Each box is clicked once. Afterwards only subfolders and brightness are expected
        // checked, so the other three started checked.
        click(s, boxes);
        click(s, R.id.txtPrimaryColor);
        pickColour("#123456");
        click(s, R.id.imageHeaderColor);
        // A hex value typed without # is accepted as well.
        pickColour("654321");
        // The body colour preview is tinted with an SRC_ATOP filter in the picked colour.
        assertEquals(new PorterDuffColorFilter(0xFF123456, PorterDuff.Mode.SRC_ATOP),
                s.findViewById(R.id.imageBackgroundColor).getBackground().getColorFilter());
        // Settings is started for result with request code 1.
        assertEquals(1, forResult.requestCode);
        shadowOf(a).receiveResult(forResult.intent, Activity.RESULT_OK, null);
        // After the result, the toolbar takes the header colour that was picked.
        assertEquals(0xFF654321, color(a.findViewById(R.id.toolbar)));
        // Gradient was turned off above, so the body is expected as a solid colour.
        assertEquals(0xFF123456, ((ColorDrawable) a.findViewById(R.id.main_layout).getBackground()).getColor());

        click(s, R.id.txtOpenSourceLibraries, R.id.txtSensor, R.id.txtEqualizer); // newest start comes first
        for (Class<?> c : new Class<?>[]{EqualizerActivity.class, SensorActivity.class, OpenSourceLibrariesActivity.class})
            assertEquals(new ComponentName(s, c), shadowOf(s).getNextStartedActivity().getComponent());
        click(s, R.id.txtTimer);
        // The timer item opens a dialog with a text field for the minutes.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.userInput));

        // Albums is chosen as the startup page, which is why the next start opens on page 3.
        click(s, R.id.txtStartup);
        ShadowDialog.getLatestDialog().findViewById(R.id.startup_albums).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        // A fresh Settings screen shows what was stored, not what the earlier screen held.
        s = Robolectric.setupActivity(SettingsActivity.class);
        assertEquals("700", s.<EditText>findViewById(R.id.txt_duration).getText().toString());
        // Only subfolders and brightness are expected to be saved as checked.
        for (int id : boxes) assertEquals(id == R.id.chkIncludeSubFolder || id == R.id.level_bright, s.<CompoundButton>findViewById(id).isChecked());
        a = start();
        ViewPager pager = a.findViewById(R.id.pager);
        assertEquals(3, pager.getCurrentItem());
        // With animation effects off, no page transformer is set.
        assertNull(getField(pager, "mPageTransformer"));
        a.setCurrentTab(0);
        TestHost.idle();
        assertEquals(0, a.<ListView>findViewById(R.id.list_songs).getCount());
        // With music control off, the Songs page hides its player controls.
        assertEquals(View.GONE, songsTab(a).getView().findViewById(R.id.player_control_layout).getVisibility());
    }

    @Test
    @Config(shadows = {DeviceEqualizer.class, DeviceBassBoost.class})
    public void equalizerChangesReachEffectAreSavedAndSongsTabApplies() {
        TestHost.setUp();
        EqualizerActivity e = Robolectric.setupActivity(EqualizerActivity.class);
        TestHost.idle();
        SeekBar band1 = e.findViewById(R.id.slider_1), bass = e.findViewById(R.id.bass_boost);
        Spinner presets = e.findViewById(R.id.spinner);
        Switch on = (Switch) e.<Toolbar>findViewById(R.id.host_toolbar).getMenu().findItem(R.id.menu_switch).getActionView();
        // With the shadowed band count, the sixth slider is expected to be hidden.
        assertEquals(View.GONE, e.findViewById(R.id.slider_6).getVisibility());
        // The equalizer starts off, with its sliders, bass and presets all disabled until the
        // switch is turned on.
        assertFalse(on.isChecked() || band1.isEnabled() || bass.isEnabled() || presets.isEnabled());
        // Turning the switch on enables the controls and the Equalizer effect itself.
        on.performClick();
        assertTrue(band1.isEnabled() && bass.isEnabled() && presets.isEnabled());
        Fragment f = e.getSupportFragmentManager().findFragmentById(R.id.host_container);
        Equalizer eq = getField(f, "equalizer");
        assertTrue(eq.getEnabled());
        band1.setProgress(80);
        // 900 lies 80% along the range, since -1500 + 0.8 × 3000 = 900.
        assertEquals(900, eq.getBandLevel((short) 0));
        bass.setProgress(500);
        assertEquals(500, ((BassBoost) getField(f, "bassBoost")).getRoundedStrength());
        // The preset list is filled from the shadowed names, so entry 1 is Rock.
        assertEquals("Rock", presets.getItemAtPosition(1));
        presets.setSelection(1);
        TestHost.idle();
        // Selecting a preset applies it to the effect.
        assertEquals(1, eq.getCurrentPreset());

        // A new main start is expected to rebuild the effects from the saved values: on, band 0 at
        // 900 and bass at 500.
        Mp3PlayerFragment songs = songsTab(start());
        eq = getField(songs, "equalizer");
        assertTrue(eq.getEnabled());
        assertEquals(900, eq.getBandLevel((short) 0));
        assertEquals(500, ((BassBoost) getField(songs, "bassBoost")).getRoundedStrength());
    }

    @Test
    @Config(shadows = {TenBandEqualizer.class, NoBassBoost.class})
    public void equalizerOnTenBandsWithoutBassBoostShowsEightSlidersAndNoBass() {
        // The equalizer is saved as on in advance, so its controls start enabled.
        sp().edit().putBoolean(K + "is_equalizer", true).commit();
        TestHost.setUp();
        EqualizerActivity e = Robolectric.setupActivity(EqualizerActivity.class);
        TestHost.idle();
        // Ten bands are expected to show eight sliders, the most the screen has.
        assertEquals(View.VISIBLE, e.findViewById(R.id.slider_8).getVisibility());
        // Creating the bass boost throws, and its slider is expected to be hidden instead of the
        // screen failing.
        assertEquals(View.GONE, e.findViewById(R.id.bass_boost).getVisibility());
        e.<Spinner>findViewById(R.id.spinner).setSelection(1);
        TestHost.idle();
        assertEquals(1, ((Equalizer) getField(e.getSupportFragmentManager().findFragmentById(R.id.host_container), "equalizer")).getCurrentPreset());
        // The Songs page's equalizer still covers band 9, beyond the sliders, and that band reads
        // 0.
        assertEquals(0, ((Equalizer) getField(songsTab(start()), "equalizer")).getBandLevel((short) 9));
    }

    static AlertDialog promptAfter(int starts) {
        // The reset clears the latest dialog, so null means these starts showed no prompt.
        ShadowAlertDialog.reset();
        for (int i = 0; i < starts; i++) start();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void answer(AlertDialog prompt, int button) {
        prompt.getButton(button).performClick();
        TestHost.idle();
    }

    @Test
    public void ratingPromptEveryThirdStartUntilRatedOrDeclined() {
        TestHost.setUp();
        // Two starts show nothing, and the third shows the prompt.
        assertNull(promptAfter(2));
        // Neutral only postpones, so the count starts over and the next prompt comes three starts
        // later.
        answer(promptAfter(1), AlertDialog.BUTTON_NEUTRAL);
        assertNull(promptAfter(2));
        // Positive opens the store page.
        answer(promptAfter(1), AlertDialog.BUTTON_POSITIVE);
        assertEquals(STORE, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        // Once the user has rated, three more starts show no prompt.
        assertNull(promptAfter(3));
        // Stores a count of 11 with like_app set, and the next start is expected to prompt again.
        sp().edit().putBoolean(K + "like_app", true).putInt(K + "count_usage", 11).commit();
        // Negative is expected to save like_app as false.
        answer(promptAfter(1), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(sp().getBoolean(K + "like_app", true));
    }
}
