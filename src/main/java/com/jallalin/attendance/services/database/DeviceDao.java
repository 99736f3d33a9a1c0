/*
 * Reads and writes machine records in the mc_mesin table, keyed by serial number (sn_mesin), using
 * pooled JDBC connections from ConnectionPoolManager. Each public method borrows its own
 * connection, runs one prepared statement and closes everything through try-with-resources, so
 * calls share no connection or transaction. Deletion is soft: a device counts as deleted once
 * deleted_at is stamped, and the list, lookup and existence queries skip such rows. Read paths
 * turn each row into a MachineInfo through mapResultSetToDevice, and every method logs an
 * SQLException and then rethrows the same exception to the caller.
 */
package com.jallalin.attendance.services.database;

import com.jallalin.attendance.models.MachineInfo;
import com.jallalin.attendance.utils.database.ConnectionPoolManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceDao {
    private static final Logger logger = LoggerFactory.getLogger(DeviceDao.class);

    /**
     * Returns only rows whose deleted_at is unset, sorted by nama_mesin; when none match, the
     * result is an empty list and never null.
     */
    public List<MachineInfo> getAllActiveDevices() throws SQLException {
        List<MachineInfo> devices = new ArrayList<>();
        String query = "SELECT * FROM mc_mesin WHERE deleted_at IS NULL ORDER BY nama_mesin ASC";

        try (Connection conn = ConnectionPoolManager.getDataSource().getConnection();
             PreparedStatement stmt = conn.prepareStatement(query);
             ResultSet rs = stmt.executeQuery()) {

            while (rs.next()) {
                devices.add(mapResultSetToDevice(rs));
            }

            logger.debug("Retrieved {} active devices", devices.size());
        } catch (SQLException e) {
            logger.error("Error retrieving active devices", e);
            throw e;
        }

        return devices;
    }

    /**
     * Returns a non-deleted row with this serial number, or null when there is none; LIMIT 1 with
     * no ORDER BY means that if several live rows share a serial number, one of them is returned
     * without a fixed choice.
     */
    public MachineInfo findBySerialNumber(String serialNumber) throws SQLException {
        String query = "SELECT * FROM mc_mesin WHERE sn_mesin = ? AND deleted_at IS NULL LIMIT 1";

        try (Connection conn = ConnectionPoolManager.getDataSource().getConnection()) {
            try (PreparedStatement stmt = conn.prepareStatement(query)) {
                stmt.setString(1, serialNumber);

                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return mapResultSetToDevice(rs);
                    }
                }
            }
        } catch (SQLException e) {
            logger.error("Error finding device by serial number: {}", serialNumber, e);
            throw e;
        }

        return null;
    }

    /**
     * Writes created_at as the JVM's current local time and creator as given. Returns true when
     * the driver reports an inserted row; a database error such as a constraint violation arrives
     * as SQLException, not as false.
     */
    public boolean insertDevice(MachineInfo device, String creator) throws SQLException {
        String query = "INSERT INTO mc_mesin (nama_mesin, sn_mesin, ip_mesin, port_mesin, tipe, created_at, creator) " +
                      "VALUES (?, ?, ?, ?, ?, ?, ?)";

        try (Connection conn = ConnectionPoolManager.getDataSource().getConnection();
             PreparedStatement stmt = conn.prepareStatement(query)) {

            stmt.setString(1, device.getName());
            stmt.setString(2, device.getSerialNumber());
            stmt.setString(3, device.getIpAddress());
            stmt.setInt(4, device.getPort());
            stmt.setString(5, device.getType());
            stmt.setTimestamp(6, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setString(7, creator);

            int rowsAffected = stmt.executeUpdate();
            if (rowsAffected > 0) {
                logger.info("Device inserted successfully: {}", device.getSerialNumber());
                return true;
            }
        } catch (SQLException e) {
            logger.error("Error inserting device: {}", device.getSerialNumber(), e);
            throw e;
        }

        return false;
    }

    /**
     * Matches the row by serial number, which this method never changes, and rewrites name, IP,
     * port, type and the update audit columns. The WHERE clause has no deleted_at filter, so a
     * soft-deleted row with that serial is updated too. Returns false when no row matched.
     */
    public boolean updateDevice(MachineInfo device, String updatedBy) throws SQLException {
        String query = "UPDATE mc_mesin SET nama_mesin = ?, ip_mesin = ?, port_mesin = ?, tipe = ?, " +
                      "updated_at = ?, update_pic = ? WHERE sn_mesin = ?";

        try (Connection conn = ConnectionPoolManager.getDataSource().getConnection();
             PreparedStatement stmt = conn.prepareStatement(query)) {

            stmt.setString(1, device.getName());
            stmt.setString(2, device.getIpAddress());
            stmt.setInt(3, device.getPort());
            stmt.setString(4, device.getType());
            stmt.setTimestamp(5, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setString(6, updatedBy);
            // The serial number is bound last because it fills the seventh placeholder, the WHERE
            // key, not a column being set.
            stmt.setString(7, device.getSerialNumber());

            int rowsAffected = stmt.executeUpdate();
            if (rowsAffected > 0) {
                logger.info("Device updated successfully: {}", device.getSerialNumber());
                return true;
            }
        } catch (SQLException e) {
            logger.error("Error updating device: {}", device.getSerialNumber(), e);
            throw e;
        }

        return false;
    }

    /**
     * Keeps the row but stamps deleted_at and delete_pic, which hides it from every query here
     * that filters on deleted_at. An already deleted row is matched again, gets a new timestamp,
     * and the method still returns true.
     */
    public boolean softDeleteDevice(String serialNumber, String deletedBy) throws SQLException {
        String query = "UPDATE mc_mesin SET deleted_at = ?, delete_pic = ? WHERE sn_mesin = ?";

        try (Connection conn = ConnectionPoolManager.getDataSource().getConnection();
             PreparedStatement stmt = conn.prepareStatement(query)) {

            stmt.setTimestamp(1, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setString(2, deletedBy);
            stmt.setString(3, serialNumber);

            int rowsAffected = stmt.executeUpdate();
            if (rowsAffected > 0) {
                logger.info("Device soft deleted successfully: {}", serialNumber);
                return true;
            }
        } catch (SQLException e) {
            logger.error("Error soft deleting device: {}", serialNumber, e);
            throw e;
        }

        return false;
    }

    /**
     * COUNT(*) always yields exactly one row, so the result is count > 0 and the trailing false is
     * only a fallback.
     */
    public boolean existsBySerialNumber(String serialNumber) throws SQLException {
        String query = "SELECT COUNT(*) FROM mc_mesin WHERE sn_mesin = ? AND deleted_at IS NULL";

        try (Connection conn = ConnectionPoolManager.getDataSource().getConnection()) {
            try (PreparedStatement stmt = conn.prepareStatement(query)) {
                stmt.setString(1, serialNumber);

                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return rs.getInt(1) > 0;
                    }
                }
            }
        } catch (SQLException e) {
            logger.error("Error checking device existence: {}", serialNumber, e);
            throw e;
        }

        return false;
    }

    /**
     * Pass null when adding a device so every live row counts; pass the device's own serial when
     * editing it so its current row is left out. For example, with devices A and B on the same IP,
     * excluding A still finds B and returns true.
     */
    public boolean existsByIpAddress(String ipAddress, String excludeSerialNumber) throws SQLException {
        String query;
        if (excludeSerialNumber == null) {
            query = "SELECT COUNT(*) FROM mc_mesin WHERE ip_mesin = ? AND deleted_at IS NULL";
        } else {
            query = "SELECT COUNT(*) FROM mc_mesin WHERE ip_mesin = ? AND sn_mesin != ? AND deleted_at IS NULL";
        }

        try (Connection conn = ConnectionPoolManager.getDataSource().getConnection()) {
            try (PreparedStatement stmt = conn.prepareStatement(query)) {
                stmt.setString(1, ipAddress);
                // Only the exclusion query has a second placeholder, so it is bound only in that
                // case; binding it for the other query would fail with an index out of range.
                if (excludeSerialNumber != null) {
                    stmt.setString(2, excludeSerialNumber);
                }

                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return rs.getInt(1) > 0;
                    }
                }
            }
        } catch (SQLException e) {
            logger.error("Error checking IP address existence: {}", ipAddress, e);
            throw e;
        }

        return false;
    }

    /**
     * Columns read with getInt become 0 when SQL NULL, while the optional audit columns are set
     * only when non-null so the model keeps its own defaults. deleted_at and delete_pic are not
     * read.
     */
    private MachineInfo mapResultSetToDevice(ResultSet rs) throws SQLException {
        MachineInfo device = new MachineInfo();
        device.setIdMesin(rs.getInt("id_mesin"));
        device.setSerialNumber(rs.getString("sn_mesin"));
        device.setName(rs.getString("nama_mesin"));
        device.setIpAddress(rs.getString("ip_mesin"));
        device.setPort(rs.getInt("port_mesin"));
        device.setType(rs.getString("tipe"));

        Timestamp createdAt = rs.getTimestamp("created_at");
        if (createdAt != null) {
            device.setCreatedAt(createdAt.toLocalDateTime());
        }

        String creator = rs.getString("creator");
        if (creator != null) {
            device.setCreator(creator);
        }

        Timestamp updatedAt = rs.getTimestamp("updated_at");
        if (updatedAt != null) {
            device.setUpdatedAt(updatedAt.toLocalDateTime());
        }

        String updatePic = rs.getString("update_pic");
        if (updatePic != null) {
            device.setUpdatePic(updatePic);
        }

        return device;
    }
}
