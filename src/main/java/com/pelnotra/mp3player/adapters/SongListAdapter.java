/*
 * Adapts a list of Song objects to item_song rows. Each row gets its text fields, optionally
 * decoded album art, and a highlight when it is the selected row. setSongsList and
 * setSelectedPosition redraw the list at once, while changeBodyColor takes effect only on the next
 * redraw.
 */
package com.pelnotra.mp3player.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnotra.mp3player.R;
import com.pelnotra.mp3player.helper.Utilities;
import com.pelnotra.mp3player.models.Song;

import java.util.ArrayList;

/**
 * Rows of the Songs list: name, artist, duration and (when shown) album art. The selected row
 * is highlighted with a brighter shade of the body color.
 */
public class SongListAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Song> songs;
    private boolean showAlbumArt;
    private String bodyColor;
    /**
     * -1 matches no position, so no row is highlighted until one is set.
     */
    private int selectedPosition = -1;

    public SongListAdapter(Context context, ArrayList<Song> songs, boolean showAlbumArt, String bodyColor) {
        this.context = context;
        this.songs = songs;
        this.showAlbumArt = showAlbumArt;
        this.bodyColor = bodyColor;
    }

    public void setSongsList(ArrayList<Song> songs) {
        // The list is kept by reference, so later changes to it appear on the next redraw.
        this.songs = songs;
        notifyDataSetChanged();
    }

    /** -1 means no row is selected. */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void changeBodyColor(String bodyColor) {
        // There is no notifyDataSetChanged call here, so the new highlight colour appears only
        // after something else redraws the list.
        this.bodyColor = bodyColor;
    }

    @Override
    public int getCount() {
        return songs.size();
    }

    @Override
    public Object getItem(int position) {
        return songs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it stays stable only while the list order is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows keep their old content, so every field and the art visibility are set
        // again on each call.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_song, parent, false);
        }
        Song song = songs.get(position);
        ((TextView) convertView.findViewById(R.id.song_name)).setText(song.getSongName());
        ((TextView) convertView.findViewById(R.id.song_artist)).setText(song.getArtist());
        ((TextView) convertView.findViewById(R.id.song_duration)).setText(song.getSongDuration());
        ImageView art = (ImageView) convertView.findViewById(R.id.song_album_art);
        if (showAlbumArt) {
            art.setVisibility(View.VISIBLE);
            String path = song.getAlbumImage();
            // A missing or unreadable image file decodes to null and shows the placeholder.
            Bitmap bitmap = path == null || path.isEmpty() ? null : BitmapFactory.decodeFile(path);
            if (bitmap != null) {
                art.setImageBitmap(bitmap);
            } else {
                art.setImageResource(R.drawable.ic_album);
            }
        } else {
            art.setVisibility(View.GONE);
        }
        // For example, with selectedPosition at 2, row 2 gets getBrightness(bodyColor, 1.5) and
        // every other row is set transparent, which clears a recycled row's old highlight.
        convertView.setBackgroundColor(position == selectedPosition
                ? Utilities.getBrightness(bodyColor, 1.5) : Color.TRANSPARENT);
        return convertView;
    }
}
