/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's PlaylistStatus is kept in a field and also written to private SharedPreferences, so
 * other components can poll it through readStatus and the is... helpers. Results go out as local
 * broadcasts carrying the filename, playlist id or status name. A successful load or expand
 * replaces the static current playlist, which expand and save then read, so a playlist must first
 * be set by a load or by setCurrentPlaylist. A cancel intent is caught in onStartCommand on the
 * main thread, where it flags the service and cancels the loader or builder the worker may be
 * using, which is why those fields are volatile.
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

public class Audio143963_PlaylistManager extends IntentService {
    /**
     * Also starts the broadcast action names, so receivers can build the full names from
     * getActionPrefix.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev572857.app607068.Audio143963.PlaylistManager.";
    // Actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    // Extras
    private static final String EXTRA_PREFIX = "com.mivorio.dev572857.app607068.PlaylistManager.";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    // Shared preference attributes
    private static final String PREFS_NAME = "com.mivorio.dev572857.app607068.Audio143963.PlaylistManager";
    private static final String NAME_STATUS = "STATUS";
    // Broadcasts
    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_PLAYLIST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
    // Current playlist, status etc
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status written; error and not-loaded broadcasts put its name in
     * EXTRA_STATUS, so it must be set before each broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and only ever to true, so once set, every later load or expand
     * on this service instance reports cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile; savePlaylist also puts its saving loader here.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Null until onCreate; broadcasts sent through it stay within the app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Audio143963_PlaylistManager() {
        super("Audio143963_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio143963_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero maximum age turns off the staleness check in loadPlaylist, so a playlist loaded
        // through this intent is never reported STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when the preference was never written; otherwise the enum name stored by
     * putStatus is turned back into a constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus retStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(NAME_STATUS)) {
                retStatus = PlaylistStatus.valueOf(prefs.getString(NAME_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return retStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status rather than the field, so any component holding a
     * ContextWrapper sees the worker's progress.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent reaches onHandleIntent, so every broadcast method can use it.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    // Cancels a running load or expand when the service is destroyed
    @Override
    public void onDestroy() {
        // A running loader is left alone while a save is in progress
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The builder is cancelled whatever the status, even during a save.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                String filename;
                Playlist playlist;
                // LOADING is written first so polling components see work in progress while the
                // file is read.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to one day; createLoadIntent always sends 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                playlist = null;
                // An empty or missing filename fails at once with ERROR_LOADING, without creating
                // a loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading, so a cancel that arrives mid-load
                    // overrides whatever status loadPlaylist set; a builder cancelled by an
                    // earlier expand on this instance counts too.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null playlist sends the not-loaded broadcast carrying whichever status
                        // loadPlaylist left, such as STALE or NOT_FOUND.
                        if (playlist != null) {
                            broadcastLoaded(playlist, filename);
                        } else {
                            broadcastNotLoaded(filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                boolean saveAfterExpanding = false;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the current playlist; with none, it ends with
                // ERROR_EXPANDING and an error carrying neither filename nor id.
                Playlist existing = currentPlaylist;
                Playlist expanded = null;
                if (existing != null) {
                    String playlistId = existing.id;
                    // All four resource ids must name string arrays, because the 0 default is
                    // never a valid resource id.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // An empty filename turns the follow-up save off, while a missing one leaves
                    // it on and the save then ends in ERROR_SAVING.
                    if ("".equals(filename)) {
                        saveAfterExpanding = false;
                    }
                    // A cancel received before this point stops the expand before any builder is
                    // created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existing.id);
                        return;
                    }
                    else if (existing != null) {
                        Resources rsrc = getResources();
                        if (rsrc != null) {
                            // The builder starts from the existing id and name and copies artist,
                            // genre, album and image URL; addTracks then takes tracks from the
                            // four arrays.
                            expander = new Playlist.PlaylistBuilder(existing.id, existing.name);
                            if (expander != null) {
                                String[] files = rsrc.getStringArray(filesResId);
                                String[] titles = rsrc.getStringArray(titlesResId);
                                String[] descriptions = rsrc.getStringArray(descriptionsResId);
                                String[] trackTypes = rsrc.getStringArray(trackTypesResId);
                                expander.artist = existing.artist;
                                expander.genre = existing.genre;
                                expander.album = existing.album;
                                expander.imageUrl = existing.imageUrl;
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that reached the builder during the build wins over any result it
                    // produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The service is notified with the expanded playlist, which becomes
                            // current in broadcastExpanded just below.
                            AudioService.onPlaylistExpanded(expanded);
                            broadcastExpanded(expanded);
                            // The save runs in the same worker call after the broadcast, moving
                            // the status from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    // Handles ACTION_CANCEL: marks the service cancelled, stops running work and stops the service
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Runs on the main thread while onHandleIntent may still be busy on the worker, so
                // the flag and the cancel calls reach the running load or expand directly.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass still queues the cancel intent for onHandleIntent, where that action does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Age is measured from before the load, so time spent reading the file doesn't
                // count toward it.
                long nowMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with a one-day maximum and a file modified 25 hours earlier, the
                    // age exceeds 24 hours and the result is STALE with no playlist; a
                    // lastModified in the future gives a negative age, also STALE.
                    long playlistAgeMillis = nowMillis - loader.lastModified;
                    // A positive maximum age expires older playlists
                    if (maxAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before broadcastLoaded makes it
                        // current.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Success needs a playlist, a non-empty filename and a save that throws no IOException; every
     * other path ends in ERROR_SAVING, with an error broadcast whose filename extra is left out
     * when null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean ok = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Putting the saving loader in the shared field lets onStartCommand cancel it, while
            // onDestroy leaves it running because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    ok = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Each status is written with commit, so another component calling readStatus reads the
        // new value as soon as this returns.
        putStatus(NAME_STATUS, newStatus);
    }

    /**
     * Stores the enum name, which readStatus turns back into a constant with valueOf.
     */
    private void putStatus(String attributeName, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(attributeName, value.name());
                editor.commit();
            }
        }
    }

    private void broadcastLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist becomes current before sending, so receivers that call
            // getCurrentPlaylist get the loaded one.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status left by loadPlaylist, for example STALE or NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Same order as in broadcastLoaded: current first, then the broadcast.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Filename and id extras are added only when non-null, so receivers must check for them; the
     * status always comes from the field.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
}
