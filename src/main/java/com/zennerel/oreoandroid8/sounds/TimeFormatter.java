/*
 * Turns playback positions into short minute and second labels.
 */
package com.zennerel.oreoandroid8.sounds;

import java.util.Locale;

final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Formats milliseconds as "m:ss", e.g. 75000 gives "1:15"; 0 and negative values give "0:00".
     */
    static String format(int milliseconds) {
        int seconds = Math.max(milliseconds, 0) / 1000;
        // Minutes are not wrapped into hours, e.g. 3725000 gives "62:05"; Locale.US keeps ASCII
        // digits.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
