/*
 * Runs playlist work on an IntentService worker thread: load, expand and save requests arrive as
 * intents, and cancel requests are caught in onStartCommand before they are queued. Each step
 * records a PlaylistStatus through setStatus, which keeps it in a volatile field and also in
 * private SharedPreferences, so the static readStatus helpers can query it from any
 * ContextWrapper. Results go out as local broadcasts carrying the filename, playlist id or status,
 * and AudioService is told of each loaded or expanded playlist. The static loadedPlaylist links
 * the requests: a load or setLoadedPlaylist fills it, and expand and save read it, reporting an
 * error when it is still null.
 */
package com.mivorio.dev572857.app607068;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio143965_PlaylistManager extends IntentService {

    /**
     * Intent actions handled by onHandleIntent; CANCEL is also acted on in onStartCommand.
     */
    public static final String ACTION_LOAD =
            ("com.mivorio.dev572857.app607068.Audio143965" +
                    ".PlaylistManager.action.LOAD");

    public static final String ACTION_EXPAND =
            ("com.mivorio.dev572857.app607068.Audio143965" +
                    ".PlaylistManager.action.EXPAND");

    public static final String ACTION_CANCEL =
            ("com.mivorio.dev572857.app607068.Audio143965" +
                    ".PlaylistManager.action.CANCEL");

    public static final String ACTION_SAVE =
            ("com.mivorio.dev572857.app607068.Audio143965" +
                    ".PlaylistManager.action.SAVE");

    /**
     * Extra keys read from incoming request intents and written into outgoing broadcasts.
     */
    public static final String EXTRA_FILENAME =
            ("com.mivorio.dev572857.app607068" +
                    ".PlaylistManager.extra.FILENAME");

    public static final String EXTRA_PLAYLIST_ID =
            ("com.mivorio.dev572857.app607068" +
                    ".PlaylistManager.extra.PLAYLIST_ID");

    public static final String EXTRA_STATUS =
            ("com.mivorio.dev572857.app607068" +
                    ".PlaylistManager.extra.STATUS");

    public static final String EXTRA_MAX_AGE_MILLISECS =
            ("com.mivorio.dev572857.app607068" +
                    ".PlaylistManager.extra.MAX_AGE_MILLISECS");

    public static final String EXTRA_FILES_RES_ID =
            ("com.mivorio.dev572857.app607068" +
                    ".PlaylistManager.extra.FILES_RES_ID");

    public static final String EXTRA_TITLES_RES_ID =
            ("com.mivorio.dev572857.app607068" +
                    ".PlaylistManager.extra.TITLES_RES_ID");

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            ("com.mivorio.dev572857.app607068" +
                    ".PlaylistManager.extra.DESCRIPTIONS_RES_ID");

    public static final String EXTRA_TRACK_TYPES_RES_ID =
            ("com.mivorio.dev572857.app607068" +
                    ".PlaylistManager.extra.TRACK_TYPES_RES_ID");

    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            ("com.mivorio.dev572857.app607068" +
                    ".PlaylistManager.extra.SAVE_AFTER_EXPANDING");

    /**
     * Actions of the local broadcasts this service sends; receivers must register through
     * LocalBroadcastManager to get them.
     */
    public static final String ACTION_PLAYLIST_LOADED =
            ("com.mivorio.dev572857.app607068.Audio143965" +
                    ".PlaylistManager.broadcast.PLAYLIST_LOADED");

    public static final String ACTION_PLAYLIST_EXPANDED =
            ("com.mivorio.dev572857.app607068.Audio143965" +
                    ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");

    public static final String ACTION_PLAYLIST_NOT_LOADED =
            ("com.mivorio.dev572857.app607068.Audio143965" +
                    ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

    public static final String ACTION_ERROR =
            ("com.mivorio.dev572857.app607068.Audio143965" +
                    ".PlaylistManager.broadcast.ERROR");

    public static final String ACTION_PLAYLIST_SAVED =
            ("com.mivorio.dev572857.app607068.Audio143965" +
                    ".PlaylistManager.broadcast.PLAYLIST_SAVED");

    /**
     * Static, so the last loaded or expanded playlist outlives each service instance, which
     * IntentService stops once its queue is empty.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Last status set on this instance; volatile because onDestroy and onStartCommand run on the
     * main thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Current loader (used for load and save) and expand builder, kept in fields so a cancel or
     * onDestroy on the main thread can reach the worker's job.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set on the main thread by a CANCEL intent; this instance never resets it.
     */
    private volatile boolean cancelled;

    public Audio143965_PlaylistManager() {
        super("Audio143965_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent; a max age of 0 turns off the staleness check in
     * loadPlaylist, unlike the one-day default used when the extra is absent.
     */
    static Intent createLoadIntent(final Context context,
                                   final String filename) {

        Intent intentPlaylistLoad = new Intent(
                Audio143965_PlaylistManager.ACTION_LOAD,
                null, context, Audio143965_PlaylistManager.class
        );

        intentPlaylistLoad.putExtra(EXTRA_FILENAME, filename);
        intentPlaylistLoad.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intentPlaylistLoad;
    }

    /**
     * Returns the playlist, or null with the reason left in status: STALE, NOT_FOUND or
     * ERROR_LOADING, or unchanged when the loader was cancelled. The new loader goes into the
     * field before loading so a cancel can reach it mid-load.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillis) {

        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (null != loader) {
            try {

                // Read before loading, so time spent loading does not add to the playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {

                    final long loadedAgeMillis =
                            now - loader.lastModified;

                    // Ignore old playlists
                    if (0 < maxAgeMillis) {

                        // A negative age, a modification time after now, also counts as stale;
                        // with a max of 86,400,000 ms, a file changed 172,800,000 ms ago gives
                        // STALE and null.
                        if (0 > loadedAgeMillis ||
                                loadedAgeMillis > maxAgeMillis) {

                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }

                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before onHandleIntent stores it and
                    // sends PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, or UNKNOWN when none was stored; the stored value
     * stays until the next setStatus, even after the service instance is gone.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences playlistSettings =
                context.getSharedPreferences(
                        "com.mivorio.dev572857.app607068.Audio143965" +
                                ".PlaylistManager",
                        ContextWrapper.MODE_PRIVATE
                );

        if (null != playlistSettings &&
                playlistSettings.contains("STATUS")) {

            // valueOf throws IllegalArgumentException if the stored name no longer matches a
            // PlaylistStatus constant.
            result = PlaylistStatus.valueOf(
                    playlistSettings.getString(
                            "STATUS",
                            PlaylistStatus.UNKNOWN.name()
                    )
            );
        }

        return result;
    }

    /**
     * Same text as the preferences file name used by readStatus and putStatus, plus a trailing
     * dot.
     */
    public static String getPrefix() {

        return "com.mivorio.dev572857.app607068.Audio143965" +
                ".PlaylistManager.";
    }

    /**
     * These checks read the persisted status, so they work from any context without binding to the
     * service.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {

        final PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.LOADING ||
                currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {

        final PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.SAVING ||
                currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Lets other code replace the playlist that expand and save act on.
     */
    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Saves only with a non-null playlist and a non-empty filename; anything else, or an
     * IOException, ends in ERROR_SAVING and an error broadcast with the filename, while success
     * sets SAVED and sends PLAYLIST_SAVED.
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename) {

        if (null != playlist && null != filename &&
                !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared loader field: onDestroy sees status SAVING and leaves it alone,
            // while a CANCEL still marks it cancelled.
            loader = new Playlist.PlaylistLoader(playlist);

            if (null == loader) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * Both copies are used: the field supplies the status extra in broadcasts, the preference
     * feeds readStatus.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        putStatus("STATUS", newStatus);
    }

    private void sendSavedBroadcast(final String filename) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void putStatus(final String key, final PlaylistStatus status) {

        final SharedPreferences playlistSettings =
                getSharedPreferences(
                        "com.mivorio.dev572857.app607068.Audio143965" +
                                ".PlaylistManager",
                        ContextWrapper.MODE_PRIVATE
                );

        if (null != playlistSettings) {

            final SharedPreferences.Editor editPlaylistSettings =
                    playlistSettings.edit();

            if (null != editPlaylistSettings) {
                editPlaylistSettings.putString(key, status.name());
                // commit blocks until the value is written to storage.
                editPlaylistSettings.commit();
            }
        }
    }

    /**
     * The status extra lets receivers tell which step failed, for example CANCELLED_LOADING versus
     * ERROR_EXPANDING; filename and playlist id are added only when non-null.
     */
    private void sendErrorBroadcast(final String filename,
                                    final String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (null != filename) {
            broadcastIntent.putExtra(
                    EXTRA_FILENAME,
                    filename
            );
        }

        if (null != playlistId) {
            broadcastIntent.putExtra(
                    EXTRA_PLAYLIST_ID,
                    playlistId
            );
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast method uses it, and onHandleIntent runs only after
        // onCreate.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While saving, the loader is left running; otherwise a running or pending loader is
        // marked CANCELLED, and a running or pending expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {

            if (null != loader &&
                    (loader.isRunning() || loader.isPending())) {

                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (null != expander &&
                (expander.isRunning() || expander.isPending())) {

            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (null != intent) {
            final String action = intent.getAction();

            // LOAD: a missing or empty filename fails at once; otherwise cancellation is checked
            // first, success sends PLAYLIST_LOADED, and any other outcome sends
            // PLAYLIST_NOT_LOADED with the status loadPlaylist left, such as STALE or NOT_FOUND.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (null != filename && !"".equals(filename)) {

                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Checks the flag and both job objects, since a cancel may have reached any of
                    // them while loadPlaylist ran.
                    if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);

                    } else if (null != playlist) {

                        if (null != playlist) {

                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast goes out, so receivers calling
                            // getLoadedPlaylist get this playlist.
                            loadedPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                    } else {

                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND: adds tracks from four string-array resources to loadedPlaylist, keeping
                // its id, name and sources, then replaces loadedPlaylist with the result.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist oldPlaylist = loadedPlaylist;

                if (null == oldPlaylist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }

                final String oldPlaylistId = oldPlaylist.id;

                // The four resource ids default to 0 when their extra is missing.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                final int titlesResId =
                        intent.getIntExtra(
                                EXTRA_TITLES_RES_ID,
                                0
                        );

                final int descriptionsResId =
                        intent.getIntExtra(
                                EXTRA_DESCRIPTIONS_RES_ID,
                                0
                        );

                final int trackTypesResId =
                        intent.getIntExtra(
                                EXTRA_TRACK_TYPES_RES_ID,
                                0
                        );

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // The save flag counts only with a non-empty filename; a null filename still
                // passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist = null;

                // A cancel received before building ends the request here, reporting the old
                // playlist's id.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, oldPlaylistId);
                    return;

                } else if (null != oldPlaylist) {

                    final Resources resources = getResources();

                    if (null != resources) {

                        // The builder starts from the old id and name, so the expanded playlist
                        // takes the old one's place under the same id.
                        expander =
                                new Playlist.PlaylistBuilder
                                        (oldPlaylist.id, oldPlaylist.name);

                        if (null != expander) {

                            final String[] fileNames =
                                    resources.getStringArray(filesResId);

                            final String[] titles =
                                    resources.getStringArray(titlesResId);

                            final String[] descriptions =
                                    resources.getStringArray(descriptionsResId);

                            final String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);

                            expander.fileSource =
                                    oldPlaylist.fileSource;

                            expander.titleSource =
                                    oldPlaylist.titleSource;

                            expander.descriptionSource =
                                    oldPlaylist.descriptionSource;

                            expander.trackTypeSource =
                                    oldPlaylist.trackTypeSource;

                            playlist = expander.addTracks(
                                    fileNames,
                                    titles,
                                    descriptions,
                                    trackTypes
                            ).build();
                        }
                    }
                }

                // A cancel during addTracks or build takes precedence over a built result.
                if (null != expander && expander.isCancelled()) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, oldPlaylistId);

                } else if (null != playlist) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);

                    if (null != playlist) {

                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);

                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(
                                EXTRA_PLAYLIST_ID,
                                playlist.id
                        );

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Runs after PLAYLIST_EXPANDED is sent, so receivers see EXPANDED followed by
                    // SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {

                        savePlaylist(
                                playlist,
                                intent.getStringExtra(EXTRA_FILENAME)
                        );
                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, oldPlaylistId);
                }

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes loadedPlaylist; savePlaylist sets SAVING again and reports a null
                // playlist as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(loadedPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it waits in the worker queue, so a
     * CANCEL takes effect while a long job runs. The intent still goes to super and later reaches
     * onHandleIntent, where CANCEL does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (null != intent) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (null != expander) {

                    expander.cancel();
                }

                // Stopping leads to onDestroy, which cancels a still-running expander and, unless
                // saving, the loader.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
