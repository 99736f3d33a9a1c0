/*
 * Shows a modal progress window whose state changes only through calls from the download worker.
 * updateDownloadInfo repaints the bar and label, while onDownloadComplete or onDownloadError end
 * the download once, guarded by the finished flag, then dispose the dialog so the modal setVisible
 * returns. Batal and the close box both go through cancelDownload, which either cancels the worker
 * and waits for its report or closes at once.
 */
package com.jallalin.attendance.views.dialogs;

import com.jallalin.attendance.views.utils.DialogUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Modal progress window for an update download. The download worker (UpdateDownloadWorker)
 * reports to it on the event thread; Batal cancels the worker set with setWorker. The dialog
 * closes itself when the download completes or fails.
 *
 * <pre>
 * DownloadProgressDialog dialog = new DownloadProgressDialog(owner);
 * UpdateDownloadWorker worker = new UpdateDownloadWorker(url, dialog);
 * dialog.setWorker(worker);
 * worker.execute();
 * dialog.setVisible(true);          // returns when the download has ended
 * File file = dialog.getDownloadedFile();   // null unless it completed
 * </pre>
 */
public class DownloadProgressDialog extends JDialog {

    private static final Logger logger = LoggerFactory.getLogger(DownloadProgressDialog.class);
    /**
     * Divisor that turns bytes and bytes per second into the MB figures of the status label.
     */
    private static final double MB = 1024.0 * 1024.0;

    private final JProgressBar progressBar = new JProgressBar(0, 100);
    private final JLabel statusLabel = new JLabel("Menghubungkan...");
    /**
     * The listener is a lambda, so cancelDownload is looked up only on click, after construction
     * has finished.
     */
    private final JButton cancelButton = DialogUtils.dialogButton("Batal", evt -> cancelDownload());

    private SwingWorker<?, ?> worker;
    private File downloadedFile;
    /**
     * Lets onDownloadError tell a user cancel, which is only logged, from a real failure, which is
     * shown to the user.
     */
    private boolean cancelRequested = false;
    /** Set once the download has ended, so a later call cannot reopen or re-report it. */
    private boolean finished = false;

    public DownloadProgressDialog(Window owner) {
        super(owner, "Mengunduh Pembaruan", ModalityType.APPLICATION_MODAL);
        initComponents();
        pack();
        DialogUtils.centerWindow(this);
    }

    private void initComponents() {
        setResizable(false);
        // The close box acts like Batal.
        DialogUtils.onCloseBox(this, this::cancelDownload);

        progressBar.setStringPainted(true);
        // Stays indeterminate until a report with a known total arrives.
        progressBar.setIndeterminate(true);
        progressBar.setPreferredSize(new Dimension(380, 22));

        JPanel centerPanel = new JPanel(new BorderLayout(10, 10));
        centerPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 5, 15));
        centerPanel.add(new JLabel("Mengunduh versi terbaru aplikasi..."), BorderLayout.NORTH);
        centerPanel.add(progressBar, BorderLayout.CENTER);
        centerPanel.add(statusLabel, BorderLayout.SOUTH);

        DialogUtils.layoutDialog(this, centerPanel, null, cancelButton);
    }

    /**
     * A download that already ended before the dialog was shown leaves it closed, so the modal
     * call does not wait for nothing.
     */
    @Override
    public void setVisible(boolean visible) {
        if (visible && finished) {
            return;
        }
        super.setVisible(visible);
    }

    /**
     * The worker Batal cancels. Without one, Batal only closes the dialog.
     */
    public void setWorker(SwingWorker<?, ?> worker) {
        this.worker = worker;
    }

    /**
     * Shows the bytes received so far. A total of 0 or less means the size is unknown, and the
     * bar then runs indeterminate.
     */
    public void updateDownloadInfo(long bytesDownloaded, long totalBytes, double speedBytesPerSec) {
        if (finished) {
            return;
        }
        // Example: 1,572,864 bytes per second shows as 1.50 MB/s.
        String speed = String.format("%.2f MB/s", speedBytesPerSec / MB);
        if (totalBytes > 0) {
            // Example: 5,242,880 of 20,971,520 bytes gives 25 percent; Math.min keeps the bar at
            // 100 if more bytes arrive than the total announced.
            int percent = (int) Math.min(100, bytesDownloaded * 100 / totalBytes);
            progressBar.setIndeterminate(false);
            progressBar.setValue(percent);
            statusLabel.setText(String.format("%.2f MB dari %.2f MB - %s",
                    bytesDownloaded / MB, totalBytes / MB, speed));
        } else {
            progressBar.setIndeterminate(true);
            statusLabel.setText(String.format("%.2f MB - %s", bytesDownloaded / MB, speed));
        }
    }

    /**
     * Reports the failure (not when the user cancelled) and closes the dialog.
     */
    public void onDownloadError(Exception error) {
        if (finished) {
            return;
        }
        // Set before the message box, so a completion report arriving while it is open is ignored.
        finished = true;
        progressBar.setIndeterminate(false);
        statusLabel.setText("Unduhan gagal");
        if (cancelRequested) {
            logger.info("Update download cancelled by user");
        } else {
            logger.error("Update download failed", error);
            DialogUtils.showError(this, "Gagal mengunduh pembaruan", error);
        }
        // Disposing ends the caller's modal setVisible call; getDownloadedFile stays null.
        dispose();
    }

    /**
     * Records the file and closes the dialog.
     */
    public void onDownloadComplete(File file) {
        if (finished) {
            return;
        }
        finished = true;
        // May be null; it is then logged as null and returned as is by getDownloadedFile.
        downloadedFile = file;
        progressBar.setIndeterminate(false);
        progressBar.setValue(100);
        statusLabel.setText("Unduhan selesai");
        logger.info("Update downloaded to {}", file != null ? file.getAbsolutePath() : null);
        dispose();
    }

    /**
     * The downloaded file, or null when the download failed, was cancelled or is still running.
     */
    public File getDownloadedFile() {
        return downloadedFile;
    }

    private void cancelDownload() {
        // Once the download has ended, Batal or the close box only closes the dialog.
        if (finished) {
            dispose();
            return;
        }
        cancelRequested = true;
        // Disabled so a second click cannot repeat the cancel while the worker winds down.
        cancelButton.setEnabled(false);
        statusLabel.setText("Membatalkan...");
        if (worker != null && !worker.isDone()) {
            // The worker's done() then reports the cancellation through onDownloadError.
            worker.cancel(true);
        } else {
            // With no worker, or one already done, nothing will report back, so the dialog marks
            // itself finished and closes now.
            finished = true;
            dispose();
        }
    }
}
