package com.mivorio.dev572857.app607068;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Reads the cache file named by extra FILENAME, registers it with AudioCacheService.putCache and
 * answers LOADED, FILE_NOT_FOUND or ERROR. The request's extras (FILENAME, MERGE_AND_DELETE) are
 * echoed in the reply.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent aIntent) {
        // The same name is the private file read and the key the map is registered under.
        final String filename = aIntent.getStringExtra("com.mivorio.dev572857.app607068.extra.FILENAME");
        String result = "FILE_NOT_FOUND";
        // A missing file answers FILE_NOT_FOUND and registers nothing.
        if (getFileStreamPath(filename).exists()) {
            try {
                // The loaded map has no delete listener and takes the service's current cache size
                // as capacity.
                AudioCacheService.putCache(filename, AudioCacheMap.load(this, filename, AudioCacheService.getCacheSize()));
                result = "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        final Intent reply = new Intent("com.mivorio.dev572857.app607068.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so receivers can match the reply to their request.
        reply.putExtras(aIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
