package com.jallalin.attendance.exceptions;

import java.sql.SQLException;

/**
 * Exception for database operation failures.
 * Wraps SQLException with additional context about the operation.
 */
public class DatabaseOperationException extends Exception {
    /**
     * Kept apart from the message so callers can read the bare operation name without stripping
     * the "Database operation failed: " prefix.
     */
    private final String operation;
    /**
     * Same object as getCause(), but typed as SQLException so callers need no cast.
     */
    private final SQLException sqlException;

    /**
     * Creates a new DatabaseOperationException.
     * 
     * @param operation The database operation that failed (e.g., "load attendance", "save employee")
     * @param cause The underlying SQLException
     */
    public DatabaseOperationException(String operation, SQLException cause) {
        super(String.format("Database operation failed: %s", operation), cause);
        this.operation = operation;
        this.sqlException = cause;
    }

    /**
     * Creates a new DatabaseOperationException with additional details.
     * 
     * @param operation The database operation that failed
     * @param additionalInfo Additional context about the failure
     * @param cause The underlying SQLException
     */
    public DatabaseOperationException(String operation, String additionalInfo, SQLException cause) {
        // additionalInfo goes only into the message, and getOperation() still returns the bare
        // name. For example, ("save employee", "id 7") gives "Database operation failed: save
        // employee - id 7".
        super(String.format("Database operation failed: %s - %s", operation, additionalInfo), cause);
        this.operation = operation;
        this.sqlException = cause;
    }

    /**
     * Gets the operation that failed.
     * 
     * @return The operation name
     */
    public String getOperation() {
        return operation;
    }

    /**
     * Gets the underlying SQLException.
     * 
     * @return The SQLException that caused this failure
     */
    public SQLException getSqlException() {
        return sqlException;
    }

    /**
     * Gets a user-friendly error message.
     * Includes helpful information for troubleshooting.
     * 
     * @return User-friendly error message
     */
    public String getUserFriendlyMessage() {
        StringBuilder msg = new StringBuilder();
        msg.append("Database error during: ").append(operation).append("\n\n");
        
        // With a null cause, only the "Database error during" header is returned.
        if (sqlException != null) {
            String sqlState = sqlException.getSQLState();
            int errorCode = sqlException.getErrorCode();
            String errorMsg = sqlException.getMessage();
            
            // Check for common database errors
            if (errorMsg != null) {
                // Checks run in this order and the first match wins, so a message with both
                // "connection" and "timeout" is reported as a connection issue. Only the two
                // spellings listed are matched, so "CONNECTION" falls through to the raw message.
                if (errorMsg.contains("Connection") || errorMsg.contains("connection")) {
                    msg.append("⚠ Database connection issue\n");
                    msg.append("• Check database server is running\n");
                    msg.append("• Verify network connectivity\n");
                    msg.append("• Check database credentials\n");
                } else if (errorMsg.contains("timeout") || errorMsg.contains("Timeout")) {
                    msg.append("⚠ Database operation timed out\n");
                    msg.append("• Database may be overloaded\n");
                    msg.append("• Query may be too complex\n");
                    msg.append("• Try again in a moment\n");
                } else if (errorMsg.contains("Duplicate") || errorMsg.contains("duplicate")) {
                    msg.append("⚠ Record already exists\n");
                    msg.append("• This entry is already in the database\n");
                } else if (errorMsg.contains("foreign key") || errorMsg.contains("Foreign key")) {
                    msg.append("⚠ Data integrity constraint violated\n");
                    msg.append("• Referenced record may not exist\n");
                } else if (errorMsg.contains("syntax") || errorMsg.contains("Syntax")) {
                    msg.append("⚠ Database query error\n");
                    msg.append("• This may be a software bug\n");
                    msg.append("• Please report this error\n");
                } else {
                    // Messages that match no category are shown as they are.
                    msg.append("Error: ").append(errorMsg).append("\n");
                }
            }
            
            // State and code are appended even when a category matched, so the raw details stay
            // visible.
            if (sqlState != null) {
                msg.append("\nSQL State: ").append(sqlState);
            }
            // SQLException reports 0 when no vendor code was given, so 0 is left out.
            if (errorCode != 0) {
                msg.append("\nError Code: ").append(errorCode);
            }
        }
        
        return msg.toString();
    }
}
