/*
 * Shows the application's login users in a nine-column table, with buttons to add, edit and delete
 * users and to close the window. Construction first builds the Swing tree, then loads users from
 * UserConfig into the nested table model. Add, edit and delete are passed to a controller created
 * with this frame, and public getters expose the table, its model and the status bar to outside
 * code. Edit and Delete are enabled only while a row is selected; this is checked again on every
 * final selection change and after each successful load. loadUsers is public, so it can be run
 * again to refresh the table; load failures are reported both in the status bar and in an error
 * dialog.
 */
package com.jallalin.attendance.views;

import attendance.views.BaseFrame;

import com.jallalin.attendance.controllers.UserManagementController;
import com.jallalin.attendance.models.User;
import com.jallalin.attendance.utils.config.UserConfig;
import com.jallalin.attendance.views.components.StatusBar;
import com.jallalin.attendance.views.utils.DialogUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

public class UserManagementFrame extends BaseFrame {
    /**
     * Field initializers run after the BaseFrame constructor but before initComponents, so this
     * controller receives the frame while all its components are still null.
     */
    private UserManagementController controller = new UserManagementController(this);
    /**
     * Read only by cancelOperation, which cancels it if it is set and still running; while it is
     * null, cancelling does nothing.
     */
    private SwingWorker<?, ?> currentWorker;

    private JPanel mainContainer;
    private JPanel topPanel;
    private JPanel infoPanel;
    private JLabel titleLabel;
    private JLabel subtitleLabel;
    private JScrollPane tableScrollPane;
    private JTable userTable;
    private JPanel bottomPanel;
    private JLabel countLabel;
    private JPanel actionPanel;
    private JButton addButton;
    private JButton editButton;
    private JButton deleteButton;
    private JButton closeButton;
    private StatusBar statusBar;

    private UserTableModel tableModel;

    /**
     * initComponents must run first, because initCustomComponents writes to statusBar and fills
     * tableModel, and both are created there.
     */
    public UserManagementFrame(DeviceFrame parent) {
        super(parent, "Manajemen Karyawan");
        initComponents();
        initCustomComponents();
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {
        // Every component is created before any layout code runs, so the steps below can refer to
        // each other in any order.
        mainContainer = new JPanel();
        topPanel = new JPanel();
        infoPanel = new JPanel();
        titleLabel = new JLabel();
        subtitleLabel = new JLabel();
        tableScrollPane = new JScrollPane();
        userTable = new JTable();
        bottomPanel = new JPanel();
        countLabel = new JLabel();
        actionPanel = new JPanel();
        addButton = new JButton();
        editButton = new JButton();
        deleteButton = new JButton();
        closeButton = new JButton();
        statusBar = new StatusBar();

        // Frame settings
        setMinimumSize(new Dimension(900, 500));
        // The window opens at 1000x600 and cannot be resized below 900x500.
        setSize(new Dimension(1000, 600));
        setLayout(new BorderLayout());

        // Main container
        mainContainer.setOpaque(true);
        mainContainer.setLayout(new BorderLayout(5, 5));

        // Top panel with title
        topPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(192, 192, 192)),
                BorderFactory.createEmptyBorder(10, 10, 10, 10)
        ));
        topPanel.setLayout(new BorderLayout(10, 10));

        infoPanel.setLayout(new GridLayout(2, 1, 5, 2));

        titleLabel.setFont(new Font("Dialog", Font.BOLD, 16));
        titleLabel.setText("Karyawan Sistem");
        infoPanel.add(titleLabel);

        subtitleLabel.setText("Kelola Karyawan login aplikasi dan hak akses mereka");
        infoPanel.add(subtitleLabel);

        topPanel.add(infoPanel, BorderLayout.CENTER);
        mainContainer.add(topPanel, BorderLayout.NORTH);

        // Table
        tableModel = new UserTableModel();
        // The model must be set before the column widths below. A JTable without it has no
        // columns, and getColumn(0) would throw; with it, the column model holds the model's nine
        // columns.
        userTable.setModel(tableModel);
        userTable.setRowHeight(25);
        userTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        userTable.getTableHeader().setReorderingAllowed(false);

        // Set column widths
        userTable.getColumnModel().getColumn(0).setPreferredWidth(150);
        // The indexes follow the model's column order: NIK 150, Nama 200, the six flag columns 80
        // each, and Kelola User 90.
        userTable.getColumnModel().getColumn(1).setPreferredWidth(200);
        userTable.getColumnModel().getColumn(2).setPreferredWidth(80);
        userTable.getColumnModel().getColumn(3).setPreferredWidth(80);
        userTable.getColumnModel().getColumn(4).setPreferredWidth(80);
        userTable.getColumnModel().getColumn(5).setPreferredWidth(80);
        userTable.getColumnModel().getColumn(6).setPreferredWidth(80);
        userTable.getColumnModel().getColumn(7).setPreferredWidth(80);
        userTable.getColumnModel().getColumn(8).setPreferredWidth(90);

        // Center align the status and privilege columns
        DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
        centerRenderer.setHorizontalAlignment(SwingConstants.CENTER);
        // Starting at index 2 keeps NIK and Nama left-aligned. Columns 2 through 8 (Aktif to
        // Kelola User), which hold the ✔/✖ marks, share this one centered renderer.
        for (int i = 2; i < userTable.getColumnCount(); i++) {
            userTable.getColumnModel().getColumn(i).setCellRenderer(centerRenderer);
        }

        userTable.getSelectionModel().addListSelectionListener(this::userTableValueChanged);

        tableScrollPane.setViewportView(userTable);
        mainContainer.add(tableScrollPane, BorderLayout.CENTER);

        // Bottom panel with count and buttons
        bottomPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        bottomPanel.setLayout(new BorderLayout(10, 10));

        countLabel.setFont(new Font("Dialog", Font.BOLD, 12));
        countLabel.setText("Total: 0 Karyawan");
        bottomPanel.add(countLabel, BorderLayout.WEST);

        actionPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 0));

        addButton.setText("Tambah");
        addButton.setPreferredSize(new Dimension(100, 30));
        addButton.addActionListener(this::addButtonActionPerformed);
        actionPanel.add(addButton);

        editButton.setText("Edit");
        editButton.setPreferredSize(new Dimension(100, 30));
        editButton.addActionListener(this::editButtonActionPerformed);
        actionPanel.add(editButton);

        deleteButton.setText("Hapus");
        deleteButton.setPreferredSize(new Dimension(100, 30));
        deleteButton.addActionListener(this::deleteButtonActionPerformed);
        actionPanel.add(deleteButton);

        closeButton.setText("Tutup");
        closeButton.setPreferredSize(new Dimension(100, 30));
        closeButton.addActionListener(this::closeButtonActionPerformed);
        actionPanel.add(closeButton);

        bottomPanel.add(actionPanel, BorderLayout.EAST);
        mainContainer.add(bottomPanel, BorderLayout.SOUTH);

        add(mainContainer, BorderLayout.CENTER);

        // Status bar
        add(statusBar, BorderLayout.SOUTH);

        DialogUtils.centerWindow(this);
    }

    private void initCustomComponents() {
        // Both messages are posted through invokeLater, so "Siap" is shown first and is then
        // replaced by loadUsers' success or error text.
        statusBar.showInfo("Siap");
        loadUsers();
    }
    private void formWindowOpened(WindowEvent evt) {
        loadUsers();
    }

    private void addButtonActionPerformed(ActionEvent evt) {
        controller.addUser();
    }

    private void editButtonActionPerformed(ActionEvent evt) {
        controller.editUser();
    }

    private void deleteButtonActionPerformed(ActionEvent evt) {
        controller.deleteUser();
    }

    private void closeButtonActionPerformed(ActionEvent evt) {
        dispose();
    }

    private void userTableValueChanged(ListSelectionEvent evt) {
        // Events fired while the selection is still changing are skipped, so the buttons are
        // updated once per final selection.
        if (!evt.getValueIsAdjusting()) {
            updateButtonStates();
        }
    }

    private void updateButtonStates() {
        // getSelectedRow returns -1 when nothing is selected. Single-selection mode means at most
        // one row can be selected.
        boolean hasSelection = userTable.getSelectedRow() >= 0;
        editButton.setEnabled(hasSelection);
        deleteButton.setEnabled(hasSelection);
    }

    /**
     * Loads the list, hands it to the model, then updates the count, the buttons and the status
     * bar. The full-data event makes JTable clear its selection, so updateButtonStates then
     * disables Edit and Delete. For example, 3 users give "Total: 3 Karyawan" and "Berhasil memuat
     * 3 Karyawan". On any exception the table keeps its previous rows, and the error appears in
     * the status bar and in a dialog.
     */
    public void loadUsers() {
        try {
            List<User> users = UserConfig.loadUsers();
            tableModel.setUsers(users);
            countLabel.setText("Total: " + users.size() + " Karyawan");
            updateButtonStates();
            statusBar.showSuccess("Berhasil memuat " + users.size() + " Karyawan");
        } catch (Exception ex) {
            statusBar.showError("Error memuat Karyawan");
            DialogUtils.showError(this, "Error memuat Karyawan: " + ex.getMessage(), "Error");
        }
    }
    public UserTableModel getTableModel() {
        return tableModel;
    }

    public JTable getUserTable() {
        return userTable;
    }

    public StatusBar getStatusBar() {
        return statusBar;
    }

    /**
     * Rows are User objects in list order. Column 0 shows the NIK, column 1 the full name, and
     * columns 2 to 8 show flags as ✔/✖ strings. Neither getColumnClass nor isCellEditable is
     * overridden, so every cell renders as text and cannot be edited.
     */
    public static class UserTableModel extends AbstractTableModel {
        private final static String YES = "✔";
        private final static String NO = "✖";
        private final String[] columnNames = {"NIK", "Nama", "Aktif", "Unggah", "Unduh",
                "Pengaturan", "Perbarui", "Auto DL", "Kelola User"};
        private List<User> users = new ArrayList<>();

        public void setUsers(List<User> users) {
            // The list is kept as given, not copied, and getUsers returns that same list. Later
            // changes the caller makes to it reach the table only when an event or repaint
            // follows.
            this.users = users;
            fireTableDataChanged();
        }

        public List<User> getUsers() {
            return users;
        }

        /**
         * Returns null for -1 or a stale index, so a caller can pass getSelectedRow() straight in
         * and test the result for null.
         */
        public User getUserAt(int row) {
            if (row >= 0 && row < users.size()) {
                return users.get(row);
            }
            return null;
        }

        @Override
        public int getRowCount() {
            return users.size();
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
        public Object getValueAt(int rowIndex, int columnIndex) {
            // An out-of-range row gives null rather than an exception.
            if (rowIndex >= 0 && rowIndex < users.size()) {
                User user = users.get(rowIndex);
                switch (columnIndex) {
                    case 0: return user.getNik();
                    // A null full name is shown as an empty cell. The NIK is returned as it is.
                    case 1: return user.getFullName() != null ? user.getFullName() : "";
                    case 2: return user.isActive() ? YES : NO;
                    // Columns 3 to 8 map the privilege flags in the same order as the column
                    // headers, from Unggah through Kelola User.
                    case 3: return user.getPrivileges().isUploadUser() ? YES : NO;
                    case 4: return user.getPrivileges().isDownloadUser() ? YES : NO;
                    case 5: return user.getPrivileges().isSettingMachine() ? YES : NO;
                    case 6: return user.getPrivileges().isUpdateMachine() ? YES : NO;
                    case 7: return user.getPrivileges().isAutoDLLog() ? YES : NO;
                    case 8: return user.getPrivileges().isUserManagement() ? YES : NO;
                    default: return null;
                }
            }
            return null;
        }
    }

    @Override
    protected void cancelOperation() {
        // cancel(true) interrupts the worker if it is running; a worker that has already finished
        // is left alone.
        if (currentWorker != null && !currentWorker.isDone()) {
            currentWorker.cancel(true);
        }
    }

    @Override
    protected void cleanupResources() {

    }
}
