/*
 * Formats millisecond timestamps as a clock time, or as month-day with clock time, in the default
 * locale and time zone; each call makes its own formatter because SimpleDateFormat is not
 * thread-safe.
 */
package com.brivanix.shadowsocks.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeFormatter {

    /**
     * The clock time, e.g. "06:42".
     */
    public static String formatTime(long time) {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(time));
    }

    /**
     * The date and clock time of a refresh, e.g. "12-16 08:05".
     */
    public static String formatRefreshTime(long time) {
        return new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(new Date(time));
    }
}
