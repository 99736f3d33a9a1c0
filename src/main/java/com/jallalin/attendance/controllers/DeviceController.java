/*
 * Connects the device list window to the dialogs, frames and database calls that act on a device.
 * Most actions read the selected row from the frame's table model, warn and stop if nothing is
 * selected, and otherwise queue the matching window on the Swing event thread. Add and edit reload
 * the list only when the dialog reports a saved device. Deletion asks for confirmation, runs the
 * soft delete and audit entry on a SwingWorker background thread, then reports the outcome and
 * reloads on the event thread.
 */
package com.jallalin.attendance.controllers;

import com.jallalin.attendance.exceptions.DatabaseOperationException;
import com.jallalin.attendance.models.MachineInfo;
import com.jallalin.attendance.services.audit.AuditLogger;
import com.jallalin.attendance.services.auth.SessionManager;
import com.jallalin.attendance.services.database.DeviceDao;
import com.jallalin.attendance.views.AutoDownloadFrame;
import com.jallalin.attendance.views.DeviceFrame;
import com.jallalin.attendance.views.DeviceSettingFrame;
import com.jallalin.attendance.views.DownloadLogFrame;
import com.jallalin.attendance.views.DownloadUserFrame;
import com.jallalin.attendance.views.UploadUserFrame;
import com.jallalin.attendance.views.dialogs.AddDeviceDialog;
import com.jallalin.attendance.views.utils.DialogUtils;

import java.sql.SQLException;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller untuk Device Management
 * Handles business logic untuk device operations
 */
public class DeviceController {

    private static final Logger logger = LoggerFactory.getLogger(DeviceController.class);
    /**
     * Static, so every controller instance shares this one DAO.
     */
    private static final DeviceDao deviceDao = new DeviceDao();
    /**
     * Serves both as owner of every dialog and frame opened here and as the source of the current
     * table selection.
     */
    private DeviceFrame deviceFrame;

    public DeviceController(DeviceFrame deviceFrame) {
        this.deviceFrame = deviceFrame;
    }

    /**
     * Load all devices
     */
    public List<MachineInfo> loadDevices() throws DatabaseOperationException {
        // Runs on the caller's thread, so a caller on the event thread waits for the query; an
        // SQLException is logged and wrapped with the operation name.
        try {
            logger.info("Loading devices from database");
            List<MachineInfo> devices = deviceDao.getAllActiveDevices();
            logger.info("Loaded {} devices", devices.size());
            return devices;
        } catch (SQLException e) {
            logger.error("Failed to load devices", e);
            // Thrown on, so the device list shows the error instead of an empty list
            throw new DatabaseOperationException("load devices", e);
        }
    }

    /**
     * Add new device
     */
    public void addDevice() {
        logger.info("Opening Add Device dialog");
        // Queued with invokeLater, so addDevice returns before the dialog appears and the dialog
        // is built on the event thread.
        SwingUtilities.invokeLater(() -> {
            AddDeviceDialog dialog = new AddDeviceDialog(deviceFrame);
            dialog.setVisible(true);
            // The flag is read right after setVisible returns; if it is false the list is left as
            // it was.
            if (dialog.isDeviceAdded()) {
                deviceFrame.loadDevices();
            }
        });
    }

    /**
     * Edit device
     */
    public void editDevice() {
        // The selection is captured before the dialog is queued, so the edit applies to the row
        // selected at click time even if the selection changes meanwhile.
        MachineInfo selected = deviceFrame.getTableModel().getSelectedDevice();
        if (selected == null) {
            DialogUtils.showWarning(deviceFrame, "Pilih perangkat untuk diedit");
            return;
        }

        logger.info("Opening Edit Device dialog for: {}", selected.getName());
        SwingUtilities.invokeLater(() -> {
            // The two-argument constructor passes the existing device; the same isDeviceAdded flag
            // decides whether the list is reloaded.
            AddDeviceDialog dialog = new AddDeviceDialog(deviceFrame, selected);
            dialog.setVisible(true);
            if (dialog.isDeviceAdded()) {
                deviceFrame.loadDevices();
            }
        });
    }

    /**
     * Delete device
     */
    public void deleteDevice() {
        MachineInfo selected = deviceFrame.getTableModel().getSelectedDevice();
        if (selected == null) {
            DialogUtils.showWarning(deviceFrame, "Pilih perangkat untuk dihapus");
            return;
        }

        // Name and IP address are both shown so the user can tell devices with the same name
        // apart.
        String message = "Apakah Anda yakin ingin menghapus perangkat:\n\n"
                + selected.getName() + " (" + selected.getIpAddress() + ")\n\n";

        // Cancelling returns before anything is logged or sent to the database.
        if (!DialogUtils.confirm(deviceFrame, message, "Konfirmasi Hapus")) {
            return;
        }

        logger.info("Deleting device: {}", selected.getName());

        // Delete in background thread
        SwingWorker<Boolean, Void> worker = new SwingWorker<Boolean, Void>() {
            @Override
            protected Boolean doInBackground() {
                try {
                    // The session username is recorded as the deleting user, and the device is
                    // identified by serial number rather than by table row.
                    String currentUser = SessionManager.getCurrentUsername();
                    deviceDao.softDeleteDevice(selected.getSerialNumber(), currentUser);
                    
                    // Audit log
                    AuditLogger.logButtonClick("DEVICE_DELETE", AuditLogger.buildProperties(
                        "device_serial", selected.getSerialNumber(),
                        "device_name", selected.getName()
                    ));
                    
                    // The audit call follows the delete, so it runs only when softDeleteDevice did
                    // not throw; a delete failure returns false and writes no audit entry.
                    return true;
                } catch (SQLException e) {
                    logger.error("Failed to delete device", e);
                    return false;
                }
            }

            @Override
            protected void done() {
                try {
                    // done runs on the event thread after doInBackground has finished, so get
                    // returns at once; an unchecked exception from the background step is rethrown
                    // here wrapped in ExecutionException.
                    boolean success = get();
                    if (success) {
                        deviceFrame.getStatusBar().showSuccess("Perangkat berhasil dihapus");
                        // Reloads through the frame so the list is read again from
                        // getAllActiveDevices.
                        deviceFrame.loadDevices();
                    } else {
                        // Reached when the DAO threw SQLException; the failure is shown both in
                        // the status bar and in a dialog.
                        deviceFrame.getStatusBar().showError("Gagal menghapus perangkat");
                        DialogUtils.showError(deviceFrame, "Gagal menghapus perangkat");
                    }
                } catch (Exception e) {
                    // Covers exceptions from get, such as a runtime error raised during the delete
                    // or audit call, and passes the exception to the error dialog.
                    DialogUtils.showError(deviceFrame, "Gagal menghapus perangkat", e);
                }
            }
        };
        // Schedules the worker and returns immediately; all UI updates wait for done.
        worker.execute();
    }

    /**
     * Download users from device
     */
    public void downloadUsers() {
        MachineInfo selected = deviceFrame.getTableModel().getSelectedDevice();
        if (selected == null) {
            DialogUtils.showWarning(deviceFrame, "Pilih perangkat terlebih dahulu");
            return;
        }

        logger.info("Opening Download Users for device: {}", selected.getName());
        SwingUtilities.invokeLater(() -> {
            // Opens a separate frame for the selected device; nothing here reloads the device list
            // after it closes.
            DownloadUserFrame downloadFrame = new DownloadUserFrame(deviceFrame, selected);
            downloadFrame.setVisible(true);
        });
    }

    /**
     * Download attendance logs from device
     */
    public void downloadLogs() {
        MachineInfo selected = deviceFrame.getTableModel().getSelectedDevice();
        if (selected == null) {
            DialogUtils.showWarning(deviceFrame, "Pilih perangkat terlebih dahulu");
            return;
        }

        logger.info("Opening Download Logs for device: {}", selected.getName());
        SwingUtilities.invokeLater(() -> {
            // Same pattern as the user download, with the attendance log frame.
            DownloadLogFrame downloadFrame = new DownloadLogFrame(deviceFrame, selected);
            downloadFrame.setVisible(true);
        });
    }

    /**
     * Upload users to device
     */
    public void uploadUsers() {
        MachineInfo selected = deviceFrame.getTableModel().getSelectedDevice();
        if (selected == null) {
            DialogUtils.showWarning(deviceFrame, "Pilih perangkat terlebih dahulu");
            return;
        }

        logger.info("Opening Upload Users for device: {}", selected.getName());
        SwingUtilities.invokeLater(() -> {
            // Same pattern, sending data to the selected device instead of reading from it.
            UploadUserFrame uploadFrame = new UploadUserFrame(deviceFrame, selected);
            uploadFrame.setVisible(true);
        });
    }

    /**
     * Open auto download settings
     */
    public void openAutoDownload() {
        logger.info("Opening Auto Download setup");
        SwingUtilities.invokeLater(() -> {
            // Needs no selected device; the frame receives only the owner window.
            AutoDownloadFrame autoDownloadFrame = new AutoDownloadFrame(deviceFrame);
            autoDownloadFrame.setVisible(true);
        });
    }

    /**
     * Open device settings
     */
    public void openDeviceSettings() {
        MachineInfo selected = deviceFrame.getTableModel().getSelectedDevice();
        if (selected == null) {
            DialogUtils.showWarning(deviceFrame, "Pilih perangkat terlebih dahulu");
            return;
        }

        logger.info("Opening Device Settings for: {}", selected.getName());
        SwingUtilities.invokeLater(() -> {
            // The settings frame receives the device captured before queuing, not whatever is
            // selected when it opens.
            DeviceSettingFrame settingFrame = new DeviceSettingFrame(deviceFrame, selected);
            settingFrame.setVisible(true);
        });
    }
}
