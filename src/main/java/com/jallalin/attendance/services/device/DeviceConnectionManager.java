package com.jallalin.attendance.services.device;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages connection pooling to avoid redundant device connects/disconnects.
 *
 * Uses a persistent connection pool with singleton pattern and automatic cleanup.
 */
public class DeviceConnectionManager {
    private static final Logger logger = LoggerFactory.getLogger(DeviceConnectionManager.class);

    // Idle timeout: close connections idle for more than this many minutes
    private static final long IDLE_TIMEOUT_MINUTES = 5;

    // Cleanup interval: check for idle connections every this many minutes
    private static final long CLEANUP_INTERVAL_MINUTES = 2;

    /**
     * Created eagerly when the class loads, so loading this class also starts the cleanup thread
     * in the constructor.
     */
    private static final DeviceConnectionManager INSTANCE = new DeviceConnectionManager();
    private final ConcurrentHashMap<String, ConnectionWrapper> connectionPool;
    private final ReentrantLock connectionLock = new ReentrantLock();
    private final ScheduledExecutorService cleanupExecutor;

    /**
     * Wrapper to track connection usage for idle cleanup
     */
    private static class ConnectionWrapper {
        final ZKTecoAdapter adapter;
        /**
         * Volatile because caller threads write this field and the cleanup thread reads it.
         */
        volatile long lastAccessTime;

        ConnectionWrapper(ZKTecoAdapter adapter) {
            this.adapter = adapter;
            this.lastAccessTime = System.currentTimeMillis();
        }

        void updateAccessTime() {
            this.lastAccessTime = System.currentTimeMillis();
        }

        /**
         * The comparison is strict, so 5 minutes is 300000 ms and a connection unused for exactly
         * 300000 ms is kept. Because checks run every 2 minutes, an unused connection can stay
         * open for up to about 7 minutes.
         */
        boolean isIdle(long idleTimeoutMillis) {
            return (System.currentTimeMillis() - lastAccessTime) > idleTimeoutMillis;
        }
    }

    private DeviceConnectionManager() {
        this.connectionPool = new ConcurrentHashMap<>();

        // Create single-threaded scheduled executor for periodic cleanup
        this.cleanupExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "DeviceConnectionCleanup");
            // Daemon, so this scheduler thread does not keep the JVM running at exit.
            t.setDaemon(true);
            return t;
        });

        // Start periodic cleanup of idle connections
        cleanupExecutor.scheduleAtFixedRate(
            this::cleanupIdleConnections,
            CLEANUP_INTERVAL_MINUTES,
            CLEANUP_INTERVAL_MINUTES,
            TimeUnit.MINUTES
        );

        logger.info("Device connection manager initialized with periodic cleanup every {} minutes", CLEANUP_INTERVAL_MINUTES);
    }

    public static DeviceConnectionManager getInstance() {
        return INSTANCE;
    }

    /**
     * Get or create a connection to a device.
     * Reuses existing connection if available to avoid connect/disconnect overhead.
     * Idle connections (unused for > IDLE_TIMEOUT_MINUTES) are automatically closed.
     *
     * @param ipAddress Device IP address
     * @param port Device port number
     * @return ZKTecoAdapter instance, or null if connection failed
     */
    public ZKTecoAdapter getConnection(String ipAddress, int port) {
        // Input validation
        if (!isValidIPv4(ipAddress)) {
            logger.error("Invalid IP address format: {}", ipAddress);
            return null;
        }
        if (port < 1 || port > 65535) {
            logger.error("Invalid port number: {}", port);
            return null;
        }

        String key = ipAddress + ":" + port;

        // One lock guards every pool change. A new connect runs while the lock is held, so callers
        // for any other device wait until that connect returns.
        connectionLock.lock();
        try {
            // Check if we already have a connection
            ConnectionWrapper wrapper = connectionPool.get(key);

            // An entry is reused only while its adapter reports connected. Otherwise it is
            // disconnected and replaced below.
            if (wrapper != null && wrapper.adapter.isConnected()) {
                logger.debug("Reusing existing connection to {}:{}", ipAddress, port);
                wrapper.updateAccessTime(); // Update last access time
                return wrapper.adapter;
            }

            // Old connection is dead, disconnect and clean up
            if (wrapper != null) {
                logger.debug("Cleaning up stale connection to {}:{}", ipAddress, port);
                try {
                    // A failed disconnect is only logged, and the stale entry is removed anyway.
                    wrapper.adapter.disconnect();
                } catch (Exception e) {
                    logger.warn("Error cleaning up old connection", e);
                }
                connectionPool.remove(key);
            }

            // Create new connection
            logger.debug("Creating new connection to {}:{}", ipAddress, port);
            ZKTecoAdapter newAdapter = new ZKTecoAdapter();
            // Only a successful connect is stored. On failure nothing is pooled and the caller
            // gets null.
            if (newAdapter.connect(ipAddress, port)) {
                ConnectionWrapper newWrapper = new ConnectionWrapper(newAdapter);
                connectionPool.put(key, newWrapper);
                return newAdapter;
            } else {
                logger.error("Failed to establish connection to {}:{}", ipAddress, port);
                return null;
            }
        } finally {
            connectionLock.unlock();
        }
    }

    /**
     * Release a connection back to the pool.
     * With persistent pooling, connection stays alive for reuse.
     */
    public void releaseConnection(String ipAddress, int port) {
        logger.debug("Connection to {}:{} released to pool", ipAddress, port);
        // Connection stays in pool for reuse - no action needed here
        // Actual cleanup happens via idle cleanup, closeAllConnections() or explicit closeConnection()
    }

    /**
     * Force close a connection from the pool and remove it.
     */
    public void closeConnection(String ipAddress, int port) {
        String key = ipAddress + ":" + port;

        connectionLock.lock();
        try {
            // The entry is removed before disconnecting. An exception from disconnect reaches the
            // caller, but the entry is already gone.
            ConnectionWrapper wrapper = connectionPool.remove(key);
            if (wrapper != null) {
                logger.info("Closing connection to {}:{}", ipAddress, port);
                wrapper.adapter.disconnect();
            }
        } finally {
            connectionLock.unlock();
        }
    }

    /**
     * Close all active connections and shutdown cleanup executor.
     */
    public void closeAllConnections() {
        connectionLock.lock();
        try {
            logger.info("Closing all {} active connections", connectionPool.size());
            // Each disconnect failure is logged, and the loop goes on closing the rest.
            for (ConnectionWrapper wrapper : connectionPool.values()) {
                try {
                    wrapper.adapter.disconnect();
                } catch (Exception e) {
                    logger.warn("Error closing connection", e);
                }
            }
            connectionPool.clear();
            logger.info("All connections closed");

            // Shutdown cleanup executor
            cleanupExecutor.shutdown();
            try {
                // A cleanup pass blocked on connectionLock cannot finish while this method holds
                // it, so this wait can run the full 5 seconds.
                if (!cleanupExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                    cleanupExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                cleanupExecutor.shutdownNow();
                // Restores the interrupt flag that awaitTermination cleared.
                Thread.currentThread().interrupt();
            }
        } finally {
            connectionLock.unlock();
        }
    }

    /**
     * Periodic cleanup task that closes idle connections.
     * Runs every CLEANUP_INTERVAL_MINUTES and closes connections idle for > IDLE_TIMEOUT_MINUTES.
     */
    private void cleanupIdleConnections() {
        // Idle entries are collected under the lock but disconnected after it is released, so slow
        // disconnects do not block getConnection.
        List<Map.Entry<String, ConnectionWrapper>> toClose = new ArrayList<>();

        connectionLock.lock();
        try {
            long idleTimeoutMillis = TimeUnit.MINUTES.toMillis(IDLE_TIMEOUT_MINUTES);

            // Use removeIf to atomically remove and collect idle entries
            connectionPool.entrySet().removeIf(entry -> {
                if (entry.getValue().isIdle(idleTimeoutMillis)) {
                    toClose.add(entry);
                    return true; // Remove from map
                }
                return false; // Keep in map
            });
        } finally {
            connectionLock.unlock();
        }

        // Close the removed connections outside of the lock
        for (Map.Entry<String, ConnectionWrapper> entry : toClose) {
            logger.info("Closing idle connection: {} (idle for {}+ minutes)", entry.getKey(), IDLE_TIMEOUT_MINUTES);
            try {
                entry.getValue().adapter.disconnect();
            } catch (Exception e) {
                logger.warn("Error closing idle connection: {}", entry.getKey(), e);
            }
        }

        if (!toClose.isEmpty()) {
            // The remaining count is read outside the lock and may already have changed.
            logger.info("Closed {} idle connection(s), {} active remaining",
                toClose.size(), connectionPool.size());
        }
    }

    /**
     * Get the number of active connections in the pool.
     */
    public int getActiveConnectionCount() {
        // Read without the lock. The count also includes entries whose adapters have since
        // dropped.
        return connectionPool.size();
    }

    /**
     * Check if a connected connection exists in the pool.
     */
    public boolean hasConnection(String ipAddress, int port) {
        connectionLock.lock();
        try {
            String key = ipAddress + ":" + port;
            ConnectionWrapper wrapper = connectionPool.get(key);
            return wrapper != null && wrapper.adapter.isConnected();
        } finally {
            connectionLock.unlock();
        }
    }

    /**
     * Validate IPv4 address format
     */
    private boolean isValidIPv4(String ip) {
        if (ip == null || ip.isEmpty()) {
            return false;
        }
        String[] parts = ip.split("\\.");
        if (parts.length != 4) {
            return false;
        }
        try {
            for (String part : parts) {
                // Each part must parse as an integer from 0 to 255. An empty or non-numeric part,
                // as in "1..2.3", makes this throw and the method return false.
                int num = Integer.parseInt(part);
                if (num < 0 || num > 255) {
                    return false;
                }
            }
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
