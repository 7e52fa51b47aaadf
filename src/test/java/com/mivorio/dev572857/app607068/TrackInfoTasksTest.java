/*
 * Tests the three track-info background tasks through a Recorder listener that logs each callback
 * in order. StreamInfoTask reads a status page from a loopback HTTP server. AssetInfoTask and
 * FileInfoTask read tags that ShadowMediaMetadataRetriever supplies. finish waits for the
 * background result and then idles the main looper, so onPostExecute delivers to the listener
 * before anything is asserted.
 */
package com.mivorio.dev572857.app607068;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    /** Records what the task reports, in order. */
    static class Recorder<R> implements MetadataTask.Listener<R> {
        /**
         * Entries read "info:true", "info:false" or "error:<code>", so one toString shows both
         * order and kind.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * The last info delivered, null if none was or if null was delivered.
         */
        R info;

        @Override
        public void onTrackInfo(R info) {
            this.info = info;
            // A null result is still logged, as "info:false", so a failure after an error shows as
            // two calls.
            calls.add("info:" + (info != null));
        }

        @Override
        public void onError(String html, int code) {
            calls.add("error:" + code);
        }
    }

    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves body as /7.html and returns a stream URL on that server. */
    private String serve(String body) throws Exception {
        // Port 0 picks a free port; the server is stopped after each test.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, bytes.length);
            // Closing the body stream ends the exchange once the bytes are written.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    /** Waits for the background result, then lets onPostExecute run. */
    private static void finish(android.os.AsyncTask<?, ?, ?> task) throws Exception {
        // get blocks until the background work returns; idle then runs the result callback on the
        // main looper.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamStatusPageGivesShoutcastInfo() throws Exception {
        // The song title must come back with "&amp;" decoded to "&".
        String url = serve("<html><body>12,1,40,100,10,128,Artist - Song &amp; Co</body></html>");
        Recorder<ShoutcastInfo> listener = new Recorder<>();
        finish(new StreamInfoTask(listener).execute(url));

        ShoutcastInfo info = listener.info;
        assertEquals("[info:true]", listener.calls.toString());
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(10, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song & Co", info.getSongTitle());
    }

    @Test
    public void unreachableServerOrOtherPageReportsErrorThenNull() throws Exception {
        String url = serve("<html><body>Not a status page</body></html>");
        Recorder<ShoutcastInfo> badPage = new Recorder<>();
        finish(new StreamInfoTask(badPage).execute(url));
        // A page without the status numbers gives ERROR_BAD_PAGE and then a null result, in that
        // order.
        assertEquals("[error:" + MetadataTask.ERROR_BAD_PAGE + ", info:false]", badPage.calls.toString());

        // With the server stopped, the same url cannot connect, which gives ERROR_IO and then a
        // null result.
        server.stop(0);
        server = null;
        Recorder<ShoutcastInfo> unreachable = new Recorder<>();
        finish(new StreamInfoTask(unreachable).execute(url));
        assertEquals("[error:" + MetadataTask.ERROR_IO + ", info:false]", unreachable.calls.toString());
    }

    @Test
    public void assetAndFileTagsComeBackAsTrackInfo() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        // The file holds 64 zero bytes, and the descriptor covers 32 of them from offset 8.
        Files.write(file.toPath(), new byte[64]);
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 8, 32);
        // The data source uses the descriptor's own fd, offset 8 and length 32, so the tags below
        // are found for that asset.
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), 8, 32);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Asset Song");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Recorder<TrackInfo> assetListener = new Recorder<>();
        finish(new AssetInfoTask(assetListener).execute(afd));

        assertEquals("Asset Song", assetListener.info.title);
        assertEquals("1999", assetListener.info.year);
        // Keys with no metadata come back as null fields.
        assertNull(assetListener.info.artist);

        String path = file.getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "File Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "File Album");
        Recorder<TrackInfo> fileListener = new Recorder<>();
        finish(new FileInfoTask(fileListener).execute("file://" + path));

        assertEquals("File Artist", fileListener.info.artist);
        assertEquals("File Album", fileListener.info.album);
        assertNull(fileListener.info.title);
    }

    @Test
    public void cancelledTaskReportsNothing() throws Exception {
        Recorder<ShoutcastInfo> listener = new Recorder<>();
        StreamInfoTask task = new StreamInfoTask(listener);
        // get waits until the lookup has finished in the background, before its result is posted.
        task.execute(serve("12,1,40,100,10,128,Song")).get();
        // Cancelled after the lookup finished but before its result reached the UI thread.
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        // An empty log shows no info or error was reported.
        assertEquals("[]", listener.calls.toString());
    }
}
