/*
 * Drives the attendance-log window's three long-running actions: downloading logs from a device,
 * writing the table's logs to a CSV file, and inserting them into the database with optional
 * clearing of the device afterwards. Each action first marks the frame busy and shows progress,
 * then hands the slow work to a SwingWorker. The worker's doInBackground does the I/O, process
 * moves the progress bar, and done reports the outcome, writes an audit entry and returns the
 * frame to idle in its finally block. Each worker is registered with the frame before it starts so
 * the frame can cancel it. Export and save read the logs currently held in the frame's table
 * model.
 */
package com.jallalin.attendance.controllers;

import com.jallalin.attendance.models.AttendanceLog;
import com.jallalin.attendance.models.MachineInfo;
import com.jallalin.attendance.services.audit.AuditLogger;
import com.jallalin.attendance.services.database.AttendanceDao;
import com.jallalin.attendance.services.device.DeviceService;
import com.jallalin.attendance.views.DownloadLogFrame;
import com.jallalin.attendance.views.utils.DialogUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.CancellationException;

import javax.swing.JFileChooser;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for DownloadLogFrame.
 * Handles log download from the device, CSV export and saving to the database.
 * Implements progress tracking and cancellation support.
 */
public class DownloadLogController {
    
    private static final Logger logger = LoggerFactory.getLogger(DownloadLogController.class);
    /**
     * Formats each log's timestamp for the last CSV column, using a 24-hour clock with seconds; a
     * log with no timestamp gets an empty field instead.
     */
    private static final DateTimeFormatter CSV_DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Used only for the suggested export file name, giving day, month and year separated by
     * hyphens so the name contains no slashes.
     */
    private static final DateTimeFormatter FILENAME_DATE_FORMATTER = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    
    /**
     * Static, so one DeviceService and one AttendanceDao serve every controller instance and every
     * worker thread these methods start.
     */
    private static final DeviceService deviceService = new DeviceService();
    private static final AttendanceDao attendanceDao = new AttendanceDao();
    
    /**
     * The window whose buttons, progress bar, status bar and log table this controller drives;
     * every worker's done() writes its results back here.
     */
    private DownloadLogFrame frame;
    /**
     * Supplies the connection target for downloading and clearing (IP address, port), plus the
     * name and serial number used in log lines, audit properties and the default CSV file name.
     */
    private MachineInfo device;
    
    /**
     * Neither argument is checked. downloadLogs and saveLogs dereference device directly, while
     * the export file name falls back when device is null.
     */
    public DownloadLogController(DownloadLogFrame frame, MachineInfo device) {
        this.frame = frame;
        this.device = device;
    }
    
    /**
     * Downloads attendance logs from the device asynchronously.
     * Supports cancellation and updates progress during download.
     */
    public void downloadLogs() {
        // The busy flag and progress bar are set before the worker exists, and the finally block
        // in done() is the one place that resets them, whichever way the download ends.
        logger.info("Starting log download from device: {}", device.getName());
        
        // Show progress and disable buttons
        frame.setDownloading(true);
        frame.showProgress(true);
        frame.getStatusBar().showInfo("Menghubungkan ke perangkat...");
        
        // The result type is the downloaded list, and the Integer channel carries percentages to
        // process(). Only two values are ever published: 0 before the device call and 100 after
        // it.
        SwingWorker<List<AttendanceLog>, Integer> worker = new SwingWorker<List<AttendanceLog>, Integer>() {
            
            // Runs on a worker thread and returns null when it sees a cancel either before or
            // after the blocking device call. A cancel made while that call is running is only
            // noticed once it returns, and the fetched list is then discarded.
            @Override
            protected List<AttendanceLog> doInBackground() throws Exception {
                // Check for cancellation before starting
                if (isCancelled()) {
                    logger.info("Download cancelled before starting");
                    return null;
                }
                
                // Publish initial progress
                publish(0);
                
                // Download logs from device (this is the main blocking operation)
                List<AttendanceLog> logs = deviceService.downloadAttendanceLogs(
                    device.getIpAddress(),
                    device.getPort(),
                    device.getSerialNumber()
                );
                
                // Check for cancellation after download
                if (isCancelled()) {
                    logger.info("Download cancelled after retrieving data");
                    return null;
                }
                
                // Publish completion progress
                publish(100);
                
                return logs;
            }
            
            // Several published values can arrive in one chunk list, so only the last one is
            // shown. A 0 keeps the connecting text; any other value shows a percentage, so 100
            // gives "Mengunduh log... 100%".
            @Override
            protected void process(List<Integer> chunks) {
                // Get latest progress value
                int progress = chunks.get(chunks.size() - 1);
                
                // Update frame progress based on actual progress
                if (progress == 0) {
                    frame.setProgress(0, 100, "Menghubungkan ke perangkat...");
                } else {
                    frame.setProgress(progress, 100, "Mengunduh log... " + progress + "%");
                }
            }
            
            // Runs on the event dispatch thread once the worker finishes or is cancelled. Cancel
            // is checked before get(), because get() on a cancelled worker throws
            // CancellationException. The catch for that exception gives the same status text and
            // audit entry if it is thrown anyway.
            @Override
            protected void done() {
                try {
                    // Check if operation was cancelled
                    if (isCancelled()) {
                        logger.info("Download operation was cancelled");
                        frame.getStatusBar().showInfo("Unduh dibatalkan");
                        
                        // Log the cancellation
                        AuditLogger.logButtonClick("DOWNLOAD_LOGS_CANCEL",
                            AuditLogger.buildProperties(
                                "device_serial", device.getSerialNumber(),
                                "device_name", device.getName()
                            )
                        );
                        return;
                    }
                    
                    // get() returns the list from doInBackground, or rethrows whatever that method
                    // threw wrapped in an ExecutionException, which lands in the generic catch
                    // below.
                    List<AttendanceLog> logs = get();
                    
                    // If logs is null, it means operation was cancelled
                    if (logs == null) {
                        frame.getStatusBar().showInfo("Unduh dibatalkan");
                        
                        AuditLogger.logButtonClick("DOWNLOAD_LOGS_CANCEL",
                            AuditLogger.buildProperties(
                                "device_serial", device.getSerialNumber(),
                                "device_name", device.getName()
                            )
                        );
                        return;
                    }
                    
                    // Update frame with logs
                    frame.setLogs(logs);
                    
                    // The audit entry is written for any non-null list, including an empty one,
                    // before the dialog is chosen by size.
                    logger.info("Downloaded {} logs from device: {}", logs.size(), device.getName());
                    
                    // Log successful download
                    AuditLogger.logButtonClick("DOWNLOAD_LOGS_COMPLETE",
                        AuditLogger.buildProperties(
                            "device_serial", device.getSerialNumber(),
                            "device_name", device.getName(),
                            "logs_downloaded", logs.size()
                        )
                    );
                    
                    // Only show success message if operation wasn't cancelled
                    if (logs.isEmpty()) {
                        DialogUtils.showInfo(frame,
                            "Tidak ada log absensi ditemukan di perangkat.\n\n" +
                            "Perangkat mungkin tidak memiliki data absensi.",
                            "Tidak Ada Log");
                    } else {
                        // Show success message with download count
                        String message = String.format(
                            "Berhasil mengunduh %d log absensi dari perangkat.\n\n", logs.size()
                        );
                        DialogUtils.showSuccess(frame, message, "Unduh Selesai");
                    }
                    
                } catch (CancellationException e) {
                    logger.info("Download cancelled by user");
                    frame.getStatusBar().showInfo("Unduh dibatalkan");
                    
                    AuditLogger.logButtonClick("DOWNLOAD_LOGS_CANCEL",
                        AuditLogger.buildProperties(
                            "device_serial", device.getSerialNumber(),
                            "device_name", device.getName()
                        )
                    );
                    return;
                    
                } catch (Exception e) {
                    // Here e is usually the ExecutionException from get(), so e.getMessage() in
                    // the dialog shows the wrapped cause's class name and message.
                    logger.error("Failed to download logs from device: {}", device.getName(), e);
                    frame.getStatusBar().showError("Unduh gagal");
                    
                    String errorMessage = "Gagal mengunduh log dari perangkat.\n\n" +
                                        "Error: " + e.getMessage() + "\n\n" +
                                        "Mohon periksa:\n" +
                                        "- Perangkat menyala dan terhubung\n" +
                                        "- Alamat IP dan port benar\n" +
                                        "- Koneksi jaringan";
                    DialogUtils.showError(frame, errorMessage, "Unduh Gagal");
                    
                } finally {
                    // Always re-enable buttons in finally block
                    frame.setDownloading(false);
                    frame.showProgress(false);
                }
            }
        };
        
        // Store the worker so it can be cancelled
        frame.setCurrentWorker(worker);
        
        // Execute the worker
        worker.execute();
    }
    
    /**
     * Export logs to CSV file
     */
    public void exportToCSV() {
        // Get logs from table
        List<AttendanceLog> logs = frame.getTableModel().getAllLogs();
        
        // An empty table stops here, before any file chooser opens or any file is created.
        if (logs.isEmpty()) {
            DialogUtils.showWarning(frame, "Tidak ada log untuk diekspor");
            return;
        }
        
        // Create JFileChooser
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("Ekspor Log Absensi ke CSV");
        fileChooser.setFileFilter(new FileNameExtensionFilter("File CSV (*.csv)", "csv"));
        
        // Set default filename: MACHINE_NAME_dd-MM-yyyy.csv
        String machineName = device != null && device.getName() != null && !device.getName().trim().isEmpty()
                ? device.getName().trim() 
                : device != null && device.getSerialNumber() != null ? device.getSerialNumber() : "Device";
        // The suggested name prefers the trimmed device name, then the serial number, then the
        // literal "Device". For example, a device named "  Lobby " gives "Lobby_" followed by
        // today's date as dd-MM-yyyy and ".csv". The user can edit this suggestion in the dialog.
        String defaultFilename = String.format("%s_%s.csv", 
            machineName, 
            LocalDate.now().format(FILENAME_DATE_FORMATTER));
        fileChooser.setSelectedFile(new File(defaultFilename));
        
        // Show save dialog
        int result = fileChooser.showSaveDialog(frame);
        // Cancelling or closing the dialog returns without touching the frame's busy state.
        if (result != JFileChooser.APPROVE_OPTION) {
            return;
        }
        
        File file = fileChooser.getSelectedFile();
        
        // Ensure .csv extension
        if (!file.getName().toLowerCase().endsWith(".csv")) {
            // The check ignores case, so "log.CSV" is kept as it is while "log" becomes "log.csv".
            // The new File keeps the chosen directory because it is built from the absolute path.
            file = new File(file.getAbsolutePath() + ".csv");
        }
        
        // Check if file exists
        if (file.exists()) {
            // Existence is checked after the extension is added, so the prompt refers to the file
            // that will actually be written. Declining returns before any busy state is set.
            if (!DialogUtils.confirm(frame, "File sudah ada. Timpa?", "Konfirmasi Timpa")) {
                return;
            }
        }
        
        // An effectively-final copy, so the anonymous worker can capture the file variable, which
        // was reassigned above.
        final File exportFile = file;
        logger.info("Exporting {} logs to CSV: {}", logs.size(), file.getAbsolutePath());
        
        // Show progress and disable buttons
        frame.setDownloading(true);
        frame.showProgress(true);
        frame.getStatusBar().showInfo("Mengekspor ke CSV...");
        
        // The result is true after a full write and null when a cancel is seen between rows. An
        // IOException from opening or writing the file propagates to get() in done().
        SwingWorker<Boolean, Integer> worker = new SwingWorker<Boolean, Integer>() {
            
            @Override
            protected Boolean doInBackground() throws Exception {
                // try-with-resources closes the writer on every exit, including the early null
                // return, so a cancelled export leaves a closed partial file for done() to delete.
                try (PrintWriter writer = new PrintWriter(new FileWriter(exportFile))) {
                    // Write header
                    writer.println("Urutan,ID Karyawan,Nama,Metode Verifikasi,Operasi,Waktu");
                    
                    // Write data rows
                    for (int i = 0; i < logs.size(); i++) {
                        // Check for cancellation
                        if (isCancelled()) {
                            logger.info("CSV export cancelled at record {}/{}", i, logs.size());
                            return null;
                        }
                        
                        AttendanceLog log = logs.get(i);
                        
                        // Each row is an unquoted sequence number followed by five quoted fields.
                        // Only the employee ID and the name pass through escapeCsv; the other
                        // fields come from the fixed label tables below or the date formatter. A
                        // null name becomes an empty quoted field.
                        writer.printf("%d,\"%s\",\"%s\",\"%s\",\"%s\",\"%s\"%n",
                            i + 1,
                            escapeCsv(log.getEmployeeId()),
                            escapeCsv(log.getName() != null ? log.getName() : ""),
                            getVerificationMethodName(log.getVerificationMethod()),
                            getOperationTypeName(log.getOperationType()),
                            log.getTimestamp() != null 
                                ? log.getTimestamp().format(CSV_DATE_FORMATTER) 
                                : ""
                        );
                        
                        // Update progress every 100 records
                        if (i % 100 == 0) {
                            // Published only when i is a multiple of 100, using i + 1 and integer
                            // division. For 250 logs this gives 0, 40 and 80 at rows 0, 100 and
                            // 200; done() then hides the bar.
                            publish((i + 1) * 100 / logs.size());
                        }
                    }
                    // PrintWriter keeps write errors to itself, so a full disk surfaces here
                    if (writer.checkError()) {
                        // Thrown inside the try block, so the writer is still closed, and done()
                        // reports it through the generic error dialog.
                        throw new IOException("Gagal menulis file " + exportFile.getAbsolutePath());
                    }
                }
                
                return true;
            }
            
            @Override
            protected void process(List<Integer> chunks) {
                // Only the newest of any batched values is used; every value published here is a
                // percentage from 0 to 100.
                int progress = chunks.get(chunks.size() - 1);
                frame.setProgress(progress, 100, "Mengekspor... " + progress + "%");
            }
            
            @Override
            protected void done() {
                // Three cancel paths (the isCancelled check, a null result and a
                // CancellationException from get()) each set the same status, remove the partial
                // file and write the same audit entry.
                try {
                    // Check if operation was cancelled
                    if (isCancelled()) {
                        logger.info("CSV export was cancelled");
                        frame.getStatusBar().showInfo("Ekspor dibatalkan");
                        
                        // Delete partial file if it exists
                        if (exportFile.exists()) {
                            // Removing the file keeps a half-written CSV from being left beside
                            // finished exports.
                            exportFile.delete();
                            logger.info("Deleted partial export file");
                        }
                        
                        AuditLogger.logButtonClick("EXPORT_CSV_CANCEL",
                            AuditLogger.buildProperties(
                                "file_path", exportFile.getAbsolutePath()
                            )
                        );
                        return;
                    }
                    
                    Boolean success = get();
                    
                    // If success is null, it means operation was cancelled
                    if (success == null) {
                        frame.getStatusBar().showInfo("Ekspor dibatalkan");
                        
                        // Delete partial file if it exists
                        if (exportFile.exists()) {
                            exportFile.delete();
                        }
                        
                        AuditLogger.logButtonClick("EXPORT_CSV_CANCEL",
                            AuditLogger.buildProperties(
                                "file_path", exportFile.getAbsolutePath()
                            )
                        );
                        return;
                    }
                    
                    // The count shown is the size of the table list, which is the same list the
                    // worker wrote row by row.
                    if (success) {
                        logger.info("CSV export successful: {}", exportFile.getAbsolutePath());
                        frame.getStatusBar().showSuccess("Ekspor berhasil");
                        
                        // Log successful export
                        AuditLogger.logButtonClick("EXPORT_CSV_COMPLETE",
                            AuditLogger.buildProperties(
                                "file_path", exportFile.getAbsolutePath(),
                                "logs_exported", logs.size()
                            )
                        );
                        
                        // Only show success message if operation wasn't cancelled
                        String message = String.format(
                            "Berhasil mengekspor %d log ke:\n\n%s",
                            logs.size(), 
                            exportFile.getAbsolutePath()
                        );
                        DialogUtils.showSuccess(frame, message, "Ekspor Selesai");
                    }
                    
                } catch (CancellationException e) {
                    logger.info("CSV export cancelled by user");
                    frame.getStatusBar().showInfo("Ekspor dibatalkan");
                    
                    // Delete partial file if it exists
                    if (exportFile.exists()) {
                        exportFile.delete();
                    }
                    
                    AuditLogger.logButtonClick("EXPORT_CSV_CANCEL",
                        AuditLogger.buildProperties(
                            "file_path", exportFile.getAbsolutePath()
                        )
                    );
                    return;
                    
                } catch (Exception e) {
                    logger.error("Failed to export logs to CSV", e);
                    frame.getStatusBar().showError("Ekspor gagal");
                    // This DialogUtils overload takes the exception itself rather than a prebuilt
                    // message, unlike the download and save error dialogs.
                    DialogUtils.showError(frame, "Gagal mengekspor log ke CSV", e);
                    
                } finally {
                    // Always re-enable buttons in finally block
                    frame.setDownloading(false);
                    frame.showProgress(false);
                }
            }
        };
        
        // Store the worker so it can be cancelled
        frame.setCurrentWorker(worker);
        
        // Execute the worker
        worker.execute();
    }
    
    /**
     * Escape CSV special characters
     */
    private String escapeCsv(String value) {
        // Only doubles embedded quotes; the surrounding quotes come from the printf format. A
        // value such as Shift "A", late therefore becomes the field "Shift ""A"", late", and its
        // comma stays inside one column.
        if (value == null) {
            return "";
        }
        // Escape double quotes by doubling them
        return value.replace("\"", "\"\"");
    }
    
    /**
     * Get verification method display name
     */
    private String getVerificationMethodName(int method) {
        // Maps the device's numeric verification code to the English label written to the CSV.
        // Codes 6 to 14, and any other value not listed, become "Unknown".
        return switch (method) {
            case 0 -> "Password";
            case 1 -> "Fingerprint";
            case 2 -> "Card";
            case 3 -> "Face + Fingerprint";
            case 4 -> "Face + Password";
            case 5 -> "Face + Card";
            case 15 -> "Face";
            default -> "Unknown";
        };
    }
    
    /**
     * Get operation type display name
     */
    private String getOperationTypeName(int type) {
        // Unlisted codes keep their number so they stay distinguishable in the CSV; for example, 7
        // gives "Type 7".
        return switch (type) {
            case 0 -> "Check In";
            case 1 -> "Check Out";
            case 2 -> "Break Out";
            case 3 -> "Break In";
            case 4 -> "OT In";
            case 5 -> "OT Out";
            default -> "Type " + type;
        };
    }
    
    /**
     * Save logs to database asynchronously.
     * Supports cancellation and updates progress during save.
     */
    public void saveLogs() {
        // Get logs from table
        List<AttendanceLog> logs = frame.getTableModel().getAllLogs();
        
        // Same empty-table guard as the export: nothing is confirmed or saved.
        if (logs.isEmpty()) {
            DialogUtils.showWarning(frame, "Tidak ada log untuk disimpan");
            return;
        }
        
        // Check if delete after download is selected
        boolean deleteAfterSave = frame.isDeleteAfterDownloadSelected();
        
        // Show confirmation with delete info
        String message;
        // The checkbox is read once here, before the worker starts, so changing it during the save
        // does not affect whether the device is cleared.
        if (deleteAfterSave) {
            message = String.format("Simpan %d log absensi ke database?\n\n" +
                                  "⚠ Log pada perangkat akan DIHAPUS setelah berhasil disimpan.\n" +
                                  "Log duplikat akan dilewati.", logs.size());
        } else {
            message = String.format("Simpan %d log absensi ke database?\n\n" +
                                  "Log duplikat akan dilewati.", logs.size());
        }
        
        // Declining the prompt returns before the frame is marked busy.
        if (!DialogUtils.confirm(frame, message, "Konfirmasi Simpan")) {
            return;
        }
        
        logger.info("Saving {} logs to database (delete after save: {})", logs.size(), deleteAfterSave);
        
        // Show progress and disable buttons
        frame.setDownloading(true);
        frame.showProgress(true);
        frame.getStatusBar().showInfo("Menyimpan log ke database...");
        
        // The result is the total number of rows inserted. Batches are written one after another,
        // and progress is published once per batch.
        SwingWorker<Integer, Integer> worker = new SwingWorker<Integer, Integer>() {
            
            // saveFailed and failedCount are written by the worker thread and read only on the
            // normal-completion path of done(); the cancel branch uses savedSoFar instead.
            private boolean saveFailed = false;
            // Logs of the batches that failed, and the count saved so far, which a cancelled
            // worker reports since get() then throws
            private int failedCount = 0;
            // volatile because the cancel branch of done() can run as soon as cancel is requested,
            // while doInBackground may still be updating this count.
            private volatile int savedSoFar = 0;
            
            @Override
            protected Integer doInBackground() throws Exception {
                int savedCount = 0;
                int batchSize = 100;
                
                // Process logs in batches
                for (int i = 0; i < logs.size(); i += batchSize) {
                    // Check for cancellation
                    if (isCancelled()) {
                        // Batch numbers are 1-based and the total is rounded up: 250 logs at 100
                        // per batch gives (250 + 99) / 100 = 3 batches.
                        logger.info("Save logs cancelled at batch {}/{}", 
                            i / batchSize + 1, (logs.size() + batchSize - 1) / batchSize);
                        return savedCount; // Return partial count
                    }
                    
                    // end is capped at the list size, so the last batch may be shorter, for
                    // example rows 200 to 250. subList is a view of the table's list, not a copy.
                    int end = Math.min(i + batchSize, logs.size());
                    List<AttendanceLog> batch = logs.subList(i, end);
                    
                    try {
                        // Save batch to database
                        int batchSaved = attendanceDao.insertAttendanceLogs(batch);
                        // batchSaved is what the DAO reports as inserted. The result dialog treats
                        // this as new rows and counts the rest of a successful batch as
                        // duplicates.
                        savedCount += batchSaved;
                        savedSoFar = savedCount;
                        
                        logger.debug("Batch {}-{}: saved {} logs", i, end, batchSaved);
                        
                    } catch (Exception e) {
                        // A failing batch is counted whole in failedCount and the loop moves on.
                        // One bad batch therefore does not stop the others, but it does block the
                        // device clear later.
                        saveFailed = true;
                        failedCount += batch.size();
                        logger.error("Error saving batch {}-{}", i, end, e);
                        // Continue with next batch (partial save)
                    }
                    
                    // Update progress
                    int progress = (end * 100) / logs.size();
                    // Published after every batch, whether it failed or not. Because it uses end,
                    // the last batch always gives 100: 250 logs yield 40, 80 and 100.
                    publish(progress);
                }
                
                return savedCount;
            }
            
            @Override
            protected void process(List<Integer> chunks) {
                // Get latest progress value
                int progress = chunks.get(chunks.size() - 1);
                frame.setProgress(progress, 100, "Menyimpan log... " + progress + "%");
            }
            
            @Override
            protected void done() {
                try {
                    // Check if operation was cancelled
                    if (isCancelled()) {
                        // Reads the volatile counter because get() is not used on this path. With
                        // nothing saved, only an info status is shown; otherwise a warning shows
                        // the saved and total counts.
                        int partialCount = savedSoFar;
                        if (partialCount > 0) {
                            logger.info("Save logs cancelled. Partial save: {} logs", partialCount);
                            frame.getStatusBar().showWarning("Simpan dibatalkan - " + partialCount + " log tersimpan");
                            
                            String cancelMessage = String.format(
                                "Operasi simpan dibatalkan.\n\n" +
                                "Log tersimpan sebelum pembatalan: %d\n" +
                                "Total log: %d",
                                partialCount, logs.size()
                            );
                            DialogUtils.showWarning(frame, cancelMessage, "Simpan Sebagian");
                        } else {
                            logger.info("Save logs cancelled before saving any data");
                            frame.getStatusBar().showInfo("Simpan dibatalkan");
                        }
                        
                        AuditLogger.logButtonClick("SAVE_LOGS_CANCEL",
                            AuditLogger.buildProperties(
                                "device_serial", device.getSerialNumber(),
                                "device_name", device.getName(),
                                "logs_processed", logs.size(),
                                "logs_saved_before_cancel", partialCount
                            )
                        );
                        return;
                    }
                    
                    // Complete operation and get result
                    int savedCount = get();
                    // On normal completion, get() returns savedCount, and saveFailed and
                    // failedCount now hold the totals for the whole run.
                    logger.info("Saved {} logs to database (out of {} total)", savedCount, logs.size());
                    
                    // Log partial failure if it occurred
                    if (saveFailed) {
                        // A partial failure gets its own audit entry here, and the completion
                        // entry below is still written.
                        AuditLogger.logFailure("SAVE_LOGS", "database_batch_failed",
                            "device_serial", device.getSerialNumber(),
                            "device_name", device.getName(),
                            "logs_saved", savedCount,
                            "logs_total", logs.size()
                        );
                    }

                    // Stays false when clearing is not requested, when it is skipped, when it
                    // returns false or when it throws. It is recorded as device_cleared in the
                    // audit entry.
                    boolean deviceCleared = false;

                    // SAFETY CHECK: Only delete logs from device if ALL saves completed successfully
                    if (deleteAfterSave && saveFailed) {
                        // Clearing depends on saveFailed, so a single failed batch keeps every log
                        // on the device, including logs from batches that were inserted.
                        logger.warn("Skipping device log deletion on {}: database save failed, logs preserved on device for retry",
                            device.getName());
                        frame.getStatusBar().showWarning("Log TIDAK dihapus dari perangkat - penyimpanan ke database gagal");
                    } else if (deleteAfterSave) {
                        try {
                            frame.getStatusBar().showInfo("Menghapus log dari perangkat...");
                            // This call runs inside done(), on the event dispatch thread, after
                            // all batches have finished. An exception is logged and leaves
                            // deviceCleared false.
                            deviceCleared = deviceService.clearAttendanceLogs(
                                device.getIpAddress(),
                                device.getPort()
                            );

                            if (deviceCleared) {
                                logger.info("Cleared attendance logs on device {} after database save",
                                    device.getName());
                            } else {
                                logger.warn("Failed to clear attendance logs on device {}",
                                    device.getName());
                            }
                        } catch (Exception e) {
                            logger.error("Error clearing device logs after save: {}", e.getMessage(), e);
                        }
                    }
                    
                    // This status replaces any set above, such as the skipped-deletion warning, so
                    // it is the one left visible.
                    if (saveFailed) {
                        frame.getStatusBar().showWarning(failedCount + " log gagal disimpan");
                    } else {
                        frame.getStatusBar().showSuccess("Log berhasil disimpan");
                    }
                    
                    AuditLogger.logButtonClick("SAVE_LOGS_COMPLETE",
                        AuditLogger.buildProperties(
                            "device_serial", device.getSerialNumber(),
                            "device_name", device.getName(),
                            "logs_processed", logs.size(),
                            "logs_saved", savedCount,
                            "device_cleared", deviceCleared
                        )
                    );
                    
                    // Build result message
                    String resultMessage;
                    // All three messages compute duplicates as total minus saved minus failed.
                    // With 250 logs, batches saving 80 and 40, and one batch of 100 failing, that
                    // is 250 - 120 - 100 = 30. The second branch covers a false result, an
                    // exception and a skipped clear.
                    if (deleteAfterSave && deviceCleared) {
                        resultMessage = String.format(
                            "Simpan selesai:\n\n" +
                            "Log baru disimpan: %d\n" +
                            "Duplikat dilewati: %d\n" +
                            "Total diproses: %d\n\n" +
                            "Log pada perangkat telah dihapus.",
                            savedCount, logs.size() - savedCount - failedCount, logs.size()
                        );
                    } else if (deleteAfterSave && !deviceCleared) {
                        resultMessage = String.format(
                            "Simpan selesai:\n\n" +
                            "Log baru disimpan: %d\n" +
                            "Duplikat dilewati: %d\n" +
                            "Total diproses: %d\n\n" +
                            "⚠ Gagal menghapus log dari perangkat.",
                            savedCount, logs.size() - savedCount - failedCount, logs.size()
                        );
                    } else {
                        resultMessage = String.format(
                            "Simpan selesai:\n\n" +
                            "Log baru disimpan: %d\n" +
                            "Duplikat dilewati: %d\n" +
                            "Total diproses: %d",
                            savedCount, logs.size() - savedCount - failedCount, logs.size()
                        );
                    }
                    
                    // Appended to whichever message was chosen above; the dialog still uses the
                    // success style.
                    if (failedCount > 0) {
                        resultMessage += "\n\n⚠ Gagal disimpan ke database: " + failedCount;
                    }
                    DialogUtils.showSuccess(frame, resultMessage, "Simpan Selesai");
                    
                } catch (CancellationException e) {
                    // Reached if get() throws on cancel despite the check above. The saved count
                    // is not known here, so it is recorded as 0.
                    logger.info("Save logs cancelled by user");
                    frame.getStatusBar().showInfo("Simpan dibatalkan");
                    
                    AuditLogger.logButtonClick("SAVE_LOGS_CANCEL",
                        AuditLogger.buildProperties(
                            "device_serial", device.getSerialNumber(),
                            "device_name", device.getName(),
                            "logs_processed", logs.size(),
                            "logs_saved_before_cancel", 0
                        )
                    );
                    return;
                    
                } catch (Exception e) {
                    logger.error("Failed to save logs to database", e);
                    frame.getStatusBar().showError("Simpan gagal");
                    
                    // Batch errors are caught inside doInBackground, so this branch is reached
                    // only when something outside the batch inserts throws.
                    String errorMessage = "Gagal menyimpan log ke database.\n\n" +
                                        "Error: " + e.getMessage();
                    DialogUtils.showError(frame, errorMessage, "Simpan Gagal");
                    
                } finally {
                    // Re-enable buttons and hide progress
                    frame.setDownloading(false);
                    frame.showProgress(false);
                }
            }
        };
        
        // Store the worker so it can be cancelled
        frame.setCurrentWorker(worker);
        
        // Execute the worker
        worker.execute();
    }
}
