package com.mivorio.dev572857.app607068;

import java.util.Locale;

/** Formats a track position. */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /** "m:ss", or "h:mm:ss" from one hour up; a negative time counts as 0. */
    static String format(int millis) {
        // The position is truncated to whole seconds, e.g. 3,725,000 ms is 3725 s, formatted
        // "1:02:05".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
