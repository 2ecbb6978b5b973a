/*
 * Formats a millisecond count as minutes and zero-padded seconds.
 */
package com.velvinix.mp3bad.newmusic;

import java.util.Locale;

/** Playing times as the control bar shows them. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as m:ss, e.g. 75000 as "1:15". */
    public static String format(int millis) {
        // Integer division drops partial seconds, so 65999 gives "1:05"; minutes never roll into
        // hours, so 3600000 gives "60:00".
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
