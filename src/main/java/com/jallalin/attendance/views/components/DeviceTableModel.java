/*
 * Backs a device table whose first column is a checkbox that behaves as a single choice. Two
 * parallel lists, devices and selectedRows, are kept the same length by setDevices, addDevice and
 * removeDevice; updateDevice replaces a device but keeps its check state. Checking a box through
 * setValueAt or setSelectedRow clears every other box. As a result, getSelectedDevice and
 * getSelectedRow find at most one checked row. getAllDevices hands out a copy.
 */
package com.jallalin.attendance.views.components;

import com.jallalin.attendance.models.MachineInfo;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class DeviceTableModel extends AbstractTableModel {
    private final String[] columnNames = {"Pilih", "Nama", "Nomor Seri", "Alamat IP", "Port", "Tipe"};
    /**
     * Declaring column 0 as Boolean makes JTable draw it as a checkbox, and declaring Port as
     * Integer gives it the number renderer.
     */
    private final Class<?>[] columnTypes = {Boolean.class, String.class, String.class, String.class, Integer.class, String.class};
    private List<MachineInfo> devices = new ArrayList<>();
    private List<Boolean> selectedRows = new ArrayList<>();

    @Override
    public int getRowCount() {
        return devices.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public String getColumnName(int column) {
        return columnNames[column];
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return columnTypes[columnIndex];
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return columnIndex == 0; // Only checkbox column is editable
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Indexes outside the device list give null.
        if (rowIndex < 0 || rowIndex >= devices.size()) return null;

        MachineInfo device = devices.get(rowIndex);
        switch (columnIndex) {
            case 0: return selectedRows.get(rowIndex);
            case 1: return device.getName();
            case 2: return device.getSerialNumber();
            case 3: return device.getIpAddress();
            case 4: return device.getPort();
            case 5: return device.getType();
            default: return null;
        }
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        if (columnIndex == 0) {
            // Unboxes the editor's value.
            boolean isSelected = (Boolean) value;
            // Clear all other selections (single selection behavior)
            for (int i = 0; i < selectedRows.size(); i++) {
                // Only the edited row can end up true. For example, [false, true, false] with row
                // 0 checked becomes [true, false, false], and unchecking row 0 then leaves all
                // false. Because other rows change too, a full data-change event follows.
                selectedRows.set(i, i == rowIndex && isSelected);
            }
            fireTableDataChanged();
        }
    }
    public void setDevices(List<MachineInfo> devices) {
        // The caller's list is copied, and every check mark resets to false, one per device.
        this.devices = new ArrayList<>(devices);
        this.selectedRows = new ArrayList<>();
        for (int i = 0; i < devices.size(); i++) {
            selectedRows.add(false);
        }
        fireTableDataChanged();
    }

    public void addDevice(MachineInfo device) {
        devices.add(device);
        selectedRows.add(false);
        // Only the new last index is reported; with 4 rows before the call, that is row 4.
        fireTableRowsInserted(devices.size() - 1, devices.size() - 1);
    }

    public void updateDevice(int rowIndex, MachineInfo device) {
        if (rowIndex >= 0 && rowIndex < devices.size()) {
            // The check state at this index is kept, so a selected device stays selected after it
            // is replaced.
            devices.set(rowIndex, device);
            fireTableRowsUpdated(rowIndex, rowIndex);
        }
    }

    public void removeDevice(int rowIndex) {
        if (rowIndex >= 0 && rowIndex < devices.size()) {
            // Both lists lose the same index, so they stay aligned; later rows move up one
            // together with their check marks.
            devices.remove(rowIndex);
            selectedRows.remove(rowIndex);
            fireTableRowsDeleted(rowIndex, rowIndex);
        }
    }

    public MachineInfo getSelectedDevice() {
        // Returns the first checked device, or null when none is checked.
        for (int i = 0; i < selectedRows.size(); i++) {
            if (selectedRows.get(i)) {
                return devices.get(i);
            }
        }
        return null;
    }

    /**
     * Returns -1 when no row is checked, the same "no selection" value JTable uses.
     */
    public int getSelectedRow() {
        for (int i = 0; i < selectedRows.size(); i++) {
            if (selectedRows.get(i)) {
                return i;
            }
        }
        return -1;
    }
    public MachineInfo getDeviceAt(int rowIndex) {
        if (rowIndex >= 0 && rowIndex < devices.size()) {
            return devices.get(rowIndex);
        }
        return null;
    }

    public void clearSelection() {
        for (int i = 0; i < selectedRows.size(); i++) {
            selectedRows.set(i, false);
        }
        fireTableDataChanged();
    }
    public void setSelectedRow(int rowIndex) {
        // An out-of-range index leaves the current check marks unchanged rather than clearing
        // them.
        if (rowIndex >= 0 && rowIndex < selectedRows.size()) {
            // Select only the given row, clearing all others
            for (int i = 0; i < selectedRows.size(); i++) {
                selectedRows.set(i, i == rowIndex);
            }
            fireTableDataChanged();
        }
    }
    public List<MachineInfo> getAllDevices() {
        // A copy, so callers cannot add or remove devices behind the model's back.
        return new ArrayList<>(devices);
    }

    public boolean isEmpty() {
        return devices.isEmpty();
    }
}
