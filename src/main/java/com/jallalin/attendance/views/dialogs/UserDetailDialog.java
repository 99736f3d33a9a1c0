package com.jallalin.attendance.views.dialogs;

import com.jallalin.attendance.models.UserInfo;
import com.jallalin.attendance.views.utils.DialogUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;

import javax.swing.BorderFactory;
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

        nikField = new JTextField(nullToEmpty(user.getPin()), 20);
        nameField = new JTextField(nullToEmpty(user.getName()), 20);

        JPanel formPanel = new JPanel(new GridBagLayout());
        formPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 5, 15));
        addRow(formPanel, 0, "NIK:", nikField);
        addRow(formPanel, 1, "Nama:", nameField);
        addRow(formPanel, 2, "UID Perangkat:", new JLabel(user.getUid() > 0 ? String.valueOf(user.getUid()) : "-"));
        addRow(formPanel, 3, "No. Kartu:", new JLabel(blankToDash(user.getRfid())));
        addRow(formPanel, 4, "Hak Akses:", new JLabel(privilegeText(user.getPrivilege())));
        addRow(formPanel, 5, "Status:", new JLabel(user.isEnabled() ? "Aktif" : "Nonaktif"));

        JLabel hint = new JLabel("Sidik jari dan wajah tetap dipertahankan saat NIK diubah.");
        hint.setForeground(java.awt.Color.GRAY);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 6;
        gbc.gridwidth = 2;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(10, 5, 5, 5);
        formPanel.add(hint, gbc);

        saveButton = new JButton("Simpan");
        saveButton.setPreferredSize(new Dimension(100, 30));
        saveButton.addActionListener(evt -> saveAction());
        cancelButton = new JButton("Batal");
        cancelButton.setPreferredSize(new Dimension(100, 30));
        cancelButton.addActionListener(evt -> dispose());

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
        buttonPanel.add(cancelButton);
        buttonPanel.add(saveButton);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(formPanel, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(saveButton);
    }

    private static void addRow(JPanel panel, int row, String label, Component field) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(5, 5, 5, 5);
        panel.add(new JLabel(label), gbc);

        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = row;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.insets = new Insets(5, 5, 5, 5);
        panel.add(field, gbc);
    }

    /**
     * Accepts a non-blank NIK. Saving without any change just closes, so nothing is sent to the
     * device.
     */
    private void saveAction() {
        String nik = nikField.getText().trim();
        String name = nameField.getText().trim();
        if (nik.isEmpty()) {
            DialogUtils.showWarning(this, "NIK wajib diisi.", "Validasi");
            nikField.requestFocusInWindow();
            return;
        }
        String oldNik = nullToEmpty(user.getPin()).trim();
        String oldName = nullToEmpty(user.getName()).trim();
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

    private static String nullToEmpty(String value) {
        return value != null ? value : "";
    }

    private static String blankToDash(String value) {
        return value == null || value.trim().isEmpty() || "0".equals(value.trim()) ? "-" : value.trim();
    }
}
