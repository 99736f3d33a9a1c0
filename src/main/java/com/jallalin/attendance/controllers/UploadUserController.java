/*
 * Loads employees from the database into the upload frame, filters them in memory, and sends the
 * rows selected in the table to one attendance device. Loading and uploading each run in a
 * SwingWorker. doInBackground does the database or device work off the event thread, process turns
 * published percentages into progress-bar updates, and done writes results back to the frame and
 * shows dialogs. searchUsers does nothing until a load has succeeded, because it filters the list
 * stored in allUsers. An upload connects through ZKTecoAdapter, disables the device, sends each
 * user and then that user's stored templates, re-enables and refreshes the device, and disconnects
 * in a finally block once connected.
 */
package com.jallalin.attendance.controllers;

import com.jallalin.attendance.models.MachineInfo;
import com.jallalin.attendance.models.UserInfo;
import com.jallalin.attendance.services.audit.AuditLogger;
import com.jallalin.attendance.services.database.EmployeeDao;
import com.jallalin.attendance.services.database.TemplateDao;
import com.jallalin.attendance.services.device.ZKTecoAdapter;
import com.jallalin.attendance.views.UploadUserFrame;
import com.jallalin.attendance.views.utils.DialogUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.stream.Collectors;

import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ps.purelogic.zkteco4j.model.BiometricTemplate;

/**
 * Controller for UploadUserFrame.
 * Handles business logic and delegates UI updates to the frame.
 *
 */
public class UploadUserController {
    private static final Logger logger = LoggerFactory.getLogger(UploadUserController.class);
    /**
     * The DAOs are static, so every controller instance shares the same two objects.
     */
    private static final EmployeeDao employeeDao = new EmployeeDao();
    private static final TemplateDao templateDao = new TemplateDao();
    
    private UploadUserFrame frame;
    private MachineInfo device;
    /**
     * Holds the full, unfiltered list from the last successful load. It stays null until then, and
     * searchUsers filters this list rather than the table contents.
     */
    private List<UserInfo> allUsers;

    /**
     * Only stores the collaborators. No data is loaded until loadUsers is called.
     */
    public UploadUserController(UploadUserFrame frame, MachineInfo device) {
        this.frame = frame;
        this.device = device;
    }

    /**
     * Load Karyawan from database.
     */
    public void loadUsers() {
        // Runs on the calling thread, normally the event thread. It sets the frame to loading and
        // hands the database work to the worker below, so the method returns before any data
        // arrives.
        logger.info("Loading users from database for upload");
        AuditLogger.logButtonClick("LOAD_USERS_FROM_DB");
        
        // Start loading
        frame.setLoading(true);
        frame.showProgress(true);
        frame.getStatusBar().showInfo("Memuat Karyawan dari database...");
        
        // The result type is the loaded list, and the intermediate values are progress percentages
        // from 0 to 100.
        SwingWorker<List<UserInfo>, Integer> worker = new SwingWorker<List<UserInfo>, Integer>() {
            @Override
            protected List<UserInfo> doInBackground() throws Exception {
                // Publishing 0 first resets the bar before the possibly slow employee query runs.
                publish(0);
                List<UserInfo> users = employeeDao.getAllEmployees();
                
                // Check template count for each user
                for (int i = 0; i < users.size(); i++) {
                    UserInfo user = users.get(i);
                    // Fetch template count for display
                    try {
                        // Runs one count query per employee. An SQLException is only logged, and
                        // that user keeps whatever tmpData it was loaded with.
                        int templateCount = templateDao.getTemplateCount(user.getPin());
                        // The marker is set only for a positive count. A zero count leaves tmpData
                        // untouched.
                        if (templateCount > 0) {
                            // Store template info in tmpData for display
                            user.setTmpData("HAS_TEMPLATES");
                        }
                    } catch (SQLException e) {
                        logger.warn("Failed to get template count for user: {}", user.getPin(), e);
                    }
                    
                    // Integer division truncates the percentage. For example, with 3 users the
                    // published values are 33, 66 and 100. An empty list skips the loop, so there
                    // is no division by zero.
                    publish((i + 1) * 100 / users.size());
                }
                
                return users;
            }
            
            @Override
            protected void process(java.util.List<Integer> chunks) {
                // Swing may batch several published values into one call, so only the latest
                // percentage is shown.
                int progress = chunks.get(chunks.size() - 1);
                frame.setProgress(progress, 100, "Memuat Karyawan... " + progress + "%");
            }
            
            @Override
            protected void done() {
                try {
                    // get() rethrows any exception from doInBackground wrapped in
                    // ExecutionException, which the catch below handles.
                    List<UserInfo> users = get();
                    // allUsers is replaced only on success. A failed load keeps the previous list
                    // for searching.
                    allUsers = users;
                    frame.setUsers(users);
                    logger.info("Loaded {} users from database", users.size());
                    
                    if (users.isEmpty()) {
                        DialogUtils.showInfo(frame, 
                            "Tidak ada Karyawan ditemukan di database.\n\n" +
                            "Silakan unduh Karyawan dari perangkat terlebih dahulu.",
                            "Tidak Ada Karyawan");
                        // This return still runs the finally block, so the loading state is
                        // cleared before the empty-database dialog path ends.
                        return;
                    }
                } catch (Exception e) {
                    logger.error("Failed to load users from database", e);
                    frame.getStatusBar().showError("Gagal memuat");
                    DialogUtils.showError(frame, "Gagal memuat Karyawan dari database", e);
                } finally {
                    // Resets loading and progress on success, on an empty result and on failure
                    // alike.
                    frame.setLoading(false);
                    frame.showProgress(false);
                }
            }
        };

        worker.execute();
    }

    /**
     * Search/filter Karyawan by ID or name.
     */
    public void searchUsers(String query) {
        // With nothing loaded, the query is ignored and the table is left as it is.
        if (allUsers == null || allUsers.isEmpty()) {
            return;
        }

        // An empty query restores the full loaded list.
        if (query == null || query.isEmpty()) {
            frame.setUsers(allUsers);
            return;
        }

        logger.info("Searching users with query: {}", query);
        
        // Matching is a case-insensitive substring test on PIN or name. For example, the query
        // "Ad" becomes "ad" and matches PIN "ADM01". A null field is treated as "", which a
        // non-empty query never matches.
        String lowerQuery = query.toLowerCase();
        List<UserInfo> filtered = allUsers.stream()
            .filter(user -> {
                String id = user.getPin() != null ? user.getPin().toLowerCase() : "";
                String name = user.getName() != null ? user.getName().toLowerCase() : "";
                return id.contains(lowerQuery) || name.contains(lowerQuery);
            })
            .collect(Collectors.toList());

        frame.setUsers(filtered);
        // Reports the number of matches, including zero.
        frame.getStatusBar().showInfo("Ditemukan " + filtered.size() + " Karyawan");
    }

    /**
     * Upload selected Karyawan to device.
     */
    public void uploadUsers() {
        // The selection is read on the event thread before the worker starts, and the worker uses
        // this same list throughout.
        List<UserInfo> selectedUsers = frame.getTableModel().getSelectedUsers();
        
        if (selectedUsers.isEmpty()) {
            DialogUtils.showWarning(frame, "Pilih Karyawan untuk diunggah");
            return;
        }

        // Confirm upload
        String message = String.format(
            "Unggah %d Karyawan terpilih ke perangkat:\n\n" +
            "%s (%s)\n\n",
            selectedUsers.size(), device.getName(), device.getIpAddress());
        
        // Declining the confirmation returns before any frame state changes.
        if (!DialogUtils.confirm(frame, message, "Konfirmasi Unggah")) {
            return;
        }

        logger.info("Uploading {} users to device: {}", selectedUsers.size(), device.getName());

        // Disable upload button and start upload
        frame.setLoading(true);
        frame.showProgress(true);
        frame.getStatusBar().showInfo("Mengunggah Karyawan ke perangkat...");

        SwingWorker<UploadResult, Integer> worker = new SwingWorker<UploadResult, Integer>() {
            // Counts so far, which a cancelled worker reports since get() then throws
            private volatile int uploadedSoFar = 0;
            // Both fields are volatile because the worker thread writes them while done reads them
            // on the event thread.
            private volatile int templatesSoFar = 0;

            @Override
            protected UploadResult doInBackground() throws Exception {
                // errorCount counts users that failed. Template failures never change errorCount
                // or successCount.
                int successCount = 0;
                int errorCount = 0;
                int templateCount = 0;

                // Checks for cancellation before opening a device connection.
                if (isCancelled()) {
                    logger.info("Upload cancelled before starting");
                    return new UploadResult(0, 0, 0);
                }

                // Use ZKTecoAdapter to upload users to actual device
                ZKTecoAdapter adapter = new ZKTecoAdapter();
                // If the connection fails, the exception is thrown before the try block, so
                // disconnect is not reached. done sees the failure through get().
                boolean connected = adapter.connect(device.getIpAddress(), device.getPort());

                if (!connected) {
                    logger.error("Failed to connect to device: {}", device.getName());
                    throw new Exception("Gagal menghubungkan ke perangkat");
                }

                try {
                    // Disable device before upload
                    adapter.disableDevice();

                    for (int i = 0; i < selectedUsers.size(); i++) {
                        // Cancellation is checked once per user. The counts returned after a
                        // cancel are not read, because done takes them from the volatile fields.
                        if (isCancelled()) {
                            logger.info("Upload cancelled at user {}/{}", i, selectedUsers.size());
                            // Re-enable device before cancelling
                            adapter.enableDevice();
                            return new UploadResult(successCount, errorCount, templateCount);
                        }
                        
                        UserInfo user = selectedUsers.get(i);
                        
                        try {
                            // Upload user to device
                            boolean userUploaded = adapter.uploadUser(user);
                            if (userUploaded) {
                                successCount++;
                                // Mirrors the local counter into the shared field so done can
                                // report it after a cancel.
                                uploadedSoFar = successCount;
                                
                                // Check for cancellation before template upload
                                if (isCancelled()) {
                                    logger.info("Upload cancelled before templates for user: {}", user.getPin());
                                    adapter.enableDevice();
                                    return new UploadResult(successCount, errorCount, templateCount);
                                }
                                
                                // Get templates for this user and upload to device
                                List<BiometricTemplate> templates = getTemplatesForUser(user.getPin());
                                if (!templates.isEmpty()) {
                                    try {
                                        // A return of zero only logs a warning, and an exception
                                        // is caught just below. Neither case marks the user as
                                        // failed.
                                        int uploaded = adapter.uploadTemplates(templates);
                                        if (uploaded > 0) {
                                            templateCount += uploaded;
                                            templatesSoFar = templateCount;
                                            logger.info("Uploaded {} template(s) for user: {}", uploaded, user.getPin());
                                        } else {
                                            logger.warn("No templates uploaded for user: {} (device may have rejected them)", user.getPin());
                                        }
                                    } catch (Exception te) {
                                        // Template upload failed but user exists - log but don't fail
                                        logger.error("Failed to upload templates for user {}: {}", user.getPin(), te.getMessage());
                                    }
                                } else {
                                    logger.debug("No templates found in database for user: {}", user.getPin());
                                }
                                
                                logger.info("Uploaded user: {} to device", user.getPin());
                            } else {
                                errorCount++;
                                logger.error("Failed to upload user: {}", user.getPin());
                            }
                        } catch (Exception e) {
                            logger.error("Failed to upload user: {}", user.getPin(), e);
                            errorCount++;
                        }
                        
                        // Progress advances for every user processed, successful or not, using the
                        // same truncated percentage as the load.
                        publish((i + 1) * 100 / selectedUsers.size());
                    }
                    
                    // Re-enable device and refresh
                    adapter.enableDevice();
                    // refreshData runs after enableDevice, on the non-cancelled path only.
                    adapter.refreshData();
                    
                } finally {
                    // Runs on normal completion, on the cancellation returns and on any exception
                    // after a successful connect.
                    adapter.disconnect();
                }

                return new UploadResult(successCount, errorCount, templateCount);
            }

            @Override
            protected void process(java.util.List<Integer> chunks) {
                int progress = chunks.get(chunks.size() - 1);
                frame.setProgress(progress, 100, "Mengunggah... " + progress + "%");
            }

            @Override
            protected void done() {
                try {
                    // After a cancel, get() would throw CancellationException, so the counts come
                    // from the volatile fields. The error count is reported as 0 because failures
                    // are not mirrored there.
                    if (isCancelled()) {
                        UploadResult result = new UploadResult(uploadedSoFar, 0, templatesSoFar);
                        if (result.successCount > 0) {
                            logger.info("Upload cancelled. Partial upload: {} users, {} templates", 
                                        result.successCount, result.templateCount);
                            frame.getStatusBar().showWarning("Unggah dibatalkan - " + result.successCount + " Karyawan diunggah");
                            
                            // Still show result but with cancellation warning
                            String message = String.format(
                                "Operasi unggah dibatalkan.\n\n" +
                                "Karyawan diunggah sebelum pembatalan: %d\n" +
                                "Template diunggah: %d\n" +
                                "Total terpilih: %d",
                                result.successCount, result.templateCount, selectedUsers.size());
                            DialogUtils.showWarning(frame, message, "Unggah Sebagian");
                            return;
                        } else {
                            // Cancelled before any users uploaded
                            logger.info("Upload cancelled before uploading any users");
                            frame.getStatusBar().showInfo("Unggah dibatalkan");
                            return;
                        }
                    }
                    
                    // A connection failure or other exception from doInBackground arrives here as
                    // ExecutionException and goes to the generic catch.
                    UploadResult result = get();
                    logger.info("Upload complete: {} success, {} errors, {} templates", 
                                result.successCount, result.errorCount, result.templateCount);
                    
                    frame.getStatusBar().showSuccess("Unggah selesai");
                    
                    // Log audit event for upload completion
                    AuditLogger.logButtonClick("UPLOAD_USERS_COMPLETE", AuditLogger.buildProperties(
                        "device_serial", device.getSerialNumber(),
                        "device_name", device.getName(),
                        "total_users", selectedUsers.size(),
                        "successful", result.successCount,
                        "failed", result.errorCount,
                        "templates_uploaded", result.templateCount
                    ));
                    
                    // The totals shown satisfy successCount + errorCount = selected count when the
                    // loop runs to the end.
                    String resultMessage = String.format(
                        "Operasi unggah selesai.\n" +
                        "Total Karyawan: %d\n" +
                        "Berhasil diunggah: %d\n" +
                        "Template diunggah: %d\n" +
                        "Gagal: %d",
                        selectedUsers.size(), result.successCount, result.templateCount, result.errorCount);
                    
                    DialogUtils.showInfo(frame, resultMessage, "Unggah Selesai");
                } catch (CancellationException e) {
                    // Handle cancellation explicitly
                    logger.info("Upload cancelled by user");
                    // Reached if get() reports cancellation without the earlier isCancelled check
                    // having caught it.
                    frame.getStatusBar().showInfo("Unggah dibatalkan");
                    return;
                } catch (Exception e) {
                    logger.error("Error in upload operation", e);
                    frame.getStatusBar().showError("Unggah gagal: " + e.getMessage());
                    DialogUtils.showError(frame, "Operasi unggah gagal", e);
                } finally {
                    // Clears the loading state on every outcome, including the early returns on
                    // the cancellation paths.
                    frame.setLoading(false);
                    frame.showProgress(false);
                }
            }
        };

        // The frame keeps a reference to the worker so it can cancel it. Cancelling sets the
        // isCancelled flag that the loop polls.
        frame.setCurrentWorker(worker);
        worker.execute();
    }
    
    /**
     * Result class for upload operation.
     */
    private static class UploadResult {
        /**
         * Counts for one upload run, from get() or, after a cancel, from the worker's counts so far.
         */
        final int successCount;
        /**
         * Neither errorCount nor templateCount is ever negative, since both only start at 0 and
         * are incremented.
         */
        final int errorCount;
        final int templateCount;
        
        UploadResult(int successCount, int errorCount, int templateCount) {
            this.successCount = successCount;
            this.errorCount = errorCount;
            this.templateCount = templateCount;
        }
    }
    
    /**
     * Get biometric templates for a user from database.
     */
    private List<BiometricTemplate> getTemplatesForUser(String pin) {
        // Any exception, not only SQLException, is logged and turned into an empty result.
        try {
            // Get templates from database
            List<BiometricTemplate> templates = templateDao.getTemplatesForUser(pin);
            
            // Log what we found
            if (!templates.isEmpty()) {
                logger.debug("Retrieved {} template(s) for user {} from database", templates.size(), pin);
            }
            
            return templates;
        } catch (Exception e) {
            logger.error("Failed to retrieve templates for user {} from database: {}", pin, e.getMessage());
            // Returns a new empty list, so the caller can call isEmpty without a null check.
            return new ArrayList<>();
        }
    }
}
