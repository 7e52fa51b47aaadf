/*
 * Drives AudioService directly through onStartCommand with its play, pause, stop, next and
 * previous actions. Every local broadcast the service sends is logged in heard as its short action
 * name, or as "ACTION:extra" when it carries a state, text or error extra, so tests can check both
 * order and content. setUp makes every media source a 60-second track and gives the service a
 * three-track remote playlist titled A, B and C. Tests that need a track to end advance the main
 * looper clock past that length.
 */
package com.mivorio.dev572857.app607068;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix shared by the service's action, broadcast and extra names.
     */
    private static final String P = "com.mivorio.dev572857.app607068.";

    /**
     * Ordered log of received broadcasts; tests clear it to look only at what follows a step.
     */
    private final List<String> heard = new ArrayList<String>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every data source reports a duration of 60000 ms and no preparation delay. getDuration
        // is checked against this value, and the 60001 ms idle in the ending test exceeds it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "POSITION_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the part after "broadcast.", for example "STATE_CHANGED".
                String action = intent.getAction().substring((P + "broadcast.").length());
                // Takes the first extra present out of STATE, NOW_PLAYING_TEXT and ERROR_MESSAGE.
                // An empty now-playing text is not null, so it is logged as
                // "NOW_PLAYING_TEXT_CHANGED:".
                String extra = intent.getStringExtra(P + "extra.STATE");
                if (extra == null) {
                    extra = intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
                }
                if (extra == null) {
                    extra = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
                }
                heard.add(extra != null ? action + ":" + extra : action);
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
        // Three tracks with titles, no descriptions and type code "1" for each, the code
        // PlaylistTest shows as a downloadable remote track.
        playlist = new Playlist.PlaylistBuilder("list", "Audio/list").addTracks(
                new String[] {"http://audio.test/a.mp3", "http://audio.test/b.mp3", "http://audio.test/c.mp3"},
                new String[] {"A", "B", "C"}, new String[0], new String[] {"1", "1", "1"}).build();
        service.setPlaylist(playlist);
    }

    private void send(String action, int trackIndex) {
        // Passes flags 0 and start id 1. Actions that pick no track get -1 as the index.
        service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", trackIndex), 0, 1);
        // Runs the work and broadcasts the service posted to the main looper before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsATrackAndTellsTheScreens() {
        send(service.getPlayAction(), 1);
        // Order expected for a fresh start: track change, then its title, then Preparing, then
        // Playing.
        assertEquals(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:B", "STATE_CHANGED:Preparing", "STATE_CHANGED:Playing"), heard);
        assertTrue(service.isPlaying());
        assertEquals("B", service.getNowPlayingText());
        assertEquals(60000, service.getDuration());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
    }

    @Test
    public void pausesResumesAndStops() {
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        heard.clear();
        // Play while paused resumes the same track, so only the state broadcast is expected, with
        // no track or text change.
        send(service.getPlayAction(), 0);
        assertEquals(List.of("STATE_CHANGED:Playing"), heard);
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
        assertEquals("", service.getNowPlayingText());
        // After stop the position reads -1 and the playlist index is 0.
        assertEquals(-1, service.getPosition());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        // Starts on the last track, C. With repeat off, Next cannot move past it, so C is still
        // playing.
        send(service.getPlayAction(), 2);
        send(service.getNextAction(), -1);
        assertEquals("C", service.getNowPlayingText());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getNextAction(), -1);
        assertEquals("A", service.getNowPlayingText());
        // Previous from the first track wraps back to C under ALL_TRACKS.
        send(service.getPreviousAction(), -1);
        assertEquals("C", service.getNowPlayingText());
        // ONE_TRACK holds only on automatic advance, so a user Next from C still wraps to A.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getNextAction(), -1);
        assertEquals("the user's Next moves even when repeating one track", "A", service.getNowPlayingText());
    }

    @Test
    public void aTrackThatEndsAdvancesOrStopsByRepeatMode() {
        // One millisecond longer than the 60000 ms duration set in setUp, so each idle lets the
        // current track complete.
        Duration track = Duration.ofMillis(60001);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 2);
        // Under ONE_TRACK the ended track C starts again and keeps playing.
        shadowOf(Looper.getMainLooper()).idleFor(track);
        assertEquals("C", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Under ALL_TRACKS the end of C wraps to A.
        shadowOf(Looper.getMainLooper()).idleFor(track);
        assertEquals("A", service.getNowPlayingText());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat off, the end of A simply advances to B.
        shadowOf(Looper.getMainLooper()).idleFor(track);
        assertEquals("B", service.getNowPlayingText());
        // Next moves to C, the last track, whose end with repeat off stops playback.
        send(service.getNextAction(), -1);
        shadowOf(Looper.getMainLooper()).idleFor(track);
        assertTrue(service.isStopped());
    }

    @Test
    public void seeksWithinTheTrack() {
        send(service.getPlayAction(), 0);
        heard.clear();
        service.seekTo(30000);
        shadowOf(Looper.getMainLooper()).idle();
        // A seek produces a single POSITION_CHANGED broadcast and no state change.
        assertEquals(List.of("POSITION_CHANGED"), heard);
        assertEquals(30000, service.getPosition());
    }

    @Test
    public void aSourceThatFailsStopsAndReportsTheErrorLast() {
        // Makes setting b.mp3 as the data source throw an IOException, so preparing track 1 fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                android.net.Uri.parse("http://audio.test/b.mp3")), new IOException("unreachable"));
        send(service.getPlayAction(), 1);
        // The service reports Stopped and clears the text before it sends the error, so ERROR is
        // always last.
        assertEquals(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:B", "STATE_CHANGED:Preparing",
                "STATE_CHANGED:Stopped", "NOW_PLAYING_TEXT_CHANGED:", "ERROR:Unable to play B"), heard);
        assertTrue(service.isStopped());
    }
}
