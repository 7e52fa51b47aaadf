/*
 * Keeps a current AudioCacheMap of audio items keyed by URI, starts downloads, saves and loads
 * named caches, and reports every outcome as a local broadcast. Work is handed to the
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services, and their
 * replies come back as local broadcasts to four inner receivers registered in onCreate. Those
 * receivers update item status, the pending-URI set and the activeDownloads counter. When the
 * counter drops to zero, they save the current cache if it changed and leave the foreground. A
 * static name-to-map registry lets caches outlive this instance and be found by name. onCreate
 * must run before any other method, because it sets up the broadcast manager, the receivers and
 * the status listener those methods use.
 */
package com.mivorio.dev572857.app607068;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Public cache operations mostly delegate to currentCache behind a null check, so after onDestroy
 * clears it they return empty defaults instead of acting.
 */
public class AudioCacheService extends Service implements CacheHandle {
    /**
     * Static registry of caches by file name, shared by every instance of the service. It stays
     * null until the first putCache with a non-empty name, which is why every reader checks it for
     * null first.
     */
    private static Map<String, AudioCacheMap> cachesByName;
    /**
     * Assigned in onCreate; every broadcast helper and the status listener send through it, so
     * none of them can run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Name of the cache that currentCache belongs to; empty means no name has been selected yet,
     * which select treats as the case where collected entries should be merged into the first
     * named cache.
     */
    private String currentName = "";
    /**
     * Name of the plain load in flight, or empty. loadFile refuses to start the same name twice,
     * and loader CANCELLED, FILE_NOT_FOUND and ERROR replies are acted on only when they match it.
     */
    private String loadingFile;
    /**
     * Name of the save in flight, or empty. startSaver skips a name already saving, and saver
     * replies are only acted on when their FILENAME matches it.
     */
    private String savingFile;
    /**
     * Optional extra observer; statusListener forwards each status change to it after
     * broadcasting, only when it is non-null.
     */
    private StatusCallback listener;
    /**
     * Counts foreground-notification holds: each showForegroundNotification adds one, and each
     * finished download counted as active work removes one. It is clamped back to 0 whenever it
     * would go negative, and reaching 0 triggers saveCurrentCache and stopForeground.
     */
    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Compared with lastSavedTime: a save is needed only while lastChangeTime is later. It is
     * stamped on every item status change and after each load is applied.
     */
    private long lastChangeTime;
    private long lastSavedTime;
    /**
     * A cache name whose load waits for the running save; each saver outcome starts it once
     * savingFile is cleared, and loadFile clears it when it starts that name.
     */
    private String queuedName = "";
    /**
     * URIs this service is tracking as in-flight downloads. Every removal site sets it back to
     * null when it becomes empty, so null and empty mean the same and isPending checks for null
     * first.
     */
    private Set<String> pendingDownloads;
    /**
     * Turns AudioCacheMap delete outcomes into a DELETED broadcast or an ERROR broadcast with a
     * formatted message. It is declared above currentCache so that the initializer below receives
     * this instance and not null.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String fileUri, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(fileUri, filePath);
            } else {
                broadcastErrorMessage(fileUri, getString(R.string.unable_to_delete_file, filePath));
            }

        }
    };
    /**
     * Built during construction with capacity 1024. statusListener is a later field and is still
     * null here, so onCreate attaches it.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getCacheSize(), deleteListener);
    /**
     * Shared by every cache this service makes current. Stamping lastChangeTime first is what
     * makes saveCurrentCache see the change as unsaved.
     */
    private StatusCallback statusListener = new StatusCallback() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            {
                // STATUS_CHANGE carries the enum constant name, for example READY, so receivers
                // can rebuild the state with valueOf.
                Intent msg = new Intent();
                msg.setAction("com.mivorio.dev572857.app607068.AudioCache.broadcast.STATUS_CHANGE");
                msg.addCategory(Intent.CATEGORY_DEFAULT);
                msg.putExtra("com.mivorio.dev572857.app607068.extra.STATUS", status.name());
                msg.putExtra("com.mivorio.dev572857.app607068.extra.FILE", key);
                localBroadcastManager.sendBroadcast(msg);
            }

            // The broadcast goes out before the direct listener, so local receivers see every
            // change even when no listener is set.
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    }
            ;

    /**
     * Fixed capacity given to every AudioCacheMap created in this service.
     */
    static int getCacheSize() {
        return 1024;
    }

    /**
     * The counter is raised before each startForeground. Repeated calls reuse one notification id,
     * so the single visible notification is replaced, but every call still needs a matching
     * decrement before the service leaves the foreground.
     */
    private void showForegroundNotification(Notification notice) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notice);
    }

    /**
     * Registers a cache under a name, or removes the name when cache is null; null or empty names
     * are ignored. The map is created on first use.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cachesByName == null) {
                cachesByName = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cachesByName != null) {
                if (cache != null) {
                    cachesByName.put(filename, cache);
                } else {
                    cachesByName.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0 && cachesByName != null) {
            cache = cachesByName.get(filename);
        }

        return cache;
    }

    /**
     * Persists a "notfound_" plus name flag in the private preferences file named after this
     * service. apply writes in the background, and load checks the flag through isNotFound to skip
     * names already merged away or missing.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Reads the flag written by markNotFound; it is false for a null or empty name or when the
     * flag was never set.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }

        return notFound;
    }

    /**
     * Handles the three saver outcomes. Each one first checks that the reply names savingFile, so
     * replies for an earlier save are ignored. Each then clears savingFile and starts any queued
     * load. Only SAVED stamps lastSavedTime and re-broadcasts as AudioCache SAVED.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev572857.app607068.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev572857.app607068.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Stamped when the reply arrives, so any change stamped before this moment
                    // counts as saved by saveCurrentCache.
                    lastSavedTime = System.currentTimeMillis();
                    Intent msg = new Intent();
                    msg.setAction("com.mivorio.dev572857.app607068.AudioCache.broadcast.SAVED");
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra("com.mivorio.dev572857.app607068.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(msg);
                    savingFile = "";
                    // savingFile is cleared just above, so the queued load is started only after
                    // the save slot is free.
                    if (queuedName != null && queuedName.length() > 0) {
                        loadFile(queuedName);
                        queuedName = "";
                    }
                }
            }
            else if("com.mivorio.dev572857.app607068.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save sends AudioCache CANCELLED and leaves lastSavedTime as it was,
                // so the cache still counts as changed.
                String filename = intent.getStringExtra("com.mivorio.dev572857.app607068.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedName != null && queuedName.length() > 0) {
                        loadFile(queuedName);
                        queuedName = "";
                    }
                }
            }

            else if("com.mivorio.dev572857.app607068.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // An error reply sends the generic broadcastError with an empty FILE extra. Like
                // CANCELLED, it leaves lastSavedTime untouched.
                String filename = intent.getStringExtra("com.mivorio.dev572857.app607068.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedName != null && queuedName.length() > 0) {
                        loadFile(queuedName);
                        queuedName = "";
                    }
                }
            }
        }
    }

    /**
     * Skips a null or empty name, a null cache, or a name already being saved. The cache is
     * registered under the name before the service starts, and only the name travels in the
     * intent.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            // The saver intent carries only the name, so the map to save is placed in the static
            // registry first.
            AudioCacheService.putCache(filename, cache);
            saveIntent.putExtra("com.mivorio.dev572857.app607068.extra.FILENAME", filename);
            savingFile = filename;
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Makes filename the current cache. If no cache is registered under that name, a new one is
     * created and registered at once and a load is requested; the LOADED reply later calls this
     * again and finds it. If persistCurrent is set, the entries of the previous current cache are
     * merged into the selected one.
     */
    private void selectCache(String filename, boolean persistCurrent) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            // No map is registered yet: a fresh one is made, the old current entries are copied in
            // when asked, and it is registered at once. A second select of the same name then
            // finds it instead of making another.
            cache = new AudioCacheMap(getCacheSize(), deleteListener);
            if (persistCurrent && currentCache != null) {
                cache.merge(currentCache);
            }
            currentCache = cache;
            currentCache.statusListener = statusListener;
            AudioCacheService.putCache(filename, currentCache);
            // The load is asynchronous; its LOADED reply is checked against currentName, which is
            // assigned below before the reply can be handled.
            loadFile(filename);
        } else {
            // An existing map may have been created elsewhere or had its listeners cleared by
            // onDestroy, so both listeners are attached again before it becomes current.
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            // The identity check keeps a cache from being merged into itself when the name is
            // already current.
            if (persistCurrent && currentCache != null && cache != currentCache) {
                cache.merge(currentCache);
            }
            currentCache = cache;
        }
        // Set on both paths after the map is current; the LOADED and FileDownloader handlers
        // compare incoming names against it.
        currentName = filename;
    }

    /**
     * Replies from AudioCacheLoader. Those carrying MERGE_AND_DELETE come from load and fold
     * another cache file into the current one. The others finish a plain load started by loadFile
     * and are matched against currentName or loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.mivorio.dev572857.app607068.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev572857.app607068.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if(intent.getBooleanExtra("com.mivorio.dev572857.app607068.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded cache into the current one, then delete its file
                        String oldName = filename;
                        // Only runs when a map is registered under the loaded name and that name
                        // is not current; otherwise the reply is dropped.
                        AudioCacheMap cache = null;
                        if(oldName.length() > 0 && !oldName.equals(currentName)) {
                            cache = getCache(oldName);
                            if(cache != null) {
                                if (cache != null) {
                                    cache.deleteListener = deleteListener;
                                    cache.statusListener = statusListener;
                                    if (cache != currentCache && currentCache != null) {
                                        cache.merge(currentCache);
                                    }
                                    // The current entries are merged into the loaded map, and the
                                    // loaded map then replaces currentCache.
                                    currentCache = cache;
                                    // Re-registered under the current name, so later selects and
                                    // saves of currentName find the merged map.
                                    AudioCacheService.putCache(currentName, currentCache);
                                }
                                // The name is resolved inside the app's private files directory,
                                // where the merged file is removed.
                                File file = getFileStreamPath(oldName);

                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // Deletion runs as a task whose result is ignored; the marking
                                    // and registry removal below happen whether or not it
                                    // succeeds.
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {

                                        @Override
                                        public void onResult(boolean success) {

                                        }
                                    });
                                    deleteTask.execute(path);
                                }

                                // Flagging the name makes later load calls for it return early.
                                markNotFound(AudioCacheService.this, oldName);
                                if(oldName.length() > 0 && cachesByName != null) {
                                    cachesByName.remove(oldName);
                                }
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(oldName);
                            }
                        }
                    }
                    else if(filename.equals(currentName)) {

                        // With persistCurrent set, if the map now registered under the name
                        // differs from currentCache, the current entries are merged into it and it
                        // becomes current. If it is already current, nothing is merged.
                        selectCache(filename, true);
                        if (filename.equals(queuedName)) {
                            queuedName = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared last, so loadFile can start this name again.
                        loadingFile = "";
                    }
                }
            }

            else if("com.mivorio.dev572857.app607068.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // A cancel only counts when it names the load in flight; stale replies are
                // ignored.
                filename = intent.getStringExtra("com.mivorio.dev572857.app607068.extra.FILENAME");
                if(filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }

            else if("com.mivorio.dev572857.app607068.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev572857.app607068.extra.FILENAME");
                // A missing file for a merge request is only flagged, so load stops asking for it;
                // no error is broadcast.
                if(intent.getBooleanExtra("com.mivorio.dev572857.app607068.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if(filename != null && filename.equals(loadingFile)) {
                    // Only a plain load that matches loadingFile reports the missing file, as a
                    // generic error.
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if("com.mivorio.dev572857.app607068.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev572857.app607068.extra.FILENAME");
                // Errors for merge requests are ignored entirely; plain load errors are handled
                // like a missing file.
                if (!intent.getBooleanExtra("com.mivorio.dev572857.app607068.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Starts a save of the current cache under currentName only when a change is stamped after the
     * last successful save. It is called when the active-download counter reaches zero and in
     * onDestroy.
     */
    private void saveCurrentCache() {
        if (lastChangeTime > lastSavedTime) {
            startSaver(currentName, currentCache);
        }
    }

    /**
     * Sent by startDownload when the file already exists and overwrite is off, so callers can use
     * the path without a download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {

        Intent msg = new Intent();
        msg.setAction("com.mivorio.dev572857.app607068.AudioCache.broadcast.ALREADY_IN_CACHE");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.mivorio.dev572857.app607068.extra.FROM_URI", fromUri);
        msg.putExtra("com.mivorio.dev572857.app607068.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(msg);
    }

    /**
     * Replies from FileDownloader. Each carries the cache name that was current when startDownload
     * sent it. A reply is applied to currentCache when that name is still current, or when the URI
     * is available in currentCache anyway. DOWNLOADED replies for another name are also forwarded
     * to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.mivorio.dev572857.app607068.extra.AUDIO_CACHE_FILENAME");
            // A null name never counts as current; such replies are applied only when the URI is
            // available in currentCache.
            boolean isCurrentFile = fileName != null && fileName.equals(currentName);
            if("com.mivorio.dev572857.app607068.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev572857.app607068.extra.FROM_URI");
                // The action checks are independent ifs, but one intent has one action, so at most
                // one branch runs.
                if(fromUri != null && fromUri.length() > 0 && (isCurrentFile || currentCache.isAvailable(fromUri))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev572857.app607068.extra.TO_PATH");
                    currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Adding a URI already in the set has no effect, so one started by
                    // startDownload stays a single entry.
                    addPending(fromUri);

                    broadcastDownloading(fromUri, toPath);
                }

            }
            if("com.mivorio.dev572857.app607068.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev572857.app607068.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    // The status and flag update below only happen for downloads this cache owns
                    // or still lists; the forward to the updater further down is decided
                    // separately.
                    if(isCurrentFile || currentCache.isAvailable(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev572857.app607068.extra.TO_PATH");
                        currentCache.setItemFlag(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.mivorio.dev572857.app607068.extra.AUTOPLAY", false)) {
                            // The caller's PendingIntent is fired after a completed download; if
                            // it was cancelled, the exception is ignored and nothing else changes.
                            PendingIntent autoplay = intent.getParcelableExtra("com.mivorio.dev572857.app607068.extra.AUTOPLAY_INTENT");
                            if (autoplay != null) {
                                try {
                                    autoplay.send();
                                } catch (PendingIntent.CanceledException pie) {
                                }
                            }
                        }

                        // Computed before the URI is removed from the set, since isPending would
                        // then be false. For example, with two downloads running the counter goes
                        // 2 to 1 with no save, then 1 to 0, which saves and stops the foreground.
                        boolean activeWork = isCurrentFile || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (activeWork) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs even when the branch above already updated currentCache, so a URI
                    // available in the current cache but started for another cache name updates
                    // both.
                    if (!isCurrentFile) {
                        // The download belongs to another cache file; let the updater record it there
                        String toPath = intent.getStringExtra("com.mivorio.dev572857.app607068.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty() && fromUri != null && !fromUri
                                .isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Context appContext = getApplicationContext();

                            Intent updateListIntent = new Intent(
                                    "com.mivorio.dev572857.app607068.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    appContext, AudioCacheUpdater.class);
                            if (intent != null) {
                                // All downloader extras, including AUTOPLAY and its PendingIntent,
                                // are copied through, so the updater's SAVED reply can fire
                                // autoplay.
                                updateListIntent.putExtras(intent.getExtras());
                            }
                            updateListIntent.putExtra("com.mivorio.dev572857.app607068.extra.AUDIO_CACHE_FILENAME", fileName);
                            updateListIntent.putExtra("com.mivorio.dev572857.app607068.extra.KEY", fromUri);
                            updateListIntent.putExtra("com.mivorio.dev572857.app607068.extra.PATH", toPath);
                            // The updater is started in the foreground; its SAVED, CANCELLED or
                            // ERROR reply is handled by AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateListIntent);
                        }

                    }
                }

            }

            else if("com.mivorio.dev572857.app607068.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev572857.app607068.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(isCurrentFile || currentCache.isAvailable(fromUri)) {
                        long progress = intent.getLongExtra("com.mivorio.dev572857.app607068.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev572857.app607068.extra.TOTAL_BYTES", 0);

                        String toPath = intent.getStringExtra("com.mivorio.dev572857.app607068.extra.TO_PATH");
                        String name = "";
                        if (toPath != null) {
                            // Takes the text after the last forward slash, falling back to a
                            // backslash. For example, "/files/audio/track.mp3" gives "track.mp3";
                            // a path with neither separator is shown whole.
                            int lastSlash = toPath.lastIndexOf('/');
                            if (lastSlash < 0) {
                                lastSlash = toPath.lastIndexOf('\\');
                            }
                            if (lastSlash >= 0) {
                                name = toPath.substring(lastSlash + 1);
                            } else {
                                name = toPath;
                            }
                        }

                        // Byte counts are cast to int for the progress bar, so totals above
                        // 2,147,483,647 bytes wrap. The shared builder keeps this text and
                        // progress until the next update or download resets them.
                        Notification notice = getNotificationBuilder().setContentText(name).setProgress((int) total, (int) progress, false).build();
                        // Posting under the foreground notification's id updates that notification
                        // in place instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notice);
                    }
                }
            }
            // Cancellation marks the item CANCELLED and releases the download's hold on the
            // foreground exactly as completion does, but sends no DOWNLOADED broadcast.
            if("com.mivorio.dev572857.app607068.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev572857.app607068.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(isCurrentFile || currentCache.isAvailable(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        // Read before removal, for the same reason as in the DOWNLOADED branch.
                        boolean activeWork = isCurrentFile || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (activeWork) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            else if("com.mivorio.dev572857.app607068.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev572857.app607068.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(isCurrentFile || currentCache.isAvailable(fromUri)) {
                        // Failure marks the item ERROR and then reports it; the counter handling
                        // below matches completion.
                        currentCache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String message = intent.getStringExtra("com.mivorio.dev572857.app607068.extra.ERROR_MESSAGE");
                        // With a message, the ERROR broadcast names the URI. Without one,
                        // broadcastError sends an empty FILE, so receivers cannot tell which item
                        // failed.
                        if(message != null && message.length() > 0) {
                            Intent msg = new Intent();
                            msg.setAction("com.mivorio.dev572857.app607068.AudioCache.broadcast.ERROR");
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            msg.putExtra("com.mivorio.dev572857.app607068.extra.ERROR_MESSAGE", message);
                            msg.putExtra("com.mivorio.dev572857.app607068.extra.FILE", fromUri);
                            localBroadcastManager.sendBroadcast(msg);
                        }
                        else {
                            broadcastError();
                        }
                        boolean activeWork = isCurrentFile || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (activeWork) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Replies from AudioCacheUpdater for downloads recorded in another cache file. Only keys still
     * pending here release a hold on the foreground. SAVED is broadcast as DOWNLOADED either way.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev572857.app607068.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev572857.app607068.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev572857.app607068.extra.PATH");
                    // Autoplay is fired from the extras the downloader receiver copied onto the
                    // updater intent.
                    if (intent.getBooleanExtra("com.mivorio.dev572857.app607068.extra.AUTOPLAY", false)) {
                        PendingIntent autoplay = intent.getParcelableExtra("com.mivorio.dev572857.app607068.extra.AUTOPLAY_INTENT");
                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException pie) {
                            }
                        }
                    }

                    // A pending key means this instance counted the download as active, so
                    // finishing it lowers activeDownloads and may save and leave the foreground.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                    else {
                        // A key not pending here is still reported, so listeners learn the file
                        // exists even though no count is released.
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if("com.mivorio.dev572857.app607068.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled updates are not broadcast; they only release the pending entry and its
                // foreground hold.
                String key = intent.getStringExtra("com.mivorio.dev572857.app607068.extra.KEY");
                if(key != null && key.length() > 0) {
                    if(isPending(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }


            else if("com.mivorio.dev572857.app607068.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Errors are handled like cancellation: no broadcast, only the pending entry and
                // count are released.
                String key = intent.getStringExtra("com.mivorio.dev572857.app607068.extra.KEY");
                if(key != null && key.length() > 0) {
                    if(isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }


    /**
     * Fields get their values from initializers and onCreate; the constructor itself sets nothing.
     */
    public AudioCacheService() {
    }

    /**
     * Built once and reused, so setContentText and setProgress calls persist between
     * notifications. It uses the "audio_cache" channel that onCreate creates on Android O and
     * later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }


    /**
     * Always saves currentCache, even under a name other than currentName, as SAVE_CACHE with an
     * explicit FILENAME does.
     */
    private void saveFile(String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * The set is created on demand. Adding an existing key leaves it unchanged.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Starts a plain load unless the name is null, empty, or already loading. The reply arrives at
     * AudioCacheLoaderReceiver, which applies it only while the name is still currentName.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            loadingFile = filename;
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.mivorio.dev572857.app607068.extra.FILENAME", filename);
            // Started as an ordinary service; the saver and updater use startForegroundService
            // instead.
            startService(loadIntent);
            if (filename.equals(queuedName)) {
                queuedName = "";
            }
        }
    }

    /**
     * These setters forward to the current map and do nothing while it is null.
     */
    public final void setItemPriority(String key, int priority) {
        if(currentCache != null) {
            currentCache.setItemPriority(key, priority);
        }
    }

    public final void setItemState(String key, int isAvailable, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setItemState(key, isAvailable, status);
        }
    }

    public final void setStatus(String key, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    /**
     * Sent after a plain load is applied and after a merge load, which passes the merged-away
     * name.
     */
    final void broadcastLoaded(String filename) {

        Intent msg = new Intent();
        msg.setAction("com.mivorio.dev572857.app607068.AudioCache.broadcast.LOADED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.mivorio.dev572857.app607068.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(msg);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {

        Intent msg = new Intent();
        msg.setAction("com.mivorio.dev572857.app607068.AudioCache.broadcast.DOWNLOADED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.mivorio.dev572857.app607068.extra.FROM_URI", fromUri);
        msg.putExtra("com.mivorio.dev572857.app607068.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(msg);
    }

    public final void setItemFlag(String fromUri, boolean flagValue) {
        if (currentCache != null) {
            currentCache.setItemFlag(fromUri, flagValue);
        }
    }

    /**
     * Returns true if the URI is already pending, already cached on disk with overwrite off, or
     * queued now. It returns false for a null or empty URI, a null current cache, or no network.
     * Each queued download adds one foreground hold that a later reply must release.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // An in-flight URI is not started twice and does not add another foreground hold.
        if (isPending(fromUri)) {
            return true;
        }
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // A cache entry whose file no longer exists falls through to a fresh download.
            if (!overwrite && currentCache.hasCachedFile(fromUri)) {
                String toPath = currentCache.getFilePath(fromUri);
                if (new File(toPath).exists()) {
                    currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            if (NetworkState.isAvailable()) {
                // Shown once a download is queued, so the service is in the foreground while it
                // runs; each call increments activeDownloads.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                currentCache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                // The cache directory is created first, so the downloader can write to the
                // generated path.
                File cacheDir = new File(currentCache.getDirectory());
                cacheDir.mkdirs();
                // The path is stored on the item before the intent is built, and the intent reads
                // it back through getFilePath.
                String toPath = currentCache.createFilePath(fromUri);
                currentCache.setFilePath(fromUri, toPath);

                Intent dlIntent = new Intent(this, FileDownloader.class);
                dlIntent.putExtra("com.mivorio.dev572857.app607068.extra.FROM_URI", fromUri);
                dlIntent.putExtra("com.mivorio.dev572857.app607068.extra.TO_PATH", currentCache.getFilePath(fromUri));
                dlIntent.putExtra("com.mivorio.dev572857.app607068.extra.ACCEPT_HEADER",
                        "audio/*");
                dlIntent.putExtra("com.mivorio.dev572857.app607068.extra.AUTOPLAY", autoplay);
                dlIntent.putExtra("com.mivorio.dev572857.app607068.extra.AUDIO_CACHE_FILENAME", currentName);
                dlIntent.putExtra("com.mivorio.dev572857.app607068.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    dlIntent.putExtra("com.mivorio.dev572857.app607068.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                dlIntent.putExtra("com.mivorio.dev572857.app607068.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                dlIntent.putStringArrayListExtra("com.mivorio.dev572857.app607068.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                // The URI is marked pending after the service start, so replies can match it
                // against the set.
                startService(dlIntent);
                addPending(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an empty string once onDestroy has cleared the current cache.
     */
    public final String getCurrentDirectory() {
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    final void broadcastDeleted(String fromUri, String toPath) {

        Intent msg = new Intent();
        msg.setAction("com.mivorio.dev572857.app607068.AudioCache.broadcast.DELETED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.mivorio.dev572857.app607068.extra.FROM_URI", fromUri);
        msg.putExtra("com.mivorio.dev572857.app607068.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(msg);
    }

    /**
     * Used where no item can be named; the FILE extra is an empty string, not absent.
     */
    final void broadcastError() {

        Intent msg = new Intent();
        msg.setAction("com.mivorio.dev572857.app607068.AudioCache.broadcast.ERROR");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.mivorio.dev572857.app607068.extra.FILE", "");
        localBroadcastManager.sendBroadcast(msg);
    }

    final void broadcastErrorMessage(String fileName, String message) {

        Intent msg = new Intent();
        msg.setAction("com.mivorio.dev572857.app607068.AudioCache.broadcast.ERROR");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.mivorio.dev572857.app607068.extra.ERROR_MESSAGE", message);
        msg.putExtra("com.mivorio.dev572857.app607068.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(msg);
    }

    final void broadcastCancelled(String filename) {
        Intent msg = new Intent();
        msg.setAction("com.mivorio.dev572857.app607068.AudioCache.broadcast.CANCELLED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.mivorio.dev572857.app607068.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(msg);
    }

    void broadcastDownloading(String fromUri, String toPath) {

        Intent msg = new Intent();
        msg.setAction("com.mivorio.dev572857.app607068.AudioCache.broadcast.DOWNLOADING");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.mivorio.dev572857.app607068.extra.FROM_URI", fromUri);
        msg.putExtra("com.mivorio.dev572857.app607068.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(msg);
    }

    /**
     * Requests a merge load of another cache file into the current one. It skips empty names,
     * names flagged not found, and the current name. loadingFile is not set, so the loader
     * receiver tells these replies apart by their MERGE_AND_DELETE extra.
     */
    public final void load(String filename) {
        if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(currentName)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.mivorio.dev572857.app607068.extra.FILENAME", filename);
            loadIntent.putExtra("com.mivorio.dev572857.app607068.extra.MERGE_AND_DELETE", true);
            startService(loadIntent);
        }
    }

    /**
     * Switching to another name first saves the current cache under its old name. An empty name is
     * ignored and the current name is a no-op. With no current map, the target is selected without
     * merging or saving.
     */
    public final void select(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentName)) {
                    return;
                }
                else if (currentName == null || currentName.length() <= 0) {
                    // With no name chosen yet, the current entries are carried into the first
                    // selected cache rather than saved under an empty name.
                    selectCache(filename, true);
                    return;
                }
                // The outgoing cache is registered and saved before selectCache replaces
                // currentCache and currentName.
                persistCurrent();
            }
            selectCache(filename, false);
        }
    }

    /**
     * Registering first lets the save find the map by name after currentCache moves on.
     */
    private void persistCurrent() {
        putCache(currentName, currentCache);
        saveFile(currentName);
    }

    /**
     * False for a null URI or when nothing is pending.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Never overwrites an existing file and never autoplays.
     */
    public final boolean download(String uri) {
        return startDownload(uri, false, false, null);
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled. The downloader's CANCELLED reply then
     * updates status and releases the foreground hold.
     */
    public final void cancelDownload(String uri) {
        if (currentCache == null || uri == null || uri.length() <= 0) {
            return;
        }
        CacheItem.CacheState status = currentCache.getStatus(uri);
        // Items in any other state are left alone, so cancelling a finished download does nothing.
        if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
            Intent downloaderIntent = new Intent("com.mivorio.dev572857.app607068.FileDownloader.action.CANCEL",
                    null, getApplicationContext(), FileDownloader.class);
            downloaderIntent.putExtra("com.mivorio.dev572857.app607068.extra.FROM_URI", uri);
            downloaderIntent.putExtra("com.mivorio.dev572857.app607068.extra.TIMESTAMP", System.currentTimeMillis());
            downloaderIntent.putExtra("com.mivorio.dev572857.app607068.extra.AUDIO_CACHE_FILENAME", currentName);
            startService(downloaderIntent);
        }
    }

    /**
     * Returns false for a null or empty URI, no current cache, no network, or an item without a
     * cached file. Otherwise it returns true immediately; the file delete, if any, finishes
     * asynchronously.
     */
    public final boolean delete(final String fromUri) {
        if (currentCache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // Deletion is gated on the network state, like starting a download.
        if (NetworkState.isAvailable()) {
            if (currentCache.hasCachedFile(fromUri)) {
                final String filePath = currentCache.getFilePath(fromUri);
                if (filePath != null && filePath
                        .length() > 0) {
                    File file = new File(filePath);
                    // An existing file is removed by a background task. Only on success is the
                    // item unflagged and set READY; a failure leaves it and broadcasts an error
                    // message.
                    if (file.exists()) {
                        FileDeleteTask fdTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    currentCache.setItemFlag(fromUri, false);
                                    currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                                    broadcastDeleted(fromUri, filePath);
                                } else {
                                    broadcastErrorMessage(fromUri,
                                            getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        });
                        fdTask.execute(filePath);
                    } else {
                        // A file that is already gone is treated as deleted at once, but without a
                        // DELETED broadcast.
                        currentCache.setItemFlag(fromUri, false);
                        currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                    }
                }
                // True is also returned when the stored path is null or empty, even though nothing
                // changed.
                return true;
            }
        }
        return false;
    }

    /**
     * With no current cache, these readers return an empty item, false, or an empty string.
     */
    public final CacheItem getItem(String key) {
        return currentCache != null ? currentCache.getItem(key) : CacheItem.empty();
    }

    public final boolean isAvailable(String key) {
        return currentCache != null ? currentCache.isAvailable(key) : false;
    }

    public final boolean hasCachedFile(String key) {
        return currentCache != null ? currentCache.hasCachedFile(key) : false;
    }

    public final String getFilePath(String key) {
        return currentCache != null ? currentCache.getFilePath(key) : "";
    }

    public final String getFileName(String key) {
        return currentCache != null ? currentCache.getFileName(key) : "";
    }

    /**
     * Each bind hands out a new binder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true asks the system to call onRebind for later binds instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Sets up everything other methods rely on: the broadcast manager, network tracking, the
     * notification channel, a usable current cache with the status listener, and the four reply
     * receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first; the receivers below register with it and the status listener sends
        // through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Initialized here because startDownload and delete consult NetworkState.
        NetworkState.init(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O on, notifications need a channel; the low-importance "audio_cache"
        // channel matches the id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel noticeChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            noticeChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
            noticeChannel.setShowBadge(false);
            noticeChannel.enableLights(false);
            noticeChannel.enableVibration(false);
            notificationManager.createNotificationChannel(noticeChannel);
        }
        // Replaces a missing map or the shared EMPTY sentinel with a fresh map before the listener
        // is attached.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getCacheSize(), deleteListener);
        }
        // statusListener is initialized after currentCache, so it is attached here rather than in
        // the field initializer.
        currentCache.statusListener = statusListener;

        // Each receiver is registered only if not already present, so repeated setup cannot
        // register it twice.
        if(downloaderReceiver == null) {
            IntentFilter dlFilter = new IntentFilter("com.mivorio.dev572857.app607068.FileDownloader.broadcast.DOWNLOADED");
            dlFilter.addAction("com.mivorio.dev572857.app607068.FileDownloader.broadcast.DOWNLOADING");
            dlFilter.addAction("com.mivorio.dev572857.app607068.FileDownloader.broadcast.PROGRESS");
            dlFilter.addAction("com.mivorio.dev572857.app607068.FileDownloader.broadcast.CANCELLED");
            dlFilter.addAction("com.mivorio.dev572857.app607068.FileDownloader.broadcast.ERROR");
            dlFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, dlFilter);
            }
        }

        if(saverReceiver == null) {

            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev572857.app607068.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev572857.app607068.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev572857.app607068.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Save and load slots start empty once their receivers are listening.
                savingFile = "";
            }
        }

        if(loaderReceiver == null) {

            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev572857.app607068.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev572857.app607068.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev572857.app607068.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev572857.app607068.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {

            IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev572857.app607068.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.dev572857.app607068.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev572857.app607068.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first so no reply arrives mid-teardown. The current cache is then
     * saved if it changed, detached from this instance's listeners and dropped.
     */
    @Override
    public void onDestroy() {
        // Each receiver field is nulled so a later onCreate would register it again.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs after unregistering, so no SAVED reply updates this instance. The map itself stays
        // reachable through the static registry.
        saveCurrentCache();

        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        // With currentCache null, the public delegates return defaults and the downloader
        // receivers are no longer registered to use it.
        currentCache = null;

        super.onDestroy();
    }

    /**
     * Nothing beyond the platform behaviour is done on low memory.
     */
    @Override
    public void onLowMemory() {

        super.onLowMemory();
    }

    /**
     * Removing the app task leaves the service and its cache untouched here.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches start commands by action. START and SET_ITEM do nothing. SAVE_CACHE and
     * LOAD_CACHE fall back to currentName when FILENAME is missing or empty.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // A START request only brings the service up, running onCreate if it was not already
        // running.
        if (action.equals("com.mivorio.dev572857.app607068.AudioCache.action.START")) {

        }
        else if(action.equals("com.mivorio.dev572857.app607068.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev572857.app607068.extra.FILENAME");
            // An explicit FILENAME saves the current cache under that name instead of currentName.
            if((filename == null || filename.length() == 0) && currentName != null && currentName.length() > 0) {
                filename = currentName;
            }

            // With ONLY_IF_CHANGED set, the save starts only when a change is stamped after the
            // last successful save.
            if(!intent.getBooleanExtra("com.mivorio.dev572857.app607068.extra.ONLY_IF_CHANGED", false) || lastChangeTime > lastSavedTime) {
                saveFile(filename);
            }
        }
        else if(action.equals("com.mivorio.dev572857.app607068.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev572857.app607068.extra.FILENAME");
            if((filename == null || filename.length() == 0) && currentName != null && currentName.length() > 0) {
                filename = currentName;
            }
            // loadFile ignores the request when both the extra and currentName are empty.
            loadFile(filename);
        }
        else if(action.equals("com.mivorio.dev572857.app607068.AudioCache.action.SET_ITEM")) {

        }
        else if (action.equals("com.mivorio.dev572857.app607068.AudioCache.action.DOWNLOAD")) {
            // Same path as the bound download methods, with OVERWRITE, AUTOPLAY and its
            // PendingIntent taken from the extras.
            startDownload(intent.getStringExtra("com.mivorio.dev572857.app607068.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev572857.app607068.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev572857.app607068.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.mivorio.dev572857.app607068.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.mivorio.dev572857.app607068.AudioCache.action.DELETE")) {
            delete(intent.getStringExtra("com.mivorio.dev572857.app607068.extra.FROM_URI"));
        }

        // If the process is killed, the system does not restart the service unless start intents
        // are still pending.
        return START_NOT_STICKY;
    }
}
