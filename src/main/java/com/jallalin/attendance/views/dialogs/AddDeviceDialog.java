/*
 * Collects a device's name, serial number, address, port and type, checks them on the event
 * thread, then stores them on a SwingWorker thread so the dialog stays responsive. readFields
 * turns the fields into a MachineInfo, or warns and returns null. saveDevice hands that object to
 * the static insert or update, which return null on success or a message to show. The saving flag,
 * set through setSaving, locks both buttons and the close box until done() runs. Callers read
 * isDeviceAdded after the modal dialog returns.
 */
package com.jallalin.attendance.views.dialogs;

import com.jallalin.attendance.models.MachineInfo;
import com.jallalin.attendance.services.audit.AuditLogger;
import com.jallalin.attendance.services.auth.SessionManager;
import com.jallalin.attendance.services.database.DeviceDao;
import com.jallalin.attendance.services.device.DeviceService;
import com.jallalin.attendance.services.device.TargetmaxAdapter;
import com.jallalin.attendance.views.utils.DialogUtils;

import java.awt.Cursor;
import java.awt.Frame;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Modal dialog to add a device or edit one. A new device must answer on its address before it
 * is stored; an edit keeps the serial number, because the database row is matched on it.
 */
public class AddDeviceDialog extends JDialog {

    private static final Logger logger = LoggerFactory.getLogger(AddDeviceDialog.class);

    /**
     * Prefilled for a new device, and put back by typeChanged when the type is switched from
     * TYPE_TARGETMAX to TYPE_ZKTECO while the port still holds the TargetmaxAdapter port.
     */
    private static final int ZKTECO_DEFAULT_PORT = 4370;
    private static final String TYPE_ZKTECO = "ZKTeco";
    private static final String TYPE_TARGETMAX = "Targetmax";

    /**
     * Shared by every dialog instance; the static insert and update reach the database and the
     * device only through these two.
     */
    private static final DeviceDao deviceDao = new DeviceDao();
    private static final DeviceService deviceService = new DeviceService();

    /** The device being edited, or null when adding. */
    private final MachineInfo editedDevice;
    private boolean deviceAdded = false;
    /**
     * True while a save worker runs; the close-box handler reads it and setSaving changes it, both
     * on the event thread.
     */
    private boolean saving = false;

    private JTextField nameField;
    private JTextField serialNumberField;
    private JTextField ipAddressField;
    private JTextField portField;
    private JComboBox<String> typeComboBox;
    private JButton saveButton;
    private JButton cancelButton;

    /** Add a new device. */
    public AddDeviceDialog(Frame owner) {
        this(owner, null);
    }

    /** Edit an existing device; a null device means add. */
    public AddDeviceDialog(Frame owner, MachineInfo device) {
        super(owner, device == null ? "Tambah Perangkat" : "Edit Perangkat", true);
        this.editedDevice = device;
        initComponents();
        fillFields();
        pack();
        DialogUtils.centerWindow(this);
    }

    private void initComponents() {
        setResizable(false);
        // The close box is ignored while a save is running, like the Batal button.
        DialogUtils.onCloseBox(this, () -> {
            if (!saving) {
                dispose();
            }
        });

        nameField = new JTextField(22);
        serialNumberField = new JTextField(22);
        ipAddressField = new JTextField(22);
        portField = new JTextField(22);
        typeComboBox = new JComboBox<>(new String[]{TYPE_ZKTECO, TYPE_TARGETMAX});
        // Editable, because the type is only display text and older rows hold other words.
        typeComboBox.setEditable(true);
        // Each change of type may rewrite the port field, as typeChanged decides.
        typeComboBox.addActionListener(evt -> typeChanged());

        JPanel formPanel = DialogUtils.formPanel();
        DialogUtils.addFormRow(formPanel, 0, "Nama Perangkat:", nameField);
        DialogUtils.addFormRow(formPanel, 1, "Nomor Seri:", serialNumberField);
        DialogUtils.addFormRow(formPanel, 2, "Alamat IP:", ipAddressField);
        DialogUtils.addFormRow(formPanel, 3, "Port:", portField);
        DialogUtils.addFormRow(formPanel, 4, "Tipe:", typeComboBox);

        // The hint builds its text from TargetmaxAdapter.TARGETMAX_PORT, so it follows that
        // constant.
        DialogUtils.addFormHint(formPanel, 5, "Port " + TargetmaxAdapter.TARGETMAX_PORT
                + " = perangkat Targetmax, port lain = ZKTeco", false);

        saveButton = DialogUtils.dialogButton("Simpan", evt -> saveDevice());
        cancelButton = DialogUtils.dialogButton("Batal", evt -> dispose());
        DialogUtils.layoutDialog(this, formPanel, saveButton, cancelButton, saveButton);
    }

    private void fillFields() {
        if (editedDevice == null) {
            // A new device starts with the default port and TYPE_ZKTECO selected; name, serial and
            // address stay empty.
            portField.setText(String.valueOf(ZKTECO_DEFAULT_PORT));
            typeComboBox.setSelectedItem(TYPE_ZKTECO);
            return;
        }
        // Null properties show as empty text instead of the word null.
        nameField.setText(Objects.toString(editedDevice.getName(), ""));
        serialNumberField.setText(Objects.toString(editedDevice.getSerialNumber(), ""));
        // DeviceDao.updateDevice finds the row by serial number, so it cannot be changed here.
        serialNumberField.setEditable(false);
        ipAddressField.setText(Objects.toString(editedDevice.getIpAddress(), ""));
        typeComboBox.setSelectedItem(Objects.toString(editedDevice.getType(), ""));
        // Set after the type, whose listener may suggest a port.
        portField.setText(String.valueOf(editedDevice.getPort()));
    }

    /**
     * Choosing Targetmax suggests its port; choosing ZKTeco moves a Targetmax port back to the
     * ZKTeco default. Only the port decides how the device is talked to.
     */
    private void typeChanged() {
        Object type = typeComboBox.getSelectedItem();
        String port = portField.getText().trim();
        String targetmaxPort = String.valueOf(TargetmaxAdapter.TARGETMAX_PORT);
        // Example: with the port at the TargetmaxAdapter port, picking TYPE_ZKTECO resets it to
        // ZKTECO_DEFAULT_PORT, while any other port typed by hand is kept. A typed type that
        // matches neither constant changes nothing.
        if (TYPE_TARGETMAX.equals(type)) {
            portField.setText(targetmaxPort);
        } else if (TYPE_ZKTECO.equals(type) && targetmaxPort.equals(port)) {
            portField.setText(String.valueOf(ZKTECO_DEFAULT_PORT));
        }
    }

    /**
     * Builds the device from the fields, or shows a warning and returns null.
     */
    private MachineInfo readFields() {
        String name = nameField.getText().trim();
        String serial = serialNumberField.getText().trim();
        String ip = ipAddressField.getText().trim();
        String portText = portField.getText().trim();
        // The editor's item is read instead of the selection, so text still being typed into the
        // editable box is the type that gets saved.
        Object typeItem = typeComboBox.getEditor().getItem();
        String type = typeItem != null ? typeItem.toString().trim() : "";

        if (name.isEmpty() || serial.isEmpty() || ip.isEmpty() || portText.isEmpty()) {
            DialogUtils.showWarning(this, "Nama, nomor seri, alamat IP dan port wajib diisi.", "Validasi");
            return null;
        }
        // Attendance logs store the serial as a number (mc_att_log.sn_mesin).
        if (!serial.matches("\\d{1,18}")) {
            DialogUtils.showWarning(this, "Nomor seri harus berupa angka.", "Validasi");
            serialNumberField.requestFocusInWindow();
            return null;
        }
        int port;
        try {
            // Non-numeric text becomes -1, so it gets the same range warning as 0 or 70000.
            port = Integer.parseInt(portText);
        } catch (NumberFormatException e) {
            port = -1;
        }
        if (port < 1 || port > 65535) {
            DialogUtils.showWarning(this, "Port harus berupa angka 1 - 65535.", "Validasi");
            portField.requestFocusInWindow();
            return null;
        }
        // An empty type is derived from the port through TargetmaxAdapter.isTargetmaxDevice, so
        // the stored type is never blank.
        if (type.isEmpty()) {
            type = TargetmaxAdapter.isTargetmaxDevice(port) ? TYPE_TARGETMAX : TYPE_ZKTECO;
        }

        MachineInfo device = new MachineInfo();
        // On edit the new object keeps the old idMesin; the serial is already fixed because its
        // field is read-only.
        if (editedDevice != null) {
            device.setIdMesin(editedDevice.getIdMesin());
        }
        device.setName(name);
        device.setSerialNumber(serial);
        device.setIpAddress(ip);
        device.setPort(port);
        device.setType(type);
        return device;
    }

    private void saveDevice() {
        MachineInfo device = readFields();
        if (device == null) {
            return;
        }
        setSaving(true);
        // The user name is read here, on the event thread, and handed to the worker as a plain
        // value.
        String user = SessionManager.getCurrentUsername();

        SwingWorker<String, Void> worker = new SwingWorker<>() {
            @Override
            protected String doInBackground() throws Exception {
                // Only static methods run here, so the worker touches no Swing component; the
                // string they return reaches done().
                return editedDevice == null ? insert(device, user) : update(device, user);
            }

            @Override
            protected void done() {
                // Unlocked before any message box, so a failed save leaves the dialog usable
                // again; only the success path disposes it.
                setSaving(false);
                String problem;
                try {
                    // get() rethrows an exception from insert or update wrapped in an
                    // ExecutionException, reported below as an error; a returned string is a
                    // refusal shown as a warning.
                    problem = get();
                } catch (Exception e) {
                    logger.error("Failed to save device {}", device.getSerialNumber(), e);
                    DialogUtils.showError(AddDeviceDialog.this, "Gagal menyimpan perangkat", e);
                    return;
                }
                if (problem != null) {
                    DialogUtils.showWarning(AddDeviceDialog.this, problem, "Simpan Gagal");
                    return;
                }
                deviceAdded = true;
                DialogUtils.showSuccess(AddDeviceDialog.this,
                        editedDevice == null ? "Perangkat berhasil ditambahkan." : "Perangkat berhasil diperbarui.",
                        "Sukses");
                dispose();
            }
        };
        worker.execute();
    }

    /**
     * Runs off the event thread.
     *
     * @return null when stored, else the reason for the user
     */
    private static String insert(MachineInfo device, String creator) throws Exception {
        // Checks run in order: serial, then address, then the device itself, so a duplicate is
        // reported without contacting the device.
        if (deviceDao.existsBySerialNumber(device.getSerialNumber())) {
            return "Nomor seri " + device.getSerialNumber() + " sudah terdaftar.";
        }
        // The second argument is null here; update passes the device's own serial instead.
        if (deviceDao.existsByIpAddress(device.getIpAddress(), null)) {
            return "Alamat IP " + device.getIpAddress() + " sudah digunakan perangkat lain.";
        }
        boolean inserted;
        try {
            inserted = deviceService.addDevice(device, creator);
        } catch (IllegalArgumentException e) {
            // Thrown for an unreachable device (the serial was checked above).
            logger.warn("Device not added: {}", e.getMessage());
            return unreachable(device);
        }
        if (!inserted) {
            return "Perangkat tidak tersimpan ke database.";
        }
        // The audit entry and log line are written only after a stored row, so refused attempts
        // leave no audit entry.
        audit("DEVICE_ADD", device);
        logger.info("Device added: {} ({})", device.getName(), device.getSerialNumber());
        return null;
    }

    private static String update(MachineInfo device, String updatedBy) throws Exception {
        // Unlike insert's null, the device's own serial is passed; a true result is reported as
        // the address being taken by another device.
        if (deviceDao.existsByIpAddress(device.getIpAddress(), device.getSerialNumber())) {
            return "Alamat IP " + device.getIpAddress() + " sudah digunakan perangkat lain.";
        }
        // False is read as no row with this serial, since the serial cannot be changed while
        // editing.
        if (!deviceService.updateDevice(device, updatedBy)) {
            return "Perangkat dengan nomor seri " + device.getSerialNumber() + " tidak ditemukan.";
        }
        audit("DEVICE_EDIT", device);
        logger.info("Device updated: {} ({})", device.getName(), device.getSerialNumber());
        return null;
    }

    private static void audit(String activity, MachineInfo device) {
        // Serial, name, address and port go into the audit entry; the type is not recorded.
        AuditLogger.logButtonClick(activity, AuditLogger.buildProperties(
                "device_serial", device.getSerialNumber(),
                "device_name", device.getName(),
                "ip", device.getIpAddress(),
                "port", device.getPort()));
    }

    /**
     * Built from the entered address and port, so the user sees exactly where the device was
     * expected to answer.
     */
    private static String unreachable(MachineInfo device) {
        return "Perangkat tidak dapat dihubungi di " + device.getIpAddress() + ":" + device.getPort()
                + ".\nPastikan perangkat menyala dan terhubung ke jaringan.";
    }

    /**
     * Called with true before the worker starts and with false at the top of done(); the wait
     * cursor shows in between.
     */
    private void setSaving(boolean saving) {
        this.saving = saving;
        saveButton.setEnabled(!saving);
        cancelButton.setEnabled(!saving);
        setCursor(saving ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : Cursor.getDefaultCursor());
    }

    /**
     * True after the device was inserted or updated.
     */
    public boolean isDeviceAdded() {
        return deviceAdded;
    }
}
