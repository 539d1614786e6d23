/*
 * Hosts the main music screen: it loads saved theme and startup values from the app's preference
 * file, builds six tabs whose positions match the PagerAdapter fragment indices 0 to 5, and sends
 * navigation-drawer choices to other activities, dialogs or tabs. Theme state lives in public
 * fields that setTheme reloads from those same preferences. setTheme then pushes them to the
 * drawer, each live tab fragment, the toolbar, tabs, status bar and background. The color picker
 * and the settings screen both write preferences first. They then rely on setTheme, called
 * directly or from onActivityResult with request code 1, to apply what was written.
 */
package com.pelnotra.mp3player.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pelnotra.mp3player.R;
import com.pelnotra.mp3player.adapters.PagerAdapter;
import com.pelnotra.mp3player.colorpicker2.ColorPickerDialog;
import com.pelnotra.mp3player.colorpicker2.ColorPickerSwatch;
import com.pelnotra.mp3player.helper.AppRater;
import com.pelnotra.mp3player.helper.G;
import com.pelnotra.mp3player.helper.Utilities;
import com.pelnotra.mp3player.models.Playlist;
import com.pelnotra.mp3player.viewpagertransformers.ZoomOutSlideTransformer;

/**
 * Main Activity Class. Handles ViewPager, TabLayout and the navigation drawer options.
 */
public class Mp3PlayerActivity extends AppCompatActivity implements FragmentDrawer.FragmentDrawerListener {

    /**
     * Intent extra key. When the extra is absent, onCreate treats the launch as a first startup
     * and restores the saved tab.
     */
    public static final String IS_FIRST_STARTUP = "com.love.Musique.musicplayer.first_startup";
    private Toolbar mToolbar;
    private FragmentDrawer drawerFragment;
    /**
     * Set in onBackPressed and read through isBackButtonPressed, which clears it whenever this
     * activity is the root of its task.
     */
    private boolean isBackButtonPressed;
    private DrawerLayout layout;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private PagerAdapter adapter;
    /**
     * Stored as "#RRGGBB" strings and passed to Color.parseColor, so a saved value it cannot parse
     * throws IllegalArgumentException during theming.
     */
    public String bodyColor;
    public String topMenuColor;
    public float seekBarEffect;
    private Window window;
    public boolean enableGradientEffect;
    public boolean enableCustomTopMenuColor;
    private RelativeLayout completeLayout;
    private boolean isFirstStartup;
    /**
     * Assigned in onCreate. setTheme and the color picker listener both use it, so neither may run
     * before onCreate.
     */
    SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        sp = this.getSharedPreferences(
                this.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // The editor is created here but committed only at the end of onCreate, after the usage
        // counter is updated.
        SharedPreferences.Editor editor = sp.edit();

        // Saved tab index, defaulting to the first tab. It is applied only when isFirstStartup is
        // true.
        int pageIndex = sp.getInt("com.love.Musique.musicplayer.page_index",0);
        // A count of 0 means no earlier onCreate has stored a count, which triggers creation of
        // the default playlists below.
        int usageCount = sp.getInt("com.love.Musique.musicplayer.count_usage",0);

        // These same keys and defaults are read again by setTheme at the end of onCreate, so both
        // places must change together.
        this.bodyColor = sp.getString("com.love.Musique.musicplayer.theme_color_body",
                this.getApplicationContext().getResources().getString(R.string.default_body_color));
        this.topMenuColor = sp.getString("com.love.Musique.musicplayer.theme_color_top_menu",
                this.getApplicationContext().getResources().getString(R.string.default_top_menu));
        this.seekBarEffect = sp.getFloat("com.love.Musique.musicplayer.theme_color_seek_bar_color_level",1.5f);
        this.enableGradientEffect = sp.getBoolean("com.love.Musique.musicplayer.theme_color_enable_gradient_effect",true);
        this.enableCustomTopMenuColor = sp.getBoolean("com.love.Musique.musicplayer.theme_color_enable_custom_top_menu_color",true);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.getSupportActionBar().setTitle(this.getApplicationContext().getResources().getString(R.string.my_music));
        this.tabLayout =(TabLayout) this.findViewById(R.id.tab_layout);
        this.window = this.getWindow();
        // Defaults to true, so a plain launch intent without the extra restores the saved page.
        this.isFirstStartup = this.getIntent().getBooleanExtra(IS_FIRST_STARTUP,true);

        drawerFragment = (FragmentDrawer)
                getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        // The drawer must be set up here because setTheme calls drawerFragment.setTheme and would
        // fail if it ran earlier.
        drawerFragment.setUp(R.id.fragment_navigation_drawer, (DrawerLayout) findViewById(R.id.main_layout), mToolbar);
        drawerFragment.setDrawerListener(this);
        this.layout = (DrawerLayout) findViewById(R.id.main_layout);
        this.completeLayout = (RelativeLayout) findViewById(R.id.complete_layout);

        // The rating helper is invoked only while the stored flag is true; a missing key counts as
        // true.
        Boolean likeApp = sp.getBoolean("com.love.Musique.musicplayer.like_app",true);
        if(likeApp) {
            AppRater.app_launched(this);
        }
        this.isBackButtonPressed = false;

        // Tab order must match the fragment casts elsewhere: 0 songs (Mp3PlayerFragment), 1
        // playlists, 2 artists, 3 albums, 4 genres, 5 folders.
        this.tabLayout.addTab(this.tabLayout.newTab().setText("Songs"));
        this.tabLayout.addTab(this.tabLayout.newTab().setText("Playlists"));
        this.tabLayout.addTab(this.tabLayout.newTab().setText("Artists"));
        this.tabLayout.addTab(this.tabLayout.newTab().setText("Albums"));
        this.tabLayout.addTab(this.tabLayout.newTab().setText("Genres"));
        this.tabLayout.addTab(this.tabLayout.newTab().setText("Folders"));
        this.tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        this.viewPager = (ViewPager) findViewById(R.id.pager);
        // The page count is taken from the tab count, six, so pages and tabs stay in step.
        this.adapter = new PagerAdapter
                (this.getSupportFragmentManager(), this.tabLayout.getTabCount());
        this.viewPager.setAdapter(this.adapter);
        // Swipes move the tab indicator here, and the tab listener below moves the pager on taps,
        // keeping both in sync.
        this.viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(this.tabLayout));

        this.tabLayout.setOnTabSelectedListener(
                new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        try {
                            // A tab position with no matching page raises
                            // IndexOutOfBoundsException, which is caught so the pager just stays
                            // where it is.
                            viewPager.setCurrentItem(tab.getPosition());
                        } catch (IndexOutOfBoundsException e) {
                        }
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {
                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {
                    }
                }
        );

        // go to the current item in case of first time startup
        if (this.isFirstStartup) {
            // The tab strip and the pager are both moved; for example, a saved index of 3 shows
            // the albums tab and page.
            this.tabLayout.setScrollPosition(pageIndex, 0f, true);
            viewPager.setCurrentItem(pageIndex);
        }

        if(usageCount == 0){
            // Both default playlists are created only on a first recorded launch, so they are not
            // recreated later.
            Playlist.createFavoritePlaylist(this);
            Playlist.createRecentlyPlayList(this);
        }

        usageCount++;
        editor.putInt("com.love.Musique.musicplayer.count_usage", usageCount);
        // commit writes synchronously, so the new count is stored before setTheme runs.
        editor.commit();

        // Runs last because it needs the drawer, pager, adapter, tab layout and window fields that
        // were assigned above.
        this.setTheme();
    }

    public void loadColorPopup(){
        // The current body color is preselected in the dialog.
        int selectedColor = Color.parseColor(this.bodyColor);
        int numColumns = 5;

        // The palette comes from a resource array and is shown in 5 columns, with every entry
        // included.
        int[] mColorChoices = this.getApplicationContext().getResources().getIntArray(R.array.colors_array);
        ColorPickerDialog colorPickerDialog = new ColorPickerDialog();
        colorPickerDialog.initialize(
                R.string.title_color_picker, mColorChoices, selectedColor, numColumns, mColorChoices.length);
        colorPickerDialog.setOnColorSelectedListener(new ColorPickerSwatch.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                // The alpha byte is dropped and six hex digits are kept; for example, 0xFF3F51B5
                // becomes "#3F51B5".
                bodyColor = String.format("#%06X", (0xFFFFFF & color));
                // Choosing a body color also resets the top menu color to its resource default.
                topMenuColor = getApplicationContext().getResources().getString(R.string.default_top_menu);

                SharedPreferences.Editor editor = sp.edit();
                editor.putString("com.love.Musique.musicplayer.theme_color_top_menu", topMenuColor);
                editor.putString("com.love.Musique.musicplayer.theme_color_body", bodyColor);
                // This must commit before setTheme, because setTheme reloads bodyColor and
                // topMenuColor from preferences and would otherwise bring back the old values.
                editor.commit();

                Mp3PlayerFragment mp3PlayerFragment = (Mp3PlayerFragment)
                        adapter.getCurrentFragment(0);
                PlaylistsFragment playlistsFragment = (PlaylistsFragment)
                        adapter.getCurrentFragment(1);
                ArtistsFragment artistsFragment = (ArtistsFragment)
                        adapter.getCurrentFragment(2);
                AlbumsFragment albumsFragment = (AlbumsFragment)
                        adapter.getCurrentFragment(3);
                GenresFragment genresFragment = (GenresFragment)
                        adapter.getCurrentFragment(4);
                FoldersFragment foldersFragment = (FoldersFragment)
                        adapter.getCurrentFragment(5);
                // Counts how many of the six pages currently return a non-null fragment from the
                // adapter.
                int size = 0;
                if (mp3PlayerFragment != null){
                    size++;
                }
                if (playlistsFragment != null){
                    size++;
                }
                if (artistsFragment != null){
                    size++;
                }
                if (albumsFragment != null){
                    size++;
                }
                if (genresFragment != null){
                    size++;
                }
                if (foldersFragment != null){
                    size++;
                }

                // With two or more live fragments the theme is applied in place. Otherwise a new
                // instance of this activity is started, and its onCreate applies the saved theme
                // and, lacking the extra, reopens the saved tab.
                if (size>=2) {
                    setTheme();
                } else {
                    Intent intent = new Intent(Mp3PlayerActivity.this, Mp3PlayerActivity.class);
                    startActivity(intent);
                }
            }
        });
        // The dialog is shown through the platform fragment manager, not the support one the pager
        // uses.
        colorPickerDialog.show(getFragmentManager(), "colorpicker");
    }

    public void setTheme() {

        this.bodyColor = sp.getString("com.love.Musique.musicplayer.theme_color_body",
                this.getApplicationContext().getResources().getString(R.string.default_body_color));
        this.topMenuColor = sp.getString("com.love.Musique.musicplayer.theme_color_top_menu",
                this.getApplicationContext().getResources().getString(R.string.default_top_menu));
        this.seekBarEffect = sp.getFloat("com.love.Musique.musicplayer.theme_color_seek_bar_color_level",1.5f);
        this.enableGradientEffect = sp.getBoolean("com.love.Musique.musicplayer.theme_color_enable_gradient_effect",true);
        this.enableCustomTopMenuColor = sp.getBoolean("com.love.Musique.musicplayer.theme_color_enable_custom_top_menu_color",true);

        // With custom top colors turned off, the stored top color is ignored. It is derived
        // instead from the body color through Utilities.getBrightness with factor 0.7, masked to
        // 24 bits and formatted as "#RRGGBB".
        if(!this.enableCustomTopMenuColor){
            this.topMenuColor = String.format("#%06X",(0xFFFFFF & Utilities.getBrightness(this.bodyColor,0.7)));
        }

        this.drawerFragment.setTheme(this.bodyColor);
        // The page transformer is used only while "animate effects" is on in Settings.
        this.viewPager.setPageTransformer(true, sp.getBoolean("com.love.Musique.musicplayer.animate_effect", true) ? new ZoomOutSlideTransformer() : null);

        // Each page is rethemed only if the adapter returns a fragment for it; a null page is
        // skipped and picks up the theme later.
        Mp3PlayerFragment mp3PlayerFragment = (Mp3PlayerFragment)
                adapter.getCurrentFragment(0);
        if (mp3PlayerFragment != null){
            mp3PlayerFragment.setTheme();
        }

        PlaylistsFragment playlistsFragment = (PlaylistsFragment)
                adapter.getCurrentFragment(1);
        if (playlistsFragment != null){
            playlistsFragment.setTheme();
        }

        ArtistsFragment artistsFragment = (ArtistsFragment)
                adapter.getCurrentFragment(2);
        if (artistsFragment != null){
            artistsFragment.setTheme();
        }

        AlbumsFragment albumsFragment = (AlbumsFragment)
                adapter.getCurrentFragment(3);
        if (albumsFragment != null){
            albumsFragment.setTheme();
        }

        GenresFragment genresFragment = (GenresFragment)
                adapter.getCurrentFragment(4);
        if (genresFragment != null){
            genresFragment.setTheme();
        }

        FoldersFragment foldersFragment = (FoldersFragment)
                adapter.getCurrentFragment(5);
        if (foldersFragment != null){
            foldersFragment.setTheme();
        }

        // The status bar color can only be set from API 21. It is derived from the top menu color
        // with factor 0.6.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.window.setStatusBarColor(Utilities.getBrightness(this.topMenuColor, 0.6));
        }
        this.mToolbar.setBackgroundColor(Color.parseColor(this.topMenuColor));
        this.tabLayout.setBackgroundColor(Color.parseColor(this.topMenuColor));
        // The tab indicator follows the body color, using factor 1.5, not the top menu color.
        this.tabLayout.setSelectedTabIndicatorColor(Utilities.getBrightness(
                this.bodyColor, 1.5));

        if(this.enableGradientEffect) {
            // Four stops run top to bottom: the body color, factor 1.4, factor 1.1, then the body
            // color again.
            GradientDrawable gradient = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{Color.parseColor(this.bodyColor),
                            Utilities.getBrightness(this.bodyColor, 1.4),
                            Utilities.getBrightness(this.bodyColor, 1.1),
                            Color.parseColor(this.bodyColor)});
            // Below API 16 only the deprecated setBackgroundDrawable is available.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                layout.setBackgroundDrawable(gradient);
            } else {
                layout.setBackground(gradient);
            }
        } else {
            layout.setBackgroundColor(Color.parseColor(this.bodyColor));
        }

        // G.serviceMusic is rethemed only when it is non-null.
        if(G.serviceMusic!=null) {
            G.serviceMusic.setTheme();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open start drawer; only when the drawer is closed does it go to the
        // default handling.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.main_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
        // The flag is set whether the drawer was closed or the default back handling ran.
        this.isBackButtonPressed = true;
    }

    public boolean isBackButtonPressed() {
        // the flag is reset while this activity is the root of its task
        if (this.isTaskRoot()) {
            this.isBackButtonPressed = false;
        }
        return this.isBackButtonPressed;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * There is no range check here; the index goes straight to ViewPager.setCurrentItem.
     */
    public void setCurrentTab(int pageIndex) {
        this.viewPager.setCurrentItem(pageIndex);
    }

    public void startSettingsWithResult(){
        Intent intent = new Intent(Mp3PlayerActivity.this, SettingsActivity.class);
        // Request code 1 makes onActivityResult reapply the theme when settings closes.
        startActivityForResult(intent,1);
    }

    public void startEqualizer(){
        Intent intent = new Intent(Mp3PlayerActivity.this, EqualizerActivity.class);
        startActivity(intent);
    }

    /**
     * The album-art option affects both the songs page and the albums page, so both are refreshed
     * if present.
     */
    public void showHideAlbumArt(){
        Mp3PlayerFragment mp3PlayerFragment = (Mp3PlayerFragment)
                adapter.getCurrentFragment(0);
        if (mp3PlayerFragment != null){
            mp3PlayerFragment.resetWithOptions();
        }

        AlbumsFragment albumsFragment = (AlbumsFragment)
                adapter.getCurrentFragment(3);
        if (albumsFragment != null){
            albumsFragment.reset();
        }
    }

    public void resetPlaylist(){
        PlaylistsFragment playlistsFragment = (PlaylistsFragment)
                adapter.getCurrentFragment(1);
        if (playlistsFragment != null){
            playlistsFragment.reset();
        }
    }

    /**
     * Sorting only concerns the songs page, index 0, which is rebuilt with its current options.
     */
    public void sortSongs(){
        Mp3PlayerFragment mp3PlayerFragment = (Mp3PlayerFragment)
                adapter.getCurrentFragment(0);
        if (mp3PlayerFragment != null){
            mp3PlayerFragment.resetWithOptions();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 0 comes from the Sensor screen and code 1 from Settings. resultCode is not checked,
        // so backing out still triggers the refresh.
        if (requestCode == 0){
            if(G.serviceMusic!=null) {
                G.serviceMusic.checkSensor();
            }
        } else if (requestCode == 1){
            this.setTheme();
        }
    }

    @Override
    public void onDrawerItemSelected(View view, String item) {
        displayView(item);
    }

    /**
     * Titles must match drawer item text exactly; unknown titles fall to default and do nothing. A
     * null title throws NullPointerException in the String switch.
     */
    private void displayView(String title) {
        String pkgName = getPackageName();

        switch (title) {
            case "Settings": {
                Intent intent = new Intent(Mp3PlayerActivity.this, SettingsActivity.class);
                // Uses the same request code as startSettingsWithResult, so the theme is reapplied
                // on return.
                startActivityForResult(intent, 1);
                break;
            }
            case "Sensor": {
                Intent intent = new Intent(Mp3PlayerActivity.this, SensorActivity.class);
                startActivityForResult(intent, 0);
                break;
            }
            case "Themes":
                loadColorPopup();
                break;
            case "Equalizer": {
                Intent intent = new Intent(Mp3PlayerActivity.this, EqualizerActivity.class);
                startActivity(intent);
                break;
            }
            case "Ringtone Cutter":
                // Switches to the songs tab first so the hint shown next refers to the visible
                // list.
                this.setCurrentTab(0);
                Toast toast = Toast.makeText(this.getApplicationContext(), "Press any music for 2 seconds then select Ringtone Cutter", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
                break;
            case "Sleep Timer":
                Utilities.showSleepTimerDialog(this);
                break;
            case "Rate App":
                Utilities.rateApp(this);
                break;
            case "Share App":
                // The plain-text share body includes this app's package name, and the user picks
                // the target app from a chooser.
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                String shareBody = "Hey, check out this beautiful MP3 Player app for android. https://play.google.com/store/apps/details?id=" + pkgName;
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Best MP3 Player App on Android");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, "Share via"));
                break;
            default:
                break;
        }
    }
}
