package com.mivorio.dev572857.app607068;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under extra FILENAME (AudioCacheService.getCache) to that file and
 * answers SAVED, or ERROR when no cache is registered or the write fails.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Started through startForegroundService, so from O on it must go to the foreground at once. */
    static void goForeground(Service service, int id) {
        // Below O a started service needs no notification, so nothing is done.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Done in onCreate, before any intent is handled, so the foreground call comes as soon as
        // the service starts.
        goForeground(this, R.id.audio_cache_saver_notification);
    }

    @Override
    protected void onHandleIntent(Intent aIntent) {
        final String filename = aIntent.getStringExtra("com.mivorio.dev572857.app607068.extra.FILENAME");
        // An unregistered name answers ERROR without touching the file.
        final AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Intent reply = new Intent("com.mivorio.dev572857.app607068.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is echoed, unlike the loader and updater, which copy every request extra.
        reply.putExtra("com.mivorio.dev572857.app607068.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
