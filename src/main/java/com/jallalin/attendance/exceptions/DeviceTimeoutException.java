package com.jallalin.attendance.exceptions;

/**
 * Exception for device operation timeouts.
 */
public class DeviceTimeoutException extends DeviceOperationException {
    /**
     * Stored apart from the message so the friendly text can name just the operation.
     */
    private final String operation;

    /**
     * Creates a new DeviceTimeoutException.
     * 
     * @param operation The operation that timed out
     * @param details Additional details about the timeout
     */
    public DeviceTimeoutException(String operation, String details) {
        super(String.format("Operation '%s' timed out - %s", operation, details));
        this.operation = operation;
    }

    /**
     * Creates a new DeviceTimeoutException with a cause.
     * 
     * @param operation The operation that timed out
     * @param details Additional details about the timeout
     * @param cause The underlying exception
     */
    public DeviceTimeoutException(String operation, String details, Throwable cause) {
        super(String.format("Operation '%s' timed out - %s", operation, details), cause);
        this.operation = operation;
    }

    /**
     * Gets the operation that timed out.
     * 
     * @return The operation name
     */
    public String getOperation() {
        return operation;
    }

    /**
     * Gets a user-friendly error message.
     * 
     * @return User-friendly error message
     */
    @Override
    public String getUserFriendlyMessage() {
        // Uses only the operation name. The details and cause appear in getMessage() and
        // getCause(), not here.
        return String.format("Device operation timed out: %s\n\n" +
                            "The device did not respond within the expected time.\n" +
                            "This could indicate:\n" +
                            "• Device is processing a heavy operation\n" +
                            "• Network latency is high\n" +
                            "• Device is malfunctioning\n\n" +
                            "Try the operation again, or restart the device if it persists.", operation);
    }
}
