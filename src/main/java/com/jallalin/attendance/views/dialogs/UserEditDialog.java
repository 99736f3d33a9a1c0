package com.jallalin.attendance.views.dialogs;

import com.jallalin.attendance.models.User;
import com.jallalin.attendance.models.UserPrivilege;
import com.jallalin.attendance.utils.security.PasswordHasher;
import com.jallalin.attendance.views.utils.DialogUtils;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Modal dialog to add an application user or edit one. It only builds the result; the caller
 * stores it. getEditedUser() returns a new User after Simpan and null after Batal or the close
 * box. When editing, the NIK is fixed and a blank password keeps the old hash.
 */
public class UserEditDialog extends JDialog {

    private static final Logger logger = LoggerFactory.getLogger(UserEditDialog.class);

    /** The user being edited, or null when adding. */
    private final User originalUser;
    private User editedUser;

    private JTextField usernameField;
    private JTextField fullNameField;
    private JPasswordField passwordField;
    private JPasswordField confirmPasswordField;
    private JCheckBox activeCheckBox;

    private JCheckBox addMachineCheckBox;
    private JCheckBox updateMachineCheckBox;
    private JCheckBox deleteMachineCheckBox;
    private JCheckBox uploadUserCheckBox;
    private JCheckBox downloadUserCheckBox;
    private JCheckBox downloadLogCheckBox;
    private JCheckBox autoDLLogCheckBox;
    private JCheckBox settingMachineCheckBox;
    private JCheckBox settingAdministratorCheckBox;
    private JCheckBox userManagementCheckBox;
    private JCheckBox searchUserCheckBox;
    private JCheckBox logConverterCheckBox;

    private JButton saveButton;
    private JButton cancelButton;

    /** Add a new user. */
    public UserEditDialog(Window owner) {
        this(owner, null);
    }

    /** Edit the given user; null means add. */
    public UserEditDialog(Window owner, User user) {
        super(owner, user == null ? "Tambah Karyawan" : "Edit Karyawan", ModalityType.APPLICATION_MODAL);
        this.originalUser = user;
        initComponents();
        fillFields();
        pack();
        DialogUtils.centerWindow(this);
    }

    private void initComponents() {
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // The close box counts as Batal.
                editedUser = null;
            }
        });

        usernameField = new JTextField(20);
        fullNameField = new JTextField(20);
        passwordField = new JPasswordField(20);
        confirmPasswordField = new JPasswordField(20);
        activeCheckBox = new JCheckBox("Aktif");

        JPanel formPanel = new JPanel(new GridBagLayout());
        DialogUtils.addFormRow(formPanel, 0, "NIK:", usernameField);
        DialogUtils.addFormRow(formPanel, 1, "Nama Lengkap:", fullNameField);
        DialogUtils.addFormRow(formPanel, 2, "Password:", passwordField);
        DialogUtils.addFormRow(formPanel, 3, "Konfirmasi Password:", confirmPasswordField);
        DialogUtils.addFormRow(formPanel, 4, "Status:", activeCheckBox);
        if (originalUser != null) {
            DialogUtils.addFormHint(formPanel, 5, "Kosongkan password jika tidak ingin mengubahnya.", false);
        }

        addMachineCheckBox = new JCheckBox("Tambah Perangkat");
        updateMachineCheckBox = new JCheckBox("Perbarui Perangkat");
        deleteMachineCheckBox = new JCheckBox("Hapus Perangkat");
        uploadUserCheckBox = new JCheckBox("Unggah Karyawan");
        downloadUserCheckBox = new JCheckBox("Unduh Karyawan");
        downloadLogCheckBox = new JCheckBox("Unduh Log");
        autoDLLogCheckBox = new JCheckBox("Auto Download Log");
        settingMachineCheckBox = new JCheckBox("Pengaturan Perangkat");
        settingAdministratorCheckBox = new JCheckBox("Pengaturan Administrator");
        userManagementCheckBox = new JCheckBox("Kelola User");
        searchUserCheckBox = new JCheckBox("Cari Karyawan");
        logConverterCheckBox = new JCheckBox("Log Converter");

        JPanel privilegePanel = new JPanel(new GridLayout(0, 2, 10, 2));
        privilegePanel.setBorder(BorderFactory.createTitledBorder("Hak Akses"));
        privilegePanel.add(addMachineCheckBox);
        privilegePanel.add(updateMachineCheckBox);
        privilegePanel.add(deleteMachineCheckBox);
        privilegePanel.add(uploadUserCheckBox);
        privilegePanel.add(downloadUserCheckBox);
        privilegePanel.add(downloadLogCheckBox);
        privilegePanel.add(autoDLLogCheckBox);
        privilegePanel.add(settingMachineCheckBox);
        privilegePanel.add(settingAdministratorCheckBox);
        privilegePanel.add(userManagementCheckBox);
        privilegePanel.add(searchUserCheckBox);
        privilegePanel.add(logConverterCheckBox);

        JPanel centerPanel = new JPanel(new BorderLayout(10, 10));
        centerPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 5, 15));
        centerPanel.add(formPanel, BorderLayout.NORTH);
        centerPanel.add(privilegePanel, BorderLayout.CENTER);

        saveButton = DialogUtils.dialogButton("Simpan", evt -> saveAction());
        cancelButton = DialogUtils.dialogButton("Batal", evt -> {
            editedUser = null;
            dispose();
        });
        DialogUtils.layoutDialog(this, centerPanel, saveButton, cancelButton, saveButton);
    }

    private void fillFields() {
        if (originalUser == null) {
            activeCheckBox.setSelected(true);
            return;
        }
        usernameField.setText(originalUser.getNik());
        // The controller finds the stored entry by NIK, so the NIK stays as it is.
        usernameField.setEditable(false);
        fullNameField.setText(originalUser.getFullName());
        activeCheckBox.setSelected(originalUser.isActive());

        UserPrivilege p = originalUser.getPrivileges() != null ? originalUser.getPrivileges() : new UserPrivilege();
        addMachineCheckBox.setSelected(p.isAddMachine());
        updateMachineCheckBox.setSelected(p.isUpdateMachine());
        deleteMachineCheckBox.setSelected(p.isDeleteMachine());
        uploadUserCheckBox.setSelected(p.isUploadUser());
        downloadUserCheckBox.setSelected(p.isDownloadUser());
        downloadLogCheckBox.setSelected(p.isDownloadLog());
        autoDLLogCheckBox.setSelected(p.isAutoDLLog());
        settingMachineCheckBox.setSelected(p.isSettingMachine());
        settingAdministratorCheckBox.setSelected(p.isSettingAdministrator());
        userManagementCheckBox.setSelected(p.isUserManagement());
        searchUserCheckBox.setSelected(p.isSearchUser());
        logConverterCheckBox.setSelected(p.isLogConverter());
    }

    private UserPrivilege readPrivileges() {
        UserPrivilege p = new UserPrivilege();
        p.setAddMachine(addMachineCheckBox.isSelected());
        p.setUpdateMachine(updateMachineCheckBox.isSelected());
        p.setDeleteMachine(deleteMachineCheckBox.isSelected());
        p.setUploadUser(uploadUserCheckBox.isSelected());
        p.setDownloadUser(downloadUserCheckBox.isSelected());
        p.setDownloadLog(downloadLogCheckBox.isSelected());
        p.setAutoDLLog(autoDLLogCheckBox.isSelected());
        p.setSettingMachine(settingMachineCheckBox.isSelected());
        p.setSettingAdministrator(settingAdministratorCheckBox.isSelected());
        p.setUserManagement(userManagementCheckBox.isSelected());
        p.setSearchUser(searchUserCheckBox.isSelected());
        p.setLogConverter(logConverterCheckBox.isSelected());
        return p;
    }

    /**
     * Checks the input, builds the new User and closes. Invalid input shows a warning and keeps
     * the dialog open; valid input shows no message.
     */
    private void saveAction() {
        String nik = usernameField.getText().trim();
        String fullName = fullNameField.getText().trim();
        char[] password = passwordField.getPassword();
        char[] confirm = confirmPasswordField.getPassword();
        try {
            if (nik.isEmpty() || fullName.isEmpty()) {
                DialogUtils.showWarning(this, "NIK dan nama lengkap wajib diisi.", "Validasi");
                return;
            }
            // The login screen accepts digits only.
            if (!nik.matches("\\d+")) {
                DialogUtils.showWarning(this, "NIK hanya boleh berisi angka.", "Validasi");
                return;
            }
            boolean newPassword = password.length > 0;
            if (originalUser == null && !newPassword) {
                DialogUtils.showWarning(this, "Password wajib diisi untuk Karyawan baru.", "Validasi");
                return;
            }
            if (!Arrays.equals(password, confirm)) {
                DialogUtils.showWarning(this, "Password dan konfirmasi password tidak sama.", "Validasi");
                return;
            }
            User user = new User();
            user.setNik(nik);
            user.setFullName(fullName);
            user.setActive(activeCheckBox.isSelected());
            user.setPrivileges(readPrivileges());
            user.setPasswordHash(newPassword
                    ? PasswordHasher.hashPassword(new String(password))
                    : originalUser.getPasswordHash());
            editedUser = user;
            logger.debug("User dialog saved for NIK {}", nik);
            dispose();
        } finally {
            Arrays.fill(password, '\0');
            Arrays.fill(confirm, '\0');
        }
    }

    /**
     * The user built by Simpan, a new object each time; null after Batal or the close box.
     */
    public User getEditedUser() {
        return editedUser;
    }
}
