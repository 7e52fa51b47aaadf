package com.mivorio.dev572857.app607068;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's connectivity, read from the system's ConnectivityManager. Until init has been
 * called every answer is true.
 */
public final class NetworkState {

    /**
     * Null until init. While it is null, isAvailable and isCacheAllowed both answer true without
     * querying the system.
     */
    private static ConnectivityManager connectivity;

    private NetworkState() {
    }

    public static void init(Context context) {
        // Only the application context is kept, because this static field outlives any screen that
        // calls init.
        connectivity = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** A network is connected. */
    public static boolean isAvailable() {
        if (connectivity == null) {
            return true;
        }
        final NetworkInfo info = connectivity.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** An unmetered (Wi-Fi) network is connected, so a cached file may be kept. */
    public static boolean isCacheAllowed() {
        // The null check is needed: with no manager isAvailable has already answered true, and the
        // metered query would throw.
        return isAvailable() && (connectivity == null || !connectivity.isActiveNetworkMetered());
    }

    /** Queued downloads may start: any network is connected. */
    public static boolean isDownloadAllowed() {
        return isAvailable();
    }
}
