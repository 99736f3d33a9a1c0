/*
 * Static filters for values read from devices: one accepts only timestamps from the start of 2000
 * up to one day past this computer's clock, the other strips unprintable characters from names.
 */
package com.jallalin.attendance.utils;

import java.time.LocalDateTime;

/**
 * Checks for data read from devices: a corrupt device clock or memory can yield impossible dates
 * and names with binary garbage.
 */
public final class AttendanceLogValidator {
    /** Earliest timestamp accepted from a device. */
    private static final LocalDateTime MIN_TIMESTAMP = LocalDateTime.of(2000, 1, 1, 0, 0);
    /** Tolerance for device clocks running ahead of this computer. */
    private static final long MAX_FUTURE_DAYS = 1;

    private AttendanceLogValidator() {
    }

    /**
     * @return false for null, for dates before 2000 and for dates more than one day in the future
     */
    public static boolean isPlausibleTimestamp(LocalDateTime timestamp) {
        if (timestamp == null) {
            return false;
        }
        // Both bounds are inclusive; the upper one moves with the local clock, so the same record
        // can pass today and fail after this computer's clock is set back.
        return !timestamp.isBefore(MIN_TIMESTAMP)
                && !timestamp.isAfter(LocalDateTime.now().plusDays(MAX_FUTURE_DAYS));
    }

    /**
     * Cuts the text at the first NUL, drops control characters and U+FFFD, and trims.
     * Null stays null.
     */
    public static String sanitizeName(String value) {
        if (value == null) {
            return null;
        }
        // Text after the first NUL is dropped; for example "AB\0xy" becomes "AB".
        int nul = value.indexOf('\0');
        String text = nul >= 0 ? value.substring(0, nul) : value;
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // isISOControl covers U+0000 to U+001F and U+007F to U+009F, so tabs and line breaks
            // are removed as well.
            if (!Character.isISOControl(c) && c != '\uFFFD') {
                sb.append(c);
            }
        }
        // Trimming runs last, so spaces left beside removed characters are dropped too; a name
        // made only of such characters returns "".
        return sb.toString().trim();
    }
}
