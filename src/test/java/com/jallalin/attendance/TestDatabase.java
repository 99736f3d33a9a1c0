/*
 * Test-side access to the database. open() sets the pools up once, through the same saved config
 * and pool setup the program uses at startup. count and execute then run parameterised SQL on the
 * main pool, and unique supplies digit strings for serials and ids.
 */
package com.jallalin.attendance;

import com.jallalin.attendance.models.ConnectionInfo;
import com.jallalin.attendance.services.database.DBConfig;
import com.jallalin.attendance.utils.database.AuditConnectionPoolManager;
import com.jallalin.attendance.utils.database.ConnectionPoolManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Points the program at the test database (the schema loaded by .ci/run on 127.0.0.1:3306) the
 * way startup does: Config/dbconfig.dat under the PathUtils base directory (target/), then the pools.
 */
public final class TestDatabase {
    /**
     * This address is written into dbconfig.dat and passed to the audit pool as well.
     */
    public static final String SERVER = "127.0.0.1:3306";
    public static final String DATABASE = "smattd";

    private TestDatabase() {
    }

    /**
     * The method is synchronized so that concurrent callers do not build the pools twice.
     */
    public static synchronized void open() throws Exception {
        // Returns early only when both pools are already up. If either one is down, both steps run
        // again.
        if (ConnectionPoolManager.isInitialized() && AuditConnectionPoolManager.isInitialized()) {
            return;
        }
        // Writes the config file first, because initializeConnectionPool reads the connection from
        // it.
        DBConfig.saveConnectionInfo(new ConnectionInfo(SERVER, DATABASE, "root", "", "DISABLED"));
        DBConfig.initializeConnectionPool();
        // The audit pool is given the server and credentials directly, not through the saved file.
        AuditConnectionPoolManager.initialize(SERVER, "root", "", "DISABLED");
    }

    /** Runs a parameterised count query on the main database. */
    public static int count(String sql, Object... params) throws Exception {
        try (Connection conn = ConnectionPoolManager.getDataSource().getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters start at 1, so params[0] binds to the first ?.
                stmt.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = stmt.executeQuery()) {
                // Reads only the first row, so the SQL must return a single count.
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    /** Runs a parameterised update on the main database. */
    public static void execute(String sql, Object... params) throws Exception {
        try (Connection conn = ConnectionPoolManager.getDataSource().getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                stmt.setObject(i + 1, params[i]);
            }
            stmt.executeUpdate();
        }
    }

    /** A digits-only value unique to this run, for serials and NIKs. */
    public static String unique() {
        // Taking the value modulo 10^12 keeps at most 12 digits. For example, 1234567890123456
        // becomes 567890123456.
        return String.valueOf(System.nanoTime() % 1_000_000_000_000L);
    }
}
