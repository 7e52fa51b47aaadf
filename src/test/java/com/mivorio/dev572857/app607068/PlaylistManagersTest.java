/*
 * Parameterized over seven Audio<screen>_PlaylistManager classes. Their static getter, setter and
 * status reader have different names, so each row names them and call reaches them by reflection.
 * Each test builds a manager IntentService and invokes its onHandleIntent, as the host's worker
 * thread would. It then idles the main looper and collects the broadcasts sent under the
 * screen-specific prefix. The tests cover EXPAND with save followed by LOAD, the ways LOAD can
 * fail, an EXPAND cancelled in advance, and SAVE with no playlist.
 */
package com.mivorio.dev572857.app607068;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The seven playlist managers, each run as the host runs an IntentService. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

    private static final String EXTRA = "com.mivorio.dev572857.app607068.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
    public static List<Object[]> managers() {
        // Columns: screen number, playlist getter, playlist setter and status reader; the reader
        // takes a Context.
        return Arrays.asList(new Object[][] {
                {"143959", "getSharedPlaylist", "setSharedPlaylist", "getStatus"},
                {"143960", "getCurrentPlaylist", "setCurrentPlaylist", "readStatus"},
                {"143961", "getCurrentPlaylist", "setCurrentPlaylist", "readStatus"},
                {"143962", "getCurrentPlaylist", "setCurrentPlaylist", "readStatus"},
                {"143963", "getCurrentPlaylist", "setCurrentPlaylist", "readStatus"},
                {"143965", "getLoadedPlaylist", "setLoadedPlaylist", "readStatus"},
                {"143966", "getCurrentPlaylist", "setCurrentPlaylist", "getStatus"}});
    }

    private final String screen;
    private final String getSlot, setSlot, getStatus;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private Class<?> manager;

    public PlaylistManagersTest(String screen, String getSlot, String setSlot, String getStatus) {
        this.screen = screen;
        this.getSlot = getSlot;
        this.setSlot = setSlot;
        this.getStatus = getStatus;
    }

    @Before
    public void setUp() throws Exception {
        // For example "143959" gives Audio143959_PlaylistManager.
        manager = Class.forName("com.mivorio.dev572857.app607068.Audio" + screen + "_PlaylistManager");
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private String prefix() {
        return "com.mivorio.dev572857.app607068.Audio" + screen + ".PlaylistManager.";
    }

    /**
     * Matches by name and parameter count only, and invokes with a null receiver, so the method
     * must be static. Among same-name methods of equal arity it takes whichever getDeclaredMethods
     * lists first. Throws NoSuchMethodException when nothing matches.
     */
    private Object call(String name, Object... args) throws Exception {
        for (Method m : manager.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private Intent intent(String action) {
        // Every action carries the screen's playlist file name, which a test may override with a
        // later putExtra.
        return new Intent(prefix() + "action." + action).putExtra(EXTRA + "FILENAME", "Audio" + screen + "_playlist.json");
    }

    /** Runs one intent as the host would, then delivers the broadcasts; returns the last one. */
    private Intent run(Intent intent) throws Exception {
        return run(newManager(), intent);
    }

    private IntentService newManager() {
        return Robolectric.buildService(manager.asSubclass(IntentService.class)).create().get();
    }

    private Intent run(IntentService service, Intent intent) throws Exception {
        broadcasts.clear();
        // Looked up on IntentService, where onHandleIntent is declared; invoke still dispatches to
        // the manager's override.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        shadowOf(Looper.getMainLooper()).idle();
        // The last broadcast of this run, or null when the run sent none, since the list is
        // cleared first.
        return broadcasts.isEmpty() ? null : broadcasts.get(broadcasts.size() - 1);
    }

    private int array(String kind) {
        // Resource ids of arrays such as Audio143959_track_files; getIdentifier gives 0 when no
        // such array exists.
        return app.getResources().getIdentifier("Audio" + screen + "_track_" + kind, "array", app.getPackageName());
    }

    /** Expands a template that the audio service holds; returns that service. */
    private AudioService expandAndSave() throws Exception {
        return expandAndSave(newManager());
    }

    /**
     * Stores a built template in the manager's slot and gives it to an AudioService. This lets the
     * test check that EXPAND replaces the playlist held there as well.
     */
    private AudioService expandAndSave(IntentService service) throws Exception {
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(app);
        template.playlistId = "com.mivorio.dev572857.app607068.Audio" + screen;
        template.name = "Audio" + screen + "/playlist_x";
        Playlist old = template.build();
        call(setSlot, old);
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        audio.setPlaylist(old);
        // EXPAND reads the four track arrays and saves at once because SAVE_AFTER_EXPANDING is
        // true.
        run(service, intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", array("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        return audio;
    }

    @Test
    public void expandBuildsFromTheArraysAndLoadReadsItBack() throws Exception {
        AudioService audio = expandAndSave();
        // The first broadcast of the EXPAND run.
        assertEquals(prefix() + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        Playlist expanded = (Playlist) call(getSlot);
        assertEquals(3, expanded.size());
        assertEquals("the service that held the old list gets the expanded one", expanded, audio.getPlaylist());
        assertEquals("Chime", expanded.getItem(0).title);
        assertTrue(expanded.getItem(2).source.isLiveStream());
        assertEquals("the expanded list keeps the template's name", "Audio" + screen + "/playlist_x", expanded.name);
        // After saving, the status reader reports SAVED and the JSON file exists in app file
        // storage.
        assertEquals(PlaylistStatus.SAVED, call(getStatus, app));
        assertTrue(app.getFileStreamPath("Audio" + screen + "_playlist.json").exists());

        // Clears the slot so the following LOAD must take the playlist from the file.
        call(setSlot, (Playlist) null);
        // Max age of one day (86400000 ms); the file was just written, so it loads and the status
        // is FRESH.
        Intent loaded = run(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertEquals(prefix() + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        Playlist read = (Playlist) call(getSlot);
        assertTrue(read.matches(expanded));
        assertEquals(3, read.size());
        assertEquals(PlaylistStatus.FRESH, call(getStatus, app));
    }

    @Test
    public void loadReportsWhyNothingLoaded() throws Exception {
        // With no file yet, LOAD answers PLAYLIST_NOT_LOADED carrying status NOT_FOUND.
        Intent missing = run(intent("LOAD"));
        assertEquals(prefix() + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, call(getStatus, app));

        expandAndSave();
        // Backdates the file by two days, past the one-day max age below, so LOAD reports STALE.
        assertTrue(app.getFileStreamPath("Audio" + screen + "_playlist.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        Intent stale = run(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertEquals(prefix() + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        // An empty file name gives an ERROR broadcast rather than PLAYLIST_NOT_LOADED, yet the
        // status still becomes ERROR_LOADING.
        Intent unnamed = run(intent("LOAD").putExtra(EXTRA + "FILENAME", ""));
        assertEquals(prefix() + "broadcast.ERROR", unnamed.getAction());
        assertEquals(PlaylistStatus.ERROR_LOADING, call(getStatus, app));

        // Malformed content gives PLAYLIST_NOT_LOADED with status ERROR_LOADING.
        java.nio.file.Files.write(app.getFileStreamPath("Audio" + screen + "_playlist.json").toPath(), "not json".getBytes());
        Intent unreadable = run(intent("LOAD"));
        assertEquals(prefix() + "broadcast.PLAYLIST_NOT_LOADED", unreadable.getAction());
        assertEquals("ERROR_LOADING", unreadable.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, call(getStatus, app));
    }

    @Test
    public void anExpandCancelledBeforeItStartsReportsOnlyTheCancel() throws Exception {
        IntentService service = newManager();
        // CANCEL goes through onStartCommand on the same instance that then handles EXPAND, so it
        // arrives before the expand starts.
        service.onStartCommand(new Intent(prefix() + "action.CANCEL"), 0, 1);
        expandAndSave(service);
        // Only one broadcast is expected: the cancel status, with no PLAYLIST_EXPANDED or save
        // after it.
        assertEquals(1, broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, call(getStatus, app));
    }

    @Test
    public void saveWithNoPlaylistIsAnError() throws Exception {
        // SAVE with an empty slot must broadcast ERROR, set ERROR_SAVING and leave the slot null.
        call(setSlot, (Playlist) null);
        Intent error = run(intent("SAVE"));
        assertNotNull(error);
        assertEquals(prefix() + "broadcast.ERROR", error.getAction());
        assertEquals(PlaylistStatus.ERROR_SAVING, call(getStatus, app));
        assertNull(call(getSlot));
    }
}
