/*
 * Carries a device clock reading as a LocalDateTime plus an optional timezone string, filled by
 * constructor or setters.
 */
package com.jallalin.attendance.models;

import java.time.LocalDateTime;

public class DeviceTimeInfo {
    private LocalDateTime deviceTime;
    private String timezone;

    public DeviceTimeInfo() {
    }

    public DeviceTimeInfo(LocalDateTime deviceTime) {
        this.deviceTime = deviceTime;
    }

    public LocalDateTime getDeviceTime() {
        return deviceTime;
    }

    public void setDeviceTime(LocalDateTime deviceTime) {
        this.deviceTime = deviceTime;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }
    
    /**
     * Alias for getDeviceTime()
     */
    public LocalDateTime getDateTime() {
        // Returns the same deviceTime field as getDeviceTime, so both are null after the
        // no-argument constructor.
        return deviceTime;
    }
}
