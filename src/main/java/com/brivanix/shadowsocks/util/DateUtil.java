/*
 * Formats a millisecond timestamp as a date in the default time zone; each call makes a new
 * formatter because SimpleDateFormat is not thread-safe.
 */
package com.brivanix.shadowsocks.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /**
     * The calendar date, e.g. "2026-12-16".
     */
    public static String formatDate(long time) {
        // Locale.US keeps the digits ASCII whatever the device language.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(time));
    }
}
