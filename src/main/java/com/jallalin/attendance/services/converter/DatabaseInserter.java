/*
 * Writes parsed punch records to mc_att_log as one JDBC batch on a pooled connection, and reports
 * how many were inserted, skipped or failed. It first makes sure mc_mesin has the machine row with
 * serial 1, the serial LogParser gives every record. Errors go to uiLogger and the SLF4J log and
 * show up only in the counts, which processFile uses to decide whether to delete a file.
 */
package com.jallalin.attendance.services.converter;

import com.jallalin.attendance.utils.database.ConnectionPoolManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseInserter {
    private static final Logger logger = LoggerFactory.getLogger(DatabaseInserter.class);

    /**
     * Counters filled by insertRecords; processFile treats any nonzero errors as a reason to keep
     * the file.
     */
    public static class InsertResult {
        public int inserted;
        public int skipped;
        public int errors;
    }

    /**
     * uiLogger must not be null when an error occurs, since it is called without a check. An empty
     * list still runs the machine-row insert and an empty batch.
     */
    public static InsertResult insertRecords(List<LogParser.LogRecord> records, Consumer<String> uiLogger) {
        InsertResult result = new InsertResult();

        // Insert the fixed machine row only if it does not exist yet
        String sqlEnsureMesin = "INSERT INTO mc_mesin (nama_mesin, sn_mesin, ip_mesin, port_mesin, tipe, created_at) " +
                "SELECT 'SM LEPAS', 1, '192.168.1.252', 4370, 'Kecil', NOW() FROM DUAL " +
                "WHERE NOT EXISTS (SELECT 1 FROM mc_mesin WHERE sn_mesin = 1)";

        // INSERT IGNORE skips duplicate punch data
        String sql = "INSERT IGNORE INTO mc_att_log (" +
                "sn_mesin, scan_date, scan_time, nik, " +
                "verifymode, inoutmode, work_code" +
                ") VALUES (?, ?, ?, ?, ?, ?, ?)";

        try (Connection conn = ConnectionPoolManager.getDataSource().getConnection();
             PreparedStatement pstmtEnsure = conn.prepareStatement(sqlEnsureMesin);
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            // Ensure table mc_mesin has the SM LEPAS machine row
            pstmtEnsure.executeUpdate();

            // Auto-commit is turned off only after the machine-row insert, so that row is
            // committed on its own and survives a rollback of the batch.
            conn.setAutoCommit(false);

            for (LogParser.LogRecord record : records) {
                try {
                    pstmt.setLong(1, record.snMesin);
                    pstmt.setDate(2, record.scanDate);
                    pstmt.setTime(3, record.scanTime);
                    pstmt.setString(4, record.nik);
                    pstmt.setInt(5, record.verifyMode);
                    pstmt.setInt(6, record.inOutMode);
                    pstmt.setInt(7, record.workCode);

                    pstmt.addBatch();
                } catch (SQLException e) {
                    uiLogger.accept("Error menyiapkan record NIK " + record.nik + ": " + e.getMessage());
                    logger.error("Error preparing record for NIK {}", record.nik, e);
                    result.errors++;
                }
            }

            try {
                // For example, update counts [1, 0, 1] give 2 inserted, 1 skipped and 0 errors.
                int[] updateCounts = pstmt.executeBatch();
                conn.commit();
                
                // Analyze update counts. Since INSERT IGNORE is used:
                // > 0 = inserted successfully
                // 0 = skipped (duplicate)
                // negative = counted as error
                for (int count : updateCounts) {
                    if (count == 0) {
                        result.skipped++;
                    } else if (count > 0) {
                        result.inserted++;
                    } else {
                        result.errors++;
                    }
                }
            } catch (SQLException batchEx) {
                uiLogger.accept("Error mengeksekusi batch: " + batchEx.getMessage());
                logger.error("Error executing batch insert", batchEx);
                
                // Attempt safe rollback to prevent dirty transaction state on connection
                try {
                    conn.rollback();
                    logger.info("Transaction rolled back safely.");
                } catch (SQLException rollbackEx) {
                    logger.error("Failed to rollback transaction", rollbackEx);
                }
                // After a failed batch every record counts as failed. So 50 records add 50 errors
                // to any preparation errors, and the file stays for another attempt.
                result.errors += records.size();
            } finally {
                try {
                    // Restores auto-commit before the connection is closed back to the pool,
                    // whether the batch committed or failed.
                    conn.setAutoCommit(true);
                } catch (SQLException autoCommitEx) {
                    logger.error("Failed to reset auto-commit", autoCommitEx);
                }
            }

        } catch (Exception e) {
            uiLogger.accept("Error database: " + e.getMessage());
            logger.error("Database batch insert error", e);
            // Replaces the counts rather than adding to them, so failing to get a connection for
            // 20 records reports 20 errors and nothing else.
            result.errors = records.size();
        }

        return result;
    }
}
