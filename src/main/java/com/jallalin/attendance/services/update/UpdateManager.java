/*
 * Decides whether a newer release of this program is listed in the main database. checkForUpdates
 * gets the running version from getCurrentVersion, reads every app_version row for this app name,
 * keeps the highest numeric version using isNewerVersion, and returns it with its download link
 * only when it beats the running version. Every failure becomes a null result, so callers read
 * null as no update.
 */
package com.jallalin.attendance.services.update;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the app_version table of the main database for a newer release of this program.
 */
public final class UpdateManager {
    private static final Logger logger = LoggerFactory.getLogger(UpdateManager.class);
    /**
     * Value matched against app_name to select this program's rows in app_version.
     */
    private static final String APP_NAME = "SMAttd";
    /** Used when no manifest version is available (e.g. run from target/classes). */
    private static final String FALLBACK_VERSION = "1.0.0";

    private UpdateManager() {
    }

    /**
     * A newer version found in the database.
     */
    public static class VersionInfo {
        private final String currentVersion;
        private final String latestVersion;
        private final String downloadUrl;

        public VersionInfo(String currentVersion, String latestVersion, String downloadUrl) {
            this.currentVersion = currentVersion;
            this.latestVersion = latestVersion;
            this.downloadUrl = downloadUrl;
        }

        public String getCurrentVersion() {
            return currentVersion;
        }

        public String getLatestVersion() {
            return latestVersion;
        }

        public String getDownloadUrl() {
            return downloadUrl;
        }
    }

    public static String getAppName() {
        return APP_NAME;
    }

    /**
     * @return the JAR manifest's Implementation-Version, or the fallback when it is missing or
     *         not of the form major.minor.patch
     */
    public static String getCurrentVersion() {
        Package pkg = UpdateManager.class.getPackage();
        String version = pkg != null ? pkg.getImplementationVersion() : null;
        // Needs at least three numeric segments, so "1.2" or "1.2.0-SNAPSHOT" fall back to the
        // default.
        if (version != null && version.trim().matches("\\d+(\\.\\d+){2,}")) {
            return version.trim();
        }
        return FALLBACK_VERSION;
    }

    /**
     * Compares integer segments from the left; a missing segment counts as 0.
     *
     * @return true only when candidate is strictly newer; false for equal or unparsable input
     */
    public static boolean isNewerVersion(String current, String candidate) {
        if (current == null || candidate == null) {
            return false;
        }
        try {
            String[] a = current.trim().split("\\.");
            String[] b = candidate.trim().split("\\.");
            // Example: current "1.2" and candidate "1.2.1" run three rounds; the first two match,
            // the third compares 0 with 1 and returns true. "1.10" beats "1.9" because segments
            // compare as integers.
            for (int i = 0; i < Math.max(a.length, b.length); i++) {
                // Leading zeros don't matter, since "01" parses as 1; a non-numeric segment or one
                // too large for int throws and the result is false.
                int x = i < a.length ? Integer.parseInt(a[i]) : 0;
                int y = i < b.length ? Integer.parseInt(b[i]) : 0;
                if (x != y) {
                    return y > x;
                }
            }
            // Every segment is equal, as with "1.0" and "1.0.0", so the candidate is not newer.
            return false;
        } catch (NumberFormatException e) {
            logger.warn("Cannot compare versions '{}' and '{}'", current, candidate);
            return false;
        }
    }

    /**
     * Reads the versions of this app from app_version.
     *
     * @return the newest version when it is newer than the running one, else null (also on error)
     */
    public static VersionInfo checkForUpdates(DataSource dataSource) {
        // Without a DataSource there is nothing to query, so this reports no update instead of
        // throwing.
        if (dataSource == null) {
            return null;
        }
        String current = getCurrentVersion();
        String sql = "SELECT version, download_url FROM app_version WHERE app_name = ?";
        String latest = null;
        String url = null;
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, getAppName());
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String version = rs.getString("version");
                    // Rows whose version is not made of number segments are ignored
                    if (version == null || !version.trim().matches("\\d+(\\.\\d+)*")) {
                        continue;
                    }
                    // The first valid row sets latest; after that a row replaces it only when
                    // strictly newer, so of two equal versions the earlier row's URL is kept. The
                    // query has no ORDER BY, so which row comes first is up to the database.
                    if (latest == null || isNewerVersion(latest, version)) {
                        latest = version.trim();
                        // The URL is taken from the same row as the version and may be null; that
                        // is checked after the loop.
                        url = rs.getString("download_url");
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Failed to check for updates", e);
            return null;
        }
        // A null or blank URL on the newest row stops the offer even when an older row has a URL,
        // because url always belongs to latest.
        if (latest != null && url != null && !url.isBlank() && isNewerVersion(current, latest)) {
            logger.info("Newer version available: {} -> {}", current, latest);
            return new VersionInfo(current, latest, url.trim());
        }
        logger.info("No newer version (current {}, latest in database {})", current, latest);
        return null;
    }
}
