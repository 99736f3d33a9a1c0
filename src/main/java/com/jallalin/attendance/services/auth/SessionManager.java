/*
 * Holds the single application-wide logged-in User in a static field, with every method
 * synchronized on the class so reads and updates do not interleave. login rejects null and leaves
 * any current user in place, while setCurrentUser accepts null and so can also end a session.
 */
package com.jallalin.attendance.services.auth;

import com.jallalin.attendance.models.User;
import com.jallalin.attendance.models.UserPrivilege;

import java.util.function.Function;

/**
 * Manages the current user session and authentication state.
 */
public class SessionManager {

    private static User currentUser = null;

    public static synchronized User getCurrentUser() {
        return currentUser;
    }

    public static synchronized void setCurrentUser(User user) {
        currentUser = user;
    }

    public static synchronized boolean login(User user) {
        if (user != null) {
            currentUser = user;
            return true;
        }
        return false;
    }

    public static synchronized boolean isLoggedIn() {
        return currentUser != null;
    }

    /**
     * The check runs while the class lock is held. It must not return null, since its Boolean is
     * unboxed for the result.
     */
    public static synchronized boolean hasPrivilege(Function<UserPrivilege, Boolean> privilegeCheck) {
        if (!isLoggedIn()) {
            return false;
        }
        UserPrivilege priv = currentUser.getPrivileges();
        if (priv == null) {
            return false;
        }
        return privilegeCheck.apply(priv);
    }

    public static synchronized void logout() {
        currentUser = null;
    }

    /**
     * This and getCurrentNik both return the NIK; only the fallback for no session differs.
     */
    public static synchronized String getCurrentUsername() {
        return isLoggedIn() ? currentUser.getNik() : "unknown";
    }

    public static synchronized String getCurrentFullName() {
        return isLoggedIn() ? currentUser.getFullName() : "Unknown User";
    }

    public static synchronized String getCurrentNik() {
        return isLoggedIn() ? currentUser.getNik() : "";
    }
}
