/*
 * Checks the database step of startup: DBConfig writes the connection settings to an encrypted
 * Config/dbconfig.dat, reads them back, and builds the static ConnectionPoolManager pool from
 * them. It also reads a config file written by hand and checks that a pool pointed at a dead
 * address fails, and that AuditLogger rows reach tlogs through AuditConnectionPoolManager. These
 * tests replace the static pools and the settings file, so restore tears both pools down and
 * reopens TestDatabase afterwards.
 */
package com.jallalin.attendance;

import com.jallalin.attendance.models.ConnectionInfo;
import com.jallalin.attendance.services.audit.AuditLogger;
import com.jallalin.attendance.services.database.DBConfig;
import com.jallalin.attendance.utils.config.PathUtils;
import com.jallalin.attendance.utils.database.AuditConnectionPoolManager;
import com.jallalin.attendance.utils.database.ConnectionPoolManager;
import com.jallalin.attendance.utils.security.SecureStorage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Startup's database step (services.database.DBConfig → ConnectionPoolManager) and the audit pool. */
class DatabaseStartupTest {

    /**
     * Both pools are static and shared, and this class rebuilt them from its own settings. Closing
     * them and reopening TestDatabase leaves them pointing at the test database again.
     */
    @AfterAll
    static void restore() throws Exception {
        ConnectionPoolManager.shutdown();
        AuditConnectionPoolManager.close();
        TestDatabase.open();
    }

    @Test
    void savedSettingsLoadAndOpenAWorkingPool() throws Exception {
        DBConfig.saveConnectionInfo(new ConnectionInfo(TestDatabase.SERVER, "smattd", "root", "", "DISABLED"));
        // The plain database name must not appear in the saved file, which shows that DBConfig
        // wrote ciphertext.
        assertFalse(Files.readString(Path.of(PathUtils.getBaseDirectory(), "Config", "dbconfig.dat")).contains("smattd"), "file is encrypted");

        ConnectionInfo loaded = DBConfig.loadConnectionInfo();
        assertEquals(TestDatabase.SERVER, loaded.getServer());
        // An empty password survives the encrypt and decrypt round trip as an empty string, not
        // null.
        assertEquals("", loaded.getPassword());

        // The pool is built from the file just saved, so the connection's catalog proves the saved
        // database name was used.
        DBConfig.initializeConnectionPool();
        try (Connection conn = ConnectionPoolManager.getDataSource().getConnection()) {
            assertEquals("smattd", conn.getCatalog());
        }
    }

    @Test
    void encryptedXmlConfigWithEncryptedPasswordLoads() throws Exception {
        // Only the password is encrypted inside the XML, and then the whole XML is encrypted
        // again, so the loader must undo both layers.
        String xml = "<?xml version=\"1.0\"?><Config><Server>db.local:3307</Server><Database>smattd</Database>"
                + "<UserID>ops</UserID><Password>" + SecureStorage.encrypt("s3cret") + "</Password></Config>";
        Files.createDirectories(Path.of(PathUtils.getBaseDirectory(), "Config"));
        Files.writeString(Path.of(PathUtils.getBaseDirectory(), "Config", "dbconfig.dat"), SecureStorage.encrypt(xml));

        ConnectionInfo loaded = DBConfig.loadConnectionInfo();
        assertEquals("db.local:3307", loaded.getServer());
        assertEquals("ops", loaded.getUsername());
        assertEquals("s3cret", loaded.getPassword());
        // The XML has no SSL element, and the test expects the loader to fill in DISABLED.
        assertEquals("DISABLED", loaded.getSslMode());
    }

    @Test
    void serverWhereNothingListensMakesInitializeThrow() {
        // Nothing listens on loopback port 1, so initialize must fail rather than return a pool
        // that cannot connect.
        assertThrows(Exception.class,
                () -> ConnectionPoolManager.initialize("127.0.0.1:1", "smattd", "root", "", "DISABLED"));
    }

    @Test
    void auditLoggerWritesToTlogs() throws Exception {
        // Reopens the database so this test does not depend on which pool an earlier test in this
        // class left behind.
        TestDatabase.open();
        // A unique activity name lets the query below match only the row written by this run.
        String activity = "test-audit-" + TestDatabase.unique();
        AuditLogger.log("88888888", activity, AuditLogger.buildProperties("k", "v"));

        try (Connection conn = AuditConnectionPoolManager.getDataSource().getConnection();
             PreparedStatement stmt = conn.prepareStatement("SELECT nik, properties FROM tlogs WHERE activity = ?")) {
            stmt.setString(1, activity);
            try (ResultSet rs = stmt.executeQuery()) {
                assertTrue(rs.next());
                assertEquals("88888888", rs.getString(1));
                // The stored properties text carries the key in double quotes, as built by
                // buildProperties("k", "v").
                assertTrue(rs.getString(2).contains("\"k\""));
            }
        }
    }
}
