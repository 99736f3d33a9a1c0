/*
 * Searches employees by ID or name in a Swing window and lists the matches in a table with a check
 * box on each row. A term typed in the text field is trimmed and written to the audit log.
 * Pressing Enter or the Cari button then passes it to the SearchUserController, which is built
 * with this frame. Results enter through the public setSearchResults, which is not called within
 * this class. It loads the nested UserTableModel and switches a CardLayout between the table and
 * an empty-state panel. The model keeps the full result list, a view filtered by user type, and a
 * parallel list of check flags that the select, deselect and download-face buttons act on.
 */
package com.jallalin.attendance.views;

import attendance.views.BaseFrame;

import com.jallalin.attendance.controllers.SearchUserController;
import com.jallalin.attendance.models.UserInfo;
import com.jallalin.attendance.services.audit.AuditLogger;
import com.jallalin.attendance.views.components.EmptyDataPanel;
import com.jallalin.attendance.views.components.StatusBar;

import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingWorker;
import javax.swing.table.AbstractTableModel;

/**
 * Frame for searching users by ID or name
 */
public class SearchUserFrame extends BaseFrame {
    
    /**
     * Built in the constructor with this frame; performSearch and the download-face button hand
     * their work to it.
     */
    private final SearchUserController controller;
    /**
     * Read only by cancelOperation, which cancels it when set and still running; it starts as
     * null.
     */
    private SwingWorker<?, ?> currentWorker;
    private javax.swing.JPanel topPanel;
    private javax.swing.JPanel infoPanel;
    private javax.swing.JLabel titleLabel;
    private javax.swing.JLabel subtitleLabel;
    private javax.swing.JPanel centerPanel;
    private javax.swing.JPanel searchPanel;
    private javax.swing.JLabel searchLabel;
    private javax.swing.JTextField searchField;
    private javax.swing.JButton searchButton;
    private javax.swing.JButton clearButton;
    private javax.swing.JPanel contentPanel;
    private javax.swing.JScrollPane tableScrollPane;
    private javax.swing.JTable userTable;
    private EmptyDataPanel emptyPanel;
    private javax.swing.JPanel bottomPanel;
    private javax.swing.JPanel leftPanel;
    private javax.swing.JLabel countLabel;
    private javax.swing.JPanel rightPanel;
    private javax.swing.JButton selectAllButton;
    private javax.swing.JButton deselectAllButton;
    private javax.swing.JButton downloadFaceButton;
    private javax.swing.JButton closeButton;
    private StatusBar statusBar;
    /**
     * Created in initComponents with this frame as parent and handed out by getTableModel; holds
     * both the row data and the check-box state.
     */
    private UserTableModel tableModel;
    
    public SearchUserFrame(DeviceFrame parent) {
        super(parent, "Cari Karyawan");
        // The controller is built before initComponents, so while its constructor runs every
        // component field is still null, and getStatusBar and getTableModel return null.
        this.controller = new SearchUserController(this);
        
        initComponents();
        // Must follow initComponents, because it switches contentPanel's card layout and writes to
        // statusBar, both of which are created there.
        initCustomComponents();
    }
    
    /**
     * Create and lay out the frame's components
     */
    private void initComponents() {
        topPanel = new javax.swing.JPanel();
        infoPanel = new javax.swing.JPanel();
        titleLabel = new javax.swing.JLabel();
        subtitleLabel = new javax.swing.JLabel();
        centerPanel = new javax.swing.JPanel();
        searchPanel = new javax.swing.JPanel();
        searchLabel = new javax.swing.JLabel();
        searchField = new javax.swing.JTextField();
        searchButton = new javax.swing.JButton();
        clearButton = new javax.swing.JButton();
        contentPanel = new javax.swing.JPanel();
        tableScrollPane = new javax.swing.JScrollPane();
        userTable = new javax.swing.JTable();
        emptyPanel = new EmptyDataPanel("Tidak Ada Hasil Pencarian", "Masukkan ID atau nama karyawan dan klik 'Cari'");
        bottomPanel = new javax.swing.JPanel();
        leftPanel = new javax.swing.JPanel();
        countLabel = new javax.swing.JLabel();
        rightPanel = new javax.swing.JPanel();
        selectAllButton = new javax.swing.JButton();
        deselectAllButton = new javax.swing.JButton();
        downloadFaceButton = new javax.swing.JButton();
        closeButton = new javax.swing.JButton();
        statusBar = new StatusBar();

        setMinimumSize(new java.awt.Dimension(750, 500));
        setSize(new java.awt.Dimension(900, 600));
        // Focus is requested once the window has opened, since requestFocusInWindow has no effect
        // on a component that is not yet showing.
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowOpened(java.awt.event.WindowEvent evt) {
                formWindowOpened(evt);
            }
        });
        setLayout(new java.awt.BorderLayout(5, 5));

        topPanel.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createMatteBorder(0, 0, 1, 0, new java.awt.Color(192, 192, 192)), javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10)));
        topPanel.setLayout(new java.awt.BorderLayout(10, 10));

        infoPanel.setLayout(new java.awt.GridLayout(2, 1, 5, 2));

        titleLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 16)); // NOI18N
        titleLabel.setText("Pencarian Karyawan");
        infoPanel.add(titleLabel);

        subtitleLabel.setText("Cari karyawan berdasarkan ID atau nama");
        infoPanel.add(subtitleLabel);

        topPanel.add(infoPanel, java.awt.BorderLayout.CENTER);

        add(topPanel, java.awt.BorderLayout.NORTH);

        centerPanel.setLayout(new java.awt.BorderLayout(5, 5));

        searchPanel.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createTitledBorder("Kriteria Pencarian"), javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10)));
        searchPanel.setLayout(new java.awt.FlowLayout(FlowLayout.LEFT, 10, 10));

        searchLabel.setText("NIK/Nama Karyawan:");
        searchPanel.add(searchLabel);

        searchField.setColumns(25);
        searchField.addActionListener(this::searchFieldActionPerformed);
        searchPanel.add(searchField);

        searchButton.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 12)); // NOI18N
        searchButton.setText("Cari");
        searchButton.setPreferredSize(new java.awt.Dimension(100, 30));
        searchButton.addActionListener(this::searchButtonActionPerformed);
        searchPanel.add(searchButton);

        clearButton.setText("Hapus");
        clearButton.setPreferredSize(new java.awt.Dimension(80, 30));
        clearButton.addActionListener(this::clearButtonActionPerformed);
        searchPanel.add(clearButton);

        centerPanel.add(searchPanel, java.awt.BorderLayout.NORTH);

        contentPanel.setLayout(new java.awt.CardLayout());

        tableModel = new UserTableModel(this);
        // The model is set before any getColumn call because the JTable starts with no columns and
        // only gains the seven model columns when setModel builds them. The indexes 0 to 6 used
        // below must stay in step with columnNames.
        userTable.setModel(tableModel);
        userTable.setRowHeight(25);
        // Single selection only limits the row highlight; the users acted on are chosen by the
        // check boxes in column 0, so several can still be picked.
        userTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        userTable.getTableHeader().setReorderingAllowed(false);
        userTable.getColumnModel().getColumn(0).setPreferredWidth(50);
        userTable.getColumnModel().getColumn(1).setPreferredWidth(100);
        userTable.getColumnModel().getColumn(2).setPreferredWidth(200);
        userTable.getColumnModel().getColumn(3).setPreferredWidth(80);
        userTable.getColumnModel().getColumn(4).setPreferredWidth(120);
        userTable.getColumnModel().getColumn(5).setPreferredWidth(100);
        userTable.getColumnModel().getColumn(6).setPreferredWidth(250);
        // Set cell renderers for alignment; column 0 keeps the table's check-box renderer
        javax.swing.table.DefaultTableCellRenderer centerRenderer = new javax.swing.table.DefaultTableCellRenderer();
        centerRenderer.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        userTable.getColumnModel().getColumn(1).setCellRenderer(centerRenderer);
        userTable.getColumnModel().getColumn(3).setCellRenderer(centerRenderer);
        userTable.getColumnModel().getColumn(4).setCellRenderer(centerRenderer);
        userTable.getColumnModel().getColumn(5).setCellRenderer(centerRenderer);
        javax.swing.table.DefaultTableCellRenderer leftRenderer = new javax.swing.table.DefaultTableCellRenderer();
        leftRenderer.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        userTable.getColumnModel().getColumn(6).setCellRenderer(leftRenderer);
        tableScrollPane.setViewportView(userTable);

        // CardLayout shows the first card added when it starts, so the table would be visible
        // until initCustomComponents switches to the empty card.
        contentPanel.add(tableScrollPane, "table");
        contentPanel.add(emptyPanel, "empty");

        centerPanel.add(contentPanel, java.awt.BorderLayout.CENTER);

        add(centerPanel, java.awt.BorderLayout.CENTER);

        bottomPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10));
        bottomPanel.setLayout(new java.awt.BorderLayout(10, 10));

        leftPanel.setLayout(new java.awt.FlowLayout(FlowLayout.LEFT, 10, 0));

        countLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 12)); // NOI18N
        countLabel.setText("Hasil: 0");
        leftPanel.add(countLabel);

        bottomPanel.add(leftPanel, java.awt.BorderLayout.WEST);

        // FlowLayout.RIGHT keeps the action buttons right-aligned within the east region.
        rightPanel.setLayout(new java.awt.FlowLayout(FlowLayout.RIGHT, 5, 0));

        selectAllButton.setText("Pilih Semua");
        selectAllButton.setPreferredSize(new java.awt.Dimension(100, 30));
        selectAllButton.addActionListener(this::selectAllButtonActionPerformed);
        rightPanel.add(selectAllButton);

        deselectAllButton.setText("Batal Pilih");
        deselectAllButton.setPreferredSize(new java.awt.Dimension(110, 30));
        deselectAllButton.addActionListener(this::deselectAllButtonActionPerformed);
        rightPanel.add(deselectAllButton);

        downloadFaceButton.setText("Unduh Wajah");
        downloadFaceButton.setPreferredSize(new java.awt.Dimension(130, 30));
        downloadFaceButton.addActionListener(this::downloadFaceButtonActionPerformed);
        rightPanel.add(downloadFaceButton);

        closeButton.setText("Tutup");
        closeButton.setPreferredSize(new java.awt.Dimension(100, 30));
        closeButton.addActionListener(this::closeButtonActionPerformed);
        rightPanel.add(closeButton);

        bottomPanel.add(rightPanel, java.awt.BorderLayout.EAST);

        // Bottom panel and status bar share one SOUTH panel
        javax.swing.JPanel bottomWrapper = new javax.swing.JPanel(new java.awt.BorderLayout());
        bottomWrapper.add(bottomPanel, java.awt.BorderLayout.CENTER);
        bottomWrapper.add(statusBar, java.awt.BorderLayout.SOUTH);
        add(bottomWrapper, java.awt.BorderLayout.SOUTH);

        com.jallalin.attendance.views.utils.DialogUtils.centerWindow(this);
    }
    
    /**
     * Initialize custom components
     */
    private void initCustomComponents() {
        // Show empty panel initially
        showEmptyPanel();
        statusBar.showInfo("Masukkan kriteria pencarian dan klik 'Cari'");
    }
    
    private void formWindowOpened(java.awt.event.WindowEvent evt) {
        // Focus on search field when window opens
        searchField.requestFocusInWindow();
    }
    
    private void searchFieldActionPerformed(java.awt.event.ActionEvent evt) {
        // A JTextField fires its action when Enter is pressed, so Enter and the Cari button take
        // the same path.
        performSearch();
    }
    
    private void searchButtonActionPerformed(java.awt.event.ActionEvent evt) {
        performSearch();
    }
    
    private void clearButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // The text is cleared first so the field is already empty when clearResults moves focus
        // back to it.
        searchField.setText("");
        clearResults();
    }
    
    private void closeButtonActionPerformed(java.awt.event.ActionEvent evt) {
        dispose();
    }
    
    private void selectAllButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Ticks every visible row; rows hidden by a type filter have no flag in selectedRows and
        // so cannot be ticked.
        tableModel.selectAll();
    }
    
    private void deselectAllButtonActionPerformed(java.awt.event.ActionEvent evt) {
        tableModel.deselectAll();
    }
    
    /**
     * Passes only the rows whose box is ticked, in table order; with nothing ticked the controller
     * receives an empty list.
     */
    private void downloadFaceButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Download face template for all selected rows
        controller.downloadFaces(tableModel.getSelectedUsers());
    }
    
    /**
     * Perform search operation
     */
    private void performSearch() {
        // Trimming makes a term of only spaces count as empty, and '  123 ' is searched as '123'.
        // An empty term shows a warning, refocuses the field and returns before any audit entry or
        // controller call.
        String searchTerm = searchField.getText().trim();
        if (searchTerm.isEmpty()) {
            statusBar.showWarning("Silakan masukkan kata pencarian");
            searchField.requestFocusInWindow();
            return;
        }
        
        // Log button click for audit
        AuditLogger.logButtonClick("EMPLOYEE_SEARCH", AuditLogger.buildProperties("search_term", searchTerm));
        
        // The table is not touched here; it changes only when setSearchResults is called.
        controller.searchUsers(searchTerm);
    }
    
    /**
     * Clear search results
     */
    private void clearResults() {
        // Passing an empty list also resets the model's type filter and check flags. The empty
        // card keeps whatever message it last showed, because only setSearchResults calls
        // setMessage.
        tableModel.setUsers(new ArrayList<>());
        showEmptyPanel();
        countLabel.setText("Hasil: 0");
        statusBar.showInfo("Masukkan kriteria pencarian dan klik 'Cari'");
        searchField.requestFocusInWindow();
    }
    
    /**
     * Show empty panel
     */
    private void showEmptyPanel() {
        // The cast depends on contentPanel having been given a CardLayout in initComponents. The
        // names 'empty' and 'table' must match the ones used when the cards were added.
        java.awt.CardLayout layout = (java.awt.CardLayout) contentPanel.getLayout();
        layout.show(contentPanel, "empty");
    }
    
    /**
     * Show table view
     */
    private void showTable() {
        java.awt.CardLayout layout = (java.awt.CardLayout) contentPanel.getLayout();
        layout.show(contentPanel, "table");
    }
    
    /**
     * Set search results
     */
    public void setSearchResults(List<UserInfo> users) {
        // users must not be null, because both the model's copy and the isEmpty check dereference
        // it. The model copies the list, so later changes to the caller's list do not reach the
        // table. New results drop any type filter and all ticks, so users.size() matches the
        // visible row count shown below.
        tableModel.setUsers(users);
        if (users.isEmpty()) {
            showEmptyPanel();
            emptyPanel.setMessage("Tidak Ada Hasil");
            countLabel.setText("Hasil: 0");
            statusBar.showWarning("Tidak ada hasil ditemukan");
        } else {
            showTable();
            countLabel.setText("Hasil: " + users.size());
            statusBar.showSuccess("Ditemukan " + users.size() + " karyawan");
        }
    }
    
    @Override
    protected void cancelOperation() {
        // Only a worker that exists and has not finished is cancelled; cancel(true) also
        // interrupts its thread if the worker is running.
        if (currentWorker != null && !currentWorker.isDone()) {
            currentWorker.cancel(true);
        }
    }
    
    @Override
    protected void cleanupResources() {
    }
    
    /**
     * Set loading state
     */
    public void setLoading(boolean loading) {
        // Every input and button, Close included, is switched together, so a call with true leaves
        // the frame unusable until a call with false. The table and its check boxes stay enabled.
        searchField.setEnabled(!loading);
        searchButton.setEnabled(!loading);
        clearButton.setEnabled(!loading);
        selectAllButton.setEnabled(!loading);
        deselectAllButton.setEnabled(!loading);
        downloadFaceButton.setEnabled(!loading);
        closeButton.setEnabled(!loading);
    }
    
    /**
     * Get status bar
     */
    public StatusBar getStatusBar() {
        return statusBar;
    }
    
    /**
     * Get table model for external access
     */
    public UserTableModel getTableModel() {
        return tableModel;
    }
    
    /**
     * Table model for user information display
     */
    public static class UserTableModel extends AbstractTableModel {
        
        /**
         * This order fixes what each column index means in getValueAt and getColumnClass, and in
         * the widths and renderers set in initComponents.
         */
        private final String[] columnNames = {
            "Pilih", "ID Karyawan", "Nama", "Password", "Nomor Kartu", "Hak Akses", "Perangkat"
        };
        /**
         * allUsers holds the latest full result; users is the subset left after the type filter,
         * and row indexes refer to it.
         */
        private List<UserInfo> allUsers; // Store all users
        private List<UserInfo> users; // Filtered users
        /**
         * Holds one flag for each entry in users, by position. It is rebuilt as all false whenever
         * setUsers or filterByTemplateType rebuilds users, so its size then equals getRowCount.
         */
        private List<Boolean> selectedRows;
        /**
         * null means no filter, so every user is shown.
         */
        private String currentFilter; // Current filter type
        private SearchUserFrame parentFrame;
        
        public UserTableModel(SearchUserFrame parentFrame) {
            this.parentFrame = parentFrame;
            this.allUsers = new ArrayList<>();
            this.users = new ArrayList<>();
            this.selectedRows = new ArrayList<>();
            this.currentFilter = null; // Show all by default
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
        public Class<?> getColumnClass(int columnIndex) {
            // Reporting Boolean for column 0 makes JTable use its built-in check-box renderer and
            // editor there; the other columns render as text.
            if (columnIndex == 0) {
                return Boolean.class;
            }
            return String.class;
        }
        
        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return columnIndex == 0; // Only selection column is editable
        }
        
        @Override
        public void setValueAt(Object value, int rowIndex, int columnIndex) {
            // Other columns and out-of-range rows are ignored without error. Column 0 is the only
            // one the table's editor can write, because isCellEditable allows no other column.
            if (columnIndex == 0 && rowIndex >= 0 && rowIndex < selectedRows.size()) {
                selectedRows.set(rowIndex, (Boolean) value);
                fireTableCellUpdated(rowIndex, columnIndex);
            }
        }
        
        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // Rows outside the visible list return null instead of throwing.
            if (rowIndex >= 0 && rowIndex < users.size()) {
                if (columnIndex == 0) {
                    return selectedRows.get(rowIndex);
                } else {
                    UserInfo user = users.get(rowIndex);
                    switch (columnIndex) {
                        case 1:
                            // The ID is returned as it is, so a null ID renders as an empty cell.
                            return user.getPin();
                        case 2:
                            return user.getName() != null ? user.getName() : "";
                        case 3:
                            // Any non-empty password, whatever its length, shows as four
                            // asterisks, so neither the value nor its length reaches the table;
                            // null and empty passwords show blank.
                            return user.getPassword() != null && !user.getPassword().isEmpty() ? "****" : "";
                        case 4:
                            return user.getRfid() != null && !user.getRfid().isEmpty() ? user.getRfid() : "";
                        case 5:
                            // Convert privilege string to readable format
                            return getPrivilegeName(user.getPrivilege());
                        case 6:
                            return getAssignedDevicesString(user.getAssignedDevices());
                        default:
                            return null;
                    }
                }
            }
            return null;
        }
        
        /**
         * Convert assigned devices list to comma-separated string
         */
        private String getAssignedDevicesString(List<String> devices) {
            // A null or empty list shows a fixed not-found message. Otherwise the names are joined
            // in list order, so [A, B] becomes 'A, B'.
            if (devices == null || devices.isEmpty()) {
                return "Tidak ditemukan di perangkat manapun";
            }
            return String.join(", ", devices);
        }
        
        /**
         * Convert privilege value to readable name
         */
        private String getPrivilegeName(String privilege) {
            // A missing privilege is shown as the lowest level. The device codes 0, 2, 6 and 14
            // map to names. Any other text is shown as is, so "7" displays "7" and "abc" displays
            // "abc".
            if (privilege == null || privilege.isEmpty()) {
                return "Karyawan";
            }
            
            try {
                // parseInt accepts a leading sign and leading zeros, so '+6' shows Manager and
                // '014' shows Admin. ' 6' with a space throws and is shown as ' 6'.
                int privilegeInt = Integer.parseInt(privilege);
                switch (privilegeInt) {
                    case 0:
                        return "Karyawan";
                    case 2:
                        return "Enroller";
                    case 6:
                        return "Manager";
                    case 14:
                        return "Admin";
                    default:
                        return privilege; // Return original value for unknown privileges
                }
            } catch (NumberFormatException e) {
                return privilege; // Return original value if not a number
            }
        }
        
        public void setUsers(List<UserInfo> users) {
            // The list is copied, and the filter is reset to null before applyFilter, so new
            // results always appear unfiltered.
            this.allUsers = new ArrayList<>(users);
            this.currentFilter = null;
            applyFilter(); // Apply current filter to new users
            // Rebuilt after applyFilter so it gets exactly one false flag for each row of the new
            // visible list.
            this.selectedRows = new ArrayList<>();
            for (int i = 0; i < this.users.size(); i++) {
                this.selectedRows.add(false);
            }
            fireTableDataChanged();
        }
        
        /**
         * Filter users by template type
         */
        public void filterByTemplateType(String templateType) {
            // Passing null shows all users again. Matching uses exact, case-sensitive equals on
            // getType, and users with a null type never match a non-null filter. With types A, B,
            // A and the filter 'A', the first and third users become rows 0 and 1. Every tick is
            // cleared, including ticks on rows that stay visible.
            this.currentFilter = templateType;
            applyFilter();
            // Keep one selection flag per visible row
            this.selectedRows = new ArrayList<>();
            for (int i = 0; i < this.users.size(); i++) {
                this.selectedRows.add(false);
            }
            fireTableDataChanged();
        }
        
        /**
         * Apply current filter to allUsers
         */
        private void applyFilter() {
            // users is replaced with a new list rather than cleared, so allUsers, which it is
            // filled from, stays intact.
            this.users = new ArrayList<>();
            if (currentFilter == null) {
                // Show all users
                this.users.addAll(allUsers);
            } else {
                // Filter by template type
                for (UserInfo user : allUsers) {
                    String userType = user.getType();
                    if (userType != null && userType.equals(currentFilter)) {
                        this.users.add(user);
                    }
                }
            }
            fireTableDataChanged();
        }
        
        /**
         * Get total user count (before filtering)
         */
        public int getTotalUserCount() {
            // Counts allUsers, so with five results and a filter showing two, this returns 5 while
            // getRowCount returns 2.
            return allUsers.size();
        }
        
        /**
         * Get current filter
         */
        public String getCurrentFilter() {
            return currentFilter;
        }
        
        public boolean isEmpty() {
            // Tests the filtered view, so it can be true while getTotalUserCount is positive.
            return users.isEmpty();
        }
        
        public void selectAll() {
            for (int i = 0; i < selectedRows.size(); i++) {
                selectedRows.set(i, true);
            }
            // A full data-changed event redraws every check box, and JTable also clears its row
            // highlight on this event.
            fireTableDataChanged();
        }
        
        public void deselectAll() {
            for (int i = 0; i < selectedRows.size(); i++) {
                selectedRows.set(i, false);
            }
            fireTableDataChanged();
        }
        
        /**
         * Flag i pairs with users.get(i), so the result follows table order and covers only
         * visible rows. Each call returns a new list.
         */
        public List<UserInfo> getSelectedUsers() {
            List<UserInfo> selected = new ArrayList<>();
            for (int i = 0; i < selectedRows.size(); i++) {
                if (selectedRows.get(i)) {
                    selected.add(users.get(i));
                }
            }
            return selected;
        }
        
        /**
         * Counts the ticked flags among visible rows, which equals the size of the list
         * getSelectedUsers would return.
         */
        public int getSelectedCount() {
            int count = 0;
            for (Boolean selected : selectedRows) {
                if (selected) {
                    count++;
                }
            }
            return count;
        }
    }
}
