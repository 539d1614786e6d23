/*
 * Persists sensor settings and keeps their on-screen controls in step: a master switch in the
 * options menu, shake and proximity child switches, and a seek bar for the shake level. Each
 * toggle or drag writes straight to the shared preference file with commit, and the boolean fields
 * mirror those stored values. onCreate derives the tint colour, onCreateView loads preferences and
 * wires the child controls, and onCreateOptionsMenu adds the master switch and then tints
 * everything. That last step depends on the views from onCreateView already being assigned. While
 * the master is off, every child control is disabled and shown unchecked.
 */
package com.pelnotra.mp3player.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.Toast;

import com.pelnotra.mp3player.R;
import com.pelnotra.mp3player.helper.Utilities;

public class SensorFragment extends Fragment {

    private Switch switchSensor, switchSensorShake, switchSensorProximity;
    /**
     * Mirrors the stored master flag (default false); the child switches and the seek bar are
     * enabled only while it is true.
     */
    private boolean isSensorOn;
    private boolean isSensorShakeOn;
    private boolean isSensorProximityOn;
    private float sensorShakeLevel;
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;
    private RadioGroup rdoSensorLevel;
    private RadioButton levelSoft, levelMedium, levelHard;
    private String bodyColor;
    /**
     * Colour applied to the thumbs and tracks of switches that are on and to the seek bar,
     * computed once in onCreate.
     */
    private int switchColor;
    private Float seekBarEffect;
    private SeekBar seekSensor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // This is a local that shadows the sp field; the field itself is assigned only in
        // onCreateView.
        SharedPreferences sp = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        bodyColor = sp.getString("com.love.Musique.musicplayer.theme_color_body", getResources().getString(R.string.default_body_color));
        seekBarEffect = 3.5f;
        // The body colour from preferences, or the resource default, is passed with the factor 3.5
        // to Utilities.getBrightness to get the tint.
        switchColor = Utilities.getBrightness(bodyColor, seekBarEffect);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {


        final View v = inflater.inflate(R.layout.fragment_sensor, container, false);

        sp = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        editor = sp.edit();

        isSensorOn = sp.getBoolean("com.love.Musique.musicplayer.sensor_on", false);
        isSensorShakeOn = sp.getBoolean("com.love.Musique.musicplayer.sensor_shake_on", true);
        isSensorProximityOn = sp.getBoolean("com.love.Musique.musicplayer.sensor_proximity_on", true);
        // The stored shake level defaults to 3, which the seek bar shows as progress 20.
        sensorShakeLevel = sp.getFloat("com.love.Musique.musicplayer.sensor_shake_level", 3);

        switchSensorShake = (Switch) v.findViewById(R.id.sensorShakeSwitch);
        switchSensorShake.setChecked(isSensorShakeOn);
        // setChecked runs before this listener is attached, so loading the saved state neither
        // writes it back nor shows a toast.
        switchSensorShake.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                editor.putBoolean("com.love.Musique.musicplayer.sensor_shake_on", isChecked);
                editor.commit();

                isSensorShakeOn = isChecked;
                if (isChecked) {
                    Toast.makeText(getActivity(), "Shake Sensor On", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "Shake Sensor Off", Toast.LENGTH_SHORT).show();
                }
                // Enabling the seek bar needs both the master and the shake switch; seekSensor is
                // assigned further down, but this listener only fires later, after that
                // assignment.
                seekSensor.setEnabled(isSensorOn && isSensorShakeOn);
                changeSensorShakeColor();
            }
        });

        switchSensorProximity = (Switch) v.findViewById(R.id.sensorProximitySwitch);
        switchSensorProximity.setChecked(isSensorProximityOn);
        switchSensorProximity.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("com.love.Musique.musicplayer.sensor_proximity_on", isChecked);
                editor.commit();

                isSensorProximityOn = isChecked;
                if (isChecked) {
                    Toast.makeText(getActivity(), "Hover & Wave Sensor On", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "Hover & Wave Sensor Off", Toast.LENGTH_SHORT).show();
                }

                changeSensorProximityColor();
            }
        });

        seekSensor = (SeekBar) v.findViewById(R.id.seek_shake_sensor_level);
        seekSensor.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // progress 0 maps to a shake level of 1.0, each step adds 0.1
                int seekLevel = (progress + 10);
                // For example, progress 25 gives 35, and 35 / 10 gives a stored level of 3.5.
                float level = (float) (seekLevel) / 10;

                // Every progress change commits at once, so a drag writes many times, once per
                // step passed.
                editor.putFloat("com.love.Musique.musicplayer.sensor_shake_level", level);
                editor.commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // This inverts the listener's mapping: 3.0 * 10 - 10 = 20. The listener is already
        // attached, so a non-zero result fires it and saves the same level again; a level of 1.0
        // gives 0, which matches the starting progress and writes nothing.
        seekSensor.setProgress(Math.round((sensorShakeLevel * 10) - 10));

        // Both switches' enabled state and the seek bar's are set here from the loaded flags;
        // onCreateOptionsMenu may change them again.
        seekSensor.setEnabled(isSensorOn && isSensorShakeOn);

        switchSensorShake.setEnabled(isSensorOn);
        switchSensorProximity.setEnabled(isSensorOn);
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_switch, menu);
        // The master switch is the menu item's action view, so it exists only once the options
        // menu has been built.
        switchSensor = (Switch) menu.findItem(R.id.menu_switch).getActionView();
        switchSensor.setChecked(isSensorOn);

        // This runs before the master listener is attached. If the master is off, it unchecks the
        // child switches, and their listeners save false for them and show their Off toasts.
        checkIfSensorOn();

        switchSensor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("com.love.Musique.musicplayer.sensor_on", isChecked);
                editor.commit();

                isSensorOn = isChecked;

                switchSensorShake.setEnabled(isSensorOn);
                switchSensorProximity.setEnabled(isSensorOn);
                seekSensor.setEnabled(isSensorOn && isSensorShakeOn);

                if (isSensorOn) {
                    Toast.makeText(getActivity(), "Sensor On", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "Sensor Off", Toast.LENGTH_SHORT).show();
                }

                // Turning the master off clears both child flags and switches. Turning it on
                // leaves them unchecked, and the user must re-enable each one.
                checkIfSensorOn();
                changeSensorColor();
            }
        });

        // Must come after switchSensor is assigned, because changeSensorColor uses it.
        setTheme();
    }

    public void setTheme() {
        // Below Lollipop nothing is tinted, including the master switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            seekSensor.getProgressDrawable().setColorFilter(switchColor, PorterDuff.Mode.SRC_ATOP);
            seekSensor.getThumb().setColorFilter(switchColor, PorterDuff.Mode.SRC_ATOP);

            changeSensorColor();
            changeSensorShakeColor();
            changeSensorProximityColor();
        }
    }

    /**
     * Only acts when the master is off; turning the master on restores nothing here.
     */
    private void checkIfSensorOn() {
        if (!isSensorOn) {
            isSensorShakeOn = false;
            isSensorProximityOn = false;
            seekSensor.setEnabled(isSensorOn && isSensorShakeOn);
            // setChecked(false) on a checked switch fires its listener, which persists false and
            // shows a toast.
            switchSensorShake.setChecked(isSensorOn);
            switchSensorShake.setEnabled(isSensorOn);
            switchSensorProximity.setChecked(isSensorOn);
            switchSensorProximity.setEnabled(isSensorOn);

            changeSensorProximityColor();
            changeSensorShakeColor();
        }
    }

    /**
     * The thumb and track get switchColor when on, and the colour parsed from
     * default_switch_off_color when off.
     */
    public void changeSensorColor() {
        if (isSensorOn) {
            switchSensor.getThumbDrawable().setColorFilter(switchColor, PorterDuff.Mode.SRC_ATOP);
            switchSensor.getTrackDrawable().setColorFilter(switchColor, PorterDuff.Mode.SRC_ATOP);

        } else {
            // The off colour is read and parsed separately for the thumb and for the track; the
            // shake and proximity methods below follow the same pattern for their switches.
            switchSensor.getThumbDrawable().setColorFilter(Color.parseColor(getResources().getString(R.string.default_switch_off_color)), PorterDuff.Mode.SRC_ATOP);
            switchSensor.getTrackDrawable().setColorFilter(Color.parseColor(getResources().getString(R.string.default_switch_off_color)), PorterDuff.Mode.SRC_ATOP);
        }
    }

    public void changeSensorShakeColor() {
        if (isSensorShakeOn) {
            switchSensorShake.getThumbDrawable().setColorFilter(switchColor, PorterDuff.Mode.SRC_ATOP);
            switchSensorShake.getTrackDrawable().setColorFilter(switchColor, PorterDuff.Mode.SRC_ATOP);

        } else {
            switchSensorShake.getThumbDrawable().setColorFilter(Color.parseColor(getResources().getString(R.string.default_switch_off_color)), PorterDuff.Mode.SRC_ATOP);
            switchSensorShake.getTrackDrawable().setColorFilter(Color.parseColor(getResources().getString(R.string.default_switch_off_color)), PorterDuff.Mode.SRC_ATOP);
        }
    }

    public void changeSensorProximityColor() {
        if (isSensorProximityOn) {
            switchSensorProximity.getThumbDrawable().setColorFilter(switchColor, PorterDuff.Mode.SRC_ATOP);
            switchSensorProximity.getTrackDrawable().setColorFilter(switchColor, PorterDuff.Mode.SRC_ATOP);

        } else {
            switchSensorProximity.getThumbDrawable().setColorFilter(Color.parseColor(getResources().getString(R.string.default_switch_off_color)), PorterDuff.Mode.SRC_ATOP);
            switchSensorProximity.getTrackDrawable().setColorFilter(Color.parseColor(getResources().getString(R.string.default_switch_off_color)), PorterDuff.Mode.SRC_ATOP);
        }
    }
}
