/*
 * Runs playlist load, save and expand requests one at a time on an IntentService worker thread.
 * Each step's PlaylistStatus is kept in a field and also in private SharedPreferences, so other
 * components can poll it through the static readStatus and is* helpers. Results go out as local
 * broadcasts. The loaded or expanded playlist is held in a static field that the broadcast methods
 * set just before sending, and receivers fetch it with getCurrentPlaylist. EXPAND and SAVE both
 * work on that current playlist, so a load, an earlier expand or a setCurrentPlaylist call must
 * come first. A CANCEL intent is acted on at once in onStartCommand on the main thread, and
 * onHandleIntent checks the resulting flags after each piece of work returns.
 */
package com.mivorio.dev572857.app607068;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio143961_PlaylistManager extends IntentService {
    /**
     * The STATUS key is the only key this class writes to this preferences file, and
     * getActionPrefix builds on the same name.
     */
    private static final String PREFS_NAME = "com.mivorio.dev572857.app607068.Audio143961.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * onHandleIntent routes on these action names, but CANCEL is also handled earlier, in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev572857.app607068.Audio143961.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev572857.app607068.Audio143961.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev572857.app607068.Audio143961.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev572857.app607068.Audio143961.PlaylistManager.action.CANCEL";

    // -------------------------
    // ----- BROADCAST INFO ----
    // -------------------------

    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev572857.app607068.Audio143961.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev572857.app607068.Audio143961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev572857.app607068.Audio143961.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev572857.app607068.Audio143961.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Sent for every failure and every cancellation; its STATUS extra holds the PlaylistStatus
     * name that tells these cases apart.
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev572857.app607068.Audio143961.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev572857.app607068.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev572857.app607068.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev572857.app607068.PlaylistManager.extra.STATUS";

    /**
     * Read as a long. newLoadIntent puts 0 here, which turns off the age check, while an intent
     * that lacks the extra gets the 24-hour default.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev572857.app607068.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Resource ids of four string arrays that are passed together to PlaylistBuilder.addTracks.
     * Each must name a string-array resource, because a missing extra leaves 0, and getStringArray
     * throws Resources.NotFoundException for that id.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev572857.app607068.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev572857.app607068.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev572857.app607068.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev572857.app607068.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Ignored when EXTRA_FILENAME is the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev572857.app607068.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The volatile fields cross threads: the worker thread writes them in onHandleIntent, and
     * onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance, which the IntentService stops once its queue
     * is empty.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a CANCEL intent and never reset in this class, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent loader, which is used for both loading and saving, so a cancel or
     * onDestroy can mark it CANCELLED while it runs.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;

    public Audio143961_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio143961_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Each is* helper reads the stored status, so it works from any ContextWrapper in the app
     * without a reference to the running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been written yet. A stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            String statusStr = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    /**
     * Builds a LOAD request with a max age of 0, so loadPlaylist accepts the saved file however
     * old it is.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio143961_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * The prefix of this manager's action and broadcast names: the preferences name with a
     * trailing dot.
     */
    public static String getActionPrefix() { return PREFS_NAME + "."; }

    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING before any loader is
     * made. On success the status becomes SAVED and a SAVED broadcast follows; an IOException ends
     * in ERROR_SAVING and an ERROR broadcast that names the file.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Stored in the shared field so a CANCEL that arrives mid-save can reach it; onDestroy, by
        // contrast, leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns a playlist only when the load completes and passes the age test. Every other outcome
     * returns null and leaves the reason in status: STALE, NOT_FOUND or ERROR_LOADING, or still
     * LOADING after a cancel, which onHandleIntent then replaces.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return playlist;

        try {
            // Captured before the read, so the age is measured from the moment loading started.
            long timeBeforeLoading = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !(loader.hasFailed())) {
                // Example: with the default of 86,400,000 ms and a file last modified 25 hours
                // (90,000,000 ms) before loading began, the difference is over the limit, so the
                // status is STALE and null is returned; at 23 hours the playlist is FRESH.
                long timeSinceLoading = timeBeforeLoading - loader.lastModified;
                // a saved playlist older than maxAgeMillis (or dated in the future) is not used
                if ((maxAgeMillis > 0) && (timeSinceLoading < 0 || timeSinceLoading > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, before the LOADED broadcast,
                    // which onHandleIntent sends only after this method returns.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Written to preferences as well as the field so the static is* helpers can read it from
        // other components.
        writeStatus(PREFS_KEY_STATUS, newStatus);
    }

    /**
     * commit() writes synchronously, so the new value is stored before setStatus returns and the
     * next step runs.
     */
    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs == null) return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;

        editor.putString(key, value.name());
        editor.commit();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per service instance, before any intent is handled; every broadcast method
        // sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread for each start request, before super queues the intent, so a CANCEL
     * takes effect while the worker is still busy rather than waiting its turn.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                // stopSelf ends the service and leads to onDestroy. The CANCEL intent is still
                // passed to super below, and onHandleIntent ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not marked cancelled here.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() ||
                    loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L); // default age 24 HOURS
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // A cancel can land at any point during the load, so all three flags are checked
            // afterwards. A cancellation takes priority over whatever status loadPlaylist set,
            // even when a playlist came back.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                broadcastPlaylistLoaded(playlist, filename);
            } else {
                broadcastPlaylistNotLoaded(filename);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            final Playlist currentPlaylist = getCurrentPlaylist();
            // Without a current playlist, the request ends in ERROR_EXPANDING with neither a
            // filename nor an id in the broadcast.
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String currentPlaylistId = currentPlaylist.id;

            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test, and savePlaylist then reports ERROR_SAVING; only
            // an empty string turns saving off without an error.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // A CANCEL that arrived before the builder was created stops the request here, before
            // any resources are read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
            } else {
                final Resources resources = getResources();
                if (resources != null) {
                    // Assigned to the shared field before building so onStartCommand or onDestroy
                    // can cancel it mid-build. The new playlist keeps the current id and name, and
                    // copies the description, image URL, author and link.
                    expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                    if (expander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] types = resources.getStringArray(typesResId);
                        final Playlist.PlaylistBuilder builder = expander;
                        builder.description = currentPlaylist.description;
                        builder.imageUrl = currentPlaylist.imageUrl;
                        builder.author = currentPlaylist.author;
                        builder.link = currentPlaylist.link;
                        playlist = builder.addTracks(files, titles, descriptions, types).build();
                    }
                }
            }

            // Checked after build returns, so a cancel during building discards the result even
            // when a playlist was produced.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylistId);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // The listener receives the expanded playlist, which the broadcast below installs
                // and announces.
                AudioService.onPlaylistExpanded(playlist);
                broadcastPlaylistExpanded(playlist);
                // Saving runs after the broadcast, so the status moves from EXPANDED to SAVING and
                // then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, currentPlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // savePlaylist sets SAVING again itself; a missing current playlist or filename
            // becomes ERROR_SAVING.
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * The broadcast methods also call this just before sending, so a receiver's getCurrentPlaylist
     * returns the playlist it was told about.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist == null) return;

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Receivers get only the id and the filename; the playlist itself is read through
        // getCurrentPlaylist.
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist == null) return;

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is always included; the filename and id are added only when non-null, so load and
     * save errors name the file and most expand errors name the playlist.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

}
