package br.com.raldazo.taxifonedriver.util;

import java.util.Date;

/**
 * Date helpers.
 */
public class DateUtil {

    /**
     * Seconds since 1970-01-01 UTC (the Unix time). Null gives null.
     */
    public static Long toUnixTimestamp(Date date) {
        return date == null ? null : date.getTime() / 1000;
    }

    /**
     * Formats a duration carried in a Date's milliseconds (not a time of day) as "HH:mm:ss".
     */
    public static String formatDuration(Date duration) {
        return IntervalUtil.formatMillis(duration == null ? 0 : duration.getTime());
    }
}
