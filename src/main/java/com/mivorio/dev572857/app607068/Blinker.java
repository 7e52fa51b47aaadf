package com.mivorio.dev572857.app607068;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick every half second on the main thread until stopped. */
final class Blinker {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop;

    Blinker(final Runnable tick) {
        loop = new Runnable() {
            @Override
            public void run() {
                tick.run();
                // Rescheduled after each tick, so the ticks are spaced 500 ms apart after each
                // run.
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    /** Starts blinking; a blink already running starts over. */
    void start() {
        // Remove first so a second start never runs two loops; the first tick runs at once.
        handler.removeCallbacks(loop);
        handler.post(loop);
    }

    void stop() {
        handler.removeCallbacks(loop);
    }
}
