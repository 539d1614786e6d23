/*
 * A plain data holder for one track, filled through setters and read through getters. The Uri is
 * kept as a String and converted in both directions by its getter and setter, with null passed
 * through unchanged. Every other field is stored and returned exactly as given. The duration is
 * held as a String, while the album id is a long.
 */
package com.pelnotra.mp3player.models;

import android.net.Uri;

import java.io.Serializable;

/**
 * One song of the media store. Serializable to travel in an Intent extra, so the Uri is kept as text.
 */
public class Song implements Serializable {
    private String songName;
    private String songFullPath;
    private int songId;
    private String songAlbumName;
    private String artist;
    /**
     * Text form of the song's Uri; getSongUri parses a new Uri from it on every call.
     */
    private String songUri;
    private String songDuration;
    private long albumID;
    private String albumImage;

    public String getSongName() { return songName; }
    public void setSongName(String songName) { this.songName = songName; }
    public String getSongFullPath() { return songFullPath; }
    public void setSongFullPath(String songFullPath) { this.songFullPath = songFullPath; }
    public int getSongId() { return songId; }
    public void setSongId(int songId) { this.songId = songId; }
    public String getSongAlbumName() { return songAlbumName; }
    public void setSongAlbumName(String songAlbumName) { this.songAlbumName = songAlbumName; }
    public String getArtist() { return artist; }
    public void setArtist(String artist) { this.artist = artist; }
    public Uri getSongUri() { return songUri == null ? null : Uri.parse(songUri); }
    public void setSongUri(Uri songUri) { this.songUri = songUri == null ? null : songUri.toString(); }
    public String getSongDuration() { return songDuration; }
    public void setSongDuration(String songDuration) { this.songDuration = songDuration; }
    public long getAlbumID() { return albumID; }
    public void setAlbumID(long albumID) { this.albumID = albumID; }
    public String getAlbumImage() { return albumImage; }
    public void setAlbumImage(String albumImage) { this.albumImage = albumImage; }
}
