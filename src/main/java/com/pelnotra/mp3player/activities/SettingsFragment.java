/*
 * Builds the app's settings screen. It reads saved options from a private SharedPreferences file,
 * shows them in checkboxes, radio buttons, colour swatches and a duration field, and writes each
 * user change straight back through one shared editor with a synchronous commit. Some rows open
 * other screens (open source libraries, sensor, equalizer), the sleep timer dialog, a startup-page
 * picker or a colour picker. A picked colour is stored as a hex string and the host activity is
 * re-themed at once. On resume the +1 button is initialised, and after a request-code-0 result the
 * music service re-checks its sensors if it exists.
 */
package com.pelnotra.mp3player.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.plus.PlusOneButton;
import com.pelnotra.mp3player.R;
import com.pelnotra.mp3player.colorpicker.ColorPickerDialog;
import com.pelnotra.mp3player.helper.G;
import com.pelnotra.mp3player.helper.Utilities;

public class SettingsFragment  extends Fragment {
	private EditText txtDuration;
	private TextView txtOpenSourceLibraries;
	private TextView txtTheme;
	private TextView txtSensor;
	private TextView txtEqualizer;
	private TextView txtSleepTimer;
	private TextView txtStartup;

	private ImageView imgBackgroundColor;
	private ImageView imgHeaderColor;
	private TextView txtPrimaryColor;
	private TextView txtHeaderColor;
	private CheckBox chkGradient;
	private CheckBox chkAnimation;
	private CheckBox chkMusicControl;
	private CheckBox chkSubFolder;

	private RadioGroup rdoProgressLevel;
	private RadioButton levelDark, levelMedium, levelBright, levelBrighter;
	/**
	 * Public preference keys, so the same strings can name these entries outside this class. Only
	 * some of them are read or written in this fragment.
	 */
	public static final String BASS_BOOST = "com.love.Musique.musicplayer.bass_boost";
	public static final String SENSOR_ON = "com.love.Musique.musicplayer.sensor_on";
	public static final String DURATION_FILTER = "com.love.Musique.musicplayer.duration_filter";
	public static final String IS_REPEAT = "com.love.Musique.musicplayer.is_repeat";
	public static final String IS_SHUFFLE = "com.love.Musique.musicplayer.is_shuffle";
	public static final String SHOW_ALBUM_ART = "com.love.Musique.musicplayer.album_art";
	public static final String ENABLE_MUSIC_CONTROL = "com.love.Musique.musicplayer.show_music_control";

	public static final String SENSOR_SHAKE_LEVEL = "com.love.Musique.musicplayer.sensor_shake_level";
	public static final String IS_EQUALIZER = "com.love.Musique.musicplayer.is_equalizer";
	public static final String COUNT_USAGE = "com.love.Musique.musicplayer.count_usage";
	public static final String COUNT_USAGE_PLAY_SCREEN = "com.love.Musique.musicplayer.count_usage_play_screen";
	public static final String SENSOR_PROXIMITY_ON = "com.love.Musique.musicplayer.sensor_proximity_on";
	public static final String SENSOR_SHAKE_ON = "com.love.Musique.musicplayer.sensor_shake_on";
	public static final String BAND1 = "com.love.Musique.musicplayer.band1";
	public static final String BAND2 = "com.love.Musique.musicplayer.band2";
	public static final String BAND3 = "com.love.Musique.musicplayer.band3";
	public static final String BAND4 = "com.love.Musique.musicplayer.band4";
	public static final String BAND5 = "com.love.Musique.musicplayer.band5";
	public static final String BAND6 = "com.love.Musique.musicplayer.band6";
	public static final String BAND7 = "com.love.Musique.musicplayer.band7";
	public static final String BAND8 = "com.love.Musique.musicplayer.band8";
	public static final String SORTING_ORDER = "com.love.Musique.musicplayer.sorting_order";
	public static final String SORTING_OPTION = "com.love.Musique.musicplayer.sorting_option";

	public static final String PAGE_INDEX = "com.love.Musique.musicplayer.page_index";
	public static final String DEFAULT_FOLDER = "com.love.Musique.musicplayer.default_folder";
	public static final String INCLUDE_SUBFOLDER = "com.love.Musique.musicplayer.include_subfolder";
	public static final String ANIMATE_EFFECT = "com.love.Musique.musicplayer.animate_effect";
	public static final String LIKE_APP = "com.love.Musique.musicplayer.like_app";

	public static final String THEME_COLOR_BODY = "com.love.Musique.musicplayer.theme_color_body";
	public static final String THEME_COLOR_TOP_MENU = "com.love.Musique.musicplayer.theme_color_top_menu";
	public static final String ENABLE_CUSTOM_TOP_MENU_COLOR = "com.love.Musique.musicplayer.theme_color_enable_custom_top_menu_color";
	public static final String ENABLE_GRADIENT_EFFECT = "com.love.Musique.musicplayer.theme_color_enable_gradient_effect";
	public static final String SEEK_BAR_COLOR_LEVEL = "com.love.Musique.musicplayer.theme_color_seek_bar_color_level";

	/**
	 * Body colour as a "#RRGGBB" string. It is loaded in onCreateView, replaced after each pick,
	 * and parsed again by showDialog to seed the picker.
	 */
	private String bodyColor;
	private String topMenuColor;
	/**
	 * Boxed Float. The == checks against float literals unbox it and compare values.
	 */
	private Float seekBarEffect;
	/**
	 * Opened in onCreateView. Every listener and dialog below reads it or writes through the
	 * single editor made from it.
	 */
	private SharedPreferences sp;
	private boolean enableGradient;
	private boolean enableAnimation;
	private boolean enableSubfolder;
	/**
	 * These flags mirror the stored booleans and are updated after each commit. Only their initial
	 * values are read here, to set the checkboxes.
	 */
	private boolean enableMusicControl;
	private SharedPreferences.Editor editor;

	/**
	 * Google +1 button
	 */
	private PlusOneButton mPlusOneButton;
	/**
	 * Also passed to the +1 button in onResume. Any result with request code 0 reaches the sensor
	 * branch of onActivityResult.
	 */
	private static final int PLUS_ONE_REQUEST_CODE = 0;

	/**
	 * All view lookups must finish before the preference values are applied, because the code that
	 * follows writes into those views.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_settings, container, false);
		txtDuration = (EditText) v.findViewById(R.id.txt_duration);
		txtStartup = (TextView) v.findViewById(R.id.txtStartup);
		txtOpenSourceLibraries = (TextView) v.findViewById(R.id.txtOpenSourceLibraries);
		txtSensor = (TextView) v.findViewById(R.id.txtSensor);
		txtTheme = (TextView) v.findViewById(R.id.txtTheme);
		txtEqualizer = (TextView) v.findViewById(R.id.txtEqualizer);
		txtSleepTimer = (TextView) v.findViewById(R.id.txtTimer);
		imgBackgroundColor = (ImageView) v.findViewById(R.id.imageBackgroundColor);
		imgHeaderColor = (ImageView) v.findViewById(R.id.imageHeaderColor);
		txtPrimaryColor = (TextView) v.findViewById(R.id.txtPrimaryColor);
		txtHeaderColor = (TextView) v.findViewById(R.id.txtHeaderColor);
		chkGradient = (CheckBox) v.findViewById(R.id.chkGradient);
		rdoProgressLevel = (RadioGroup) v.findViewById(R.id.rdo_progress_level);
		levelDark = (RadioButton) v.findViewById(R.id.level_dark);
		levelMedium = (RadioButton) v.findViewById(R.id.level_medium);
		levelBright = (RadioButton) v.findViewById(R.id.level_bright);
		levelBrighter = (RadioButton) v.findViewById(R.id.level_brighter);
		chkAnimation = (CheckBox) v.findViewById(R.id.chkAnimateEffects);
		chkSubFolder = (CheckBox) v.findViewById(R.id.chkIncludeSubFolder);
		chkMusicControl = (CheckBox)v.findViewById(R.id.chkMusicControl);
		//hide txtTheme
		txtTheme.setVisibility(View.GONE);

		// The editor is created once and reused by every listener. Each change is committed at
		// once, so nothing is lost if the screen is left abruptly.
		sp = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		editor = sp.edit();
		// The duration is stored in milliseconds. The default of 15000 shows as "15" in the field.
		long durationFilter = sp.getLong(DURATION_FILTER, 15000);
		enableGradient = sp.getBoolean(ENABLE_GRADIENT_EFFECT, true);
		enableAnimation = sp.getBoolean(ANIMATE_EFFECT, true);
		enableSubfolder = sp.getBoolean(INCLUDE_SUBFOLDER, false);
		enableMusicControl = sp.getBoolean(ENABLE_MUSIC_CONTROL, true);

		// Colour strings fall back to resource defaults. Color.parseColor throws if a stored
		// string is not a colour it accepts.
		bodyColor = sp.getString(THEME_COLOR_BODY, getResources().getString(R.string.default_body_color));
		topMenuColor = sp.getString(THEME_COLOR_TOP_MENU, getResources().getString(R.string.default_top_menu));
		seekBarEffect = sp.getFloat(SEEK_BAR_COLOR_LEVEL, 1.5f);
		// SRC_ATOP tints the swatch's background drawable with the chosen colour.
		imgBackgroundColor.getBackground().setColorFilter(Color.parseColor(bodyColor), PorterDuff.Mode.SRC_ATOP);
		imgHeaderColor.getBackground().setColorFilter(Color.parseColor(topMenuColor), PorterDuff.Mode.SRC_ATOP);

		// Integer division drops the remainder, so a stored 15500 is shown as 15.
		txtDuration.setText(String.valueOf(durationFilter/1000));
		txtDuration.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
				// An empty field is skipped, so clearing the text keeps the last saved value.
				// Typed seconds are saved as milliseconds: "20" becomes 20000.
				if (!charSequence.toString().isEmpty()) {
					// Long.parseLong throws NumberFormatException on any text that is not a whole
					// number.
					editor.putLong(DURATION_FILTER, Long.parseLong(charSequence.toString())*1000);
					editor.commit();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});

		txtOpenSourceLibraries.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), OpenSourceLibrariesActivity.class);
				startActivity(intent);
			}
		});

		// The label and the swatch for each colour open the same picker: true edits the body
		// colour, false edits the top menu colour.
		txtPrimaryColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(true);
			}
		});

		imgBackgroundColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(true);
			}
		});

		txtHeaderColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(false);
			}
		});

		imgHeaderColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(false);
			}
		});

		// Checked state is set before the listener is attached, so loading the stored value does
		// not fire a write back to preferences.
		if (enableGradient)
			chkGradient.setChecked(true);
		chkGradient.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				editor.putBoolean(ENABLE_GRADIENT_EFFECT, isChecked);
				editor.commit();
				enableGradient = isChecked;
			}
		});

		//if music control enable
		if (enableMusicControl)
			chkMusicControl.setChecked(true);
		chkMusicControl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				editor.putBoolean(ENABLE_MUSIC_CONTROL, isChecked);
				editor.commit();
				enableMusicControl = isChecked;
			}
		});

		if (enableAnimation)
			chkAnimation.setChecked(true);
		chkAnimation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				editor.putBoolean(ANIMATE_EFFECT, isChecked);
				editor.commit();
				enableAnimation = isChecked;
			}
		});

		if (enableSubfolder)
			chkSubFolder.setChecked(true);
		chkSubFolder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				editor.putBoolean(INCLUDE_SUBFOLDER, isChecked);
				editor.commit();
				enableSubfolder = isChecked;
			}
		});

		// Only the four exact values the radio listener can write are matched. Any other stored
		// float falls back to the medium button.
		if (seekBarEffect == 0.9f)
			levelDark.setChecked(true);
		else if (seekBarEffect == 1.5f)
			levelMedium.setChecked(true);
		else if (seekBarEffect == 2.5f)
			levelBright.setChecked(true);
		else if (seekBarEffect == 5f)
			levelBrighter.setChecked(true);
		else levelMedium.setChecked(true);

		// The stored float is the effect level for SEEK_BAR_COLOR_LEVEL. For example, choosing the
		// bright button saves 2.5.
		rdoProgressLevel.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
				// Stays at 1.5 if checkedId matches none of the four ids, for example -1 when the
				// group is cleared.
				float level = 1.5f;
				if (checkedId == R.id.level_dark)
					level = 0.9f;
				else if (checkedId == R.id.level_medium)
					level = 1.5f;
				else if (checkedId == R.id.level_bright)
					level = 2.5f;
				else if (checkedId == R.id.level_brighter) {
					level = 5f;
				}
				seekBarEffect = level;
				editor.putFloat(SEEK_BAR_COLOR_LEVEL, level);
				editor.commit();
			}
		});
		txtSensor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), SensorActivity.class);
				// Started for a result with code 0, so onActivityResult can make the music service
				// re-check sensors after the user returns.
				startActivityForResult(intent, 0);
			}
		});

		txtEqualizer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), EqualizerActivity.class);
				startActivity(intent);
			}
		});

		txtSleepTimer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Utilities.showSleepTimerDialog(getActivity());
			}
		});
		// Builds a new dialog on every click. Nothing is saved unless OK is pressed; Cancel and
		// outside-touch only dismiss it.
		txtStartup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				final Dialog dialog = new Dialog(getActivity());
				dialog.setContentView(R.layout.dialog_select_startup_page);
				dialog.setTitle("Select startup page");
				dialog.setCancelable(true);
				final RadioButton rdoSongs = (RadioButton) dialog.findViewById(R.id.startup_songs);
				final RadioButton rdoPlaylists = (RadioButton) dialog.findViewById(R.id.startup_playlists);
				final RadioButton rdoArtists = (RadioButton) dialog.findViewById(R.id.startup_artists);
				final RadioButton rdoAlbums = (RadioButton) dialog.findViewById(R.id.startup_albums);
				final RadioButton rdoGenres = (RadioButton) dialog.findViewById(R.id.startup_genres);
				final RadioButton rdoFolders = (RadioButton) dialog.findViewById(R.id.startup_folders);

				// Page indexes run 0 to 5 in the order songs, playlists, artists, albums, genres,
				// folders. An out-of-range value selects songs.
				int songPageIndex = sp.getInt(SettingsFragment.PAGE_INDEX, 0);
				if (songPageIndex == 0)
					rdoSongs.setChecked(true);
				else if (songPageIndex == 1)
					rdoPlaylists.setChecked(true);
				else if (songPageIndex == 2)
					rdoArtists.setChecked(true);
				else if (songPageIndex == 3)
					rdoAlbums.setChecked(true);
				else if (songPageIndex == 4)
					rdoGenres.setChecked(true);
				else if (songPageIndex == 5)
					rdoFolders.setChecked(true);
				else
					rdoSongs.setChecked(true);

				Button btnOK = (Button) dialog.findViewById(R.id.btnOK);
				btnOK.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Uses the same 0 to 5 order as above. If no button is checked, index
						// stays 0, so songs is saved.
						int index = 0;
						if (rdoSongs.isChecked())
							index = 0;
						else if (rdoPlaylists.isChecked())
							index = 1;
						else if (rdoArtists.isChecked())
							index = 2;
						else if (rdoAlbums.isChecked())
							index = 3;
						else if (rdoGenres.isChecked())
							index = 4;
						else if (rdoFolders.isChecked())
							index = 5;
						editor.putInt(SettingsFragment.PAGE_INDEX, index);
						editor.commit();
						dialog.dismiss();
					}
				});

				Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
				btnCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				dialog.show();
			}
		});

		mPlusOneButton = (PlusOneButton) v.findViewById(R.id.plus_one_button);
		return v;
	}

	/**
	 * Opens the colour picker seeded with the current colour. The flag chooses which swatch,
	 * preference key and field the result updates.
	 */
	private void showDialog(final boolean isBackgroundColor){
		int color;
		if (isBackgroundColor)
			color = Color.parseColor(bodyColor);
		else
			color = Color.parseColor(topMenuColor);
		// getContext() is used here, while the rest of the fragment uses getActivity(). Both give
		// the hosting activity while the fragment is attached.
		ColorPickerDialog mDialog = new ColorPickerDialog(getContext(), color);
		mDialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
			@Override
			public void onColorChanged(int color) {
				// Masking with 0xFFFFFF drops the alpha byte, so 0xFF336699 is stored as
				// "#336699". That string parses back as a fully opaque colour.
				String stringColor = String.format("#%06X", 0xFFFFFF & color);
				// The swatch is tinted, the string is committed, and the field is updated, so a
				// reopened picker starts from the new colour.
				if (isBackgroundColor) {
					imgBackgroundColor.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
					editor.putString(THEME_COLOR_BODY, stringColor);
					editor.commit();
					bodyColor = stringColor;
				}
				else {
					imgHeaderColor.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
					editor.putString(THEME_COLOR_TOP_MENU, stringColor);
					editor.commit();
					topMenuColor = stringColor;
				}
				((SettingsActivity)getActivity()).setTheme();
			}
		});
		// The picker runs on its own. Each confirmed colour arrives through the listener above,
		// which casts the host to SettingsActivity to re-theme it, so this fragment must live in
		// that activity.
		mDialog.show();
	}

	@Override
	public void onResume() {
		// The button is set up here instead of in onCreateView, so it refreshes each time the
		// fragment returns to the foreground. The target URL is built from the running package
		// name.
		super.onResume();

		// Refresh the state of the +1 button each time the fragment resumes.
		String packageName = getActivity().getPackageName();
		mPlusOneButton.initialize("https://play.google.com/store/apps/details?id=" + packageName, PLUS_ONE_REQUEST_CODE);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The check on serviceMusic skips the sensor refresh when no music service has been set.
		if (requestCode == 0) {
			if (G.serviceMusic != null) {
				G.serviceMusic.checkSensor();
			}
		}
	}
}
