package com.mivorio.dev572857.app607068;

/** Told of every state change of a cache entry. */
public interface StatusCallback {
    /**
     * key names the cache entry whose state changed.
     */
    void onStatusChanged(String key, CacheItem.CacheState status);
}
