/*
 * Runs an unattended update: downloadUpdate fetches the new JAR into the temp directory and only
 * logs progress, and downloadAndInstallUpdate adds checks before passing the file to
 * UpdateInstaller. The checks run in a fixed order. First, a lock file in the user's home
 * directory counts install attempts per current version and stops after three. Second, a SHA-256
 * comparison rejects a download identical to the running JAR. The lock is written just before
 * installation, so each attempt counts even if the restart leaves the version unchanged. Every
 * failure ends as a null file or an UpdateResult with success false, never a thrown exception.
 */
package com.jallalin.attendance.services.update;

import com.jallalin.attendance.services.audit.AuditLogger;
import com.jallalin.attendance.utils.network.FileDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Silent background download manager for silent update mode.
 * <p>
 * Downloads new JAR updates from the server, verifies them, and installs them
 * with an application restart.
 */
public class SilentUpdateDownloader {

    private static final Logger logger = LoggerFactory.getLogger(SilentUpdateDownloader.class);

    /**
     * Lock file to prevent update loop
     */
    private static final String LOCK_FILENAME = ".smattd_update_lock";

    /**
     * Maximum attempts before giving up on a version
     */
    private static final int MAX_UPDATE_ATTEMPTS = 3;

    /**
     * Downloads update from server and returns the downloaded JAR file.
     * This method blocks and should be called in background.
     *
     * @param downloadUrl The URL to download from
     * @return Downloaded JAR file, or null if failed
     */
    public static File downloadUpdate(String downloadUrl) {
        logger.info("Starting silent update download from: {}", downloadUrl);

        try {
            // Generate temp file path
            String tempDir = System.getProperty("java.io.tmpdir");
            // The millisecond timestamp gives each download its own name, so a file left by an
            // earlier download is not reused.
            String filename = "SMAttd_update_" + System.currentTimeMillis() + ".jar";
            File downloadDestination = new File(tempDir, filename);

            logger.info("Download destination: {}", downloadDestination.getAbsolutePath());

            // Download file without progress UI
            FileDownloader downloader = new FileDownloader();

            // Progress is only logged, never shown, and onError only logs too, so the outcome is
            // judged afterwards from the file on disk.
            FileDownloader.DownloadProgressListener listener = new FileDownloader.DownloadProgressListener() {
                // Starts at 0, so the first progress callback always logs; after that at most one
                // line is written every five seconds.
                private long lastLogTime = 0;
                private static final long LOG_INTERVAL_MS = 5000; // Log every 5 seconds

                @Override
                public void onProgressUpdate(long bytesDownloaded, long totalBytes, double speedBytesPerSec) {
                    long currentTime = System.currentTimeMillis();
                    if (currentTime - lastLogTime >= LOG_INTERVAL_MS) {
                        // Integer percent of a known total, e.g. 5,242,880 of 20,971,520 bytes
                        // gives 25; a total of 0 or less (unknown length) reports 0 instead of
                        // dividing by zero.
                        int percentage = totalBytes > 0 ? (int) ((bytesDownloaded * 100) / totalBytes) : 0;
                        double downloadedMB = bytesDownloaded / (1024.0 * 1024.0);
                        double totalMB = totalBytes / (1024.0 * 1024.0);
                        double speedMBps = speedBytesPerSec / (1024.0 * 1024.0);

                        logger.info("Download progress: {}% ({} MB / {} MB) - Speed: {} MB/s",
                                percentage,
                                String.format("%.2f", downloadedMB),
                                String.format("%.2f", totalMB),
                                String.format("%.2f", speedMBps));

                        lastLogTime = currentTime;
                    }
                }

                @Override
                public void onComplete(File downloadedFile) {
                    logger.info("Download completed successfully: {}", downloadedFile.getAbsolutePath());
                }

                @Override
                public void onError(Exception error) {
                    logger.error("Download failed", error);
                }
            };

            // Download file (blocking call)
            downloader.downloadFile(downloadUrl, downloadDestination, listener);

            // Check if download was successful
            if (downloadDestination.exists() && downloadDestination.length() > 0) {
                // The only success test is that the file exists and is not empty; its content is
                // not checked here.
                logger.info("Update downloaded successfully: {} ({} bytes)",
                        downloadDestination.getAbsolutePath(), downloadDestination.length());

                return downloadDestination;
            } else {
                // A missing or zero-length file gives null, the same value an exception gives, so
                // callers test for one failure signal.
                logger.error("Download failed: file does not exist or is empty");
                return null;
            }

        } catch (Exception e) {
            // Any exception, including one thrown by FileDownloader, is logged and turned into
            // null instead of propagating.
            logger.error("Failed to download update", e);
            return null;
        }
    }

    /**
     * Result class for silent update operation.
     */
    public static class UpdateResult {
        /**
         * Immutable outcome: error is set only when an exception caused the failure, and message
         * is a readable explanation in both cases.
         */
        private final boolean success;
        private final Exception error;
        private final String message;

        public UpdateResult(boolean success, String message, Exception error) {
            this.success = success;
            this.message = message;
            this.error = error;
        }

        public boolean isSuccess() {
            return success;
        }

        public Exception getError() {
            return error;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Downloads update and immediately installs it.
     * This method handles the complete silent update flow.
     *
     * @param downloadUrl The URL to download from
     * @return UpdateResult with success status and details
     */
    public static UpdateResult downloadAndInstallUpdate(String downloadUrl) {
        logger.info("Starting silent update process");

        // Get current version for loop detection
        String currentVersion = UpdateManager.getCurrentVersion();

        // Check for update loop (app restarting with same version repeatedly)
        if (isUpdateLoopDetected(currentVersion)) {
            // The lock stays, so later starts skip this update too until no newer version is listed.
            logger.warn("Update loop detected for version {}. Skipping update to prevent infinite restart.", currentVersion);
            // No download happens in this case and the lock file is not rewritten, so the count
            // stays at its limit.
            return new UpdateResult(false,
                    "Update loop terdeteksi. Server mungkin belum memiliki versi terbaru.\n" +
                            "Aplikasi akan berjalan dengan versi saat ini.", null);
        }

        // Step 1: Download update
        File downloadedJar = downloadUpdate(downloadUrl);

        // A failed download is audited but writes no lock, so download failures never count toward
        // the attempt limit.
        if (downloadedJar == null) {
            logger.error("Failed to download update JAR");
            AuditLogger.logFailure("UPDATE_DOWNLOAD", "download_failed", "version", currentVersion);
            return new UpdateResult(false, "Failed to download update file", null);
        }

        logger.info("Update JAR downloaded successfully: {}", downloadedJar.getAbsolutePath());

        // Step 2: Get current JAR path
        try {
            // Resolved inside the try, so a failure to locate the running JAR ends in the same
            // install-failure result and audit entry.
            String currentJarPath = UpdateInstaller.getCurrentJarPath();
            File currentJar = new File(currentJarPath);

            logger.info("Current JAR: {}", currentJar.getAbsolutePath());

            // Check if downloaded JAR is same as current JAR (by hash)
            if (currentJar.exists() && areFilesIdentical(currentJar, downloadedJar)) {
                // Same content means the server still offers the running build, so the copy is
                // deleted and no lock is written; this case does not count as an attempt.
                logger.warn("Downloaded JAR is identical to current JAR (same hash). Server has not been updated yet.");
                cleanupFile(downloadedJar);
                return new UpdateResult(false,
                        "File update di server sama dengan versi saat ini.\n" +
                                "Server belum diperbarui. Aplikasi akan berjalan dengan versi saat ini.", null);
            }

            // Write lock file before install (to track update attempts)
            writeUpdateLock(currentVersion);

            // Log installation attempt
            AuditLogger.logButtonClick("UPDATE_INSTALL",
                    AuditLogger.buildProperties("version", currentVersion));

            // Step 3: Install and restart
            UpdateInstaller.installAndRestart(downloadedJar, currentJar);

            // Note: If we reach here, the app didn't exit
            logger.warn("installAndRestart() returned without exiting");
            // Reached only if installAndRestart returns normally; the result then reports success
            // even though no restart took place.
            return new UpdateResult(true, "Update installed successfully", null);

        } catch (Exception e) {
            // The lock may already be written at this point, so a failed install still counts as
            // one attempt for this version.
            logger.error("Failed to install update", e);

            // Log failure
            AuditLogger.logFailure("UPDATE_INSTALL", e.getMessage(),
                    "version", currentVersion);

            // Cleanup downloaded file
            cleanupFile(downloadedJar);

            // The exception is kept in the result so callers can inspect the cause; the downloaded
            // JAR has already been deleted.
            return new UpdateResult(false,
                    "Failed to install update: " + e.getMessage(), e);
        }
    }

    /**
     * Checks if update loop is detected for the current version.
     * Loop is detected if lock file shows this version was already attempted multiple times.
     *
     * @param currentVersion Current application version
     * @return true if loop detected
     */
    private static boolean isUpdateLoopDetected(String currentVersion) {
        // Reads the lock written by writeUpdateLock; a missing file means no attempts have been
        // recorded.
        File lockFile = getUpdateLockFile();

        if (!lockFile.exists()) {
            return false;
        }

        try {
            String content = new String(java.nio.file.Files.readAllBytes(lockFile.toPath()),
                    java.nio.charset.StandardCharsets.UTF_8).trim();

            // Lock file format: version|attemptCount|timestamp
            String[] parts = content.split("\\|");
            // A file with fewer than two fields is ignored instead of being treated as a loop; the
            // timestamp field is never read.
            if (parts.length < 2) {
                return false;
            }

            String lockedVersion = parts[0];
            // A count that is not a number throws and reaches the catch, which also answers false,
            // so a damaged lock never blocks updates.
            int attempts = Integer.parseInt(parts[1]);

            // If same version and too many attempts, loop detected
            if (lockedVersion.equals(currentVersion) && attempts >= MAX_UPDATE_ATTEMPTS) {
                // A lock for another version never matches: "1.0.0|3|..." does not stop an update
                // while the current version is 1.1.0.
                logger.warn("Lock file shows {} failed update attempts for version {}", attempts, currentVersion);
                return true;
            }

            return false;

        } catch (Exception e) {
            logger.warn("Failed to read update lock file: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Writes/updates the lock file before update installation.
     *
     * @param currentVersion Current application version
     */
    private static void writeUpdateLock(String currentVersion) {
        File lockFile = getUpdateLockFile();

        // Used when there is no lock, when the lock names another version, or when it cannot be
        // parsed, so the count restarts at 1.
        int attempts = 1;

        // Read existing lock file to increment attempts
        if (lockFile.exists()) {
            try {
                String content = new String(java.nio.file.Files.readAllBytes(lockFile.toPath()),
                        java.nio.charset.StandardCharsets.UTF_8).trim();
                String[] parts = content.split("\\|");

                if (parts.length >= 2 && parts[0].equals(currentVersion)) {
                    // Same version as before: "1.0.0|2|..." with current version 1.0.0 becomes
                    // attempt 3, which isUpdateLoopDetected refuses on the next call.
                    attempts = Integer.parseInt(parts[1]) + 1;
                }
            } catch (Exception e) {
                logger.debug("Failed to read existing lock file: {}", e.getMessage());
            }
        }

        // Write new lock file
        try {
            // Format is version|attempts|millis, which both readers split on '|'; the whole file
            // is overwritten each time.
            String content = currentVersion + "|" + attempts + "|" + System.currentTimeMillis();
            java.nio.file.Files.write(lockFile.toPath(), content.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            logger.info("Update lock written: version={}, attempt={}", currentVersion, attempts);
        } catch (IOException e) {
            // A write failure is only logged, so the install still proceeds but that attempt is
            // not counted.
            logger.warn("Failed to write update lock file: {}", e.getMessage());
        }
    }

    /**
     * Clears the update lock file.
     */
    public static void clearUpdateLock() {
        // Deleting the lock resets the attempt count for every version; if there is no file,
        // nothing happens.
        File lockFile = getUpdateLockFile();

        if (lockFile.exists()) {
            if (lockFile.delete()) {
                logger.info("Update lock file cleared");
            } else {
                logger.warn("Failed to delete update lock file");
            }
        }
    }

    /**
     * Gets the lock file path in user home directory.
     */
    private static File getUpdateLockFile() {
        // Based on user.home, so each operating-system user keeps a separate attempt count.
        String userHome = System.getProperty("user.home");
        return new File(userHome, LOCK_FILENAME);
    }

    /**
     * Compares two files using SHA-256 hash.
     * Returns true if files have the same content.
     */
    private static boolean areFilesIdentical(File file1, File file2) {
        // Quick check: different size means different content
        if (file1.length() != file2.length()) {
            // Different lengths prove different content, so the files are hashed only when their
            // sizes match.
            return false;
        }

        try {
            String hash1 = computeSha256(file1);
            String hash2 = computeSha256(file2);

            boolean identical = hash1.equals(hash2);
            if (identical) {
                // The hex string is always 64 characters long, so taking the first 16 for the log
                // cannot go out of range.
                logger.info("Files are identical (SHA-256: {})", hash1.substring(0, 16) + "...");
            }

            return identical;

        } catch (Exception e) {
            logger.warn("Failed to compare file hashes: {}", e.getMessage());
            // A failure counts as not identical, so the install goes ahead instead of being
            // blocked.
            return false; // Assume different if can't compare
        }
    }

    /**
     * Computes SHA-256 hash of a file.
     */
    private static String computeSha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");

        try (FileInputStream fis = new FileInputStream(file)) {
            // Reads in 8 KB chunks, so the whole JAR is never held in memory.
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) != -1) {
                digest.update(buffer, 0, bytesRead);
            }
        }

        byte[] hashBytes = digest.digest();
        StringBuilder sb = new StringBuilder();
        for (byte b : hashBytes) {
            // Two lowercase hex digits per byte give a 64-character string for the 32-byte digest;
            // both files use the same encoding, so equals compares content.
            sb.append(String.format("%02x", b));
        }

        return sb.toString();
    }

    /**
     * Cleans up a downloaded JAR file.
     */
    private static void cleanupFile(File file) {
        // Accepts null; if the delete fails, it is ignored and the file stays in the temp
        // directory.
        if (file != null && file.exists()) {
            if (file.delete()) {
                logger.debug("Cleaned up temporary file: {}", file.getAbsolutePath());
            }
        }
    }
}
