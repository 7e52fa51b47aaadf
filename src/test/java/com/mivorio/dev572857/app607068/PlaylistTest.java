/*
 * Unit tests for Playlist, its builder and PlaylistLoader. They check how addTracks turns parallel
 * arrays into AudioItems by type code, how next and previous move under each repeat mode, and that
 * shuffle visits every track exactly once. They also check that the loader saves to app file
 * storage and reads back a playlist that matches the original.
 */
package com.mivorio.dev572857.app607068;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Backs the loader's file access; save writes to this context's file storage.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Four files but only three titles, one description and three type codes, so the fourth item
     * shows how missing entries are filled. Type codes "0", "1" and "2" give an asset, a remote
     * file and a live stream.
     */
    private static Playlist.PlaylistBuilder builder() {
        return new Playlist.PlaylistBuilder("com.example.Screen", "Screen/playlist_0").addTracks(
                new String[] {"intro.wav", "http://audio.test/a.mp3", "http://radio.test:8000/;stream.mp3", "https://audio.test/b.mp3"},
                new String[] {"Intro", "A", "Radio"}, new String[] {"First"}, new String[] {"0", "1", "2"});
    }

    @Test
    public void theBuilderMakesItemsByTypeCode() {
        Playlist playlist = builder().build();
        assertEquals(4, playlist.size());
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Screen/playlist_0", playlist.folder);
        AudioItem asset = playlist.getItem(0);
        assertTrue(asset.isAsset() && !asset.isRemote() && !asset.isDownloadable());
        assertEquals("First", asset.description);
        AudioItem remote = playlist.getItem(1);
        assertTrue(remote.isRemote() && remote.isDownloadable() && !remote.source.isLiveStream());
        AudioItem stream = playlist.getItem(2);
        assertTrue(stream.isRemote() && stream.source.isLiveStream() && !stream.isDownloadable());
        AudioItem untyped = playlist.getItem(3);
        assertEquals("a missing type code is judged by the uri", AudioItem.Source.REMOTE, untyped.source);
        // A missing title becomes the empty string.
        assertEquals("", untyped.title);
    }

    @Test
    public void nextAndPreviousWrapOnlyWhenRepeating() {
        Playlist playlist = builder().build();
        // Index 3 is the last of the four tracks.
        playlist.setCurrentIndex(3);
        // Without repeat, a manual next on the last track returns false and leaves the index
        // unchanged.
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(3, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps 3 to 0, and previous from 0 wraps back to 3.
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(3, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK on an automatic advance still returns true but keeps index 3.
        assertTrue(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(3, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        // Without repeat, previous on the first track returns false and stays at 0.
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceStartingWithTheCurrent() {
        Playlist playlist = builder().build();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(2);
        // Shuffling after choosing index 2 keeps 2 as the current track, the first one counted as
        // played.
        playlist.shuffle();
        Set<Integer> played = new HashSet<Integer>();
        played.add(playlist.getCurrentIndex());
        // The loop needs next to return false once the shuffled order is used up.
        while (playlist.next(Playlist.AdvanceReason.MANUAL)) {
            // add returns false for an index seen before, so every visit must reach a new track.
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        // Four distinct indices means every track was reached exactly once.
        assertEquals(4, played.size());
        assertTrue(playlist.sharesOrderWith(playlist));
    }

    @Test
    public void theLoaderSavesAPlaylistAndLoadsItBackEqual() throws Exception {
        Playlist saved = builder().build();
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.title = "Radio list";
        saved.setCurrentIndex(2);
        saved.shuffle();
        // Saves shuffle order, repeat mode, title and current index together with the tracks.
        new Playlist.PlaylistLoader(saved).save(context, "test_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "test_playlist.json");
        assertFalse(loader.hasFailed());
        // The loader records the file's modification time.
        assertEquals(context.getFileStreamPath("test_playlist.json").lastModified(), loader.lastModified);
        Playlist loaded = loader.createPlaylist(context);
        // The loaded list matches the saved one, yet isEquivalent does not hold between them.
        assertTrue(loaded.matches(saved) && !loaded.isEquivalent(saved));
        // The shuffled order survives the round trip, and so does current index 2.
        assertTrue(loaded.sharesOrderWith(saved));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("Radio list", loaded.title);
        assertEquals("Screen/playlist_0", loaded.folder);
        assertTrue(loaded.getItem(2).source.isLiveStream());
    }

    @Test(expected = FileNotFoundException.class)
    public void aMissingPlaylistFileThrowsFileNotFound() throws Exception {
        // load throws FileNotFoundException when the named file does not exist.
        new Playlist.PlaylistLoader().load(context, "missing_playlist.json");
    }
}
