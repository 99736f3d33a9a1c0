/*
 * Runs the employee search screen's two background jobs and reports their progress and results on
 * the frame's status bar. searchUsers searches the database, then downloads each active device's
 * user list and merges users whose PIN or name matches, keyed by PIN, recording the names of the
 * devices they were found on. downloadFaces uses those recorded device names to fetch each
 * selected user's templates from a device and stores the face ones through the template DAO. Each
 * job is a SwingWorker: the work runs off the UI thread, publish sends progress strings to
 * process, and done shows the outcome and clears the loading state. The DAOs and device service
 * are static, so every controller instance shares them.
 */
package com.jallalin.attendance.controllers;

import com.jallalin.attendance.models.MachineInfo;
import com.jallalin.attendance.models.UserInfo;
import com.jallalin.attendance.services.database.DeviceDao;
import com.jallalin.attendance.services.database.EmployeeDao;
import com.jallalin.attendance.services.database.TemplateDao;
import com.jallalin.attendance.services.device.DeviceService;
import com.jallalin.attendance.views.SearchUserFrame;
import com.jallalin.attendance.views.utils.DialogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Search User Controller - with device search and device assignments
 */
public class SearchUserController {

    private static final Logger logger = LoggerFactory.getLogger(SearchUserController.class);
    
    // Timeout for each device connection in seconds
    private static final int DEVICE_TIMEOUT_SECONDS = 15;
    
    /**
     * These shared static helpers are called from the workers' background threads, not from the
     * Swing event thread.
     */
    private static final EmployeeDao employeeDao = new EmployeeDao();
    private static final DeviceDao deviceDao = new DeviceDao();
    private static final TemplateDao templateDao = new TemplateDao();
    private static final DeviceService deviceService = new DeviceService();

    /**
     * Every screen update goes through this frame, and the SwingWorker's process and done methods
     * make those updates on the event thread.
     */
    private SearchUserFrame frame;

    public SearchUserController(SearchUserFrame frame) {
        this.frame = frame;
    }
    
    /**
     * A null or blank term returns before any loading state or worker is started, so nothing needs
     * undoing. The database search and device matching use the trimmed term.
     */
    public void searchUsers(String searchTerm) {
        if (searchTerm == null || searchTerm.trim().isEmpty()) {
            return;
        }
        logger.info("Searching for employees: {}", searchTerm);
        // This is undone in done's finally block, so the loading state is cleared whether the
        // search succeeds or fails.
        frame.setLoading(true);
        frame.getStatusBar().showInfo("Mencari di database dan perangkat...");

        SwingWorker<List<UserInfo>, String> worker = new SwingWorker<>() {
            @Override
            protected List<UserInfo> doInBackground() throws Exception {
                publish("Mencari di database...");

                // Database search first
                List<UserInfo> dbResults = employeeDao.search(searchTerm.trim());
                logger.info("Found {} user(s) in database", dbResults.size());

                // Get active devices
                publish("Memuat perangkat terdaftar...");
                List<MachineInfo> devices = deviceDao.getAllActiveDevices();

                // With no active devices, the database results go back unchanged and no user gets
                // any assigned device names.
                if (devices.isEmpty()) {
                    logger.warn("No active devices found");
                    publish("Tidak ada perangkat terdaftar");
                    return dbResults;
                }

                logger.info("Checking {} device(s) for user assignments", devices.size());

                // Create map for quick lookup
                Map<String, UserInfo> userMap = new HashMap<>();
                // Keyed by PIN so device entries can be merged into database users. If two
                // database rows share a PIN, the later one replaces the earlier, and only one
                // survives in the returned list.
                for (UserInfo user : dbResults) {
                    userMap.put(user.getPin(), user);
                }

                // Devices are queried one at a time on a single worker thread
                ExecutorService executor = Executors.newSingleThreadExecutor();

                // The finally block stops the executor however the loop ends, including when an
                // exception escapes the per-device handlers.
                try {
                    int deviceCount = 0;
                    for (MachineInfo device : devices) {
                        deviceCount++;
                        // Shows a 1-based position, for example "2/5" while the second of five
                        // devices is checked.
                        publish(String.format("Memeriksa perangkat %d/%d: %s...", deviceCount, devices.size(), device.getName()));

                        // Declared outside the try so the timeout handler can cancel the same
                        // task.
                        Future<List<UserInfo>> future = null;
                        try {
                            // Submit task with timeout
                            Callable<List<UserInfo>> task = () -> deviceService.downloadUsers(
                                    device.getIpAddress(),
                                    device.getPort()
                            );

                            // The executor has one thread, so devices are contacted strictly one
                            // after another, never in parallel.
                            future = executor.submit(task);

                            // Wait with timeout - throws TimeoutException if too slow
                            List<UserInfo> deviceUsers = future.get(DEVICE_TIMEOUT_SECONDS, TimeUnit.SECONDS);

                            // Device users are kept only if they match the search term themselves,
                            // whether or not the database search found them.
                            for (UserInfo deviceUser : deviceUsers) {
                                String pin = deviceUser.getPin();

                                // Check if this user matches the search term
                                String name = deviceUser.getName() != null ? deviceUser.getName() : "";

                                // The PIN test is a case-sensitive substring test and the name
                                // test ignores case. For example, the term "12" matches PIN
                                // "0123", and "ani" matches the name "Rani". A null name is
                                // treated as empty, so only the PIN can match.
                                boolean matches = pin.contains(searchTerm.trim()) ||
                                        name.toLowerCase().contains(searchTerm.trim().toLowerCase());

                                if (matches) {
                                    // This changes the database UserInfo in place, so one user
                                    // found on devices A and B collects both names.
                                    if (userMap.containsKey(pin)) {
                                        UserInfo matchedUser = userMap.get(pin);
                                        matchedUser.addAssignedDevice(device.getName());
                                    } else {
                                        // New user not in DB - external user
                                        deviceUser.addAssignedDevice(device.getName());
                                        // Adding the device-only user to the map means a later
                                        // device with the same PIN adds its name to this same
                                        // object instead of creating a duplicate.
                                        userMap.put(pin, deviceUser);
                                    }
                                }
                            }

                        } catch (TimeoutException e) {
                            // TIMEOUT: Device took too long
                            logger.warn("Timeout connecting to device {}: took longer than {}s", device.getName(), DEVICE_TIMEOUT_SECONDS);
                            publish(String.format("Perangkat %s timeout (dilewati)", device.getName()));
                            // Cancel the future to stop the waiting
                            if (future != null) {
                                // Passing true interrupts the thread still running downloadUsers,
                                // so the next device's task can use the executor's one thread.
                                future.cancel(true);
                            }

                        } catch (ExecutionException e) {
                            // The ExecutionException wraps whatever downloadUsers threw, so the
                            // underlying cause's message is logged.
                            logger.error("Error reading device {}: {}", device.getName(), e.getCause().getMessage());
                            publish(String.format("Error memeriksa %s", device.getName()));

                        } catch (Exception e) {
                            // Other failures are only logged, with no status message, and the loop
                            // goes on to the next device.
                            logger.error("Unexpected error on device {}: {}", device.getName(), e.getMessage());
                        }

                        // Small break between devices
                        Thread.sleep(50);
                    }

                } finally {
                    // Force shutdown of the executor
                    executor.shutdownNow();
                }

                // The map values are copied into a new list, so result order follows the HashMap
                // and not the database order.
                publish("Pencarian selesai!");
                return new ArrayList<>(userMap.values());
            }

            @Override
            protected void process(List<String> chunks) {
                // Several published strings can arrive together, and only the newest is shown.
                if (!chunks.isEmpty()) {
                    frame.getStatusBar().showInfo(chunks.get(chunks.size() - 1));
                }
            }

            @Override
            protected void done() {
                try {
                    // get rethrows any failure from doInBackground wrapped in an
                    // ExecutionException, which the catch below turns into the error status.
                    List<UserInfo> results = get();
                    frame.setSearchResults(results);

                    if (!results.isEmpty()) {
                        // Count stats safely
                        int usersWithDevices = 0;
                        // Distinct device names. For example, users on {A,B}, {A} and {} give
                        // "Ditemukan 3 Karyawan: 2 terdaftar di 2 perangkat".
                        Set<String> devicesFound = new HashSet<>();

                        for (UserInfo u : results) {
                            // The null check covers users with no assigned-device list, who count
                            // toward the total but not toward users with devices.
                            if (u.getAssignedDevices() != null && !u.getAssignedDevices().isEmpty()) {
                                usersWithDevices++;
                                devicesFound.addAll(u.getAssignedDevices());
                            }
                        }

                        String summary = String.format(
                                "Ditemukan %d Karyawan: %d terdaftar di %d perangkat",
                                results.size(), usersWithDevices, devicesFound.size()
                        );
                        frame.getStatusBar().showSuccess(summary);
                    } else {
                        // The message repeats the term as entered, without trimming.
                        frame.getStatusBar().showInfo("Tidak ada Karyawan ditemukan untuk: " + searchTerm);
                    }

                } catch (Exception e) {
                    logger.error("Search failed", e);
                    frame.getStatusBar().showError("Pencarian gagal");
                } finally {
                    frame.setLoading(false);
                }
            }
        };

        worker.execute();
    }
    
    /**
     * The selected users' assigned-device names are expected to match the device names stored by
     * searchUsers, because devices are looked up by name below.
     */
    public void downloadFaces(List<UserInfo> selectedUsers) {
        if (selectedUsers == null || selectedUsers.isEmpty()) {
            DialogUtils.showWarning(frame, "Pilih Karyawan untuk mengunduh wajah");
            return;
        }
        
        String message = String.format(
            "Unduh template wajah untuk %d Karyawan terpilih?\n\n" +
            "Ini akan mengunduh template wajah dari perangkat yang ditugaskan.",
            selectedUsers.size()
        );
        
        // Declining returns before the loading state is set, so there is nothing to reset.
        if (!DialogUtils.confirm(frame, message, "Konfirmasi Unduh")) {
            return;
        }
        
        logger.info("Starting face download for {} users", selectedUsers.size());
        frame.setLoading(true);
        frame.getStatusBar().showInfo("Mengunduh wajah...");
        
        SwingWorker<DownloadResult, String> worker = new SwingWorker<>() {
            @Override
            protected DownloadResult doInBackground() throws Exception {
                // successCount counts users for whom some device gave face templates. errorCount
                // counts users with no assigned devices or no face templates. templatesSaved
                // counts only templates newly inserted into the database.
                int successCount = 0;
                int errorCount = 0;
                int templatesSaved = 0;
                
                // Get all devices for lookup
                List<MachineInfo> allDevices = deviceDao.getAllActiveDevices();
                // Keyed by device name. Names of devices that are no longer active are missing
                // here and get skipped at the lookup below, and if two devices share a name the
                // later one wins.
                Map<String, MachineInfo> deviceMap = new HashMap<>();
                for (MachineInfo device : allDevices) {
                    deviceMap.put(device.getName(), device);
                }
                
                for (UserInfo user : selectedUsers) {
                    publish(String.format("Memproses Karyawan %s (%s)...", user.getPin(), user.getName()));
                    
                    // Get assigned devices
                    List<String> devices = user.getAssignedDevices();
                    // A user with no assigned devices counts as an error without any device being
                    // contacted.
                    if (devices == null || devices.isEmpty()) {
                        logger.warn("User {} has no assigned devices, skipping", user.getPin());
                        errorCount++;
                        continue;
                    }
                    
                    boolean foundOnDevice = false;
                    
                    // Try each assigned device
                    for (String deviceName : devices) {
                        // A failure on one device is caught for that device only, and the next
                        // assigned device is tried.
                        try {
                            MachineInfo device = deviceMap.get(deviceName);
                            if (device == null) {
                                logger.warn("Device not found in database: {}", deviceName);
                                continue;
                            }
                            
                            publish(String.format("Memeriksa perangkat %s untuk Karyawan %s...", deviceName, user.getPin()));
                            
                            // Download users from this device
                            List<UserInfo> deviceUsers = deviceService.downloadUsers(
                                device.getIpAddress(),
                                device.getPort()
                            );
                            
                            // Find matching user by PIN
                            UserInfo deviceUser = null;
                            // The full user list is downloaded again for each selected user and
                            // device, then searched one entry at a time for the matching PIN. This
                            // finds the device's own uid, which the template download needs.
                            for (UserInfo du : deviceUsers) {
                                if (du.getPin().equals(user.getPin())) {
                                    deviceUser = du;
                                    break;
                                }
                            }
                            
                            // A user missing from this device is not an error; the loop moves on
                            // to the next assigned device.
                            if (deviceUser == null) {
                                logger.debug("User {} not found on device {}", user.getPin(), deviceName);
                                continue;
                            }
                            
                            // Download templates for this user (downloadTemplatesForUser is in DeviceService)
                            List<UserInfo> templates = deviceService.downloadTemplatesForUser(
                                device.getIpAddress(),
                                device.getPort(),
                                deviceUser.getUid(),
                                user.getPin()
                            );
                            
                            // Filter for face templates (enroll_index >= 10)
                            List<UserInfo> faceTemplates = new ArrayList<>();
                            for (UserInfo template : templates) {
                                if (template.getEnrollIndex() >= 10) {
                                    faceTemplates.add(template);
                                }
                            }
                            
                            // If the user has only non-face templates on this device, the next
                            // assigned device is tried.
                            if (faceTemplates.isEmpty()) {
                                continue;
                            }
                            
                            // Save face templates to database
                            foundOnDevice = true;
                            // foundOnDevice is already true at this point, so the user counts as a
                            // success even if every insert below reports an existing template or
                            // fails.
                            for (UserInfo faceTemplate : faceTemplates) {
                                try {
                                    // Returns false when the template is already stored. For
                                    // example, a user with two face templates, one already saved,
                                    // adds 1 to templatesSaved and 1 to successCount.
                                    boolean inserted = templateDao.insertIfNotExists(
                                        user.getPin(), 
                                        50, // Face template type
                                        faceTemplate.getTmpData()
                                    );
                                    
                                    if (inserted) {
                                        templatesSaved++;
                                        logger.info("Saved face template for user {} from device {}", 
                                            user.getPin(), deviceName);
                                    } else {
                                        logger.debug("Face template already exists for user {}", user.getPin());
                                    }
                                } catch (Exception e) {
                                    // A failed insert is logged, and the user's remaining
                                    // templates are still tried.
                                    logger.error("Failed to save face template for user {}: {}", 
                                        user.getPin(), e.getMessage());
                                }
                            }
                            
                            // Found templates on this device, no need to check others
                            break;
                            
                        } catch (Exception e) {
                            logger.error("Error downloading from device {}: {}", deviceName, e.getMessage());
                        }
                    }
                    
                    // Each selected user adds exactly one to either successCount or errorCount, so
                    // their sum equals the number of selected users.
                    if (foundOnDevice) {
                        successCount++;
                    } else {
                        logger.warn("No face templates found for user {} on any assigned device", user.getPin());
                        errorCount++;
                    }
                }
                
                // One immutable result carries the three counters from the background thread to
                // done.
                return new DownloadResult(successCount, errorCount, templatesSaved);
            }
            
            @Override
            protected void process(List<String> chunks) {
                if (!chunks.isEmpty()) {
                    frame.getStatusBar().showInfo(chunks.get(chunks.size() - 1));
                }
            }
            
            @Override
            protected void done() {
                try {
                    DownloadResult result = get();
                    logger.info("Face download complete: {} success, {} errors, {} templates saved", 
                        result.successCount, result.errorCount, result.templatesSaved);
                    
                    // The third placeholder is added only when errorCount is above zero. Otherwise
                    // String.format ignores the extra argument, so 3 processed, 5 saved and 0
                    // errors gives just the two count lines.
                    String message = String.format(
                        "Unduh wajah selesai:\n\n" +
                        "Karyawan diproses: %d\n" +
                        "Template wajah disimpan: %d\n" +
                        (result.errorCount > 0 ? "Karyawan tanpa wajah: %d" : ""),
                        result.successCount,
                        result.templatesSaved,
                        result.errorCount
                    );
                    
                    // The success dialog appears whenever at least one user had face templates,
                    // even if templatesSaved is 0 because they were all already stored.
                    if (result.successCount > 0) {
                        DialogUtils.showSuccess(frame, message, "Unduh Selesai");
                        frame.getStatusBar().showSuccess(
                            String.format("Berhasil mengunduh %d template wajah", result.templatesSaved)
                        );
                    } else {
                        DialogUtils.showWarning(frame, "Tidak ada template wajah ditemukan untuk Karyawan terpilih", "Tidak Ada Wajah");
                        frame.getStatusBar().showWarning("Tidak ada template wajah ditemukan");
                    }
                    
                } catch (Exception e) {
                    // This is reached when the background work threw, for example while loading
                    // the device list, and the error is shown in both the status bar and a dialog.
                    logger.error("Face download failed", e);
                    frame.getStatusBar().showError("Unduh gagal");
                    DialogUtils.showError(frame, "Gagal mengunduh template wajah", e);
                } finally {
                    // Clears the loading state set before the worker started, on success or on
                    // failure.
                    frame.setLoading(false);
                }
            }
        };
        
        worker.execute();
    }
    
    /**
     * A small immutable holder for the three counters. Its final fields are read directly by done.
     */
    private static class DownloadResult {
        final int successCount;
        final int errorCount;
        final int templatesSaved;
        
        DownloadResult(int successCount, int errorCount, int templatesSaved) {
            this.successCount = successCount;
            this.errorCount = errorCount;
            this.templatesSaved = templatesSaved;
        }
    }
}
