package com.jallalin.attendance.services.device;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves employee IDs between two formats:
 *   - Device format: numeric-only, stripped of prefix (e.g. "6307")
 *   - Database format: prefixed alphabetic ID (e.g. "HS006307")
 *
 * The resolver builds a lookup map (numeric -> full prefixed ID) from all
 * employees currently in the database. The numeric part is normalized by
 * removing leading zeros. If two IDs map to the same numeric value, a warning
 * is logged and the first mapping is kept.
 *
 * Usage:
 * <pre>
 *   EmployeeIdResolver resolver = new EmployeeIdResolver(employeePins);
 *   String fullId = resolver.resolve("6307");  // returns "HS006307"
 * </pre>
 */
public final class EmployeeIdResolver {

    private static final Logger logger = LoggerFactory.getLogger(EmployeeIdResolver.class);

    /**
     * Maps numeric part (e.g. "6307") to the full prefixed employee ID (e.g. "HS006307").
     * Only populated when the prefix has at least one non-digit character.
     */
    private final Map<String, String> numericToFullIdMap = new HashMap<>();

    /**
     * Builds a resolver from the given employee PINs.
     *
     * @param employeePins list of all employee PINs in format (Prefix)(Number),
     *                     e.g. ["HS006241", "ABC000007"]
     */
    public EmployeeIdResolver(List<String> employeePins) {
        // Null and empty PINs are skipped.
        for (String pin : employeePins) {
            if (pin == null || pin.isEmpty()) {
                continue;
            }

            // Extract the numeric suffix after the alphabetic prefix
            String numericPart = extractNumericSuffix(pin);
            // numericPart is null for fully numeric IDs, IDs with no digits and IDs with
            // non-digits after the first digit, so none of these are mapped.
            if (numericPart != null && !numericPart.equals(pin)) {
                // Only register mappings where there IS a prefix.
                // Skip fully numeric PINs (e.g. "0823") as they don't map to anything.
                try {
                    // Normalize to pure number for lookup: remove leading zeros
                    String normalized = String.valueOf(Long.parseLong(numericPart));

                    // Collision detection
                    String existing = numericToFullIdMap.get(normalized);
                    // The first mapping is kept. "HS006307" then "AB6307" both normalize to
                    // "6307", so "AB6307" is dropped with a warning. The same PIN listed twice
                    // gives no warning.
                    if (existing != null && !existing.equals(pin)) {
                        logger.warn("Ambiguous ID mapping: {} maps to both {} and {}",
                                normalized, existing, pin);
                    } else {
                        numericToFullIdMap.put(normalized, pin);
                    }
                } catch (NumberFormatException e) {
                    // parseLong also fails on a suffix beyond the long range, such as 20 digits.
                    // That PIN gets no mapping.
                    logger.debug("Non-numeric suffix in PIN {}: {}", pin, numericPart);
                }
            }
        }

        logger.info("Built employee ID resolver with {} prefix mappings", numericToFullIdMap.size());
    }

    /**
     * Attempts to resolve a device-reported employee ID to its full prefixed form
     * by exact lookup in the built map.
     *
     * @param numericId the numeric part from the device log (e.g. "6307")
     * @return the full prefixed ID (e.g. "HS006307"), or the original value
     *         unchanged if no match is found or if the input is null or empty
     */
    public String resolve(String numericId) {
        // Null and empty inputs are returned as given.
        if (numericId == null || numericId.isEmpty()) {
            return numericId;
        }

        // Exact lookup in built map
        String fullId = numericToFullIdMap.get(numericId);
        // Keys have no leading zeros and lookup is exact, so "06307" finds nothing and is returned
        // unchanged.
        if (fullId != null) {
            return fullId;
        }

        return numericId;
    }

    /**
     * Returns the number of numeric-to-prefixed mappings built.
     */
    public int getMappingCount() {
        return numericToFullIdMap.size();
    }

    /**
     * Extracts the numeric suffix after the alphabetic prefix from a full ID.
     * For example, "HS006307" -> "006307".
     *
     * <p>If the ID is fully numeric with no prefix (e.g. "0823") or has no digits,
     * returns null. If the ID contains non-numeric chars after the prefix
     * (e.g. "ABC1234XYZ"), also returns null (unexpected format).
     */
    private static String extractNumericSuffix(String id) {
        // Find first digit index
        int firstDigitIndex = -1;
        for (int i = 0; i < id.length(); i++) {
            if (Character.isDigit(id.charAt(i))) {
                firstDigitIndex = i;
                break;
            }
        }

        // No digits at all, or no prefix before the first digit
        if (firstDigitIndex <= 0) {
            // -1 means there are no digits, and 0 means the ID starts with a digit, as in "0823".
            // Both mean there is no prefix.
            return null;
        }

        // For "HS006307", the first digit is at index 2, giving "006307".
        String suffix = id.substring(firstDigitIndex);

        // Verify all remaining chars are digits
        for (int i = 0; i < suffix.length(); i++) {
            if (!Character.isDigit(suffix.charAt(i))) {
                // For example, "ABC1234XYZ" ends here with null.
                return null;
            }
        }

        return suffix;
    }
}
