/*
 * Turns the song options menu into preference writes: the album-art item toggles a boolean, and
 * each sort item sets the sort column and may flip the sort order. Both onCreateOptionsMenu and
 * onOptionsItemSelected read sp directly, so sp must be set before the menu is first inflated.
 * Reloading the list after a change happens outside this class.
 */
package com.pelnotra.mp3player.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.pelnotra.mp3player.R;

/**
 * The Songs tab's options menu (album art, search, sort). Selecting an item stores what it sets
 * in sp; the subclass assigns sp and reloads afterwards.
 */
public class BaseFragment extends Fragment {
    SharedPreferences sp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_songs, menu);
        // The check mark mirrors the stored preference, and an unset preference counts as shown.
        menu.findItem(R.id.action_album).setChecked(sp.getBoolean(SettingsFragment.SHOW_ALBUM_ART, true));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SharedPreferences.Editor editor = sp.edit();
        String column;
        switch (item.getItemId()) {
            case R.id.action_album:
                // The new value negates the stored one, not the item's check state, so two taps
                // always restore the original setting.
                boolean showAlbumArt = !sp.getBoolean(SettingsFragment.SHOW_ALBUM_ART, true);
                item.setChecked(showAlbumArt);
                editor.putBoolean(SettingsFragment.SHOW_ALBUM_ART, showAlbumArt).commit();
                return true;
            case R.id.sortTitle:
                column = "title";
                break;
            case R.id.sortArtist:
                column = "artist";
                break;
            case R.id.sortAlbum:
                column = "album";
                break;
            case R.id.sortYear:
                column = "year";
                break;
            case R.id.sortDateAdded:
                column = "date_added";
                break;
            case R.id.sortDuration:
                column = "duration";
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Choosing the sort already in use flips its order; a new sort keeps the current order.
        if (column.equals(sp.getString(SettingsFragment.SORTING_OPTION, "title"))) {
            // For example, with the sort on title and the order "DESC", choosing Title again
            // writes "ASC". Any stored order other than "DESC" becomes "DESC".
            String order = sp.getString(SettingsFragment.SORTING_ORDER, getString(R.string.default_sorting_order));
            editor.putString(SettingsFragment.SORTING_ORDER, "DESC".equals(order) ? "ASC" : "DESC");
        }
        // The order and the column are committed together from one editor, so the new order is
        // never saved without the new column.
        editor.putString(SettingsFragment.SORTING_OPTION, column).commit();
        return true;
    }
}
