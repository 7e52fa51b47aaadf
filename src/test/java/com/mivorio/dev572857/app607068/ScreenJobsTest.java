/*
 * Shared Robolectric tests for every audio screen, each run against the real activity. Each test
 * gets a new ScreenHost and opens the screen through it. The test then drives clicks, options-menu
 * items or context-menu picks. After each step it calls host.serve, so started services run and
 * looper work is delivered before the assertions. Assertions read the views, the host's shared
 * AudioService, the latest toast or dialog, and the start intents the host recorded. Subclasses
 * supply screenClass, title and folder, and may override tagInfoTitle and tagInfoYear. serveStatus
 * starts a loopback HTTP server, which tearDown stops.
 */
package com.mivorio.dev572857.app607068;

import static com.mivorio.dev572857.app607068.ScreenHost.P;
import static com.mivorio.dev572857.app607068.ScreenHost.idle;
import static com.mivorio.dev572857.app607068.ScreenHost.rows;
import static com.mivorio.dev572857.app607068.ScreenHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs every screen does, through the real screen as the host starts it. Each screen's test
 * names its screen and overrides the jobs that its copy does differently.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenJobsTest {

    /**
     * A new host per test, so bindings, started-service queues and the broadcast manager start
     * empty.
     */
    protected ScreenHost host;
    /**
     * Set by open; the lifecycle tests drive it directly (pause, stop, destroy, recreate).
     */
    protected ActivityController<? extends Activity> controller;
    /**
     * The activity the helpers click and read; null until open or a test sets it.
     */
    protected Activity screen;
    /**
     * Only set when serveStatus runs; tearDown checks for null.
     */
    private HttpServer server;
    /** How often the stream server's status page was asked for. */
    protected final AtomicInteger statusRequests = new AtomicInteger();

    /** The screen under test. */
    protected abstract Class<? extends Activity> screenClass();

    /** Its title. */
    protected abstract String title();

    /** The assets folder of its playlist, such as folder(). */
    protected abstract String folder();

    /** The screen's number, such as "143959". */
    protected String number() {
        // Strips the "Audio" prefix from the class's simple name, so Audio143959 gives "143959".
        return screenClass().getSimpleName().substring("Audio".length());
    }

    /** Its remote track. */
    protected String morning() {
        return "https://audio.example.com/" + number() + "/morning.mp3";
    }

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    protected void open(Intent intent) throws Exception {
        // host.start runs setup and then serve, so the playlist manager has loaded the list before
        // any test reads the rows.
        controller = host.start(screenClass(), intent);
        screen = controller.get();
    }

    protected void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        // The click may only queue service starts; serve runs them and delivers their broadcasts
        // before the test asserts.
        host.serve();
    }

    protected void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        host.serve();
    }

    /** The track menu of a row, as a long press builds it. */
    protected ContextMenuBuilder trackMenu(int row) {
        // The row's createContextMenu lets the row's context-menu listener fill the builder, as a
        // long press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        rows(screen).get(row).createContextMenu(menu);
        return menu;
    }

    /** Picks an item of a track menu group for a track, as the framework hands it over. */
    protected void pick(int group, int track) throws Exception {
        // The item carries the group as its group id and the track index as its item id. The
        // screen reads only those two, so pick(6, 1) asks for the info of row 1 without building
        // the real menu.
        MenuItem item = new ContextMenuBuilder(screen).add(group, track, 0, "item");
        screen.onContextItemSelected(item);
        host.serve();
    }

    protected static MenuItem inGroup(ContextMenuBuilder menu, int group) {
        // Returns the first item in that group, or null when the menu has none.
        for (int i = 0; i < menu.size(); ++i) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** A playlist of this screen with the given tracks. */
    protected Playlist playlistOf(String[] uris, String[] titles, String[] descriptions, String[] types) {
        return new Playlist.PlaylistBuilder(screenClass().getName(), folder()).addTracks(uris, titles, descriptions, types).build();
    }

    /** Opens the screen on a saved playlist, which its manager loads. */
    protected void openWith(Playlist saved) throws Exception {
        // Writes "<SimpleName>_playlist.json" before the screen starts, so its manager loads this
        // copy instead of building the default list.
        host.savePlaylist(screenClass(), saved);
        open(new Intent(Intent.ACTION_MAIN));
    }

    /** Serves a stream server's status page on loopback (no body when empty); returns the stream's uri. */
    protected String serveStatus(int code, String page) throws Exception {
        // Port 0 lets the system choose a free port; the chosen port goes into the returned uri.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers only /7.html and counts every request, so tests can check how often the status
        // page was fetched.
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            byte[] body = page.getBytes(StandardCharsets.ISO_8859_1);
            // A length of -1 tells HttpServer to send no body, so an empty page becomes a bodiless
            // response with the given code.
            exchange.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    /** Asks for a track's info and waits for the info dialog. */
    protected Dialog showInfo(int track) throws Exception {
        // Dismisses any earlier dialog first, so the wait below cannot be met by an old one.
        if (ShadowDialog.getLatestDialog() != null) {
            ShadowDialog.getLatestDialog().dismiss();
        }
        // Group 6 is the info item, as trackInfoShowsAFilesTags also shows.
        pick(6, track);
        // Polls up to 200 times, 20 ms apart, while delivering looper work, for a support
        // AlertDialog that is showing.
        ScreenHost.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The text a dialog's view shows, or null when the view is hidden. */
    protected static String shown(Dialog dialog, int id) {
        android.widget.TextView view = (android.widget.TextView) dialog.findViewById(id);
        // Hidden views give null, so assertNull on this helper means the field is hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    protected static String rowsText(Activity screen) {
        StringBuilder text = new StringBuilder();
        for (android.widget.TextView row : rows(screen)) {
            // Each row ends with "|", and the activated row also gets "*", for example
            // "Chime*|Morning|Live radio|".
            text.append(row.getText()).append(row.isActivated() ? "*" : "").append('|');
        }
        return text.toString();
    }

    @Test
    public void opensWithItsPlaylistBuiltAndSavedByTheManagerThenLoadsTheSavedCopy() throws Exception {
        open(new Intent(Intent.ACTION_MAIN));
        assertEquals(title(), screen.getTitle().toString());
        // The default list has three tracks, with the first selected but nothing playing yet.
        assertEquals("Chime*|Morning|Live radio|", rowsText(screen));
        assertEquals("No track", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(screen.getFileStreamPath(screenClass().getSimpleName() + "_playlist.json").exists());

        // Ends the first screen and serves what that leaves pending before reopening on a saved
        // one-track list.
        controller.pause().stop().destroy();
        host.serve();
        openWith(playlistOf(new String[] {"https://audio.example.com/a.mp3"}, new String[] {"Saved"}, null, new String[] {"1"}));
        assertEquals("Saved*|", rowsText(screen));
    }

    @Test
    public void tappingATrackPlaysIt() throws Exception {
        open(new Intent(Intent.ACTION_MAIN));
        rows(screen).get(1).performClick();
        host.serve();
        assertTrue(host.audioService.isPlaying());
        assertEquals("Morning", text(screen, R.id.track_title));
        // "1:00" comes from the host's media provider, which gives every source 60000 ms.
        assertEquals("1:00", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Chime|Morning*|Live radio|", rowsText(screen));
    }

    @Test
    public void theTransportButtonsDriveTheService() throws Exception {
        open(new Intent(Intent.ACTION_MAIN));
        // Play with nothing playing starts the selected row, which is Chime.
        click(R.id.play);
        assertEquals("Chime", text(screen, R.id.track_title));
        click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.next);
        assertEquals("Morning", text(screen, R.id.track_title));
        click(R.id.prev);
        assertEquals("Chime", text(screen, R.id.track_title));
        // Stop is an options-menu item, not a button, so it goes through menu.
        menu(R.id.stop);
        assertTrue(host.audioService.isStopped());
        assertEquals("No track", text(screen, R.id.track_title));
    }

    @Test
    public void theTimeBlinksWhilePausedUntilTheScreenGoes() throws Exception {
        open(new Intent(Intent.ACTION_MAIN));
        click(R.id.play);
        click(R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        int shown = time.getVisibility();
        // Advancing the main looper's clock by 500 ms must toggle the time view's visibility while
        // paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shown != time.getVisibility());
        // After destroy, another 500 ms must leave the visibility unchanged, so the blink must end
        // with the screen.
        controller.pause().stop().destroy();
        shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(shown, time.getVisibility());
    }

    @Test
    public void withoutTheServiceNextAndPrevOnlyMoveTheSelection() throws Exception {
        // The service holds a different playlist, so next and prev change only the screen's
        // selection and the service stays stopped.
        host.audioService.setPlaylist(new Playlist.PlaylistBuilder("other", "other")
                .addTracks(new String[] {"x.wav"}, null, null, null).build());
        open(new Intent(Intent.ACTION_MAIN));
        click(R.id.next);
        assertEquals("Chime|Morning*|Live radio|", rowsText(screen));
        click(R.id.prev);
        assertEquals("Chime*|Morning|Live radio|", rowsText(screen));
        assertTrue(host.audioService.isStopped());
    }

    @Test
    public void leavingBeforeThePlayerConnectsLeavesNoBinding() {
        // Nothing is served or idled here, so the connection is never delivered. Leaving must
        // still unbind, which leaves no bound connections.
        controller = org.robolectric.Robolectric.buildActivity(screenClass()).create().start().stop().destroy();
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void withoutAPlaylistNextSaysSo() throws Exception {
        // setup without host.start, so the playlist manager never runs and the screen has no list.
        controller = org.robolectric.Robolectric.buildActivity(screenClass()).setup();
        screen = controller.get();
        idle();
        screen.findViewById(R.id.next).performClick();
        assertEquals("There is no playlist.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        open(new Intent(Intent.ACTION_MAIN));
        click(R.id.play);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // fromUser is true, as for a drag; 30000 ms must seek the service and show "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        assertEquals(30000, host.audioService.getPosition());
        assertEquals("0:30", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenu() throws Exception {
        open(new Intent(Intent.ACTION_MAIN));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());

        click(R.id.indicator_repeat);
        // Each tap of the repeat button moves one step: OFF to ONE_TRACK, then to ALL_TRACKS. The
        // menu item sets OFF directly.
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, host.audioService.getRepeatMode());
        // The repeat mode is also kept by enum name in the shared preferences file P +
        // "AudioActivity".
        assertEquals("OFF", screen.getSharedPreferences(P + "AudioActivity", 0).getString("REPEAT_MODE", null));
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithASpinner() throws Exception {
        open(new Intent(Intent.ACTION_MAIN));
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertTrue(refresh.isActionViewExpanded());
        // peek leaves the intent queued, so the serve below still runs the EXPAND request, for
        // example "...Audio143959.PlaylistManager.action.EXPAND".
        Intent expand = org.robolectric.Shadows.shadowOf(host.app).peekNextStartedService();
        assertEquals(P + "Audio" + number() + ".PlaylistManager.action.EXPAND", expand.getAction());
        host.serve();
        // The spinner collapses only after the manager's expand has run and been delivered.
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("Chime*|Morning|Live radio|", rowsText(screen));

        rows(screen).get(1).performClick();
        host.serve();
        menu(R.id.refresh);
        // After a refresh, Morning stays current, so next moves from it to Live radio.
        assertEquals("the playing track stays current", "Chime|Morning*|Live radio|", rowsText(screen));
        click(R.id.next);
        assertEquals("Live radio", host.audioService.getCurrentItem().title);
    }

    @Test
    public void shareAndGoToCurrentTrack() throws Exception {
        open(new Intent(Intent.ACTION_MAIN));
        rows(screen).get(1).performClick();
        host.serve();
        menu(R.id.share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Morning " + morning(), send.getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.goto_current_track);
        assertEquals("There is no current track to go to.", ShadowToast.getTextOfLatestToast());
    }

    /** The info dialog's title for the remote track, whose tags have no title. */
    protected String tagInfoTitle() {
        return "Morning";
    }

    /** The year the info dialog shows for the remote track, whose year tag is 1999; null when hidden. */
    protected String tagInfoYear() {
        return "1999";
    }

    @Test
    public void trackInfoShowsAFilesTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(morning(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(morning(), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        open(new Intent(Intent.ACTION_MAIN));
        ContextMenuBuilder menu = trackMenu(1);
        assertEquals("Morning", menu.getHeaderTitle().toString());
        // Picks the real info item from the built menu, rather than one made by pick.
        screen.onContextItemSelected(inGroup(menu, 6));
        ScreenHost.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(tagInfoTitle(), shown(info, R.id.title_text));
        assertEquals("The Band", shown(info, R.id.artist_text));
        assertEquals(tagInfoYear(), shown(info, R.id.year_text));
        assertNull(shown(info, R.id.album_text));
        assertEquals("A morning song, downloadable.", shown(info, R.id.description_text));

        // The dialog must be shown again after recreation with the tags already fetched.
        controller.recreate();
        screen = controller.get();
        idle();
        assertEquals("The Band", shown(ShadowDialog.getLatestDialog(), R.id.artist_text));
    }

    @Test
    public void trackInfoShowsALiveStreamsStatus() throws Exception {
        // The page lists current listeners, online flag, peak, max, unique, bitrate and song. So
        // 12,1,40,100,10,128 becomes "Listeners: 12 (10 unique)", "Peak listeners: 40", "Max
        // listeners: 100" and "Bitrate: 128 kbit/s".
        String stream = serveStatus(200, "<html><body>12,1,40,100,10,128,Artist - Song</body></html>");
        // The one track uses type "2" and points at the loopback server, so the info dialog asks
        // that server for its status.
        openWith(playlistOf(new String[] {stream}, new String[] {"Live radio"}, new String[] {"On air"}, new String[] {"2"}));
        Dialog info = showInfo(0);
        assertEquals("Live radio\n\nArtist - Song", shown(info, R.id.title_text));
        assertEquals("Online\nListeners: 12 (10 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbit/s",
                shown(info, R.id.shoutcast_text));
        assertEquals("On air", shown(info, R.id.description_text));
    }

    @Test
    public void aTrackBecomesTheNotificationSoundButALiveStreamCannot() throws Exception {
        // Mounted external storage and the write permission are set up before group 2 is picked
        // for row 0.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(new Intent(Intent.ACTION_MAIN));
        pick(2, 0);
        // The host only records SetRingtoneService starts, so the last recorded intent is the one
        // this pick made.
        Intent set = host.started.get(host.started.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("Chime", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals(folder(), set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        // Group 3 on row 2, the live stream, is refused with a toast.
        pick(3, 2);
        assertEquals("A live stream can't be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOneTrack() throws Exception {
        open(new Intent(Intent.ACTION_MAIN));
        pick(4, 0);
        assertEquals("Listening to Chime", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theOtherTrackMenuGroupsReachTheServices() throws Exception {
        open(new Intent(Intent.ACTION_MAIN));
                pick(11, 1);
        // Group 11 on Morning starts FileDownloader with its uri and an autoplay intent.
        Intent download = host.started.get(host.started.size() - 1);
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertEquals(morning(), download.getStringExtra(P + "extra.FROM_URI"));
        assertTrue(download.getBooleanExtra(P + "extra.AUTOPLAY", false));
        assertNotNull(download.getParcelableExtra(P + "extra.AUTOPLAY_INTENT"));
        pick(13, 1);
        assertEquals(P + "FileDownloader.action.CANCEL", host.started.get(host.started.size() - 1).getAction());
        // Group 12 on the live stream must record no new start.
        int requests = host.started.size();
        pick(12, 2);
        assertEquals("a live stream is not cached", requests, host.started.size());

        // A cache entry for Morning points at a temp file. Group 19 must delete it off the main
        // thread, so the test waits for the file to go.
        File cached = File.createTempFile("morning", ".mp3");
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        cache.setFilePath(morning(), cached.getPath());
        cache.setItemFlag(morning(), true);
        pick(19, 1);
        ScreenHost.await(() -> !cached.exists());
        assertFalse(cached.exists());

        // Groups 14, 16, 18 and 17 reach the service directly: play, pause, a move to position 0,
        // and stop.
        pick(14, 1);
        assertEquals("Morning", host.audioService.getNowPlayingText());
        pick(16, 1);
        assertTrue(host.audioService.isPaused());
        pick(18, 1);
        assertEquals(0, host.audioService.getPosition());
        pick(17, 1);
        assertTrue(host.audioService.isStopped());
    }

    @Test
    public void autoPlaysTheTrackTheIntentNames() throws Exception {
        // The AutoPlayTrack extra is a row index, so 1 must start Morning once the screen is
        // served.
        open(new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 1));
        assertTrue(host.audioService.isPlaying());
        assertEquals("Morning", text(screen, R.id.track_title));

        // The user picks another track; after a rotation the player connects only once the list
        // has loaded, as it may on a device.
        rows(screen).get(0).performClick();
        host.serve();
        // The component is made unbindable, so the recreated screen's bind does not connect on its
        // own. The connection is delivered by hand after serve has loaded the list.
        shadowOf(host.app).declareComponentUnbindable(new ComponentName(host.app, AudioService.class));
        controller.recreate();
        host.serve();
        // Takes the first bound connection and delivers it by hand. The picked track, Chime, must
        // survive the late connect.
        shadowOf(host.app).getBoundServiceConnections().get(0)
                .onServiceConnected(new ComponentName(host.app, AudioService.class), host.audioService.onBind(new Intent()));
        host.serve();
        assertEquals("the picked track goes on", "Chime", host.audioService.getCurrentItem().title);
    }
}
