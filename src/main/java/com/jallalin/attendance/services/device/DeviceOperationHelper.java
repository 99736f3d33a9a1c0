package com.jallalin.attendance.services.device;

import com.jallalin.attendance.models.MachineInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for managing physical device operations with connection pooling.
 * Provides methods to temporarily connect to devices for writing/reading operations
 * without holding persistent connections.
 */
public class DeviceOperationHelper {
    private static final Logger logger = LoggerFactory.getLogger(DeviceOperationHelper.class);

    /**
     * Functional interface for operations to be executed on a device
     */
    @FunctionalInterface
    public interface DeviceAction<T> {
        /**
         * Any exception thrown here reaches the caller after the connection has been closed.
         */
        T execute(ZKTecoAdapter adapter) throws Exception;
    }

    /**
     * Execute a device operation with automatic connection management.
     * Handles connection acquisition, action execution, and cleanup.
     *
     * @param device Device information (contains IP and port)
     * @param action Operation to perform on the device
     * @return Result of the action
     * @throws Exception if connection fails or action throws
     */
    public static <T> T executeOnDevice(MachineInfo device, DeviceAction<T> action) throws Exception {
        // A null device throws here, before any connection is attempted.
        String ip = device.getIpAddress();
        int port = device.getPort();

        // The finally block below closes and removes the pooled entry for this ip:port. That
        // includes the case where another caller got the same adapter from the pool.
        ZKTecoAdapter adapter = DeviceConnectionManager.getInstance().getConnection(ip, port);
        if (adapter == null) {
            // An invalid address, an invalid port and a failed connect all surface as this same
            // exception.
            throw new Exception("Failed to connect to device: " + device.getName());
        }

        try {
            return action.execute(adapter);
        } finally {
            // Close the connection and remove it from the pool
            DeviceConnectionManager.getInstance().closeConnection(ip, port);
        }
    }

    /**
     * Execute a device operation with lock management.
     * Disables device before operation and re-enables after.
     * Useful for operations that need exclusive device access.
     *
     * @param device Device information
     * @param action Operation to perform
     * @return Result of the action
     * @throws Exception if connection or operation fails
     */
    public static <T> T executeOnDeviceWithLock(MachineInfo device, DeviceAction<T> action) throws Exception {
        String ip = device.getIpAddress();
        int port = device.getPort();

        ZKTecoAdapter adapter = DeviceConnectionManager.getInstance().getConnection(ip, port);
        if (adapter == null) {
            throw new Exception("Failed to connect to device: " + device.getName());
        }

        try {
            // Disable device for exclusive access
            adapter.disableDevice();
            return action.execute(adapter);
        } finally {
            // Always re-enable device
            try {
                // A failure here is only logged, so the close below still runs and the caller sees
                // the action's result or exception.
                adapter.enableDevice();
            } catch (Exception e) {
                logger.warn("Failed to re-enable device {}: {}", device.getName(), e.getMessage());
            }
            DeviceConnectionManager.getInstance().closeConnection(ip, port);
        }
    }
}
