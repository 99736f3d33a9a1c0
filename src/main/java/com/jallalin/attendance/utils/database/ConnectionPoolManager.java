/*
 * Keeps one process-wide pool for the main database and supplies the HikariCP settings both pools
 * share. initialize closes any earlier pool, builds the JDBC URL and creates the pool, which tries
 * a first connection at once; getDataSource then hands the pool to callers until shutdown.
 * Class-level synchronization keeps these steps from interleaving across threads.
 */
package com.jallalin.attendance.utils.database;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

/**
 * Holds the HikariCP pool of the main database.
 */
public final class ConnectionPoolManager {
    private static final Logger logger = LoggerFactory.getLogger(ConnectionPoolManager.class);
    /**
     * Null before initialize, after shutdown and after a failed initialize.
     */
    private static HikariDataSource dataSource;

    private ConnectionPoolManager() {
    }

    /**
     * Builds a new pool, replacing any earlier one. Fails fast (a few seconds) with an exception
     * when the database can't be reached; the earlier pool is closed either way.
     */
    public static synchronized void initialize(String server, String database, String username,
                                               String password, String sslMode) {
        shutdown();
        String jdbcUrl = "jdbc:mysql://" + server + "/" + database + "?sslMode=" + sslMode;
        logger.info("Initializing connection pool: {}", jdbcUrl);
        dataSource = new HikariDataSource(createConfig("SMAttd-Main", jdbcUrl, username, password));
        logger.info("Connection pool initialized");
    }

    /**
     * Common pool settings, shared with the audit pool.
     */
    static HikariConfig createConfig(String poolName, String jdbcUrl, String username, String password) {
        HikariConfig config = new HikariConfig();
        config.setPoolName(poolName);
        config.setJdbcUrl(jdbcUrl);
        config.setUsername(username);
        config.setPassword(password);
        // At most 10 connections, with at least one kept idle, so even a quiet application holds
        // one open connection.
        config.setMaximumPoolSize(10);
        config.setMinimumIdle(1);
        // A caller waits up to 5 seconds for a free connection before getConnection fails.
        config.setConnectionTimeout(5000);
        // A positive value makes the constructor throw when no first connection is made in time
        config.setInitializationFailTimeout(5000);
        // A 3 second check of each connection, kept below connectionTimeout as HikariCP expects.
        config.setValidationTimeout(3000);
        // Idle connections above minimumIdle close after 5 minutes; every connection is replaced
        // after 30 minutes.
        config.setIdleTimeout(300_000);
        config.setMaxLifetime(1_800_000);
        return config;
    }

    public static synchronized boolean isInitialized() {
        return dataSource != null && !dataSource.isClosed();
    }

    /**
     * @throws IllegalStateException when the pool is not initialized
     */
    public static synchronized DataSource getDataSource() {
        if (!isInitialized()) {
            throw new IllegalStateException("Database connection pool is not initialized");
        }
        return dataSource;
    }

    /**
     * A second call finds null and does nothing, so calling it repeatedly is harmless.
     */
    public static synchronized void shutdown() {
        if (dataSource != null) {
            dataSource.close();
            dataSource = null;
            logger.info("Connection pool closed");
        }
    }
}
