/*
 * Shows one song from the list passed in the intent, with play, pause, next, previous and a seek
 * bar. On creation it can hand the list and position to the shared music service. After that,
 * every button only forwards to the service, and the screen changes only when the service
 * broadcasts. seekReceiver refreshes the times, seek bar and play state, and stateReceiver
 * switches the shown song. Both receivers are registered only between onResume and onPause, so
 * broadcasts sent while the activity is paused are not applied.
 */
package com.pelnotra.mp3player.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelnotra.mp3player.R;
import com.pelnotra.mp3player.helper.G;
import com.pelnotra.mp3player.helper.Utilities;
import com.pelnotra.mp3player.models.Song;
import com.pelnotra.mp3player.services.MusicService;

import java.util.ArrayList;

/**
 * Full-screen player of the song list it is given, driven through the bound MusicService
 * (G.serviceMusic) and kept up to date by its two broadcasts. Without a service the controls do
 * nothing.
 */
public class MusicPlayerActivity extends AppCompatActivity {

    /**
     * Null when the intent has no list, in which case showSong shows nothing.
     */
    private ArrayList<Song> songs;
    private TextView txtSongName, txtArtist, txtStart, txtEnd;
    private ImageView imgAlbumArt, btnPlay, btnPause;
    private SeekBar seekBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_player);
        ThemedActivity.applyTheme(this, null, findViewById(R.id.player_layout));
        txtSongName = (TextView) findViewById(R.id.player_song_name);
        txtArtist = (TextView) findViewById(R.id.player_artist);
        txtStart = (TextView) findViewById(R.id.player_start);
        txtEnd = (TextView) findViewById(R.id.player_end);
        imgAlbumArt = (ImageView) findViewById(R.id.player_album_art);
        btnPlay = (ImageView) findViewById(R.id.player_play);
        btnPause = (ImageView) findViewById(R.id.player_pause);
        seekBar = (SeekBar) findViewById(R.id.player_seek_bar);

        // The cast is unchecked, so the sender must put an ArrayList of Song under this key.
        songs = (ArrayList<Song>) getIntent().getSerializableExtra("com.love.Musique.musicplayer.current_songs");
        int position = getIntent().getIntExtra("com.love.Musique.musicplayer.current_position", -1);
        boolean playNow = getIntent().getBooleanExtra("com.love.Musique.musicplayer.play_now", false);
        // -1 means nothing is selected: show the service's current song.
        if (position < 0) {
            // With neither a position extra nor a running service, the first song is shown.
            position = G.serviceMusic != null ? G.serviceMusic.getSongPos() : 0;
        }
        // The service receives the new list only when play_now is set; otherwise it keeps the list
        // it already had.
        if (playNow && G.serviceMusic != null) {
            G.serviceMusic.setSongList(songs);
            // setSongList comes first so that the position indexes the new list.
            G.serviceMusic.setSelectedSong(position, MusicService.NOTIFICATION_ID);
        }
        showSong(position);
        // After play_now the screen assumes playback before the service's first broadcast confirms
        // it.
        showPlaying(playNow || (G.serviceMusic != null && G.serviceMusic.isPlaying()));

        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (G.serviceMusic != null) {
                    G.serviceMusic.playSong();
                }
            }
        });
        btnPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (G.serviceMusic != null) {
                    G.serviceMusic.pauseSong();
                }
            }
        });
        findViewById(R.id.player_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (G.serviceMusic != null) {
                    G.serviceMusic.nextSong();
                }
            }
        });
        findViewById(R.id.player_previous).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (G.serviceMusic != null) {
                    G.serviceMusic.previousSong();
                }
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser filters out the setProgress calls made by seekReceiver, which would
                // otherwise seek the player to where it already is.
                if (fromUser && G.serviceMusic != null) {
                    G.serviceMusic.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private void showSong(int position) {
        // Guards against both a missing list and the -1 that stateReceiver passes when song_pos is
        // absent.
        if (songs == null || position < 0 || position >= songs.size()) {
            return;
        }
        Song song = songs.get(position);
        txtSongName.setText(song.getSongName());
        txtArtist.setText(song.getArtist());
        String albumImage = song.getAlbumImage();
        // decodeFile returns null for a missing or unreadable file, which also falls through to
        // the placeholder.
        Bitmap art = albumImage == null || albumImage.isEmpty() ? null : BitmapFactory.decodeFile(albumImage);
        if (art != null) {
            imgAlbumArt.setImageBitmap(art);
        } else {
            imgAlbumArt.setImageResource(R.drawable.ic_album);
        }
    }

    /**
     * true shows the pause button (a song is playing), false the play button.
     */
    private void showPlaying(boolean playing) {
        btnPause.setVisibility(playing ? View.VISIBLE : View.GONE);
        btnPlay.setVisibility(playing ? View.GONE : View.VISIBLE);
    }

    private BroadcastReceiver seekReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (G.serviceMusic == null) {
                return;
            }
            // The times come from the service when the broadcast arrives. Only the play state is
            // read from the intent, and it counts as playing when absent.
            int max = G.serviceMusic.getMediaMax();
            int current = G.serviceMusic.getMediaPosition();
            txtStart.setText(Utilities.getDuration(current));
            txtEnd.setText(Utilities.getDuration(max));
            // setMax first, so the position is not clamped to the previous song's length.
            seekBar.setMax(max);
            seekBar.setProgress(current);
            showPlaying(intent.getBooleanExtra("is_playing", true));
        }
    };

    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A true "show_playing" shows the play button, as in the notification.
            showPlaying(!intent.getBooleanExtra("show_playing", true));
            // song_pos indexes this activity's list. A value of -1 or one out of range leaves the
            // current song on screen.
            showSong(intent.getIntExtra("song_pos", -1));
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The register and unregister calls are paired across onResume and onPause. Calling
        // unregisterReceiver for a receiver that is not registered throws.
        registerReceiver(seekReceiver, new IntentFilter(MusicService.BROADCAST_ACTION));
        registerReceiver(stateReceiver, new IntentFilter(MusicService.BROADCAST_ACTION_STATE));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(seekReceiver);
        unregisterReceiver(stateReceiver);
    }
}
