/*
 * A Swing window that lets the user tick active devices in a checkbox table, choose an interval
 * and options, and pass them to a shared auto-download controller. It then mirrors the
 * controller's running state, timing labels and messages. The constructor subscribes to the
 * controller, builds the components, installs the table model and its listener, and loads devices,
 * in that order. Because the controller outlives the window, reopening it while a schedule runs
 * restores the device ticks and the delete-logs setting. Each controller callback is re-posted
 * through invokeLater so UI updates run on the event dispatch thread. The isUpdatingSelection flag
 * keeps the Select All checkbox and the table-model listener from reacting to each other's
 * changes.
 */
package com.jallalin.attendance.views;

import attendance.views.BaseFrame;

import com.jallalin.attendance.controllers.AutoDownloadController;
import com.jallalin.attendance.models.MachineInfo;
import com.jallalin.attendance.services.database.DeviceDao;
import com.jallalin.attendance.views.components.StatusBar;
import com.jallalin.attendance.views.utils.DialogUtils;

import javax.swing.SwingWorker;

/**
 * Frame untuk mengelola unduh log otomatis berjadwal dari perangkat.
 * Menyediakan UI konfigurasi dan status real-time.
 *
 * Fitur:
 * - Interval unduh yang dapat dikonfigurasi (menit, jam, atau hari)
 * - Pemilihan perangkat multi-select
 * - Pengaturan penghapusan log otomatis
 * - Status real-time dan sisa waktu hingga unduh berikutnya
 * - Persistensi state di seluruh navigasi frame
 *
 * Logika unduh ditangani oleh controller; state management dihandle
 * oleh AutoDownloadController singleton.
 */
public class AutoDownloadFrame extends BaseFrame
        implements AutoDownloadController.AutoDownloadListener {

    // Controller dan komponen
    private AutoDownloadController controller;

    /**
     * Only read in cancelOperation, which cancels it when it is set and not yet done.
     */
    private SwingWorker<?, ?> currentWorker;
    private DeviceDao deviceDao;
    /**
     * Created in setupCustomComponents, not in initComponents, so it is null until that call;
     * setupListeners and loadDevices depend on it being set first.
     */
    private DeviceTableModel tableModel;

    // Komponen UI - Panel Konfigurasi
    private javax.swing.JPanel configPanel;
    private javax.swing.JPanel controlsPanel;
    private javax.swing.JLabel intervalLabel;
    private javax.swing.JSpinner intervalSpinner;
    private javax.swing.JComboBox<String> intervalUnitComboBox;
    private javax.swing.JCheckBox deleteLogsCheckBox;
    /**
     * Assigned at the end of the immediate-checkbox block in initComponents from a local of the
     * same name; setRunning and the start handler read this field.
     */
    private javax.swing.JCheckBox immediateCheckBox;
    private javax.swing.JButton startButton;
    private javax.swing.JButton stopButton;
    private javax.swing.JLabel helpLabel;

    // Komponen UI - Panel Konten Utama
    private javax.swing.JPanel mainContentPanel;
    private javax.swing.JScrollPane tableScrollPane;
    private javax.swing.JTable deviceTable;
    private javax.swing.JPanel statusPanel;
    private javax.swing.JLabel statusLabel;
    private javax.swing.JLabel lastRunLabel;
    private javax.swing.JLabel nextRunLabel;
    private javax.swing.JLabel timeRemainingLabel;

    // Komponen UI - Panel Bawah
    private javax.swing.JPanel bottomPanel;
    private javax.swing.JCheckBox selectAllCheckBox;
    private javax.swing.JPanel actionPanel;
    private javax.swing.JButton closeButton;

    // Status bar
    private StatusBar statusBar;

    // Flag untuk mencegah listener event rekursif
    private boolean isUpdatingSelection = false;

    /**
     * Mengembalikan model tabel.
     * @return mengembalikan model tabel perangkat
     */
    public DeviceTableModel getTableModel() {
        // Returns the live model, so callers see and change the same selection state as the table.
        return tableModel;
    }

    /**
     * Mengembalikan status bar.
     * @return mengembalikan komponen status bar
     */
    public StatusBar getStatusBar() {
        return statusBar;
    }

    /**
     * Konstruktor untuk AutoDownloadFrame.
     *
     * @param parent frame induk
     */
    public AutoDownloadFrame(DeviceFrame parent) {
        // The title and parent go to BaseFrame, whose behaviour is not defined here.
        super(parent, "Pengaturan Unduh Otomatis");

        // Dapatkan singleton controller
        this.controller = AutoDownloadController.getInstance();
        // Subscribing here makes this window receive state, time and message updates; dispose and
        // cleanupResources both unsubscribe it.
        this.controller.addListener(this); // Langganan untuk update UI

        this.deviceDao = new DeviceDao();

        // Inisialisasi komponen UI
        initComponents();

        // Must run before setupListeners and loadDevices, because it creates tableModel, which
        // both of those use.
        setupCustomComponents();
        setupListeners();

        // Muat perangkat dan pulihkan state
        loadDevices();
    }

    /**
     * Membersihkan resource ketika frame ditutup.
     */
    @Override
    public void dispose() {
        // Berhenti mendengarkan events dari controller
        controller.removeListener(this);

        // Panggil dispose parent
        super.dispose();
    }

    /**
     * Inisialisasi komponen UI dan tata letaknya.
     */
    private void initComponents() {
        configPanel = new javax.swing.JPanel();
        controlsPanel = new javax.swing.JPanel();
        intervalLabel = new javax.swing.JLabel();
        intervalSpinner = new javax.swing.JSpinner();
        intervalUnitComboBox = new javax.swing.JComboBox<>();
        deleteLogsCheckBox = new javax.swing.JCheckBox();
        startButton = new javax.swing.JButton();
        stopButton = new javax.swing.JButton();
        helpLabel = new javax.swing.JLabel();

        mainContentPanel = new javax.swing.JPanel();
        tableScrollPane = new javax.swing.JScrollPane();
        deviceTable = new javax.swing.JTable();
        statusPanel = new javax.swing.JPanel();
        statusLabel = new javax.swing.JLabel();
        lastRunLabel = new javax.swing.JLabel();
        nextRunLabel = new javax.swing.JLabel();
        timeRemainingLabel = new javax.swing.JLabel();

        bottomPanel = new javax.swing.JPanel();
        actionPanel = new javax.swing.JPanel();

        closeButton = new javax.swing.JButton();
        statusBar = new com.jallalin.attendance.views.components.StatusBar();

        // Sifat window
        setMinimumSize(new java.awt.Dimension(700, 500));
        setPreferredSize(new java.awt.Dimension(800, 600));
        setLayout(new java.awt.BorderLayout(5, 5));

        // Panel Konfigurasi
        configPanel.setBorder(javax.swing.BorderFactory.createCompoundBorder(
            javax.swing.BorderFactory.createTitledBorder("Konfigurasi Unduh Otomatis"),
            javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10)));
        configPanel.setLayout(new java.awt.BorderLayout(10, 10));

        // Panel Kontrol
        controlsPanel.setLayout(new com.jallalin.attendance.views.utils.WrapLayout(
            java.awt.FlowLayout.LEFT, 10, 5));

        // Kontrol interval
        intervalLabel.setText("Interval unduh:");
        controlsPanel.add(intervalLabel);

        // Value 1, minimum 1, maximum 999, step 1, so the interval passed to the controller is
        // always an Integer from 1 to 999.
        intervalSpinner.setModel(new javax.swing.SpinnerNumberModel(1, 1, 999, 1));
        intervalSpinner.setPreferredSize(new java.awt.Dimension(60, 25));
        controlsPanel.add(intervalSpinner);

        // The selected label text itself, not its index, is sent to the controller as the unit;
        // setupCustomComponents later selects index 1, the hours entry.
        intervalUnitComboBox.setModel(new javax.swing.DefaultComboBoxModel<>(
            new String[] { "Menit", "Jam", "Hari" }));
        controlsPanel.add(intervalUnitComboBox);

        // Spacer
        controlsPanel.add(javax.swing.Box.createHorizontalStrut(20));

        // Checkbox hapus log
        deleteLogsCheckBox.setText("Hapus log setelah unduh");
        deleteLogsCheckBox.setToolTipText(
            "Hapus log absensi dari perangkat secara otomatis setelah berhasil diunduh");
        controlsPanel.add(deleteLogsCheckBox);

        // Spacer kecil
        controlsPanel.add(javax.swing.Box.createHorizontalStrut(10));

        // Checkbox unduh segera
        javax.swing.JCheckBox immediateCheckBox = new javax.swing.JCheckBox();
        immediateCheckBox.setText("Unduh segera saat dimulai");
        // Ticked by default, so unless the user clears it the controller is asked to download
        // right away when started.
        immediateCheckBox.setSelected(true); // Default checked
        immediateCheckBox.setToolTipText(
            "Langsung unduh log saat tombol mulai ditekan, tanpa menunggu interval pertama");
        controlsPanel.add(immediateCheckBox);
        // Keeps the field pointing at the same box the local declaration created and added to the
        // panel.
        this.immediateCheckBox = immediateCheckBox; // Simpan referensi untuk akses mudah

        // Tombol Start/Stop
        startButton.setText("Mulai Unduh Otomatis");
        startButton.setPreferredSize(new java.awt.Dimension(160, 30));
        startButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                startButtonActionPerformed(evt);
            }
        });
        controlsPanel.add(startButton);

        stopButton.setText("Berhenti");
        // setRunning toggles the visibility of this button and the start button in opposite
        // directions, so exactly one of them is shown.
        stopButton.setVisible(false); // Awalnya tersembunyi
        stopButton.setPreferredSize(new java.awt.Dimension(80, 30));
        stopButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                stopButtonActionPerformed(evt);
            }
        });
        controlsPanel.add(stopButton);

        configPanel.add(controlsPanel, java.awt.BorderLayout.CENTER);

        // Panel Bantuan
        helpLabel.setText("Pilih perangkat di bawah dan klik 'Mulai Unduh Otomatis' untuk memulai unduh terjadwal");
        helpLabel.setFont(helpLabel.getFont().deriveFont(java.awt.Font.ITALIC, 11f));
        helpLabel.setForeground(new java.awt.Color(128, 128, 128));
        configPanel.add(helpLabel, java.awt.BorderLayout.SOUTH);

        add(configPanel, java.awt.BorderLayout.NORTH);

        // Panel Konten Utama
        mainContentPanel.setLayout(new java.awt.BorderLayout(5, 5));

        // Tabel Perangkat
        deviceTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        // Single-row selection only affects row highlighting; which devices are used is decided by
        // the checkbox column, not by the selected row.
        deviceTable.setRowHeight(25);
        tableScrollPane.setViewportView(deviceTable);

        // Kontrol tabel
        javax.swing.JPanel tableControlsPanel = new javax.swing.JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 5, 5));

        selectAllCheckBox = new javax.swing.JCheckBox("Pilih Semua Perangkat");
        // Clicking the box ticks or clears every row through the table model.
        selectAllCheckBox.addActionListener(evt -> selectAllCheckBoxActionPerformed(evt));
        tableControlsPanel.add(selectAllCheckBox);

        mainContentPanel.add(tableControlsPanel, java.awt.BorderLayout.NORTH);
        mainContentPanel.add(tableScrollPane, java.awt.BorderLayout.CENTER);

        // Panel Status
        statusPanel.setBorder(javax.swing.BorderFactory.createCompoundBorder(
            javax.swing.BorderFactory.createTitledBorder("Status"),
            javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10)));
        // A preferred width of 200 with height 0 lets the EAST slot of the BorderLayout stretch
        // the panel to full height while keeping it narrow.
        statusPanel.setPreferredSize(new java.awt.Dimension(200, 0));
        statusPanel.setLayout(new javax.swing.BoxLayout(statusPanel, javax.swing.BoxLayout.Y_AXIS));

        // Label status
        statusLabel.setText("Berhenti");
        statusLabel.setFont(statusLabel.getFont().deriveFont(java.awt.Font.BOLD, 14f));
        statusLabel.setForeground(new java.awt.Color(255, 0, 0));
        statusPanel.add(statusLabel);
        statusPanel.add(javax.swing.Box.createVerticalStrut(10));

        // Info waktu
        lastRunLabel.setText("Terakhir: Belum pernah");
        lastRunLabel.setFont(lastRunLabel.getFont().deriveFont(11f));
        statusPanel.add(lastRunLabel);
        statusPanel.add(javax.swing.Box.createVerticalStrut(5));

        nextRunLabel.setText("Berikutnya: N/A");
        nextRunLabel.setFont(nextRunLabel.getFont().deriveFont(11f));
        statusPanel.add(nextRunLabel);
        statusPanel.add(javax.swing.Box.createVerticalStrut(5));

        timeRemainingLabel.setText("Sisa waktu: N/A");
        timeRemainingLabel.setFont(timeRemainingLabel.getFont().deriveFont(java.awt.Font.BOLD, 11f));
        timeRemainingLabel.setForeground(new java.awt.Color(0, 100, 200));
        statusPanel.add(timeRemainingLabel);
        // The glue takes up leftover vertical space, so the labels stay packed at the top of the
        // status panel.
        statusPanel.add(javax.swing.Box.createVerticalGlue());

        mainContentPanel.add(statusPanel, java.awt.BorderLayout.EAST);

        add(mainContentPanel, java.awt.BorderLayout.CENTER);

        // Panel Bawah
        bottomPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10));
        bottomPanel.setLayout(new java.awt.BorderLayout(10, 10));

        actionPanel.setLayout(new java.awt.FlowLayout(
            java.awt.FlowLayout.RIGHT, 5, 0));

        closeButton.setText("Tutup");
        closeButton.setPreferredSize(new java.awt.Dimension(100, 30));
        closeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                closeButtonActionPerformed(evt);
            }
        });
        actionPanel.add(closeButton);

        bottomPanel.add(actionPanel, java.awt.BorderLayout.EAST);
        // Bottom panel and status bar share one SOUTH panel
        javax.swing.JPanel bottomWrapper = new javax.swing.JPanel(new java.awt.BorderLayout());
        bottomWrapper.add(bottomPanel, java.awt.BorderLayout.CENTER);
        bottomWrapper.add(statusBar, java.awt.BorderLayout.SOUTH);
        // The wrapper is needed because a BorderLayout holds only one component in SOUTH; the
        // action buttons sit above the status bar.
        add(bottomWrapper, java.awt.BorderLayout.SOUTH);

        // pack sizes the window from the layout, using the 800x600 preferred size set above.
        pack();
    }

    /**
     * Setup komponen custom.
     */
    private void setupCustomComponents() {
        // Setup combo box interval
        intervalUnitComboBox.setSelectedIndex(1); // Default ke Jam

        // Setup model tabel
        tableModel = new DeviceTableModel();
        // This replaces the JTable's default model, so the column-count checks below see the five
        // columns of DeviceTableModel.
        deviceTable.setModel(tableModel);

        // Nonaktifkan pengurutan ulang kolom
        deviceTable.getTableHeader().setReorderingAllowed(false);

        // Atur center alignment untuk kolom status
        javax.swing.table.DefaultTableCellRenderer centerRenderer = new javax.swing.table.DefaultTableCellRenderer();
        centerRenderer.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        // Column 4 is the Status column; the guard keeps the index in range if the model ever has
        // fewer columns.
        if (deviceTable.getColumnCount() > 4) {
            deviceTable.getColumnModel().getColumn(4).setCellRenderer(centerRenderer);
        }

        // Set lebar kolom
        if (deviceTable.getColumnCount() >= 5) {
            // The checkbox column is capped at 50 px because it holds only a tick box; the other
            // widths are just preferences that the table may still adjust.
            deviceTable.getColumnModel().getColumn(0).setPreferredWidth(50);
            deviceTable.getColumnModel().getColumn(0).setMaxWidth(50);
            deviceTable.getColumnModel().getColumn(1).setPreferredWidth(200);
            deviceTable.getColumnModel().getColumn(2).setPreferredWidth(150);
            deviceTable.getColumnModel().getColumn(3).setPreferredWidth(80);
            deviceTable.getColumnModel().getColumn(4).setPreferredWidth(100);
        }

        // Status awal
        statusBar.showInfo("Pilih perangkat dan atur interval untuk memulai unduh otomatis");

        // Pusatkan window
        DialogUtils.centerWindow(this);
    }

    /**
     * Memulihkan perangkat yang dipilih dari state controller.
     */
    private void restoreSelectedDevices() {
        // Only applied while the controller is running; otherwise loadDevices ticks every row
        // instead.
        if (controller.isRunning()) {
            // Get devices from controller
            java.util.List<MachineInfo> selectedDevices = controller.getSelectedDevices();
            // selectDevices only sets ticks to true, so rows not in the controller's list keep the
            // false value that setDevices gave them.
            if (selectedDevices != null && !selectedDevices.isEmpty()) {
                // Restore table selections
                tableModel.selectDevices(selectedDevices);
            }

            // Restore delete logs setting
            deleteLogsCheckBox.setSelected(controller.isDeleteLogsEnabled());
        }
    }

    /**
     * Setup event listeners.
     */
    private void setupListeners() {
        // Table model listener untuk update "Select All" checkbox
        tableModel.addTableModelListener(e -> {
            // The flag is set during a bulk change from the Select All handler, and the checkbox
            // already matches in that case, so recounting is skipped.
            if (isUpdatingSelection) {
                return; // Prevent recursive calls
            }

            // Update select all checkbox berdasarkan selection state saat ini
            if (e.getColumn() == 0 || e.getColumn() == javax.swing.event.TableModelEvent.ALL_COLUMNS) {
                // Check if table is empty first
                if (tableModel.getRowCount() == 0) {
                    // With no rows, the Select All box keeps whatever state it had instead of
                    // being ticked by an empty all-true check.
                    return; // Don't update anything for empty table
                }

                // Example: three rows ticked true, false, true; the loop stops at row 1,
                // allSelected becomes false, and the box is cleared if it was ticked.
                boolean allSelected = true;
                for (int i = 0; i < tableModel.getRowCount(); i++) {
                    // Reads the Boolean from column 0, the same value selectedRows holds for that
                    // row.
                    if (!(Boolean) tableModel.getValueAt(i, 0)) {
                        allSelected = false;
                        break;
                    }
                }
                // Only update if state actually changed
                if (selectAllCheckBox.isSelected() != allSelected) {
                    // The flag is raised around the programmatic change, so any re-entry into the
                    // Select All handler or this listener returns early.
                    isUpdatingSelection = true;
                    selectAllCheckBox.setSelected(allSelected);
                    isUpdatingSelection = false;
                }
            }
        });
    }

    /**
     * Memuat semua perangkat aktif dari database.
     */
    private void loadDevices() {
        try {
            // Only active devices are listed; a SQLException leaves the table as it was and goes
            // to the catch block.
            java.util.List<MachineInfo> devices = deviceDao.getAllActiveDevices();
            // setDevices resets every tick to false, so the restore or select-all step below has
            // to come after it.
            tableModel.setDevices(devices);

            // For an empty list the table listener returns early, so the Select All box stays
            // unticked.
            if (devices.isEmpty()) {
                statusBar.showWarning("Tidak ada perangkat terkonfigurasi. Tambahkan perangkat terlebih dahulu.");
            } else {
                // Pulihkan seleksi dari state controller, atau select all by default
                if (controller.isRunning()) {
                    restoreSelectedDevices();
                } else {
                    tableModel.selectAll(); // Pilih semua secara default
                }
            }
        } catch (java.sql.SQLException e) {
            statusBar.showError("Gagal memuat perangkat");
            // The status bar shows a short message and the dialog carries the exception detail.
            DialogUtils.showError(this, "Gagal memuat perangkat dari database", e);
        }
    }

    // Implementasi Action Handler

    /**
     * Menangani aksi tombol mulai - mendelegasikan ke controller.
     */
    private void startButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Validasi input sebelum delegasi ke controller
        java.util.List<MachineInfo> selectedDevices = tableModel.getSelectedDevices();
        // An empty table also has no ticked rows, so it is caught here too. After validation the
        // controller gets the spinner value, the unit label, both checkbox states and the ticked
        // devices. The buttons are not swapped here; that waits for onAutoDownloadStateChanged.
        if (selectedDevices.isEmpty()) {
            DialogUtils.showWarning(this, "Pilih setidaknya satu perangkat untuk unduh otomatis");
            return;
        }

        if (tableModel.isEmpty()) {
            DialogUtils.showWarning(this, "Tidak ada perangkat tersedia. Tambahkan perangkat terlebih dahulu.");
            return;
        }

        // Delegasikan ke controller
        controller.startAutoDownload(
            (Integer) intervalSpinner.getValue(),
            (String) intervalUnitComboBox.getSelectedItem(),
            deleteLogsCheckBox.isSelected(),
            selectedDevices,
            immediateCheckBox.isSelected()
        );
    }

    /**
     * Menangani aksi tombol stop - mendelegasikan ke controller.
     */
    private void stopButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // As with start, the UI changes only when the controller reports the new state through
        // onAutoDownloadStateChanged.
        controller.stopAutoDownload();
    }

    /**
     * Menangani aksi checkbox Select All.
     */
    private void selectAllCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {
        // Returns when the table listener is itself changing the checkbox, so a programmatic
        // update is not turned into a bulk select or deselect.
        if (isUpdatingSelection) {
            return; // Hindari loop rekursif
        }

        // selectAll and deselectAll fire a data-changed event; with the flag raised, the table
        // listener ignores it instead of recounting.
        isUpdatingSelection = true;
        if (selectAllCheckBox.isSelected()) {
            tableModel.selectAll();
        } else {
            tableModel.deselectAll();
        }
        isUpdatingSelection = false;
    }

    /**
     * Menangani aksi tombol tutup.
     * State dipertahankan dalam controller
     */
    private void closeButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Closing through this button calls dispose, which only unsubscribes this window, so a
        // running schedule keeps going; declining the confirmation leaves the window open.
        if (controller.isRunning()) {
            if (DialogUtils.confirm(this,
                "Unduh otomatis sedang berjalan. Lanjutkan di background dan tutup?",
                "Konfirmasi Tutup")) {
                dispose(); // Panggil dispose, akan trigger removeListener
            }
        } else {
            dispose(); // Panggil dispose, akan trigger removeListener
        }
    }

    // Implementasi Auto Download Listener

    @Override
    public void onAutoDownloadStateChanged(boolean running) {
        // Wrapping the update lets the controller call this from any thread while setRunning still
        // runs on the event dispatch thread.
        javax.swing.SwingUtilities.invokeLater(() -> setRunning(running));
    }

    @Override
    public void onLastRunUpdated(String time) {
        // The time string is shown exactly as the controller formats it.
        javax.swing.SwingUtilities.invokeLater(() -> setLastRun(time));
    }

    @Override
    public void onNextRunUpdated(String time) {
        javax.swing.SwingUtilities.invokeLater(() -> setNextRun(time));
    }

    @Override
    public void onTimeRemainingUpdated(String time) {
        javax.swing.SwingUtilities.invokeLater(() -> setTimeRemaining(time));
    }

    @Override
    public void onStatusMessage(String message, com.jallalin.attendance.controllers.AutoDownloadController.StatusType type) {
        javax.swing.SwingUtilities.invokeLater(() -> {
            // Each status type is shown with the StatusBar method of matching severity.
            switch (type) {
                case INFO:
                    statusBar.showInfo(message);
                    break;
                case SUCCESS:
                    statusBar.showSuccess(message);
                    break;
                case WARNING:
                    statusBar.showWarning(message);
                    break;
                case ERROR:
                    statusBar.showError(message);
                    break;
            }
        });
    }

    /**
     * Memperbarui status running/stopped.
     */
    public void setRunning(boolean running) {
        // Exactly one of the start and stop buttons is visible at a time.
        startButton.setVisible(!running);
        stopButton.setVisible(running);

        // Nonaktifkan kontrol input ketika berjalan
        intervalSpinner.setEnabled(!running);
        intervalUnitComboBox.setEnabled(!running);
        deleteLogsCheckBox.setEnabled(!running);
        // Every input is driven by the same flag, so all of them flip together on each state
        // change.
        immediateCheckBox.setEnabled(!running);
        selectAllCheckBox.setEnabled(!running);

        // Perbarui label status
        if (running) {
            statusLabel.setText("Berjalan");
            statusLabel.setForeground(new java.awt.Color(34, 139, 34)); // hijau tua
        } else {
            statusLabel.setText("Berhenti");
            statusLabel.setForeground(java.awt.Color.RED);
        }
    }

    /**
     * Memperbarui tampilan waktu terakhir dijalankan.
     */
    public void setLastRun(String time) {
        // The time text is shown as passed in, after a fixed prefix; the same pattern applies to
        // the next-run and remaining-time labels.
        lastRunLabel.setText("Terakhir: " + time);
    }

    /**
     * Memperbarui tampilan waktu berikutnya dijalankan.
     */
    public void setNextRun(String time) {
        nextRunLabel.setText("Berikutnya: " + time);
    }

    /**
     * Memperbarui tampilan sisa waktu.
     */
    public void setTimeRemaining(String time) {
        timeRemainingLabel.setText("Sisa waktu: " + time);
    }

    /**
     * Mendapatkan perangkat yang dipilih.
     *
     * @return List perangkat yang dipilih
     */
    public java.util.List<MachineInfo> getSelectedDevices() {
        // Reads the current ticks, not the controller's stored list, so it reflects any unsaved
        // changes the user has made.
        return tableModel.getSelectedDevices();
    }

    // Kelas Inner Model Tabel

    /**
     * Model tabel kustom untuk perangkat dengan kolom checkbox.
     */
    public static class DeviceTableModel extends javax.swing.table.AbstractTableModel {
        /**
         * Column 0 holds the tick, columns 1 to 3 come from MachineInfo, and column 4 is fixed
         * text.
         */
        private final String[] columnNames = { "Pilih", "Nama Perangkat", "Alamat IP", "Port", "Status" };
        /**
         * Declaring Boolean for column 0 makes JTable use its standard checkbox renderer and
         * editor for that column.
         */
        private final Class<?>[] columnTypes = { Boolean.class, String.class, String.class, Integer.class, String.class };
        private java.util.List<MachineInfo> devices = new java.util.ArrayList<>();
        /**
         * A parallel list the same size as devices; entry i is the tick for row i, and setDevices
         * rebuilds both lists together.
         */
        private java.util.List<Boolean> selectedRows = new java.util.ArrayList<>();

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
            // Only the tick column can be edited; the device fields are read-only in the table.
            return columnIndex == 0; // Hanya kolom checkbox yang bisa diedit
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // A row outside the range returns null instead of throwing.
            if (rowIndex < 0 || rowIndex >= devices.size()) {
                return null;
            }

            MachineInfo device = devices.get(rowIndex);
            switch (columnIndex) {
                case 0:
                    return selectedRows.get(rowIndex);
                case 1:
                    return device.getName();
                case 2:
                    return device.getIpAddress();
                case 3:
                    return device.getPort();
                case 4:
                    // The status column always shows the same text, whatever the device's actual
                    // state.
                    return "Siap";
                default:
                    return null;
            }
        }

        @Override
        public void setValueAt(Object value, int rowIndex, int columnIndex) {
            if (columnIndex == 0) {
                selectedRows.set(rowIndex, (Boolean) value);
                // This event names column 0, so the frame's listener recounts and updates the
                // Select All box.
                fireTableCellUpdated(rowIndex, columnIndex);
            }
        }

        /**
         * Mengatur daftar perangkat dan inisialisasi pilihan.
         */
        public void setDevices(java.util.List<MachineInfo> devices) {
            // A copy is taken, so later changes to the caller's list do not alter the table rows.
            this.devices = new java.util.ArrayList<>(devices);
            this.selectedRows = new java.util.ArrayList<>();

            // Inisialisasi semua pilihan sebagai false
            for (int i = 0; i < devices.size(); i++) {
                selectedRows.add(false);
            }

            // A data-changed event reports ALL_COLUMNS, which the frame's listener also handles.
            fireTableDataChanged();
        }

        /**
         * Memilih semua perangkat.
         */
        public void selectAll() {
            // Changes the ticks in place; the device list is unchanged.
            for (int i = 0; i < selectedRows.size(); i++) {
                selectedRows.set(i, true);
            }
            fireTableDataChanged();
        }

        /**
         * Batalkan pemilihan semua perangkat.
         */
        public void deselectAll() {
            for (int i = 0; i < selectedRows.size(); i++) {
                selectedRows.set(i, false);
            }
            fireTableDataChanged();
        }

        /**
         * Memilih perangkat tertentu dari daftar MachineInfo.
         */
        public void selectDevices(java.util.List<MachineInfo> devicesToSelect) {
            // A null or empty list returns without firing an event, leaving the current ticks as
            // they are.
            if (devicesToSelect == null || devicesToSelect.isEmpty()) {
                return;
            }

            // Buat Set nomor seri untuk pencarian lebih cepat
            java.util.Set<String> serialNumbers = new java.util.HashSet<>();
            // Devices are matched by serial number, not object identity, so freshly loaded
            // MachineInfo objects still match the controller's copies; duplicate serials collapse
            // in the set.
            for (MachineInfo device : devicesToSelect) {
                serialNumbers.add(device.getSerialNumber());
            }

            // Pilih perangkat yang cocok di tabel
            for (int i = 0; i < devices.size(); i++) {
                MachineInfo device = devices.get(i);
                // Example: rows with serials A, B and C and a list holding only B; row 1 is ticked
                // and rows 0 and 2 keep their current values.
                if (serialNumbers.contains(device.getSerialNumber())) {
                    selectedRows.set(i, true);
                }
            }

            fireTableDataChanged();
        }

        /**
         * Mendapatkan perangkat yang dipilih.
         */
        public java.util.List<MachineInfo> getSelectedDevices() {
            // Returns a new list in table-row order, so callers can change it without affecting
            // the model.
            java.util.List<MachineInfo> selected = new java.util.ArrayList<>();
            for (int i = 0; i < selectedRows.size(); i++) {
                if (selectedRows.get(i)) {
                    selected.add(devices.get(i));
                }
            }
            return selected;
        }

        /**
         * Memeriksa apakah tidak ada perangkat yang tersedia.
         */
        public boolean isEmpty() {
            // True only when no rows are loaded at all; a table with rows but no ticks returns
            // false.
            return devices.isEmpty();
        }
    }

    /**
     * Membatalkan operasi saat frame ditutup.
     */
    @Override
    protected void cancelOperation() {
        // Hentikan operasi saat frame ditutup
        if (currentWorker != null && !currentWorker.isDone()) {
            // cancel(true) allows the worker's thread to be interrupted if the task is already
            // running.
            currentWorker.cancel(true);
        }
        // Stop auto download jika sedang berjalan
        if (controller.isRunning()) {
            // Unlike the close button, this path stops the controller's schedule instead of
            // leaving it running.
            controller.stopAutoDownload();
        }
    }

    /**
     * Membersihkan resource kelas ini.
     */
    @Override
    protected void cleanupResources() {
        // Hapus listener dari controller
        controller.removeListener(this);
    }
}
