/*
 * Downloads an update JAR on a SwingWorker background thread and reports to a
 * DownloadProgressDialog on the event dispatch thread. The FileDownloader listener publishes
 * DownloadProgress snapshots, which process forwards to the dialog, and errors are stored in
 * downloadError. done then decides the outcome in a fixed order: cancellation, then a stored
 * error, then the returned file. It calls one dialog callback, onDownloadError or
 * onDownloadComplete. The destination path is fixed in the constructor, so callers can read it
 * before the worker runs.
 */
package com.jallalin.attendance.services.update;

import com.jallalin.attendance.utils.network.FileDownloader;
import com.jallalin.attendance.views.dialogs.DownloadProgressDialog;

import java.io.File;
import java.util.List;

import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Background worker (SwingWorker) for downloading update files without blocking the UI.
 * <p>
 * Uses SwingWorker instead of Thread to ensure UI updates happen on EDT.
 */
public class UpdateDownloadWorker extends SwingWorker<File, UpdateDownloadWorker.DownloadProgress> {

    private static final Logger logger = LoggerFactory.getLogger(UpdateDownloadWorker.class);

    private final String downloadUrl;
    private final DownloadProgressDialog progressDialog;
    private final File downloadDestination;
    /**
     * Written on the worker thread by onError or by the catch in doInBackground, then read in done
     * and the getters; once set, done reports it even if a file was returned.
     */
    private Exception downloadError;

    /**
     * Represents download progress information.
     */
    public static class DownloadProgress {
        /**
         * Immutable snapshot, so a value published from the download thread reaches the event
         * thread unchanged.
         */
        private final long bytesDownloaded;
        private final long totalBytes;
        private final double speedBytesPerSec;

        public DownloadProgress(long bytesDownloaded, long totalBytes, double speedBytesPerSec) {
            this.bytesDownloaded = bytesDownloaded;
            this.totalBytes = totalBytes;
            this.speedBytesPerSec = speedBytesPerSec;
        }

        public long getBytesDownloaded() {
            return bytesDownloaded;
        }

        public long getTotalBytes() {
            return totalBytes;
        }

        public double getSpeedBytesPerSec() {
            return speedBytesPerSec;
        }

        public int getPercentage() {
            if (totalBytes <= 0) return 0;
            // Integer percent: 1,048,576 of 4,194,304 bytes gives 25; an unknown total (0 or less)
            // gives 0 instead of dividing by zero.
            return (int) ((bytesDownloaded * 100) / totalBytes);
        }

        public double getDownloadedMB() {
            return bytesDownloaded / (1024.0 * 1024.0);
        }

        public double getTotalMB() {
            return totalBytes / (1024.0 * 1024.0);
        }

        public double getSpeedMBps() {
            return speedBytesPerSec / (1024.0 * 1024.0);
        }
    }

    /**
     * Creates a new download worker.
     *
     * @param downloadUrl      The URL to download from
     * @param progressDialog   Dialog to report progress to
     */
    public UpdateDownloadWorker(String downloadUrl, DownloadProgressDialog progressDialog) {
        this.downloadUrl = downloadUrl;
        this.progressDialog = progressDialog;

        // Generate temporary download path in system temp dir
        String tempDir = System.getProperty("java.io.tmpdir");
        // Named with the construction time, so getDownloadDestination is valid before execute() is
        // called.
        String filename = "SMAttd_update_" + System.currentTimeMillis() + ".jar";
        this.downloadDestination = new File(tempDir, filename);

        logger.info("Download destination: {}", downloadDestination.getAbsolutePath());
    }

    @Override
    protected File doInBackground() throws Exception {
        logger.info("Starting background download from: {}", downloadUrl);

        FileDownloader downloader = new FileDownloader();

        // Create progress listener that updates the dialog
        FileDownloader.DownloadProgressListener listener = new FileDownloader.DownloadProgressListener() {
            // Runs on the download thread; publish queues each snapshot, and SwingWorker delivers
            // them in batches to process on the event thread.
            @Override
            public void onProgressUpdate(long bytesDownloaded, long totalBytes, double speedBytesPerSec) {
                // Publish progress to EDT for UI update
                publish(new DownloadProgress(bytesDownloaded, totalBytes, speedBytesPerSec));
            }

            @Override
            public void onComplete(File downloadedFile) {
                logger.info("Download completed: {}", downloadedFile.getAbsolutePath());
            }

            @Override
            public void onError(Exception error) {
                logger.error("Download error", error);
                // The error is only recorded here; done checks this field before reading the
                // result, whatever doInBackground returned.
                downloadError = error;
            }
        };

        // Download file (blocking call)
        try {
            downloader.downloadFile(downloadUrl, downloadDestination, listener);
            // A cancel does not stop the download, so the file is removed once it is written
            if (isCancelled() && downloadDestination.delete()) {
                logger.info("Cleaned up cancelled download: {}", downloadDestination.getAbsolutePath());
            }
            // Returned even after onError fired, because done inspects downloadError before
            // calling get().
            return downloadDestination;
        } catch (Exception e) {
            downloadError = e;
            // Recording the error before rethrowing lets done report the original exception, not
            // the ExecutionException that get() would throw.
            throw e;
        }
    }

    @Override
    protected void process(List<DownloadProgress> chunks) {
        // Only process the latest progress update (ignore intermediate ones)
        if (chunks.isEmpty()) return;

        // Several publishes can arrive in one batch, and each snapshot carries cumulative totals,
        // so the newest one alone is enough.
        DownloadProgress progress = chunks.get(chunks.size() - 1);

        // Update progress dialog
        if (progressDialog != null) {
            progressDialog.updateDownloadInfo(
                    progress.getBytesDownloaded(),
                    progress.getTotalBytes(),
                    progress.getSpeedBytesPerSec()
            );
        }
    }

    @Override
    protected void done() {
        try {
            // Checked first, because get() on a cancelled worker throws CancellationException
            // instead of returning the file.
            if (isCancelled()) {
                // Download was cancelled by user
                logger.warn("Download was cancelled");

                // Clean up partial download; doInBackground removes it if it is still being written
                if (downloadDestination.exists() && downloadDestination.delete()) {
                    logger.info("Cleaned up partial download: {}", downloadDestination.getAbsolutePath());
                }

                if (progressDialog != null) {
                    // A cancel reaches the dialog through its error callback, with a fixed
                    // message.
                    progressDialog.onDownloadError(new Exception("Download was cancelled by user"));
                }
                return;
            }

            if (downloadError != null) {
                // Download failed
                logger.error("Download failed with error", downloadError);

                if (progressDialog != null) {
                    progressDialog.onDownloadError(downloadError);
                }
                return;
            }

            // Get the downloaded file
            File downloadedFile = get();

            // get() can return a file that no longer exists, so existence is checked again before
            // success is reported.
            if (downloadedFile == null || !downloadedFile.exists()) {
                Exception error = new Exception("Downloaded file not found");
                logger.error("Download failed", error);

                if (progressDialog != null) {
                    progressDialog.onDownloadError(error);
                }
                return;
            }

            logger.info("Download successful: {} ({} bytes)",
                    downloadedFile.getAbsolutePath(),
                    downloadedFile.length());

            // Notify dialog of completion
            if (progressDialog != null) {
                progressDialog.onDownloadComplete(downloadedFile);
            }

        } catch (Exception e) {
            // Catches ExecutionException or InterruptedException from get(), so the dialog still
            // receives exactly one callback.
            logger.error("Error in download completion handler", e);

            if (progressDialog != null) {
                progressDialog.onDownloadError(e);
            }
        }
    }

    /**
     * Gets the destination file where the update is downloaded to.
     *
     * @return The download destination file
     */
    public File getDownloadDestination() {
        return downloadDestination;
    }

    /**
     * Gets the download URL.
     *
     * @return The URL being downloaded from
     */
    public String getDownloadUrl() {
        return downloadUrl;
    }

    /**
     * Checks if the download failed.
     *
     * @return True if download failed
     */
    public boolean hasError() {
        // Reliable only after the background work has finished, since the field is filled during
        // the download.
        return downloadError != null;
    }

    /**
     * Gets the download error if any.
     *
     * @return The exception that occurred during download, or null if successful
     */
    public Exception getDownloadError() {
        return downloadError;
    }
}
