package com.fenvenix.lbrfcse.app035;

import java.util.Locale;

/**
 * Formats a play position for the time label.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", for example 83000 as "1:23" and 3723000 as "62:03".
     */
    public static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
