package com.jallalin.attendance.exceptions;

/**
 * Exception for device connection failures.
 * Includes device IP address and port for troubleshooting.
 */
public class DeviceConnectionException extends DeviceOperationException {
    /**
     * Kept as fields so handlers can read the target without parsing the message.
     */
    private final String ipAddress;
    private final int port;

    /**
     * Creates a new DeviceConnectionException.
     * 
     * @param ipAddress The IP address of the device
     * @param port The port number
     * @param reason The reason for the failure
     */
    public DeviceConnectionException(String ipAddress, int port, String reason) {
        // The message reads "Failed to connect to device at <ip>:<port> - <reason>".
        super(String.format("Failed to connect to device at %s:%d - %s", ipAddress, port, reason));
        this.ipAddress = ipAddress;
        this.port = port;
    }

    /**
     * Creates a new DeviceConnectionException with a cause.
     * 
     * @param ipAddress The IP address of the device
     * @param port The port number
     * @param reason The reason for the failure
     * @param cause The underlying exception
     */
    public DeviceConnectionException(String ipAddress, int port, String reason, Throwable cause) {
        super(String.format("Failed to connect to device at %s:%d - %s", ipAddress, port, reason), cause);
        this.ipAddress = ipAddress;
        this.port = port;
    }

    /**
     * Gets the device IP address.
     * 
     * @return The IP address
     */
    public String getIpAddress() {
        return ipAddress;
    }

    /**
     * Gets the device port.
     * 
     * @return The port number
     */
    public int getPort() {
        return port;
    }

    /**
     * Gets a user-friendly error message.
     * Includes troubleshooting hints.
     * 
     * @return User-friendly error message
     */
    @Override
    public String getUserFriendlyMessage() {
        StringBuilder msg = new StringBuilder();
        msg.append(String.format("Cannot connect to device at %s:%d\n\n", ipAddress, port));
        
        msg.append("Troubleshooting:\n");
        msg.append("• Check device is powered on\n");
        msg.append("• Verify IP address and port are correct\n");
        msg.append("• Ensure device is on the same network\n");
        // The actual port is printed so the hint names the port to open.
        msg.append("• Check firewall is not blocking port ").append(port).append("\n");
        
        // Hints come only from the cause's message, never from the reason string. Matching is
        // case-sensitive and the first match wins. With no cause, or no match, no extra line is
        // added.
        if (getCause() != null) {
            String causeMsg = getCause().getMessage();
            if (causeMsg != null) {
                if (causeMsg.contains("timeout")) {
                    msg.append("\n⚠ Connection timeout - device may be offline or unreachable");
                } else if (causeMsg.contains("refused")) {
                    msg.append("\n⚠ Connection refused - check port number and device settings");
                } else if (causeMsg.contains("host")) {
                    msg.append("\n⚠ Host unreachable - check IP address and network connectivity");
                }
            }
        }
        
        return msg.toString();
    }
}
