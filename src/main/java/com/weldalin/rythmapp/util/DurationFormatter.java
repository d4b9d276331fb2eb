/*
 * Formats milliseconds as minutes, unpadded seconds and truncated tenths: 125300 gives 2:5.3.
 */
package com.weldalin.rythmapp.util;

public class DurationFormatter {
    /**
     * convert duration(ms) to m:s.t (100ms precision)
     */
    public static String formatDuration(long ms) {
        return String.valueOf(ms / 60000)
                + ":"
                + (ms % 60000 / 1000)
                + "."
                + ((ms % 1000) / 100);
    }
}
