/*
 * Shows a fixed list of titles in the navigation drawer, passes the tapped title to the listener
 * given through setDrawerListener, then closes the drawer. setUp must run before any tap or
 * setTheme call, because it supplies the drawer layout and the pane view those use. setUp also
 * links the toolbar's toggle icon to the drawer.
 */
package com.pelnotra.mp3player.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelnotra.mp3player.R;
import com.pelnotra.mp3player.helper.Utilities;

/**
 * The navigation drawer: a list of titles; a tap reports the title to the listener and closes
 * the drawer.
 */
public class FragmentDrawer extends Fragment {
    /**
     * The array order is the order shown. The listener receives the string itself, not its index.
     */
    private static final String[] TITLES = {"Settings", "Sensor", "Themes", "Equalizer",
            "Ringtone Cutter", "Sleep Timer", "Rate App", "Share App"};
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private View containerView;
    private FragmentDrawerListener drawerListener;

    public interface FragmentDrawerListener {
        void onDrawerItemSelected(View view, String item);
    }

    public void setDrawerListener(FragmentDrawerListener listener) {
        this.drawerListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list is the whole layout; in activity_main it takes the <fragment> tag's id.
        ListView list = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        list.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.drawer_item, TITLES));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes TITLES directly because the adapter was built from the same
                // array.
                drawerListener.onDrawerItemSelected(view, TITLES[position]);
                mDrawerLayout.closeDrawer(containerView);
            }
        });
        return list;
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        // The view found by this id is the drawer pane, which closeDrawer closes and setTheme
        // colours.
        containerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar,
                R.string.ui_drawer_open, R.string.ui_drawer_close);
        // Once registered as a drawer listener, the toggle updates the toolbar icon as the drawer
        // opens and closes.
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // syncState is posted to run after the current work on the UI thread, so the icon matches
        // the drawer's open or closed state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });
    }

    public void setTheme(String bodyColor) {
        // Uses Utilities.getBrightness with a factor of 0.8, the same helper ThemedActivity calls
        // with 0.6 and 0.7 for the bars.
        containerView.setBackgroundColor(Utilities.getBrightness(bodyColor, 0.8));
    }
}
