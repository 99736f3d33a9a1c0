/*
 * Swing window for picking employee records and sending the ticked ones to one attendance device.
 * The constructor builds the layout, then adds the empty-state card and column widths, then links
 * table-model events to button enablement, in that order. Each button forwards to
 * UploadUserController, which receives this frame; the public setters (setUsers, setLoading,
 * showProgress, setProgress, setCurrentWorker) let outside code change the table, the progress
 * panel and the button states. UserTableModel keeps two parallel lists, the users and their tick
 * flags, and every event it fires re-evaluates which buttons are enabled. cancelOperation stops
 * the registered worker, and cleanupResources closes the device connection through
 * DeviceConnectionManager.
 */
package com.jallalin.attendance.views;

import attendance.views.BaseFrame;

import com.jallalin.attendance.controllers.UploadUserController;
import com.jallalin.attendance.models.MachineInfo;
import com.jallalin.attendance.models.UserInfo;
import com.jallalin.attendance.services.device.DeviceConnectionManager;
import com.jallalin.attendance.views.components.EmptyDataPanel;
import com.jallalin.attendance.views.components.StatusBar;
import com.jallalin.attendance.views.utils.DialogUtils;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableCellRenderer;

public class UploadUserFrame extends BaseFrame {

    /**
     * Device this window serves; its name, IP address, port and serial number fill the title and
     * labels, and its IP and port select the connection to close.
     */
    private MachineInfo device;
    /**
     * Created in the constructor before initComponents runs, so at that moment every UI field of
     * the frame it receives is still null.
     */
    private UploadUserController controller;
    /**
     * Last worker registered through setCurrentWorker; null until then, and the target of
     * cancelOperation.
     */
    private SwingWorker<?, ?> currentWorker;

    // Table model
    private UserTableModel tableModel;
    /**
     * The "empty" card of contentPanel, built in setupCustomUI rather than initComponents.
     */
    private EmptyDataPanel emptyPanel;

    // UI Components
    private javax.swing.JButton closeButton;
    private javax.swing.JButton deselectAllButton;
    private javax.swing.JButton loadButton;
    private javax.swing.JButton searchButton;
    private javax.swing.JButton selectAllButton;
    private javax.swing.JButton uploadButton;
    private javax.swing.JLabel countLabel;
    private javax.swing.JLabel deviceLabel;
    private javax.swing.JLabel ipLabel;
    private javax.swing.JLabel searchLabel;
    private javax.swing.JLabel serialLabel;
    private javax.swing.JLabel statusLabel;
    private javax.swing.JProgressBar progressBar;
    private javax.swing.JTable userTable;
    private javax.swing.JTextField searchField;
    private JScrollPane tableScrollPane; // Scroll pane untuk tabel
    private javax.swing.JPanel contentPanel;
    private javax.swing.JPanel progressPanel; // Panel progress
    private javax.swing.JPanel topPanel;  // Panel atas dengan info perangkat
    private javax.swing.JPanel centerPanel; // Panel tengah dengan pencarian dan tabel
    private javax.swing.JPanel bottomPanel; // Panel bawah dengan tombol aksi
    private javax.swing.JPanel infoPanel; // Panel info dengan label perangkat
    private javax.swing.JPanel searchPanel; // Panel pencarian
    private javax.swing.JPanel leftPanel;
    private javax.swing.JPanel actionPanel;
    private StatusBar statusBar;

    /**
     * Creates new form UploadUserFrame
     */
    public UploadUserFrame(DeviceFrame parent, MachineInfo device) {
        // The device name is read before any field is set, so device must be non-null here.
        super(parent, "Unggah Karyawan - " + device.getName());
        this.device = device;
        // Button handlers forward to this controller; it gets the frame itself as well as the
        // device.
        this.controller = new UploadUserController(this, device);

        // Order matters: setupCustomUI reads column 0 to 3 of userTable and adds to contentPanel,
        // and setupListeners registers on tableModel, all of which exist only after
        // initComponents.
        initComponents();
        setupCustomUI();
        setupListeners();
    }

   /**
    * Builds three BorderLayout regions: device info and load button in NORTH, search bar plus
    * progress panel plus card panel in CENTER, and selection and action buttons above the status
    * bar in SOUTH.
    */
   private void initComponents() {

        // Inisialisasi semua komponen
        topPanel = new javax.swing.JPanel();
        infoPanel = new javax.swing.JPanel();
        deviceLabel = new javax.swing.JLabel();
        ipLabel = new javax.swing.JLabel();
        serialLabel = new javax.swing.JLabel();
        loadButton = new javax.swing.JButton();

        centerPanel = new javax.swing.JPanel();
        searchPanel = new javax.swing.JPanel();
        searchLabel = new javax.swing.JLabel();
        searchField = new javax.swing.JTextField();
        searchButton = new javax.swing.JButton();

        progressPanel = new javax.swing.JPanel();
        statusLabel = new javax.swing.JLabel();
        progressBar = new javax.swing.JProgressBar();
        contentPanel = new javax.swing.JPanel();
        tableScrollPane = new javax.swing.JScrollPane();
        userTable = new javax.swing.JTable();

        bottomPanel = new javax.swing.JPanel();
        leftPanel = new javax.swing.JPanel();
        countLabel = new javax.swing.JLabel();
        selectAllButton = new javax.swing.JButton();
        deselectAllButton = new javax.swing.JButton();
        actionPanel = new javax.swing.JPanel();
        uploadButton = new javax.swing.JButton();
        closeButton = new javax.swing.JButton();

        statusBar = new com.jallalin.attendance.views.components.StatusBar();

        // Properti Frame
        setMinimumSize(new java.awt.Dimension(800, 500));
        setSize(new java.awt.Dimension(1000, 600));
        setLayout(new java.awt.BorderLayout(5, 5));

        // Top Panel - Info Perangkat
        topPanel.setLayout(new java.awt.BorderLayout(10, 10));
        topPanel.setBorder(javax.swing.BorderFactory.createCompoundBorder(
                javax.swing.BorderFactory.createMatteBorder(0, 0, 1, 0, java.awt.Color.LIGHT_GRAY),
                javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10)
        ));

        // Three rows, one each for name, "ip:port" and serial number.
        infoPanel.setLayout(new java.awt.GridLayout(3, 1, 5, 2));

        deviceLabel.setText("Perangkat: " + device.getName());
        infoPanel.add(deviceLabel);

        ipLabel.setText("Alamat IP: " + device.getIpAddress() + ":" + device.getPort());
        infoPanel.add(ipLabel);

        serialLabel.setText("Nomor Seri: " + device.getSerialNumber());
        infoPanel.add(serialLabel);

        topPanel.add(infoPanel, java.awt.BorderLayout.CENTER);

        // Tombol muat dari basisdata
        loadButton.setText("Muat dari Database");
        loadButton.setFont(loadButton.getFont().deriveFont(java.awt.Font.BOLD));
        loadButton.setPreferredSize(new java.awt.Dimension(160, 40));
        // Each anonymous listener only delegates to a private handler method further down.
        loadButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                loadButtonActionPerformed(evt);
            }
        });
        topPanel.add(loadButton, java.awt.BorderLayout.EAST);

        add(topPanel, java.awt.BorderLayout.NORTH);

        // Center Panel - Area konten dengan pencarian dan tabel
        centerPanel.setLayout(new java.awt.BorderLayout(5, 5));

        searchPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 10, 10));

        searchLabel.setText("Cari:");
        searchPanel.add(searchLabel);

        searchField.setColumns(20);
        // A JTextField fires its ActionListener when Enter is pressed, so Enter and the Cari
        // button run the same trimmed search.
        searchField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                searchFieldActionPerformed(evt);
            }
        });
        searchPanel.add(searchField);

        searchButton.setText("Cari");
        searchButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                searchButtonActionPerformed(evt);
            }
        });
        searchPanel.add(searchButton);

        centerPanel.add(searchPanel, java.awt.BorderLayout.NORTH);

        // Dalam area konten
        JPanel mainContentPanel = new JPanel();
        mainContentPanel.setLayout(new java.awt.BorderLayout());

        progressPanel.setLayout(new java.awt.BorderLayout(5, 5));
        progressPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // Stays hidden until showProgress(true) is called.
        progressPanel.setVisible(false); // Awalnya tersembunyi

        statusLabel.setText("Mengunggah Karyawan...");
        progressPanel.add(statusLabel, java.awt.BorderLayout.NORTH);

        // Lets the message passed to setProgress be drawn inside the bar.
        progressBar.setStringPainted(true);
        progressPanel.add(progressBar, java.awt.BorderLayout.CENTER);

        mainContentPanel.add(progressPanel, java.awt.BorderLayout.NORTH);

        // Holds two cards, "table" here and "empty" added in setupCustomUI; showTable and
        // showEmptyPanel switch between them by these exact names.
        contentPanel.setLayout(new java.awt.CardLayout());

        // Model dan tabel dengan kolom kotak centang yang dapat diedit
        tableModel = new UserTableModel();
        userTable.setModel(tableModel);
        userTable.setRowHeight(25);
        userTable.getTableHeader().setReorderingAllowed(false);
        // Single selection only affects row highlighting; which rows get uploaded is decided by
        // the checkbox column, not by this selection.
        userTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);

        tableScrollPane.setViewportView(userTable);
        // Added first, so CardLayout shows this card until setupCustomUI switches to "empty".
        contentPanel.add(tableScrollPane, "table");

        mainContentPanel.add(contentPanel, java.awt.BorderLayout.CENTER);

        centerPanel.add(mainContentPanel, java.awt.BorderLayout.CENTER);

        add(centerPanel, java.awt.BorderLayout.CENTER);

        // Bottom Panel - Tombol aksi
        bottomPanel.setLayout(new java.awt.BorderLayout(10, 10));
        bottomPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10));

        leftPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 10, 0));

        countLabel.setFont(countLabel.getFont().deriveFont(java.awt.Font.BOLD));
        countLabel.setText("Total: 0 Karyawan");
        leftPanel.add(countLabel);

        selectAllButton.setText("Pilih Semua");
        selectAllButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                selectAllButtonActionPerformed(evt);
            }
        });
        leftPanel.add(selectAllButton);

        deselectAllButton.setText("Batal Pilih");
        deselectAllButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                deselectAllButtonActionPerformed(evt);
            }
        });
        leftPanel.add(deselectAllButton);

        bottomPanel.add(leftPanel, java.awt.BorderLayout.WEST);

        actionPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 5, 0));

        uploadButton.setText("Unggah ke Perangkat");
        uploadButton.setPreferredSize(new java.awt.Dimension(150, 30));
        uploadButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                uploadButtonActionPerformed(evt);
            }
        });
        actionPanel.add(uploadButton);

        closeButton.setText("Tutup");
        closeButton.setPreferredSize(new java.awt.Dimension(100, 30));
        closeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                closeButtonActionPerformed(evt);
            }
        });
        actionPanel.add(closeButton);

        bottomPanel.add(actionPanel, java.awt.BorderLayout.EAST);

        // Panel bawah dengan tombol dan status bar
        JPanel bottomWrapper = new JPanel();
        bottomWrapper.setLayout(new java.awt.BorderLayout());
        bottomWrapper.add(bottomPanel, java.awt.BorderLayout.CENTER);
        // The wrapper puts the status bar under the button row inside the frame's SOUTH region.
        bottomWrapper.add(statusBar, java.awt.BorderLayout.SOUTH);
        add(bottomWrapper, java.awt.BorderLayout.SOUTH);

        pack();
    }

    /**
     * Pengaturan UI khusus
     */
    private void setupCustomUI() {
        // Pengaturan tabel
        DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
        centerRenderer.setHorizontalAlignment(JLabel.CENTER);
        // Centers the "Ya"/"Tidak" text that column 3 returns from getValueAt.
        userTable.getColumnModel().getColumn(3).setCellRenderer(centerRenderer); // Indikator template

        // Atur lebar kolom
        userTable.getColumnModel().getColumn(0).setPreferredWidth(50);  // Pilih
        userTable.getColumnModel().getColumn(0).setMaxWidth(50);        // Pilih
        userTable.getColumnModel().getColumn(1).setPreferredWidth(120); // ID Karyawan
        userTable.getColumnModel().getColumn(2).setPreferredWidth(300); // Nama
        userTable.getColumnModel().getColumn(3).setPreferredWidth(100); // Template

        // Inisialisasi panel tanpa data
        emptyPanel = new EmptyDataPanel(
                "Belum Ada Karyawan Dimuat",
                "Klik 'Muat dari Database' untuk mengambil data Karyawan"
        );
        emptyPanel.setIcon("👥");
        // Registered under the name showEmptyPanel shows; setupCustomUI then switches to it, so
        // the frame opens on the empty state.
        contentPanel.add(emptyPanel, "empty");

        // Status awal
        statusBar.showInfo("Siap mengunggah Karyawan ke perangkat");

        // Tampilkan panel kosong awalnya
        showEmptyPanel();

        // Perbarui status tombol
        updateButtonStates();

        // Pusatkan jendela
        DialogUtils.centerWindow(this);
    }

    /**
     * Mengatur listener untuk event
     */
    private void setupListeners() {
        // Listener perubahan model tabel
        tableModel.addTableModelListener(e -> {
            // Fires on every model event (a single checkbox edit, setUsers, selectAll,
            // deselectAll), so the upload button enables as soon as one row is ticked.
            updateButtonStates();
        });
    }

    private void loadButtonActionPerformed(ActionEvent evt) {
        controller.loadUsers();
    }

    private void searchButtonActionPerformed(ActionEvent evt) {
        // Leading and trailing spaces are removed; an empty field is still passed on as an empty
        // string.
        controller.searchUsers(searchField.getText().trim());
    }

    private void searchFieldActionPerformed(ActionEvent evt) {
        controller.searchUsers(searchField.getText().trim());
    }

    private void uploadButtonActionPerformed(ActionEvent evt) {
        // Starts the upload through the controller; the frame does not read the selection itself
        // here.
        controller.uploadUsers();
    }

    private void selectAllButtonActionPerformed(ActionEvent evt) {
        // Ticks every row; the resulting model event re-runs updateButtonStates, which enables
        // upload.
        tableModel.selectAll();
    }

    private void deselectAllButtonActionPerformed(ActionEvent evt) {
        tableModel.deselectAll();
    }

    private void closeButtonActionPerformed(ActionEvent evt) {
        // Releases the window; closing the device connection is left to cleanupResources.
        dispose();
    }

    private void formWindowClosing(WindowEvent evt) {
        cleanupConnections();
    }

    /**
     * Menampilkan panel kosong
     */
    private void showEmptyPanel() {
        // The cast holds because initComponents gave contentPanel a CardLayout.
        CardLayout layout = (CardLayout) contentPanel.getLayout();
        layout.show(contentPanel, "empty");
        // Resets the count, since the empty card shows no rows.
        countLabel.setText("Total: 0 Karyawan");
        updateButtonStates();
    }

    /**
     * Menampilkan tabel dengan data
     */
    private void showTable() {
        CardLayout layout = (CardLayout) contentPanel.getLayout();
        // Leaves countLabel unchanged; setUsers writes the count right after calling this.
        layout.show(contentPanel, "table");
        updateButtonStates();
    }

    /**
     * Memperbarui kondisi tombol berdasarkan status data dan seleksi
     */
    private void updateButtonStates() {
        boolean hasUsers = !tableModel.isEmpty();
        // Upload needs at least one ticked row. Example: 3 users with none ticked enables select
        // all, deselect all and search, but not upload.
        boolean hasSelection = hasUsers && tableModel.getSelectedCount() > 0;

        selectAllButton.setEnabled(hasUsers);
        deselectAllButton.setEnabled(hasUsers);
        uploadButton.setEnabled(hasSelection);
        searchButton.setEnabled(hasUsers);
    }

    /**
     * Mengatur status loading
     */
    public void setLoading(boolean loading) {
        // Only load, upload, search and close are toggled; select and deselect keep their current
        // state during loading.
        loadButton.setEnabled(!loading);
        // After loading ends, upload comes back only if some row is still ticked.
        uploadButton.setEnabled(!loading && tableModel.getSelectedCount() > 0);
        searchButton.setEnabled(!loading && !tableModel.isEmpty());
        closeButton.setEnabled(!loading);
    }

    /**
     * Menampilkan panel progress
     */
    public void showProgress(boolean show) {
        progressPanel.setVisible(show);
    }

    /**
     * Mengatur kemajuan loading
     */
    public void setProgress(int value, int max, String message) {
        // The maximum is set before the value because a JProgressBar clamps its value to the
        // current range. Example: with an old maximum of 10, setting value 50 first would store
        // 10; setting maximum 100 first keeps 50.
        progressBar.setMaximum(max);
        progressBar.setValue(value);
        progressBar.setString(message);
        // The same message appears both in the bar and in the label above it.
        statusLabel.setText(message);
    }

    /**
     * Mengatur data pengguna di tabel
     */
    public void setUsers(List<UserInfo> users) {
        // The model copies the list and clears every tick, so any earlier selection is lost; users
        // must be non-null because isEmpty is called on it next.
        tableModel.setUsers(users);

        if (users.isEmpty()) {
            showEmptyPanel();
            statusBar.showWarning("Tidak ada Karyawan ditemukan di database");
        } else {
            showTable();
            // Example: a list of 12 entries sets "Total: 12 Karyawan" and reports 12 loaded from
            // the database.
            countLabel.setText("Total: " + users.size() + " Karyawan");
            statusBar.showSuccess("Berhasil memuat " + users.size() + " Karyawan dari database");
        }
    }

    /**
     * Mendapatkan model tabel
     */
    public UserTableModel getTableModel() {
        // Gives outside code the model, including getSelectedUsers and getSelectedCount.
        return tableModel;
    }

    /**
     * Mendapatkan status bar
     */
    public StatusBar getStatusBar() {
        return statusBar;
    }

    /**
     * Mendapatkan informasi perangkat
     */
    public MachineInfo getDevice() {
        return device;
    }

    /**
     * Model tabel khusus untuk Karyawan dengan kotak centang
     */
    public static class UserTableModel extends javax.swing.table.AbstractTableModel {

        /**
         * Parallel to columnTypes by index; getColumnCount uses this array's length, 4.
         */
        private final String[] columnNames = {
            "Pilih", "ID Karyawan", "Nama", "Template"
        };

        /**
         * Boolean.class on column 0 makes JTable render and edit that column as a checkbox.
         */
        private final Class<?>[] columnTypes = {
            Boolean.class, String.class, String.class, String.class
        };

        /**
         * users and selectedRows stay the same length: setUsers rebuilds both together, and the
         * other methods only change flags in place.
         */
        private List<UserInfo> users = new ArrayList<>();
        private List<Boolean> selectedRows = new ArrayList<>();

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
            return columnTypes[columnIndex];
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Only the checkbox column accepts edits; ID, name and template columns are read-only.
            return columnIndex == 0; // Hanya kotak centang yang dapat diedit
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // An out-of-range row returns null instead of throwing.
            if (rowIndex < 0 || rowIndex >= users.size()) {
                return null;
            }

            UserInfo user = users.get(rowIndex);

            switch (columnIndex) {
                case 0:
                    // Returns the tick flag for this row, which the checkbox renderer draws.
                    return selectedRows.get(rowIndex);
                case 1:
                    return user.getPin();
                case 2:
                    // A null name is shown as an empty cell.
                    return user.getName() != null ? user.getName() : "";
                case 3:
                    // "Ya" when getTmpData() is non-null and non-empty, otherwise "Tidak".
                    return hasTemplates(user) ? "Ya" : "Tidak";
                default:
                    return null;
            }
        }

        @Override
        public void setValueAt(Object value, int rowIndex, int columnIndex) {
            // Writes to other columns are ignored. The cast relies on the checkbox editor of a
            // Boolean column supplying a Boolean value.
            if (columnIndex == 0) {
                selectedRows.set(rowIndex, (Boolean) value);
                // This event reaches the frame's model listener, which recomputes the button
                // states.
                fireTableCellUpdated(rowIndex, columnIndex);
            }
        }

        /**
         * Memeriksa apakah Karyawan memiliki template sidik jari
         */
        private boolean hasTemplates(UserInfo user) {
            // Periksa apakah data template ada dan tidak kosong
            return user.getTmpData() != null && !user.getTmpData().isEmpty();
        }

        /**
         * Mengatur daftar Karyawan
         */
        public void setUsers(List<UserInfo> users) {
            // Shallow copy: later changes to the caller's list do not add or remove rows here.
            this.users = new ArrayList<>(users);
            this.selectedRows = new ArrayList<>();

            // Inisialisasi status seleksi (awalnya tidak dipilih)
            for (int i = 0; i < users.size(); i++) {
                // Every row starts unticked, one false per user, so the two lists stay aligned.
                selectedRows.add(false);
            }

            // One full refresh for the new rows; the frame listener then updates the buttons.
            fireTableDataChanged();
        }

        /**
         * Memilih semua baris
         */
        public void selectAll() {
            // An empty model leaves the loop with nothing to do, but the event below still fires.
            for (int i = 0; i < selectedRows.size(); i++) {
                selectedRows.set(i, true);
            }
            // A single data-changed event covers all rows instead of one event per cell.
            fireTableDataChanged();
        }

        /**
         * Membatalkan pilihan semua baris
         */
        public void deselectAll() {
            for (int i = 0; i < selectedRows.size(); i++) {
                selectedRows.set(i, false);
            }
            // Repaints all rows cleared and makes the frame listener disable upload.
            fireTableDataChanged();
        }

        /**
         * Mendapatkan Karyawan yang dipilih
         */
        public List<UserInfo> getSelectedUsers() {
            // Returns a new list in table row order; changing it does not touch the model.
            List<UserInfo> selected = new ArrayList<>();
            for (int i = 0; i < selectedRows.size(); i++) {
                // Uses the parallel index to pick the matching user for each ticked flag.
                if (selectedRows.get(i)) {
                    selected.add(users.get(i));
                }
            }
            return selected;
        }

        /**
         * Mendapatkan jumlah baris yang dipilih
         */
        public int getSelectedCount() {
            // Counts ticked flags; 0 when there are no rows.
            int count = 0;
            for (Boolean selected : selectedRows) {
                if (selected) {
                    count++;
                }
            }
            return count;
        }

        /**
         * Memeriksa apakah daftar kosong
         */
        public boolean isEmpty() {
            // Empty before the first setUsers call and after loading an empty list.
            return users.isEmpty();
        }
    }

    /**
     * Membersihkan koneksi perangkat
     */
    private void cleanupConnections() {
        // The connection is identified by the device's IP address and port together.
        DeviceConnectionManager.getInstance().closeConnection(device.getIpAddress(), device.getPort());
    }

    // Pengelolaan worker yang sedang berjalan
    public void setCurrentWorker(SwingWorker<?, ?> worker) {
        // Replaces any earlier reference without cancelling it.
        this.currentWorker = worker;
    }

    @Override
    protected void cancelOperation() {
        // Skips a null or finished worker; cancel(true) may interrupt the worker thread if it is
        // running.
        if (currentWorker != null && !currentWorker.isDone()) {
            currentWorker.cancel(true);
        }
    }

    @Override
    protected void cleanupResources() {
        // Closes the same device connection that cleanupConnections targets.
        cleanupConnections();
    }
}
