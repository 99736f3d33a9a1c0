/*
 * Adds, edits and deletes application user accounts stored through UserConfig, using a load,
 * modify, save cycle over the whole list each time. Edit and delete read the NIK from column 0 of
 * the selected table row and reload the list from storage before changing it. Each change is saved
 * with saveUsers(users, null), recorded as an audit event, and then redrawn by calling
 * frame.loadUsers. Edits log a field-by-field change summary built by describeChanges and
 * appendChange. Delete refuses to remove the only active account that has the user-management
 * privilege.
 */
package com.jallalin.attendance.controllers;

import com.jallalin.attendance.models.User;
import com.jallalin.attendance.models.UserPrivilege;
import com.jallalin.attendance.services.audit.AuditLogger;
import com.jallalin.attendance.utils.config.UserConfig;
import com.jallalin.attendance.views.UserManagementFrame;
import com.jallalin.attendance.views.dialogs.UserEditDialog;
import com.jallalin.attendance.views.utils.DialogUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for UserManagementFrame.
 * Handles user CRUD operations (add, edit, delete).
 *
 */
public class UserManagementController {
    private static final Logger logger = LoggerFactory.getLogger(UserManagementController.class);
    private UserManagementFrame frame;

    public UserManagementController(UserManagementFrame frame) {
        this.frame = frame;
    }

    /**
     * Add new user - opens dialog.
     */
    public void addUser() {
        logger.info("Opening Add User dialog");
        
        UserEditDialog dialog = new UserEditDialog(frame);
        dialog.setVisible(true);
        
        // A null result from the dialog is treated as cancelled, and nothing is saved.
        User editedUser = dialog.getEditedUser();
        logger.debug("Add User dialog closed, editedUser: {}", editedUser != null ? editedUser.getNik() : "null");
        
        if (editedUser != null) {
            logger.info("Adding user: {}", editedUser.getNik());
            
            // Add to users list
            List<User> users = UserConfig.loadUsers();
            logger.debug("Current user count before add: {}", users.size());
            users.add(editedUser);
            logger.debug("User count after add: {}", users.size());
            UserConfig.saveUsers(users, null);
            
            // Log audit event
            AuditLogger.logButtonClick("USER_ADD", AuditLogger.buildProperties(
                "new_user_nik", editedUser.getNik(),
                "new_user_fullname", editedUser.getFullName()
            ));
            
            // Refresh the table
            frame.loadUsers();
            
            DialogUtils.showSuccess(frame, "Karyawan berhasil ditambahkan.", "Sukses");
            logger.info("User added: {}", editedUser.getNik());
        } else {
            logger.warn("Add user cancelled - editedUser is null");
        }
    }

    /**
     * Edit selected user - opens dialog with user data.
     */
    public void editUser() {
        // getSelectedRow returns -1 when no row is selected, which is caught here.
        int selectedRow = frame.getUserTable().getSelectedRow();
        if (selectedRow < 0) {
            DialogUtils.showWarning(frame, "Pilih Karyawan untuk diedit.", "Validasi");
            return;
        }
        
        // Column 0 of the table model holds the NIK, which is the key used to find the stored
        // user.
        String nik = (String) frame.getTableModel().getValueAt(selectedRow, 0);
        
        // Find user by NIK
        List<User> users = UserConfig.loadUsers();
        // Searches a freshly loaded list, so any change made elsewhere since the table was drawn
        // is taken into account.
        User user = users.stream()
            .filter(u -> u.getNik().equals(nik))
            .findFirst()
            .orElse(null);
        
        if (user == null) {
            DialogUtils.showError(frame, "Karyawan tidak ditemukan.", "Error");
            return;
        }
        
        logger.info("Opening Edit User dialog for: {}", user.getNik());
        
        // This dialog constructor receives the existing user to edit.
        UserEditDialog dialog = new UserEditDialog(frame, user);
        dialog.setVisible(true);
        
        User editedUser = dialog.getEditedUser();
        if (editedUser != null) {
            // Update users list
            int index = -1;
            // The search uses the original NIK. If the dialog changes the NIK, the old entry is
            // replaced instead of a second entry being added.
            for (int i = 0; i < users.size(); i++) {
                if (users.get(i).getNik().equals(user.getNik())) {
                    index = i;
                    break;
                }
            }
            
            // Saving, auditing and refreshing happen only when the original entry is found in the
            // list loaded above.
            if (index >= 0) {
                users.set(index, editedUser);
                UserConfig.saveUsers(users, null);
                
                // Log audit event for update
                AuditLogger.logButtonClick("USER_EDIT", AuditLogger.buildProperties(
                    "user_nik", editedUser.getNik(),
                    "user_fullname", editedUser.getFullName(),
                    "active", editedUser.isActive(),
                    "changes", describeChanges(user, editedUser)
                ));
                
                // Refresh the table
                frame.loadUsers();
                
                DialogUtils.showSuccess(frame, "Karyawan berhasil diperbarui.", "Sukses");
                logger.info("User updated: {}", editedUser.getNik());
            }
        }
    }

    /**
     * Delete selected user - with confirmation.
     */
    public void deleteUser() {
        int selectedRow = frame.getUserTable().getSelectedRow();
        if (selectedRow < 0) {
            DialogUtils.showWarning(frame, "Pilih Karyawan untuk dihapus.", "Validasi");
            return;
        }
        
        String nik = (String) frame.getTableModel().getValueAt(selectedRow, 0);
        
        // Load users
        List<User> users = UserConfig.loadUsers();
        
        // Check if this is the last admin
        List<User> adminUsers = users.stream()
            .filter(u -> u.getPrivileges().isUserManagement() && u.isActive())
            .collect(Collectors.toList());
        
        if (adminUsers.size() == 1 && adminUsers.get(0).getNik().equals(nik)) {
            DialogUtils.showError(frame, 
                "Tidak dapat menghapus Karyawan administrator terakhir.",
                "Error");
            return;
        }
        
        // Confirm deletion
        String message = String.format("Apakah Anda yakin ingin menghapus Karyawan '%s'?", nik);
        // Declining the confirmation leaves the stored list unchanged.
        if (!DialogUtils.confirm(frame, message, "Konfirmasi Hapus")) {
            return;
        }
        
        logger.info("Deleting user: {}", nik);
        
        // Remove from list
        users.removeIf(u -> u.getNik().equals(nik));
        UserConfig.saveUsers(users, null);
        
        // Log audit event for delete
        AuditLogger.logButtonClick("USER_DELETE", AuditLogger.buildProperties(
            "deleted_nik", nik
        ));
        
        // Refresh the table
        frame.loadUsers();
        
        DialogUtils.showSuccess(frame, "Karyawan berhasil dihapus.", "Sukses");
        logger.info("User deleted: {}", nik);
    }
    
    /**
     * Describe what changed between old and new user state.
     * @param oldUser The original user before edit
     * @param newUser The edited user after changes
     * @return Semicolon-separated list of changes: "Field:oldValue->newValue"
     */
    private String describeChanges(User oldUser, User newUser) {
        // Builds entries such as "FullName:Ann->Anna; Active:true->false" and returns "none" when
        // nothing differs.
        StringBuilder sb = new StringBuilder();
        
        // Check fullName
        appendChange(sb, "FullName", oldUser.getFullName(), newUser.getFullName());
        
        // Check active status
        appendChange(sb, "Active", oldUser.isActive(), newUser.isActive());
        
        // Check privileges
        UserPrivilege oldP = oldUser.getPrivileges();
        UserPrivilege newP = newUser.getPrivileges();
        
        // Privilege flags are compared only when both users have a privilege object. Otherwise the
        // privilege entries are left out entirely.
        if (oldP != null && newP != null) {
            appendChange(sb, "AddMachine", oldP.isAddMachine(), newP.isAddMachine());
            appendChange(sb, "UpdateMachine", oldP.isUpdateMachine(), newP.isUpdateMachine());
            appendChange(sb, "DeleteMachine", oldP.isDeleteMachine(), newP.isDeleteMachine());
            appendChange(sb, "UploadUser", oldP.isUploadUser(), newP.isUploadUser());
            appendChange(sb, "DownloadUser", oldP.isDownloadUser(), newP.isDownloadUser());
            appendChange(sb, "DownloadLog", oldP.isDownloadLog(), newP.isDownloadLog());
            appendChange(sb, "AutoDLLog", oldP.isAutoDLLog(), newP.isAutoDLLog());
            appendChange(sb, "SettingMachine", oldP.isSettingMachine(), newP.isSettingMachine());
            appendChange(sb, "SettingAdministrator", oldP.isSettingAdministrator(), newP.isSettingAdministrator());
            appendChange(sb, "UserManagement", oldP.isUserManagement(), newP.isUserManagement());
            appendChange(sb, "SearchUser", oldP.isSearchUser(), newP.isSearchUser());
            appendChange(sb, "LogConverter", oldP.isLogConverter(), newP.isLogConverter());
        }
        
        // Check password change (not storing actual passwords, just indicate)
        boolean passwordChanged = oldUser.getPasswordHash() != null
                && !oldUser.getPasswordHash().equals(newUser.getPasswordHash());
        if (passwordChanged) {
            if (sb.length() > 0) sb.append("; ");
            sb.append("Password:changed");
        }
        
        return sb.length() == 0 ? "none" : sb.toString();
    }
    
    /**
     * Append a change to the builder if values differ.
     */
    private void appendChange(StringBuilder sb, String field, Object oldValue, Object newValue) {
        // The comparison handles null safely: null against null counts as no change. Boolean
        // arguments are autoboxed, so equals compares their values.
        if (oldValue == null ? newValue != null : !oldValue.equals(newValue)) {
            if (sb.length() > 0) sb.append("; ");
            sb.append(field).append(":").append(oldValue).append("->").append(newValue);
        }
    }
}
