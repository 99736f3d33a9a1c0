package com.jallalin.attendance.models;

/**
 * Holds twelve independent boolean permission flags, each false on a new instance because Java
 * defaults boolean fields to false. adminPrivileges returns a new instance with every flag on, and
 * other combinations come from calling the individual setters. Instances are mutable, and no flag
 * implies another.
 */
public class UserPrivilege {
    /**
     * All flags start false, so an instance created with new grants nothing until setters run.
     */
    private boolean addMachine;
    private boolean updateMachine;
    private boolean deleteMachine;
    private boolean uploadUser;
    private boolean downloadUser;
    private boolean downloadLog;
    private boolean autoDLLog;
    private boolean settingMachine;
    private boolean settingAdministrator;
    private boolean userManagement;
    private boolean searchUser;
    private boolean logConverter;

    /**
     * Each call builds a fresh instance, so changing one admin set never affects another; a flag
     * added later stays false here unless a matching setter call is added.
     */
    public static UserPrivilege adminPrivileges() {
        UserPrivilege privileges = new UserPrivilege();
        privileges.setAddMachine(true);
        privileges.setUpdateMachine(true);
        privileges.setDeleteMachine(true);
        privileges.setUploadUser(true);
        privileges.setDownloadUser(true);
        privileges.setDownloadLog(true);
        privileges.setAutoDLLog(true);
        privileges.setSettingMachine(true);
        privileges.setSettingAdministrator(true);
        privileges.setUserManagement(true);
        privileges.setSearchUser(true);
        privileges.setLogConverter(true);
        return privileges;
    }

    // Getters and Setters
    public boolean isAddMachine() {
        return addMachine;
    }

    public void setAddMachine(boolean addMachine) {
        this.addMachine = addMachine;
    }

    public boolean isUpdateMachine() {
        return updateMachine;
    }

    public void setUpdateMachine(boolean updateMachine) {
        this.updateMachine = updateMachine;
    }

    public boolean isDeleteMachine() {
        return deleteMachine;
    }

    public void setDeleteMachine(boolean deleteMachine) {
        this.deleteMachine = deleteMachine;
    }

    public boolean isUploadUser() {
        return uploadUser;
    }

    public void setUploadUser(boolean uploadUser) {
        this.uploadUser = uploadUser;
    }

    public boolean isDownloadUser() {
        return downloadUser;
    }

    public void setDownloadUser(boolean downloadUser) {
        this.downloadUser = downloadUser;
    }

    public boolean isDownloadLog() {
        return downloadLog;
    }

    public void setDownloadLog(boolean downloadLog) {
        this.downloadLog = downloadLog;
    }

    /**
     * Separate from downloadLog: enabling downloadLog leaves autoDLLog false, and the reverse.
     */
    public boolean isAutoDLLog() {
        return autoDLLog;
    }

    public void setAutoDLLog(boolean autoDLLog) {
        this.autoDLLog = autoDLLog;
    }

    public boolean isSettingMachine() {
        return settingMachine;
    }

    public void setSettingMachine(boolean settingMachine) {
        this.settingMachine = settingMachine;
    }

    /**
     * settingAdministrator and settingMachine are distinct flags; granting one does not grant the
     * other.
     */
    public boolean isSettingAdministrator() {
        return settingAdministrator;
    }

    public void setSettingAdministrator(boolean settingAdministrator) {
        this.settingAdministrator = settingAdministrator;
    }

    public boolean isUserManagement() {
        return userManagement;
    }

    public void setUserManagement(boolean userManagement) {
        this.userManagement = userManagement;
    }

    public boolean isSearchUser() {
        return searchUser;
    }

    public void setSearchUser(boolean searchUser) {
        this.searchUser = searchUser;
    }

    public boolean isLogConverter() {
        return logConverter;
    }

    /**
     * Last of the twelve flags; adminPrivileges turns it on, so full-access instances include it.
     */
    public void setLogConverter(boolean logConverter) {
        this.logConverter = logConverter;
    }
}
