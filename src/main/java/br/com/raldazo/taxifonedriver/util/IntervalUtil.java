package br.com.raldazo.taxifonedriver.util;

import java.util.Locale;

/**
 * Formats time intervals.
 */
public class IntervalUtil {

    /**
     * Formats a duration in milliseconds as "HH:mm:ss" (hours may pass 24, e.g. "26:05:09").
     * Negative values count as zero.
     */
    public static String formatMillis(long millis) {
        long totalSeconds = Math.max(0, millis) / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
    }
}
