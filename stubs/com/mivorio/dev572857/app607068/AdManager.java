package com.mivorio.dev572857.app607068;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which this build does not have: it loads no ads and leaves the
 * ad container empty.
 */
final class AdManager {

    private AdManager() {
    }

    /** Would load a banner into the container, which may be null. */
    static void loadBanner(Activity activity, LinearLayout container) {
    }

    /** Would refresh the ads when a screen comes back. */
    static void refresh() {
    }
}
