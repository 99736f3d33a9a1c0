/*
 * Stores biometric templates in mc_temp_pegawai as rows of nik, temp_index and Base64 text in
 * temp_data. Each method takes its own pooled connection and runs one statement, so there is no
 * shared state or transaction between calls. getTemplateType and getAllTemplateTypes classify rows
 * by temp_index: 0 to 9 counts as fingerprint, 50 or more as face, and anything else is ignored,
 * with FACE preferred when both exist. getTemplatesForUser turns stored rows back into
 * BiometricTemplate objects from zkteco4j, decoding the Base64 to bytes and using temp_index as
 * the finger slot.
 */
package com.jallalin.attendance.services.database;

import com.jallalin.attendance.utils.database.ConnectionPoolManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ps.purelogic.zkteco4j.model.BiometricTemplate;

public class TemplateDao {
    private static final Logger logger = LoggerFactory.getLogger(TemplateDao.class);

    /**
     * tempData is stored as given; getTemplatesForUser later Base64-decodes it. A row the table
     * rejects as a duplicate key is skipped by MySQL's INSERT IGNORE without error, so the method
     * returns false.
     */
    public boolean insertIfNotExists(String nik, int tempIndex, String tempData) throws SQLException {
        String query = "INSERT IGNORE INTO mc_temp_pegawai (nik, temp_index, temp_data) VALUES (?, ?, ?)";

        try (Connection conn = ConnectionPoolManager.getDataSource().getConnection();
             PreparedStatement stmt = conn.prepareStatement(query)) {

            stmt.setString(1, nik);
            stmt.setInt(2, tempIndex);
            stmt.setString(3, tempData);

            int rowsAffected = stmt.executeUpdate();
            if (rowsAffected > 0) {
                logger.debug("Template inserted for employee: {}, index: {}", nik, tempIndex);
                return true;
            }

        } catch (SQLException e) {
            logger.error("Error inserting template for employee: {}", nik, e);
            throw e;
        }

        return false;
    }

    /**
     * Returns true as soon as the single COUNT row is above zero for this nik and slot.
     */
    public boolean existsByNikAndIndex(String nik, int tempIndex) throws SQLException {
        String query = "SELECT COUNT(*) FROM mc_temp_pegawai WHERE nik = ? AND temp_index = ?";

        try (Connection conn = ConnectionPoolManager.getDataSource().getConnection()) {
            try (PreparedStatement stmt = conn.prepareStatement(query)) {
                stmt.setString(1, nik);
                stmt.setInt(2, tempIndex);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return rs.getInt(1) > 0;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Delete all templates for a given NIK.
     *
     * @param nik the employee PIN/ID.
     * @return the number of rows deleted.
     */
    public int deleteByNik(String nik) throws SQLException {
        // Returns the count rather than a boolean; 0 means the nik had no templates, which is not
        // treated as an error.
        String query = "DELETE FROM mc_temp_pegawai WHERE nik = ?";

        try (Connection conn = ConnectionPoolManager.getDataSource().getConnection();
             PreparedStatement stmt = conn.prepareStatement(query)) {

            stmt.setString(1, nik);
            int rowsAffected = stmt.executeUpdate();
            if (rowsAffected > 0) {
                logger.info("Deleted {} templates for employee: {}", rowsAffected, nik);
            }
            return rowsAffected;
        }
    }

    /**
     * Rename employee NIK in mc_temp_pegawai.
     *
     * @return number of affected rows.
     */
    public int renameNik(String oldNik, String newNik) throws SQLException {
        // Moves every template row of oldNik to newNik in one statement. It is the counterpart of
        // EmployeeDao.renameNik, and EmployeeDao.search relies on both tables agreeing on nik, yet
        // the two run on separate connections.
        String query = "UPDATE mc_temp_pegawai SET nik = ? WHERE nik = ?";
        try (Connection conn = ConnectionPoolManager.getDataSource().getConnection();
             PreparedStatement stmt = conn.prepareStatement(query)) {
            stmt.setString(1, newNik);
            stmt.setString(2, oldNik);
            int affected = stmt.executeUpdate();
            if (affected > 0) {
                logger.info("Renamed template NIK {} -> {} ({} row(s))", oldNik, newNik, affected);
            }
            return affected;
        }
    }

    /**
     * Get the total number of templates for a given NIK, whatever their temp_index.
     *
     * @param nik the employee PIN/ID.
     * @return count of templates.
     */
    public int getTemplateCount(String nik) throws SQLException {
        // Counts rows with any index, including those outside both ranges, so the count can be
        // positive while getTemplateType returns null.
        String query = "SELECT COUNT(*) FROM mc_temp_pegawai WHERE nik = ?";

        try (Connection conn = ConnectionPoolManager.getDataSource().getConnection()) {
            try (PreparedStatement stmt = conn.prepareStatement(query)) {
                stmt.setString(1, nik);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return rs.getInt(1);
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Get template type for an employee based on temp_index range.
     * temp_index 0-9 = FP, temp_index 50+ = FACE
     *
     * @param nik User ID (PIN)
     * @return "FP", "FACE", or null if no templates exist
     */
    public String getTemplateType(String nik) throws SQLException {
        // Scans every index for the nik and raises a flag for each range it hits. For example,
        // indexes 0, 1 and 50 give FACE; 0 and 1 give FP; only 20 gives null.
        String query = "SELECT temp_index FROM mc_temp_pegawai WHERE nik = ?";

        boolean hasFP = false;
        boolean hasFace = false;

        try (Connection conn = ConnectionPoolManager.getDataSource().getConnection();
             PreparedStatement stmt = conn.prepareStatement(query)) {

            stmt.setString(1, nik);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    int tempIndex = rs.getInt("temp_index");
                    if (tempIndex >= 0 && tempIndex <= 9) {
                        hasFP = true;
                    } else if (tempIndex >= 50) {
                        hasFace = true;
                    }
                }
            }
        }

        if (hasFace) return "FACE";
        if (hasFP) return "FP";
        return null;
    }

    /**
     * Query the template types of all employees that have templates.
     * temp_index 0-9 = FP, temp_index 50+ = FACE; FACE wins when both exist.
     *
     * @return Map of NIK to template type ("FP" or "FACE")
     */
    public Map<String, String> getAllTemplateTypes() throws SQLException {
        String query = "SELECT nik, temp_index FROM mc_temp_pegawai";

        Map<String, Boolean> fpMap = new HashMap<>();
        Map<String, Boolean> faceMap = new HashMap<>();

        try (Connection conn = ConnectionPoolManager.getDataSource().getConnection();
             PreparedStatement stmt = conn.prepareStatement(query);
             ResultSet rs = stmt.executeQuery()) {

            while (rs.next()) {
                String nik = rs.getString("nik");
                int tempIndex = rs.getInt("temp_index");

                // Skipping a null or empty nik keeps it out of the maps and so out of the result.
                if (nik == null || nik.isEmpty()) continue;

                if (tempIndex >= 0 && tempIndex <= 9) {
                    fpMap.put(nik, true);
                } else if (tempIndex >= 50) {
                    faceMap.put(nik, true);
                }
            }
        }

        // FP entries go in first and FACE entries overwrite them, which is how FACE wins. A nik
        // with indexes 3 and 50 sits in both maps and ends as FACE; a nik with no classified
        // template is absent, so a lookup returns null.
        Map<String, String> result = new HashMap<>();
        for (String nik : fpMap.keySet()) result.put(nik, "FP");
        for (String nik : faceMap.keySet()) result.put(nik, "FACE");

        return result;
    }

    /**
     * Fetch all templates for a user and convert to BiometricTemplate objects.
     * @param nik User ID (PIN)
     * @return List of BiometricTemplate objects decoded from Base64
     */
    public List<BiometricTemplate> getTemplatesForUser(String nik) throws SQLException {
        String query = "SELECT temp_index, temp_data FROM mc_temp_pegawai WHERE nik = ?";
        List<BiometricTemplate> templates = new ArrayList<>();

        try (Connection conn = ConnectionPoolManager.getDataSource().getConnection();
             PreparedStatement stmt = conn.prepareStatement(query)) {

            stmt.setString(1, nik);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    int tempIndex = rs.getInt("temp_index");
                    String tempDataBase64 = rs.getString("temp_data");

                    // Skipped rows are not logged, so the list can be shorter than
                    // getTemplateCount.
                    if (tempDataBase64 == null || tempDataBase64.isEmpty()) continue;

                    try {
                        // Decode Base64 to byte array
                        byte[] templateBytes = Base64.getDecoder().decode(tempDataBase64);

                        // temp_index is used directly as the finger slot
                        int fingerId = tempIndex;

                        BiometricTemplate template = new BiometricTemplate();
                        template.setUserId(nik);
                        template.setFingerId(fingerId);
                        // The flag is fixed at 1 for every template loaded, since the table has no
                        // column for it.
                        template.setFlag(1);
                        template.setTemplateData(templateBytes);
                        // The template carries both the decoded bytes and the original Base64
                        // text.
                        template.setTemplateBase64(tempDataBase64);
                        templates.add(template);

                        logger.debug("Loaded template for user {} - temp_index={}, fingerId={}, size={}",
                            nik, tempIndex, fingerId, templateBytes.length);

                    } catch (IllegalArgumentException e) {
                        // Base64 decoding throws IllegalArgumentException on malformed text. The
                        // row is logged and skipped, and the remaining rows still load.
                        logger.error("Failed to decode Base64 template for user {} index {}: {}",
                            nik, tempIndex, e.getMessage());
                    }
                }
            }
        }

        // When the nik has no usable templates, the result is an empty list, not null.
        logger.info("Loaded {} template(s) for user {} from database", templates.size(), nik);
        return templates;
    }
}
