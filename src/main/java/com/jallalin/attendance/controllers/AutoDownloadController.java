package com.jallalin.attendance.controllers;

import com.jallalin.attendance.models.AttendanceLog;
import com.jallalin.attendance.models.MachineInfo;
import com.jallalin.attendance.services.audit.AuditLogger;
import com.jallalin.attendance.services.database.AttendanceDao;
import com.jallalin.attendance.services.database.DeviceDao;
import com.jallalin.attendance.services.device.DeviceService;

import java.awt.event.ActionEvent;
import java.sql.SQLException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingWorker;
import javax.swing.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Centralized controller for automatic attendance data downloads.
 * Implements singleton pattern to ensure only one instance manages
 * the auto-download operation across the application.
 * 
 * Uses an observer pattern to notify listeners of state changes,
 * allowing the UI to stay in sync regardless of which window is open.
 */
public class AutoDownloadController {
    private static final Logger logger = LoggerFactory.getLogger(AutoDownloadController.class);
    /**
     * Every time string passed to listeners uses this pattern: 24-hour clock, to the second.
     */
    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    
    // Singleton instance
    private static AutoDownloadController instance;
    
    // Services
    private static final AttendanceDao attendanceDao = new AttendanceDao();
    private static final DeviceDao deviceDao = new DeviceDao();
    private static final DeviceService deviceService = new DeviceService();
    
    // Auto-download state
    private Timer timer;
    private Timer countdownTimer;
    private List<MachineInfo> selectedDevices;
    private LocalDateTime lastRun;
    private LocalDateTime nextRun;
    private int intervalMillis;
    private boolean isRunning = false;

    /**
     * Guards against overlapping auto-download executions.
     */
    private volatile boolean isExecuting = false;
    private boolean deleteLogsAfterDownload;
    /**
     * Milliseconds until the next run as last computed. The countdown tick refreshes it once a
     * second.
     */
    private long nextRunMillis;
    
    // Listeners for state changes
    private List<AutoDownloadListener> listeners = new ArrayList<>();
    
    private AutoDownloadController() {
        // Private constructor for singleton
    }
    
    /**
     * Gets the singleton instance of the AutoDownloadController.
     * 
     * @return The singleton instance
     */
    public static synchronized AutoDownloadController getInstance() {
        // Synchronized lazy creation, so concurrent callers still get a single instance.
        if (instance == null) {
            instance = new AutoDownloadController();
        }
        return instance;
    }
    
    /**
     * Adds a listener to receive auto-download state change notifications.
     * 
     * @param listener The listener to add
     */
    public void addListener(AutoDownloadListener listener) {
        // A listener added twice is registered and notified only once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            
            // Notify new listener of current state
            if (isRunning) {
                // A listener added while stopped gets no initial callbacks and should assume
                // auto-download is not running.
                listener.onAutoDownloadStateChanged(true);
                if (lastRun != null) {
                    listener.onLastRunUpdated(lastRun.format(TIME_FORMATTER));
                }
                if (nextRun != null) {
                    listener.onNextRunUpdated(nextRun.format(TIME_FORMATTER));
                }
                // This value can be up to one second old, since only the countdown tick recomputes
                // it.
                listener.onTimeRemainingUpdated(formatDuration(nextRunMillis));
            }
        }
    }
    
    /**
     * Removes a listener from receiving notifications.
     * 
     * @param listener The listener to remove
     */
    public void removeListener(AutoDownloadListener listener) {
        listeners.remove(listener);
    }
    
    /**
     * Notifies all listeners of auto-download state change.
     */
    private void notifyStateChanged(boolean running) {
        // Iterating over a copy lets a listener add or remove listeners during its callback
        // without a ConcurrentModificationException.
        for (AutoDownloadListener listener : new ArrayList<>(listeners)) {
            listener.onAutoDownloadStateChanged(running);
        }
    }
    
    /**
     * Notifies all listeners of last run time update.
     */
    private void notifyLastRunUpdated(String time) {
        for (AutoDownloadListener listener : new ArrayList<>(listeners)) {
            listener.onLastRunUpdated(time);
        }
    }
    
    /**
     * Notifies all listeners of next run time update.
     */
    private void notifyNextRunUpdated(String time) {
        for (AutoDownloadListener listener : new ArrayList<>(listeners)) {
            listener.onNextRunUpdated(time);
        }
    }
    
    /**
     * Notifies all listeners of time remaining update.
     */
    private void notifyTimeRemainingUpdated(String time) {
        for (AutoDownloadListener listener : new ArrayList<>(listeners)) {
            listener.onTimeRemainingUpdated(time);
        }
    }
    
    /**
     * Notifies all listeners of a status message.
     */
    private void notifyStatusMessage(String message, StatusType type) {
        for (AutoDownloadListener listener : new ArrayList<>(listeners)) {
            listener.onStatusMessage(message, type);
        }
    }
    
    /**
     * Starts automatic log downloads with the specified configuration.
     * 
     * @param interval The interval value
     * @param unit The time unit (Menit/Jam/Hari)
     * @param deleteLogs Whether to delete logs from devices after download
     * @param devices The list of devices to download from
     * @param immediateFirstDownload Whether to do the first download immediately
     */
    public void startAutoDownload(int interval, String unit, boolean deleteLogs, List<MachineInfo> devices, boolean immediateFirstDownload) {
        // With a null or empty list nothing starts and the running state is unchanged; listeners
        // only get a warning.
        if (devices == null || devices.isEmpty()) {
            notifyStatusMessage("Pilih setidaknya satu perangkat untuk unduh otomatis", StatusType.WARNING);
            return;
        }
        
        // The caller's list is kept by reference, and the background worker iterates it on every
        // run.
        this.selectedDevices = devices;
        
        logger.info("Starting auto download: {} device(s), interval: {} {}, delete logs: {}, immediate: {}",
                selectedDevices.size(), interval, unit, deleteLogs, immediateFirstDownload);
        
        this.deleteLogsAfterDownload = deleteLogs;
        
        // Convert to milliseconds
        intervalMillis = convertToMilliseconds(interval, unit);
        
        // A start while running replaces the timers, so the old ones are stopped first
        if (timer != null) timer.stop();
        if (countdownTimer != null) countdownTimer.stop();

        // Create and start timer
        timer = new Timer(intervalMillis, (ActionEvent e) -> {
            // A Swing Timer repeats by default and fires on the event dispatch thread, so this
            // runs every intervalMillis.
            executeDownload();
        });
        
        // Create countdown/heartbeat timer that ticks every second
        countdownTimer = new Timer(1000, (ActionEvent e) -> {
            // Only refreshes the displayed countdown and never triggers a download.
            updateCountdown();
        });
        
        // Handle immediate first download by adjusting timer delay
        if (immediateFirstDownload) {
            // Execute immediately by setting no delay for the first execution
            timer.setInitialDelay(0);
            // With an initial delay of 0, the first tick fires as soon as the event thread is
            // free. Later ticks follow every intervalMillis.
            nextRunMillis = 0;
            nextRun = LocalDateTime.now();
        } else {
            nextRunMillis = intervalMillis;
            // The long multiply keeps this from overflowing int. For example, 30 Menit is
            // 1,800,000 ms, which becomes 1,800,000,000,000 ns.
            nextRun = LocalDateTime.now().plusNanos(intervalMillis * 1_000_000L);
        }
        
        notifyNextRunUpdated(nextRun.format(TIME_FORMATTER));
        timer.start();
        countdownTimer.start();
        
        // Set only after both timers have started.
        isRunning = true;
        
        // Audit log the start of auto-download
        AuditLogger.logButtonClick("AUTO_DOWNLOAD_START", 
            AuditLogger.buildProperties(
                "interval", interval,
                "unit", unit,
                "device_count", devices.size(),
                "delete_after_download", deleteLogs,
                "immediate_first_download", immediateFirstDownload
            ));
        
        notifyStateChanged(true);
        
        if (immediateFirstDownload) {
            notifyStatusMessage("Unduh otomatis dimulai - unduh pertama segera", StatusType.SUCCESS);
        } else {
            notifyStatusMessage(String.format("Unduh otomatis dimulai - unduh pertama dalam %s", 
                formatDuration(intervalMillis)), StatusType.SUCCESS);
        }
        
        logger.info("Auto download timer started with {}ms interval, immediate: {}", intervalMillis, immediateFirstDownload);
    }
    
    /**
     * Stops the automatic log download timer.
     */
    public void stopAutoDownload() {
        // Works even if never started, because null or stopped timers are skipped.
        if (timer != null && timer.isRunning()) {
            timer.stop();
            logger.info("Auto download timer stopped");
        }
        
        if (countdownTimer != null && countdownTimer.isRunning()) {
            countdownTimer.stop();
            logger.info("Countdown timer stopped");
        }
        
        // Listeners are notified even when already stopped. A download already handed to its
        // worker is not stopped, and its done() still reports a result.
        isRunning = false;
        
        AuditLogger.logButtonClick("AUTO_DOWNLOAD_STOP");
        notifyStateChanged(false);
        notifyNextRunUpdated("N/A");
        notifyTimeRemainingUpdated("N/A");
        notifyStatusMessage("Unduh otomatis dihentikan", StatusType.INFO);
        
        logger.info("Auto download stopped");
    }
    
    /**
     * Updates the countdown timer display value.
     * Called every second to provide live feedback.
     */
    private void updateCountdown() {
        if (nextRun != null) {
            // Calculate remaining time
            long remaining = Duration.between(LocalDateTime.now(), nextRun).toMillis();
            // Clamped to zero so an overdue run shows "0s" rather than something like "-5s".
            nextRunMillis = Math.max(0, remaining);
            
            String timeRemainingStr = formatDuration(nextRunMillis);
            notifyTimeRemainingUpdated(timeRemainingStr);
        }
    }
    
    /**
     * Executes the automatic download from all selected devices.
     */
    private void executeDownload() {
        // Reentrancy guard: skip if previous execution is still running
        if (isExecuting) {
            // The overlapping tick is skipped, not queued. The next attempt is a full interval
            // later, and lastRun is left unchanged.
            logger.warn("Skipping auto download - previous execution still running");
            
            // Update next run time
            nextRun = LocalDateTime.now().plusNanos(intervalMillis * 1_000_000L);
            nextRunMillis = intervalMillis; // Reset countdown
            notifyNextRunUpdated(nextRun.format(TIME_FORMATTER));
            
            notifyStatusMessage(String.format("Melewati unduh - eksekusi sebelumnya masih berjalan. Mencoba lagi dalam %s", 
                formatDuration(intervalMillis)), StatusType.WARNING);
            return;
        }
        
        // The timer action and done() both run on the event dispatch thread, so this flag is set
        // and cleared on that thread.
        isExecuting = true;
        logger.info("Executing auto download for {} device(s)", selectedDevices.size());
        
        // Update last run time
        lastRun = LocalDateTime.now();
        notifyLastRunUpdated(lastRun.format(TIME_FORMATTER));
        
        // Update next run time
        nextRun = lastRun.plusNanos(intervalMillis * 1_000_000L);
        nextRunMillis = intervalMillis; // Reset countdown
        notifyNextRunUpdated(nextRun.format(TIME_FORMATTER));
        
        // Execute download in background using SwingWorker
        SwingWorker<DownloadResult, Void> worker = new SwingWorker<>() {
            @Override
            protected DownloadResult doInBackground() throws Exception {
                int totalLogs = 0;
                int successDevices = 0;
                int errorDevices = 0;
                
                // Devices are processed one at a time, and a failure on one device does not stop
                // the others.
                for (MachineInfo device : selectedDevices) {
                    try {
                        logger.info("Auto downloading from device: {}", device.getName());
                        
                        // DeviceService connects, reads and sets the serial on each log, for
                        // ZKTeco and Targetmax devices alike.
                        List<AttendanceLog> logs;
                        try {
                            logs = deviceService.downloadAttendanceLogs(device.getIpAddress(), device.getPort(),
                                device.getSerialNumber());
                        } catch (DeviceService.DeviceException e) {
                            logger.error("Failed to connect to device: {}", device.getName(), e);
                            AuditLogger.logFailure("AUTO_DOWNLOAD_DEVICE", "connection_failed",
                                "device_serial", device.getSerialNumber(),
                                "device_name", device.getName());
                            errorDevices++;
                            continue;
                        }
                        
                        // A null or empty result saves and deletes nothing, and the device still
                        // counts as a success.
                        if (logs != null && !logs.isEmpty()) {
                            // Save to database. If the save fails the logs are not
                            // deleted from the device, so the next sync can pick them up.
                            int savedCount = 0;
                            boolean persisted = false;
                            try {
                                savedCount = attendanceDao.insertAttendanceLogs(logs);
                                persisted = true;
                            } catch (SQLException e) {
                                logger.error("Failed to save logs from {} to database; logs kept on device",
                                    device.getName(), e);
                                AuditLogger.logFailure("AUTO_DOWNLOAD_SAVE", "database_save_failed",
                                    "device_serial", device.getSerialNumber(),
                                    "device_name", device.getName(),
                                    "log_count", logs.size());
                            }
                            // totalLogs adds the count the DAO returns, not the number of records
                            // read. After a failed save this adds 0, and the device counts as
                            // failed below.
                            totalLogs += savedCount;
                            
                            logger.info("Downloaded {} logs from {}", savedCount, device.getName());
                            
                            // Delete from device only when the logs were actually persisted
                            // and the user opted in.
                            if (deleteLogsAfterDownload) {
                                if (persisted) {
                                    try {
                                        // A failed or throwing delete is only logged and does not
                                        // turn the device into an error.
                                        boolean deleted = deviceService.clearAttendanceLogs(
                                            device.getIpAddress(), device.getPort());
                                        if (deleted) {
                                            logger.info("Deleted {} logs from device: {}", 
                                                logs.size(), device.getName());
                                        } else {
                                            logger.warn("Failed to delete logs from device: {}", device.getName());
                                        }
                                    } catch (Exception e) {
                                        logger.error("Error deleting logs from device: {}", device.getName(), e);
                                    }
                                } else {
                                    logger.warn("Skipping log deletion on {}: database save failed, "
                                        + "logs preserved on device for retry", device.getName());
                                }
                            }
                            if (!persisted) {
                                errorDevices++;
                                continue;
                            }
                        }
                        
                        successDevices++;
                        
                    } catch (Exception e) {
                        logger.error("Error downloading from device: " + device.getName(), e);
                        errorDevices++;
                    }
                }
                
                // Each device increments exactly one counter, so successDevices + errorDevices
                // equals selectedDevices.size().
                return new DownloadResult(totalLogs, successDevices, errorDevices);
            }
            
            @Override
            protected void done() {
                try {
                    // get() rethrows any exception from doInBackground wrapped in an
                    // ExecutionException, and that wrapper's message is what gets reported below.
                    DownloadResult result = get();
                    
                    String message = String.format("Unduh otomatis selesai: %d log dari %d perangkat",
                            result.totalLogs, result.successDevices);
                    
                    // Any failed device downgrades the whole run to WARNING, even if logs from
                    // other devices were saved.
                    if (result.errorDevices > 0) {
                        message += String.format(" (%d gagal)", result.errorDevices);
                        notifyStatusMessage(message, StatusType.WARNING);
                    } else {
                        notifyStatusMessage(message, StatusType.SUCCESS);
                    }
                    
                    logger.info("Auto download complete: {} logs, {} success, {} errors",
                            result.totalLogs, result.successDevices, result.errorDevices);
                    
                    AuditLogger.logButtonClick("AUTO_DOWNLOAD_COMPLETE",
                        AuditLogger.buildProperties(
                            "total_logs", result.totalLogs,
                            "success_devices", result.successDevices,
                            "error_devices", result.errorDevices
                        ));
                    
                } catch (Exception e) {
                    logger.error("Auto download failed", e);
                    AuditLogger.logFailure("AUTO_DOWNLOAD", e.getMessage());
                    notifyStatusMessage("Unduh otomatis gagal: " + e.getMessage(), StatusType.ERROR);
                } finally {
                    // Cleared in finally so a failed run cannot block every later tick.
                    isExecuting = false;
                }
            }
        };
        
        worker.execute();
    }
    
    /**
     * Converts time interval to milliseconds based on the selected unit.
     * 
     * @param interval The interval value
     * @param unit The time unit
     * @return The interval in milliseconds
     */
    private int convertToMilliseconds(int interval, String unit) {
        long millis;
        // Switching on a null String throws NullPointerException, so unit must not be null.
        switch (unit) {
            case "Menit":
                // Long literals keep the product in long. For example, 15 Menit gives 900,000 ms.
                millis = interval * 60L * 1000L;
                break;
            case "Jam":
                millis = interval * 60L * 60L * 1000L;
                break;
            case "Hari":
                millis = interval * 24L * 60L * 60L * 1000L;
                break;
            default:
                // Any unrecognised unit is treated as Jam (hours).
                logger.warn("Unknown time unit: {}, defaulting to hours", unit);
                millis = interval * 60L * 60L * 1000L;
                break;
        }

        // javax.swing.Timer takes an int delay; clamp longer intervals to the
        // max int delay (~24.8 days) instead of overflowing on the cast.
        if (millis > Integer.MAX_VALUE) {
            // For example, 25 Hari is 2,160,000,000 ms, which is above 2,147,483,647, so it is
            // clamped.
            logger.warn("Interval {} {} exceeds max Timer delay, clamping to ~24.8 days",
                    interval, unit);
            return Integer.MAX_VALUE;
        }
        return (int) millis;
    }
    
    /**
     * Checks if auto-download is currently running.
     * 
     * @return true if running
     */
    public boolean isRunning() {
        return isRunning;
    }
    
    /**
     * Gets the currently selected devices for auto-download.
     * 
     * @return The list of selected devices
     */
    public List<MachineInfo> getSelectedDevices() {
        // Returns the stored list itself. It is null until startAutoDownload has accepted a device
        // list.
        return selectedDevices;
    }
    
    /**
     * Checks if log deletion is enabled after download.
     * 
     * @return true if logs will be deleted after download
     */
    public boolean isDeleteLogsEnabled() {
        return deleteLogsAfterDownload;
    }
    
    /**
     * Formats milliseconds into a human-readable duration string.
     */
    private String formatDuration(long millis) {
        // Sub-second remainders are dropped. For example, 90,061,000 ms gives "1d 1h 1m 1s" and
        // 999 ms gives "0s".
        long totalSeconds = millis / 1000;
        long totalMinutes = totalSeconds / 60;
        long totalHours = totalMinutes / 60;
        long days = totalHours / 24;

        totalSeconds = totalSeconds % 60;
        totalMinutes = totalMinutes % 60;
        totalHours = totalHours % 24;

        // Leading zero units are omitted but inner zeros are kept, so 3,600,000 ms gives "1h 0m
        // 0s".
        if (days > 0) {
            return String.format("%dd %dh %dm %ds", days, totalHours, totalMinutes, totalSeconds);
        } else if (totalHours > 0) {
            return String.format("%dh %dm %ds", totalHours, totalMinutes, totalSeconds);
        } else if (totalMinutes > 0) {
            return String.format("%dm %ds", totalMinutes, totalSeconds);
        } else {
            return String.format("%ds", totalSeconds);
        }
    }
    
    /**
     * Status message types for UI feedback.
     */
    public enum StatusType {
        INFO,
        SUCCESS,
        WARNING,
        ERROR
    }
    
    /**
     * Result object for download operations.
     */
    private static class DownloadResult {
        final int totalLogs;
        final int successDevices;
        final int errorDevices;
        
        DownloadResult(int totalLogs, int successDevices, int errorDevices) {
            this.totalLogs = totalLogs;
            this.successDevices = successDevices;
            this.errorDevices = errorDevices;
        }
    }
    
    /**
     * Listener interface for auto-download state changes.
     */
    public interface AutoDownloadListener {
        /**
         * Called when auto-download state changes (started/stopped).
         * 
         * @param isRunning Whether auto-download is now running
         */
        void onAutoDownloadStateChanged(boolean isRunning);
        
        /**
         * Called when last run time is updated.
         * 
         * @param lastRunTime Formatted last run time string
         */
        void onLastRunUpdated(String lastRunTime);
        
        /**
         * Called when next run time is updated.
         * 
         * @param nextRunTime Formatted next run time string
         */
        void onNextRunUpdated(String nextRunTime);
        
        /**
         * Called when time remaining is updated.
         * 
         * @param timeRemaining Formatted time remaining string
         */
        void onTimeRemainingUpdated(String timeRemaining);
        
        /**
         * Called when a status message should be displayed.
         * 
         * @param message The status message
         * @param type The message type for styling
         */
        void onStatusMessage(String message, StatusType type);
    }
}
