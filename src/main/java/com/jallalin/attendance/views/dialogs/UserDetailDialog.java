/*
 * Shows one device user's record in a modal dialog where only the NIK and name can be edited and
 * every other value is a read-only label built from the UserInfo. The constructor builds the form,
 * calls pack and then centers the dialog, in that order, because centering needs the packed size.
 * Simpan runs saveAction, which either closes with no result or fills newNik, newName and saved
 * before closing. Because the dialog blocks until it is disposed, the caller reads isSaved and the
 * getters after the modal call returns.
 */
package com.jallalin.attendance.views.dialogs;

import com.jallalin.attendance.models.UserInfo;
import com.jallalin.attendance.views.utils.DialogUtils;

import java.awt.Window;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * Modal dialog showing one employee read from a device, with the NIK and name editable. It only
 * collects the new values; the caller writes them to the device.
 */
public class UserDetailDialog extends JDialog {

    private final UserInfo user;
    /**
     * Stays false after Batal, the close box or a Simpan with nothing changed, so newNik and
     * newName are only set when this is true.
     */
    private boolean saved = false;
    private String newNik;
    private String newName;

    private JTextField nikField;
    private JTextField nameField;
    private JButton saveButton;
    private JButton cancelButton;

    public UserDetailDialog(Window owner, UserInfo user) {
        super(owner, "Detail Karyawan", ModalityType.APPLICATION_MODAL);
        this.user = user;
        initComponents();
        pack();
        DialogUtils.centerWindow(this);
    }

    private void initComponents() {
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);

        // A null pin or name shows as an empty field, and saveAction maps null to empty in the
        // same way when it looks for changes.
        nikField = new JTextField(Objects.toString(user.getPin(), ""), 20);
        nameField = new JTextField(Objects.toString(user.getName(), ""), 20);

        JPanel formPanel = DialogUtils.formPanel();
        DialogUtils.addFormRow(formPanel, 0, "NIK:", nikField);
        DialogUtils.addFormRow(formPanel, 1, "Nama:", nameField);
        DialogUtils.addFormRow(formPanel, 2, "UID Perangkat:",
                new JLabel(user.getUid() > 0 ? String.valueOf(user.getUid()) : "-"));
        DialogUtils.addFormRow(formPanel, 3, "No. Kartu:", new JLabel(blankToDash(user.getRfid())));
        DialogUtils.addFormRow(formPanel, 4, "Hak Akses:", new JLabel(privilegeText(user.getPrivilege())));
        DialogUtils.addFormRow(formPanel, 5, "Status:", new JLabel(user.isEnabled() ? "Aktif" : "Nonaktif"));

        DialogUtils.addFormHint(formPanel, 6, "Sidik jari dan wajah tetap dipertahankan saat NIK diubah.", true);

        saveButton = DialogUtils.dialogButton("Simpan", evt -> saveAction());
        cancelButton = DialogUtils.dialogButton("Batal", evt -> dispose());
        // Simpan is also passed as the default button, so pressing Enter in a field runs
        // saveAction.
        DialogUtils.layoutDialog(this, formPanel, saveButton, cancelButton, saveButton);
    }

    /**
     * Accepts a non-blank NIK. Saving without any change just closes, so nothing is sent to the
     * device.
     */
    private void saveAction() {
        // Both values are trimmed, so leading or trailing spaces alone never count as a change.
        String nik = nikField.getText().trim();
        String name = nameField.getText().trim();
        if (nik.isEmpty()) {
            DialogUtils.showWarning(this, "NIK wajib diisi.", "Validasi");
            nikField.requestFocusInWindow();
            return;
        }
        String oldNik = Objects.toString(user.getPin(), "").trim();
        String oldName = Objects.toString(user.getName(), "").trim();
        // For example, a stored pin of " 123" and a field holding "123" both trim to "123", so the
        // dialog closes with saved left false.
        if (nik.equals(oldNik) && name.equals(oldName)) {
            dispose();
            return;
        }
        // An unchanged NIK is reported as the original pin.
        newNik = nik.equals(oldNik) ? user.getPin() : nik;
        newName = name;
        saved = true;
        dispose();
    }

    /** Device privilege codes: 0 user, 2 enroller, 6 manager, 14 admin. */
    private static String privilegeText(String privilege) {
        if (privilege == null || privilege.trim().isEmpty()) {
            return "-";
        }
        switch (privilege.trim()) {
            case "0": return "User";
            case "2": return "Pendaftar";
            case "6": return "Manajer";
            case "14": return "Admin";
            // Unlisted codes are shown trimmed as they are, so "3" stays "3".
            default: return privilege.trim();
        }
    }

    /** True after Simpan with a changed NIK or name. */
    public boolean isSaved() {
        return saved;
    }

    public String getNewNik() {
        return newNik;
    }

    public String getNewName() {
        return newName;
    }

    private static String blankToDash(String value) {
        // A card number of "0" counts as no card, so it shows a dash just as null or blank does.
        return value == null || value.trim().isEmpty() || "0".equals(value.trim()) ? "-" : value.trim();
    }
}
