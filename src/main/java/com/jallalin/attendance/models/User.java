/*
 * Mutable bean for one login account: the NIK identifies the account, passwordHash holds a stored
 * hash string and active marks whether the account may be used. A new instance is inactive and
 * carries a fresh UserPrivilege.
 */
package com.jallalin.attendance.models;

/**
 * An application user (login account) as stored in users.dat.
 */
public class User {
    private String nik;
    private String passwordHash;
    private String fullName;
    /**
     * False by default, so a new User stays inactive until setActive(true) is called.
     */
    private boolean active;
    /** Never null by default: callers dereference it without a check. */
    private UserPrivilege privileges = new UserPrivilege();

    public String getNik() {
        return nik;
    }

    public void setNik(String nik) {
        this.nik = nik;
    }

    public String getPasswordHash() {
        return passwordHash;
    }

    public void setPasswordHash(String passwordHash) {
        this.passwordHash = passwordHash;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public UserPrivilege getPrivileges() {
        return privileges;
    }

    /**
     * No null check here; keeping the field non-null, as its comment requires, is up to the
     * caller.
     */
    public void setPrivileges(UserPrivilege privileges) {
        this.privileges = privileges;
    }
}
