/*
 * Shows a window for pulling attendance logs from one device and then exporting or saving them.
 * Button handlers only delegate to a DownloadLogController built with this frame and the device.
 * The controller drives the frame back through its public methods: setDownloading, showProgress
 * and setProgress during a run, setLogs with the result, and getTableModel, getStatusBar and
 * getDevice to read state. The rows live in the nested LogTableModel, and whether it is empty
 * decides both which card of the content panel shows and whether export and save are enabled. The
 * close button and cleanupResources close the device connection by IP and port through the shared
 * DeviceConnectionManager.
 */
package com.jallalin.attendance.views;

import attendance.views.BaseFrame;

import com.jallalin.attendance.controllers.DownloadLogController;
import com.jallalin.attendance.models.AttendanceLog;
import com.jallalin.attendance.models.MachineInfo;
import com.jallalin.attendance.services.device.DeviceConnectionManager;
import com.jallalin.attendance.views.components.EmptyDataPanel;
import com.jallalin.attendance.views.components.StatusBar;
import com.jallalin.attendance.views.utils.DialogUtils;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.table.AbstractTableModel;

public class DownloadLogFrame extends BaseFrame {

    /**
     * Renders timestamps in the Waktu column as year-month-day and 24-hour time to the second; it
     * is static so the nested model can use it.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private MachineInfo device;
    private DownloadLogController controller;
    /**
     * Worker of the running operation, handed in through setCurrentWorker; cancelOperation cancels
     * it only while it is unfinished.
     */
    private javax.swing.SwingWorker<?, ?> currentWorker;
    private LogTableModel tableModel;
    private EmptyDataPanel emptyPanel;

    /**
     * Read through isDeleteAfterDownloadSelected; it starts selected and is disabled while a
     * download runs.
     */
    private JCheckBox deleteAfterDownloadCheckBox;

    private javax.swing.JButton closeButton;
    private javax.swing.JButton downloadButton;
    private javax.swing.JButton exportButton;
    private javax.swing.JButton saveButton;

    private javax.swing.JLabel countLabel;
    private javax.swing.JLabel deviceLabel;
    private javax.swing.JLabel ipLabel;
    private javax.swing.JLabel serialLabel;
    private javax.swing.JLabel statusLabel;

    private javax.swing.JProgressBar progressBar;
    private javax.swing.JTable logTable;
    private javax.swing.JScrollPane tableScrollPane;

    private javax.swing.JPanel contentPanel;
    private javax.swing.JPanel progressPanel;
    private javax.swing.JPanel topPanel;
    private javax.swing.JPanel centerPanel;
    private javax.swing.JPanel bottomPanel;
    private javax.swing.JPanel infoPanel;
    private javax.swing.JPanel actionPanel;
    private javax.swing.JPanel mainContainer;

    private StatusBar statusBar;

    /**
     * The controller is created before the components. initComponents must run before
     * setupCustomUI, because setupCustomUI styles the table columns and adds the empty card to the
     * panel that initComponents built.
     */
    public DownloadLogFrame(DeviceFrame parent, MachineInfo device) {
        super(parent, "Unduh Log - " + device.getName());
        this.device = device;
        this.controller = new DownloadLogController(this, device);
        initComponents();
        setupCustomUI();
    }

    private void initComponents() {

        mainContainer = new javax.swing.JPanel();
        topPanel = new javax.swing.JPanel();
        infoPanel = new javax.swing.JPanel();
        deviceLabel = new javax.swing.JLabel();
        ipLabel = new javax.swing.JLabel();
        serialLabel = new javax.swing.JLabel();
        downloadButton = new javax.swing.JButton();
        centerPanel = new javax.swing.JPanel();
        progressPanel = new javax.swing.JPanel();
        statusLabel = new javax.swing.JLabel();
        progressBar = new javax.swing.JProgressBar();
        contentPanel = new javax.swing.JPanel();
        tableScrollPane = new javax.swing.JScrollPane();
        logTable = new javax.swing.JTable();
        bottomPanel = new javax.swing.JPanel();
        countLabel = new javax.swing.JLabel();
        actionPanel = new javax.swing.JPanel();
        exportButton = new javax.swing.JButton();
        saveButton = new javax.swing.JButton();

        deleteAfterDownloadCheckBox = new JCheckBox();

        closeButton = new javax.swing.JButton();
        statusBar = new StatusBar();

        setMinimumSize(new java.awt.Dimension(800, 500));
        setSize(new java.awt.Dimension(1000, 600));
        setLayout(new java.awt.BorderLayout(5, 5));

        mainContainer.setLayout(new java.awt.BorderLayout(5, 5));

        topPanel.setLayout(new java.awt.BorderLayout(10, 10));
        topPanel.setBorder(javax.swing.BorderFactory.createCompoundBorder(
                javax.swing.BorderFactory.createMatteBorder(0, 0, 1, 0, java.awt.Color.LIGHT_GRAY),
                javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10)));
        // Three rows, one each for the device name, the address with its port, and the serial
        // number.
        infoPanel.setLayout(new java.awt.GridLayout(3, 1, 5, 2));
        deviceLabel.setText("Perangkat: " + device.getName());
        infoPanel.add(deviceLabel);
        ipLabel.setText("Alamat IP: " + device.getIpAddress() + ":" + device.getPort());
        infoPanel.add(ipLabel);
        serialLabel.setText("Nomor Seri: " + device.getSerialNumber());
        infoPanel.add(serialLabel);
        topPanel.add(infoPanel, java.awt.BorderLayout.CENTER);

        downloadButton.setText("Unduh Log");
        downloadButton.setFont(downloadButton.getFont().deriveFont(java.awt.Font.BOLD));
        downloadButton.setPreferredSize(new java.awt.Dimension(150, 40));
        downloadButton.addActionListener(evt -> downloadButtonActionPerformed(evt));
        topPanel.add(downloadButton, java.awt.BorderLayout.EAST);

        mainContainer.add(topPanel, java.awt.BorderLayout.NORTH);

        centerPanel.setLayout(new java.awt.BorderLayout(5, 5));

        progressPanel.setLayout(new java.awt.BorderLayout(5, 5));
        progressPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // Stays hidden until showProgress(true) is called.
        progressPanel.setVisible(false);
        statusLabel.setText("Mengunduh log...");
        progressPanel.add(statusLabel, java.awt.BorderLayout.NORTH);
        progressBar.setStringPainted(true);
        progressPanel.add(progressBar, java.awt.BorderLayout.CENTER);
        centerPanel.add(progressPanel, java.awt.BorderLayout.NORTH);

        // Cards are swapped by name. The 'table' card is added here and the 'empty' card in
        // setupCustomUI. A CardLayout first shows the first card added, so the table is visible
        // until showEmptyPanel runs.
        contentPanel.setLayout(new java.awt.CardLayout());

        tableModel = new LogTableModel();

        // Setting the model creates the table's six columns from it, and setupCustomUI relies on
        // this when it looks columns up by index.
        logTable.setModel(tableModel);
        logTable.setRowHeight(25);
        logTable.getTableHeader().setReorderingAllowed(false);
        logTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        tableScrollPane.setViewportView(logTable);
        contentPanel.add(tableScrollPane, "table");

        centerPanel.add(contentPanel, java.awt.BorderLayout.CENTER);

        mainContainer.add(centerPanel, java.awt.BorderLayout.CENTER);

        bottomPanel.setLayout(new java.awt.BorderLayout(10, 10));
        bottomPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10));

        countLabel.setFont(countLabel.getFont().deriveFont(java.awt.Font.BOLD));
        countLabel.setText("Total: 0 data");
        bottomPanel.add(countLabel, java.awt.BorderLayout.WEST);

        actionPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 5, 0));

        deleteAfterDownloadCheckBox.setText("Hapus logs setelah selesai download");
        // Selected by default, so logs are removed from the device after download unless the user
        // unticks it.
        deleteAfterDownloadCheckBox.setSelected(true);
        deleteAfterDownloadCheckBox
                .setToolTipText("Jika dicentang, log pada perangkat akan dihapus setelah berhasil diunduh");
        actionPanel.add(deleteAfterDownloadCheckBox);

        exportButton.setText("Ekspor ke CSV");
        exportButton.setPreferredSize(new java.awt.Dimension(130, 30));
        exportButton.addActionListener(evt -> exportButtonActionPerformed(evt));
        actionPanel.add(exportButton);

        saveButton.setText("Simpan ke Database");
        saveButton.setPreferredSize(new java.awt.Dimension(150, 30));
        saveButton.addActionListener(evt -> saveButtonActionPerformed(evt));
        actionPanel.add(saveButton);
        closeButton.setText("Tutup");
        closeButton.setPreferredSize(new java.awt.Dimension(100, 30));
        closeButton.addActionListener(evt -> closeButtonActionPerformed(evt));
        actionPanel.add(closeButton);

        bottomPanel.add(actionPanel, java.awt.BorderLayout.EAST);

        mainContainer.add(bottomPanel, java.awt.BorderLayout.SOUTH);

        add(mainContainer, java.awt.BorderLayout.CENTER);
        add(statusBar, java.awt.BorderLayout.SOUTH);

        pack();
    }

    private void setupCustomUI() {
        javax.swing.table.DefaultTableCellRenderer centerRenderer = new javax.swing.table.DefaultTableCellRenderer();
        centerRenderer.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        // Centers the columns at indexes 2 and 3, which are Nama and Metode in the model's column
        // order.
        logTable.getColumnModel().getColumn(2).setCellRenderer(centerRenderer);
        logTable.getColumnModel().getColumn(3).setCellRenderer(centerRenderer);

        // Preferred widths are set for indexes 0 to 4; index 5 (Waktu) keeps the table's default
        // width.
        logTable.getColumnModel().getColumn(0).setPreferredWidth(80);
        logTable.getColumnModel().getColumn(1).setPreferredWidth(100);
        logTable.getColumnModel().getColumn(2).setPreferredWidth(150);
        logTable.getColumnModel().getColumn(3).setPreferredWidth(100);
        logTable.getColumnModel().getColumn(4).setPreferredWidth(180);

        emptyPanel = new EmptyDataPanel("Belum Ada Log Diunduh",
                "Klik 'Unduh Log' untuk mengambil log absensi dari perangkat");
        emptyPanel.setIcon("📋");
        contentPanel.add(emptyPanel, "empty");

        statusBar.showInfo("Siap mengunduh log absensi");

        // Starts on the empty card with export and save disabled, because the model holds no rows
        // yet.
        showEmptyPanel();
        updateButtonStates();

        DialogUtils.centerWindow(this);
    }

    private void downloadButtonActionPerformed(java.awt.event.ActionEvent evt) {
        controller.downloadLogs();
    }

    private void exportButtonActionPerformed(java.awt.event.ActionEvent evt) {
        controller.exportToCSV();
    }

    private void saveButtonActionPerformed(java.awt.event.ActionEvent evt) {
        controller.saveLogs();
    }

    public boolean isDeleteAfterDownloadSelected() {
        return deleteAfterDownloadCheckBox.isSelected();
    }

    private void closeButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // While an operation runs (the flag set through setDownloading), the click is ignored so
        // the connection is not closed under it.
        if (operationInProgress)
            return;
        cleanupConnections();
        dispose();
    }

    private void formWindowClosing(java.awt.event.WindowEvent evt) {
        cleanupConnections();
    }

    /**
     * Switches to the empty card and resets the count label but leaves the model untouched, so the
     * button states still follow the model's actual contents.
     */
    private void showEmptyPanel() {
        java.awt.CardLayout layout = (java.awt.CardLayout) contentPanel.getLayout();
        layout.show(contentPanel, "empty");
        countLabel.setText("Total: 0 data");
        updateButtonStates();
    }

    private void showTable() {
        java.awt.CardLayout layout = (java.awt.CardLayout) contentPanel.getLayout();
        layout.show(contentPanel, "table");
        updateButtonStates();
    }

    /**
     * Export and save need at least one row. This check ignores whether a download is running;
     * setDownloading handles that case.
     */
    private void updateButtonStates() {
        boolean hasLogs = !tableModel.isEmpty();
        exportButton.setEnabled(hasLogs);
        saveButton.setEnabled(hasLogs);
    }

    /**
     * While downloading, this locks every control that could start or interfere with another
     * operation. When the download ends, export and save come back only if the model has rows, so
     * a run that found 0 logs leaves them disabled.
     */
    public void setDownloading(boolean downloading) {
        setOperationInProgress(downloading);
        downloadButton.setEnabled(!downloading);
        exportButton.setEnabled(!downloading && !tableModel.isEmpty());
        saveButton.setEnabled(!downloading && !tableModel.isEmpty());
        deleteAfterDownloadCheckBox.setEnabled(!downloading);
        closeButton.setEnabled(!downloading);
    }

    public void showProgress(boolean show) {
        progressPanel.setVisible(show);
    }

    public void setProgress(int value, int max, String message) {
        // The maximum is set before the value because the bar clamps the value to its current
        // range. With an old maximum of 100, setting 250 first would stick at 100 before the new
        // maximum of 500 arrived.
        progressBar.setMaximum(max);
        progressBar.setValue(value);
        progressBar.setString(message);
        statusLabel.setText(message);
    }

    /**
     * logs must not be null, because the model copies it and this method calls isEmpty on it. An
     * empty list shows the empty card with a warning. Otherwise, for example, 42 logs show the
     * table, 'Total: 42 data' and a success message.
     */
    public void setLogs(List<AttendanceLog> logs) {
        tableModel.setLogs(logs);
        if (logs.isEmpty()) {
            showEmptyPanel();
            statusBar.showWarning("Tidak ada log absensi ditemukan di perangkat");
        } else {
            showTable();
            countLabel.setText("Total: " + logs.size() + " data");
            statusBar.showSuccess("Berhasil mengunduh " + logs.size() + " log");
        }
    }

    public LogTableModel getTableModel() {
        return tableModel;
    }

    public StatusBar getStatusBar() {
        return statusBar;
    }

    public MachineInfo getDevice() {
        return device;
    }

    // ==================== Table Model ====================

    public static class LogTableModel extends AbstractTableModel {
        /**
         * Six headers; the frame's column indexes 0 to 5 follow this order.
         */
        private final String[] columnNames = { "Urutan", "ID Karyawan", "Nama", "Metode", "Operasi", "Waktu" };
        /**
         * Always a copy owned by the model, never the caller's list, so changes made elsewhere
         * cannot alter the rows without a table event.
         */
        private List<AttendanceLog> logs;

        public LogTableModel() {
            this.logs = new ArrayList<>();
        }

        @Override
        public int getRowCount() {
            return logs.size();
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
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // Guards against stale indexes by returning null instead of throwing.
            if (rowIndex < 0 || rowIndex >= logs.size())
                return null;

            AttendanceLog log = logs.get(rowIndex);
            switch (columnIndex) {
                case 0:
                    // Shows a 1-based position rather than a stored value: row 0 shows 1.
                    return rowIndex + 1;
                case 1:
                    return log.getEmployeeId();
                case 2:
                    // A null name renders as an empty cell.
                    return log.getName() != null ? log.getName() : "";
                case 3:
                    return getVerificationMethodName(log.getVerificationMethod());
                case 4:
                    return getOperationTypeName(log.getOperationType());
                case 5:
                    // A null timestamp renders as an empty cell instead of failing in format.
                    return log.getTimestamp() != null ? log.getTimestamp().format(DATE_FORMATTER) : "";
                default:
                    return null;
            }
        }

        /**
         * Codes 0 to 5 and 15 have names. Any other code, for example 7, shows as 'Tidak Diketahui
         * (7)', so unknown values remain visible.
         */
        private String getVerificationMethodName(int method) {
            switch (method) {
                case 0:
                    return "Password";
                case 1:
                    return "Fingerprint";
                case 2:
                    return "Card";
                case 3:
                    return "Face + Fingerprint";
                case 4:
                    return "Face + Password";
                case 5:
                    return "Face + Card";
                case 15:
                    return "Face";
                default:
                    return "Tidak Diketahui (" + method + ")";
            }
        }

        /**
         * Codes 0 to 5 map to names; any other code shows raw, for example 9 as 'Type 9'.
         */
        private String getOperationTypeName(int type) {
            switch (type) {
                case 0:
                    return "Check In";
                case 1:
                    return "Check Out";
                case 2:
                    return "Break Out";
                case 3:
                    return "Break In";
                case 4:
                    return "OT In";
                case 5:
                    return "OT Out";
                default:
                    return "Type " + type;
            }
        }

        public void setLogs(List<AttendanceLog> logs) {
            // Copies the list, so later edits to the caller's list do not change rows without
            // firing an event.
            this.logs = new ArrayList<>(logs);
            fireTableDataChanged();
        }

        public void clear() {
            this.logs.clear();
            // Only notifies table listeners; the frame's count label and card are not changed
            // here.
            fireTableDataChanged();
        }

        public List<AttendanceLog> getAllLogs() {
            // Returns a copy, so callers can edit it without affecting the rows shown.
            return new ArrayList<>(logs);
        }

        public boolean isEmpty() {
            return logs.isEmpty();
        }
    }

    public void setCurrentWorker(javax.swing.SwingWorker<?, ?> worker) {
        this.currentWorker = worker;
    }

    private void cleanupConnections() {
        // Closes the shared connection looked up by the device's IP and port, not an object held
        // by this frame.
        DeviceConnectionManager.getInstance().closeConnection(device.getIpAddress(), device.getPort());
    }

    @Override
    protected void cancelOperation() {
        // Does nothing when there is no worker or it has finished. cancel(true) also interrupts
        // the worker thread if it is running.
        if (currentWorker != null && !currentWorker.isDone()) {
            currentWorker.cancel(true);
        }
    }

    @Override
    protected void cleanupResources() {
        // Closes the device connection, the same step the close button takes before disposing.
        cleanupConnections();
    }
}
