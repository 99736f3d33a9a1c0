/*
 * Runs administrative actions against one attendance device from a settings window: reading and
 * setting its clock, restarting it, showing firmware and storage figures, clearing logs or all
 * data, refreshing, sending LCD text, listing options, and reading or clearing its operations log.
 * Each public action follows one shape: mark the frame as loading, post a status message, run the
 * device call in a SwingWorker's doInBackground off the event thread, then in done() on the event
 * thread read the result with get(), update the status bar, show a dialog and log, and call
 * setLoading(false) in a finally block. Most device calls go through DeviceOperationHelper, which
 * is handed the stored MachineInfo and a lambda that receives the adapter. The two clearing
 * actions use its WithLock variant instead, and refreshData drives a ZKTecoAdapter by hand.
 * Follow-up actions, such as clearing the LCD or clearing the operations log, are started from the
 * done() of the action that prompts for them.
 */
package com.jallalin.attendance.controllers;

import com.jallalin.attendance.models.DeviceTimeInfo;
import com.jallalin.attendance.models.MachineInfo;
import com.jallalin.attendance.services.audit.AuditLogger;
import com.jallalin.attendance.services.device.DeviceOperationHelper;
import com.jallalin.attendance.services.device.ZKTecoAdapter;
import com.jallalin.attendance.views.DeviceSettingFrame;
import com.jallalin.attendance.views.utils.DialogUtils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no state besides the frame and device, so the actions do not depend on each other, except
 * where one starts another from its done().
 */
public class DeviceSettingController {

    private static final Logger logger = LoggerFactory.getLogger(DeviceSettingController.class);

    /**
     * The window whose loading flag, status bar and dialogs every action drives; calls on it
     * happen either before the worker starts or inside done(), never in doInBackground.
     */
    private DeviceSettingFrame frame;
    /**
     * The device every action targets. Its name, address, port and serial feed log lines, audit
     * properties and the info dialog, and the object itself is handed to DeviceOperationHelper.
     */
    private MachineInfo device;

    public DeviceSettingController(DeviceSettingFrame frame, MachineInfo device) {
        this.frame = frame;
        this.device = device;
    }

    /**
     * Reads the device clock without asking for confirmation. The lambda turns a null
     * DeviceTimeInfo into a null time rather than failing, so done() passes null to the frame and
     * still reports success. A thrown error instead clears the shown time and opens an error
     * dialog.
     */
    public void getDeviceTime() {
        logger.info("Getting device time from: {}", device.getName());
        frame.setLoading(true);
        frame.getStatusBar().showInfo("Menghubungkan ke perangkat...");

        // A new worker is built on each call because a SwingWorker instance can execute only once.
        SwingWorker<LocalDateTime, Void> worker = new SwingWorker<LocalDateTime, Void>() {
            @Override
            protected LocalDateTime doInBackground() throws Exception {
                // Whatever the lambda returns becomes the worker's result, which get() later
                // yields in done().
                return DeviceOperationHelper.executeOnDevice(device, adapter -> {
                    DeviceTimeInfo timeInfo = adapter.getDeviceTime();
                    return timeInfo != null ? timeInfo.getDateTime() : null;
                });
            }

            @Override
            protected void done() {
                try {
                    // get() does not block here because done() runs only after doInBackground has
                    // finished. An exception from the background step arrives wrapped in
                    // ExecutionException and lands in the catch.
                    LocalDateTime deviceTime = get();
                    frame.setDeviceTime(deviceTime);
                    frame.getStatusBar().showSuccess("Waktu perangkat berhasil diambil");
                    logger.info("Device time: {}", deviceTime);

                } catch (Exception e) {
                    logger.error("Failed to get device time", e);
                    frame.setDeviceTime(null);
                    frame.getStatusBar().showError("Gagal mengambil waktu perangkat");
                    DialogUtils.showError(frame, "Gagal mengambil waktu perangkat", e);
                } finally {
                    // Runs on every path, so the loading state set before execute() is lifted even
                    // when showing the error dialog is the last thing done.
                    frame.setLoading(false);
                }
            }
        };

        // execute() returns at once: the method ends while the device call is still running, and
        // the frame stays in loading mode until done() reaches its finally.
        worker.execute();
    }

    public void syncDeviceTime() {
        logger.info("Syncing device time with PC for: {}", device.getName());

        // Captured before the confirmation prompt, so the value written is exactly the one shown
        // to the user; time spent reading the prompt is not added. On success the frame shows this
        // same value rather than re-reading the device.
        LocalDateTime pcTime = LocalDateTime.now();
        String message = String.format(
            "Atur waktu perangkat ke waktu PC saat ini?\n\n" +
            "Waktu PC: %s\n\n" +
            "Ini akan memperbarui jam internal perangkat.",
            pcTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        );

        // Cancelling returns before setLoading(true), so there is nothing to undo.
        if (!DialogUtils.confirm(frame, message, "Konfirmasi Sinkronisasi")) {
            return;
        }

        frame.setLoading(true);
        frame.getStatusBar().showInfo("Mengatur waktu perangkat...");

        SwingWorker<Boolean, Void> worker = new SwingWorker<Boolean, Void>() {
            @Override
            protected Boolean doInBackground() throws Exception {
                // The boolean from setDeviceTime becomes the result. False means the call
                // completed without the device accepting the time, and done() reports that
                // separately from an exception.
                return DeviceOperationHelper.executeOnDevice(device, adapter ->
                    adapter.setDeviceTime(pcTime)
                );
            }

            @Override
            protected void done() {
                try {
                    boolean success = get();
                    if (success) {
                        frame.setDeviceTime(pcTime);
                        frame.getStatusBar().showSuccess("Waktu perangkat berhasil disinkronkan");
                        logger.info("Device time set to: {}", pcTime);
                        DialogUtils.showInfo(frame, "Waktu perangkat berhasil disinkronkan dengan waktu PC.", "Sinkronisasi Selesai");
                    } else {
                        frame.getStatusBar().showError("Gagal mengatur waktu perangkat");
                        DialogUtils.showError(frame, "Gagal mengatur waktu perangkat");
                    }

                } catch (InterruptedException | ExecutionException e) {
                    // This catch names only the two checked exceptions of get(), whereas the other
                    // actions catch Exception.
                    logger.error("Failed to sync device time", e);
                    frame.getStatusBar().showError("Gagal sinkronisasi waktu perangkat");
                    DialogUtils.showError(frame, "Gagal sinkronisasi waktu perangkat", e);
                } finally {
                    frame.setLoading(false);
                }
            }
        };

        worker.execute();
    }

    /**
     * Sends the restart command without a confirmation prompt. Both outcomes write an audit record
     * keyed DEVICE_RESTART: success goes through logButtonClick with serial and name as
     * properties, and failure goes through logFailure with either the fixed reason
     * device_returned_failure or the exception message.
     */
    public void restartDevice() {
        logger.info("Restarting device: {}", device.getName());
        frame.setLoading(true);
        frame.getStatusBar().showInfo("Me-restart perangkat...");

        SwingWorker<Boolean, Void> worker = new SwingWorker<Boolean, Void>() {
            @Override
            protected Boolean doInBackground() throws Exception {
                return DeviceOperationHelper.executeOnDevice(device, adapter ->
                    adapter.restartDevice()
                );
            }

            @Override
            protected void done() {
                try {
                    boolean success = get();
                    if (success) {
                        frame.getStatusBar().showSuccess("Perintah restart perangkat terkirim");
                        logger.info("Device restart initiated");

                        // Audit log the restart
                        AuditLogger.logButtonClick("DEVICE_RESTART",
                            AuditLogger.buildProperties(
                                "device_serial", device.getSerialNumber(),
                                "device_name", device.getName()
                            )
                        );

                        // Tells the user the device will be unreachable for a while after the
                        // command; the worker itself does not wait for the device to come back.
                        DialogUtils.showInfo(frame,
                            "Perintah restart perangkat telah dikirim.\n\n" +
                            "Perangkat akan offline selama kurang lebih 30-60 detik.",
                            "Restart Dimulai");
                    } else {
                        frame.getStatusBar().showError("Gagal me-restart perangkat");

                        AuditLogger.logFailure("DEVICE_RESTART", "device_returned_failure",
                            "device_serial", device.getSerialNumber(),
                            "device_name", device.getName());

                        DialogUtils.showError(frame, "Gagal me-restart perangkat");
                    }

                } catch (Exception e) {
                    logger.error("Failed to restart device", e);
                    frame.getStatusBar().showError("Gagal me-restart perangkat");

                    // For a worker failure this is the ExecutionException's message, which carries
                    // the text of the underlying cause.
                    AuditLogger.logFailure("DEVICE_RESTART", e.getMessage(),
                        "device_serial", device.getSerialNumber(),
                        "device_name", device.getName());

                    DialogUtils.showError(frame, "Gagal me-restart perangkat", e);
                } finally {
                    frame.setLoading(false);
                }
            }
        };

        worker.execute();
    }

    /**
     * Makes two calls in one device session, firmware version then storage info, and bundles them
     * in a DeviceInfoResult because the callback returns a single value.
     */
    public void showDeviceInfo() {
        logger.info("Getting device info for: {}", device.getName());
        frame.setLoading(true);
        frame.getStatusBar().showInfo("Mengambil informasi perangkat...");

        SwingWorker<DeviceInfoResult, Void> worker = new SwingWorker<DeviceInfoResult, Void>() {
            @Override
            protected DeviceInfoResult doInBackground() throws Exception {
                return DeviceOperationHelper.executeOnDevice(device, adapter -> {
                    String version = adapter.getFirmwareVersion();
                    ZKTecoAdapter.DeviceInfo info = adapter.getDeviceStorageInfo();
                    return new DeviceInfoResult(version, info);
                });
            }

            @Override
            protected void done() {
                try {
                    DeviceInfoResult result = get();

                    // The counts are multiplied by 100.0, so each division is done in doubles.
                    // Without the capacity guard, a zero capacity would print Infinity or NaN
                    // rather than throw. Example: 150 users of 1000 gives 150 * 100.0 / 1000 =
                    // 15.0, printed as 15.0%. A null version prints the fallback text, while a
                    // null info object throws here and is handled by the catch like any other
                    // failure.
                    String message = String.format(
                        "Perangkat: %s\n" +
                        "IP: %s:%d\n" +
                        "Serial: %s\n" +
                        "\n" +
                        "Versi Firmware: %s\n" +
                        "\n" +
                        "Informasi Penyimpanan:\n" +
                        "  Karyawan: %d / %d (%.1f%% penuh)\n" +
                        "  Log: %d / %d (%.1f%% penuh)",
                        device.getName(),
                        device.getIpAddress(), device.getPort(),
                        device.getSerialNumber(),
                        result.version != null ? result.version : "Tidak diketahui",
                        result.info.userCount, result.info.userCapacity,
                            result.info.userCapacity > 0 ? result.info.userCount * 100.0 / result.info.userCapacity : 0.0,
                        result.info.logCount, result.info.logCapacity,
                            result.info.logCapacity > 0 ? result.info.logCount * 100.0 / result.info.logCapacity : 0.0
                    );

                    DialogUtils.showInfo(frame, message, "Informasi Perangkat");
                    frame.getStatusBar().showSuccess("Informasi perangkat berhasil diambil");
                    logger.info("Device info - Version: {}, Users: {}/{}, Logs: {}/{}",
                        result.version, result.info.userCount, result.info.userCapacity,
                        result.info.logCount, result.info.logCapacity);

                } catch (Exception e) {
                    logger.error("Failed to get device info", e);
                    frame.getStatusBar().showError("Gagal mengambil informasi perangkat");
                    DialogUtils.showError(frame, "Gagal mengambil informasi perangkat", e);
                } finally {
                    frame.setLoading(false);
                }
            }
        };

        worker.execute();
    }

    /**
     * Immutable pair carried from the background thread to done(); its fields are read directly.
     */
    private static class DeviceInfoResult {
        final String version;
        final ZKTecoAdapter.DeviceInfo info;

        DeviceInfoResult(String version, ZKTecoAdapter.DeviceInfo info) {
            this.version = version;
            this.info = info;
        }
    }

    /**
     * Wipes the attendance records with no prompt of its own, going through
     * executeOnDeviceWithLock. Audit events differ by outcome: DEVICE_CLEAR_LOGS_COMPLETE on
     * success, and DEVICE_CLEAR_LOGS through logFailure on a false result or an exception.
     */
    public void clearAttendanceLogs() {
        logger.info("Clearing attendance logs from: {}", device.getName());
        frame.setLoading(true);
        frame.getStatusBar().showInfo("Menghapus log absensi...");

        SwingWorker<Boolean, Void> worker = new SwingWorker<Boolean, Void>() {
            @Override
            protected Boolean doInBackground() throws Exception {
                // The locked variant is used here and in clearAllData only; what it guards is
                // decided inside DeviceOperationHelper.
                return DeviceOperationHelper.executeOnDeviceWithLock(device, adapter ->
                    adapter.clearAttendanceRecords()
                );
            }

            @Override
            protected void done() {
                try {
                    boolean success = get();
                    if (success) {
                        frame.getStatusBar().showSuccess("Log absensi telah dihapus");
                        logger.info("Attendance logs cleared successfully");

                        AuditLogger.logButtonClick("DEVICE_CLEAR_LOGS_COMPLETE",
                            AuditLogger.buildProperties(
                                "device_serial", device.getSerialNumber(),
                                "device_name", device.getName()
                            )
                        );

                        DialogUtils.showInfo(frame, "Semua log absensi telah dihapus dari perangkat.");
                    } else {
						frame.getStatusBar().showError("Gagal menghapus log");

						AuditLogger.logFailure("DEVICE_CLEAR_LOGS", "device_returned_failure",
							"device_serial", device.getSerialNumber(),
							"device_name", device.getName());

						DialogUtils.showError(frame, "Gagal menghapus log absensi");
					}

                } catch (Exception e) {
                    logger.error("Failed to clear attendance logs", e);
                    frame.getStatusBar().showError("Gagal menghapus log");

                    AuditLogger.logFailure("DEVICE_CLEAR_LOGS", e.getMessage(),
                        "device_serial", device.getSerialNumber(),
                        "device_name", device.getName());

                    DialogUtils.showError(frame, "Gagal menghapus log absensi", e);
                } finally {
                    frame.setLoading(false);
                }
            }
        };

        worker.execute();
    }

    /**
     * Same shape as clearAttendanceLogs, with DEVICE_CLEAR_ALL audit keys, but the device call is
     * clearAllData followed by a refresh in the same session.
     */
    public void clearAllData() {
        logger.info("Clearing ALL data from: {}", device.getName());
        frame.setLoading(true);
        frame.getStatusBar().showInfo("Menghapus semua data...");

        SwingWorker<Boolean, Void> worker = new SwingWorker<Boolean, Void>() {
            @Override
            protected Boolean doInBackground() throws Exception {
                return DeviceOperationHelper.executeOnDeviceWithLock(device, adapter -> {
                    // refreshData is called whatever clearAllData returned, and its own result is
                    // dropped, so only clearAllData's answer decides success. If refreshData
                    // throws, the whole action takes the exception path even when the clear went
                    // through.
                    boolean success = adapter.clearAllData();
                    adapter.refreshData();
                    return success;
                });
            }

            @Override
            protected void done() {
                try {
                    boolean success = get();
                    if (success) {
                        frame.getStatusBar().showSuccess("Semua data telah dihapus");
                        logger.info("All data cleared successfully");

                        AuditLogger.logButtonClick("DEVICE_CLEAR_ALL_COMPLETE",
                            AuditLogger.buildProperties(
                                "device_serial", device.getSerialNumber(),
                                "device_name", device.getName()
                            )
                        );

                        // Success is shown as a warning dialog rather than an info one, listing
                        // what the device no longer holds.
                        DialogUtils.showWarning(frame,
                            "Semua data telah dihapus dari perangkat.\n\n" +
                            "Termasuk:\n" +
                            "- Semua Karyawan\n" +
                            "- Semua template biometrik\n" +
                            "- Semua log absensi");
                    } else {
						frame.getStatusBar().showError("Gagal menghapus semua data");

						AuditLogger.logFailure("DEVICE_CLEAR_ALL", "device_returned_failure",
							"device_serial", device.getSerialNumber(),
							"device_name", device.getName());

						DialogUtils.showError(frame, "Gagal menghapus semua data");
					}

                } catch (Exception e) {
                    logger.error("Failed to clear all data", e);
                    frame.getStatusBar().showError("Gagal menghapus semua data");

                    AuditLogger.logFailure("DEVICE_CLEAR_ALL", e.getMessage(),
                        "device_serial", device.getSerialNumber(),
                        "device_name", device.getName());

                    DialogUtils.showError(frame, "Gagal menghapus semua data", e);
                } finally {
                    frame.setLoading(false);
                }
            }
        };

        worker.execute();
    }

    /**
     * Manages the adapter directly instead of through DeviceOperationHelper: it connects with the
     * stored IP and port, calls refreshData, and disconnects on both the normal and the exception
     * path.
     */
    public void refreshData() {
        logger.info("Refreshing device data for: {}", device.getName());
        frame.setLoading(true);
        frame.getStatusBar().showInfo("Memperbarui data perangkat...");

        SwingWorker<Boolean, Void> worker = new SwingWorker<Boolean, Void>() {
            @Override
            protected Boolean doInBackground() throws Exception {
                ZKTecoAdapter adapter = new ZKTecoAdapter();
                try {
                    boolean connected = adapter.connect(device.getIpAddress(), device.getPort());
                    if (!connected) {
                        // A false from connect becomes an exception, so done() reports it through
                        // the catch with the error dialog rather than as a plain false result.
                        throw new Exception("Failed to connect to device");
                    }

                    // Success is decided by refreshData's answer alone; the disconnect runs before
                    // that answer is returned.
                    boolean success = adapter.refreshData();
                    adapter.disconnect();
                    return success;

                } catch (Exception e) {
                    // Disconnects before rethrowing, so the adapter is also disconnected when
                    // connect or refresh fails. The rethrown exception reaches done() wrapped in
                    // ExecutionException.
                    adapter.disconnect();
                    throw e;
                }
            }

            @Override
            protected void done() {
                try {
                    boolean success = get();
                    if (success) {
                        frame.getStatusBar().showSuccess("Data perangkat diperbarui");
                        logger.info("Device data refreshed successfully");
                        DialogUtils.showInfo(frame, "Data perangkat telah diperbarui.");
                    } else {
                        frame.getStatusBar().showError("Gagal memperbarui data");
                        DialogUtils.showError(frame, "Gagal memperbarui data perangkat");
                    }

                } catch (Exception e) {
                    logger.error("Failed to refresh device data", e);
                    frame.getStatusBar().showError("Gagal memperbarui data");
                    DialogUtils.showError(frame, "Gagal memperbarui data perangkat", e);
                } finally {
                    frame.setLoading(false);
                }
            }
        };

        worker.execute();
    }

    /**
     * Collects a line number and text in a modal OK/Cancel dialog and validates them on the event
     * thread before anything is sent. A non-numeric line shows an error; then empty text, then a
     * line outside 0..1, each shows a warning and stops. Example: a line of " 1 " trims to 1 and
     * passes, and 2 fails the range check. An "x" is reported as an invalid number even when the
     * text is empty, since parsing comes first.
     */
    public void showLCDMessageDialog() {
        logger.info("Opening LCD message dialog for: {}", device.getName());

        // Create dialog
        javax.swing.JPanel panel = new javax.swing.JPanel();
        // Three rows of two columns with 10-pixel gaps; the four components fill the first two
        // rows as label and field pairs.
        panel.setLayout(new java.awt.GridLayout(3, 2, 10, 10));

        javax.swing.JLabel lineLabel = new javax.swing.JLabel("Baris (0 atau 1):");
        javax.swing.JTextField lineField = new javax.swing.JTextField("0");

        javax.swing.JLabel messageLabel = new javax.swing.JLabel("Pesan:");
        javax.swing.JTextField messageField = new javax.swing.JTextField();

        panel.add(lineLabel);
        panel.add(lineField);
        panel.add(messageLabel);
        panel.add(messageField);

        // Blocks until the dialog closes. Cancel or closing the window returns something other
        // than OK_OPTION, and nothing is sent.
        int result = javax.swing.JOptionPane.showConfirmDialog(
            frame,
            panel,
            "Kirim Pesan LCD ke Perangkat",
            javax.swing.JOptionPane.OK_CANCEL_OPTION,
            javax.swing.JOptionPane.PLAIN_MESSAGE
        );

        if (result == javax.swing.JOptionPane.OK_OPTION) {
            try {
                int line = Integer.parseInt(lineField.getText().trim());
                String message = messageField.getText().trim();

                if (message.isEmpty()) {
                    DialogUtils.showWarning(frame, "Masukkan pesan");
                    return;
                }

                if (line < 0 || line > 1) {
                    DialogUtils.showWarning(frame, "Baris harus 0 atau 1");
                    return;
                }

                sendLCDMessage(line, message);

            } catch (NumberFormatException e) {
                DialogUtils.showError(frame, "Nomor baris tidak valid");
            }
        }
    }

    /**
     * Writes the validated text to the chosen line. On success it asks, while the loading flag is
     * still set, whether to clear the screen, and Yes starts clearLCDScreen before this done()
     * reaches its finally. A false result is shown as a warning that the model or firmware may not
     * support LCD text, not as an error.
     */
    private void sendLCDMessage(int line, String message) {
        logger.info("Sending LCD message to {}: Line {}, Message: {}", device.getName(), line, message);
        frame.setLoading(true);
        frame.getStatusBar().showInfo("Mengirim pesan LCD...");

        SwingWorker<Boolean, Void> worker = new SwingWorker<Boolean, Void>() {
            @Override
            protected Boolean doInBackground() throws Exception {
                // line and message are effectively final parameters, which lets the lambda capture
                // them.
                return DeviceOperationHelper.executeOnDevice(device, adapter ->
                    adapter.writeLCDMessage(line, message)
                );
            }

            @Override
            protected void done() {
                try {
                    boolean success = get();
                    if (success) {
                        frame.getStatusBar().showSuccess("Pesan LCD berhasil dikirim");
                        logger.info("LCD message sent successfully");

                        // Ask if user wants to clear it
                        int clearResult = javax.swing.JOptionPane.showConfirmDialog(
                            frame,
                            "Pesan berhasil terkirim!\n\nHapus layar LCD?",
                            "Pesan LCD",
                            javax.swing.JOptionPane.YES_NO_OPTION
                        );

                        // Only an explicit Yes starts the clear; No or closing the prompt sends
                        // nothing more.
                        if (clearResult == javax.swing.JOptionPane.YES_OPTION) {
                            clearLCDScreen();
                        }

                    } else {
                        frame.getStatusBar().showError("Gagal mengirim pesan LCD");
                        DialogUtils.showWarning(frame,
                            "Gagal mengirim pesan LCD.\n\n" +
                            "Fitur ini mungkin tidak didukung oleh model perangkat Anda.\n\n" +
                            "Fitur pesan LCD tersedia pada:\n" +
                            "- Perangkat dengan layar LCD (bukan hanya display LED)\n" +
                            "- Versi firmware terbaru\n\n" +
                            "Cek manual perangkat Anda untuk dukungan fitur.");
                    }

                } catch (Exception e) {
                    logger.error("Failed to send LCD message", e);
                    frame.getStatusBar().showError("Gagal mengirim pesan LCD");
                    DialogUtils.showError(frame, "Gagal mengirim pesan LCD", e);
                } finally {
                    frame.setLoading(false);
                }
            }
        };
        worker.execute();
    }

    /**
     * Started only from sendLCDMessage's done() after the user asks for it. Unlike the other
     * actions it never sets or clears the loading flag, so it leaves that to the finally block of
     * the worker that started it. It reports through the status bar and, on failure, a dialog.
     */
    private void clearLCDScreen() {
        logger.info("Clearing LCD screen on: {}", device.getName());

        SwingWorker<Boolean, Void> worker = new SwingWorker<Boolean, Void>() {
            @Override
            protected Boolean doInBackground() throws Exception {
                return DeviceOperationHelper.executeOnDevice(device, adapter ->
                    adapter.clearLCD()
                );
            }

            @Override
            protected void done() {
                try {
                    boolean success = get();
                    if (success) {
                        frame.getStatusBar().showSuccess("Layar LCD dibersihkan");
                        logger.info("LCD screen cleared");
                    } else {
                        frame.getStatusBar().showError("Gagal membersihkan LCD");
                        DialogUtils.showError(frame, "Gagal membersihkan layar LCD");
                    }

                } catch (Exception e) {
                    logger.error("Failed to clear LCD", e);
                    frame.getStatusBar().showError("Gagal membersihkan LCD");
                    DialogUtils.showError(frame, "Gagal membersihkan layar LCD", e);
                }
            }
        };
        worker.execute();
    }

    /**
     * Fetches the device's common options and lists them one per line in an info dialog. An empty
     * map is shown as a hint that the device may not support the query rather than as an error,
     * while a null map would throw in done() and take the error path.
     */
    public void showConfigurationDialog() {
        logger.info("Opening configuration dialog for: {}", device.getName());
        frame.setLoading(true);
        frame.getStatusBar().showInfo("Mengambil konfigurasi perangkat...");

        SwingWorker<Map<String, String>, Void> worker = new SwingWorker<Map<String, String>, Void>() {
            @Override
            protected Map<String, String> doInBackground() throws Exception {
                return DeviceOperationHelper.executeOnDevice(device, adapter ->
                    adapter.getCommonDeviceOptions()
                );
            }

            @Override
            protected void done() {
                try {
                    Map<String, String> options = get();

                    // Build message with configuration
                    StringBuilder message = new StringBuilder();
                    message.append("Konfigurasi Perangkat\n");
                    message.append("===================\n\n");

                    if (options.isEmpty()) {
                        message.append("Tidak ada opsi konfigurasi yang diambil.\n");
                        message.append("(Mungkin tidak didukung oleh perangkat ini)");
                    } else {
                        for (Map.Entry<String, String> entry : options.entrySet()) {
                            // %-20s left-aligns each key in a 20-character field so the values
                            // line up; a longer key is printed in full and pushes its value right.
                            // Entry order is whatever the returned map iterates in.
                            message.append(String.format("%-20s: %s\n", entry.getKey(), entry.getValue()));
                        }
                    }

                    DialogUtils.showInfo(frame, message.toString(), "Konfigurasi Perangkat");
                    frame.getStatusBar().showSuccess("Konfigurasi berhasil diambil");
                    logger.info("Retrieved {} configuration options", options.size());

                } catch (Exception e) {
                    logger.error("Failed to get device configuration", e);
                    frame.getStatusBar().showError("Gagal mengambil konfigurasi");
                    DialogUtils.showError(frame, "Gagal mengambil konfigurasi perangkat", e);
                } finally {
                    frame.setLoading(false);
                }
            }
        };
        worker.execute();
    }

    /**
     * Downloads the operations log, shows up to 50 entries in a scrollable modal dialog, and
     * offers a button to clear the log on the device. The clear is started from this worker's
     * finally block after the dialog has closed, so the download worker is done before the clear
     * worker begins.
     */
    public void showOperationsLog() {
        logger.info("Opening operations log for: {}", device.getName());
        frame.setLoading(true);
        frame.getStatusBar().showInfo("Mengunduh log operasi...");

        SwingWorker<List<ZKTecoAdapter.OperationLogEntry>, Void> worker =
            new SwingWorker<List<ZKTecoAdapter.OperationLogEntry>, Void>() {
                @Override
                protected List<ZKTecoAdapter.OperationLogEntry> doInBackground() throws Exception {
                    return DeviceOperationHelper.executeOnDevice(device, adapter ->
                        adapter.getOperationsLog()
                    );
                }

                @Override
                protected void done() {
                    // Set by the clear button; the clear starts once this task has finished
                    boolean[] clearRequested = {false};
                    try {
                        List<ZKTecoAdapter.OperationLogEntry> entries = get();

                        // Build message
                        StringBuilder message = new StringBuilder();
                        message.append("Log Operasi\n");
                        message.append("==============\n\n");

                        // An empty list is shown as a hint rather than an error, and no clear
                        // button is offered for it.
                        if (entries.isEmpty()) {
                            message.append("Tidak ada entri log operasi ditemukan.\n\n");
                            message.append("Perangkat mungkin tidak memiliki aksi admin yang tercatat,\n");
                            message.append("atau fitur ini mungkin tidak didukung.");
                        } else {
                            message.append(String.format("Total Entri: %d\n\n", entries.size()));

                            // Show last 50 entries
                            int count = 0;
                            // Walks backwards from the end of the list, so the last entries in
                            // list order come first, and stops after 50. Example: with 120 entries
                            // it shows indices 119 down to 70, and the note below reports the 70
                            // not shown.
                            for (int i = entries.size() - 1; i >= 0 && count < 50; i--, count++) {
                                message.append(entries.get(i).toString()).append("\n");
                            }

                            if (entries.size() > 50) {
                                message.append(String.format("\n... dan %d entri lainnya", entries.size() - 50));
                            }
                        }

                        // Show in scrollable dialog
                        javax.swing.JTextArea textArea = new javax.swing.JTextArea(message.toString(), 20, 60);
                        // Read-only monospaced text in a 20-row by 60-column area, wrapped in a
                        // scroll pane so a long log does not stretch the dialog.
                        textArea.setEditable(false);
                        textArea.setFont(new java.awt.Font("Monospaced", java.awt.Font.PLAIN, 12));
                        javax.swing.JScrollPane scrollPane = new javax.swing.JScrollPane(textArea);

                        javax.swing.JPanel panel = new javax.swing.JPanel(new java.awt.BorderLayout(10, 10));
                        panel.add(scrollPane, java.awt.BorderLayout.CENTER);

                        // Add clear button
                        if (!entries.isEmpty()) {
                            // The button is added only when there are entries to clear.
                            javax.swing.JButton clearButton = new javax.swing.JButton("Hapus Log Operasi");
                            // Runs on the event thread while the outer message dialog is still
                            // open. After confirmation it only records the request and closes the
                            // window, leaving the device call to the finally block.
                            clearButton.addActionListener(e -> {
                                if (DialogUtils.confirm(frame,
                                    "Hapus semua entri log operasi?\n\n" +
                                    "Tindakan ini tidak dapat dibatalkan!",
                                    "Konfirmasi Hapus Log")) {

                                    // Disposing the window that holds the option pane closes the
                                    // list and lets the showMessageDialog call below return.
                                    javax.swing.SwingUtilities.getWindowAncestor(clearButton).dispose();
                                    clearRequested[0] = true;
                                }
                            });
                            javax.swing.JPanel buttonPanel = new javax.swing.JPanel();
                            buttonPanel.add(clearButton);
                            panel.add(buttonPanel, java.awt.BorderLayout.SOUTH);
                        }

                        // This dialog is modal, so everything after it runs only once the dialog
                        // closes, including the success status and the finally block, which
                        // then starts a requested clear.
                        javax.swing.JOptionPane.showMessageDialog(
                            frame,
                            panel,
                            "Log Operasi - " + device.getName(),
                            javax.swing.JOptionPane.PLAIN_MESSAGE
                        );

                        frame.getStatusBar().showSuccess("Log operasi berhasil diambil");
                        logger.info("Retrieved {} operations log entries", entries.size());

                    } catch (Exception e) {
                        logger.error("Failed to get operations log", e);
                        frame.getStatusBar().showError("Gagal mengambil log operasi");
                        DialogUtils.showError(frame, "Gagal mengambil log operasi", e);
                    } finally {
                        // Loading is cleared before the clear worker starts because
                        // clearOperationsLogFromDevice sets it to true again. In the reverse
                        // order, the new worker's loading state would be switched off at once.
                        frame.setLoading(false);
                        // The flag can be true only if get() succeeded and the dialog was shown,
                        // so a failed download never starts a clear.
                        if (clearRequested[0]) {
                            clearOperationsLogFromDevice();
                        }
                    }
                }
            };

        worker.execute();
    }

    /**
     * Called only from showOperationsLog's finally block after the user has confirmed, so it does
     * not ask again. It reports success, a false answer or an exception with its own dialogs.
     */
    private void clearOperationsLogFromDevice() {
        logger.info("Clearing operations log from: {}", device.getName());
        frame.setLoading(true);
        frame.getStatusBar().showInfo("Menghapus log operasi...");

        SwingWorker<Boolean, Void> worker = new SwingWorker<Boolean, Void>() {
            @Override
            protected Boolean doInBackground() throws Exception {
                // Uses executeOnDevice, not the locked variant that the attendance and full-data
                // clears use.
                return DeviceOperationHelper.executeOnDevice(device, adapter ->
                    adapter.clearOperationsLog()
                );
            }

            @Override
            protected void done() {
                try {
                    boolean success = get();
                    if (success) {
                        frame.getStatusBar().showSuccess("Log operasi telah dihapus");
                        logger.info("Operations log cleared successfully");
                        DialogUtils.showInfo(frame, "Log operasi telah dihapus dari perangkat.");
                    } else {
                        frame.getStatusBar().showError("Gagal menghapus log operasi");
                        DialogUtils.showError(frame, "Gagal menghapus log operasi");
                    }

                } catch (Exception e) {
                    logger.error("Failed to clear operations log", e);
                    frame.getStatusBar().showError("Gagal menghapus log operasi");
                    DialogUtils.showError(frame, "Gagal menghapus log operasi", e);
                } finally {
                    frame.setLoading(false);
                }
            }
        };
        worker.execute();
    }

}
