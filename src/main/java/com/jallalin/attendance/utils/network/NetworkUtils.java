/*
 * Static reachability check that opens and at once closes a TCP connection to a device address,
 * answering with a boolean instead of throwing.
 */
package com.jallalin.attendance.utils.network;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Network helpers.
 */
public final class NetworkUtils {
    private static final Logger logger = LoggerFactory.getLogger(NetworkUtils.class);
    private static final int CONNECT_TIMEOUT_MS = 3000;

    private NetworkUtils() {
    }

    /**
     * Tries a TCP connection to the device.
     *
     * @return true when the port accepts a connection within the timeout
     */
    public static boolean testDeviceConnectivity(String ip, int port) {
        // Bad input is rejected before any network call, so port 0 or 70000 return false at once.
        if (ip == null || ip.isBlank() || port < 1 || port > 65535) {
            return false;
        }
        try (Socket socket = new Socket()) {
            // Blocks for at most 3 seconds; a host name that can't be resolved fails as
            // UnknownHostException, an IOException, and returns false.
            socket.connect(new InetSocketAddress(ip.trim(), port), CONNECT_TIMEOUT_MS);
            return true;
        } catch (IOException | IllegalArgumentException e) {
            logger.debug("Device {}:{} not reachable: {}", ip, port, e.getMessage());
            return false;
        }
    }
}
