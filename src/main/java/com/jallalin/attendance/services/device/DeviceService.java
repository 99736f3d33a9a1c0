package com.jallalin.attendance.services.device;

import com.jallalin.attendance.models.AttendanceLog;
import com.jallalin.attendance.models.DeviceTimeInfo;
import com.jallalin.attendance.models.MachineInfo;
import com.jallalin.attendance.models.UserInfo;
import com.jallalin.attendance.services.database.DeviceDao;
import com.jallalin.attendance.services.database.EmployeeDao;
import com.jallalin.attendance.services.database.TemplateDao;
import com.jallalin.attendance.utils.network.NetworkUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ps.purelogic.zkteco4j.model.BiometricTemplate;

/**
 * Business service for device operations with retry logic.
 * 
 * This service provides high-level device operations including:
 * - Device connectivity testing
 * - User download and management
 * - Attendance log download and clearing
 * - Device information retrieval
 */
public class DeviceService {

    private static final Logger logger = LoggerFactory.getLogger(DeviceService.class);

    /**
     * Three attempts with a 1000 ms pause between them. A failing operation sleeps at most 2
     * seconds in total, because there is no pause after the last attempt.
     */
    private static final int MAX_RETRY_ATTEMPTS = 3;
    private static final long RETRY_DELAY_MS = 1000; // 1 second

    /**
     * These DAOs are static, so every DeviceService instance shares the same three DAO objects.
     */
    private static final DeviceDao deviceDao = new DeviceDao();
    private static final EmployeeDao employeeDao = new EmployeeDao();
    private static final TemplateDao templateDao = new TemplateDao();

    /**
     * Functional interface for device operations that can be retried.
     */
    @FunctionalInterface
    private interface DeviceOperation<T> {
        /**
         * Declared to throw Exception so lambdas can throw checked exceptions. A DeviceException
         * thrown inside the lambda is retried like any other failure.
         */
        T execute() throws Exception;
    }

    /**
     * Executes a device operation with retry logic.
     */
    private <T> T executeWithRetry(DeviceOperation<T> operation, String operationName) throws DeviceException {
        // Keeps the most recent failure so the final DeviceException carries the cause from the
        // last attempt.
        Exception lastException = null;

        for (int attempt = 1; attempt <= MAX_RETRY_ATTEMPTS; attempt++) {
            try {
                logger.debug("Executing {} (attempt {} of {})", operationName, attempt, MAX_RETRY_ATTEMPTS);
                // The first successful attempt returns at once, and the remaining attempts are
                // skipped.
                return operation.execute();

            } catch (Exception e) {
                lastException = e;
                logger.warn("{} failed on attempt {} of {}: {}",
                        operationName, attempt, MAX_RETRY_ATTEMPTS, e.getMessage());

                // No sleep after the final attempt; the loop ends and the failure is thrown.
                if (attempt < MAX_RETRY_ATTEMPTS) {
                    try {
                        logger.debug("Waiting {}ms before retry...", RETRY_DELAY_MS);
                        Thread.sleep(RETRY_DELAY_MS);
                    } catch (InterruptedException ie) {
                        // Catching InterruptedException clears the thread's interrupt flag, so it
                        // is set again for callers. Retrying stops immediately instead of using
                        // the remaining attempts.
                        Thread.currentThread().interrupt();
                        throw new DeviceException("Operation interrupted during retry", ie);
                    }
                }
            }
        }

        // Reached only when every attempt threw, so lastException is not null here.
        throw new DeviceException(operationName + " failed after " + MAX_RETRY_ATTEMPTS + " attempts", lastException);
    }

    /**
     * Tests connectivity to a device.
     */
    public boolean testDeviceConnectivity(String ipAddress, int port) {
        // First try network-level connectivity (fast check)
        if (!NetworkUtils.testDeviceConnectivity(ipAddress, port)) {
            logger.warn("Device connectivity test failed: {}:{}", ipAddress, port);
            return false;
        }

        // A Targetmax device doesn't speak the ZKTeco protocol, so the network check alone decides
        if (TargetmaxAdapter.isTargetmaxDevice(port)) {
            logger.info("Device connectivity test passed: {}:{}", ipAddress, port);
            return true;
        }

        // Then try SDK connection
        ZKTecoAdapter adapter = DeviceConnectionManager.getInstance().getConnection(ipAddress, port);
        try {
            // A null adapter or one that is not connected falls through to false. The finally
            // block still closes any connection obtained, so the check leaves none open.
            if (adapter != null && adapter.isConnected()) {
                logger.info("Device connectivity test passed: {}:{}", ipAddress, port);
                return true;
            }
        } finally {
            if (adapter != null) {
                DeviceConnectionManager.getInstance().closeConnection(ipAddress, port);
            }
        }

        return false;
    }

    /**
     * Downloads users from a device.
     * Disables the device during transfer.
     * Supports both ZKTeco and Targetmax devices.
     */
    public List<UserInfo> downloadUsers(String ipAddress, int port) throws DeviceException {
        // Check if this is a Targetmax device
        if (TargetmaxAdapter.isTargetmaxDevice(port)) {
            return downloadTargetmaxUsers(ipAddress, port);
        }

        // Each attempt gets its own connection and closes it in finally, so a retry never reuses
        // the connection that just failed. A null adapter throws inside the lambda and is
        // therefore retried too.
        return executeWithRetry(() -> {
            ZKTecoAdapter adapter = DeviceConnectionManager.getInstance().getConnection(ipAddress, port);

            if (adapter == null) {
                throw new DeviceException("Failed to connect to device at " + ipAddress + ":" + port);
            }

            try {
                // Disable device for data transfer
                if (!adapter.disableDevice()) {
                    // A failed disable is only logged, and the download still runs.
                    logger.warn("Failed to disable device, proceeding anyway");
                }

                List<UserInfo> users = adapter.downloadUsers();
                logger.info("Downloaded {} users from device {}:{}", users.size(), ipAddress, port);

                return users;

            } finally {
                if (adapter != null) {
                    // enableDevice runs before closeConnection on both the success and the failure
                    // path.
                    adapter.enableDevice(); // Always re-enable device
                    DeviceConnectionManager.getInstance().closeConnection(ipAddress, port);
                }
            }
        }, "Download users from " + ipAddress + ":" + port);
    }

    /**
     * Downloads users from a Targetmax device using the proprietary protocol.
     */
    private List<UserInfo> downloadTargetmaxUsers(String ipAddress, int port) throws DeviceException {
        // Each attempt builds a new TargetmaxAdapter from the IP only. The connection manager is
        // not used here.
        return executeWithRetry(() -> {
            TargetmaxAdapter adapter = new TargetmaxAdapter(ipAddress);
            return adapter.downloadUsers();
        }, "Download users from " + ipAddress + ":" + port);
    }

    /**
     * Changes the employee ID and name of an existing user directly on the device.
     * For Targetmax devices this raises a DeviceException since editing is not
     * supported there.
     *
     * @param ipAddress device IP address
     * @param port device port
     * @param currentNik current employee ID (e.g. "6307")
     * @param newNik new employee ID (e.g. "HS006307")
     * @param newName new display name
     * @return true if the user was updated
     * @throws DeviceException if the device is a Targetmax, or operation fails
     * @throws IllegalArgumentException if the current or new employee ID is missing
     */
    public boolean updateEmployeeOnDevice(String ipAddress, int port, String currentNik, String newNik, String newName)
            throws DeviceException {
        // The Targetmax check runs before argument validation. A Targetmax port with blank IDs
        // therefore gets DeviceException, not IllegalArgumentException.
        if (TargetmaxAdapter.isTargetmaxDevice(port)) {
            throw new DeviceException(
                    "Editing employees is not supported for Targetmax devices at " + ipAddress + ":" + port);
        }

        if (currentNik == null || currentNik.trim().isEmpty()
                || newNik == null || newNik.trim().isEmpty()) {
            throw new IllegalArgumentException("Current and new employee ID must be provided");
        }

        // Trimmed values are used for lookup and update, so " 6307 " finds device PIN "6307". A
        // null name is sent as an empty string.
        final String current = currentNik.trim();
        final String target = newNik.trim();
        final String name = newName != null ? newName.trim() : "";

        // Runs once, outside executeWithRetry, so a failed edit is never re-sent.
        ZKTecoAdapter adapter = DeviceConnectionManager.getInstance().getConnection(ipAddress, port);
        if (adapter == null) {
            throw new DeviceException("Failed to connect to device at " + ipAddress + ":" + port);
        }

        try {
            adapter.disableDevice();

            // The full user list is read to find the record by PIN. The UID used for the update
            // comes from that record.
            List<UserInfo> users = adapter.downloadUsers();
            UserInfo existing = findByPin(users, current);
            if (existing == null) {
                throw new DeviceException("Employee " + current + " not found on device " + ipAddress + ":" + port);
            }

            // The duplicate check is skipped when the ID is unchanged, so a name-only edit passes.
            // Changing "6307" to "HS006307" is rejected if "HS006307" already exists.
            if (!current.equals(target) && findByPin(users, target) != null) {
                throw new DeviceException(
                        "Employee ID " + target + " already exists on device " + ipAddress + ":" + port);
            }

            if (!adapter.updateUser(existing, target, name)) {
                throw new DeviceException("Device rejected update for " + current);
            }
            adapter.refreshData();

            logger.info("Updated employee {} -> id='{}', name='{}' at UID {} on device {}:{}",
                    current, target, name, existing.getUid(), ipAddress, port);
            return true;

        } finally {
            // A failure to re-enable is only logged. This keeps it from replacing an exception
            // thrown in the try block and lets closeConnection still run.
            try {
                adapter.enableDevice();
            } catch (Exception e) {
                logger.warn("Failed to re-enable device {}:{}: {}", ipAddress, port, e.getMessage());
            }
            DeviceConnectionManager.getInstance().closeConnection(ipAddress, port);
        }
    }

    /**
     * Exact, case-sensitive match. Users with a null PIN never match, the first match in list
     * order wins, and null means not found.
     */
    private static UserInfo findByPin(List<UserInfo> users, String pin) {
        for (UserInfo user : users) {
            if (pin.equals(user.getPin())) {
                return user;
            }
        }
        return null;
    }

    /**
     * Clears the face templates stored on the device for an employee.
     * Not supported for Targetmax devices.
     *
     * @return the value reported by the device adapter after clearing
     */
    public int clearEmployeeFace(String ipAddress, int port, String pin) throws DeviceException {
        // Targetmax throws here, whereas clearAttendanceLogs returns false for the same case.
        if (TargetmaxAdapter.isTargetmaxDevice(port)) {
            throw new DeviceException(
                    "Clearing face templates is not supported for Targetmax devices at " + ipAddress + ":" + port);
        }

        if (pin == null || pin.trim().isEmpty()) {
            throw new IllegalArgumentException("Employee ID must be provided");
        }

        ZKTecoAdapter adapter = DeviceConnectionManager.getInstance().getConnection(ipAddress, port);
        if (adapter == null) {
            throw new DeviceException("Failed to connect to device at " + ipAddress + ":" + port);
        }

        // A single attempt with no disable or enable around clearFace. The connection is closed
        // either way.
        try {
            return adapter.clearFace(pin.trim());
        } finally {
            DeviceConnectionManager.getInstance().closeConnection(ipAddress, port);
        }
    }

    /**
     * Downloads biometric templates for a single user.
     *
     * @param ipAddress device IP address
     * @param port device port
     * @param uid the UID of the user to get templates for
     * @return list of template UserInfo entries
     * @throws DeviceException if communication fails
     */
    public List<UserInfo> downloadTemplatesForUser(String ipAddress, int port, int uid) throws DeviceException {
        // Delegates with a null PIN.
        return downloadTemplatesForUser(ipAddress, port, uid, null);
    }

    /**
     * Downloads biometric templates for a single user.
     *
     * @param ipAddress device IP address
     * @param port device port
     * @param uid the UID of the user to get templates for
     * @param pin the PIN of the user to get templates for
     * @return list of template UserInfo entries
     * @throws DeviceException if communication fails
     */
    public List<UserInfo> downloadTemplatesForUser(String ipAddress, int port, int uid, String pin) throws DeviceException {
        // Same connect, disable, read, enable and close cycle as downloadUsers, repeated per
        // attempt.
        return executeWithRetry(() -> {
            ZKTecoAdapter adapter = DeviceConnectionManager.getInstance().getConnection(ipAddress, port);

            if (adapter == null) {
                throw new DeviceException("Failed to connect to device at " + ipAddress + ":" + port);
            }

            try {
                // Disable device for data transfer
                if (!adapter.disableDevice()) {
                    logger.warn("Failed to disable device, proceeding anyway");
                }

                // uid and pin go to the adapter as given, and pin may be null.
                List<UserInfo> templates = adapter.downloadTemplates(uid, pin);
                logger.info("Downloaded {} template(s) for UID {} from device {}:{}",
                        templates.size(), uid, ipAddress, port);

                return templates;

            } finally {
                if (adapter != null) {
                    adapter.enableDevice(); // Always re-enable device
                    DeviceConnectionManager.getInstance().closeConnection(ipAddress, port);
                }
            }
        }, "Download templates for UID " + uid + " from " + ipAddress + ":" + port);
    }

    /**
     * Downloads all biometric templates via TCP in a single batch.
     * 
     * @param ipAddress Device IP address
     * @param port      Device port
     * @return Map of UID -> list of biometric templates (empty if none found or on failure)
     */
    public Map<Integer, List<BiometricTemplate>> downloadAllTemplatesTcp(String ipAddress, int port) {
        return downloadAllTemplatesTcp(ipAddress, port, null);
    }

    /**
     * Downloads all biometric templates via TCP, passing an optional UID→PIN
     * map to the adapter.
     * 
     * @param ipAddress    Device IP address
     * @param port         Device port
     * @param uidToPinMap  Map of UID → PIN, may be null
     * @return Map of UID -> list of biometric templates (empty if none found or
     *         on failure)
     */
    public Map<Integer, List<BiometricTemplate>> downloadAllTemplatesTcp(String ipAddress, int port,
            Map<Integer, String> uidToPinMap) {
        // This method never throws. A null adapter or any exception yields a new empty map, so
        // callers cannot tell a failure from a device with no templates.
        logger.info("Starting TCP bulk template download from {}:{}", ipAddress, port);

        try {
            ZKTecoAdapter adapter = DeviceConnectionManager.getInstance().getConnection(ipAddress, port);

            if (adapter == null) {
                logger.error("Failed to get connection to {}:{}", ipAddress, port);
                return new HashMap<>();
            }

            Map<Integer, List<BiometricTemplate>> results = adapter.downloadAllTemplatesTcp(uidToPinMap);

            logger.info("TCP bulk download completed: {} UIDs with templates", results.size());
            return results;

        } catch (Exception e) {
            logger.error("TCP bulk template download failed: {}", e.getMessage(), e);
            return new HashMap<>();
        } finally {
            // Runs even when getConnection returned null.
            DeviceConnectionManager.getInstance().closeConnection(ipAddress, port);
        }
    }

    /**
     * Downloads attendance logs from a device.
     * Disables device during download, then re-enables.
     * Logs are enriched with employee names from the database.
     * Supports both ZKTeco and Targetmax devices.
     */
    public List<AttendanceLog> downloadAttendanceLogs(String ipAddress, int port, String machineSN)
            throws DeviceException {
        // Check if this is a Targetmax device
        if (TargetmaxAdapter.isTargetmaxDevice(port)) {
            return downloadTargetmaxLogs(ipAddress, machineSN);
        }

        return executeWithRetry(() -> {
            ZKTecoAdapter adapter = DeviceConnectionManager.getInstance().getConnection(ipAddress, port);

            if (adapter == null) {
                throw new DeviceException("Failed to connect to device at " + ipAddress + ":" + port);
            }

            try {
                // Disable device during log download
                adapter.disableDevice();

                // The result of disableDevice above is not checked here; records are read either
                // way.
                List<AttendanceLog> logs = adapter.getAttendanceRecords();
                logger.info("Downloaded {} attendance logs from device {}:{}", logs.size(), ipAddress, port);

                // Set machine serial number for all logs
                for (AttendanceLog log : logs) {
                    // Overwrites any serial already on the log with the caller's machineSN.
                    log.setMachineSN(machineSN);
                }

                // Enrich logs with employee names from database
                enrichLogsWithEmployeeNames(logs);

                return logs;

            } finally {
                if (adapter != null) {
                    adapter.enableDevice(); // Always re-enable device
                    DeviceConnectionManager.getInstance().closeConnection(ipAddress, port);
                }
            }
        }, "Download attendance logs from " + ipAddress + ":" + port);
    }

    /**
     * Downloads attendance logs from a Targetmax device using the proprietary
     * protocol.
     */
    private List<AttendanceLog> downloadTargetmaxLogs(String ipAddress, String machineSN) throws DeviceException {
        logger.info("Detected Targetmax device at {}:{}, using proprietary protocol", ipAddress,
                TargetmaxAdapter.TARGETMAX_PORT);

        // A single attempt, not wrapped in executeWithRetry. Only IOException is wrapped into
        // DeviceException, and other exceptions propagate unchanged.
        try {
            TargetmaxAdapter adapter = new TargetmaxAdapter(ipAddress);
            // IDs are resolved before names are looked up because the name map is keyed by
            // database PIN. Enriching the raw "6307" instead of "HS006307" would mark the log
            // "Unknown".
            List<AttendanceLog> logs = adapter.downloadAttendanceLogs();

            // Set machine serial number for all logs
            for (AttendanceLog log : logs) {
                log.setMachineSN(machineSN);
            }

            // Resolve numeric employee IDs back to their full prefixed form
            // e.g. "6307" -> "HS006307"
            resolveEmployeeIds(logs);

            // Enrich with employee names
            enrichLogsWithEmployeeNames(logs);

            logger.info("Targetmax download complete: {} attendance logs from {}", logs.size(), ipAddress);
            return logs;
        } catch (IOException e) {
            throw new DeviceException("Failed to download logs from Targetmax device at " + ipAddress + ": "
                    + e.getMessage(), e);
        }
    }

    /**
     * Resolves numeric employee IDs from device logs back to the full prefixed
     * employee IDs (e.g. "6307" -> "HS006307") stored in the local database.
     *
     * Uses {@link EmployeeIdResolver} to build the mapping from all
     * employee PINs in the database.
     */
    private void resolveEmployeeIds(List<AttendanceLog> logs) {
        try {
            // Employees are reloaded from the database on every call.
            List<UserInfo> dbUsers = employeeDao.getAllEmployees();
            List<String> pins = new ArrayList<>();
            for (UserInfo user : dbUsers) {
                if (user.getPin() != null) {
                    pins.add(user.getPin());
                }
            }

            // Fully numeric PINs add no mapping. If every PIN is numeric, the count is 0 and the
            // logs are left untouched.
            EmployeeIdResolver resolver = new EmployeeIdResolver(pins);
            if (resolver.getMappingCount() == 0) {
                logger.info("No prefixed employee IDs found in database, skipping ID resolution");
                return;
            }

            int resolvedCount = 0;

            for (AttendanceLog log : logs) {
                String original = log.getEmployeeId();
                String resolved = resolver.resolve(original);
                // resolve returns its input when there is no match, so only IDs that actually
                // changed are counted.
                if (!resolved.equals(original)) {
                    log.setEmployeeId(resolved);
                    resolvedCount++;
                }
            }

            logger.info("Resolved {} employee IDs out of {} total logs (e.g. 6307 -> HS006307)",
                    resolvedCount, logs.size());
        } catch (Exception e) {
            logger.error("Failed to resolve employee IDs: {}. Logs will use raw numeric IDs.", e.getMessage());
        }
    }

    /**
     * Enriches attendance logs with employee names from the database.
     * Performs a lookup by pin (nik) and sets the name field.
     */
    private void enrichLogsWithEmployeeNames(List<AttendanceLog> logs) {
        Map<String, String> userNameMap = new HashMap<>();

        try {
            // Fetch all employees from database for name lookup
            List<UserInfo> dbUsers = employeeDao.getAllEmployees();
            for (UserInfo user : dbUsers) {
                // Entries with a null PIN or name are skipped. For a duplicate PIN, the later
                // employee's name wins.
                if (user.getPin() != null && user.getName() != null) {
                    userNameMap.put(user.getPin(), user.getName());
                }
            }
            logger.info("Loaded {} employee names from database for log enrichment", userNameMap.size());
        } catch (Exception e) {
            logger.error("Failed to load employee names from database: {}. Logs will not include names.",
                    e.getMessage());
        }

        int namedCount = 0;
        int unknownCount = 0;

        for (AttendanceLog log : logs) {
            String name = userNameMap.get(log.getEmployeeId());
            // An empty name is treated the same as a missing one.
            if (name != null && !name.isEmpty()) {
                log.setName(name);
                namedCount++;
            } else {
                log.setName("Unknown");
                unknownCount++;
            }
        }

        logger.info("Enriched {} attendance logs: {} with names, {} unknown", logs.size(), namedCount, unknownCount);

        if (unknownCount > 0) {
            logger.warn("{} logs have 'Unknown' names - employees may not be in database. " +
                    "Use 'Show Users' -> 'Download Users' -> 'Save to Database' first.", unknownCount);
        }
    }

    /**
     * Clears attendance logs from a device.
     * Disables device during operation, then re-enables.
     */
    public boolean clearAttendanceLogs(String ipAddress, int port) throws DeviceException {
        // Returns false rather than throwing, so callers see the same result as a device that
        // refused the clear.
        if (TargetmaxAdapter.isTargetmaxDevice(port)) {
            // Clearing logs is not supported for Targetmax devices
            logger.warn("Clearing attendance logs is not supported for Targetmax device at {}:{}", ipAddress, port);
            return false;
        }

        // Only exceptions trigger a retry, so if clearAttendanceRecords throws, the clear is sent
        // again, up to three times. A false result is returned as is without a retry.
        return executeWithRetry(() -> {
            ZKTecoAdapter adapter = DeviceConnectionManager.getInstance().getConnection(ipAddress, port);

            if (adapter == null) {
                throw new DeviceException("Failed to connect to device at " + ipAddress + ":" + port);
            }

            try {
                adapter.disableDevice();
                boolean cleared = adapter.clearAttendanceRecords();
                logger.info("Clear attendance logs on {}:{} result: {}", ipAddress, port, cleared);
                return cleared;
            } finally {
                adapter.enableDevice();
                DeviceConnectionManager.getInstance().closeConnection(ipAddress, port);
            }
        }, "Clear attendance logs from " + ipAddress + ":" + port);
    }

    /**
     * Downloads users and saves them to the local database.
     */
    public int downloadAndSaveUsers(MachineInfo device) throws DeviceException, SQLException {
        // Targetmax ports are routed inside downloadUsers, so both device types reach this loop.
        List<UserInfo> users = downloadUsers(device.getIpAddress(), device.getPort());
        int savedCount = 0;
        int updatedCount = 0;

        for (UserInfo user : users) {
            // Check if user already exists by PIN (employee ID)
            boolean exists = employeeDao.existsByNik(user.getPin());

            if (exists) {
                // Update existing user
                boolean updated = employeeDao.update(user);
                if (updated) {
                    updatedCount++;
                }
            } else {
                // Insert new user
                boolean saved = employeeDao.insertIfNotExists(user);
                if (saved) {
                    savedCount++;
                }
            }

            // Save template if present
            if (user.getTmpData() != null && !user.getTmpData().isEmpty()) {
                templateDao.insertIfNotExists(user.getPin(), user.getEnrollIndex(), user.getTmpData());
            }
        }

        logger.info("Saved {} new and {} updated users from device {}", savedCount, updatedCount, device.getName());
        // Users whose update or insert returned false are counted in neither total. A SQLException
        // stops the loop, and users already handled stay passed to the DAO.
        return savedCount + updatedCount;
    }

    /**
     * Gets the current time from a device.
     */
    public DeviceTimeInfo getDeviceTime(String ipAddress, int port) throws DeviceException {
        ZKTecoAdapter adapter = DeviceConnectionManager.getInstance().getConnection(ipAddress, port);

        if (adapter == null) {
            throw new DeviceException("Failed to connect to device at " + ipAddress + ":" + port);
        }

        try {
            DeviceTimeInfo timeInfo = adapter.getDeviceTime();

            // This exception is thrown inside the try, so the catch below wraps it. The caller
            // then gets "Error getting device time" with this as the cause.
            if (timeInfo == null) {
                throw new DeviceException("Failed to retrieve device time");
            }

            logger.info("Device time at {}:{} is {}", ipAddress, port, timeInfo.getDeviceTime());
            return timeInfo;

        } catch (Exception e) {
            throw new DeviceException("Error getting device time", e);
        } finally {
            DeviceConnectionManager.getInstance().closeConnection(ipAddress, port);
        }
    }

    /**
     * Gets all devices from the database.
     */
    public List<MachineInfo> getAllDevices() throws SQLException {
        // Only devices the DAO treats as active are returned.
        return deviceDao.getAllActiveDevices();
    }

    /**
     * Adds a new device after testing connectivity.
     */
    public boolean addDevice(MachineInfo device, String creator) throws SQLException {
        // Test connectivity first
        if (!testDeviceConnectivity(device.getIpAddress(), device.getPort())) {
            // Reachability is checked before the serial-number check, so an unreachable device is
            // rejected even if it is a duplicate. Rejection is an exception, not a false return.
            throw new IllegalArgumentException(
                    "Device is not reachable at " + device.getIpAddress() + ":" + device.getPort());
        }

        // Check if device already exists
        if (deviceDao.existsBySerialNumber(device.getSerialNumber())) {
            throw new IllegalArgumentException(
                    "Device with serial number " + device.getSerialNumber() + " already exists");
        }

        return deviceDao.insertDevice(device, creator);
    }

    /**
     * Updates device information.
     */
    public boolean updateDevice(MachineInfo device, String updatedBy) throws SQLException {
        return deviceDao.updateDevice(device, updatedBy);
    }

    /**
     * Deletes an employee (user) from a device.
     */
    public boolean deleteUser(String ipAddress, int port, int uid) {
        // A single attempt. Any failure is reported as false rather than thrown.
        ZKTecoAdapter adapter = DeviceConnectionManager.getInstance().getConnection(ipAddress, port);
        if (adapter == null) {
            logger.error("No connection available for device {}:{}", ipAddress, port);
            return false;
        }
        try {
            if (!adapter.deleteUser(uid)) {
                logger.warn("Device {}:{} did not delete user UID {}", ipAddress, port, uid);
                return false;
            }
            logger.info("Deleted user UID {} from device {}:{}", uid, ipAddress, port);
            return true;
        } catch (Exception e) {
            logger.error("Failed to delete user UID {} from device {}:{}", uid, ipAddress, port, e);
            return false;
        } finally {
            DeviceConnectionManager.getInstance().closeConnection(ipAddress, port);
        }
    }

    /**
     * Deletes a device (soft delete).
     */
    public boolean deleteDevice(String serialNumber, String deletedBy) throws SQLException {
        return deviceDao.softDeleteDevice(serialNumber, deletedBy);
    }

    /**
     * Exception class for device operations.
     */
    public static class DeviceException extends Exception {
        public DeviceException(String message) {
            super(message);
        }

        public DeviceException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
