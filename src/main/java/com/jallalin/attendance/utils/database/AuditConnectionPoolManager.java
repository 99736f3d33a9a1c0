/*
 * Keeps one process-wide pool for the audit database, built with the same settings helper as the
 * main pool but with a fixed database name. Every method synchronizes on the class, so initialize,
 * getDataSource and close always see one consistent dataSource. initialize must succeed before
 * getDataSource is called; close may be called any number of times.
 */
package com.jallalin.attendance.utils.database;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.zaxxer.hikari.HikariDataSource;

/**
 * Holds the HikariCP pool of the audit database (same server and login as the main database).
 */
public final class AuditConnectionPoolManager {
    private static final Logger logger = LoggerFactory.getLogger(AuditConnectionPoolManager.class);
    /** Name of the audit database. */
    public static final String AUDIT_DATABASE = "smattd_audit";
    /**
     * Null before initialize, after close, and after an initialize whose new pool failed to start.
     */
    private static HikariDataSource dataSource;

    private AuditConnectionPoolManager() {
    }

    /**
     * Builds a new pool, replacing any earlier one. Throws when the audit database can't be
     * reached.
     */
    public static synchronized void initialize(String server, String username, String password, String sslMode) {
        // The old pool is closed first, so if the new one fails to start the field stays null and
        // isInitialized returns false.
        close();
        String jdbcUrl = "jdbc:mysql://" + server + "/" + AUDIT_DATABASE + "?sslMode=" + sslMode;
        logger.info("Initializing audit connection pool: {}", jdbcUrl);
        dataSource = new HikariDataSource(
                ConnectionPoolManager.createConfig("SMAttd-Audit", jdbcUrl, username, password));
    }

    public static synchronized boolean isInitialized() {
        return dataSource != null && !dataSource.isClosed();
    }

    /**
     * @throws IllegalStateException when the pool is not initialized
     */
    public static synchronized DataSource getDataSource() {
        if (!isInitialized()) {
            throw new IllegalStateException("Audit connection pool is not initialized");
        }
        return dataSource;
    }

    public static synchronized void close() {
        if (dataSource != null) {
            dataSource.close();
            dataSource = null;
            logger.info("Audit connection pool closed");
        }
    }
}
