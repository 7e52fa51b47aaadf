package com.mivorio.dev572857.app607068;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One cache file's table of URI to CacheItem. Every method is synchronized, because the screens'
 * sync tasks and the cache IntentServices use it from their own threads. Past its capacity the
 * least recently used unpinned entries are dropped and their files deleted.
 */
public class AudioCacheMap {

    /**
     * Called for each evicted entry that named a file; success is true when the file was already
     * gone or was deleted.
     */
    public interface DeleteListener {
        void onDelete(String fileUri, String filePath, boolean success);
    }

    /** A placeholder that holds nothing. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** "ACM1": the first int of a cache file, followed by the format version 1. */
    private static final int MAGIC = 0x41434D31;

    /**
     * Null for maps made by load.
     */
    DeleteListener deleteListener;
    StatusCallback statusListener;
    private final int capacity;
    /** The folder of the downloaded files; null until a loaded file names one. */
    private String directory;
    /**
     * Access order: get and put move an entry to the end, so iteration starts at the least
     * recently used; containsKey does not reorder.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int aCapacity, DeleteListener aDeleteListener) {
        capacity = aCapacity;
        deleteListener = aDeleteListener;
    }

    /** Without a stored folder: "audio_cache" under java.io.tmpdir, which Android sets to the app's cache dir. */
    public synchronized String getDirectory() {
        return directory != null ? directory : new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    public synchronized boolean isAvailable(String key) {
        return items.containsKey(key);
    }

    /** A copy of the entry, so later changes are not seen through it; an empty item if none. */
    public synchronized CacheItem getItem(String key) {
        // This get counts as a use and moves the entry to the most recent end.
        final CacheItem item = items.get(key);
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** The entry is pinned and names a file. */
    public synchronized boolean hasCachedFile(String key) {
        final CacheItem item = items.get(key);
        return item != null && item.pinned && item.fileName.length() > 0;
    }

    /** The file of the entry for a URI; any other argument is taken to be a path already. */
    public synchronized String getFilePath(String keyOrPath) {
        final CacheItem item = items.get(keyOrPath);
        return item != null ? item.fileName : keyOrPath;
    }

    public synchronized String getFileName(String key) {
        final String path = getFilePath(key);
        // A null path gives an empty name.
        return path != null ? new File(path).getName() : "";
    }

    /** A path under getDirectory() that does not exist yet, named after the URI. */
    public synchronized String createFilePath(String uri) {
        // Example: with <hex hash>_song.mp3 taken, the next tries are 1_<hex hash>_song.mp3, then
        // 2_<hex hash>_song.mp3.
        final String name = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists(); ++i) {
            file = new File(getDirectory(), i + "_" + name);
        }
        return file.getPath();
    }

    public synchronized void setFilePath(String key, String path) {
        entry(key).fileName = path;
    }

    public synchronized void setItemFlag(String key, boolean flag) {
        entry(key).pinned = flag;
    }

    public synchronized void setItemPriority(String key, int priority) {
        entry(key).priority = priority;
    }

    public synchronized void setStatus(String key, CacheItem.CacheState status) {
        entry(key).state = status;
        // The listener runs while this map's lock is held.
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setItemState(String key, int isAvailable, CacheItem.CacheState status) {
        // Any nonzero value pins the entry.
        entry(key).pinned = isAvailable != 0;
        setStatus(key, status);
    }

    /** Copies every entry of other into this map; other's entries win. */
    public void merge(AudioCacheMap other) {
        final Map<String, CacheItem> entries;
        // Only one map's lock is held at a time, so two maps merging into each other cannot
        // deadlock.
        synchronized (other) {
            entries = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : entries.entrySet()) {
                // A new CacheItem per entry, so the two maps share no item objects.
                items.put(e.getKey(), new CacheItem(e.getValue()));
            }
            evict();
        }
    }

    /**
     * The added entry is the most recent, so evict drops it only when every older entry is pinned
     * or, with capacity 0, at once.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            evict();
        }
        return item;
    }

    private void evict() {
        final Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        // Pinned entries are skipped; if all remaining ones are pinned, the map stays over
        // capacity.
        while (items.size() > capacity && it.hasNext()) {
            final Map.Entry<String, CacheItem> e = it.next();
            final String path = e.getValue().fileName;
            if (!e.getValue().pinned) {
                it.remove();
                // Without a delete listener the file is left on disk, because the delete only runs
                // as the listener's argument.
                if (path.length() > 0 && deleteListener != null) {
                    deleteListener.onDelete(e.getKey(), path, !new File(path).exists() || new File(path).delete());
                }
            }
        }
    }

    /**
     * Writes the map to the app's private file name, through name + ".tmp" and a rename, as ints
     * MAGIC and 1, UTF directory, int count, then per entry UTF key, UTF fileName, boolean
     * pinned, int priority, UTF state name.
     */
    public synchronized void save(Context context, String name) throws IOException {
        final File tmp = context.getFileStreamPath(name + ".tmp");
        // The old file stays whole until the rename, so a failed write never leaves a half file
        // under name.
        final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
        try {
            out.writeInt(MAGIC);
            out.writeInt(1);
            // writeUTF throws for strings over 65535 encoded bytes, so very long keys or paths
            // fail the save.
            out.writeUTF(getDirectory());
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                out.writeUTF(e.getKey());
                out.writeUTF(e.getValue().fileName);
                out.writeBoolean(e.getValue().pinned);
                out.writeInt(e.getValue().priority);
                out.writeUTF(e.getValue().state.name());
            }
        } finally {
            out.close();
        }
        // Runs only after the stream is closed, so the renamed file is complete.
        if (!tmp.renameTo(context.getFileStreamPath(name))) {
            throw new IOException("Cannot rename " + tmp);
        }
    }

    /**
     * Reads a file written by save. An unknown state becomes NONE, and DOWNLOADING becomes QUEUED
     * because that download was cut off.
     */
    public static AudioCacheMap load(Context context, String name, int capacity) throws IOException {
        final DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(context.getFileStreamPath(name))));
        try {
            // Both the magic and version 1 must match; any other version is refused.
            if (in.readInt() != MAGIC || in.readInt() != 1) {
                throw new IOException("Not a cache file: " + name);
            }
            final AudioCacheMap map = new AudioCacheMap(capacity, null);
            map.directory = in.readUTF();
            // A zero or negative count gives an empty map.
            for (int count = in.readInt(); count > 0; --count) {
                final String key = in.readUTF();
                final CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.pinned = in.readBoolean();
                item.priority = in.readInt();
                final String state = in.readUTF();
                for (CacheItem.CacheState s : CacheItem.CacheState.values()) {
                    if (s.name().equals(state)) {
                        // A file saved mid-download comes back QUEUED.
                        item.state = s == CacheItem.CacheState.DOWNLOADING ? CacheItem.CacheState.QUEUED : s;
                    }
                }
                // Put directly, skipping evict, so a loaded map may exceed its capacity until the
                // next added entry or merge; file order keeps the saved use order, and a repeated
                // key keeps its last entry.
                map.items.put(key, item);
            }
            return map;
        } finally {
            in.close();
        }
    }
}
