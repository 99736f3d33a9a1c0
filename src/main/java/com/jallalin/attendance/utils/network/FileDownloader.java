/*
 * Streams one HTTP or HTTPS resource to a local file on the calling thread, reporting through an
 * optional listener. downloadFile accepts only status 200, creates missing parent folders, copies
 * in 8 KB blocks while sending throttled progress, checks the byte count against Content-Length,
 * then sends a final progress update and onComplete. Any failure deletes the file, calls onError
 * once and rethrows as an IOException.
 */
package com.jallalin.attendance.utils.network;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads a file over HTTP(S) with progress callbacks (blocking).
 */
public class FileDownloader {
    private static final Logger logger = LoggerFactory.getLogger(FileDownloader.class);
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 30_000;
    private static final int BUFFER_SIZE = 8192;
    /** Minimum time between two progress callbacks. */
    private static final long PROGRESS_INTERVAL_MS = 200;

    /**
     * Receives download progress.
     */
    public interface DownloadProgressListener {
        /** totalBytes is <= 0 when the server sends no length. */
        void onProgressUpdate(long bytesDownloaded, long totalBytes, double speedBytesPerSec);

        void onComplete(File file);

        void onError(Exception e);
    }

    /**
     * Downloads url to dest. On failure the partial file is deleted, the listener's onError is
     * called and the exception is thrown.
     */
    public void downloadFile(String url, File dest, DownloadProgressListener listener) throws IOException {
        HttpURLConnection conn = null;
        try {
            // A malformed URL makes URI.create throw IllegalArgumentException, and a non-HTTP
            // scheme fails the cast; the catch below turns both into an IOException.
            conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            // HttpURLConnection does not follow a redirect that switches between http and https,
            // so such a redirect ends here as a non-200 status.
            conn.setInstanceFollowRedirects(true);
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Server returned HTTP " + status + " for " + url);
            }
            // -1 when the server sends no length, which turns off the completeness check below.
            long total = conn.getContentLengthLong();
            File parent = dest.getAbsoluteFile().getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IOException("Cannot create folder " + parent);
            }
            long start = System.currentTimeMillis();
            // Starting at 0 makes the first block report at once, since the current time minus 0
            // exceeds the interval.
            long lastReport = 0;
            long downloaded = 0;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    downloaded += n;
                    long now = System.currentTimeMillis();
                    if (listener != null && now - lastReport >= PROGRESS_INTERVAL_MS) {
                        // A RuntimeException from the listener here is caught below: the file is
                        // deleted and onError is called.
                        listener.onProgressUpdate(downloaded, total, speed(downloaded, now - start));
                        lastReport = now;
                    }
                }
            }
            // Example: Content-Length 1000 but the stream ends after 600 bytes throws here, and
            // the catch deletes the 600-byte file.
            if (total > 0 && downloaded != total) {
                throw new IOException("Incomplete download: " + downloaded + " of " + total + " bytes");
            }
            logger.info("Downloaded {} bytes to {}", downloaded, dest.getAbsolutePath());
            if (listener != null) {
                // This final update is always sent, so the listener sees the full count even when
                // the last block fell inside the throttle window.
                listener.onProgressUpdate(downloaded, total, speed(downloaded, System.currentTimeMillis() - start));
            }
        } catch (IOException | RuntimeException e) {
            // Runs for any failure in the try, including ones raised before the copy began, so
            // whatever file is at dest is removed.
            if (dest.exists() && !dest.delete()) {
                logger.warn("Could not delete partial file {}", dest.getAbsolutePath());
            }
            // The listener and the caller get the same exception object; runtime errors are
            // wrapped with their cause kept.
            IOException error = e instanceof IOException ? (IOException) e
                    : new IOException("Download failed: " + e.getMessage(), e);
            if (listener != null) {
                listener.onError(error);
            }
            throw error;
        } finally {
            // Releases the connection on the success path and the failure path alike.
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Outside the try: an exception from the listener must not delete the finished file
        if (listener != null) {
            listener.onComplete(dest);
        }
    }

    private static double speed(long bytes, long elapsedMs) {
        // Bytes per second; 0 when no time has passed, avoiding a division by zero. Example:
        // 500000 bytes in 250 ms gives 2000000.0.
        return elapsedMs > 0 ? bytes * 1000.0 / elapsedMs : 0;
    }
}
