package com.mivorio.dev572857.app607068;

/** The cache record of one track: its state, whether its file is kept, and where that file is. */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * A fresh record: NONE, unpinned, no file.
     */
    public CacheState state = CacheState.NONE;
    /** The downloaded file is kept. */
    public boolean pinned;
    /** Path of the cached file, "" if none. */
    public String fileName = "";
    public int priority;

    public CacheItem() {
    }

    /**
     * Copies all four fields; the file name string is shared.
     */
    public CacheItem(CacheItem other) {
        state = other.state;
        pinned = other.pinned;
        fileName = other.fileName;
        priority = other.priority;
    }

    /** A NONE, unpinned item with no file. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
