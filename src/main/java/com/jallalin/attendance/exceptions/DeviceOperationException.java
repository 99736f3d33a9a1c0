/*
 * Checked exception for a failed device operation, with an optional cause, whose
 * getUserFriendlyMessage puts a fixed prefix before the message; subclasses may override it.
 */
package com.jallalin.attendance.exceptions;

/**
 * Base exception for failed operations on a time clock device.
 * Subclasses add details and their own user-friendly text.
 */
public class DeviceOperationException extends Exception {

    /**
     * Creates a new DeviceOperationException.
     *
     * @param message Description of the failure
     */
    public DeviceOperationException(String message) {
        super(message);
    }

    /**
     * Creates a new DeviceOperationException with a cause.
     *
     * @param message Description of the failure
     * @param cause The underlying exception
     */
    public DeviceOperationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Gets a user-friendly error message.
     *
     * @return User-friendly error message
     */
    public String getUserFriendlyMessage() {
        // Built from getMessage(), so a subclass that overrides getMessage changes this text too;
        // a null message shows as the word null after the prefix.
        return "Device operation failed: " + getMessage();
    }
}
