// Stand-in for MyID3 (not on Maven Central): reads and rewrites an MP3's ID3 tags through mp3agic.
package org.cmc.music.myid3;

import com.mpatric.mp3agic.EncodedText;
import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v22Tag;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.NotSupportedException;

import org.cmc.music.common.ID3WriteException;
import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class MyID3 {

    private static Mp3File open(File file) throws IOException {
        try {
            return new Mp3File(file);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** The ID3v2 tag, else the ID3v1 tag; a file without tags gives empty metadata. */
    public MusicMetadataSet read(File file) throws IOException {
        Mp3File mp3 = open(file);
        ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
        MusicMetadata meta = new MusicMetadata(file.getName());
        if (tag != null) {
            meta.setSongTitle(tag.getTitle());
            meta.setArtist(tag.getArtist());
            meta.setAlbum(tag.getAlbum());
            // An ID3v1 tag without a genre (mp3agic reads 255 as -1) has none, not "Unknown".
            meta.setGenre(tag instanceof ID3v2 || tag.getGenre() >= 0
                    ? tag.getGenreDescription() : null);
        }
        return new MusicMetadataSet(meta);
    }

    /** Writes title, artist, album and genre (as text) into the file's ID3v2 tag; the audio is kept. */
    public void update(File file, MusicMetadataSet set, MusicMetadata meta)
            throws UnsupportedEncodingException, ID3WriteException, IOException {
        Mp3File mp3 = open(file);
        ID3v2 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : new ID3v24Tag();
        // Old values go first so an emptied field is removed (ID3v2.3/2.4 and 2.2 frame ids).
        for (String id : new String[]{"TIT2", "TT2", "TPE1", "TP1", "TALB", "TAL", "TCON", "TCO"}) {
            tag.clearFrameSet(id);
        }
        tag.setTitle(meta.getSongTitle());
        tag.setArtist(meta.getArtist());
        tag.setAlbum(meta.getAlbum());
        String genre = meta.getGenre();
        if (genre != null && !genre.isEmpty()) {
            if (tag instanceof ID3v24Tag) {
                tag.setGenreDescription(genre);
            } else {
                // Below ID3v2.4 mp3agic takes only ID3v1's genre names: make the genre frame in the
                // tag's own format, then put the typed text in it (encoding byte, then the text).
                tag.setGenre(0);
                EncodedText text = new EncodedText(genre);
                byte[] bytes = text.toBytes(true, false), data = new byte[bytes.length + 1];
                data[0] = text.getTextEncoding();
                System.arraycopy(bytes, 0, data, 1, bytes.length);
                tag.getFrameSets().get(tag instanceof ID3v22Tag ? "TCO" : "TCON").getFrames().get(0).setData(data);
            }
        }
        mp3.setId3v2Tag(tag);
        // mp3agic cannot save over the file it reads: save beside it, then move over it.
        File tmp = new File(file.getPath() + ".tmp");
        try {
            mp3.save(tmp.getPath());
        } catch (NotSupportedException e) {
            throw new ID3WriteException("Cannot write tag to " + file, e);
        }
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("Cannot replace " + file);
        }
    }
}
