/*
 * Runs SMAttendance's private startup step by reflection, each time from a first-run state. It
 * checks that the bundled dbconfig.dat is extracted byte for byte and that the pool opens from it,
 * even though the working directory is not the base directory. It also checks that the two
 * built-in accounts log in through LoginController and that wrong passwords are refused. Finally
 * it checks that a saved config with URL-special password characters still yields a working JDBC
 * connection string. The audit pool is opened once for all tests, and the session is cleared
 * before each test and after all of them.
 */
package com.jallalin.attendance;

import attendance.SMAttendance;
import com.jallalin.attendance.controllers.LoginController;
import com.jallalin.attendance.models.ConnectionInfo;
import com.jallalin.attendance.services.auth.SessionManager;
import com.jallalin.attendance.services.database.DBConfig;
import com.jallalin.attendance.utils.config.ConfigExtractor;
import com.jallalin.attendance.utils.config.PathUtils;
import com.jallalin.attendance.utils.database.ConnectionPoolManager;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Startup's config step and the login. Config/ is read and written under the PathUtils base
 * directory (under Maven target/, the parent of target/classes), while the tests run in
 * target/test-run: a start from another working directory.
 */
class StartupAndLoginTest {
    /**
     * Config is resolved against PathUtils' base directory, not the working directory, matching
     * where the program itself reads and writes it.
     */
    private static final Path CONFIG = Paths.get(PathUtils.getBaseDirectory(), "Config");

    @BeforeAll
    static void setUp() throws Exception {
        // Opened once, because the login writes audit entries through this pool.
        TestDatabase.open(); // the audit pool for the login entries
    }

    @AfterAll
    static void restore() {
        SessionManager.logout();
    }

    /** Each test starts as a first run: no dbconfig.dat, no users.dat, nobody logged in. */
    @BeforeEach
    void firstRun() throws Exception {
        // Deleting both files makes startUp behave as a first run, so it must extract the bundled
        // config again.
        Files.deleteIfExists(CONFIG.resolve("dbconfig.dat"));
        Files.deleteIfExists(CONFIG.resolve("users.dat"));
        SessionManager.logout();
    }

    /** SMAttendance.initializeApplication: extracts the bundled config when missing, then the pools. */
    private static void startUp() throws Exception {
        // initializeApplication is fetched with getDeclaredMethod and made accessible, then
        // invoked on null as a static method. It must return Boolean true.
        Method initialize = SMAttendance.class.getDeclaredMethod("initializeApplication");
        initialize.setAccessible(true);
        assertTrue((Boolean) initialize.invoke(null));
    }

    @Test
    void firstRunFromAnotherWorkingDirectoryExtractsTheBundledConfigAndOpensThePoolFromIt() throws Exception {
        // This is a precondition: the test only means something when the working directory differs
        // from the base directory.
        assertNotEquals(Paths.get("").toAbsolutePath(), Paths.get(PathUtils.getBaseDirectory()));
        // With dbconfig.dat deleted by firstRun, the extractor must report the config as missing.
        assertFalse(ConfigExtractor.configFilesExist());
        // Shutting down the pool forces startUp to build it again from the freshly extracted file.
        ConnectionPoolManager.shutdown();

        startUp();

        try (InputStream bundled = ConfigExtractor.class.getResourceAsStream("/config/dbconfig.dat")) {
            // The extracted file must equal the bundled resource byte for byte.
            assertArrayEquals(bundled.readAllBytes(), Files.readAllBytes(CONFIG.resolve("dbconfig.dat")));
        }
        assertEquals("localhost:3306", DBConfig.loadConnectionInfo().getServer());
        assertTrue(ConnectionPoolManager.isInitialized());
        try (Connection conn = ConnectionPoolManager.getDataSource().getConnection()) {
            assertEquals("smattd", conn.getCatalog());
        }
    }

    @Test
    void defaultApplicationAdminLogsInAndAWrongPasswordIsRefused() throws Exception {
        startUp();
        LoginController login = new LoginController(null);

        // A wrong password must fail and leave nobody logged in. The first authenticate call still
        // creates users.dat.
        assertFalse(login.authenticate("88888888", "salah"));
        assertFalse(SessionManager.isLoggedIn());
        assertTrue(Files.exists(CONFIG.resolve("users.dat")), "users.dat is created on first use");

        assertTrue(login.authenticate("88888888", "password"));
        assertEquals("88888888", SessionManager.getCurrentNik());
        assertEquals("Administrator", SessionManager.getCurrentFullName());
        // The default admin must hold the user-management privilege.
        assertTrue(SessionManager.hasPrivilege(p -> p.isUserManagement()));
    }

    @Test
    void databaseAdminStillLogsInAfterTheServerSettingsAreSaved() throws Exception {
        startUp();
        // Overwrites the extracted config with the test server. The database admin login must keep
        // working after this.
        DBConfig.saveConnectionInfo(new ConnectionInfo(TestDatabase.SERVER, TestDatabase.DATABASE, "root", "", "DISABLED"));

        assertEquals(TestDatabase.SERVER, DBConfig.loadConnectionInfo().getServer());
        assertTrue(new LoginController(null).authenticate("99999999", "dbadmin"));
    }

    @Test
    void connectionStringOfTheSavedConfigKeepsAPasswordWithUrlCharacters() throws Exception {
        startUp();
        // The password contains & and #, which carry special meaning in URLs. The connection
        // string must keep them as part of the password.
        TestDatabase.execute("CREATE USER IF NOT EXISTS 'smattd_url'@'%' IDENTIFIED BY ?", "p&ss#1");
        TestDatabase.execute("GRANT SELECT ON smattd.* TO 'smattd_url'@'%'");
        try {
            DBConfig.saveConnectionInfo(new ConnectionInfo(TestDatabase.SERVER, TestDatabase.DATABASE, "smattd_url", "p&ss#1", "DISABLED"));
            try (Connection conn = DriverManager.getConnection(
                    com.jallalin.attendance.utils.config.ConnectionInfo.getConnectionString())) {
                assertEquals("smattd", conn.getCatalog());
            }
        } finally {
            // Puts root back so that later tests connect as usual.
            DBConfig.saveConnectionInfo(new ConnectionInfo(TestDatabase.SERVER, TestDatabase.DATABASE, "root", "", "DISABLED"));
        }
    }

    @Test
    void databaseAdminOfTheBundledConfigLogsIn() throws Exception {
        startUp();
        LoginController login = new LoginController(null);

        // The same id rejects the other account's password, so each built-in account has its own
        // password.
        assertFalse(login.authenticate("99999999", "password"));
        assertTrue(login.authenticate("99999999", "dbadmin"));
        assertEquals("99999999", SessionManager.getCurrentNik());
        assertEquals("Database Administrator", SessionManager.getCurrentFullName());
    }
}
