package com.jallalin.attendance.services.converter;

/**
 * Normalizes employee identifiers by trimming them and stripping a leading
 * "A" machine prefix.
 */
public final class EmployeeIdNormalizer {

    private static final char MACHINE_PREFIX = 'A';

    private EmployeeIdNormalizer() {
    }

    /**
     * Null gives "". Only one leading uppercase 'A' is removed: " A123 " gives "123", "AA5" gives
     * "A5", "A" gives "".
     */
    public static String normalize(String rawId) {
        if (rawId == null) {
            return "";
        }

        String trimmed = rawId.trim();
        if (!trimmed.isEmpty() && trimmed.charAt(0) == MACHINE_PREFIX) {
            return trimmed.substring(1);
        }

        return trimmed;
    }
}
