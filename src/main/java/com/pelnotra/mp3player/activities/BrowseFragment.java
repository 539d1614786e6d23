package com.pelnotra.mp3player.activities;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.pelnotra.mp3player.R;

import java.util.Arrays;

/**
 * The shared body of the browse tabs (Playlists, Artists, Albums, Genres, Folders): lists the rows of the
 * tab's query and opens Mp3PlayerActivity on the tapped row, whose Songs tab then lists only its songs.
 */
public abstract class BrowseFragment extends Fragment {
    private View layout;
    private ListView list;
    private SimpleCursorAdapter adapter;

    /**
     * The tab's rows. Column 0 is _id; the next columns fill the title, the subtitle and the image (an
     * album art path, empty for the placeholder) in that order, as far as there are any.
     */
    abstract Cursor query(ContentResolver resolver);

    /** Puts the Mp3PlayerFragment extra of the tapped row. */
    abstract void putExtras(Intent intent, Cursor row);

    /** The subtitle as shown. */
    String subtitle(String value) {
        return value;
    }

    SharedPreferences prefs() {
        return getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.fragment_browse, container, false);
        list = (ListView) layout.findViewById(R.id.browse_list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Not a first startup, so the new activity stays on its Songs tab.
                Intent intent = new Intent(getActivity(), Mp3PlayerActivity.class);
                intent.putExtra(Mp3PlayerActivity.IS_FIRST_STARTUP, false);
                putExtras(intent, (Cursor) parent.getItemAtPosition(position));
                startActivity(intent);
            }
        });
        reset();
        setTheme();
        return layout;
    }

    /** Reloads the rows from the media store. */
    public void reset() {
        if (adapter != null) {
            adapter.changeCursor(null);
        }
        Cursor cursor = query(getActivity().getContentResolver());
        String[] from = Arrays.copyOfRange(cursor.getColumnNames(), 1, cursor.getColumnCount());
        int[] to = Arrays.copyOf(new int[]{R.id.browse_title, R.id.browse_subtitle, R.id.browse_image}, from.length);
        adapter = new SimpleCursorAdapter(getActivity(), R.layout.item_browse, cursor, from, to, 0);
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor row, int column) {
                // Subtitle and image are hidden in the row layout and shown only when bound.
                view.setVisibility(View.VISIBLE);
                String value = row.getString(column);
                if (view instanceof ImageView) {
                    if (value == null || value.isEmpty()) {
                        ((ImageView) view).setImageResource(R.drawable.ic_album);
                    } else {
                        ((ImageView) view).setImageURI(Uri.parse(value));
                    }
                } else {
                    ((TextView) view).setText(view.getId() == R.id.browse_subtitle ? subtitle(value) : value);
                }
                return true;
            }
        });
        list.setAdapter(adapter);
    }

    /** Paints the background with the body colour, as a gradient while the gradient effect is on. */
    public void setTheme() {
        ThemedActivity.applyTheme(getActivity(), null, layout);
    }

    @Override
    public void onDestroyView() {
        // Closes the cursor with the view that showed it.
        adapter.changeCursor(null);
        adapter = null;
        super.onDestroyView();
    }
}
