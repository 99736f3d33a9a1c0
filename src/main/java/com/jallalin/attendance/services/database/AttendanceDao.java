package com.jallalin.attendance.services.database;

import com.jallalin.attendance.models.AttendanceLog;
import com.jallalin.attendance.utils.database.ConnectionPoolManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data Access Object for MC_ATT_LOG table
 * Central point for attendance log database operations
 */
public class AttendanceDao {
    /**
     * Every method borrows its own pooled connection and returns it through try-with-resources,
     * including on early returns and exceptions.
     */
    private static final Logger logger = LoggerFactory.getLogger(AttendanceDao.class);

    /**
     * Check if a specific log entry already exists
     *
     * @param log AttendanceLog to check
     * @param conn Active database connection (for transaction support)
     * @return true if log exists, false otherwise
     */
    private boolean exists(AttendanceLog log, Connection conn) throws SQLException {
        String checkQuery = "SELECT COUNT(*) FROM mc_att_log WHERE sn_mesin = ? AND scan_date = ? AND scan_time = ? AND nik = ?";

        try (PreparedStatement stmt = conn.prepareStatement(checkQuery)) {
            // Handle null or empty machineSN
            if (log.getMachineSN() == null || log.getMachineSN().trim().isEmpty()) {
                logger.error("AttendanceLog has null or empty machineSN - cannot check if exists");
                return false;
            }

            Long snMesin = Long.parseLong(log.getMachineSN());
            stmt.setLong(1, snMesin);
            stmt.setDate(2, java.sql.Date.valueOf(log.getDateLog()));
            stmt.setTime(3, java.sql.Time.valueOf(log.getTimeLog()));
            stmt.setString(4, log.getPinReg());

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1) > 0;
                }
            }
        }

        return false;
    }

    /**
     * Insert attendance log only if it doesn't exist
     * This method uses the INSERT IGNORE approach to prevent duplicates
     *
     * @param log AttendanceLog to insert
     * @return true if inserted successfully, false if already exists, invalid or on error
     */
    public boolean insertIfNotExists(AttendanceLog log) {
        // Use INSERT IGNORE to prevent duplicates (MySQL-specific syntax)
        String insertQuery = "INSERT IGNORE INTO mc_att_log (sn_mesin, scan_date, scan_time, nik, " +
                            "verifymode, inoutmode, work_code) VALUES (?, ?, ?, ?, ?, ?, ?)";

        // The connection is borrowed before the checks below, so invalid logs still open and
        // return a pooled connection.
        try (Connection conn = ConnectionPoolManager.getDataSource().getConnection();
             PreparedStatement stmt = conn.prepareStatement(insertQuery)) {

            // Handle null or empty machineSN
            if (log.getMachineSN() == null || log.getMachineSN().trim().isEmpty()) {
                logger.error("AttendanceLog has null or empty machineSN - cannot insert");
                return false;
            }
            // A rejected timestamp returns false, the same as a duplicate or an SQL error, so
            // callers cannot tell these outcomes apart from the return value.
            if (!com.jallalin.attendance.utils.AttendanceLogValidator.isPlausibleTimestamp(log.getDateTimeRecord())) {
                logger.warn("Rejecting attendance log with implausible timestamp {} (nik={}, sn={})",
                        log.getDateTimeRecord(), log.getPinReg(), log.getMachineSN());
                return false;
            }

            // Parse machine SN to long
            Long snMesin = null;
            try {
                // Null and blank values were excluded above, so only non-numeric or out-of-range
                // text such as "ABC123" reaches this catch.
                snMesin = Long.parseLong(log.getMachineSN());
            } catch (NumberFormatException e) {
                logger.error("Invalid machine serial number: {}", log.getMachineSN());
                return false;
            }

            stmt.setLong(1, snMesin);  // sn_mesin (long)
            stmt.setDate(2, java.sql.Date.valueOf(log.getDateLog()));  // scan_date
            stmt.setTime(3, java.sql.Time.valueOf(log.getTimeLog()));  // scan_time
            stmt.setString(4, log.getPinReg());  // nik
            stmt.setInt(5, log.getVerMode());  // verifymode
            stmt.setInt(6, log.getInOut());    // inoutmode
            stmt.setInt(7, log.getWorkCode());  // work_code

            // With INSERT IGNORE, MySQL reports 0 affected rows instead of raising an SQLException
            // when the row collides with a unique key.
            int rowsAffected = stmt.executeUpdate();

            // Returns 1 if inserted, 0 if ignored (duplicate)
            return rowsAffected > 0;

        } catch (SQLException e) {
            logger.error("Error inserting attendance log", e);
            return false;
        }
    }

    /**
     * Insert attendance logs with transaction support (INSERT IGNORE to prevent duplicates)
     *
     * @param logs List of attendance logs to insert
     * @return Number of records inserted
     */
    public int insertAttendanceLogs(List<AttendanceLog> logs) throws SQLException {
        // INSERT IGNORE prevents duplicates
        String insertQuery = "INSERT IGNORE INTO mc_att_log " +
                "(sn_mesin, scan_date, scan_time, nik, verifymode, inoutmode, work_code) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?)";

        // inserted counts rows MySQL actually wrote, skipped counts rows rejected here before
        // sending, and batched counts rows added to the batch.
        int inserted = 0;
        int skipped = 0;
        int batched = 0;

        try (Connection conn = ConnectionPoolManager.getDataSource().getConnection();
             PreparedStatement stmt = conn.prepareStatement(insertQuery)) {

            // The whole batch is one transaction, so a failure in any statement rolls back every
            // row sent in this call.
            conn.setAutoCommit(false);  // Start transaction

            try {
                // Insert all new logs in batch
                for (AttendanceLog log : logs) {
                    // Skip logs with null or empty machine serial number
                    if (log.getMachineSN() == null || log.getMachineSN().trim().isEmpty()) {
                        logger.warn("Skipping log with null or empty machine serial number");
                        skipped++;
                        continue;
                    }
                    // Checks run in the same order as in insertIfNotExists: blank serial, then
                    // timestamp, then numeric parse.
                    if (!com.jallalin.attendance.utils.AttendanceLogValidator.isPlausibleTimestamp(log.getDateTimeRecord())) {
                        logger.warn("Skipping log with implausible timestamp {} (nik={}, sn={})",
                                log.getDateTimeRecord(), log.getPinReg(), log.getMachineSN());
                        skipped++;
                        continue;
                    }

                    // Parse machine SN to long
                    Long snMesin = null;
                    try {
                        snMesin = Long.parseLong(log.getMachineSN());
                    } catch (NumberFormatException e) {
                        logger.warn("Skipping log with invalid machine serial number: {}", log.getMachineSN());
                        skipped++;
                        continue;
                    }

                    stmt.setLong(1, snMesin);  // sn_mesin (long)
                    stmt.setDate(2, java.sql.Date.valueOf(log.getDateLog()));  // scan_date
                    stmt.setTime(3, java.sql.Time.valueOf(log.getTimeLog()));  // scan_time
                    stmt.setString(4, log.getPinReg());  // nik
                    stmt.setInt(5, log.getVerMode());  // verifymode
                    stmt.setInt(6, log.getInOut());    // inoutmode
                    stmt.setInt(7, log.getWorkCode());  // work_code

                    stmt.addBatch();
                    batched++;
                }

                // For an empty list, or when every log is skipped, nothing is executed or
                // committed and the method returns 0.
                if (batched > 0) {
                    int[] results = stmt.executeBatch();
                    // The commit comes before counting, so the result array describes rows that
                    // are already persisted.
                    conn.commit();  // Commit transaction

                    // Count successful inserts (INSERT IGNORE returns 0 for duplicates)
                    for (int result : results) {
                        if (result > 0) {
                            inserted++;
                        }
                    }

                    // For example, 10 logs with 2 skipped give 8 batched; if 5 results are
                    // positive, 3 are reported as duplicates.
                    int duplicates = batched - inserted;
                    logger.info("Inserted {} new attendance logs ({} duplicates ignored, {} skipped)",
                               inserted, duplicates, skipped);
                } else {
                    logger.info("No valid logs to insert ({} skipped)", skipped);
                }

            } catch (SQLException e) {
                // After rollback the original exception is rethrown, so the caller gets no partial
                // insert count.
                conn.rollback();  // Rollback on error
                logger.error("Error inserting attendance logs, transaction rolled back", e);
                throw e;

            } finally {
                // The connection goes back to the pool when it is closed, so auto-commit is
                // restored first to keep the next borrower out of manual-commit mode.
                conn.setAutoCommit(true);  // Restore auto-commit
            }
        }

        return inserted;
    }

    /**
     * Get all logs for specific employee
     *
     * @param employeeId Employee ID (PinReg)
     * @return List of attendance logs
     */
    public List<AttendanceLog> getLogsByEmployee(String employeeId) throws SQLException {
        // A null employeeId makes "nik = NULL", which never matches in SQL, so the result is an
        // empty list. Rows come newest first.
        String query = "SELECT * FROM mc_att_log WHERE nik = ? ORDER BY scan_date DESC, scan_time DESC";
        List<AttendanceLog> logs = new ArrayList<>();

        try (Connection conn = ConnectionPoolManager.getDataSource().getConnection();
             PreparedStatement stmt = conn.prepareStatement(query)) {

            stmt.setString(1, employeeId);

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    logs.add(mapResultSetToLog(rs));
                }
            }

            logger.debug("Retrieved {} logs for employee {}", logs.size(), employeeId);

        } catch (SQLException e) {
            logger.error("Error retrieving logs for employee: {}", employeeId, e);
            throw e;
        }

        return logs;
    }

    /**
     * Get all logs for specific device
     *
     * @param machineSN Machine serial number
     * @return List of attendance logs
     */
    public List<AttendanceLog> getLogsByDevice(String machineSN) throws SQLException {
        String query = "SELECT * FROM mc_att_log WHERE sn_mesin = ? ORDER BY scan_date DESC, scan_time DESC";
        List<AttendanceLog> logs = new ArrayList<>();

        try (Connection conn = ConnectionPoolManager.getDataSource().getConnection();
             PreparedStatement stmt = conn.prepareStatement(query)) {

            // Parse machine SN to long
            Long snMesin = null;
            try {
                // A null or non-numeric serial ends here and returns an empty list instead of
                // throwing.
                snMesin = Long.parseLong(machineSN);
            } catch (NumberFormatException e) {
                logger.error("Invalid machine serial number: {}", machineSN);
                return logs;
            }

            stmt.setLong(1, snMesin);

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    logs.add(mapResultSetToLog(rs));
                }
            }

            logger.debug("Retrieved {} logs for device {}", logs.size(), machineSN);

        } catch (SQLException e) {
            logger.error("Error retrieving logs for device: {}", machineSN, e);
            throw e;
        }

        return logs;
    }

    /**
     * Get logs within date range
     *
     * @param startDate Start date/time
     * @param endDate End date/time
     * @return List of attendance logs
     */
    public List<AttendanceLog> getLogsByDateRange(LocalDateTime startDate, LocalDateTime endDate)
            throws SQLException {
        // Date and time are separate columns, so each bound on the combined timestamp becomes two
        // conditions, and both bounds are inclusive. For example, a start of day D 08:00 and an
        // end of day D+1 17:00 match rows on D from 08:00, and rows on D+1 up to and including
        // 17:00.
        String query = "SELECT * FROM mc_att_log WHERE " +
                "(scan_date > ? OR (scan_date = ? AND scan_time >= ?)) AND " +
                "(scan_date < ? OR (scan_date = ? AND scan_time <= ?)) " +
                "ORDER BY scan_date DESC, scan_time DESC";
        List<AttendanceLog> logs = new ArrayList<>();

        try (Connection conn = ConnectionPoolManager.getDataSource().getConnection();
             PreparedStatement stmt = conn.prepareStatement(query)) {

            // Convert LocalDateTime to separate date and time components
            java.sql.Date startDateOnly = java.sql.Date.valueOf(startDate.toLocalDate());
            // Time.valueOf keeps only hours, minutes and seconds, so fractional seconds in either
            // bound are dropped. An end of 17:00:00.9 becomes 17:00:00.
            java.sql.Time startTimeOnly = java.sql.Time.valueOf(startDate.toLocalTime());
            java.sql.Date endDateOnly = java.sql.Date.valueOf(endDate.toLocalDate());
            java.sql.Time endTimeOnly = java.sql.Time.valueOf(endDate.toLocalTime());

            stmt.setDate(1, startDateOnly);
            stmt.setDate(2, startDateOnly);
            stmt.setTime(3, startTimeOnly);
            stmt.setDate(4, endDateOnly);
            stmt.setDate(5, endDateOnly);
            stmt.setTime(6, endTimeOnly);

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    logs.add(mapResultSetToLog(rs));
                }
            }

            logger.debug("Retrieved {} logs between {} and {}",
                    logs.size(), startDate, endDate);

        } catch (SQLException e) {
            logger.error("Error retrieving logs by date range", e);
            throw e;
        }

        return logs;
    }

    /**
     * Delete logs older than specified date (for maintenance/cleanup)
     *
     * @param beforeDate Delete logs before this date
     * @return Number of records deleted
     */
    public int deleteLogsBefore(LocalDateTime beforeDate) throws SQLException {
        // The comparison is strict, so a row exactly at beforeDate is kept. With beforeDate at D
        // 12:00, rows on D before 12:00 and all earlier days are deleted.
        String query = "DELETE FROM mc_att_log WHERE scan_date < ? OR (scan_date = ? AND scan_time < ?)";

        try (Connection conn = ConnectionPoolManager.getDataSource().getConnection();
             PreparedStatement stmt = conn.prepareStatement(query)) {

            java.sql.Date dateOnly = java.sql.Date.valueOf(beforeDate.toLocalDate());
            java.sql.Time timeOnly = java.sql.Time.valueOf(beforeDate.toLocalTime());

            stmt.setDate(1, dateOnly);
            stmt.setDate(2, dateOnly);
            stmt.setTime(3, timeOnly);

            // The connection stays in auto-commit mode, so the delete is permanent as soon as it
            // runs.
            int deleted = stmt.executeUpdate();
            logger.info("Deleted {} attendance logs before {}", deleted, beforeDate);
            return deleted;

        } catch (SQLException e) {
            logger.error("Error deleting old logs", e);
            throw e;
        }
    }

    /**
     * Map ResultSet to AttendanceLog object
     */
    private AttendanceLog mapResultSetToLog(ResultSet rs) throws SQLException {
        AttendanceLog log = new AttendanceLog();

        // Read sn_mesin as long and convert to String
        long snMesin = rs.getLong("sn_mesin");
        log.setMachineSN(String.valueOf(snMesin));

        String nik = rs.getString("nik");
        log.setPinReg(nik);

        // For the same reason, NULL mode or work code columns map to 0.
        log.setVerMode(rs.getInt("verifymode"));
        log.setInOut(rs.getInt("inoutmode"));
        log.setWorkCode(rs.getInt("work_code"));

        // Reconstruct DateTimeRecord from scan_date and scan_time
        java.sql.Date scanDate = rs.getDate("scan_date");
        java.sql.Time scanTime = rs.getTime("scan_time");

        // If either part is NULL, dateTimeRecord keeps whatever default AttendanceLog gives it.
        if (scanDate != null && scanTime != null) {
            java.time.LocalDateTime dateTime = java.time.LocalDateTime.of(
                scanDate.toLocalDate(),
                scanTime.toLocalTime()
            );
            log.setDateTimeRecord(dateTime);
        }

        return log;
    }
}
