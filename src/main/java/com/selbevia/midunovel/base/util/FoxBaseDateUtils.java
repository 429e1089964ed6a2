/*
 * Formats the current time with a fixed pattern: DatePattern holds the pattern text and getNowDate
 * applies it.
 */
package com.selbevia.midunovel.base.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class FoxBaseDateUtils {

    public enum DatePattern {
        ONLY_DAY("yyyy-MM-dd");

        private final String pattern;

        DatePattern(String pattern) {
            this.pattern = pattern;
        }
    }

    public static String getNowDate(DatePattern pattern) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe;
        // Locale.US keeps the digits ASCII on any device, and the device's time zone applies.
        return new SimpleDateFormat(pattern.pattern, Locale.US).format(new Date());
    }
}
