/*
 * Builds an application User from a modal form, either for a new user or for an existing one, with
 * one privilege check box for each entry of the PRIVILEGE_FLAGS table. The constructor runs
 * initComponents, then fillFields, then pack and centering; fillFields needs the check boxes that
 * initComponents creates in table order. saveAction validates the input and builds a fresh User,
 * using readPrivileges and either a new hash or the original one. It stores that User in
 * editedUser and disposes the dialog. The caller reads getEditedUser once the modal call returns.
 */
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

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

    /** A privilege as a check box: its label, how it is read and how it is set. */
    private record PrivilegeFlag(String label, Predicate<UserPrivilege> getter,
                                 BiConsumer<UserPrivilege, Boolean> setter) {
    }

    /** The privileges in the order of their check boxes, two to a row. */
    private static final List<PrivilegeFlag> PRIVILEGE_FLAGS = List.of(
            new PrivilegeFlag("Tambah Perangkat", UserPrivilege::isAddMachine, UserPrivilege::setAddMachine),
            new PrivilegeFlag("Perbarui Perangkat", UserPrivilege::isUpdateMachine, UserPrivilege::setUpdateMachine),
            new PrivilegeFlag("Hapus Perangkat", UserPrivilege::isDeleteMachine, UserPrivilege::setDeleteMachine),
            new PrivilegeFlag("Unggah Karyawan", UserPrivilege::isUploadUser, UserPrivilege::setUploadUser),
            new PrivilegeFlag("Unduh Karyawan", UserPrivilege::isDownloadUser, UserPrivilege::setDownloadUser),
            new PrivilegeFlag("Unduh Log", UserPrivilege::isDownloadLog, UserPrivilege::setDownloadLog),
            new PrivilegeFlag("Auto Download Log", UserPrivilege::isAutoDLLog, UserPrivilege::setAutoDLLog),
            new PrivilegeFlag("Pengaturan Perangkat", UserPrivilege::isSettingMachine, UserPrivilege::setSettingMachine),
            new PrivilegeFlag("Pengaturan Administrator", UserPrivilege::isSettingAdministrator, UserPrivilege::setSettingAdministrator),
            new PrivilegeFlag("Kelola User", UserPrivilege::isUserManagement, UserPrivilege::setUserManagement),
            new PrivilegeFlag("Cari Karyawan", UserPrivilege::isSearchUser, UserPrivilege::setSearchUser),
            new PrivilegeFlag("Log Converter", UserPrivilege::isLogConverter, UserPrivilege::setLogConverter));

    /** The user being edited, or null when adding. */
    private final User originalUser;
    /**
     * Stays null until a valid Simpan; both Batal and the close box set it back to null.
     */
    private User editedUser;

    private JTextField usernameField;
    private JTextField fullNameField;
    private JPasswordField passwordField;
    private JPasswordField confirmPasswordField;
    private JCheckBox activeCheckBox;

    /** One check box per entry of PRIVILEGE_FLAGS, in the same order. */
    private final List<JCheckBox> privilegeCheckBoxes = new ArrayList<>();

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
        // The hint row appears only when editing, because adding a user requires a password.
        if (originalUser != null) {
            DialogUtils.addFormHint(formPanel, 5, "Kosongkan password jika tidak ingin mengubahnya.", false);
        }

        // Zero rows and two columns let the grid grow as boxes are added, so the twelve flags fill
        // six rows.
        JPanel privilegePanel = new JPanel(new GridLayout(0, 2, 10, 2));
        privilegePanel.setBorder(BorderFactory.createTitledBorder("Hak Akses"));
        for (PrivilegeFlag flag : PRIVILEGE_FLAGS) {
            JCheckBox checkBox = new JCheckBox(flag.label());
            privilegeCheckBoxes.add(checkBox);
            privilegePanel.add(checkBox);
        }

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
            // A new user starts active, with empty text fields and no privilege box checked.
            activeCheckBox.setSelected(true);
            return;
        }
        usernameField.setText(originalUser.getNik());
        // The controller finds the stored entry by NIK, so the NIK stays as it is.
        usernameField.setEditable(false);
        fullNameField.setText(originalUser.getFullName());
        activeCheckBox.setSelected(originalUser.isActive());

        // A null privilege set is read from a fresh UserPrivilege, so the boxes show that object's
        // defaults.
        UserPrivilege privileges = originalUser.getPrivileges() != null ? originalUser.getPrivileges() : new UserPrivilege();
        for (int i = 0; i < PRIVILEGE_FLAGS.size(); i++) {
            // Index i pairs the i-th flag with the i-th box, which holds because initComponents
            // added the boxes in table order.
            privilegeCheckBoxes.get(i).setSelected(PRIVILEGE_FLAGS.get(i).getter().test(privileges));
        }
    }

    private UserPrivilege readPrivileges() {
        // Starts from a new UserPrivilege and sets every flag from its box, so no privilege of the
        // original user carries over unless its box is checked.
        UserPrivilege privileges = new UserPrivilege();
        for (int i = 0; i < PRIVILEGE_FLAGS.size(); i++) {
            PRIVILEGE_FLAGS.get(i).setter().accept(privileges, privilegeCheckBoxes.get(i).isSelected());
        }
        return privileges;
    }

    /**
     * Checks the input, builds the new User and closes. Invalid input shows a warning and keeps
     * the dialog open; valid input shows no message.
     */
    private void saveAction() {
        String nik = usernameField.getText().trim();
        String fullName = fullNameField.getText().trim();
        // Passwords are read as char arrays, and the finally block overwrites them with zeros on
        // every path, including each early validation return.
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
            // An empty password means keep the old hash when editing; when adding, the next check
            // refuses it.
            boolean newPassword = password.length > 0;
            if (originalUser == null && !newPassword) {
                DialogUtils.showWarning(this, "Password wajib diisi untuk Karyawan baru.", "Validasi");
                return;
            }
            // This runs even when the password is blank, so an empty password with a non-empty
            // confirmation is refused, while both empty passes.
            if (!Arrays.equals(password, confirm)) {
                DialogUtils.showWarning(this, "Password dan konfirmasi password tidak sama.", "Validasi");
                return;
            }
            User user = new User();
            user.setNik(nik);
            user.setFullName(fullName);
            user.setActive(activeCheckBox.isSelected());
            user.setPrivileges(readPrivileges());
            // The else branch only runs when editing, because adding without a password has
            // already returned, so originalUser is not null there.
            user.setPasswordHash(newPassword
                    ? PasswordHasher.hashPassword(new String(password))
                    : originalUser.getPasswordHash());
            editedUser = user;
            // Only the NIK is logged; the password never reaches the log.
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
