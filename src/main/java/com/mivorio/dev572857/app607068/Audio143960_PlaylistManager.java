/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread,
 * reporting each outcome through local broadcasts and writing every status change to
 * SharedPreferences so other components can poll it through readStatus and the is... helpers.
 * onHandleIntent dispatches on the Intent action: LOAD reads a file through a PlaylistLoader,
 * EXPAND builds a larger playlist from string-array resources on top of currentPlaylist, and SAVE
 * writes currentPlaylist to a file. CANCEL is acted on in onStartCommand on the main thread, which
 * raises the cancelled flag and marks the running loader or expander as cancelled so the worker
 * sees it. The static currentPlaylist is replaced on a successful load or expand, and also through
 * setCurrentPlaylist.
 */
package com.mivorio.dev572857.app607068;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import java.io.FileNotFoundException;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread for {@link Audio143960}.
 */
public class Audio143960_PlaylistManager extends IntentService {
    
    /**
     * Builds an Intent that asks this service to load a playlist.
     * @param context Used to create the Intent.
     * @param filename The filename of the playlist.
     * @return The Intent for starting the service.
     */
    static Intent createLoadIntent(Context context,
            final String filename) {
        final Intent intent = new Intent(context,
                Audio143960_PlaylistManager.class);
        intent.setAction(ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the age check off, because loadPlaylist only applies it when maxAge
        // > 0; an Intent without this extra gets the one-day default in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Loads the playlist from a file unless it is older than maxAge.
     * @return The playlist or null.
     */
    private Playlist loadPlaylist(final String filename,
            final long maxAge) {
        // The loader is kept in the field, not a local, so onStartCommand and onDestroy can mark
        // it cancelled while load runs on the worker thread.
        playlistStore = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistStore != null) {
            PlaylistStatus status;
            try {
                // The time is read before the file is loaded, so the age is measured from when
                // this request started.
                final long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // Example: with maxAge 86,400,000 and lastModified 100,000,000 ms before now,
                    // diff is 100,000,000, which exceeds maxAge, so the status is STALE and null
                    // is returned; a negative diff, a file time later than now, is treated as
                    // stale too.
                    final long diff = now - playlistStore.lastModified;
                    if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // The playlist is built only after the age check passes, and FRESH is recorded
                    // before the service is told.
                    playlist = playlistStore.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The service is told only about a playlist that was actually built; a cancelled
                    // load returns null without a status change, a failed one as ERROR_LOADING.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistStore.hasFailed()) {
                    // A cancelled load matches neither branch, so the status stays LOADING here
                    // and onHandleIntent records CANCELLED_LOADING afterwards.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException must be caught before IOException because it is a
                // subclass; in the other order the second catch could never be reached and Java
                // rejects it.
                status = PlaylistStatus.NOT_FOUND;
            } catch (java.io.IOException ioe) {
                ioe.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            // Both exception paths arrive here with status set and return a null playlist.
            setStatus(status);
        }
        return playlist;
    }

    /**
     * Reads the last saved status.
     */
    static PlaylistStatus readStatus(final ContextWrapper wrapper) {
        // UNKNOWN is returned when nothing has been stored yet, such as before the service has
        // handled any request.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final android.content.SharedPreferences prefs =
            wrapper.getSharedPreferences(PREFS_SOURCE, Context.MODE_PRIVATE);
        // Reading from preferences instead of the instance field lets callers check the status
        // without a reference to a running service; the key must match the one used by setStatus.
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws if the stored name is not a PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * Gets the prefix string used to identify this class's actions and
     * broadcasts.
     * @return The prefix string.
     */
    public static String getActionPrefix() {
        // Returns the same text as ACTION_PREFIX, so callers can build the action and broadcast
        // names.
        return ("com.mivorio.dev572857.app607068.Audio143960"
                + ".PlaylistManager.");
    }

    /**
     * Sets the current playlist.
     * @param playlist The new current playlist.
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        // Replaces the static playlist shared by every caller; no status is written and no
        // broadcast is sent.
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to internal storage. Sends out a playlist
     * saved message.
     * @param playlist
     * @param filename
     */
    private void savePlaylist(final Playlist playlist,
        final String filename) {
        // A null playlist or a null or empty filename skips straight to the ERROR_SAVING tail
        // below.
        if (playlist != null && filename != null
            && !"".equals(filename)) {
            // SAVING is recorded before the write so isSavingOrExpanding reports it during the
            // save, and onDestroy checks it to leave a running save alone.
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist to write and is stored in the field, replacing any
            // loader left by an earlier load.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error status and error broadcast that follow.
                return;
            } catch (java.io.IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Reached when the input was invalid or the write threw an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        // broadcastError copies the status field into its extra, so it must run after setStatus to
        // carry ERROR_SAVING.
        broadcastError(filename, null);
    }

    /**
     * Sets the current status.
     * @param status The current status.
     */
    private void setStatus(final PlaylistStatus status) {
        // The field serves this instance, for example onDestroy and broadcastError, while the
        // preferences copy serves readStatus callers.
        this.status = status;
        saveStatusToPrefs("STATUS", status);
    }

    /** Sends out a broadcast about a playlist having been saved */
    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        // LocalBroadcastManager delivers only to receivers registered with it inside this process.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the status to SharedPreferences so it can be retrieved
     * by clients of this class.
     * @param status
     */
    private void saveStatusToPrefs(final String name, final PlaylistStatus status) {
        final android.content.SharedPreferences prefs =
            getSharedPreferences(PREFS_SOURCE, Context.MODE_PRIVATE);
        if (prefs != null) {
            final android.content.SharedPreferences.Editor editor =
                prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so the new status is stored by the time setStatus
                // returns.
                editor.commit();
            }
        }
    }

    /** Sends out a broadcast about a problem loading or saving */
    private void broadcastError(final String filename,
        final String playlistID) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is taken from the field at call time, which is why every caller sets the
        // status first.
        intent.putExtra(EXTRA_STATUS, status.name());
        // The filename and playlist id extras are left out when null, so receivers must cope with
        // either being absent.
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null) intent.putExtra(EXTRA_PLAYLIST_ID,
                playlistID);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Gets the current playlist that is loaded. Be sure to make a
     * call to {@link Audio143960_PlaylistManager#isLoadingOrExpanding(ContextWrapper)}
     * to see if a playlist is currently loading or expanding.
     * @return The current playlist or null.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Tells if playlist expanding is occurring.
     */
    static boolean isExpanding(final ContextWrapper wrapper) {
        // Like the other status helpers, this reflects the last stored status, not whether the
        // worker thread is busy.
        return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Tells if playlist loading or expanding is occurring.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Tells if playlist saving or expanding is occurring.
     */
    static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Gets the broadcast manager used to send out events.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must be set here before any Intent is
        // handled.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Stops a running loader unless saving, and cancels a running
     * expander.
     */
    @Override
    public void onDestroy() {
        // A running loader is stopped unless the recorded status is SAVING, so a file write in
        // progress is not cut short.
        final Playlist.PlaylistLoader store = playlistStore;
        if (status != PlaylistStatus.SAVING && playlistStore != null
                && (store.isLoading() || store.isSaving()))
            playlistStore.state =
                Playlist.PlaylistLoader.LoaderState.CANCELLED;
        final Playlist.PlaylistBuilder exp = expander;
        // The expander is cancelled whether it is running or only pending.
        if (exp != null && (exp.isRunning() || exp.isPending())) exp.cancel();
        super.onDestroy();
    }
    
    /**
     * An IntentService must have an empty constructor. This is
     *     required.
     */
    public Audio143960_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio143960_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null Intent is ignored and no status is written.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked so pollers see the request at
                // once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms, used only when the
                // extra is absent.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE,
                        24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist newPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load and wins even when a playlist was
                    // built; it can come from the flag set in onStartCommand, the loader's state
                    // or an expander.
                    if (cancelled || (playlistStore != null
                        && playlistStore.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            // currentPlaylist is replaced before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist see the new playlist.
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                newPlaylist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // A null playlist without cancellation means a stale, missing or
                        // unreadable file; EXTRA_STATUS tells receivers which, as STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding builds a new playlist from the current one, so a prior successful load
                // or setCurrentPlaylist call is needed.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                final Playlist oldPlaylist = Audio143960_PlaylistManager
                    .getCurrentPlaylist();
                // The old id is kept for the error broadcasts sent after the expander has run.
                final String oldPlaylistID = (oldPlaylist != null)
                    ? oldPlaylist.id : null;
                if (oldPlaylist != null) {
                    int filesResID   = 0;
                    int titlesResID  = 0;
                    int descrsResID  = 0;
                    int trackTypesResID = 0;
                    
                    // Each id names a string-array resource that is read below; the extras default
                    // to 0 when absent.
                    filesResID = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    titlesResID = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    descrsResID = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResID = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                    
                    final String newFilename =
                        intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when the flag is true and the filename is not empty; a
                    // null filename passes this check, but savePlaylist then rejects it and
                    // records ERROR_SAVING.
                    boolean save = (!"".equals(newFilename)
                        && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that arrived before building starts ends the request without
                    // touching currentPlaylist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else {
                        if (oldPlaylist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                // The new builder keeps the old playlist's id and name and is
                                // stored in the field so CANCEL and onDestroy can cancel it
                                // mid-build.
                                expander = new Playlist.PlaylistBuilder(
                                    oldPlaylist.id, oldPlaylist.name);
                                if (expander != null) {
                                    // The four arrays are passed to addTracks in this order:
                                    // files, titles, descriptions, track types.
                                    final String[] files = res
                                        .getStringArray(filesResID);
                                    final String[] titles = res
                                        .getStringArray(titlesResID);
                                    final String[] descriptions = res
                                        .getStringArray(descrsResID);
                                    final String[] trackTypes = res
                                        .getStringArray(trackTypesResID);
                                    // Artist, image URL, album and genre are carried over from the
                                    // old playlist.
                                    expander.artist =
                                        oldPlaylist.artist;
                                    expander.imageUrl =
                                        oldPlaylist.imageUrl;
                                    expander.album =
                                        oldPlaylist.album;
                                    expander.genre =
                                            oldPlaylist.genre;
                                    newPlaylist =
                                        expander.addTracks(files, titles,
                                            descriptions,
                                                trackTypes).build();
                                }
                            }
                        }
                    }
                    // Checked again after build, so a cancel during addTracks or build discards
                    // the result and keeps the old playlist current.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistID);
                        return;
                    } else if (newPlaylist != null) {
                        // EXPANDED is recorded before the service is notified and before the
                        // broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        // The service is given the new playlist, which currentPlaylist is switched
                        // to below.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is swapped before the broadcast so receivers
                            // read the expanded one.
                            currentPlaylist = newPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    newPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the broadcast; savePlaylist then moves the status to
                        // SAVING and on to SAVED or ERROR_SAVING, so EXPANDED does not remain the
                        // final status.
                        if (save) {
                            savePlaylist(newPlaylist, newFilename);
                        }
                    } else {
                        // build returned null without a cancel, so the old playlist stays current.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistID);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its input is valid, or ERROR_SAVING
                // otherwise.
                setStatus(PlaylistStatus.SAVING);
                final Playlist newPlaylist = Audio143960_PlaylistManager
                    .getCurrentPlaylist();
                // Whatever playlist is current gets saved; if it is null, savePlaylist records
                // ERROR_SAVING and broadcasts an error.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(newPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags,
            final int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may be busy on the worker,
        // so a cancel takes effect at once instead of waiting in the queue behind the request it
        // targets.
        if (intent != null
            && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state =
                    Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) expander.cancel();
            // stopSelf asks the system to stop the service, which leads to onDestroy and its own
            // cancellation checks.
            stopSelf();
        }
        // The superclass queues every Intent, CANCEL included, for onHandleIntent, where CANCEL
        // does nothing more.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Same text as getActionPrefix returns; all action and broadcast names are built on it.
     */
    private static final String ACTION_PREFIX =
        "com.mivorio.dev572857.app607068.Audio143960"
        + ".PlaylistManager.";

    private static final String ACTION_LOAD       =
        ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND     =
        ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE       =
        ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL      =
        ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PREFIX =
        ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_EXPANDED =
        BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_NOT_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_SAVED =
        BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
        BROADCAST_PREFIX + "ERROR";
    /**
     * Extra keys use their own prefix rather than ACTION_PREFIX, so senders must use these exact
     * constants.
     */
    private static final String EXTRA_PREFIX     =
        "com.mivorio.dev572857.app607068.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME   =
        EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS     =
        EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE    =
        EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_DESCRIPTIONS_RES_ID  =
        EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID         =
        EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID        =
        EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "PLAYLIST_ID";
    
    /**
     * The preferences file shared by saveStatusToPrefs and readStatus; both must name the same
     * file for pollers to see status changes.
     */
    private static final String PREFS_SOURCE =
        "com.mivorio.dev572857.app607068.Audio143960.PlaylistManager";

    /** The only playlist created. If not null, then fully loaded. */
    private static Playlist currentPlaylist;

    /** The loader used to read and write playlist files. */
    private volatile Playlist.PlaylistLoader playlistStore;
    
    /** The playlist expander that is running. */
    private volatile Playlist.PlaylistBuilder expander;
    
    /** The LocalBroadcastManager used to broadcast events. */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /** Our current status */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /** Tells us to cancel any running loaders or expanders. */
    private volatile boolean cancelled;
}
