package com.jallalin.attendance.services.audit;

import com.jallalin.attendance.services.auth.SessionManager;
import com.jallalin.attendance.utils.database.AuditConnectionPoolManager;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for logging important application activities to tlogs table.
 * 
 * Logs user activities based on NIK (Nomor Induk Karyawan) with:
 * - NIK (null for anonymous users)
 * - Activity description
 * - IP Address
 * - JSON properties (for additional metadata)
 */
public class AuditLogger {
    /**
     * Every public method is static, so no instance is ever needed.
     */
    private static final Logger logger = LoggerFactory.getLogger(AuditLogger.class);
    /**
     * Resolved once when the class loads, so a later network change is not reflected. Falls back
     * to "unknown".
     */
    private static final String LOCAL_IP = resolveLocalIP();
    
    /**
     * Log an activity with NIK, activity description, and optional JSON properties
     * 
     * @param nik NIK (Nomor Induk Karyawan) - null for anonymous
     * @param activity Activity description
     * @param properties JSON properties string (e.g., "{\"field\":\"value\"}")
     */
    public static void log(String nik, String activity, String properties) {
        String sql = "INSERT INTO tlogs (nik, activity, ipaddress, properties) VALUES (?, ?, ?, ?)";
        
        // Each call borrows its own connection, and try-with-resources returns it even when the
        // insert fails.
        try (Connection conn = AuditConnectionPoolManager.getDataSource().getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            
            // NIK can be null for anonymous
            pstmt.setObject(1, (nik != null && !nik.isEmpty()) ? nik : null);
            // An empty NIK is stored as NULL too, the same as a null one.
            pstmt.setString(2, activity);
            pstmt.setString(3, getLocalIP());
            pstmt.setString(4, properties);
            
            pstmt.executeUpdate();
            logger.debug("Audit log recorded: NIK={}, Activity={}", nik, activity);
            
        } catch (SQLException e) {
            // Failures are only logged, never rethrown, so a failed audit write never interrupts
            // the caller's action.
            logger.error("Failed to write audit log: {}", activity, e);
        } catch (Exception e) {
            logger.error("Unexpected error writing audit log", e);
        }
    }

    /**
     * Log an activity for the current logged-in user
     * 
     * @param activity Activity description
     * @param properties JSON properties string
     */
    public static void logCurrentUser(String activity, String properties) {
        // Whatever the session returns is passed on, and null or empty ends up as a NULL nik.
        String nik = SessionManager.getCurrentNik();
        log(nik, activity, properties);
    }

    /**
     * Log an activity for the current logged-in user without properties
     * 
     * @param activity Activity description
     */
    public static void logCurrentUser(String activity) {
        logCurrentUser(activity, null);
    }

    /**
     * Log user login activity
     * 
     * @param nik NIK (Nomor Induk Karyawan)
     */
    public static void logLogin(String nik) {
        // The IP is also written to the ipaddress column; here it is repeated inside properties.
        log(nik, "LOGIN_SUCCESS", String.format("{\"ip\":\"%s\"}", getLocalIP()));
    }

    /**
     * Log failed login attempt
     * 
     * @param attemptedNik Attempted NIK (Nomor Induk Karyawan)
     * @param reason Failure reason
     */
    public static void logFailedLogin(String attemptedNik, String reason) {
        // The attempted NIK is JSON-escaped here but stored unescaped in the nik column. A null
        // becomes "" in the JSON.
        String props = String.format("{\"attempted_nik\":\"%s\",\"reason\":\"%s\",\"ip\":\"%s\"}", 
            escapeJson(attemptedNik), escapeJson(reason), getLocalIP());
        log(attemptedNik, "LOGIN_FAILED", props);
    }

    /**
     * Log user logout activity
     * 
     * @param nik NIK (Nomor Induk Karyawan)
     */
    public static void logLogout(String nik) {
        log(nik, "LOGOUT", null);
    }

    /**
     * Log a button click or UI interaction
     * 
     * @param activity Activity description (e.g., "BUTTON_CLICK_SAVE")
     * @param properties JSON properties with details
     */
    public static void logButtonClick(String activity, String properties) {
        logCurrentUser(activity, properties);
    }

    /**
     * Log a button click or UI interaction without properties
     * 
     * @param activity Activity description (e.g., "BUTTON_CLICK_EXPORT")
     */
    public static void logButtonClick(String activity) {
        logCurrentUser(activity, null);
    }

    /**
     * Log error or failure at current logged-in user context
     * 
     * @param activity Activity description
     * @param reason Failure reason
     * @param extraProperties Additional key-value pairs
     */
    public static void logFailure(String activity, String reason, Object... extraProperties) {
        // "reason" is always the first key, and extraProperties continue as key/value pairs. For
        // example, ("X", "bad", "id", 5) stores {"reason":"bad","id":5}.
        Object[] merged = new Object[extraProperties.length + 2];
        merged[0] = "reason";
        merged[1] = reason;
        System.arraycopy(extraProperties, 0, merged, 2, extraProperties.length);

        logCurrentUser(activity, buildProperties(merged));
    }

    /**
     * Any failure, not just an unknown host, yields "unknown".
     */
    private static String resolveLocalIP() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * Get the local IP address of the machine
     * 
     * @return IP address as string
     */
    private static String getLocalIP() {
        return LOCAL_IP;
    }

    /**
     * Build a JSON properties string from a single key-value pair
     * 
     * @param key Property key
     * @param value Property value
     * @return JSON string
     */
    public static String buildProperties(String key, Object value) {
        // Goes through the array overload, so formatting rules are identical.
        return buildProperties(new Object[]{key, value});
    }

    /**
     * Build a JSON properties string from key-value pairs
     * 
     * @param properties Variable number of key-value pairs (key, value, key, value, ...)
     * @return JSON string, or "{}" if no properties
     */
    public static String buildProperties(Object... properties) {
        if (properties == null || properties.length == 0) {
            return "{}";
        }

        // With an odd count the last item is dropped. For example, ("a", 1, "b") gives {"a":1}.
        int pairCount = properties.length / 2;
        if (properties.length % 2 != 0) {
            logger.warn("buildProperties received an odd argument count ({}); ignoring the trailing value",
                properties.length);
        }

        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i < pairCount * 2; i += 2) {
            if (i > 0) {
                json.append(",");
            }
            Object rawKey = properties[i];
            // A null key becomes the text "null", and other keys use toString().
            String key = escapeJson(rawKey == null ? "null" : rawKey.toString());
            Object value = properties[i + 1];

            // Strings are quoted and escaped, null is written as JSON null, numbers and booleans
            // go in unquoted, and anything else is quoted via toString().
            if (value instanceof String) {
                json.append(String.format("\"%s\":\"%s\"", key, escapeJson((String) value)));
            } else if (value == null) {
                json.append(String.format("\"%s\":null", key));
            } else if (value instanceof Number || value instanceof Boolean) {
                json.append(String.format("\"%s\":%s", key, value));
            } else {
                json.append(String.format("\"%s\":\"%s\"", key, escapeJson(value.toString())));
            }
        }
        json.append("}");

        return json.toString();
    }

    /**
     * Escape special characters in JSON string values
     * 
     * @param value String to escape
     * @return Escaped string
     */
    private static String escapeJson(String value) {
        // Null becomes "". Backslash is replaced first so the backslashes added by later
        // replacements are not doubled. Only these five characters are escaped.
        if (value == null) return "";
        return value
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\t", "\\t");
    }
}
