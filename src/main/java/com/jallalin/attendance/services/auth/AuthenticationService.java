/*
 * Authenticates two kinds of login and wraps SessionManager for the rest of the session API.
 * Application users are checked by UserConfig.authenticateUser. The database admin is matched
 * against DBConfig's login name and password hash, and gets a newly built User with admin
 * privileges. Both methods return the User on success and null on a mismatch or any exception,
 * logging each outcome, and neither stores the user in SessionManager. logout writes the audit
 * entry before clearing the session, because the NIK can only be read while a user is still set.
 */
package com.jallalin.attendance.services.auth;

import com.jallalin.attendance.models.User;
import com.jallalin.attendance.models.UserPrivilege;
import com.jallalin.attendance.services.audit.AuditLogger;
import com.jallalin.attendance.utils.config.DBConfig;
import com.jallalin.attendance.utils.config.UserConfig;
import com.jallalin.attendance.utils.security.PasswordHasher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for authenticating application users and the database admin.
 */
public class AuthenticationService {

    private static final Logger logger = LoggerFactory.getLogger(AuthenticationService.class);

    public static User authenticateApplicationUser(String nik, String password) {
        try {
            User user = UserConfig.authenticateUser(nik, password);
            if (user != null) {
                logger.info("Application user logged in: NIK {}", nik);
                return user;
            } else {
                logger.warn("Application login failed for NIK: {}", nik);
                return null;
            }
        } catch (Exception e) {
            logger.error("Error during application authentication", e);
            return null;
        }
    }

    public static User authenticateDatabaseAdmin(String username, String password) {
        try {
            DBConfig.LoginConfig config = DBConfig.getConfig();
            // The name match ignores case, while the password is checked against the stored hash.
            // A null configured name throws here and ends in the catch as null.
            if (config.userLogin.equalsIgnoreCase(username)
                    && PasswordHasher.verifyPassword(password, config.passLogin)) {
                User admin = new User();
                // The NIK comes from the configuration rather than the typed name, so its case
                // matches the stored login.
                admin.setNik(config.userLogin);
                admin.setFullName("Database Administrator");
                admin.setActive(true);
                admin.setPrivileges(UserPrivilege.adminPrivileges());
                logger.info("Database admin logged in: {}", username);
                return admin;
            } else {
                logger.warn("Database admin login failed for user: {}", username);
                return null;
            }
        } catch (Exception e) {
            logger.error("Error during database admin authentication", e);
            return null;
        }
    }

    /**
     * Alias for authenticateApplicationUser.
     */
    public static User authenticate(String nik, String password) {
        return authenticateApplicationUser(nik, password);
    }

    /**
     * Handle logout with audit logging.
     */
    public static void logout() {
        // Both values are read before SessionManager.logout clears the user. With no session the
        // NIK is empty, so no audit entry is written, and the logged name is "unknown".
        String nik = SessionManager.getCurrentNik();
        String username = SessionManager.getCurrentUsername();

        if (nik != null && !nik.isEmpty()) {
            AuditLogger.logLogout(nik);
        }

        SessionManager.logout();
        logger.info("User logged out: {}", username);
    }

    public static boolean isLoggedIn() {
        return SessionManager.isLoggedIn();
    }

    public static User getCurrentUser() {
        return SessionManager.getCurrentUser();
    }
}
