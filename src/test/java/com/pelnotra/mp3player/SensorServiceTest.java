/*
 * Robolectric tests of MusicService's reactions while three songs play. The Sensor screen saves
 * its switches and shake level, and the service registers or drops listeners when that screen
 * returns. A shake above the level skips to the next song, but only once per second. Covering the
 * proximity sensor toggles play, and a quick wave skips. Phone calls pause and later resume only a
 * song that was playing. The sleep timer pauses after the minutes entered, and an empty entry is
 * refused. Time moves with the main looper clock through clock().
 */
package com.pelnotra.mp3player;

import static android.telephony.TelephonyManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;

import com.pelnotra.mp3player.activities.Mp3PlayerActivity;
import com.pelnotra.mp3player.activities.SensorActivity;
import com.pelnotra.mp3player.activities.SettingsActivity;
import com.pelnotra.mp3player.helper.G;
import com.pelnotra.mp3player.helper.ShakeDetector;
import com.pelnotra.mp3player.services.MusicService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
// MusicService times the wave with System.currentTimeMillis: instrumented, it follows the looper clock
@Config(instrumentedPackages = "com.pelnotra.mp3player.services")
public class SensorServiceTest {
    private static final String K = "com.love.Musique.musicplayer.";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ShadowSensorManager sensors;
    private Sensor accel, prox;
    private Mp3PlayerActivity main;
    private MusicService service;

    /** A phone with an accelerometer and a proximity sensor, three songs, the first one playing. */
    private void start(boolean sensorOn) throws Exception {
        // Shake level 2 is in units of gravity, so shake(1.8) stays below it and shake(2.5) goes
        // above.
        prefs().edit().putBoolean(K + "sensor_on", sensorOn).putFloat(K + "sensor_shake_level", 2f).commit();
        accel = SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build();
        // A maximum range of 5 lets a reading of 5 mean far and 0 mean near.
        prox = SensorBuilder.newBuilder().setType(Sensor.TYPE_PROXIMITY).setMaximumRange(5f).build();
        sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(accel);
        sensors.addSensor(prox);
        TestHost.setUp();
        File dir = tmp.newFolder("Music");
        for (int i = 0; i < 3; i++) TestHost.add(TestHost.mp3(dir, i + ".mp3", "Song" + i, "A", "B", "Pop", 90));
        main = TestHost.start(new Intent(Intent.ACTION_MAIN)).get();
        service = G.serviceMusic;
        // Checks that the service the app holds is the same one TestHost started, so the sensor
        // listeners belong to it.
        assertSame(TestHost.service, service);
        // Starts the first song, so every test begins playing at position 0.
        main.findViewById(R.id.btnPlay).performClick();
        TestHost.idle();
        assertPlaying(true, 0);
    }

    private SharedPreferences prefs() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    private void assertPlaying(boolean playing, int song) {
        assertEquals(playing, service.isPlaying());
        assertEquals(song, service.getSongPos());
    }

    private void drawer(String title) {
        ListView list = (ListView) main.findViewById(R.id.fragment_navigation_drawer);
        for (int i = 0; i < list.getCount(); i++) if (title.equals(list.getItemAtPosition(i))) list.performItemClick(null, i, i);
        TestHost.idle();
    }

    private void send(Sensor s, float... values) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(s, values).build(), s);
        TestHost.idle();
    }

    private void shake(float g) {
        send(accel, g * SensorManager.GRAVITY_EARTH, 0, 0);
    }

    private void clock(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void sensorScreenSavesAndLocksSwitchesAndServiceFollowsOnReturn() throws Exception {
        start(false);
        // These are the service's own listener objects, so registration can be checked exactly.
        SensorEventListener shaker = ReflectionHelpers.getField(service, "mShakeDetector");
        SensorEventListener hover = ReflectionHelpers.getField(service, "proximitySensorEventListener");
        assertFalse(sensors.hasListener(shaker));
        drawer("Sensor");
        ShadowActivity.IntentForResult sent = shadowOf(main).getNextStartedActivityForResult();
        // The Sensor screen is started for result with request code 0.
        assertEquals(0, sent.requestCode);
        SensorActivity screen = Robolectric.buildActivity(SensorActivity.class, sent.intent).setup().get();
        TestHost.idle();
        Switch master = (Switch) ((Toolbar) screen.findViewById(R.id.host_toolbar)).getMenu().findItem(R.id.menu_switch).getActionView();
        Switch shakeSw = (Switch) screen.findViewById(R.id.sensorShakeSwitch);
        Switch hoverSw = (Switch) screen.findViewById(R.id.sensorProximitySwitch);
        SeekBar level = (SeekBar) screen.findViewById(R.id.seek_shake_sensor_level);
        // With the master switch off, nothing on the screen can be changed.
        assertFalse(master.isChecked() || shakeSw.isEnabled() || hoverSw.isEnabled() || level.isEnabled());
        master.performClick();
        assertTrue(prefs().getBoolean(K + "sensor_on", false));
        assertTrue(shakeSw.isEnabled() && hoverSw.isEnabled());
        assertFalse(shakeSw.isChecked() || level.isEnabled());
        // Turning shake on saves it and enables the level slider.
        shakeSw.performClick();
        assertTrue(prefs().getBoolean(K + "sensor_shake_on", false) && level.isEnabled());
        level.setProgress(5);
        assertEquals(1.5f, prefs().getFloat(K + "sensor_shake_level", 0), 0.001);
        // Returning, even when cancelled, makes the service reread the settings and register only
        // the shake listener, on the accelerometer.
        shadowOf(main).receiveResult(sent.intent, Activity.RESULT_CANCELED, null);
        assertTrue(sensors.hasListener(shaker, accel));
        assertFalse(sensors.hasListener(hover));
        // The level is also written to the shared threshold that the shake detector compares
        // against.
        assertEquals(1.5f, ShakeDetector.SHAKE_THRESHOLD_GRAVITY, 0.001);
        // Hover is turned on, then the master switch is turned off, which is expected to save both
        // sensor settings as off and clear every switch.
        hoverSw.performClick();
        master.performClick();
        assertFalse(prefs().getBoolean(K + "sensor_on", true) || prefs().getBoolean(K + "sensor_shake_on", true));
        assertFalse(shakeSw.isChecked() || shakeSw.isEnabled() || hoverSw.isChecked() || level.isEnabled());
        // On this return the service is expected to drop every listener, including the proximity
        // one.
        shadowOf(main).receiveResult(sent.intent, Activity.RESULT_CANCELED, null);
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void shakeOverTheLevelPlaysTheNextSong() throws Exception {
        start(true);
        // A shake of 1.8 g is below the level of 2 and changes nothing.
        shake(1.8f);
        assertPlaying(true, 0);
        // A shake of 2.5 g skips from song 0 to song 1.
        shake(2.5f);
        assertPlaying(true, 1);
        shake(2.5f); // the same shake's next reading
        assertPlaying(true, 1);
        // After a second, a new shake counts again and moves on to song 2.
        clock(1000);
        shake(2.5f);
        assertPlaying(true, 2);
        clock(1000);
        // Sensors are turned off directly in preferences, and checkSensor makes the service drop
        // its listeners, so even 4 g is ignored.
        prefs().edit().putBoolean(K + "sensor_on", false).commit();
        service.checkSensor();
        shake(4f);
        assertPlaying(true, 2);
    }

    @Test
    public void coverTogglesPlayAndAQuickWaveSkips() throws Exception {
        start(true);
        // Covering the sensor pauses the playing song.
        send(prox, 0);
        assertPlaying(false, 0);
        clock(2000);
        // Uncovering after two seconds is slow and leaves the song paused.
        send(prox, 5);
        assertPlaying(false, 0);
        // Covering again resumes the song.
        send(prox, 0);
        assertPlaying(true, 0);
        // Uncovering 300 ms after a cover counts as a quick wave and skips to song 1.
        clock(300);
        send(prox, 5);
        assertPlaying(true, 1);
    }

    @Test
    public void callsPauseAndResumeOnlyWhatWasPlaying() throws Exception {
        start(false);
        TelephonyManager tm = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call pauses the song that was playing.
        shadowOf(tm).setCallState(CALL_STATE_RINGING);
        assertPlaying(false, 0);
        // Answering and then ending the call resumes it.
        shadowOf(tm).setCallState(CALL_STATE_OFFHOOK);
        shadowOf(tm).setCallState(CALL_STATE_IDLE);
        assertPlaying(true, 0);
        shadowOf(tm).setCallState(CALL_STATE_OFFHOOK);
        assertPlaying(false, 0);
        shadowOf(tm).setCallState(CALL_STATE_IDLE);
        assertPlaying(true, 0);
        // After the user pauses, a call that comes and goes must not start playback.
        main.findViewById(R.id.btnPause).performClick();
        shadowOf(tm).setCallState(CALL_STATE_RINGING);
        shadowOf(tm).setCallState(CALL_STATE_IDLE);
        assertPlaying(false, 0);
    }

    @Test
    public void sleepTimerPausesAfterTheMinutesAndRefusesAnEmptyEntry() throws Exception {
        start(false);
        drawer("Sleep Timer");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.userInput)).setText("1");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        // Looper time here also drives the timer the dialog starts.
        clock(59000);
        assertTrue(service.isPlaying());
        clock(2000);
        assertFalse(service.isPlaying());
        main.findViewById(R.id.btnPlay).performClick();
        drawer("Settings");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.txtTimer).performClick();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Pressing OK with the field left empty shows a toast and sets no timer.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        assertEquals("Please enter the minutes", ShadowToast.getTextOfLatestToast());
        // Two idle minutes pass without a pause, which shows that no timer was started.
        clock(120000);
        assertTrue(service.isPlaying());
    }
}
