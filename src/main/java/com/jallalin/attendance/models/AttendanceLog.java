/*
 * Holds one attendance record as mutable fields with plain getters and setters and no validation.
 * The date and time views are not stored but derived from the single dateTimeRecord field. Several
 * alias accessors read and write the same fields under other names, so a value set through one
 * name is what the other name returns.
 */
package com.jallalin.attendance.models;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

public class AttendanceLog {
    private String machineSN;
    private String pinReg;
    private String name;
    private int verMode;
    private String verMethod;
    private int inOut;
    private int workCode;
    private LocalDateTime dateTimeRecord;

    /**
     * Splits the date out of dateTimeRecord on each call; before any timestamp is set it returns
     * null rather than throwing.
     */
    public LocalDate getDateLog() {
        return dateTimeRecord != null ? dateTimeRecord.toLocalDate() : null;
    }

    /**
     * Same as the date view: a record stamped 08:15:30 on any day returns 08:15:30 here, or null
     * when no timestamp is set.
     */
    public LocalTime getTimeLog() {
        return dateTimeRecord != null ? dateTimeRecord.toLocalTime() : null;
    }

    public String getMachineSN() {
        return machineSN;
    }

    public void setMachineSN(String machineSN) {
        this.machineSN = machineSN;
    }

    public String getPinReg() {
        return pinReg;
    }

    public void setPinReg(String pinReg) {
        this.pinReg = pinReg;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getVerMode() {
        return verMode;
    }

    public void setVerMode(int verMode) {
        this.verMode = verMode;
    }

    public String getVerMethod() {
        return verMethod;
    }

    public void setVerMethod(String verMethod) {
        this.verMethod = verMethod;
    }

    public int getInOut() {
        return inOut;
    }

    public void setInOut(int inOut) {
        this.inOut = inOut;
    }

    public int getWorkCode() {
        return workCode;
    }

    public void setWorkCode(int workCode) {
        this.workCode = workCode;
    }

    public LocalDateTime getDateTimeRecord() {
        return dateTimeRecord;
    }

    public void setDateTimeRecord(LocalDateTime dateTimeRecord) {
        this.dateTimeRecord = dateTimeRecord;
    }
    
    // Aliases for the fields above
    public String getEmployeeId() {
        // Reads pinReg, the same field as getPinReg and getUserId.
        return pinReg;
    }

    /**
     * Overwrites pinReg, so getPinReg and getUserId change too.
     */
    public void setEmployeeId(String employeeId) {
        this.pinReg = employeeId;
    }
    
    public LocalDateTime getTimestamp() {
        return dateTimeRecord;
    }
    
    public void setTimestamp(LocalDateTime timestamp) {
        this.dateTimeRecord = timestamp;
    }
    
    /**
     * Returns the int verMode, not the String verMethod; the two fields are set independently and
     * are never synced.
     */
    public int getVerificationMethod() {
        return verMode;
    }
    
    public void setVerificationMethod(int method) {
        this.verMode = method;
    }
    
    /**
     * Shares inOut with getInOut and setInOut.
     */
    public int getOperationType() {
        return inOut;
    }
    
    public void setOperationType(int type) {
        this.inOut = type;
    }
    
    public String getUserId() {
        return pinReg;
    }
}
