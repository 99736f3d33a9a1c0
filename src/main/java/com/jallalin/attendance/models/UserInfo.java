/*
 * Mutable bean for one employee record that may also carry a single biometric template, so an
 * employee with several templates needs several instances sharing the same pin. Fields start at
 * zero, null or false, except enabled, which starts true. The device list is created lazily by
 * addAssignedDevice and handed out as the live list, so callers must handle null and any change
 * they make affects this object.
 */
package com.jallalin.attendance.models;

import java.util.ArrayList;
import java.util.List;

/**
 * An employee, read from a device or from mc_pegawai. One instance may also carry one biometric
 * template (enrollIndex 0-9 finger, 50 face).
 */
public class UserInfo {
    /** Device record number; 0 for database and Targetmax users. */
    private int uid;
    /** Employee number (nik in the database). */
    private String pin;
    private String name;
    private String password;
    /** Card number as text. */
    private String rfid;
    private String privilege;
    /**
     * Starts true, so a record built without calling setEnabled counts as enabled.
     */
    private boolean enabled = true;
    /**
     * The default 0 is also a valid finger index, so check type to tell whether a template is
     * present.
     */
    private int enrollIndex;
    /** Base64 template data. */
    private String tmpData;
    /** "FP", "FACE" or null. */
    private String type;
    /**
     * False by default and changed only through setSaved.
     */
    private boolean saved;
    /** Names of the devices the employee was found on; null until the first one is added. */
    private List<String> assignedDevices;

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getRfid() {
        return rfid;
    }

    public void setRfid(String rfid) {
        this.rfid = rfid;
    }

    public String getPrivilege() {
        return privilege;
    }

    public void setPrivilege(String privilege) {
        this.privilege = privilege;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getEnrollIndex() {
        return enrollIndex;
    }

    public void setEnrollIndex(int enrollIndex) {
        this.enrollIndex = enrollIndex;
    }

    public String getTmpData() {
        return tmpData;
    }

    public void setTmpData(String tmpData) {
        this.tmpData = tmpData;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isSaved() {
        return saved;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    /**
     * Returns the internal list itself, or null when no device has been added yet.
     */
    public List<String> getAssignedDevices() {
        return assignedDevices;
    }

    /**
     * Creates the list on first use; duplicates are kept, so adding the same device name twice
     * lists it twice.
     */
    public void addAssignedDevice(String deviceName) {
        if (assignedDevices == null) {
            assignedDevices = new ArrayList<>();
        }
        assignedDevices.add(deviceName);
    }
}
