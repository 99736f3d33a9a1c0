/*
 * Value object that bundles the five settings needed to reach the main database. Every field is
 * final and set once in the constructor, with no checks, so null or blank values pass through
 * unchanged to whoever reads them.
 */
package com.jallalin.attendance.models;

/**
 * Immutable connection settings of the main database. The password is held decrypted; the server
 * may be "host" or "host:port".
 */
public class ConnectionInfo {
    private final String server;
    private final String database;
    private final String username;
    private final String password;
    private final String sslMode;

    /**
     * Arguments are stored exactly as given; nothing is trimmed, parsed or decrypted here.
     */
    public ConnectionInfo(String server, String database, String username, String password, String sslMode) {
        this.server = server;
        this.database = database;
        this.username = username;
        this.password = password;
        this.sslMode = sslMode;
    }

    public String getServer() {
        return server;
    }

    public String getDatabase() {
        return database;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getSslMode() {
        return sslMode;
    }
}
