/*
 * Decides on each launch whether to show the rate-the-app dialog, using the app's private shared
 * preferences. The launch number comes from a usage count that another class raises, and the
 * LIKE_APP flag, true until the user picks Rate or No thanks, stops every later prompt once it is
 * cleared. Later leaves the flag set, so the prompt returns at the next multiple of three.
 */
package com.pelnotra.mp3player.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.pelnotra.mp3player.R;

/**
 * The rating prompt: every LAUNCHES_UNTIL_PROMPT-th launch asks to rate the app until the user rates or declines.
 */
public class AppRater {

    /**
     * With 3, the prompt comes at launches 3, 6, 9 and so on.
     */
    private static final int LAUNCHES_UNTIL_PROMPT = 3;
    /**
     * A missing flag reads as true, so a fresh install is eligible.
     */
    private static final String LIKE_APP = "com.love.Musique.musicplayer.like_app";

    public static void app_launched(final Context ctx) {
        final SharedPreferences sp = ctx.getSharedPreferences(ctx.getString(R.string.preference_file_key),
                Context.MODE_PRIVATE);
        // Mp3PlayerActivity raises count_usage after this call, so this launch is the count plus one.
        int launches = sp.getInt("com.love.Musique.musicplayer.count_usage", 0) + 1;
        // For example, a stored count of 5 makes this launch 6, and 6 % 3 == 0 shows the dialog.
        if (!sp.getBoolean(LIKE_APP, true) || launches % LAUNCHES_UNTIL_PROMPT != 0) {
            return;
        }
        String appName = ctx.getString(R.string.app_name);
        new AlertDialog.Builder(ctx).setTitle("Rate " + appName)
                .setMessage("If you enjoy " + appName + ", please take a moment to rate it. Thanks for your support!")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // commit writes the flag at once, before the store is opened.
                        sp.edit().putBoolean(LIKE_APP, false).commit();
                        // The cast requires ctx to be an Activity whenever this button can be
                        // pressed.
                        Utilities.rateApp((Activity) ctx);
                    }
                })
                .setNeutralButton("Later", null)
                .setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        sp.edit().putBoolean(LIKE_APP, false).commit();
                    }
                }).show();
    }
}
