/*
 * Keeps employee records in mc_pegawai, keyed by nik, which maps to the PIN field of UserInfo.
 * Each method takes its own pooled connection and runs a single statement, so a sequence of calls
 * shares no transaction. Only insertIfNotExists and update log an SQLException before rethrowing
 * it; the other methods let it propagate directly. Rows become UserInfo objects through two
 * routes: getByNik reads privilege_pegawai as an int, while mapResultSetToUserInfo, used by
 * getAllEmployees and search, reads it as a string and also fills is_saved. search joins
 * mc_temp_pegawai on nik to tag each employee with the kind of biometric template stored.
 */
package com.jallalin.attendance.services.database;

import com.jallalin.attendance.models.UserInfo;
import com.jallalin.attendance.utils.database.ConnectionPoolManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmployeeDao {
    private static final Logger logger = LoggerFactory.getLogger(EmployeeDao.class);

    /**
     * INSERT IGNORE is MySQL syntax: a row that would duplicate a unique key is skipped without
     * error and reports zero rows, so an existing employee yields false instead of an exception.
     * is_saved is always written as true.
     */
    public boolean insertIfNotExists(UserInfo userInfo) throws SQLException {
        String query = "INSERT IGNORE INTO mc_pegawai (nik, nama_pegawai, pwd_pegawai, rfid_pegawai, " +
                      "privilege_pegawai, is_saved) VALUES (?, ?, ?, ?, ?, ?)";

        try (Connection conn = ConnectionPoolManager.getDataSource().getConnection();
             PreparedStatement stmt = conn.prepareStatement(query)) {

            stmt.setString(1, userInfo.getPin());
            stmt.setString(2, userInfo.getName());
            stmt.setString(3, userInfo.getPassword());
            stmt.setString(4, userInfo.getRfid());
            stmt.setString(5, userInfo.getPrivilege());
            stmt.setBoolean(6, true);

            int rowsAffected = stmt.executeUpdate();
            if (rowsAffected > 0) {
                logger.debug("Employee inserted: {}", userInfo.getPin());
                return true;
            }

        } catch (SQLException e) {
            logger.error("Error inserting employee: {}", userInfo.getPin(), e);
            throw e;
        }

        return false;
    }

    /**
     * Overwrites name, password, RFID and privilege of the row whose nik equals the PIN. MySQL's
     * LIMIT 1 caps the change at one row, and the method returns false when no row was affected.
     */
    public boolean update(UserInfo userInfo) throws SQLException {
        String query = "UPDATE mc_pegawai SET nama_pegawai = ?, pwd_pegawai = ?, rfid_pegawai = ?, " +
                      "privilege_pegawai = ? WHERE nik = ? LIMIT 1";

        try (Connection conn = ConnectionPoolManager.getDataSource().getConnection();
             PreparedStatement stmt = conn.prepareStatement(query)) {

            stmt.setString(1, userInfo.getName());
            stmt.setString(2, userInfo.getPassword());
            stmt.setString(3, userInfo.getRfid());
            stmt.setString(4, userInfo.getPrivilege());
            stmt.setString(5, userInfo.getPin());

            int rowsAffected = stmt.executeUpdate();
            if (rowsAffected > 0) {
                logger.debug("Employee updated: {}", userInfo.getPin());
                return true;
            }

        } catch (SQLException e) {
            logger.error("Error updating employee: {}", userInfo.getPin(), e);
            throw e;
        }

        return false;
    }

    /**
     * Update only the name column for a given NIK.
     *
     * @param nik  the employee PIN/ID.
     * @param name the new name to set.
     * @return number of rows affected (0 if NIK not found).
     */
    public int updateName(String nik, String name) throws SQLException {
        // Unlike update, this has no LIMIT and returns the raw count, so every row with this nik
        // gets the new name.
        String query = "UPDATE mc_pegawai SET nama_pegawai = ? WHERE nik = ?";

        try (Connection conn = ConnectionPoolManager.getDataSource().getConnection();
             PreparedStatement stmt = conn.prepareStatement(query)) {

            stmt.setString(1, name);
            stmt.setString(2, nik);
            return stmt.executeUpdate();
        }
    }

    /**
     * Rename employee NIK in mc_pegawai.
     *
     * @return number of affected rows in mc_pegawai (0 if old NIK not found).
     */
    public int renameNik(String oldNik, String newNik) throws SQLException {
        // Changes mc_pegawai only. Template rows keep the old nik until TemplateDao.renameNik is
        // run, and because the two run on separate connections, neither is undone if the other
        // fails.
        String query = "UPDATE mc_pegawai SET nik = ? WHERE nik = ?";
        try (Connection conn = ConnectionPoolManager.getDataSource().getConnection();
             PreparedStatement stmt = conn.prepareStatement(query)) {
            stmt.setString(1, newNik);
            stmt.setString(2, oldNik);
            int affected = stmt.executeUpdate();
            if (affected > 0) {
                logger.info("Renamed employee NIK {} -> {} ({} row(s))", oldNik, newNik, affected);
            }
            return affected;
        }
    }

    /**
     * COUNT(*) always returns exactly one row, so the result is count > 0.
     */
    public boolean existsByNik(String nik) throws SQLException {
        String query = "SELECT COUNT(*) FROM mc_pegawai WHERE nik = ?";

        try (Connection conn = ConnectionPoolManager.getDataSource().getConnection()) {
            try (PreparedStatement stmt = conn.prepareStatement(query)) {
                stmt.setString(1, nik);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return rs.getInt(1) > 0;
                    }
                }
            }
        }

        return false;
    }

    public UserInfo getByNik(String nik) throws SQLException {
        String query = "SELECT nik, nama_pegawai, pwd_pegawai, rfid_pegawai, privilege_pegawai " +
                      "FROM mc_pegawai WHERE nik = ?";

        try (Connection conn = ConnectionPoolManager.getDataSource().getConnection()) {
            try (PreparedStatement stmt = conn.prepareStatement(query)) {
                stmt.setString(1, nik);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        UserInfo user = new UserInfo();
                        user.setPin(rs.getString("nik"));
                        user.setName(rs.getString("nama_pegawai"));
                        user.setPassword(rs.getString("pwd_pegawai"));
                        user.setRfid(rs.getString("rfid_pegawai"));
                        // getInt turns a NULL privilege into 0, so this path reports "0" where
                        // mapResultSetToUserInfo would give null. is_saved is not selected and
                        // stays at the UserInfo default.
                        user.setPrivilege(String.valueOf(rs.getInt("privilege_pegawai")));
                        return user;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Delete employee from mc_pegawai.
     *
     * @param nik the employee PIN/ID.
     * @return true if one or more rows were deleted.
     */
    public boolean deleteByNik(String nik) throws SQLException {
        // Removes the employee row only; that nik's rows in mc_temp_pegawai stay until
        // TemplateDao.deleteByNik removes them.
        String query = "DELETE FROM mc_pegawai WHERE nik = ?";

        try (Connection conn = ConnectionPoolManager.getDataSource().getConnection();
             PreparedStatement stmt = conn.prepareStatement(query)) {

            stmt.setString(1, nik);
            int rowsAffected = stmt.executeUpdate();
            if (rowsAffected > 0) {
                logger.info("Employee deleted: {}", nik);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns every row ordered by nik; an empty table gives an empty list.
     */
    public List<UserInfo> getAllEmployees() throws SQLException {
        String query = "SELECT * FROM mc_pegawai ORDER BY nik";
        List<UserInfo> results = new ArrayList<>();

        try (Connection conn = ConnectionPoolManager.getDataSource().getConnection();
             PreparedStatement stmt = conn.prepareStatement(query);
             ResultSet rs = stmt.executeQuery()) {

            while (rs.next()) {
                results.add(mapResultSetToUserInfo(rs));
            }

        }

        logger.debug("Retrieved {} employees from database", results.size());
        return results;
    }

    public List<UserInfo> search(String searchTerm) throws SQLException {
        // The LEFT JOIN keeps employees who have no templates, and GROUP BY folds the joined
        // template rows back into one row per employee. MAX over each CASE yields 'FP' if any
        // template has temp_index 6 and 'FACE' if any has 50, otherwise NULL. Only these two exact
        // indexes are checked here, unlike the ranges in TemplateDao.
        String query = "SELECT p.*, " +
                "MAX(CASE WHEN t.temp_index = 6 THEN 'FP' ELSE NULL END) as has_fp, " +
                "MAX(CASE WHEN t.temp_index = 50 THEN 'FACE' ELSE NULL END) as has_face " +
                "FROM mc_pegawai p " +
                "LEFT JOIN mc_temp_pegawai t ON p.nik = t.nik " +
                "WHERE p.nik LIKE ? OR p.nama_pegawai LIKE ? " +
                "GROUP BY p.id_pegawai, p.nik, p.nama_pegawai, p.pwd_pegawai, p.rfid_pegawai, p.privilege_pegawai, p.is_saved";

        List<UserInfo> results = new ArrayList<>();

        try (Connection conn = ConnectionPoolManager.getDataSource().getConnection();
             PreparedStatement stmt = conn.prepareStatement(query)) {

            // Wrapping the term in % gives a substring match on nik or name. Any % or _ inside the
            // term also acts as a LIKE wildcard, and an empty term matches every row.
            String searchPattern = "%" + searchTerm + "%";
            stmt.setString(1, searchPattern);
            stmt.setString(2, searchPattern);

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    UserInfo user = mapResultSetToUserInfo(rs);

                    String hasFp = rs.getString("has_fp");
                    String hasFace = rs.getString("has_face");

                    // FACE takes precedence over FP. Templates at 6 and 50 give FACE, only 6 gives
                    // FP, and with neither the type is left at the UserInfo default.
                    if (hasFp != null && hasFace != null) {
                        user.setType("FACE");
                    } else if (hasFp != null) {
                        user.setType("FP");
                    } else if (hasFace != null) {
                        user.setType("FACE");
                    }

                    results.add(user);
                }
            }
        }

        return results;
    }

    /**
     * Reads columns by name, so the query must select nik, nama_pegawai, pwd_pegawai,
     * rfid_pegawai, privilege_pegawai and is_saved, as both SELECT * and SELECT p.* do here.
     */
    private UserInfo mapResultSetToUserInfo(ResultSet rs) throws SQLException {
        UserInfo userInfo = new UserInfo();
        userInfo.setPin(rs.getString("nik"));
        userInfo.setName(rs.getString("nama_pegawai"));
        userInfo.setPassword(rs.getString("pwd_pegawai"));
        userInfo.setRfid(rs.getString("rfid_pegawai"));
        userInfo.setPrivilege(rs.getString("privilege_pegawai"));
        userInfo.setSaved(rs.getBoolean("is_saved"));
        return userInfo;
    }
}
