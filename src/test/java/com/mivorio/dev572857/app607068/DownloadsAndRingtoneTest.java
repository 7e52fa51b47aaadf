/*
 * Tests AudioCacheService together with the IntentServices it starts (FileDownloader,
 * AudioCacheSaver and AudioCacheLoader) and SetRingtoneService, against a local HttpServer bound
 * to 127.0.0.1. Robolectric does not run services that are started, so the test plays the host.
 * deliver hands an intent to AudioCacheService and takes back the intent it starts, which the test
 * then runs itself. Broadcasts are logged in heard by action name without the package prefix. The
 * release latch holds back the tail of the long download until a test counts it down. tearDown
 * counts it down too, so no server thread stays blocked when the server stops.
 */
package com.mivorio.dev572857.app607068;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** AudioCacheService with FileDownloader and its IntentServices, and SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsAndRingtoneTest {

    private static final String P = "com.mivorio.dev572857.app607068.";
    /**
     * Body served for /track.mp3; the tests compare cached and copied files against it byte for
     * byte.
     */
    private static final byte[] TRACK = "ID3 a short track".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    /**
     * Opened by cancelStopsARunningDownload, or by tearDown, to let /long.mp3 send its remaining
     * bytes.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which base reads back once the server has
        // started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", ex -> {
            // Sends an exact Content-Length, so the client knows the full body size up front.
            ex.sendResponseHeaders(200, TRACK.length);
            ex.getResponseBody().write(TRACK);
            ex.close();
        });
        // 3 MiB: the first 2 MiB come at once, the rest once the test releases it.
        server.createContext("/long.mp3", ex -> {
            // Declares 3 << 20 = 3145728 bytes.
            ex.sendResponseHeaders(200, 3 << 20);
            OutputStream out = ex.getResponseBody();
            // Writes (2 << 20) + 1 = 2097153 bytes and flushes them, so the client receives data
            // and can report progress while the rest is held.
            out.write(new byte[(2 << 20) + 1]);
            out.flush();
            try {
                // Blocks this handler thread until release opens. An interrupt is swallowed and
                // the rest is written anyway.
                release.await();
            } catch (InterruptedException ignored) {
            }
            // (1 << 20) - 1 = 1048575 more bytes bring the total to exactly the 3145728 declared.
            out.write(new byte[(1 << 20) - 1]);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.ERROR", "AudioCache.broadcast.ERROR",
                "AudioCache.broadcast.ALREADY_IN_CACHE", "SetRingtoneService.RINGTONE_SET", "SetRingtoneService.ERROR"}) {
            filter.addAction(P + action);
        }
        // Lets the filter match broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction().substring(P.length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private static Intent cacheIntent(String action, String uri) {
        return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri);
    }

    /** Delivers the intent to the service as the system does, and returns the service it starts. */
    private Intent deliver(AudioCacheService service, Intent intent) {
        service.onStartCommand(intent, 0, 1);
        return shadowOf(app).getNextStartedService();
    }

    /**
     * Polls up to 1000 times, 10 ms apart (about 10 s). Each pass idles the main looper so
     * broadcasts posted from worker threads are delivered. Fails if the condition is still false
     * at the end.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** DOWNLOAD, with the host's part: FileDownloader's worker runs the intent the service starts. */
    private AudioCacheService downloadTrack(String url) {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        Intent download = deliver(service, cacheIntent("DOWNLOAD", url));
        // Runs the started FileDownloader intent synchronously on the test thread, so the download
        // has finished when this returns.
        Robolectric.buildService(FileDownloader.class, download).create().get().onHandleIntent(download);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    @Test
    public void downloadFetchesTheTrackIntoTheCacheAndAlreadyCachedLeavesNoNotification() throws Exception {
        String url = base + "/track.mp3";
        AudioCacheService service = downloadTrack(url);

        CacheItem item = service.getItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // A finished download is pinned, and its file sits in the service's current cache
        // directory.
        assertTrue(item.pinned);
        assertEquals(new File(service.getCurrentDirectory()), new File(item.fileName).getParentFile());
        assertArrayEquals(TRACK, Files.readAllBytes(new File(item.fileName).toPath()));
        assertTrue(heard.contains("FileDownloader.broadcast.PROGRESS"));
        // The service leaves the foreground once the download ends.
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second DOWNLOAD of a cached url starts no downloader. It broadcasts ALREADY_IN_CACHE
        // instead and leaves no foreground notification.
        assertEquals(null, deliver(service, cacheIntent("DOWNLOAD", url)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard.contains("AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertTrue(shadowOf(service).isForegroundStopped());
        // Removes the downloaded file so it does not stay in the cache directory after the test.
        new File(item.fileName).delete();
    }

    @Test
    public void downloadOfAMissingUrlEndsInError() {
        // The server has no context for this path, so HttpServer answers 404.
        String url = base + "/missing.mp3";
        AudioCacheService service = downloadTrack(url);

        assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
        assertTrue(heard.contains("AudioCache.broadcast.ERROR"));
        // No file is left at the cache path after the failure.
        assertFalse(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String url = base + "/long.mp3";
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        Intent download = deliver(service, cacheIntent("DOWNLOAD", url));
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create();
        // onStartCommand instead of onHandleIntent queues the download on the IntentService worker
        // thread, so the test thread stays free to cancel it.
        downloader.get().onStartCommand(download, 0, 1);
        // Progress is possible here because the first 2 MiB arrive while the server holds back the
        // rest.
        waitFor(() -> heard.contains("FileDownloader.broadcast.PROGRESS"));
        assertEquals(CacheItem.CacheState.DOWNLOADING, service.getItem(url).state);

        // cancelDownload starts a CANCEL intent for FileDownloader, which the next line takes and
        // delivers with start id 2.
        service.cancelDownload(url);
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        downloader.destroy(); // the host's answer to stopSelf
        // Releases the rest of the body so the blocked server thread can finish and the download's
        // read can return.
        release.countDown();
        String path = service.getFilePath(url);
        // The download writes to path + ".part"; waiting for that file to vanish means the
        // cancelled download has cleaned up.
        waitFor(() -> !new File(path + ".part").exists());

        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(url).state);
        assertFalse(new File(path).exists());

        // A cancel that matches no download is not taken for a download when its turn comes.
        Intent other = new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", base + "/other.mp3");
        // Run synchronously on a fresh FileDownloader, just like a queued intent whose turn has
        // come.
        Robolectric.buildService(FileDownloader.class, other).create().get().onHandleIntent(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(heard.contains("FileDownloader.broadcast.ERROR"));
    }

    @Test
    public void withoutANetworkNoDownloadStarts() {
        // A null active network info makes the device look offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();

        assertEquals(null, deliver(service, cacheIntent("DOWNLOAD", base + "/track.mp3")));
        assertEquals(CacheItem.CacheState.NONE, service.getItem(base + "/track.mp3").state);
        // A foreground notification id of 0 means the service never entered the foreground.
        assertEquals(0, shadowOf(service).getLastForegroundNotificationId());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = base + "/track.mp3";
        AudioCacheService service = downloadTrack(url);
        File file = new File(service.getFilePath(url));
        assertTrue(file.exists());

        // DELETE is delivered and its started service is ignored; waitFor polls because the item
        // reaches READY asynchronously.
        deliver(service, cacheIntent("DELETE", url));
        waitFor(() -> service.getItem(url).state == CacheItem.CacheState.READY);
        assertFalse(file.exists());
        // Deleting also clears the pinned flag that the download set.
        assertFalse(service.getItem(url).pinned);
    }

    @Test
    public void theSaverWritesTheCacheAndTheLoaderReadsItBack() throws Exception {
        String url = base + "/track.mp3";
        AudioCacheService service = downloadTrack(url);
        // SAVE_CACHE names the file the cache is written to; the service starts an AudioCacheSaver
        // for it.
        Intent save = deliver(service, new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "test_cache.dat"));
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        AudioCacheService.putCache("test_cache.dat", null); // a new process knows no cache yet

        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        restarted.setItemFlag(base + "/other.mp3", true); // before any file is current
        // Selecting the saved file starts an AudioCacheLoader, whose intent the next line picks up
        // and runs.
        restarted.select("test_cache.dat");
        Intent load = shadowOf(app).getNextStartedService();
        Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();

        CacheItem item = restarted.getItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        // The loaded entry points at the same path the first service gave the file.
        assertEquals(service.getFilePath(url), item.fileName);
        assertTrue("the entry recorded before the select is kept", restarted.getItem(base + "/other.mp3").pinned);
        new File(item.fileName).delete();
    }

    /** The host's MediaStore: keeps inserted rows and answers their MIME type. */
    public static class MediaStoreProvider extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() {
            return true;
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override public String getType(Uri uri) {
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }

        @Override public int delete(Uri uri, String s, String[] a) {
            return 0;
        }
    }

    /**
     * Builds the intent with the item, its folder and TYPE_RINGTONE, runs it synchronously, then
     * idles so its broadcast arrives.
     */
    private void setRingtone(AudioItem item, String folder) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "SetRingtoneService.AUDIO_ITEM", item)
                .putExtra(P + "SetRingtoneService.AUDIO_FOLDER", folder)
                .putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setRingtoneMakesTheCopiedTrackTheDefaultOrAnswersError() throws Exception {
        // Registered under the authority "media", the authority of MediaStore uris, so the
        // service's inserts land in this provider's rows.
        MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        setRingtone(new AudioItem(base + "/track.mp3", "Chime", "", AudioItem.Source.REMOTE), "Audio143965");

        assertEquals(List.of("SetRingtoneService.RINGTONE_SET"), heard);
        // The default ringtone uri carries the provider id, so id - 1 finds the inserted row.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        ContentValues row = media.rows.get((int) ContentUris.parseId(ringtone) - 1);
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        // The copy is placed in a directory named Ringtones, and its bytes match the downloaded
        // track.
        assertEquals("Ringtones", copy.getParentFile().getName());
        assertArrayEquals(TRACK, Files.readAllBytes(copy.toPath()));

        // An asset that does not exist makes the service answer ERROR, the second broadcast after
        // the earlier RINGTONE_SET.
        setRingtone(new AudioItem("missing.mp3", "None", "", AudioItem.Source.ASSET), "Audio143965");
        assertEquals("SetRingtoneService.ERROR", heard.get(1));
    }
}
