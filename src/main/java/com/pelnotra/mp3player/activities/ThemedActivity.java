package com.pelnotra.mp3player.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.pelnotra.mp3player.R;
import com.pelnotra.mp3player.helper.Utilities;

/**
 * Host of one screen below a toolbar (activity_host), themed with the saved colours like the
 * main screen. The toolbar is the support action bar, so hosted fragments can add menu items.
 */
public abstract class ThemedActivity extends AppCompatActivity {

    private final String title;

    protected ThemedActivity(String title) {
        this.title = title;
    }

    /**
     * The fragment put in host_container, or null when the subclass fills it itself.
     */
    protected abstract Fragment newFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_host);
        setSupportActionBar((Toolbar) findViewById(R.id.host_toolbar));
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Fragment fragment = savedInstanceState == null ? newFragment() : null;
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().add(R.id.host_container, fragment).commit();
        }
        setTheme();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Re-reads the saved colours and applies them.
     */
    public void setTheme() {
        applyTheme(this, findViewById(R.id.host_toolbar), findViewById(R.id.host_container));
    }

    /**
     * Colours the status bar and topMenu (if any) with the top menu colour, and body with the body
     * colour or its gradient, as Mp3PlayerActivity.setTheme does.
     */
    public static void applyTheme(Activity activity, View topMenu, View body) {
        SharedPreferences sp = activity.getSharedPreferences(
                activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        String bodyColor = sp.getString("com.love.Musique.musicplayer.theme_color_body",
                activity.getString(R.string.default_body_color));
        String topMenuColor = sp.getString("com.love.Musique.musicplayer.theme_color_top_menu",
                activity.getString(R.string.default_top_menu));
        if (!sp.getBoolean("com.love.Musique.musicplayer.theme_color_enable_custom_top_menu_color", true)) {
            topMenuColor = String.format("#%06X", (0xFFFFFF & Utilities.getBrightness(bodyColor, 0.7)));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(Utilities.getBrightness(topMenuColor, 0.6));
        }
        if (topMenu != null) {
            topMenu.setBackgroundColor(Color.parseColor(topMenuColor));
        }
        if (sp.getBoolean("com.love.Musique.musicplayer.theme_color_enable_gradient_effect", true)) {
            body.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{Color.parseColor(bodyColor), Utilities.getBrightness(bodyColor, 1.4),
                            Utilities.getBrightness(bodyColor, 1.1), Color.parseColor(bodyColor)}));
        } else {
            body.setBackgroundColor(Color.parseColor(bodyColor));
        }
    }
}
