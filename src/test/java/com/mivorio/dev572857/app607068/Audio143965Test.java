package com.mivorio.dev572857.app607068;

import static com.mivorio.dev572857.app607068.ScreenHost.rows;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the screen Audio143965, with the track-info branches only this copy has. */
public class Audio143965Test extends ScreenJobsTest {

    @Override
    protected Class<? extends Activity> screenClass() {
        return Audio143965.class;
    }

    @Override
    protected String title() {
        return "Workout Playlist";
    }

    @Override
    protected String folder() {
        return "Audio143965/playlist_5";
    }

    private void showInfo(int track) throws Exception {
        pick(6, track);
        ScreenHost.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
    }

    private static String infoText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void aReloadedPlaylistKeepsTheTrackTheServicePlays() throws Exception {
        open(new Intent(Intent.ACTION_MAIN));
        rows(screen).get(1).performClick();
        host.serve();
        controller.pause().stop();
        host.serve();
        // The saved copy starts at its first track; the service's track is carried over on reload.
        host.savePlaylist(screenClass(), new Playlist.PlaylistBuilder(screenClass().getName(), folder())
                .addTracks(new String[] {"chime.wav", morning()}, new String[] {"Chime", "Morning"}, null, new String[] {"0", "1"}).build());
        controller.restart().resume();
        host.serve();
        assertEquals("Chime|Morning*|", rowsText(screen));
    }

    @Test
    public void trackInfoTakesTheTagTitleAndNamesAMissingAsset() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(morning(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Sunrise");
        host.savePlaylist(screenClass(), new Playlist.PlaylistBuilder(screenClass().getName(), folder())
                .addTracks(new String[] {"gone.wav", morning()}, new String[] {"Gone", "Morning"}, null, new String[] {"0", "1"}).build());
        open(new Intent(Intent.ACTION_MAIN));
        showInfo(1);
        assertEquals("Sunrise", infoText(R.id.title_text));
        pick(6, 0);
        assertEquals("Unable to get the track info: Gone was not found.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStreamWithoutStatusIsNotAskedAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
            host.savePlaylist(screenClass(), new Playlist.PlaylistBuilder(screenClass().getName(), folder())
                    .addTracks(new String[] {stream}, new String[] {"Live radio"}, null, new String[] {"2"}).build());
            open(new Intent(Intent.ACTION_MAIN));
            showInfo(0);
            ShadowDialog.getLatestDialog().dismiss();
            showInfo(0);
            assertEquals("Live radio", infoText(R.id.title_text));
            assertEquals(1, asked.get());
        } finally {
            server.stop(0);
        }
    }
}
