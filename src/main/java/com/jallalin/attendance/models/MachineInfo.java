/*
 * Mutable bean for one time clock device row, with plain getters and setters and no validation.
 * The port decides which device family is used, per the class comment, so changing the port
 * changes how the device is driven, while type is only shown to users. The last four fields record
 * when the row was created and last updated, and by whom.
 */
package com.jallalin.attendance.models;

import java.time.LocalDateTime;

/**
 * A time clock device (a row of mc_mesin). Port 5005 means a Targetmax device, any other port a
 * ZKTeco device.
 */
public class MachineInfo {
    /**
     * Primary key of the device row; 0 until set, because int fields default to zero.
     */
    private int idMesin;
    private String serialNumber;
    private String name;
    private String ipAddress;
    /**
     * Stored as given with no range check, unlike NetworkUtils.testDeviceConnectivity, which
     * returns false for ports outside 1-65535.
     */
    private int port;
    /** Display text only. */
    private String type;
    private LocalDateTime createdAt;
    private String creator;
    private LocalDateTime updatedAt;
    /**
     * Free text paired with updatedAt; null until set.
     */
    private String updatePic;

    public int getIdMesin() {
        return idMesin;
    }

    public void setIdMesin(int idMesin) {
        this.idMesin = idMesin;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public LocalDateTime getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(LocalDateTime createdAt) {
        this.createdAt = createdAt;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public LocalDateTime getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(LocalDateTime updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getUpdatePic() {
        return updatePic;
    }

    public void setUpdatePic(String updatePic) {
        this.updatePic = updatePic;
    }
}
