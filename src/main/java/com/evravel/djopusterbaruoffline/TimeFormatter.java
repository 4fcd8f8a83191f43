/*
 * Turns milliseconds into "m:ss" text for display; it keeps no state.
 */
package com.evravel.djopusterbaruoffline;

import java.util.Locale;

/**
 * Formats a playback position given in milliseconds as minutes and seconds, "m:ss".
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** 0 gives "0:00", 61000 gives "1:01"; minutes are not wrapped into hours. */
    public static String format(int millis) {
        // Negative input clamps to 0, and integer division truncates, so 1999 gives "0:01".
        // Locale.US keeps the digits ASCII on any device locale.
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
