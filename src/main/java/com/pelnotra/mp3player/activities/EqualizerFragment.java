/*
 * Builds an Android equalizer screen with one slider per device band, a bass boost slider, a
 * preset spinner and an on/off switch in the toolbar. Saved slider positions and the on/off flag
 * are read from the app's SharedPreferences when the view is created and pushed into an Equalizer
 * and a BassBoost opened on audio session 0. Every later slider move, preset choice or switch
 * toggle updates the engine and commits the new value back through the one shared editor. The call
 * order matters: onCreate derives the tint colour, onCreateView builds the engines, sliders and
 * spinner, and onCreateOptionsMenu then adds the switch and applies the theme. That last step
 * works on the views and engines created earlier, so it needs them to exist.
 */
package com.pelnotra.mp3player.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnotra.mp3player.R;
import com.pelnotra.mp3player.helper.Utilities;

import java.util.ArrayList;
import java.util.List;

public class EqualizerFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {
    //attributes
    private boolean isEqualizer;
    private LinearLayout layout;
    private String bodyColor;
    /**
     * Tint for the sliders and for the switch when it is on, computed once in onCreate from the
     * saved body colour.
     */
    private int switchColor;
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;
    private Switch switchEqualizer;
    private Spinner equalizerPresetSpinner;
    /**
     * Makes the spinner ignore its first onItemSelected call, which the spinner fires on its own
     * after setAdapter, so opening the screen doesn't replace the saved band levels with preset 0.
     */
    private boolean isFirstLoad;

    /**
     * Saved slider positions on the 0..100 progress scale; bands default to 50 (level 0 at the
     * centre), bass boost to 0.
     */
    private int bassBoostPos;
    private int band1Pos;
    private int band2Pos;
    private int band3Pos;
    private int band4Pos;
    private int band5Pos;
    private int band6Pos;
    private int band7Pos;
    private int band8Pos;

    //Bass boost and equalizer controls
    private TextView txtBass = null;
    private SeekBar sbBassBoost = null;
    private Equalizer equalizer = null;
    private BassBoost bassBoost = null;
    /**
     * Band level range in millibels from getBandLevelRange; the 0..100 defaults stay in place only
     * when no equalizer could be created, and then numBands is 0 so no slider maths uses them.
     */
    private int minLevel = 0;
    private int maxLevel = 100;
    /**
     * Number of bands the equalizer reports; stays 0 without an equalizer, and that hides every
     * slider.
     */
    private int numBands;
    static final int MAX_SLIDERS = 8; // Must match the XML layout
    private SeekBar[] sliders = new SeekBar[MAX_SLIDERS];
    TextView[] sliderLabels = new TextView[MAX_SLIDERS];


    public EqualizerFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called, which is where the equalizer switch is created
        // and the theme applied.
        setHasOptionsMenu(true);
        isFirstLoad = true;
        numBands = 0;

        //Set default color from theme color
        SharedPreferences sp = getActivity().getSharedPreferences(getString(R.string
                        .preference_file_key),
                Context.MODE_PRIVATE);
        bodyColor = sp.getString("com.love.Musique.musicplayer.theme_color_body", getResources().getString(R.string
                .default_body_color));
        // Stays fixed for the fragment's life; a new body colour only takes effect when onCreate
        // runs again.
        switchColor = Utilities.getBrightness(bodyColor, 3.5);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        // Inflate the layout for this fragment
        final View v = inflater.inflate(R.layout.fragment_equalizer, container, false);
        layout = (LinearLayout) v.findViewById(R.id.main_layout);

        //Initialise attributes from sharedPreference
        sp = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context
                .MODE_PRIVATE);
        // One editor is shared by all listeners, and each write is followed by commit(), which
        // saves to disk synchronously on the UI thread.
        editor = sp.edit();
        isEqualizer = sp.getBoolean("com.love.Musique.musicplayer.is_equalizer", false);
        bassBoostPos = sp.getInt("com.love.Musique.musicplayer.bass_boost", 0);
        band1Pos = sp.getInt("com.love.Musique.musicplayer.band1", 50);
        band2Pos = sp.getInt("com.love.Musique.musicplayer.band2", 50);
        band3Pos = sp.getInt("com.love.Musique.musicplayer.band3", 50);
        band4Pos = sp.getInt("com.love.Musique.musicplayer.band4", 50);
        band5Pos = sp.getInt("com.love.Musique.musicplayer.band5", 50);
        band6Pos = sp.getInt("com.love.Musique.musicplayer.band6", 50);
        band7Pos = sp.getInt("com.love.Musique.musicplayer.band7", 50);
        band8Pos = sp.getInt("com.love.Musique.musicplayer.band8", 50);

        //Initialise view
        sbBassBoost = (SeekBar) v.findViewById(R.id.bass_boost);
        // The fragment is the listener for every seek bar; onProgressChanged tells them apart by
        // reference.
        sbBassBoost.setOnSeekBarChangeListener(this);
        txtBass = (TextView) v.findViewById(R.id.txtBass);

        sliders[0] = (SeekBar) v.findViewById(R.id.slider_1);
        sliders[1] = (SeekBar) v.findViewById(R.id.slider_2);
        sliders[2] = (SeekBar) v.findViewById(R.id.slider_3);
        sliders[3] = (SeekBar) v.findViewById(R.id.slider_4);
        sliders[4] = (SeekBar) v.findViewById(R.id.slider_5);
        sliders[5] = (SeekBar) v.findViewById(R.id.slider_6);
        sliders[6] = (SeekBar) v.findViewById(R.id.slider_7);
        sliders[7] = (SeekBar) v.findViewById(R.id.slider_8);

        // Initialise the equalizer engine; it stays null if the device does not support it
        try {
            equalizer = new Equalizer(0, 0);
        } catch (RuntimeException debug) {
        }

        // Read the initial settings
        if (equalizer != null) {
            // The saved on/off state is restored before any band level is set.
            equalizer.setEnabled(isEqualizer);

            numBands = equalizer.getNumberOfBands();

            final short[] bandLevelRange = equalizer.getBandLevelRange();

            minLevel = bandLevelRange[0];
            maxLevel = bandLevelRange[1];
            // Bounded by both limits because a device may report more bands than the layout's
            // eight sliders.
            for (int i = 0; i < numBands && i < MAX_SLIDERS; i++) {
                equalizer.getBandFreqRange((short) i);
                // The listener is attached before the saved progress is set, so a setProgress that
                // changes the value also runs onProgressChanged, which applies the level to the
                // engine and stores the same value again.
                sliders[i].setOnSeekBarChangeListener(this);

                //Set saved progress to sliders
                if(i == 0)
                    sliders[i].setProgress(band1Pos);
                else if(i == 1)
                    sliders[i].setProgress(band2Pos);
                else if(i == 2)
                    sliders[i].setProgress(band3Pos);
                else if(i == 3)
                    sliders[i].setProgress(band4Pos);
                else if(i == 4)
                    sliders[i].setProgress(band5Pos);
                else if(i == 5)
                    sliders[i].setProgress(band6Pos);
                else if(i == 6)
                    sliders[i].setProgress(band7Pos);
                else if(i == 7)
                    sliders[i].setProgress(band8Pos);

            }
        }

        // Hide the unused sliders
        for (int i = numBands; i < MAX_SLIDERS; i++) {
            sliders[i].setVisibility(View.GONE);
        }

        // Initialise the bass boost engine; it stays null if the device does not support it
        try {
            bassBoost = new BassBoost(0, 0);
        } catch (RuntimeException debug) {
        }
        if (bassBoost != null) {
            // The listener was attached earlier, so this also sets the engine's strength and
            // enabled state through onProgressChanged.
            sbBassBoost.setProgress(bassBoostPos);
        } else {
            sbBassBoost.setVisibility(View.GONE);
            txtBass.setVisibility(View.GONE);
        }


        // Get the preset names
        List<String> equalizerPresetNames = new ArrayList<>();
        // The adapter is backed by this list, which is filled below before setAdapter, so the
        // spinner shows all preset names.
        ArrayAdapter<String> equalizerPresetSpinnerAdapter = new ArrayAdapter<>(getActivity(),
                R.layout.spinner_item, equalizerPresetNames);
        equalizerPresetSpinnerAdapter.setDropDownViewResource(android.R.layout
                .simple_spinner_dropdown_item);
        equalizerPresetSpinner = (Spinner) v.findViewById(R.id.spinner);
        // Each new view's spinner reports its first selection again.
        isFirstLoad = true;

        // The null check is in the loop condition, so without an equalizer the spinner stays
        // empty.
        for (short i = 0; equalizer != null && i < equalizer.getNumberOfPresets(); i++) {
            equalizerPresetNames.add(equalizer.getPresetName(i));
        }

        equalizerPresetSpinner.setAdapter(equalizerPresetSpinnerAdapter);

        equalizerPresetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!isFirstLoad) {
                    // The preset changes the engine's band levels; the loop below reads them back
                    // to move the sliders and update the stored positions.
                    equalizer.usePreset((short) position);

                    short numberFrequencyBands = equalizer.getNumberOfBands();
                    final short[] bandLevelRange = equalizer.getBandLevelRange();
                    minLevel = bandLevelRange[0];
                    maxLevel = bandLevelRange[1];
                    for (short i = 0; i < numberFrequencyBands && i < MAX_SLIDERS; i++) {
                        final int equalizerBandCurrentLevel = equalizer.getBandLevel(i);

                        // Map the band level onto the 0..100 slider range, centred at 50
                        int progress = Math.round(equalizerBandCurrentLevel * 100 / (maxLevel -
                                minLevel)) + 50;
                        // This also runs onProgressChanged, which sets the same band level back on
                        // the engine and commits it.
                        sliders[i].setProgress(progress);

                        if (i == 0) {
                            // The value saved is read back from the slider, so it is the progress
                            // the SeekBar actually holds.
                            editor.putInt("com.love.Musique.musicplayer.band1", sliders[i].getProgress());
                            editor.commit();
                        } else if (i == 1) {
                            editor.putInt("com.love.Musique.musicplayer.band2", sliders[i].getProgress());
                            editor.commit();
                        } else if (i == 2) {
                            editor.putInt("com.love.Musique.musicplayer.band3", sliders[i].getProgress());
                            editor.commit();
                        } else if (i == 3) {
                            editor.putInt("com.love.Musique.musicplayer.band4", sliders[i].getProgress());
                            editor.commit();
                        } else if (i == 4) {
                            editor.putInt("com.love.Musique.musicplayer.band5", sliders[i].getProgress());
                            editor.commit();
                        } else if (i == 5) {
                            editor.putInt("com.love.Musique.musicplayer.band6", sliders[i].getProgress());
                            editor.commit();
                        } else if (i == 6) {
                            editor.putInt("com.love.Musique.musicplayer.band7", sliders[i].getProgress());
                            editor.commit();
                        } else if (i == 7) {
                            editor.putInt("com.love.Musique.musicplayer.band8", sliders[i].getProgress());
                            editor.commit();
                        }
                    }
                } else {
                    // The first call is used up here; every later selection applies its preset.
                    isFirstLoad = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        updateSliders();
        updateBassBoost();

        return v;
    }

    /**
     * Call if theme is changed
     */
    public void setTheme() {
        // Sliders are tinted only on API 21 and above; the switch colour below is applied on every
        // version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (int i = 0; i < numBands && i < MAX_SLIDERS; i++) {
                equalizer.getBandFreqRange((short) i);
                sliders[i].getProgressDrawable().setColorFilter(switchColor, PorterDuff.Mode
                    .SRC_ATOP);
                sliders[i].getThumb().setColorFilter(switchColor, PorterDuff.Mode
                        .SRC_ATOP);


            }
            sbBassBoost.getProgressDrawable().setColorFilter(switchColor, PorterDuff.Mode
                    .SRC_ATOP);
            sbBassBoost.getThumb().setColorFilter(switchColor, PorterDuff.Mode
                    .SRC_ATOP);

        }

        // Uses switchEqualizer, so this must run after onCreateOptionsMenu has found the switch.
        changeEqualizerColor();
    }

    public String formatBandLabel(int[] band) {
        // Expects band[0] and band[1] in milliHertz; {60000, 230000} gives "60Hz-230Hz".
        return milliHzToString(band[0]) + "-" + milliHzToString(band[1]);
    }

    /**
     * Truncates instead of rounding: 999999 gives "999Hz", 2500000 gives "2kHz", and anything
     * under 1000 (below 1 Hz) gives an empty string.
     */
    public String milliHzToString(int milliHz) {
        if (milliHz < 1000) return "";
        else if (milliHz < 1000000) return (milliHz / 1000) + "Hz";
        else return (milliHz / 1000000) + "kHz";
    }

    // SeekBar.OnSeekBarChangeListener
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {

        if (seekBar == sbBassBoost) {
            // Bass boost is switched on only for a non-zero position, so moving to 0 turns the
            // effect off instead of setting strength 0.
            bassBoost.setEnabled(progress > 0);
            try {
                // setStrength can throw UnsupportedOperationException on devices that can't set
                // the strength; it is ignored and the position is still saved.
                bassBoost.setStrength((short) progress);
            } catch (UnsupportedOperationException debug) {
            }

            editor.putInt("com.love.Musique.musicplayer.bass_boost", sbBassBoost.getProgress());
            editor.commit();
            return;
        } else {
            // Without an equalizer the band sliders have no listener; this guards any other seek
            // bar that reaches here.
            if (equalizer == null) return;

            for (int i = 0; i < numBands; i++) {
                if (sliders[i] == seekBar) {
                    // Inverse of the level-to-progress mapping, done in int and narrowed to short.
                    // Example with -1500..1500: progress 50 gives -1500 + 3000*50/100 = 0,
                    // progress 60 gives 300.
                    int level = minLevel + (maxLevel - minLevel) * progress / 100;
                    equalizer.setBandLevel((short) i, (short) level);

                    if (i == 0) {
                        editor.putInt("com.love.Musique.musicplayer.band1", sliders[i].getProgress());
                        editor.commit();
                    } else if (i == 1) {
                        editor.putInt("com.love.Musique.musicplayer.band2", sliders[i].getProgress());
                        editor.commit();
                    } else if (i == 2) {
                        editor.putInt("com.love.Musique.musicplayer.band3", sliders[i].getProgress());
                        editor.commit();
                    } else if (i == 3) {
                        editor.putInt("com.love.Musique.musicplayer.band4", sliders[i].getProgress());
                        editor.commit();
                    } else if (i == 4) {
                        editor.putInt("com.love.Musique.musicplayer.band5", sliders[i].getProgress());
                        editor.commit();
                    } else if (i == 5) {
                        editor.putInt("com.love.Musique.musicplayer.band6", sliders[i].getProgress());
                        editor.commit();
                    } else if (i == 6) {
                        editor.putInt("com.love.Musique.musicplayer.band7", sliders[i].getProgress());
                        editor.commit();
                    } else if (i == 7) {
                        editor.putInt("com.love.Musique.musicplayer.band8", sliders[i].getProgress());
                        editor.commit();
                    }


                    // Stops at the first matching slider, since each seek bar appears once in the
                    // array.
                    return;
                }
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Reads the engine's current band levels into the sliders with the same mapping as the preset
     * handler; setProgress also runs onProgressChanged for any value that changes.
     */
    public void updateSliders() {

        for (int i = 0; i < numBands && i < MAX_SLIDERS; i++) {
            int level = 0;
            if (equalizer != null) {
                level = equalizer.getBandLevel((short) i);
            }

            int progress = Math.round(level * 100 / (maxLevel - minLevel)) + 50;
            sliders[i].setProgress(progress);
        }
    }

    /**
     * Shows the engine's rounded strength, or 0 when bass boost is unsupported and its slider is
     * hidden.
     */
    public void updateBassBoost() {
        if (bassBoost != null) {
            int progress = bassBoost.getRoundedStrength();
            sbBassBoost.setProgress(progress);
        } else {
            sbBassBoost.setProgress(0);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The switch is the action view of the menu item, so it exists only after this inflate.
        inflater.inflate(R.menu.menu_switch, menu);

        //get switchview on toolbar
        switchEqualizer = (Switch) menu.findItem(R.id.menu_switch).getActionView();
        switchEqualizer.setChecked(isEqualizer);
        // Controls are enabled or disabled to match the restored flag before the user can
        // interact.
        checkIfEqualizerOn();

        //checked listener
        switchEqualizer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Without an equalizer the switch still changes the flag, the enabled state of the
                // controls and the saved preference.
                if (equalizer != null)
                    equalizer.setEnabled(isChecked);
                isEqualizer = isChecked;
                if (isEqualizer)
                    Toast.makeText(getActivity(), "Equalizer On", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(getActivity(), "Equalizer Off", Toast.LENGTH_SHORT).show();

                checkIfEqualizerOn();
                changeEqualizerColor();
                editor.putBoolean("com.love.Musique.musicplayer.is_equalizer", isChecked);
                editor.commit();

            }
        });
        // The theme is applied here, after switchEqualizer has been assigned.
        setTheme();
    }

    /**
     * Only visible band sliders are touched; hidden ones keep whatever enabled state they had.
     */
    private void checkIfEqualizerOn() {
        for (int i = 0; i < numBands && i < MAX_SLIDERS; i++) {
            sliders[i].setEnabled(isEqualizer);
        }
        sbBassBoost.setEnabled(isEqualizer);
        equalizerPresetSpinner.setEnabled(isEqualizer);
    }

    /**
     * On uses the theme tint; off uses a fixed colour parsed from a string resource, which must be
     * a format Color.parseColor accepts.
     */
    public void changeEqualizerColor() {
        if (isEqualizer) {
            switchEqualizer.getThumbDrawable().setColorFilter(switchColor, PorterDuff.Mode
        .SRC_ATOP);
            switchEqualizer.getTrackDrawable().setColorFilter(switchColor, PorterDuff.Mode
                    .SRC_ATOP);
        } else {
            switchEqualizer.getThumbDrawable().setColorFilter(Color.parseColor(getResources()
                            .getString(R.string.default_switch_off_color)),
                    PorterDuff.Mode.SRC_ATOP);
            switchEqualizer.getTrackDrawable().setColorFilter(Color.parseColor(getResources()
                            .getString(R.string.default_switch_off_color)),
                    PorterDuff.Mode.SRC_ATOP);
        }
    }
}
