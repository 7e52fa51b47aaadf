package com.mivorio.dev572857.app607068;

import static com.mivorio.dev572857.app607068.ScreenHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the screen Audio143960, with the branches this copy has of its own. */
public class Audio143960Test extends ScreenJobsTest {

    @Override
    protected Class<? extends Activity> screenClass() {
        return Audio143960.class;
    }

    @Override
    protected String title() {
        return "Afternoon Playlist";
    }

    @Override
    protected String folder() {
        return "Audio143960/playlist_1";
    }

    /** Opens the screen on a saved playlist of one track. */
    private AudioItem openWith(String uri, String title, String type) throws Exception {
        Playlist saved = new Playlist.PlaylistBuilder(screenClass().getName(), folder())
                .addTracks(new String[] {uri}, new String[] {title}, new String[] {"About it"}, new String[] {type}).build();
        AudioItem item = saved.getItem(0);
        item.artist = "The Band";
        item.album = "Best Of";
        item.year = "1999";
        host.savePlaylist(screenClass(), saved);
        open(new Intent(Intent.ACTION_MAIN));
        return item;
    }

    @Test
    public void sharingATrackNamesArtistThenAlbumThenYear() throws Exception {
        openWith("https://audio.example.com/song.mp3", "Song", "1");
        pick(4, 0);
        assertEquals("Listening to Song (The Band, Best Of, 1999) https://audio.example.com/song.mp3",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAMissingAssetSaysItsTagsCannotBeRead() throws Exception {
        openWith("missing.wav", "Gone", "0");
        pick(6, 0);
        idle();
        assertEquals("Unable to get the tags of Gone.", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
    }

    @Test
    public void aStreamWhoseStatusPageIsBadIsNotAskedAgainEvenAfterRecreation() throws Exception {
        final AtomicInteger asked = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            byte[] page = "<html><body>not a status</body></html>".getBytes("ISO-8859-1");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            openWith("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3", "Live radio", "2");
            pick(6, 0);
            ScreenHost.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
            Dialog info = ShadowDialog.getLatestDialog();
            assertEquals("Live radio", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            assertEquals(1, asked.get());

            controller.recreate();
            screen = controller.get();
            host.serve();
            pick(6, 0);
            ScreenHost.await(() -> ((Audio143960) screen).lookupTask == null);
            assertEquals("About it", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.description_text)).getText().toString());
            assertEquals(1, asked.get());
        } finally {
            server.stop(0);
        }
    }
}
