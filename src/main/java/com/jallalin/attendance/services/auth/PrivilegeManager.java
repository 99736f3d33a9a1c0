/*
 * Answers role-based access questions for the current session. Each method passes one
 * UserPrivilege flag getter to SessionManager.hasPrivilege, so every check is false when no user
 * is logged in or the user has no privileges object. The current user is looked up on every call,
 * so a newly set user or changed privileges take effect on the next check.
 */
package com.jallalin.attendance.services.auth;

/**
 * Centralized privilege checking system for role-based access control.
 */
public class PrivilegeManager {

    public static boolean canAddMachine() {
        return SessionManager.hasPrivilege(p -> p.isAddMachine());
    }

    public static boolean canUpdateMachine() {
        return SessionManager.hasPrivilege(p -> p.isUpdateMachine());
    }

    public static boolean canDeleteMachine() {
        return SessionManager.hasPrivilege(p -> p.isDeleteMachine());
    }

    public static boolean canUploadUser() {
        return SessionManager.hasPrivilege(p -> p.isUploadUser());
    }

    public static boolean canDownloadUser() {
        return SessionManager.hasPrivilege(p -> p.isDownloadUser());
    }

    public static boolean canDownloadLog() {
        return SessionManager.hasPrivilege(p -> p.isDownloadLog());
    }

    public static boolean canAccessSettings() {
        return SessionManager.hasPrivilege(p -> p.isSettingMachine());
    }

    public static boolean canAutoDownloadLog() {
        return SessionManager.hasPrivilege(p -> p.isAutoDLLog());
    }

    public static boolean canManageUsers() {
        return SessionManager.hasPrivilege(p -> p.isUserManagement());
    }

    public static boolean canSearchUsers() {
        return SessionManager.hasPrivilege(p -> p.isSearchUser());
    }

    public static boolean canAccessAdminSettings() {
        return SessionManager.hasPrivilege(p -> p.isSettingAdministrator());
    }

    // Alternative method names
    public static boolean canSettingMachine() {
        // Both alternative names delegate, so canSettingMachine tests the isSettingMachine flag
        // and canAutoDLLog tests isAutoDLLog.
        return canAccessSettings();
    }

    public static boolean canAutoDLLog() {
        return canAutoDownloadLog();
    }

    public static boolean canLogConverter() {
        return SessionManager.hasPrivilege(p -> p.isLogConverter());
    }
}
