package com.mivorio.dev572857.app607068;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents: seeded from the clock so they differ across restarts. */
public final class IdGenerator {

    /**
     * Seconds since the epoch, cut to 30 bits, so many increments fit before the sign bit is
     * reached.
     */
    private static final AtomicInteger NEXT = new AtomicInteger((int) (System.currentTimeMillis() / 1000) & 0x3fffffff);

    private IdGenerator() {
    }

    public static int next() {
        // The mask keeps every code non-negative, even after the counter wraps past
        // Integer.MAX_VALUE.
        return NEXT.incrementAndGet() & Integer.MAX_VALUE;
    }
}
