package com.mivorio.dev572857.app607068;

import static com.mivorio.dev572857.app607068.ScreenHost.idle;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** The jobs of the screen Audio143961. */
public class Audio143961Test extends ScreenJobsTest {

    @Override
    protected Class<? extends Activity> screenClass() {
        return Audio143961.class;
    }

    @Override
    protected String title() {
        return "Evening Playlist";
    }

    @Override
    protected String folder() {
        return "Audio143961/playlist_2";
    }

    private static String shown(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** This copy takes artist and album from the tags but the year from the track itself (61:671-673). */
    @Test
    @Override
    public void trackInfoShowsAFilesTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(morning(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(morning(), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        open(new Intent(Intent.ACTION_MAIN));
        screen.onContextItemSelected(inGroup(trackMenu(1), 6));
        ScreenHost.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Morning", shown(info, R.id.title_text));
        assertEquals("The Band", shown(info, R.id.artist_text));
        assertEquals(null, shown(info, R.id.year_text));
        assertEquals("A morning song, downloadable.", shown(info, R.id.description_text));

        controller.recreate();
        screen = controller.get();
        idle();
        assertEquals("The Band", shown(ShadowDialog.getLatestDialog(), R.id.artist_text));
    }

    @Test
    public void aLiveStreamWhoseStatusFailsIsNotAskedAgain() throws Exception {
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
                    .addTracks(new String[] {stream}, new String[] {"Live radio"}, new String[] {"On air"}, new String[] {"2"}).build());
            open(new Intent(Intent.ACTION_MAIN));
            pick(6, 0);
            ScreenHost.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
            Dialog info = ShadowDialog.getLatestDialog();
            assertEquals("Live radio", shown(info, R.id.title_text));
            assertEquals(null, shown(info, R.id.shoutcast_text));
            info.dismiss();
            pick(6, 0);
            ScreenHost.await(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
            assertEquals(1, asked.get());
            assertEquals("On air", shown(ShadowDialog.getLatestDialog(), R.id.description_text));
        } finally {
            server.stop(0);
        }
    }
}
