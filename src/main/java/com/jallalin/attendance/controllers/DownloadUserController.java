/*
 * Pulls the user list from one attendance device into a Swing window, lets the operator filter and
 * pick users, and writes those users and their biometric templates into the local database. It
 * also edits, deletes and clears faces of users on the device. Each download or save step runs in
 * a SwingWorker: doInBackground makes the device and database calls and publishes whole
 * percentages, process turns them into progress bar updates, and done shows the result dialog and
 * re-enables the window. The list from the last successful download is kept in allUsers, which
 * searching filters, the template and save methods read, and deletion trims. The NIK edit, Excel
 * import and face clear methods run on the caller's thread, report through ProgressReporter and a
 * result object, and record outcomes with AuditLogger.
 */
package com.jallalin.attendance.controllers;

import com.jallalin.attendance.models.MachineInfo;
import com.jallalin.attendance.models.UserInfo;
import com.jallalin.attendance.services.audit.AuditLogger;
import com.jallalin.attendance.services.converter.NikChangeExcelReader;
import com.jallalin.attendance.services.database.EmployeeDao;
import com.jallalin.attendance.services.database.TemplateDao;
import com.jallalin.attendance.services.device.DeviceService;
import com.jallalin.attendance.services.device.ZKTecoAdapter;
import com.jallalin.attendance.views.DownloadUserFrame;
import com.jallalin.attendance.views.utils.DialogUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.stream.Collectors;

import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ps.purelogic.zkteco4j.model.BiometricTemplate;

/**
 * Controller for downloading users from a device and saving them to the database.
 *
 * <p>All long-running operations use SwingWorker to prevent UI freezing.</p>
 */
public class DownloadUserController {

    private static final Logger logger = LoggerFactory.getLogger(DownloadUserController.class);

    /**
     * Static, so every controller instance shares one DeviceService and one of each DAO.
     */
    private static final DeviceService deviceService = new DeviceService();
    private static final EmployeeDao employeeDao = new EmployeeDao();
    private static final TemplateDao templateDao = new TemplateDao();

    private DownloadUserFrame frame;
    /**
     * Supplies the IP address and port for every device call, and the name and serial number
     * written into log lines and audit entries.
     */
    private MachineInfo device;
    /**
     * Full list from the last successful download. It is null until then, replaced only on
     * success, filtered by searchUsers without being changed, and trimmed by deleteUserFromDevice.
     */
    private List<UserInfo> allUsers;

    // Track active workers for cancellation support
    private SwingWorker<List<UserInfo>, Integer> downloadUsersWorker;
    /**
     * Only these two workers are kept in fields, so cancelCurrentOperation can reach them; the
     * template workers started further down live only in local variables.
     */
    private SwingWorker<SaveResult, Integer> saveUsersWorker;

    /**
     * Constructor for DownloadUserController.
     *
     * @param frame DownloadUserFrame to control
     * @param device MachineInfo device to download from
     */
    public DownloadUserController(DownloadUserFrame frame, MachineInfo device) {
        this.frame = frame;
        this.device = device;
    }

    /**
     * Cancel any ongoing download or save operations.
     */
    public void cancelCurrentOperation() {
        // isDone is true for finished, failed and cancelled workers, so calling this twice or
        // after completion does nothing. cancel(true) also interrupts the background thread, and
        // the worker's done still runs and shows the cancellation warning.
        if (downloadUsersWorker != null && !downloadUsersWorker.isDone()) {
            logger.info("Cancelling user download operation");
            downloadUsersWorker.cancel(true);
        }
        if (saveUsersWorker != null && !saveUsersWorker.isDone()) {
            logger.info("Cancelling save operation");
            saveUsersWorker.cancel(true);
        }
    }

    /**
     * Download users from device with progress indication.
     * Uses SwingWorker to keep UI responsive.
     */
    public void downloadUsers() {
        logger.info("Starting user download from device: {}", device.getName());

        // Disable component
        frame.setDownloading(true);
        // The disabled state and the progress bar set here are undone in done's finally block,
        // whichever way the worker ends.
        frame.showProgress(true);
        frame.getStatusBar().showInfo("Menghubungkan ke perangkat...");

        // Create SwingWorker for background processing
        downloadUsersWorker = new SwingWorker<List<UserInfo>, Integer>() {
            @Override
            protected List<UserInfo> doInBackground() throws Exception {
                // Check for cancellation before starting
                if (isCancelled()) {
                    logger.info("Download cancelled before starting");
                    // Returns null instead of throwing; done checks isCancelled first and also
                    // treats a null result as a cancellation.
                    return null;
                }

                // Progress 0-100
                publish(0);

                // Blocking network call. A failure here leaves doInBackground and reaches done as
                // an exception from get(), which shows the error dialog.
                List<UserInfo> users = deviceService.downloadUsers(
                        device.getIpAddress(),
                        device.getPort()
                );

                // Checked again because cancel(true) may arrive while the device call is still
                // running.
                if (isCancelled()) {
                    logger.info("Download cancelled after user download");
                    return null;
                }

                // Batch-load all template types from database for faster lookup
                // Falls back to an empty map if loading fails
                Map<String, String> templateTypes;
                try {
                    // Maps a PIN to a template type string. Any load failure falls back to an
                    // empty map, so every user's type becomes null but the download itself still
                    // succeeds.
                    templateTypes = templateDao.getAllTemplateTypes();
                } catch (Exception e) {
                    logger.debug("Could not batch-load template types: {}", e.getMessage());
                    templateTypes = new HashMap<>();
                }

                // Populate template types for all users
                for (int i = 0; i < users.size(); i++) {
                    // Check for cancellation during processing
                    if (isCancelled()) {
                        logger.info("Download cancelled during processing");
                        return null;
                    }

                    UserInfo user = users.get(i);

                    // A PIN with no entry in the map sets the type to null.
                    user.setType(templateTypes.get(user.getPin()));

                    // Whole percentage after each user: with 3 users this publishes 33, 66, then
                    // 100 (integer division). An empty list skips the loop, so there is no
                    // division by zero and only the earlier 0 is published.
                    publish((i + 1) * 100 / users.size());
                }

                return users;
            }

            @Override
            protected void process(List<Integer> chunks) {
                // SwingWorker can batch several publish calls into one chunk list, so only the
                // newest value is shown. The 0 published before the device call gets the
                // connecting text instead of a percentage.
                int progress = chunks.get(chunks.size() - 1);
                if (progress == 0) {
                    frame.setProgress(0, 100, "Menghubungkan ke perangkat...");
                } else {
                    frame.setProgress(progress, 100, "Mengunduh Karyawan... " + progress + "%");
                }
            }

            @Override
            protected void done() {
                try {
                    // Handle cancellation
                    if (isCancelled()) {
                        logger.info("User download was cancelled");
                        frame.getStatusBar().showWarning("Unduh dibatalkan");
                        return;
                    }

                    // Runs on the event thread after the background work ends. A background
                    // failure arrives wrapped in an ExecutionException and is handled by the
                    // generic catch below.
                    List<UserInfo> users = get();

                    // Null check (can happen if cancelled during processing)
                    if (users == null) {
                        frame.getStatusBar().showWarning("Unduh dibatalkan");
                        return;
                    }

                    // Stored only on success, so a failed or cancelled download keeps the previous
                    // list for search and save.
                    allUsers = users;

                    // Update UI
                    frame.setUsers(users);

                    logger.info("Downloaded {} users from device: {}", users.size(), device.getName());

                    // The audit entry is written for an empty list as well, with users_downloaded
                    // set to 0.
                    AuditLogger.logButtonClick("DOWNLOAD_USERS_COMPLETE",
                            AuditLogger.buildProperties(
                                    "device_serial", device.getSerialNumber(),
                                    "device_name", device.getName(),
                                    "users_downloaded", users.size()
                            ));

                    // Zero users is reported as information, not as an error, and the empty list
                    // is still shown in the table.
                    if (users.isEmpty()) {
                        // Empty list is not an error - just notify user
                        DialogUtils.showInfo(frame,
                                "Tidak ada Karyawan ditemukan di perangkat.\n\nPerangkat mungkin kosong atau tidak merespons dengan benar.",
                                "Tidak Ada Karyawan");
                    } else {
                        String message = String.format("Berhasil mengunduh %d Karyawan dari perangkat.\n\n" +
                                "Pilih Karyawan dan klik 'Simpan ke Database' untuk menyimpannya.", users.size());
                        DialogUtils.showSuccess(frame, message, "Unduh Selesai");
                    }
                } catch (CancellationException e) {
                    // Task was cancelled via SwingWorker.cancel()
                    logger.info("User download was cancelled");
                    frame.getStatusBar().showWarning("Unduh dibatalkan");
                } catch (Exception e) {
                    logger.error("Failed to download users from device: {}", device.getName(), e);
                    frame.getStatusBar().showError("Unduh gagal");

                    // Build error message with details
                    String errorMessage = "Gagal mengunduh Karyawan dari perangkat.\n\n" +
                            "Error: " + e.getMessage() + "\n\n" +
                            "Mohon periksa:\n" +
                            "- Perangkat menyala dan terhubung\n" +
                            "- Alamat IP dan port benar\n" +
                            "- Koneksi jaringan";

                    DialogUtils.showError(frame, errorMessage, "Unduh Gagal");
                } finally {
                    // The finally block also runs after the early returns for cancellation, so the
                    // window is re-enabled in every outcome.
                    frame.setDownloading(false);
                    frame.showProgress(false);
                }
            }
        };

        // execute starts doInBackground on a worker thread and returns at once, so this method
        // does not wait for the download.
        downloadUsersWorker.execute();
    }

    /**
     * Search users by NIK or name.
     *
     * <p>The search filters the complete user list (using case-insensitive substring
     * matching on both NIK and name fields) and updates the table with only the
     * matching results. This is performed on the full dataset ({@code allUsers})
     * rather than just the displayed subset.</p>
     *
     * @param query Search query (case-insensitive substring matching on NIK or name)
     *              If null or empty, displays all users without filtering
     */
    public void searchUsers(String query) {
        // Before any download there is nothing to filter, so the table is left as it is, even for
        // an empty query.
        if (allUsers == null || allUsers.isEmpty()) {
            return;
        }

        // Display all users when query is empty
        if (query == null || query.isEmpty()) {
            // An empty query puts the full list back into the table.
            frame.setUsers(allUsers);
            return;
        }

        logger.info("Searching users with query: {}", query);

        // Apply filtering to the full dataset (allUsers)
        String lowerQuery = query.toLowerCase();
        // The query is lowercased once, and each user's NIK and name are lowercased on every
        // check. So "ani" matches the name "Ani" or a NIK containing "ANI". A null NIK or name
        // becomes an empty string, which never contains a non-empty query.
        List<UserInfo> filteredUsers = allUsers.stream()
                .filter(u -> {
                    String nik = (u.getPin() != null ? u.getPin().toLowerCase() : "");
                    String name = (u.getName() != null ? u.getName().toLowerCase() : "");
                    return nik.contains(lowerQuery) || name.contains(lowerQuery);
                })
                .collect(Collectors.toList());

        // Update table with filtered results
        frame.setUsers(filteredUsers);
        // The shown count is of matches only. allUsers itself is not changed by a search, so
        // clearing the query brings every user back.
        frame.getStatusBar().showInfo("Ditemukan " + filteredUsers.size() + " Karyawan");
    }

    /**
     * Download all face templates from device using TCP protocol
     * and save them to the database.
     *
     * <p><b>Prerequisites:</b> Users must be downloaded first via {@link #downloadUsers()}.
     * This method matches templates to users in the allUsers list by UID.</p>
     */
    public void downloadFaceTemplatesTcp() {
        // Templates are matched against downloaded users, so with no list there is nothing to
        // match; the user is warned and no worker starts.
        if (allUsers == null || allUsers.isEmpty()) {
            DialogUtils.showWarning(frame,
                    "Belum ada Karyawan yang diunduh. Silakan unduh Karyawan terlebih dahulu.",
                    "Tidak Ada Karyawan");
            return;
        }

        String message = String.format(
                "Unduh template wajah untuk semua %d Karyawan menggunakan protokol TCP?\n\n" +
                "Ini akan:\n" +
                "1. Menghubungkan ke perangkat via TCP\n" +
                "2. Mengunduh SEMUA template secara massal\n" +
                "3. Menyimpan template wajah ke database\n\n" +
                "Metode ini direkomendasikan untuk perangkat yang tidak mendukung " +
                "unduh template UDP.",
                allUsers.size());

        // A declined confirmation returns before any UI state is changed.
        if (!DialogUtils.confirm(frame, message, "Konfirmasi Unduh Template Wajah")) {
            return;
        }

        logger.info("Starting TCP bulk face template download for {} users", allUsers.size());
        frame.setDownloading(true);
        frame.showProgress(true);
        frame.getStatusBar().showInfo("Mengunduh template wajah via TCP...");

        // Yields the number of templates newly inserted. Progress is 10 before connecting, 50
        // after the bulk download, then rises from 50 to 100 across allUsers.
        SwingWorker<Integer, Integer> worker = new SwingWorker<Integer, Integer>() {
            @Override
            protected Integer doInBackground() throws Exception {
                int templatesDownloaded = 0;

                try {
                    publish(10);
                    frame.getStatusBar().showInfo("Menghubungkan ke perangkat via TCP...");

                    // Use TCP bulk download
                    Map<Integer, List<BiometricTemplate>> templatesByUid =
                            deviceService.downloadAllTemplatesTcp(device.getIpAddress(), device.getPort());

                    // An empty map ends the work with 0. done shows this as the no-templates
                    // warning, not as an error.
                    if (templatesByUid.isEmpty()) {
                        logger.warn("TCP bulk download returned 0 templates");
                        return 0;
                    }

                    publish(50);
                    frame.getStatusBar().showInfo("Menyimpan template ke database...");

                    int processed = 0;
                    // Walks every downloaded user, not only the selected ones. Templates are
                    // looked up by device UID but stored under the user's PIN.
                    for (UserInfo user : allUsers) {
                        int uid = user.getUid();
                        String pin = user.getPin();

                        List<BiometricTemplate> templates = templatesByUid.get(uid);
                        if (templates != null && !templates.isEmpty()) {
                            for (BiometricTemplate template : templates) {
                                int fingerId = template.getFingerId();
                                String tplData = template.getTemplateBase64();
                                // Prefers the Base64 string from the template object. When only
                                // raw bytes exist, they are encoded here. A template with neither,
                                // or with an empty string, is skipped.
                                if (tplData == null && template.getTemplateData() != null) {
                                    tplData = Base64.getEncoder().encodeToString(template.getTemplateData());
                                }
                                if (tplData != null && !tplData.isEmpty()) {
                                    // Only templates that insertIfNotExists reports as inserted
                                    // are counted, so the total can be lower than the number of
                                    // templates on the device.
                                    boolean inserted = templateDao.insertIfNotExists(pin, fingerId, tplData);
                                    if (inserted) {
                                        templatesDownloaded++;
                                        // The FP/FACE label only feeds the log line: finger IDs
                                        // below 10 are called fingerprints, and 10 and above
                                        // faces.
                                        String templateType = fingerId < 10 ? "FP" : "FACE";
                                        logger.info("Saved {} template (FID={}) for user {} (UID {})",
                                                templateType, fingerId, pin, uid);
                                    }
                                }
                            }
                        }

                        processed++;
                        // With 4 users progress goes 62, 75, 87, 100 (integer division),
                        // continuing from the 50 published after the download.
                        int progress = 50 + (processed * 50 / allUsers.size());
                        publish(progress);
                    }
                } catch (Exception e) {
                    // A failure before any template was saved goes to done()'s error dialog; after
                    // that, the count saved so far is returned.
                    logger.error("TCP face template download failed", e);
                    if (templatesDownloaded == 0) {
                        throw e;
                    }
                }

                return templatesDownloaded;
            }

            @Override
            protected void process(List<Integer> chunks) {
                // Only the newest of a batch of published values is shown.
                int latest = chunks.get(chunks.size() - 1);
                frame.setProgress(latest, 100, latest + "%");
            }

            @Override
            protected void done() {
                try {
                    // get() rethrows a background failure wrapped in ExecutionException, which is
                    // why the catch below reads the cause's message when there is one.
                    int templatesDownloaded = get();
                    // The UI is reset in both the success and the catch branch, not in a finally
                    // block.
                    frame.showProgress(false);
                    frame.setDownloading(false);

                    // Zero covers an empty device result, templates that matched no downloaded
                    // UID, and templates not reported as inserted.
                    if (templatesDownloaded > 0) {
                        frame.getStatusBar().showSuccess(
                                "Berhasil mengunduh " + templatesDownloaded + " template wajah");
                        DialogUtils.showInfo(frame,
                                "Berhasil mengunduh " + templatesDownloaded + " template wajah dan disimpan ke database.",
                                "Unduh Selesai");
                    } else {
                        frame.getStatusBar().showWarning("Tidak ada template wajah ditemukan");
                        DialogUtils.showWarning(frame,
                                "Tidak ada template wajah ditemukan di perangkat.\n\n" +
                                "Kemungkinan:\n" +
                                "- Perangkat tidak memiliki template wajah terdaftar\n" +
                                "- Unduh massal TCP tidak didukung oleh model perangkat ini",
                                "Tidak Ada Template");
                    }
                } catch (Exception e) {
                    frame.showProgress(false);
                    frame.setDownloading(false);
                    // The cause carries the device or database message; the wrapper's own message
                    // is used only when there is no cause.
                    String errorMsg = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
                    frame.getStatusBar().showError("Unduh gagal: " + errorMsg);
                    logger.error("TCP face template download failed", e);
                    DialogUtils.showError(frame,
                            "Gagal mengunduh template wajah: " + errorMsg,
                            "Error Unduh");
                }
            }
        };

        worker.execute();
    }

    /**
     * Save selected users to database AND download face templates from device.
     * Uses TCP protocol for bulk template download.
     */
    public void saveUsersWithTemplates() {
        // The selection comes from the table model, so it reflects what the last download or
        // search put into the table.
        List<UserInfo> selectedUsers = frame.getTableModel().getSelectedUsers();

        if (selectedUsers.isEmpty()) {
            DialogUtils.showWarning(frame,
                    "Pilih Karyawan untuk disimpan ke database",
                    "Tidak Ada Pilihan");
            return;
        }

        String message = String.format("Simpan %d Karyawan terpilih ke database?\n\n", selectedUsers.size());

        if (!DialogUtils.confirm(frame, message, "Konfirmasi Simpan ke Database")) {
            return;
        }

        logger.info("Starting save operation with TCP bulk template download for {} users", selectedUsers.size());
        frame.setDownloading(true);
        frame.showProgress(true);
        frame.getStatusBar().showInfo("Mengunduh template via TCP...");

        // Saves each selected employee and the templates for that employee's UID in one pass. The
        // bulk template download happens once, before the per-user loop.
        SwingWorker<MergedSaveResult, Integer> worker = new SwingWorker<MergedSaveResult, Integer>() {
            @Override
            protected MergedSaveResult doInBackground() throws Exception {
                int savedUsers = 0;
                int updatedUsers = 0;
                int templatesDownloaded = 0;
                int errorCount = 0;

                publish(10);

                // Download ALL templates at once via TCP
                frame.getStatusBar().showInfo("Menghubungkan ke perangkat via TCP...");

                // Build UID→PIN mapping from allUsers and pass it to the bulk download
                Map<Integer, String> uidToPinMap = new HashMap<>();
                // Built from the full downloaded list, not only the selection. UIDs of 0 or less
                // and users without a PIN are left out. allUsers must already be set by
                // downloadUsers, since the selection comes from the table that download filled.
                for (UserInfo user : allUsers) {
                    if (user.getUid() > 0 && user.getPin() != null && !user.getPin().isEmpty()) {
                        uidToPinMap.put(user.getUid(), user.getPin());
                    }
                }
                logger.info("Built UID→PIN map with {} entries from allUsers", uidToPinMap.size());

                // A failure of the bulk download is not caught in this method. It ends the worker
                // before any employee is written, and done shows the error dialog.
                Map<Integer, List<BiometricTemplate>> allTemplates =
                        deviceService.downloadAllTemplatesTcp(device.getIpAddress(), device.getPort(), uidToPinMap);
                logger.info("TCP bulk download: {} UIDs with templates", allTemplates.size());

                publish(30);

                for (int i = 0; i < selectedUsers.size(); i++) {
                    UserInfo user = selectedUsers.get(i);

                    try {
                        // Published before each user, so with 4 selected users it shows 30, 45,
                        // 60, 75, and the final 100 comes after the loop. The per-user work spans
                        // 30 to just under 90.
                        int progress = 30 + (i * 60 / selectedUsers.size());
                        publish(progress);

                        frame.getStatusBar().showInfo(String.format("Memproses Karyawan %d/%d: %s",
                                i + 1, selectedUsers.size(), user.getName()));

                        // Save/update user information
                        boolean exists = employeeDao.existsByNik(user.getPin());
                        // Existence by NIK decides between update and insert. A false return from
                        // either DAO call adds to no counter in this method.
                        if (exists) {
                            if (employeeDao.update(user)) {
                                updatedUsers++;
                            }
                        } else {
                            if (employeeDao.insertIfNotExists(user)) {
                                savedUsers++;
                            }
                        }

                        // Templates are keyed by UID
                        int userUid = user.getUid();
                        // Templates are keyed by device UID, as returned by the bulk download.
                        List<BiometricTemplate> templates = allTemplates.get(userUid);

                        if (templates == null || templates.isEmpty()) {
                            // The debug line lists every UID that has templates, to show why this
                            // user matched none.
                            logger.debug("No templates found for user {} (UID={}). Available UIDs: {}",
                                    user.getPin(), userUid, allTemplates.keySet());
                        }

                        if (templates != null && !templates.isEmpty()) {
                            for (BiometricTemplate template : templates) {
                                int fingerId = template.getFingerId();
                                String tplData = template.getTemplateBase64();
                                if (tplData == null && template.getTemplateData() != null) {
                                    tplData = Base64.getEncoder().encodeToString(template.getTemplateData());
                                }
                                // Same encoding rule as the template-only download: use the Base64
                                // text, else encode the raw bytes, and skip anything empty.
                                if (tplData != null && !tplData.isEmpty()) {
                                    boolean inserted = templateDao.insertIfNotExists(user.getPin(), fingerId, tplData);
                                    if (inserted) {
                                        templatesDownloaded++;
                                        String type = fingerId < 10 ? "FP" : "FACE";
                                        logger.debug("Saved {} template (FID={}) for user {}", type, fingerId, user.getPin());
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any exception for one user, from the employee write or a template
                        // insert, is counted and the loop moves on. A user's employee row can
                        // therefore be saved while some of their templates are not.
                        logger.error("Failed to process user: {}", user.getPin(), e);
                        errorCount++;
                    }
                }

                publish(100);
                return new MergedSaveResult(savedUsers, updatedUsers, templatesDownloaded, errorCount);
            }

            @Override
            protected void process(List<Integer> chunks) {
                int progress = chunks.get(chunks.size() - 1);
                frame.setProgress(progress, 100, "Memproses... " + progress + "%");
            }

            @Override
            protected void done() {
                try {
                    MergedSaveResult result = get();

                    logger.info("Save complete: {} new, {} updated, {} templates, {} errors",
                            result.savedUsers, result.updatedUsers, result.templatesDownloaded, result.errorCount);

                    frame.getStatusBar().showSuccess("Karyawan dan template berhasil disimpan");

                    // The error line is joined into the format string before formatting, so the
                    // four %d slots always match the four arguments. For example, 5 selected, 2
                    // new, 3 updated, 7 templates and 0 errors gives those numbers and "Total
                    // diproses: 5".
                    String message = String.format("Simpan ke database selesai:\n\n" +
                            "Karyawan baru: %d\nKaryawan diperbarui: %d\nTemplate diunduh: %d\n" +
                            (result.errorCount > 0 ? "Error: " + result.errorCount + "\n\n" : "\n") +
                            "Total diproses: %d",
                            result.savedUsers, result.updatedUsers, result.templatesDownloaded,
                            selectedUsers.size());

                    // Any per-user error turns the dialog into a warning, even though the status
                    // bar above already shows success.
                    if (result.errorCount > 0) {
                        DialogUtils.showWarning(frame, message, "Simpan Selesai dengan Error");
                    } else {
                        DialogUtils.showSuccess(frame, message, "Simpan Selesai");
                    }

                } catch (Exception e) {
                    logger.error("Failed to save users and templates", e);
                    frame.getStatusBar().showError("Simpan gagal");
                    DialogUtils.showError(frame, "Gagal menyimpan ke database", e);
                } finally {
                    frame.setDownloading(false);
                    frame.showProgress(false);
                }
            }
        };

        worker.execute();
    }

    /**
     * Result holder for merged save + template download operation.
     */
    private static class MergedSaveResult {
        /**
         * Counts from one run: employees inserted, employees updated, templates newly inserted,
         * and users whose processing threw.
         */
        final int savedUsers;
        final int updatedUsers;
        final int templatesDownloaded;
        final int errorCount;

        MergedSaveResult(int savedUsers, int updatedUsers, int templatesDownloaded, int errorCount) {
            this.savedUsers = savedUsers;
            this.updatedUsers = updatedUsers;
            this.templatesDownloaded = templatesDownloaded;
            this.errorCount = errorCount;
        }
    }

    /**
     * Save selected users to database with progress indication (without templates).
     */
    public void saveUsers() {
        // Uses the same table selection as saveUsersWithTemplates but writes only employee rows.
        List<UserInfo> selectedUsers = frame.getTableModel().getSelectedUsers();

        if (selectedUsers.isEmpty()) {
            DialogUtils.showWarning(frame,
                    "Pilih Karyawan untuk disimpan");
            return;
        }

        String message = String.format("Simpan %d Karyawan terpilih ke database?\n\n" +
                        "Karyawan yang sudah ada dengan ID sama akan diperbarui.",
                selectedUsers.size());

        // A declined confirmation leaves the window unchanged and starts no worker.
        if (!DialogUtils.confirm(frame, message, "Konfirmasi Simpan")) {
            return;
        }

        logger.info("Saving {} users to database", selectedUsers.size());

        // Disable buttons during save
        frame.setDownloading(true);
        frame.showProgress(true);
        frame.getStatusBar().showInfo("Menyimpan Karyawan ke database...");

        // Create SwingWorker for background processing
        saveUsersWorker = new SwingWorker<SaveResult, Integer>() {
            @Override
            protected SaveResult doInBackground() throws Exception {
                // For each user that completes the loop body, exactly one of these counters goes
                // up: saved, updated, skipped (the DAO returned false), or error (SQLException).
                int savedCount = 0;
                int updatedCount = 0;
                int skippedCount = 0;
                int errorCount = 0;

                for (int i = 0; i < selectedUsers.size(); i++) {
                    UserInfo user = selectedUsers.get(i);

                    try {
                        // Check if user exists to count updates vs inserts
                        boolean exists = employeeDao.existsByNik(user.getPin());

                        if (exists) {
                            // Update existing user
                            if (employeeDao.update(user)) {
                                updatedCount++;
                            } else {
                                skippedCount++;
                            }
                        } else {
                            // Insert new user
                            if (employeeDao.insertIfNotExists(user)) {
                                savedCount++;
                            } else {
                                skippedCount++;
                            }
                        }
                    } catch (SQLException e) {
                        // Only SQLException is caught per user. Any other exception ends
                        // doInBackground and reaches done's error dialog, while users already
                        // written stay in the database.
                        logger.error("Failed to save user: {}", user.getPin(), e);
                        errorCount++;
                    }

                    // progress
                    publish((i + 1) * 100 / selectedUsers.size());
                }

                // Progress after each user follows (i + 1) * 100 / size; with 4 users that is 25,
                // 50, 75, 100.
                return new SaveResult(savedCount, updatedCount, skippedCount, errorCount);
            }

            @Override
            protected void process(List<Integer> chunks) {
                // Only the newest of a batch of published values is shown.
                int progress = chunks.get(chunks.size() - 1);
                frame.setProgress(progress, 100, "Menyimpan Karyawan... " + progress + "%");
            }

            @Override
            protected void done() {
                try {
                    // Throws CancellationException if cancelCurrentOperation stopped this worker,
                    // which the generic catch turns into the save-failed dialog.
                    SaveResult result = get();

                    logger.info("Save complete: {} new, {} updated, {} skipped, {} errors",
                            result.savedCount, result.updatedCount, result.skippedCount, result.errorCount);

                    frame.getStatusBar().showSuccess("Karyawan berhasil disimpan");

                    // Show detailed results
                    StringBuilder message = new StringBuilder();
                    message.append(String.format("Simpan selesai:\n\n"));
                    message.append(String.format("Karyawan baru: %d\n", result.savedCount));
                    message.append(String.format("Karyawan diperbarui: %d\n", result.updatedCount));
                    message.append(String.format("Dilewati: %d\n", result.skippedCount));

                    // The error line appears only when errors occurred; otherwise a blank line
                    // keeps the layout.
                    if (result.errorCount > 0) {
                        message.append(String.format("Error: %d\n\n", result.errorCount));
                    } else {
                        message.append("\n");
                    }

                    message.append(String.format("Total diproses: %d\n\n", selectedUsers.size()));

                    if (result.errorCount > 0) {
                        DialogUtils.showWarning(frame, message.toString(), "Simpan Selesai dengan Error");
                    } else {
                        DialogUtils.showSuccess(frame, message.toString(), "Simpan Selesai");
                    }

                } catch (Exception e) {
                    logger.error("Failed to save users", e);
                    frame.getStatusBar().showError("Simpan gagal");
                    DialogUtils.showError(frame, "Gagal menyimpan Karyawan ke database", e);
                } finally {
                    frame.setDownloading(false);
                    frame.showProgress(false);
                }
            }
        };

        saveUsersWorker.execute();
    }

    /**
     * Helper class to hold save operation results.
     */
    private static class SaveResult {
        /**
         * One counter per outcome of a selected user: inserted, updated, skipped because the DAO
         * returned false, or failed with SQLException.
         */
        final int savedCount;
        final int updatedCount;
        final int skippedCount;
        final int errorCount;

        SaveResult(int savedCount, int updatedCount, int skippedCount, int errorCount) {
            this.savedCount = savedCount;
            this.updatedCount = updatedCount;
            this.skippedCount = skippedCount;
            this.errorCount = errorCount;
        }
    }

    /**
     * Callback for the synchronous bulk methods. done is the 1-based index of the item about to be
     * processed, total is the item count, and message is a line for display.
     */
    public interface ProgressReporter {
        void report(int done, int total, String message);
    }

    /**
     * Delete a single user from device.
     *
     * @param user User to delete from device
     * @return true if deletion successful
     */
    public boolean deleteUserFromDevice(UserInfo user) {
        try {
            logger.info("Deleting user {} ({}) from device {}", user.getPin(), user.getName(), device.getName());
            // The device deletes by UID, not by PIN. Any exception is logged and reported as
            // false. A deleted user leaves allUsers, so searches and saves no longer see it.
            boolean deleted = deviceService.deleteUser(device.getIpAddress(), device.getPort(), user.getUid());
            if (deleted && allUsers != null) {
                // removeIf drops every entry with that UID. The table shown in the frame is not
                // changed by this method.
                allUsers.removeIf(u -> u.getUid() == user.getUid());
            }
            return deleted;
        } catch (Exception e) {
            logger.error("Failed to delete user from device", e);
            return false;
        }
    }

    // =========================================================================
    // UPDATE / CHANGE NIK
    // =========================================================================

    public boolean updateUserOnDevice(UserInfo user, String newNik, String newName)
            throws DeviceService.DeviceException {
        // Passes the user's current PIN as the old NIK. A DeviceException from the device call
        // propagates to the caller.
        return applyNikChange(user.getPin(), newNik, newName);
    }

    private boolean applyNikChange(String oldNik, String newNik, String newName)
            throws DeviceService.DeviceException {
        // The device is changed first, and the database only when the device reports success. A
        // thrown DeviceException leaves the database untouched and writes no audit entry.
        boolean deviceOk = deviceService.updateEmployeeOnDevice(
                device.getIpAddress(), device.getPort(), oldNik, newNik, newName);

        if (deviceOk) {
            // The device now holds the change; mirror locally so this machine's
            // database keeps employees/templates tied to the right NIK.
            try {
                // When the NIK is unchanged, no rename happens and only the name is updated.
                if (!oldNik.equals(newNik)) {
                    employeeDao.renameNik(oldNik, newNik);
                    templateDao.renameNik(oldNik, newNik);
                }
                // Runs after the renames because it finds the employee by the new NIK.
                employeeDao.updateName(newNik, newName);
                logger.info("Device updated {} -> id='{}', name='{}'; database synced", oldNik, newNik, newName);
            } catch (Exception e) {
                // Device is authoritative - report but don't roll back the
                // device-side change.
                logger.warn("Device updated {} -> {} but database sync failed: {}",
                        oldNik, newNik, e.getMessage());
            }
            // The success entry is written even when the database sync above failed, since the
            // device accepted the change.
            AuditLogger.logButtonClick("UPDATE_USER", AuditLogger.buildProperties(
                    "device_serial", device.getSerialNumber(),
                    "device_name", device.getName(),
                    "old_nik", oldNik,
                    "new_nik", newNik,
                    "new_name", newName));
        } else {
            // A false return from the device is recorded as a failure, and nothing in the database
            // is touched.
            AuditLogger.logFailure("UPDATE_USER", "device_rejected_update",
                    "device_serial", device.getSerialNumber(),
                    "device_name", device.getName(),
                    "old_nik", oldNik,
                    "new_nik", newNik,
                    "new_name", newName);
        }
        return deviceOk;
    }

    // =========================================================================
    // BULK IMPORT FROM EXCEL
    // =========================================================================

    public static class ImportNikResult {
        /**
         * total is the number of rows read, updated counts rows the device accepted, failed counts
         * rejected or thrown rows, and failures holds one text line per failed row.
         */
        public int total;
        public int updated;
        public int failed;
        public int skipped;
        public String errorMessage;
        public final List<String> failures = new ArrayList<>();
    }

    /**
     * Reads all rows first. An unreadable file returns a result with only errorMessage set and
     * total 0, and writes no audit entry. Rows then run one after another on the caller's thread,
     * each with its own device call, so the caller waits for the whole file.
     */
    public ImportNikResult importNikChangesFromExcel(File file, ProgressReporter reporter) {
        ImportNikResult result = new ImportNikResult();

        List<NikChangeExcelReader.NikChange> changes;
        try {
            changes = NikChangeExcelReader.read(file);
        } catch (Exception e) {
            logger.error("Failed to read NIK change Excel file", e);
            result.errorMessage = e.getMessage();
            return result;
        }

        result.total = changes.size();
        int index = 0;
        for (NikChangeExcelReader.NikChange change : changes) {
            index++;
            if (reporter != null) {
                // The reporter is optional; a null one just skips progress reporting.
                reporter.report(index, result.total, "Mengubah " + change.getOldNik() + " -> " + change.getNewNik());
            }
            try {
                // Each row takes the same path as a single edit, so database sync and a per-row
                // audit entry happen here too. One failed row does not stop the rest.
                boolean ok = applyNikChange(change.getOldNik(), change.getNewNik(), change.getName());
                if (ok) {
                    result.updated++;
                } else {
                    result.failed++;
                    // A false device result is listed with the fixed text "ditolak perangkat";
                    // thrown errors below use the exception message instead.
                    result.failures.add(change.getOldNik() + " -> " + change.getNewNik() + ": ditolak perangkat");
                }
            } catch (Exception e) {
                result.failed++;
                result.failures.add(change.getOldNik() + " -> " + change.getNewNik() + ": " + e.getMessage());
                logger.error("Failed to change NIK {} -> {}", change.getOldNik(), change.getNewNik(), e);
            }
        }

        // This summary entry is written after the loop, in addition to the per-row entries from
        // applyNikChange.
        AuditLogger.logButtonClick("IMPORT_NIK_EXCEL", AuditLogger.buildProperties(
                "device_serial", device.getSerialNumber(),
                "device_name", device.getName(),
                "total", result.total,
                "updated", result.updated,
                "failed", result.failed,
                "skipped", result.skipped));
        return result;
    }

    // =========================================================================
    // CLEAR SAVED FACES
    // =========================================================================

    public static class FaceClearResult {
        /**
         * total is the number of NIKs given, removed and notFound count the two accepted device
         * outcomes, failed counts everything else, and failures explains each failed NIK.
         */
        public int total;
        public int removed;
        public int notFound;
        public int failed;
        public String errorMessage;
        public final List<String> failures = new ArrayList<>();
    }

    /**
     * Processes the NIKs in order on the caller's thread, one device call each. A failure for one
     * NIK is counted and the loop continues.
     */
    public FaceClearResult clearFacesForNiks(List<String> niks, ProgressReporter reporter) {
        FaceClearResult result = new FaceClearResult();
        result.total = niks.size();

        int index = 0;
        for (String nik : niks) {
            index++;
            if (reporter != null) {
                reporter.report(index, result.total, "Menghapus wajah NIK " + nik);
            }
            try {
                // The outcome is a code compared with the adapter's constants, not a boolean.
                int outcome = deviceService.clearEmployeeFace(
                        device.getIpAddress(), device.getPort(), nik);
                if (outcome == ZKTecoAdapter.FACE_CLEAR_REMOVED) {
                    result.removed++;
                } else if (outcome == ZKTecoAdapter.FACE_CLEAR_NOT_FOUND) {
                    result.notFound++;
                } else {
                    // Any code other than the two known ones counts as failed.
                    result.failed++;
                    result.failures.add(nik + ": wajah masih ada / ditolak perangkat");
                }
            } catch (Exception e) {
                result.failed++;
                result.failures.add(nik + ": " + e.getMessage());
                logger.error("Failed to clear face for NIK {}", nik, e);
            }
        }

        // One summary audit entry covers the whole list.
        AuditLogger.logButtonClick("FACE_CLEAR", AuditLogger.buildProperties(
                "device_serial", device.getSerialNumber(),
                "device_name", device.getName(),
                "total", result.total,
                "removed", result.removed,
                "not_found", result.notFound,
                "failed", result.failed));
        return result;
    }

    /**
     * Reuses the NIK change sheet format but clears faces instead of changing NIKs.
     */
    public FaceClearResult clearFacesFromExcel(File file, ProgressReporter reporter) {
        FaceClearResult result = new FaceClearResult();
        List<NikChangeExcelReader.NikChange> changes;
        try {
            changes = NikChangeExcelReader.read(file);
        } catch (Exception e) {
            logger.error("Failed to read Excel for face clear", e);
            result.errorMessage = e.getMessage();
            // On a read failure, clearFacesForNiks is never called, so no audit entry is written
            // and total stays 0.
            return result;
        }

        // Only the old-NIK column is used. Rows with a null or empty old NIK are dropped, so the
        // result's total counts only the rows kept.
        List<String> oldNiks = new ArrayList<>();
        for (NikChangeExcelReader.NikChange change : changes) {
            if (change.getOldNik() != null && !change.getOldNik().isEmpty()) {
                oldNiks.add(change.getOldNik());
            }
        }
        return clearFacesForNiks(oldNiks, reporter);
    }
}
