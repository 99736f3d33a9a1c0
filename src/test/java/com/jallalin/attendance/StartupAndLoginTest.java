package com.jallalin.attendance;

import com.jallalin.attendance.controllers.LoginController;
import com.jallalin.attendance.services.auth.SessionManager;
import com.jallalin.attendance.services.database.DBConfig;
import com.jallalin.attendance.utils.config.ConfigExtractor;
import com.jallalin.attendance.utils.config.PathUtils;
import com.jallalin.attendance.utils.database.ConnectionPoolManager;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Startup's config step and the login. Started from the jar folder the program reads Config/ from
 * the same folder both ways (PathUtils base directory and working directory); under Maven the base
 * directory would be target/, so it is pointed at the working directory (target/test-run) here.
 */
class StartupAndLoginTest {
    private static final Path CONFIG = Paths.get("Config");

    @BeforeAll
    static void setUp() throws Exception {
        TestDatabase.open(); // the audit pool for the login entries
        useWorkingDirectoryAsBase();
    }

    @AfterAll
    static void restore() {
        PathUtils.clearCache();
        SessionManager.logout();
    }

    /** Each test starts as a first run: no dbconfig.dat, no users.dat, nobody logged in. */
    @BeforeEach
    void firstRun() throws Exception {
        Files.deleteIfExists(CONFIG.resolve("dbconfig.dat"));
        Files.deleteIfExists(CONFIG.resolve("users.dat"));
        SessionManager.logout();
    }

    /** Points PathUtils (ConfigExtractor, UserConfig, utils DBConfig) at the working directory. */
    static void useWorkingDirectoryAsBase() throws Exception {
        Field cache = PathUtils.class.getDeclaredField("cachedBaseDirectory");
        cache.setAccessible(true);
        cache.set(null, Paths.get("").toAbsolutePath().toString());
    }

    /** As SMAttendance.initializeApplication: extract the bundled config when missing, then the pool. */
    private static void startUp() throws Exception {
        if (!ConfigExtractor.configFilesExist()) {
            assertTrue(ConfigExtractor.extractDefaultConfigs());
        }
        assertTrue(Files.exists(CONFIG.resolve("dbconfig.dat")));
        DBConfig.initializeConnectionPool();
    }

    @Test
    void firstRunExtractsTheBundledConfigAndOpensThePoolFromIt() throws Exception {
        assertFalse(ConfigExtractor.configFilesExist());
        ConnectionPoolManager.shutdown();

        startUp();

        try (InputStream bundled = ConfigExtractor.class.getResourceAsStream("/config/dbconfig.dat")) {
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

        assertFalse(login.authenticate("88888888", "salah"));
        assertFalse(SessionManager.isLoggedIn());
        assertTrue(Files.exists(CONFIG.resolve("users.dat")), "users.dat is created on first use");

        assertTrue(login.authenticate("88888888", "password"));
        assertEquals("88888888", SessionManager.getCurrentNik());
        assertEquals("Administrator", SessionManager.getCurrentFullName());
        assertTrue(SessionManager.hasPrivilege(p -> p.isUserManagement()));
    }

    @Test
    void databaseAdminOfTheBundledConfigLogsIn() throws Exception {
        startUp();
        LoginController login = new LoginController(null);

        assertFalse(login.authenticate("99999999", "password"));
        assertTrue(login.authenticate("99999999", "dbadmin"));
        assertEquals("99999999", SessionManager.getCurrentNik());
        assertEquals("Database Administrator", SessionManager.getCurrentFullName());
    }
}
