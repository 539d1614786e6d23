/*
 * Shows a list of audio files from the device's media store and drives a bound MusicService from
 * it: play, pause, next, previous, seeking, shuffle and repeat, plus a full-screen player
 * activity. onCreate reads browse filters from the host activity's intent and settings from shared
 * preferences. onCreateView builds the list, the optional equalizer and bass boost, and every
 * control. onStart binds and starts the service, whose reference is kept in G.serviceMusic and
 * given mSongList. Each change to mSongList (search, removal, delete, reload) is passed to the
 * service again, so service indices match the rows shown. While resumed, two broadcast receivers
 * keep the seek bar, times, play/pause buttons and highlighted row in step with the service.
 */
package com.pelnotra.mp3player.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pelnotra.mp3player.R;
import com.pelnotra.mp3player.adapters.SongListAdapter;
import com.pelnotra.mp3player.helper.G;
import com.pelnotra.mp3player.helper.Utilities;
import com.pelnotra.mp3player.models.Playlist;
import com.pelnotra.mp3player.models.Song;
import com.pelnotra.mp3player.services.MusicService;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.cmc.music.common.ID3WriteException;
import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.MyID3;

@SuppressLint("NewApi")
public class Mp3PlayerFragment extends BaseFragment implements
        OnClickListener, OnItemClickListener {
    private Button btnGetDuration;

    /**
     * Songs shown by the list, in row order. listAllSongs returns a new list object on each
     * reload, so after a reload the adapter and the service must both be handed the new list or
     * they keep pointing at the old one.
     */
    private ArrayList<Song> mSongList;
    private boolean showAlbumArt;
    private LinearLayout layout;
    private LinearLayout playerControlLayout;
    private RelativeLayout musicControlLayout;
    public SeekBar seekBar;
    private TextView txtStart, txtEnd, toastText;
    private ImageView btnPlay, btnPause, btnNext, btnPrevious, btnShuffle,
            btnRepeat, btnFullScreen, btnShowAllSongs;
    private SongListAdapter mAdapterListFile;
    private ListView mListSongs;
    private boolean includeSubfolder, enableMusicControl;
    private LayoutInflater inflater;
    /**
     * band1Pos to band8Pos are stored positions on a 0 to 100 scale, turned into equalizer levels
     * in onCreateView. minLevel and maxLevel hold the device's band level range once an equalizer
     * exists, and 0 and 100 before that.
     */
    private int currentTab, band1Pos, band2Pos, band3Pos, band4Pos, band5Pos, band6Pos, band7Pos, band8Pos, minLevel, maxLevel, numBands, bassBoostPos;
    private View toastView;
    /**
     * Audio effects on the output mix. They are created only when the equalizer setting is on, and
     * stay null when the device refuses them.
     */
    private Equalizer equalizer = null;
    private BassBoost bassBoost = null;
    private boolean isEqualizer;
    /**
     * Tracks whether each receiver is currently registered. onResume sets the flag and a
     * successful unregister clears it, so onPause and onDestroy never unregister the same receiver
     * twice.
     */
    boolean mBroadcastIsRegisteredState;
    boolean mBroadcastIsRegistered;
    private String sortingOption, sortingOrder, bodyColor;
    /**
     * Minimum length in milliseconds that a track must exceed to be listed. It is compared against
     * media store durations, which are also in milliseconds.
     */
    private long durationFilter;
    /**
     * albumName, genreId, genreName, artist, playlistId, playlistName and folderPath are browse
     * filters taken from the host intent. A null or empty string, or -1 for an id, means that
     * filter is off. reset() sets them all to those off values.
     */
    private String albumName;
    private long genreId;
    private String genreName;
    private String artist;
    private long playlistId;
    private String playlistName;
    private String folderPath;
    private String selectedSongPath;
    /**
     * Created once in onStart. A non-null value means this fragment has bound and started the
     * service, and onDestroy checks this before stopping or unbinding.
     */
    private Intent playIntent;

    /**
     * Extra keys that a caller puts on the host activity's intent to open the list already
     * filtered, or with a song to start. onCreate reads each of them once.
     */
    public static final String ALBUM_NAME = "com.love.Musique.musicplayer.album_name";
    public static final String GENRE_ID = "com.love.Musique.musicplayer.genre_id";
    public static final String GENRES_NAME = "com.love.Musique.musicplayer.genre_name";
    public static final String ARTIST = "com.love.Musique.musicplayer.artist";
    public static final String PLAYLIST_ID = "com.love.Musique.musicplayer.playlist_id";
    public static final String PLAYLIST_NAME = "com.love.Musique.musicplayer.playlist_name";
    public static final String FOLDER_PATH = "com.love.Musique.musicplayer.folder_path";
    public static final String SELECTED_SONG_PATH = "com.love.Musique.musicplayer.selected_song_path";


    AdView mAdView;

    private MusicMetadataSet src_set;

    /**
     * Runs on the main thread some time after bindService in onStart. It publishes the service
     * through G.serviceMusic and hands over the current list. Code in onCreateView runs before
     * this callback, so there G.serviceMusic is null unless an earlier binding left it set.
     */
    private ServiceConnection musicConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MusicService.PlayerBinder binder = (MusicService.PlayerBinder) service;
            G.serviceMusic = binder.getService();
            G.serviceMusic.setSongList(mSongList);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Absent extras come back as null strings or as -1 for the ids. listAllSongs treats both
        // as no filter.
        albumName = getActivity().getIntent().getStringExtra(ALBUM_NAME);
        genreName = getActivity().getIntent().getStringExtra(GENRES_NAME);
        genreId = getActivity().getIntent().getLongExtra(GENRE_ID, -1);
        artist = getActivity().getIntent().getStringExtra(ARTIST);
        playlistId = getActivity().getIntent().getLongExtra(PLAYLIST_ID, -1);
        playlistName = getActivity().getIntent().getStringExtra(PLAYLIST_NAME);
        folderPath = getActivity().getIntent().getStringExtra(FOLDER_PATH);
        selectedSongPath = getActivity().getIntent().getStringExtra(SELECTED_SONG_PATH);

        // All settings come from one private preferences file. The second argument of each getter
        // is the value used until the user changes that setting.
        sp = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // The default of 15000 ms is 15 seconds, so shorter clips are hidden unless the setting
        // was changed.
        durationFilter = sp.getLong("com.love.Musique.musicplayer.duration_filter", 15000);
        showAlbumArt = sp.getBoolean("com.love.Musique.musicplayer.album_art", true);
        sortingOption = sp.getString("com.love.Musique.musicplayer.sorting_option", "title");
        sortingOrder = sp.getString("com.love.Musique.musicplayer.sorting_order", getResources().getString(R.string.default_sorting_order));
        bodyColor = sp.getString("com.love.Musique.musicplayer.theme_color_body", getResources().getString(R.string.default_body_color));
        includeSubfolder = sp.getBoolean("com.love.Musique.musicplayer.include_subfolder", false);

        /* EQUALIZER */
        isEqualizer = sp.getBoolean("com.love.Musique.musicplayer.is_equalizer", false);
        // bassBoostPos is passed to BassBoost.setStrength unchanged, and a stored value of 0
        // leaves the effect disabled.
        bassBoostPos = sp.getInt("com.love.Musique.musicplayer.bass_boost", 0);
        enableMusicControl = sp.getBoolean("com.love.Musique.musicplayer.show_music_control", true);
        band1Pos = sp.getInt("com.love.Musique.musicplayer.band1", 50);
        band2Pos = sp.getInt("com.love.Musique.musicplayer.band2", 50);
        band3Pos = sp.getInt("com.love.Musique.musicplayer.band3", 50);
        band4Pos = sp.getInt("com.love.Musique.musicplayer.band4", 50);
        band5Pos = sp.getInt("com.love.Musique.musicplayer.band5", 50);
        band6Pos = sp.getInt("com.love.Musique.musicplayer.band6", 50);
        band7Pos = sp.getInt("com.love.Musique.musicplayer.band7", 50);
        band8Pos = sp.getInt("com.love.Musique.musicplayer.band8", 50);
        // Both effects start null, so onCreateView only releases effects it made itself. The level
        // range defaults to 0..100 until an equalizer reports its real range.
        equalizer = null;
        bassBoost = null;
        minLevel = 0;
        maxLevel = 100;
        numBands = 0;
        currentTab = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated without being attached; the fragment manager adds it to container
        // itself.
        final View v = inflater.inflate(R.layout.fragment_mp3_player,
                container, false);
        // A fresh banner ad request is built and loaded each time the view is created.
        mAdView = (AdView) v.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);
        layout = (LinearLayout) v.findViewById(R.id.main_layout);
        playerControlLayout = (LinearLayout) v.findViewById(R.id.player_control_layout);
        musicControlLayout = (RelativeLayout) v.findViewById(R.id.musicControlLayout);

        // This call needs playerControlLayout and musicControlLayout to have been found already,
        // which is why it comes right after those findViewById calls.
        hideShowMusicControl();

        if (isEqualizer) {
            // The effects made for an earlier view are released before new ones take over.
            if (equalizer != null) {
                equalizer.release();
                equalizer = null;
            }
            if (bassBoost != null) {
                bassBoost.release();
                bassBoost = null;
            }
            try {
                // Priority 0 on audio session 0, which the platform treats as the global output
                // mix rather than one player. When creation throws, equalizer stays null and all
                // band and bass boost setup below is skipped.
                equalizer = new Equalizer(0, 0);
            } catch (RuntimeException ex) {
            }
            if (equalizer != null) {
                equalizer.setEnabled(isEqualizer);
                // The band count and level range come from the device, so the loop below runs over
                // however many bands the device reports.
                numBands = equalizer.getNumberOfBands();
                short[] rangeLevel = equalizer.getBandLevelRange();
                minLevel = rangeLevel[0];
                maxLevel = rangeLevel[1];
                try {
                    // A device without bass boost throws here and leaves bassBoost null.
                    bassBoost = new BassBoost(0, 0);
                } catch (RuntimeException ex) {
                }
                if (bassBoost != null) {
                    // The effect is enabled only for a positive stored strength. setStrength
                    // throws UnsupportedOperationException on devices that cannot vary strength;
                    // that exception is ignored and the effect keeps its default strength.
                    bassBoost.setEnabled(bassBoostPos > 0);
                    try {
                        bassBoost.setStrength((short) bassBoostPos);
                    } catch (UnsupportedOperationException ignored) {
                    }
                }
                // Only the first eight bands have a stored position. Any band past the eighth
                // keeps posSB at the default 50, the middle of the level range.
                for (int i = 0; i < numBands; i++) {
                    int posSB = 50;
                    if (i == 0) {
                        posSB = band1Pos;
                    } else if (i == 1) {
                        posSB = band2Pos;
                    } else if (i == 2) {
                        posSB = band3Pos;
                    } else if (i == 3) {
                        posSB = band4Pos;
                    } else if (i == 4) {
                        posSB = band5Pos;
                    } else if (i == 5) {
                        posSB = band6Pos;
                    } else if (i == 6) {
                        posSB = band7Pos;
                    } else if (i == 7) {
                        posSB = band8Pos;
                    }
                    // Maps the 0 to 100 position onto the device range. With a range of
                    // -1500..1500 and posSB 75: -1500 + 3000 * 75 / 100 = 750. posSB 0 gives
                    // minLevel and 100 gives maxLevel. The multiplication happens before the
                    // integer division, so the division loses less than one level unit.
                    int newLevelEqua = minLevel + (maxLevel - minLevel) * posSB / 100;
                    equalizer.setBandLevel((short) i, (short) newLevelEqua);
                }
            }
        }
        mListSongs = (ListView) v.findViewById(R.id.list_songs);
        // A long press opens a per-song menu. Every handler below indexes mSongList with
        // selectedPosition, the row index captured when the press happened.
        mListSongs.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, final View view, int position, long id) {
                final int selectedPosition = position;
                PopupMenu popup = new PopupMenu(parent.getContext(), view);
                popup.getMenuInflater().inflate(R.menu.menu_list_options, popup.getMenu());

                // Inside a playlist (playlistId set) the menu offers removal from it. Elsewhere it
                // offers adding to a playlist. It never offers both.
                if (playlistId != -1) {
                    popup.getMenu().removeItem(R.id.action_add_to_playlist);
                } else {
                    popup.getMenu().removeItem(R.id.action_remove_from_playlist);
                }
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_add_to_playlist:
                                Utilities.addToPlaylist(getActivity(), mSongList, selectedPosition);
                                break;
                            case R.id.action_remove_from_playlist:
                                ContentResolver resolver = getActivity().getContentResolver();
                                // The song id is read before the row is removed. Afterwards the
                                // adapter and the service both get the shortened list, so the
                                // service's indices match the rows again.
                                int songId = mSongList.get(selectedPosition).getSongId();
                                Playlist.removeFromPlaylist(resolver, songId, playlistId);
                                mSongList.remove(selectedPosition);
                                mAdapterListFile.notifyDataSetChanged();
                                G.serviceMusic.setSongList(mSongList);
                                break;
                            case R.id.action_set_as_ringtone:
                                Utilities.setRingTone(getActivity(), mSongList, selectedPosition);
                                break;
                            case R.id.action_ringtone_cutter:
                                // Playback is paused and the play/pause buttons are swapped first,
                                // so the track is not playing while the editor is open.
                                if (G.serviceMusic.isPlaying()) {
                                    btnPause.setVisibility(View.GONE);
                                    btnPlay.setVisibility(View.VISIBLE);
                                    G.serviceMusic.pauseSong();
                                }
                                Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(mSongList.get(selectedPosition).getSongFullPath()));
                                // This extra is always false here, because the intent's action was
                                // just set to ACTION_EDIT.
                                intent.putExtra("was_get_content_intent", intent.getAction().equals(Intent.ACTION_GET_CONTENT));
                                // The editor is started by explicit package and class name, with
                                // the song's file path parsed as the intent data.
                                intent.setClassName("com.love.Musique.musicplayer", "com.pelnotra.mp3player.ringdroid.RingdroidEditActivity");
                                startActivity(intent);
                                break;
                            case R.id.action_edit:
                                // Title, artist and album are filled in from the Song object.
                                // Genre is not kept on Song, so it is read from the file's ID3 tag
                                // below and stays empty if that lookup throws.
                                File src = new File(mSongList.get(selectedPosition).getSongFullPath());
                                String artist = mSongList.get(selectedPosition).getArtist();
                                String genre = "";
                                String album = mSongList.get(selectedPosition).getSongAlbumName();
                                String songTitle = mSongList.get(selectedPosition).getSongName();

                                try {
                                    // If reading the tags throws IOException, the dialog is never
                                    // shown; the catch at the end of this case only prints the
                                    // stack trace.
                                    MusicMetadataSet src_set = new MyID3().read(src);
                                    try {
                                        genre = src_set.getSimplified().getGenre();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }

                                    final Dialog dialog = new Dialog(getActivity());
                                    dialog.setContentView(R.layout.dialog_edit_track_info);
                                    dialog.setTitle("Edit Track Info");
                                    dialog.setCancelable(true);
                                    final Button btnOK = (Button) dialog.findViewById(R.id.btnOK);
                                    final Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
                                    final EditText editTitle = (EditText) dialog.findViewById(R.id.editTitle);
                                    final EditText editArtist = (EditText) dialog.findViewById(R.id.editArtist);
                                    final EditText editAlbum = (EditText) dialog.findViewById(R.id.editAlbum);
                                    final EditText editGenre = (EditText) dialog.findViewById(R.id.editGenre);

                                    editTitle.setText(songTitle);
                                    editArtist.setText(artist);
                                    editAlbum.setText(album);
                                    editGenre.setText(genre);
                                    // On OK, the four field values become new tag data written
                                    // over the file's existing tag set src_set, using the local
                                    // set read above.
                                    btnOK.setOnClickListener(new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            String albumName = editAlbum.getText().toString();
                                            String artistName = editArtist.getText().toString();
                                            String songTitle = editTitle.getText().toString();
                                            String genreName = editGenre.getText().toString();
                                            MusicMetadata meta = new MusicMetadata("name");
                                            meta.setAlbum(albumName);
                                            meta.setArtist(artistName);
                                            meta.setSongTitle(songTitle);
                                            meta.setGenre(genreName);
                                            try {
                                                MyID3 myId3 = new MyID3();
                                                if (myId3 != null) {
                                                    // The in-memory Song is changed only after update
                                                    // returns, so when the write throws, the row keeps
                                                    // its old values and a toast reports the failure.
                                                    myId3.update(src, src_set, meta);
                                                    mSongList.get(selectedPosition).setSongName(songTitle);
                                                    mSongList.get(selectedPosition).setSongAlbumName(albumName);
                                                    mSongList.get(selectedPosition).setArtist(artistName);
                                                    mAdapterListFile.notifyDataSetChanged();
                                                    // Rescanning the file lets the media store pick up
                                                    // the new tags. The callback only logs the scanned
                                                    // path and the resulting URI.
                                                    MediaScannerConnection.scanFile(getActivity(), new String[]{mSongList.get(selectedPosition).getSongFullPath()}, null,
                                                            new MediaScannerConnection.OnScanCompletedListener() {
                                                                public void onScanCompleted(String path, Uri uri) {
                                                                    Log.i("ExternalStorage", "Scanned " + path + ":");
                                                                    Log.i("ExternalStorage", "-> uri=" + uri);
                                                                }
                                                            });
                                                }
                                            } catch (UnsupportedEncodingException e) {
                                                e.printStackTrace();
                                                Toast.makeText(getActivity(), "Track info not saved", Toast.LENGTH_SHORT).show();
                                            } catch (ID3WriteException e) {
                                                e.printStackTrace();
                                                Toast.makeText(getActivity(), "Track info not saved", Toast.LENGTH_SHORT).show();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                                Toast.makeText(getActivity(), "Track info not saved", Toast.LENGTH_SHORT).show();
                                            }
                                            // The dialog closes whether or not the write
                                            // succeeded. Failures are logged and told in a toast.
                                            dialog.dismiss();
                                        }
                                    });
                                    btnCancel.setOnClickListener(new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    });
                                    dialog.show();
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                                break;
                            case R.id.action_share_file:
                                // Shares the media store content URI rather than a file path, with
                                // a wildcard audio MIME type, through a chooser titled Share File.
                                Uri uri = mSongList.get(selectedPosition).getSongUri();
                                Intent share = new Intent(Intent.ACTION_SEND);
                                share.setType("audio/*");
                                share.putExtra(Intent.EXTRA_STREAM, uri);
                                getActivity().startActivity(Intent.createChooser(share, "Share File"));
                                break;
                            // Nothing is deleted until YES is pressed. The handler then removes
                            // the media store row and drops the song from the list, the adapter
                            // and the service, in that order.
                            case R.id.action_delete:
                                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                                alert.setMessage("Are you sure you want to delete " + mSongList.get(selectedPosition).getSongName());
                                alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        ContentResolver contentResolver = getActivity().getContentResolver();
                                        // Deleting by the song's content URI removes its media
                                        // store entry. selectedPosition still refers to the row
                                        // that was long-pressed.
                                        contentResolver.delete(mSongList.get(selectedPosition).getSongUri(), null, null);
                                        mSongList.remove(selectedPosition);
                                        mAdapterListFile.notifyDataSetChanged();
                                        G.serviceMusic.setSongList(mSongList);
                                        dialog.dismiss();
                                    }
                                });
                                alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                alert.show();
                                break;
                        }
                        return true;
                    }
                });
                popup.show();
                return true;
            }
        });
        // Play and pause share one spot on screen. Each click swaps their visibility before
        // telling the service, so the buttons flip even when no service is bound yet.
        btnPause = (ImageView) v.findViewById(R.id.btnPause);
        btnPause.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                btnPause.setVisibility(View.GONE);
                btnPlay.setVisibility(View.VISIBLE);
                if (G.serviceMusic != null) {
                    G.serviceMusic.pauseSong();
                }
            }
        });
        // The view starts by showing play. onResume and the state receivers switch to pause once
        // the service reports that it is playing.
        btnPause.setVisibility(View.GONE);
        btnPlay = (ImageView) v.findViewById(R.id.btnPlay);
        btnPlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                btnPause.setVisibility(View.VISIBLE);
                btnPlay.setVisibility(View.GONE);
                if (G.serviceMusic != null) {
                    G.serviceMusic.playSong();
                }
            }
        });
        // The adapter is attached to an empty list first. listAllSongs then returns a new list,
        // which setSongsList below hands to the adapter.
        mSongList = new ArrayList<>();
        mAdapterListFile = new SongListAdapter(getActivity(), mSongList, showAlbumArt, bodyColor);
        mListSongs.setAdapter(mAdapterListFile);
        mSongList = listAllSongs();
        btnShowAllSongs = (ImageView) v.findViewById(R.id.btnShowAllSongs);
        // Stays hidden until a search narrows the list. Tapping it runs reset(), which clears
        // every filter and reloads.
        btnShowAllSongs.setVisibility(View.GONE);
        btnShowAllSongs.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
            }
        });
        mAdapterListFile.setSongsList(mSongList);
        // A folder browse that named a song starts that song at once, but only when G.serviceMusic
        // is already set. If the service is not yet connected, the song is not started here.
        if (folderPath != null && !folderPath.isEmpty() && selectedSongPath != null && !selectedSongPath.isEmpty()) {
            if (G.serviceMusic != null) {
                playSelectedSong(selectedSongPath);
            }
        }
        btnNext = (ImageView) v.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (G.serviceMusic != null) {
                    // If the list changed without the service being told, it is re-sent so next
                    // and previous step through the rows shown. Example: a 40-song service list
                    // against 3 rows differ in size, so the 3 rows are sent first.
                    if (mSongList.size() != G.serviceMusic.getSongCount()) {
                        G.serviceMusic.setSongList(mSongList);
                    }
                    G.serviceMusic.nextSong();
                }
            }
        });
        btnPrevious = (ImageView) v.findViewById(R.id.btnPrevious);
        btnPrevious.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (G.serviceMusic != null) {
                    if (mSongList.size() != G.serviceMusic.getSongCount()) {
                        G.serviceMusic.setSongList(mSongList);
                    }
                    G.serviceMusic.previousSong();
                }
            }
        });
        mListSongs.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With the in-list controls turned off, a tap opens the full-screen player with
                // the whole list, the tapped index and play_now. Request code 2 makes
                // onActivityResult check whether a reload is needed on return.
                if (!enableMusicControl) {
                    Intent intent = new Intent(getActivity(), MusicPlayerActivity.class);
                    intent.putExtra("com.love.Musique.musicplayer.current_songs", mSongList);
                    intent.putExtra("com.love.Musique.musicplayer.current_position", position);
                    intent.putExtra("com.love.Musique.musicplayer.play_now", true);
                    startActivityForResult(intent, 2);
                } else {
                    if (G.serviceMusic != null) {
                        if (mSongList.size() != G.serviceMusic.getSongCount()) {
                            G.serviceMusic.setSongList(mSongList);
                        }
                        // The service picks the song by index, so its list is matched to mSongList
                        // just before. The adapter highlight is set even when no service is bound
                        // yet.
                        G.serviceMusic.setSelectedSong(position, MusicService.NOTIFICATION_ID);
                        btnPlay.setVisibility(View.GONE);
                        btnPause.setVisibility(View.VISIBLE);
                    }
                    mAdapterListFile.setSelectedPosition(position);
                }
            }
        });
        btnFullScreen = (ImageView) v.findViewById(R.id.btnFullScreen);
        btnFullScreen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openFullScreen();
            }
        });
        txtStart = (TextView) v.findViewById(R.id.txtStart);
        txtEnd = (TextView) v.findViewById(R.id.txtEnd);
        seekBar = (SeekBar) v.findViewById(R.id.seekBar);
        // setTheme needs layout, seekBar and the adapter, all created above. It also rereads and
        // applies the music control visibility.
        setTheme();
        seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Only user drags seek. setProgress calls from updateUI and onResume arrive with
                // fromUser false, so they do not seek the track back.
                if (G.serviceMusic != null) {
                    if (fromUser) {
                        G.serviceMusic.seekTo(progress);
                    }
                }
            }
        });
        LayoutInflater activityInflater = getActivity().getLayoutInflater();
        // One toast view is inflated once and reused by both the shuffle and repeat buttons, which
        // only change its text before each show.
        toastView = activityInflater.inflate(R.layout.toast,
                (ViewGroup) v.findViewById(R.id.toast_layout_root));
        toastText = (TextView) toastView.findViewById(R.id.toastText);
        btnShuffle = (ImageView) v.findViewById(R.id.btnShuffle);
        btnShuffle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isShuffle = false;
                if (G.serviceMusic != null) {
                    // turnShuffleOnOff flips the mode and returns the new state. With no service,
                    // nothing changes and the toast reads Shuffle Off.
                    isShuffle = G.serviceMusic.turnShuffleOnOff();
                }
                String text = "Shuffle Off";
                if (isShuffle) {
                    text = "Shuffle On";
                }
                toastText.setText(text);
                Toast toast = new Toast(getActivity().getApplicationContext());
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setView(toastView);
                toast.show();
            }
        });
        btnRepeat = (ImageView) v.findViewById(R.id.btnRepeat);
        btnRepeat.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isRepeat = false;
                if (G.serviceMusic != null) {
                    // turnRepeatOnOff works the same way as the shuffle toggle: it returns the new
                    // state, and with no service the toast reads Repeat Off.
                    isRepeat = G.serviceMusic.turnRepeatOnOff();
                }
                String text = "Repeat Off";
                if (isRepeat) {
                    text = "Repeat On";
                }
                toastText.setText(text);
                Toast toast = new Toast(getActivity().getApplicationContext());
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setView(toastView);
                toast.show();
            }
        });
        if (mSongList == null) {
            btnPause.setVisibility(View.GONE);
            btnPlay.setVisibility(View.GONE);
            btnNext.setVisibility(View.GONE);
            btnPrevious.setVisibility(View.GONE);
            seekBar.setVisibility(View.GONE);
            btnShuffle.setVisibility(View.GONE);
            btnRepeat.setVisibility(View.GONE);
            txtStart.setVisibility(View.GONE);
            txtEnd.setVisibility(View.GONE);
        }
        return v;
    }

    /**
     * Finds the first row whose path equals selectedSongPath, ignoring case. It hands the list to
     * the service, starts that index, highlights it and shows the pause button. A path not in the
     * list changes nothing. The caller checks that G.serviceMusic is set.
     */
    private void playSelectedSong(String selectedSongPath) {
        for (int i = 0; i < mSongList.size(); i++) {
            if (mSongList.get(i).getSongFullPath().equalsIgnoreCase(selectedSongPath)) {
                G.serviceMusic.setSongList(mSongList);
                G.serviceMusic.setSelectedSong(i, MusicService.NOTIFICATION_ID);
                mAdapterListFile.setSelectedPosition(i);
                btnPlay.setVisibility(View.GONE);
                btnPause.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    /**
     * Opens the full-screen player on the adapter's selected row with request code 2, so returning
     * can trigger a reload in onActivityResult.
     */
    private void openFullScreen() {
        Intent intent = new Intent(getActivity(), MusicPlayerActivity.class);
        intent.putExtra("com.love.Musique.musicplayer.current_songs", mSongList);
        intent.putExtra("com.love.Musique.musicplayer.current_position", mAdapterListFile.getSelectedPosition());
        startActivityForResult(intent, 2);
    }

    /**
     * Rereads the body color from preferences on every call, so calling it again after the
     * settings change repaints the background, seek bar and list rows.
     */
    public void setTheme() {
        bodyColor = sp.getString("com.love.Musique.musicplayer.theme_color_body", getResources().getString(R.string.default_body_color));
        Float seekBarEffect = sp.getFloat("com.love.Musique.musicplayer.theme_color_seek_bar_color_level", 1.5f);
        Boolean enableGradientEffect = sp.getBoolean("com.love.Musique.musicplayer.theme_color_enable_gradient_effect", true);

        if (enableGradientEffect) {
            // The gradient has four stops from top to bottom: the base color, the color at
            // brightness factor 1.4, then at 1.1, then the base color again.
            GradientDrawable gradient = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                    Color.parseColor(bodyColor),
                    Utilities.getBrightness(bodyColor, 1.4),
                    Utilities.getBrightness(bodyColor, 1.1),
                    Color.parseColor(bodyColor)
            });
            // View.setBackground exists only from Jelly Bean (API 16), so older versions use the
            // earlier setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                layout.setBackgroundDrawable(gradient);
            } else {
                layout.setBackground(gradient);
            }
        } else {
            layout.setBackgroundColor(Color.parseColor(bodyColor));
        }

        // The seek bar track and thumb are tinted only from Lollipop on. Their brightness factor
        // comes from preferences, default 1.5.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            seekBar.getProgressDrawable().setColorFilter(Utilities.getBrightness(bodyColor, seekBarEffect), PorterDuff.Mode.SRC_ATOP);
            seekBar.getThumb().setColorFilter(Utilities.getBrightness(bodyColor, seekBarEffect), PorterDuff.Mode.SRC_ATOP);
        }

        mAdapterListFile.changeBodyColor(bodyColor);
        mAdapterListFile.notifyDataSetChanged();
        // The music control setting is reread here too, so this one call also hides or shows the
        // control layouts.
        enableMusicControl = sp.getBoolean("com.love.Musique.musicplayer.show_music_control", true);
        hideShowMusicControl();
    }

    /**
     * Shows or hides the player control and music control layouts together, according to
     * enableMusicControl.
     */
    private void hideShowMusicControl() {
        if (enableMusicControl) {
            playerControlLayout.setVisibility(View.VISIBLE);
            musicControlLayout.setVisibility(View.VISIBLE);
        } else {
            playerControlLayout.setVisibility(View.GONE);
            musicControlLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
    }

    /* LIST ALL SONGS (OR THOSE OF THE BROWSE FILTER) */
    public ArrayList<Song> listAllSongs() {
        // Queries the media store and builds a new list on every call. A null cursor or a query
        // with no rows gives an empty list, so the result is never null.
        ArrayList<Song> songList = new ArrayList<>();
        ContentResolver musicResolver = getActivity().getContentResolver();
        Uri musicUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        // Only slot 3 depends on its position, because the member branch below rewrites it; every
        // column is read back by name.
        String[] projection = new String[]{
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM_ID
        };

        // A browse extra narrows the list (-1 and an empty string mean no filter). A playlist or
        // genre lists its members, with audio_id as the song id; album, artist and folder filter
        // the songs, a folder with its subfolders only while includeSubfolder is on.
        String selection = null;
        String[] selectionArgs = null;
        // When both ids are set, the playlist is used and the genre is ignored.
        if (playlistId != -1 || genreId != -1) {
            musicUri = playlistId != -1 ? MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId)
                    : MediaStore.Audio.Genres.Members.getContentUri("external", genreId);
            // Member tables key rows by their own _id, so audio_id is aliased as _id. Later code
            // then reads the song id and builds the song URI from _id in either case.
            projection[3] = MediaStore.Audio.Playlists.Members.AUDIO_ID + " AS " + MediaStore.Audio.Media._ID;
        } else if (albumName != null && !albumName.isEmpty()) {
            selection = MediaStore.Audio.Media.ALBUM + " = ?";
            selectionArgs = new String[]{albumName};
        } else if (artist != null && !artist.isEmpty()) {
            selection = MediaStore.Audio.Media.ARTIST + " = ?";
            selectionArgs = new String[]{artist};
        } else if (folderPath != null && !folderPath.isEmpty()) {
            selection = MediaStore.Audio.Media.DATA + " LIKE ?" + (includeSubfolder ? "" : " AND " + MediaStore.Audio.Media.DATA + " NOT LIKE ?");
            // Example with folderPath /sdcard/Music and subfolders off: /sdcard/Music/a.mp3
            // matches the first pattern and not the second, so it is listed. /sdcard/Music/x/b.mp3
            // matches both, so it is excluded.
            selectionArgs = includeSubfolder ? new String[]{folderPath + "/%"} : new String[]{folderPath + "/%", folderPath + "/%/%"};
        }

        // The sort clause is the stored column and direction joined by a space; both come from
        // preferences, with title as the default column.
        Cursor musicCursor = musicResolver.query(musicUri, projection, selection, selectionArgs,
                sortingOption + " " + sortingOrder);
        if (musicCursor != null) {
            if (musicCursor.moveToFirst()) {
                do {
                    // Only the text before the first dot is kept: a title of song.mp3 becomes
                    // song, and a.b.c becomes a. A title made only of dots splits into an empty
                    // array and leaves fileTitle empty.
                    String title[] = musicCursor.getString(musicCursor.
                            getColumnIndex(MediaStore.Audio.Media.TITLE)).split("\\.");
                    String fullPath = musicCursor.getString(musicCursor.
                            getColumnIndex(MediaStore.Audio.Media.DATA));
                    Long thisDuration = musicCursor.getLong(musicCursor.
                            getColumnIndex(MediaStore.Audio.Media.DURATION));
                    String fileDuration = Utilities.getDuration(thisDuration);
                    String fileTitle = "";
                    if (title.length > 0) {
                        fileTitle = title[0];
                    }
                    // Falls back to the file's own metadata when the formatted duration reads
                    // 00:00 or there is no title. A failure there keeps whatever was already set,
                    // and the retriever is released in every case.
                    if (fileDuration.equals("00:00") || fileTitle == null || fileTitle.isEmpty()) {
                        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                        try {
                            mmr.setDataSource(fullPath);
                            String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            thisDuration = Long.parseLong(duration);
                            fileDuration = Utilities.getDuration(thisDuration);
                            fileTitle = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                        } catch (Exception e) {

                        } finally {
                            try {
                                mmr.release();
                            } catch (Exception e) {
                            }
                        }
                    }
                    // The comparison is strictly greater: with the default of 15000, a track of
                    // exactly 15000 ms is skipped and one of 15001 ms is listed.
                    if (thisDuration > durationFilter) {
                        Song song = new Song();
                        song.setSongName(fileTitle);
                        song.setSongFullPath(fullPath);
                        song.setSongId(musicCursor.getInt(musicCursor.
                                getColumnIndex(MediaStore.Audio.Media._ID)));
                        song.setSongAlbumName(musicCursor.
                                getString(musicCursor.
                                        getColumnIndex(MediaStore.Audio.Media.ALBUM)));
                        song.setArtist(musicCursor.
                                getString(musicCursor.
                                        getColumnIndex(MediaStore.Audio.Media.ARTIST)));
                        song.setSongUri(ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                musicCursor.getInt(musicCursor.
                                        getColumnIndex(MediaStore.Audio.Media._ID))));
                        song.setSongDuration(fileDuration);
                        // ALBUM_ID is read as a string and parsed. A null or empty value leaves
                        // albumIDLong at 0.
                        int column_index = musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
                        String thisAlbumArt = musicCursor.getString(column_index);
                        Long albumIDLong = 0l;
                        if (thisAlbumArt != null && !thisAlbumArt.isEmpty()) {
                            albumIDLong = Long.parseLong(thisAlbumArt);
                        }
                        song.setAlbumID(albumIDLong);
                        // Album art is looked up only while art is shown; otherwise, or when the
                        // lookup throws NumberFormatException, the image is stored as an empty
                        // string.
                        if (showAlbumArt) {
                            try {
                                song.setAlbumImage(Utilities.getAlbumArt(albumIDLong, getActivity()));
                            } catch (NumberFormatException ex) {
                                song.setAlbumImage("");
                            }
                        } else {
                            song.setAlbumImage("");
                        }
                        songList.add(song);
                    }
                } while (musicCursor.moveToNext());
            }
            // The cursor is closed only after every row has been copied into Song objects.
            musicCursor.close();
        }
        return songList;
    }

    /**
     * Selects the tapped index in the service and in the adapter and shows the pause button.
     * Unlike the list's own item listener above, it does not re-send mSongList first.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        if (G.serviceMusic != null) {
            G.serviceMusic.setSelectedSong(position, MusicService.NOTIFICATION_ID);
            btnPlay.setVisibility(View.GONE);
            btnPause.setVisibility(View.VISIBLE);
        }
        mAdapterListFile.setSelectedPosition(position);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Guarded by playIntent, so each fragment instance binds and starts the service only once.
        // Starting as well as binding keeps the service running after unbind, which onDestroy
        // relies on when back was pressed.
        if (playIntent == null) {
            playIntent = new Intent(getActivity(), MusicService.class);
            getActivity().bindService(playIntent, musicConnection,
                    Context.BIND_AUTO_CREATE);
            getActivity().startService(playIntent);
        }
    }

    @Override
    public void onDestroy() {
        // After onPause the flags are already false, so these blocks only unregister a receiver
        // that is still registered.
        if (mBroadcastIsRegistered) {
            try {
                getActivity().unregisterReceiver(broadcastReceiver);
                mBroadcastIsRegistered = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (mBroadcastIsRegisteredState) {
            try {
                getActivity().unregisterReceiver(broadcastReceiverState);
                mBroadcastIsRegisteredState = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Requires the host to be Mp3PlayerActivity. Leaving with the back button keeps playback
        // running; any other destroy stops the service and clears the shared reference. Either
        // way the binding is let go.
        boolean isBackButtonPressed = ((Mp3PlayerActivity) getActivity()).isBackButtonPressed();
        if (!isBackButtonPressed) {
            if (playIntent != null) {
                getActivity().stopService(playIntent);
            }
            if (G.serviceMusic != null) {
                G.serviceMusic.stopSong();
                G.serviceMusic.stopSelf();
                G.serviceMusic = null;
            }
        }
        if (playIntent != null) {
            // Unbinds only when onStart bound through playIntent, after the service was either
            // stopped or left running above.
            getActivity().unbindService(musicConnection);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both receivers are registered on every resume and removed in onPause, so UI updates only
        // arrive while the fragment is resumed.
        getActivity().registerReceiver(broadcastReceiver, new IntentFilter(
                "com.love.Musique.musicplayer.seekprogress"));
        mBroadcastIsRegistered = true;
        getActivity().registerReceiver(broadcastReceiverState, new IntentFilter(
                "com.love.Musique.musicplayer.state"));
        mBroadcastIsRegisteredState = true;
        // Resyncs with a service that may have moved on while the fragment was paused.
        if (mAdapterListFile != null && G.serviceMusic != null) {
            // When a row is already selected, the highlight, scroll position, times, seek bar and
            // play/pause buttons all follow the service.
            if (mAdapterListFile.getSelectedPosition() >= 0) {
                mAdapterListFile.setSelectedPosition(G.serviceMusic.getSongPos());
                mAdapterListFile.notifyDataSetChanged();
                positionSelectedItems();
                txtStart.setText(Utilities.getDuration(G.serviceMusic.getMediaPosition()));
                txtEnd.setText(Utilities.getDuration(G.serviceMusic.getMediaMax()));
                seekBar.setMax(G.serviceMusic.getMediaMax());
                seekBar.setProgress(G.serviceMusic.getMediaPosition());
                if (G.serviceMusic.isPlaying()) {
                    if (btnPlay.getVisibility() == View.VISIBLE) {
                        btnPause.setVisibility(View.VISIBLE);
                        btnPlay.setVisibility(View.GONE);
                    }
                } else {
                    if (btnPlay.getVisibility() == View.GONE) {
                        btnPause.setVisibility(View.GONE);
                        btnPlay.setVisibility(View.VISIBLE);
                    }
                }
            } else if (mAdapterListFile.getCount() > G.serviceMusic.getSongPos()) {
                if (G.serviceMusic.getSongPos() == 0 && !G.serviceMusic.isPlaying()) {
                } else {
                    mAdapterListFile.setSelectedPosition(G.serviceMusic.getSongPos());
                }
            }
        }
    }

    /**
     * Keeps the current song's row visible. Example with rows 10..20 visible: song 20
     * smooth-scrolls to 21 to reveal the next row; song 25 jumps there with setSelection; song 10
     * also jumps, since the check uses less than or equal to the top row.
     */
    private void positionSelectedItems() {
        int bottomPosition = mListSongs.getLastVisiblePosition();
        int topPosition = mListSongs.getFirstVisiblePosition();
        if (bottomPosition == G.serviceMusic.getSongPos()) {
            if (mSongList.size() > bottomPosition) {
                if (bottomPosition + 1 < mSongList.size()) {
                    mListSongs.smoothScrollToPosition(bottomPosition + 1);
                }
            }
        }
        if (G.serviceMusic.getSongPos() > bottomPosition
                || G.serviceMusic.getSongPos() <= topPosition) {
            mListSongs.setSelection(G.serviceMusic.getSongPos());
        }
        mAdapterListFile.setSelectedPosition(G.serviceMusic.getSongPos());
    }

    /**
     * Fires on each seek-progress broadcast while the fragment is resumed. The intent only carries
     * is_playing; positions come from the service.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateUI(intent);
        }
    };

    /**
     * show_playing true means the play button is shown, because the service is not playing. A
     * missing extra counts as true. The row check and scroll read the index from G.serviceMusic.
     */
    private BroadcastReceiver broadcastReceiverState = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean showPlay = intent.getBooleanExtra("show_playing", true);
            mListSongs.setItemChecked(G.serviceMusic.getSongPos(), true);
            if (showPlay) {
                btnPause.setVisibility(View.GONE);
                btnPlay.setVisibility(View.VISIBLE);
            } else {
                btnPause.setVisibility(View.VISIBLE);
                btnPlay.setVisibility(View.GONE);
            }
            positionSelectedItems();
        }
    };

    /**
     * Reads position and length from G.serviceMusic, so it needs the service bound. The buttons
     * change only when they disagree with is_playing, which defaults to true.
     */
    private void updateUI(Intent serviceIntent) {
        boolean is_playing = serviceIntent.getBooleanExtra("is_playing", true);
        txtStart.setText(Utilities.getDuration(G.serviceMusic.getMediaPosition()));
        txtEnd.setText(Utilities.getDuration(G.serviceMusic.getMediaMax()));
        seekBar.setMax(G.serviceMusic.getMediaMax());
        seekBar.setProgress(G.serviceMusic.getMediaPosition());
        if (is_playing) {
            if (btnPlay.getVisibility() == View.VISIBLE) {
                btnPause.setVisibility(View.VISIBLE);
                btnPlay.setVisibility(View.GONE);
            }
        } else {
            if (btnPlay.getVisibility() == View.GONE) {
                btnPause.setVisibility(View.GONE);
                btnPlay.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                // Request code 2 is the full-screen player. On return, the list is reloaded when
                // its row count no longer matches the service's song count.
                if (G.serviceMusic != null && mListSongs != null && mListSongs.getCount() != G.serviceMusic.getSongCount()) {
                    resetWithOptions();
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        int id = item.getItemId();
        boolean handled;
        // Handled items return true. Every sort item makes the same call to the host's sortSongs,
        // which takes no argument naming the choice.
        if (id == R.id.action_album) {
            ((Mp3PlayerActivity) getActivity()).showHideAlbumArt();
            handled = true;
        } else if (id == R.id.action_search) {
            // Search keeps only songs whose title contains the typed text, ignoring case, by
            // removing the other songs from mSongList in place.
            LayoutInflater li = LayoutInflater.from(getActivity());
            View promptView = li.inflate(R.layout.prompts, null);
            TextView txtTitle = (TextView) promptView.findViewById(R.id.textView);
            txtTitle.setText("Search Songs");
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setView(promptView);
            final EditText input = (EditText) promptView.findViewById(R.id.userInput);
            alertDialogBuilder
                    .setCancelable(false)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Walks backwards so removing index i does not shift rows
                                    // still to be checked. Songs with a null title are kept.
                                    // Example: the input love keeps Lovely Day and drops Blue.
                                    for (int i = mSongList.size() - 1; i >= 0; i--) {
                                        if (mSongList.get(i) != null
                                                && mSongList.get(i).getSongName() != null
                                                && input.getText() != null && !mSongList.get(i).getSongName()
                                                .toLowerCase().contains(String.valueOf(input.getText()).toLowerCase())) {
                                            mSongList.remove(i);
                                        }
                                    }
                                    mAdapterListFile.notifyDataSetChanged();
                                    // The service gets the narrowed list, and btnShowAllSongs
                                    // appears so reset() can bring back the removed songs.
                                    G.serviceMusic.setSongList(mSongList);
                                    btnShowAllSongs.setVisibility(View.VISIBLE);
                                }
                            }).setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alertD = alertDialogBuilder.create();
            alertD.show();
            handled = true;
        } else if (id == R.id.sortTitle) {
            ((Mp3PlayerActivity) getActivity()).sortSongs();
            handled = true;
        } else if (id == R.id.sortArtist) {
            ((Mp3PlayerActivity) getActivity()).sortSongs();
            handled = true;
        } else if (id == R.id.sortAlbum) {
            ((Mp3PlayerActivity) getActivity()).sortSongs();
            handled = true;
        } else if (id == R.id.sortYear) {
            ((Mp3PlayerActivity) getActivity()).sortSongs();
            handled = true;
        } else if (id == R.id.sortDateAdded) {
            ((Mp3PlayerActivity) getActivity()).sortSongs();
            handled = true;
        } else if (id == R.id.sortDuration) {
            ((Mp3PlayerActivity) getActivity()).sortSongs();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Rereads the sort and album art settings and rebuilds the list and a new adapter. Browse
     * filters and body color stay as they were. The last step needs a bound service.
     */
    public void resetWithOptions() {
        sortingOption = sp.getString("com.love.Musique.musicplayer.sorting_option", "title");
        sortingOrder = sp.getString("com.love.Musique.musicplayer.sorting_order", getResources().getString(R.string.default_sorting_order));
        showAlbumArt = sp.getBoolean("com.love.Musique.musicplayer.album_art", true);
        mSongList.clear();
        mSongList = listAllSongs();
        mAdapterListFile = new SongListAdapter(getActivity(), mSongList, showAlbumArt, bodyColor);
        mListSongs.setAdapter(mAdapterListFile);
        mAdapterListFile.notifyDataSetChanged();
        G.serviceMusic.setSongList(mSongList);
    }

    /**
     * Sets every browse filter to its off value (-1 or empty) and reloads, so listAllSongs returns
     * all songs longer than the duration filter, then gives the new list to a new adapter and to
     * the service.
     */
    public void reset() {
        albumName = "";
        genreId = -1;
        artist = "";
        playlistId = -1;
        folderPath = "";
        selectedSongPath = "";
        btnShowAllSongs.setVisibility(View.GONE);
        mSongList = listAllSongs();
        mAdapterListFile = new SongListAdapter(getActivity(), mSongList, showAlbumArt, bodyColor);
        mListSongs.setAdapter(mAdapterListFile);
        mAdapterListFile.notifyDataSetChanged();
        G.serviceMusic.setSongList(mSongList);
    }

    @Override
    public void onPause() {
        // Both receivers are removed when the fragment pauses. The flags are cleared only on
        // success, so onDestroy retries an unregister that failed here.
        if (mBroadcastIsRegistered) {
            try {
                getActivity().unregisterReceiver(broadcastReceiver);
                mBroadcastIsRegistered = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (mBroadcastIsRegisteredState) {
            try {
                getActivity().unregisterReceiver(broadcastReceiverState);
                mBroadcastIsRegisteredState = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onPause();
    }

}
