/*
 * Records a finished download in a named cache file from a foreground IntentService. It prefers
 * the live map that AudioCacheService has registered under that name, else loads the file, else
 * starts an empty map. It then marks the uri's entry pinned and DOWNLOADED, writes the file, and
 * broadcasts SAVED or ERROR locally with the request's extras.
 */
package com.mivorio.dev572857.app607068;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (extras KEY = uri, PATH) as pinned and DOWNLOADED
 * in the cache file AUDIO_CACHE_FILENAME, which is not the service's current one, and answers
 * SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.goForeground(this, R.id.audio_cache_updater_notification);
    }

    @Override
    protected void onHandleIntent(Intent aIntent) {
        final String filename = aIntent.getStringExtra("com.mivorio.dev572857.app607068.extra.AUDIO_CACHE_FILENAME");
        final String key = aIntent.getStringExtra("com.mivorio.dev572857.app607068.extra.KEY");
        String result = "ERROR";
        try {
            // With a registered map, AudioCacheSaver's next save of that map keeps this entry
            // instead of writing over it.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = getFileStreamPath(filename).exists()
                        ? AudioCacheMap.load(this, filename, AudioCacheService.getCacheSize())
                        : new AudioCacheMap(AudioCacheService.getCacheSize(), null);
            }
            // Creating the entry can evict least recently used unpinned entries once the map is
            // over capacity.
            cache.setFilePath(key, aIntent.getStringExtra("com.mivorio.dev572857.app607068.extra.PATH"));
            // Pinned entries are skipped by AudioCacheMap's eviction, and hasCachedFile needs the
            // pin.
            cache.setItemFlag(key, true);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            cache.save(this, filename);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        final Intent reply = new Intent("com.mivorio.dev572857.app607068.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(aIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
