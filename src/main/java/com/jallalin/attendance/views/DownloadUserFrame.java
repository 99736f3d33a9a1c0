/*
 * Shows the employees read from one attendance device in a checkbox table and lets the user act on
 * them: list them, save the ticked ones to the database, edit or delete one on the device,
 * bulk-change NIKs from an .xlsx file, and clear face templates by NIK. Device work either goes
 * through DownloadUserController, which is given this frame and can call back through the public
 * setters near the end, or runs in a SwingWorker whose doInBackground calls the controller off the
 * event thread and whose done() updates the status bar and shows a result dialog. The update, NIK
 * import and face-clear workers are bracketed by setDownloading to lock the buttons, and
 * currentWorker holds the latest of them so cancelOperation can stop it. The nested UserTableModel
 * keeps the full list, a filtered view and a parallel list of tick flags, and each event it fires
 * re-runs updateButtonStates.
 */
package com.jallalin.attendance.views;

import attendance.views.BaseFrame;

import com.jallalin.attendance.controllers.DownloadUserController;
import com.jallalin.attendance.models.MachineInfo;
import com.jallalin.attendance.models.UserInfo;
import com.jallalin.attendance.services.audit.AuditLogger;
import com.jallalin.attendance.services.database.EmployeeDao;
import com.jallalin.attendance.services.device.DeviceConnectionManager;
import com.jallalin.attendance.services.device.TargetmaxAdapter;
import com.jallalin.attendance.views.components.EmptyDataPanel;
import com.jallalin.attendance.views.dialogs.UserDetailDialog;
import com.jallalin.attendance.views.utils.DialogUtils;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Frame for downloading and managing Karyawan from device
 * Displays Karyawan in a table with data saving capabilities
 */
public class DownloadUserFrame extends BaseFrame {
    
    /**
     * The one device every action in this frame targets; its port decides the Targetmax check, and
     * its IP and port key the connection closed on cleanup.
     */
    private MachineInfo device;
    private DownloadUserController controller;
    /**
     * Set by applyUserUpdate, the NIK import and runFaceClear to the worker they start, so
     * cancelOperation can cancel whichever of them ran last.
     */
    private SwingWorker<?, ?> currentWorker;
    
    // UI Components
    private UserTableModel tableModel;
    /**
     * The "empty" card of contentPanel, shown in place of the table whenever no rows are listed.
     */
    private EmptyDataPanel emptyPanel;
    
    // Constructor
    public DownloadUserFrame(DeviceFrame parent, MachineInfo device) {
        // device must be non-null here, since its name is read for the title before any field is
        // assigned.
        super(parent, "Unduh Karyawan - " + device.getName());
        // device and controller are assigned before initComponents because the info labels read
        // device, and the controller receives this frame so it can call the public methods further
        // down.
        this.device = device;
        this.controller = new DownloadUserController(this, device);
        
        // Order matters: initComponents gives userTable its model, setupCustomUI then configures
        // columns 0 to 6 and adds the "empty" card, and setupListeners attaches to tableModel,
        // which exists only after initComponents.
        initComponents();
        setupCustomUI();
        setupListeners();
    }
    
    // Generated form components
    private javax.swing.JButton closeButton;
    private javax.swing.JButton deselectAllButton;
    private javax.swing.JButton downloadButton;
    private javax.swing.JButton importNikButton;
    private javax.swing.JButton clearFaceButton;
    private javax.swing.JButton saveButton;
    private javax.swing.JButton selectAllButton;
    private javax.swing.JButton searchButton;

    private javax.swing.JLabel deviceLabel;
    private javax.swing.JLabel ipLabel;
    private javax.swing.JLabel serialLabel;
    private javax.swing.JLabel statusLabel;
    private javax.swing.JLabel searchLabel;

    private javax.swing.JTextField searchField;
    private javax.swing.JProgressBar progressBar;

    private javax.swing.JTable userTable;
    private javax.swing.JScrollPane tableScrollPane;
    private javax.swing.JPanel contentPanel;
    private javax.swing.JPanel searchPanel;
    private javax.swing.JPanel progressPanel;
    private javax.swing.JPanel topPanel;
    private javax.swing.JPanel centerPanel;
    private javax.swing.JPanel bottomPanel;
    private javax.swing.JPanel infoPanel;
    private javax.swing.JPanel selectionPanel;
    private javax.swing.JPanel actionPanel;
    private com.jallalin.attendance.views.components.StatusBar statusBar;
    /** Set while a task runs, so a ticked box does not enable saving meanwhile. */
    private boolean downloading;
    private java.awt.Container mainContainer;
    // End of variables declaration

    private void initComponents() {
        // mainContainer holds the top, center and bottom areas; the status bar is added beside it
        // in the content pane's SOUTH slot.
        mainContainer = new java.awt.Container();
        topPanel = new javax.swing.JPanel();
        infoPanel = new javax.swing.JPanel();
        deviceLabel = new javax.swing.JLabel();
        ipLabel = new javax.swing.JLabel();
        serialLabel = new javax.swing.JLabel();
        downloadButton = new javax.swing.JButton();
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
        selectionPanel = new javax.swing.JPanel();
        selectAllButton = new javax.swing.JButton();
        deselectAllButton = new javax.swing.JButton();
        actionPanel = new javax.swing.JPanel();
        importNikButton = new javax.swing.JButton();
        clearFaceButton = new javax.swing.JButton();
        saveButton = new javax.swing.JButton();
        closeButton = new javax.swing.JButton();
        statusBar = new com.jallalin.attendance.views.components.StatusBar();

        setMinimumSize(new java.awt.Dimension(700, 500));
        setSize(new java.awt.Dimension(900, 600));

        mainContainer.setLayout(new java.awt.BorderLayout(5, 5));

        topPanel.setLayout(new java.awt.BorderLayout(10, 10));
        topPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY),
            BorderFactory.createEmptyBorder(10, 10, 10, 10)));

        // Three rows, one column, one row for each device label below.
        infoPanel.setLayout(new java.awt.GridLayout(3, 1, 5, 2));

        deviceLabel.setText("Perangkat: " + device.getName());
        infoPanel.add(deviceLabel);

        ipLabel.setText("Alamat IP: " + device.getIpAddress() + ":" + device.getPort());
        infoPanel.add(ipLabel);

        serialLabel.setText("Nomor Seri: " + device.getSerialNumber());
        infoPanel.add(serialLabel);

        topPanel.add(infoPanel, java.awt.BorderLayout.CENTER);

        downloadButton.setText("Tampilkan Karyawan");
        downloadButton.setFont(downloadButton.getFont().deriveFont(java.awt.Font.BOLD));
        downloadButton.setPreferredSize(new java.awt.Dimension(150, 40));
        // Each listener in this method only forwards to a private handler further down, so
        // behaviour lives in those handlers.
        downloadButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                downloadButtonActionPerformed(evt);
            }
        });
        topPanel.add(downloadButton, java.awt.BorderLayout.EAST);

        mainContainer.add(topPanel, java.awt.BorderLayout.NORTH);

        centerPanel.setLayout(new java.awt.BorderLayout(5, 5));

        searchPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 10, 10));

        searchLabel.setText("Cari:");
        searchPanel.add(searchLabel);

        searchField.setColumns(20);
        // Pressing Enter in the field runs the same search as the Cari button.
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

        progressPanel.setLayout(new java.awt.BorderLayout(5, 5));
        progressPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // Hidden until the NIK import or a face clear calls showProgress(true); their done()
        // methods hide it again.
        progressPanel.setVisible(false);

        statusLabel.setText("Mengunduh Karyawan...");
        progressPanel.add(statusLabel, java.awt.BorderLayout.NORTH);

        // Makes the bar draw the message passed to setProgress instead of a percentage.
        progressBar.setStringPainted(true);
        progressPanel.add(progressBar, java.awt.BorderLayout.CENTER);

        javax.swing.JPanel topCenterPanel = new javax.swing.JPanel(new java.awt.BorderLayout());
        topCenterPanel.add(searchPanel, java.awt.BorderLayout.NORTH);
        topCenterPanel.add(progressPanel, java.awt.BorderLayout.CENTER);

        centerPanel.add(topCenterPanel, java.awt.BorderLayout.NORTH);

        // CardLayout shows one card at a time: "table" added here and "empty" added in
        // setupCustomUI; the first card added is shown until showEmptyPanel switches.
        contentPanel.setLayout(new java.awt.CardLayout());

        // The model keeps a reference to this frame; it must exist before setupCustomUI and
        // setupListeners, which read its columns and add a listener to it.
        tableModel = new UserTableModel(this);
        userTable.setModel(tableModel);
        userTable.setRowHeight(25);
        userTable.getTableHeader().setReorderingAllowed(false);
        // Row selection only drives double-click; users are picked for saving through the
        // checkboxes in column 0.
        userTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        tableScrollPane.setViewportView(userTable);

        contentPanel.add(tableScrollPane, "table");

        centerPanel.add(contentPanel, java.awt.BorderLayout.CENTER);

        mainContainer.add(centerPanel, java.awt.BorderLayout.CENTER);

        bottomPanel.setLayout(new java.awt.BorderLayout(10, 10));
        bottomPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        selectionPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 5, 0));

        selectAllButton.setText("Pilih Semua");
        selectAllButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                selectAllButtonActionPerformed(evt);
            }
        });
        selectionPanel.add(selectAllButton);

        deselectAllButton.setText("Batal Pilih");
        deselectAllButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                deselectAllButtonActionPerformed(evt);
            }
        });
        selectionPanel.add(deselectAllButton);

        bottomPanel.add(selectionPanel, java.awt.BorderLayout.WEST);

        actionPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 5, 0));

        importNikButton.setText("Ubah NIK dari Excel");
        importNikButton.setPreferredSize(new java.awt.Dimension(170, 30));
        importNikButton.setToolTipText("Ubah NIK karyawan pada perangkat secara massal dari file Excel (.xlsx)");
        importNikButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                importNikButtonActionPerformed(evt);
            }
        });
        actionPanel.add(importNikButton);

        clearFaceButton.setText("Perbaiki Duplikasi Muka");
        clearFaceButton.setPreferredSize(new java.awt.Dimension(190, 30));
        clearFaceButton.setToolTipText("Hapus template wajah yang menyebabkan 'Duplikasi Muka' (targetkan NIK lama)");
        clearFaceButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                clearFaceButtonActionPerformed(evt);
            }
        });
        actionPanel.add(clearFaceButton);

        saveButton.setText("Simpan ke Database");
        saveButton.setPreferredSize(new java.awt.Dimension(160, 30));
        saveButton.setToolTipText("Unduh template via TCP dan simpan Karyawan ke database");
        saveButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveButtonActionPerformed(evt);
            }
        });
        actionPanel.add(saveButton);

        closeButton.setText("Tutup");
        closeButton.setPreferredSize(new java.awt.Dimension(100, 30));
        closeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                closeButtonActionPerformed(evt);
            }
        });
        actionPanel.add(closeButton);

        bottomPanel.add(actionPanel, java.awt.BorderLayout.EAST);

        mainContainer.add(bottomPanel, java.awt.BorderLayout.SOUTH);

        getContentPane().add(mainContainer, java.awt.BorderLayout.CENTER);
        getContentPane().add(statusBar, java.awt.BorderLayout.SOUTH);

        // pack resizes the window to its components' preferred sizes, so the 900x600 set above may
        // not survive; the 700x500 minimum still applies.
        pack();
    }
    
    private void setupCustomUI() {
        // Setup center aligned renderer for specific columns
        DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
        centerRenderer.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);

        // Columns 3 to 5 are Hak Akses, Aktif and Tersimpan; these indices follow the order of
        // columnNames in UserTableModel, so changing that array shifts every index in this method.
        userTable.getColumnModel().getColumn(3).setCellRenderer(centerRenderer);
        userTable.getColumnModel().getColumn(4).setCellRenderer(centerRenderer);
        userTable.getColumnModel().getColumn(5).setCellRenderer(centerRenderer);

        // Setup Delete button renderer and editor for Action column (index 6)
        JButton deleteButton = new JButton("Hapus");
        // A single button instance serves as the renderer for every row, since a renderer only
        // paints and never receives clicks.
        deleteButton.setFocusPainted(false);

        TableCellRenderer buttonRenderer = new TableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value,
                                                          boolean isSelected, boolean hasFocus,
                                                          int row, int column) {
                return deleteButton;
            }
        };

        // DefaultCellEditor needs a component to wrap; the JCheckBox is only that base, as the
        // override below returns a fresh button each time editing starts in column 6.
        TableCellEditor buttonEditor = new DefaultCellEditor(new JCheckBox()) {
            @Override
            public Component getTableCellEditorComponent(JTable table, Object value,
                                                        boolean isSelected, int row, int column) {
                JButton btn = new JButton("Hapus");
                btn.addActionListener(e -> {
                    // Editing is stopped before the delete so the table leaves edit mode before
                    // the confirm dialog opens; row is the table row captured when editing began
                    // and is looked up directly in the model's current view.
                    stopCellEditing();
                    deleteUserFromDevice(row);
                });
                return btn;
            }
        };

        userTable.getColumnModel().getColumn(6).setCellRenderer(buttonRenderer);
        userTable.getColumnModel().getColumn(6).setCellEditor(buttonEditor);

        // Set column widths
        userTable.getColumnModel().getColumn(0).setPreferredWidth(50);  // Select
        // The max width keeps the checkbox column narrow however wide the table grows; column 6 is
        // capped the same way below.
        userTable.getColumnModel().getColumn(0).setMaxWidth(50);
        userTable.getColumnModel().getColumn(1).setPreferredWidth(120); // ID Karyawan
        userTable.getColumnModel().getColumn(2).setPreferredWidth(250); // Nama
        userTable.getColumnModel().getColumn(3).setPreferredWidth(100); // Privilege
        userTable.getColumnModel().getColumn(4).setPreferredWidth(80);  // Enabled
        userTable.getColumnModel().getColumn(5).setPreferredWidth(80);  // Saved
        userTable.getColumnModel().getColumn(6).setPreferredWidth(80);  // Aksi
        userTable.getColumnModel().getColumn(6).setMaxWidth(80);
        
        // Create empty panel for "no data" state
        emptyPanel = new EmptyDataPanel(
            "Belum Ada Karyawan Diunduh", 
            "Klik 'Tampilkan Karyawan' untuk mengambil data dari perangkat"
        );
        emptyPanel.setIcon("👤");
        contentPanel.add(emptyPanel, "empty");
        
        // Set initial status
        statusBar.showInfo("Siap mengunduh Karyawan dari perangkat");
        
        // Show empty panel initially
        showEmptyPanel();
        
        // Update button states
        updateButtonStates();
        
        // Center window on screen
        DialogUtils.centerWindow(this);
    }
    
    private void setupListeners() {
        // Add table model listener to track changes
        tableModel.addTableModelListener(e -> {
            updateButtonStates();
        });

        // Double-click row to view/edit Karyawan detail
        userTable.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                // Only double clicks open the dialog; rowAtPoint returns -1 when the click lands
                // below the last row.
                if (evt.getClickCount() == 2) {
                    int row = userTable.rowAtPoint(evt.getPoint());
                    int col = userTable.columnAtPoint(evt.getPoint());
                    // Columns 0 and 6 are skipped so double-clicking a checkbox or the Hapus
                    // button does not also open the detail dialog.
                    if (row < 0 || col == 0 || col == 6) {
                        return;
                    }
                    showUserDetail(row);
                }
            }
        });
    }

    /**
     * Open the Karyawan detail dialog and apply edits through the device.
     */
    private void showUserDetail(int row) {
        // getUserAt returns null for an index outside the current view, in which case nothing
        // opens.
        UserInfo user = tableModel.getUserAt(row);
        if (user == null) {
            return;
        }

        UserDetailDialog dialog = new UserDetailDialog(this, user);
        dialog.setVisible(true);

        // When the dialog closes without saving, nothing is sent to the device.
        if (!dialog.isSaved()) {
            return;
        }

        // The same UserInfo object the table holds is passed on, so a successful update changes
        // the row in place.
        applyUserUpdate(row, user, dialog.getNewNik(), dialog.getNewName());
    }

    /**
     * Write edited Karyawan back to the device and refresh the table row on success.
     */
    private void applyUserUpdate(int row, UserInfo user, String newNik, String newName) {
        // The old pin is read first because tableModel.updateUser later calls setPin on this same
        // object; e.g. editing 1001 to 2001 would otherwise report "2001 -> 2001".
        String oldNik = user.getPin();

        statusBar.showInfo("Menyimpan perubahan Karyawan ke perangkat...");
        // Locks download, save, import, face-clear and close while the device write runs; the
        // finally block in done() releases them on every path.
        setDownloading(true);

        SwingWorker<Boolean, Void> worker = new SwingWorker<>() {
            @Override
            protected Boolean doInBackground() throws Exception {
                // Runs on a worker thread; an exception thrown here reaches done() wrapped by
                // get().
                return controller.updateUserOnDevice(user, newNik, newName);
            }

            @Override
            protected void done() {
                try {
                    Boolean success = get();
                    // Boolean.TRUE.equals treats a null result like false, so only an explicit
                    // true updates the row.
                    if (Boolean.TRUE.equals(success)) {
                        // row is the index captured when the dialog opened; updateUser checks it
                        // against the view size and does nothing if it is out of range.
                        tableModel.updateUser(row, newNik, newName);
                        statusBar.showSuccess("Perubahan Karyawan berhasil disimpan ke perangkat");
                        JOptionPane.showMessageDialog(DownloadUserFrame.this,
                            "Karyawan berhasil diperbarui.\n"
                                + "ID: " + oldNik + " -> " + newNik + "\n"
                                + "Nama: " + newName + "\n"
                                + "Sidik jari tetap dipertahankan.",
                            "Perubahan Berhasil",
                            JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        statusBar.showError("Gagal menyimpan perubahan Karyawan");
                        JOptionPane.showMessageDialog(DownloadUserFrame.this,
                            "Perangkat menolak perubahan untuk '" + oldNik + "'.",
                            "Perubahan Gagal",
                            JOptionPane.ERROR_MESSAGE);
                    }
                } catch (Exception e) {
                    // get() wraps worker exceptions in ExecutionException; surface the real cause
                    String message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
                    statusBar.showError("Gagal menyimpan perubahan: " + message);
                    JOptionPane.showMessageDialog(DownloadUserFrame.this,
                        "Gagal menyimpan perubahan Karyawan:\n" + message,
                        "Perubahan Gagal",
                        JOptionPane.ERROR_MESSAGE);
                } finally {
                    setDownloading(false);
                }
            }
        };

        // Stored so cancelOperation can cancel it; a cancelled worker's get() throws
        // CancellationException, whose cause is null, so the catch above falls back to its own
        // message.
        currentWorker = worker;
        worker.execute();
    }
    
    // Button Action Handlers
    private void downloadButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // The controller was given this frame in the constructor; the download and its effect on
        // the table go through it.
        controller.downloadUsers();
    }
    
    private void saveButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // The click is logged before the controller starts, so it is recorded even if the save
        // later fails.
        AuditLogger.logButtonClick("SAVE_USERS_TO_DB");
        controller.saveUsersWithTemplates();
    }

    private void importNikButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // The Targetmax check uses only the port; such devices get a warning and no file dialog
        // opens.
        if (TargetmaxAdapter.isTargetmaxDevice(device.getPort())) {
            JOptionPane.showMessageDialog(this, "Perangkat ini tidak mendukung perubahan NIK.",
                "Tidak Didukung", JOptionPane.WARNING_MESSAGE);
            return;
        }

        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Pilih File Excel (.xlsx)");
        chooser.setFileFilter(new FileNameExtensionFilter("File Excel (*.xlsx)", "xlsx"));
        // Cancelling or closing the chooser returns with nothing logged or changed.
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }

        java.io.File file = chooser.getSelectedFile();

        // Declining the confirmation also returns before any audit entry or busy state.
        if (!DialogUtils.confirm(this,
            "Ubah NIK karyawan pada perangkat '" + device.getName() + "' dari file:\n"
                + file.getName() + "\n\nSidik jari dan wajah tetap dipertahankan.\nLanjutkan?",
            "Konfirmasi Ubah NIK")) {
            return;
        }

        AuditLogger.logButtonClick("IMPORT_NIK_EXCEL_START",
            AuditLogger.buildProperties("device_serial", device.getSerialNumber(),
                                        "file", file.getName()));
        statusBar.showInfo("Memproses perubahan NIK dari Excel...");
        // Busy state and the progress panel are set before the worker starts, showing 0 of 100
        // until the controller reports its first count.
        setDownloading(true);
        showProgress(true);
        setProgress(0, 100, "Membaca file Excel...");

        SwingWorker<DownloadUserController.ImportNikResult, int[]> worker = new SwingWorker<>() {
            @Override
            protected DownloadUserController.ImportNikResult doInBackground() {
                // The callback forwards only current and total through publish; the controller's
                // message text is dropped and process builds its own.
                return controller.importNikChangesFromExcel(file,
                    (current, total, message) -> publish(new int[]{current, total}));
            }

            @Override
            protected void process(List<int[]> chunks) {
                // SwingWorker may merge several publish calls into one chunk list, so only the
                // newest pair is shown; e.g. chunks {3,10} and {4,10} display "Mengubah NIK 4 dari
                // 10...".
                int[] last = chunks.get(chunks.size() - 1);
                // The total is raised to at least 1 so the bar's maximum never becomes 0; a report
                // of {0,0} shows "0 dari 1".
                int total = Math.max(last[1], 1);
                DownloadUserFrame.this.setProgress(last[0], total, "Mengubah NIK " + last[0] + " dari " + total + "...");
            }

            @Override
            protected void done() {
                try {
                    DownloadUserController.ImportNikResult result = get();

                    // A non-null errorMessage means the file could not be read; returning inside
                    // try still runs finally, so buttons and the progress panel reset.
                    if (result.errorMessage != null) {
                        statusBar.showError("Gagal membaca file: " + result.errorMessage);
                        JOptionPane.showMessageDialog(DownloadUserFrame.this,
                            "Gagal membaca file Excel:\n" + result.errorMessage,
                            "Gagal", JOptionPane.ERROR_MESSAGE);
                        return;
                    }

                    // Counts first, then one line per failure; e.g. updated 5, failed 1, skipped 2
                    // gives three count lines and one "- ..." detail line.
                    StringBuilder summary = new StringBuilder();
                    summary.append("Perubahan NIK selesai.\n\n");
                    summary.append("Berhasil : ").append(result.updated).append("\n");
                    summary.append("Gagal    : ").append(result.failed).append("\n");
                    summary.append("Dilewati : ").append(result.skipped).append("\n");
                    if (!result.failures.isEmpty()) {
                        summary.append("\nDetail gagal:\n");
                        for (String failure : result.failures) {
                            summary.append("- ").append(failure).append("\n");
                        }
                    }

                    // A single failure is enough for the warning status and warning icon;
                    // otherwise the success status and information icon are used.
                    if (result.failed > 0) {
                        statusBar.showWarning("Perubahan NIK selesai dengan " + result.failed + " gagal");
                    } else {
                        statusBar.showSuccess("Perubahan NIK selesai: " + result.updated + " berhasil");
                    }

                    JOptionPane.showMessageDialog(DownloadUserFrame.this,
                        summary.toString(),
                        "Hasil Ubah NIK",
                        result.failed > 0 ? JOptionPane.WARNING_MESSAGE : JOptionPane.INFORMATION_MESSAGE);

                } catch (Exception e) {
                    // Unlike applyUserUpdate, this shows the message of get()'s exception itself
                    // rather than its cause.
                    statusBar.showError("Error: " + e.getMessage());
                    JOptionPane.showMessageDialog(DownloadUserFrame.this,
                        "Error saat mengubah NIK:\n" + e.getMessage(),
                        "Error", JOptionPane.ERROR_MESSAGE);
                } finally {
                    // Runs on success, early return and exception alike, so the frame never stays
                    // locked after the worker ends.
                    setDownloading(false);
                    showProgress(false);
                }
            }
        };

        currentWorker = worker;
        worker.execute();
    }

    private void clearFaceButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Same port-based Targetmax check as the NIK import, done before any dialog.
        if (TargetmaxAdapter.isTargetmaxDevice(device.getPort())) {
            JOptionPane.showMessageDialog(this, "Perangkat ini tidak mendukung penghapusan template wajah.",
                "Tidak Didukung", JOptionPane.WARNING_MESSAGE);
            return;
        }

        String[] options = {"Dari Excel (nik_lama)", "Input NIK manual", "Batal"};
        // Returns 0, 1 or 2 for the buttons, or CLOSED_OPTION when the dialog is closed; only 0
        // and 1 lead to any action, the rest fall through.
        int choice = JOptionPane.showOptionDialog(this,
            "Hapus template wajah untuk memperbaiki 'Duplikasi Muka'.\n"
                + "Targetkan NIK LAMA (kolom nik_lama) tempat wajah tersangkut.\n\n"
                + "Pilih sumber NIK:",
            "Perbaiki Duplikasi Muka",
            JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
            null, options, options[0]);

        if (choice == 0) {
            JFileChooser chooser = new JFileChooser();
            chooser.setDialogTitle("Pilih File Excel (.xlsx)");
            chooser.setFileFilter(new FileNameExtensionFilter("File Excel (*.xlsx)", "xlsx"));
            if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            java.io.File file = chooser.getSelectedFile();

            if (!DialogUtils.confirm(this,
                    "Hapus template wajah pada perangkat '" + device.getName() + "'\n"
                        + "untuk semua NIK lama pada file:\n" + file.getName() + "\n\n"
                        + "Wajah harus didaftarkan ulang setelah ini. Lanjutkan?",
                    "Konfirmasi Perbaiki Wajah")) {
                return;
            }

            // The Supplier delays the controller call until the worker's background thread runs
            // it; progress goes through publishFaceProgress because this worker's chunk type is
            // Void.
            runFaceClear(() -> controller.clearFacesFromExcel(file, this::publishFaceProgress));

        } else if (choice == 1) {
            String input = JOptionPane.showInputDialog(this,
                "Masukkan NIK (pisahkan dengan koma untuk beberapa NIK):", "Input NIK",
                JOptionPane.QUESTION_MESSAGE);
            // null means the input dialog was cancelled; blank text also stops here.
            if (input == null || input.trim().isEmpty()) {
                return;
            }
            List<String> niks = new ArrayList<>();
            // Splits on commas, trims and drops blanks: " 1001, ,1002," becomes [1001, 1002],
            // while " , " becomes an empty list and returns below.
            for (String part : input.split(",")) {
                String nik = part.trim();
                if (!nik.isEmpty()) {
                    niks.add(nik);
                }
            }
            if (niks.isEmpty()) {
                return;
            }

            // The count shown is taken after blanks were dropped, so it matches what is sent to
            // the controller.
            if (!DialogUtils.confirm(this,
                    "Hapus template wajah untuk " + niks.size() + " NIK pada perangkat '"
                        + device.getName() + "'?\n\nWajah harus didaftarkan ulang setelah ini.",
                    "Konfirmasi Perbaiki Wajah")) {
                return;
            }

            runFaceClear(() -> controller.clearFacesForNiks(niks, this::publishFaceProgress));
        }
    }

    /** Progress callback usable from a background thread (controller). */
    private int[] faceProgress = {0, 1};

    /**
     * Called from the controller on the worker thread; the bar is updated through invokeLater so
     * Swing is touched only on the event thread, with total raised to at least 1 as in the import.
     * The posted task reads faceProgress when it runs, so it shows the counts stored most recently
     * by then with this call's message.
     */
    private void publishFaceProgress(int current, int total, String message) {
        faceProgress = new int[]{current, Math.max(total, 1)};
        javax.swing.SwingUtilities.invokeLater(() ->
            setProgress(faceProgress[0], faceProgress[1], message));
    }

    /**
     * Run a face-clear operation (given as a supplier returning FaceClearResult)
     * in a background worker with progress + result reporting.
     */
    private void runFaceClear(java.util.function.Supplier<DownloadUserController.FaceClearResult> task) {
        // Logged with the device serial before any work, for both the Excel and manual paths.
        AuditLogger.logButtonClick("FACE_CLEAR_START",
            AuditLogger.buildProperties("device_serial", device.getSerialNumber()));
        statusBar.showInfo("Menghapus template wajah...");
        setDownloading(true);
        showProgress(true);
        setProgress(0, 100, "Menyiapkan...");

        SwingWorker<DownloadUserController.FaceClearResult, Void> worker = new SwingWorker<>() {
            @Override
            protected DownloadUserController.FaceClearResult doInBackground() {
                // The supplier's controller call, and with it the device work, runs here off the
                // event thread.
                return task.get();
            }

            @Override
            protected void done() {
                try {
                    DownloadUserController.FaceClearResult result = get();

                    // A non-null errorMessage is reported with file-read wording and ends early;
                    // finally still resets the buttons and progress panel.
                    if (result.errorMessage != null) {
                        statusBar.showError("Gagal membaca file: " + result.errorMessage);
                        JOptionPane.showMessageDialog(DownloadUserFrame.this,
                            "Gagal membaca file Excel:\n" + result.errorMessage,
                            "Gagal", JOptionPane.ERROR_MESSAGE);
                        return;
                    }

                    StringBuilder summary = new StringBuilder();
                    summary.append("Perbaikan wajah selesai.\n\n");
                    summary.append("Wajah dihapus   : ").append(result.removed).append("\n");
                    summary.append("Tidak ditemukan : ").append(result.notFound).append("\n");
                    summary.append("Gagal           : ").append(result.failed).append("\n");
                    if (!result.failures.isEmpty()) {
                        summary.append("\nDetail gagal:\n");
                        for (String failure : result.failures) {
                            summary.append("- ").append(failure).append("\n");
                        }
                    }
                    // The re-enrol reminder is added on every completed run, whatever the counts.
                    summary.append("\nDaftarkan ulang wajah karyawan pada perangkat.");

                    if (result.failed > 0) {
                        statusBar.showWarning("Selesai dengan " + result.failed + " gagal");
                    } else {
                        statusBar.showSuccess("Selesai: " + result.removed + " wajah dihapus");
                    }

                    JOptionPane.showMessageDialog(DownloadUserFrame.this,
                        summary.toString(),
                        "Hasil Perbaikan Wajah",
                        result.failed > 0 ? JOptionPane.WARNING_MESSAGE : JOptionPane.INFORMATION_MESSAGE);

                } catch (Exception e) {
                    statusBar.showError("Error: " + e.getMessage());
                    JOptionPane.showMessageDialog(DownloadUserFrame.this,
                        "Error saat menghapus wajah:\n" + e.getMessage(),
                        "Error", JOptionPane.ERROR_MESSAGE);
                } finally {
                    // Unlocks the buttons and hides the progress panel on every exit path of
                    // done().
                    setDownloading(false);
                    showProgress(false);
                }
            }
        };

        currentWorker = worker;
        worker.execute();
    }

    private void selectAllButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Select and deselect all change only the ticks of the rows in the current view, and the
        // data-changed event they fire runs updateButtonStates.
        tableModel.selectAll();
    }
    
    private void deselectAllButtonActionPerformed(java.awt.event.ActionEvent evt) {
        tableModel.deselectAll();
    }
    
    private void searchButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // The text is trimmed before it goes to the controller; an empty field passes an empty
        // string.
        controller.searchUsers(searchField.getText().trim());
    }
    
    private void searchFieldActionPerformed(java.awt.event.ActionEvent evt) {
        controller.searchUsers(searchField.getText().trim());
    }
    
    private void closeButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // dispose closes only this frame; the parent DeviceFrame stays open.
        dispose(); // Just close this window without affecting parent windows
    }

    /**
     * Closes the pooled connection for this device's IP and port.
     */
    private void formWindowClosing(java.awt.event.WindowEvent evt) {
        // Cleanup connections when closing
        cleanupConnections();
    }

    /**
     * Delete single Karyawan from device
     */
    private void deleteUserFromDevice(int row) {
        // null when the row is no longer in the current view; nothing is asked or deleted then.
        UserInfo user = tableModel.getUserAt(row);

        if (user == null) {
            return;
        }

        // Confirm deletion
        int confirm = JOptionPane.showConfirmDialog(this,
            "Hapus Karyawan '" + user.getName() + "' (" + user.getPin() + ") dari perangkat?",
            "Konfirmasi Hapus",
            JOptionPane.YES_NO_OPTION,
            JOptionPane.WARNING_MESSAGE);

        // Answering No or closing the dialog leaves the device and table untouched.
        if (confirm != JOptionPane.YES_OPTION) {
            return;
        }

        statusBar.showInfo("Menghapus Karyawan dari perangkat...");

        SwingWorker<Boolean, Void> worker = new SwingWorker<Boolean, Void>() {
            @Override
            protected Boolean doInBackground() throws Exception {
                // The device call runs off the event thread; a thrown exception reaches done()
                // through get().
                return controller.deleteUserFromDevice(user);
            }

            @Override
            protected void done() {
                try {
                    Boolean success = get();
                    // The Boolean is unboxed here; a thrown exception, including one from get(),
                    // lands in the catch below.
                    if (success) {
                        // The user's row now, since the list may have changed during the delete
                        tableModel.removeUser(tableModel.users.indexOf(user));
                        statusBar.showSuccess("Karyawan berhasil dihapus dari perangkat");
                        JOptionPane.showMessageDialog(DownloadUserFrame.this,
                            "Karyawan berhasil dihapus dari perangkat",
                            "Hapus Berhasil", JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        statusBar.showError("Gagal menghapus Karyawan dari perangkat");
                        JOptionPane.showMessageDialog(DownloadUserFrame.this,
                            "Gagal menghapus Karyawan dari perangkat",
                            "Hapus Gagal", JOptionPane.ERROR_MESSAGE);
                    }
                } catch (Exception e) {
                    // Here the message of get()'s exception is shown as is, without unwrapping its
                    // cause.
                    statusBar.showError("Error: " + e.getMessage());
                    JOptionPane.showMessageDialog(DownloadUserFrame.this,
                        "Error deleting user: " + e.getMessage(),
                        "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        };

        worker.execute();
    }

    // UI State Management
    private void showEmptyPanel() {
        // The cast relies on contentPanel having the CardLayout set in initComponents.
        java.awt.CardLayout layout = (java.awt.CardLayout) contentPanel.getLayout();
        layout.show(contentPanel, "empty");
        updateButtonStates();
    }
    
    private void showTable() {
        java.awt.CardLayout layout = (java.awt.CardLayout) contentPanel.getLayout();
        layout.show(contentPanel, "table");
        updateButtonStates();
    }
    
    private void updateButtonStates() {
        // Counts only ticks in the current view; with no rows hasSelection is false without
        // consulting the count.
        boolean hasUsers = !tableModel.isEmpty();
        boolean hasSelection = hasUsers && tableModel.getSelectedCount() > 0;

        // Selection buttons only enabled when users are listed
        selectAllButton.setEnabled(hasUsers);
        // Select and deselect stay usable while a task runs, since setDownloading does not touch
        // them.
        deselectAllButton.setEnabled(hasUsers);

        // Save button only enabled when users are selected and no task is running
        saveButton.setEnabled(hasSelection && !downloading);
    }
    
    // Public methods for Controller
    public void setDownloading(boolean downloading) {
        // Search, select and deselect buttons are left as they are; close is disabled so the
        // window cannot be closed by its button mid-task.
        this.downloading = downloading;
        downloadButton.setEnabled(!downloading);
        // Same rule as updateButtonStates for Simpan; the missing row check makes no difference
        // because an empty view has a tick count of 0.
        saveButton.setEnabled(!downloading && tableModel.getSelectedCount() > 0);
        importNikButton.setEnabled(!downloading);
        clearFaceButton.setEnabled(!downloading);
        closeButton.setEnabled(!downloading);
    }
    
    public void showProgress(boolean show) {
        progressPanel.setVisible(show);
    }
    
    public void setProgress(int value, int max, String message) {
        // The maximum is set before the value because the bar's range model clamps the value to
        // the current maximum; going from 0..100 to 180 of 250 in the other order would store 100
        // first.
        progressBar.setMaximum(max);
        progressBar.setValue(value);
        progressBar.setString(message);
        statusLabel.setText(message);
    }
    
    public void setUsers(List<UserInfo> users) {
        // The model copies the list, resets the filter to all and clears every tick.
        tableModel.setUsers(users);
        
        // users must be non-null; an empty list shows the empty card and a warning instead of the
        // table.
        if (users.isEmpty()) {
            showEmptyPanel();
            statusBar.showWarning("Tidak ada Karyawan ditemukan di perangkat");
        } else {
            showTable();
            statusBar.showSuccess("Berhasil mengunduh " + users.size() + " Karyawan");
        }
    }
    
    /**
     * Gives callers access to the rows and ticks, e.g. through getSelectedUsers.
     */
    public UserTableModel getTableModel() {
        return tableModel;
    }
    
    public com.jallalin.attendance.views.components.StatusBar getStatusBar() {
        return statusBar;
    }
    
    public MachineInfo getDevice() {
        return device;
    }
    
    // Custom Table Model for Karyawan
    public static class UserTableModel extends AbstractTableModel {
        
        /**
         * Each name's position is the column index used by setupCustomUI, getValueAt and
         * isCellEditable.
         */
        private final String[] columnNames = {
            "Pilih", "ID Karyawan", "Nama", "Hak Akses", "Aktif", "Tersimpan", "Hapus"
        };
        /**
         * Boolean for column 0 makes JTable use its checkbox renderer and editor, which pass
         * Boolean values into setValueAt.
         */
        private final Class<?>[] columnTypes = {
            Boolean.class, String.class, String.class, String.class, String.class, String.class, String.class
        };
        
        /**
         * allUsers holds everything from setUsers; users is the filtered view the table shows;
         * selectedRows stays the same size as users, with index i the tick of users.get(i).
         */
        private List<UserInfo> allUsers; // All downloaded users
        private List<UserInfo> users; // Current filtered view
        private List<Boolean> selectedRows;
        private String currentFilter;
        private EmployeeDao employeeDao;
        private DownloadUserFrame parentFrame;
        
        public UserTableModel(DownloadUserFrame parentFrame) {
            this.parentFrame = parentFrame;
            this.allUsers = new ArrayList<>();
            this.users = new ArrayList<>();
            this.selectedRows = new ArrayList<>();
            this.currentFilter = null; // null = "All (Semua)"
            // Each model makes its own EmployeeDao, used only for the Tersimpan column.
            this.employeeDao = new EmployeeDao();
        }
        
        @Override
        public int getRowCount() {
            return users.size(); // Return filtered count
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
            // Allow editing checkboxes (column 0) and delete button (column 6)
            return columnIndex == 0 || columnIndex == 6;
        }
        
        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // Out-of-range rows yield null instead of throwing.
            if (rowIndex < 0 || rowIndex >= users.size()) {
                return null;
            }
            
            UserInfo user = users.get(rowIndex);
            
            switch (columnIndex) {
                case 0: // Select checkbox
                    return selectedRows.get(rowIndex);
                case 1: // ID Karyawan
                    return user.getPin();
                case 2: // Name
                    // A null name is shown as an empty string.
                    return user.getName() != null ? user.getName() : "";
                case 3: // Privilege (Role) - show human-readable
                    return getPrivilegeName(user.getPrivilege());
                case 4: // Enabled
                    return user.isEnabled() ? "Ya" : "Tidak";
                case 5: // Saved status
                    try {
                        // The database is asked each time this cell is read, which JTable does
                        // whenever the cell repaints; any exception shows "Error" in the cell.
                        boolean exists = employeeDao.existsByNik(user.getPin());
                        return exists ? "Ya" : "Tidak";
                    } catch (Exception e) {
                        return "Error";
                    }
                case 6: // Action button
                    return "Hapus";
                default:
                    return null;
            }
        }
        
        @Override
        public void setValueAt(Object value, int rowIndex, int columnIndex) {
            if (columnIndex == 0) { // Select checkbox
                // The cast holds because column 0's Boolean editor supplies Boolean values; the
                // cell event reaches the frame's listener and updates Simpan.
                selectedRows.set(rowIndex, (Boolean) value);
                fireTableCellUpdated(rowIndex, columnIndex);
            }
        }
        
        /**
         * Convert privilege code to human-readable name
         */
        private String getPrivilegeName(String privilege) {
            // A missing or empty code is shown as Karyawan, the same as code 0.
            if (privilege == null || privilege.isEmpty()) {
                return "Karyawan";
            }

            // 0 = Karyawan, 2 = Enroller, 6 = Manager, 14 = Admin
            try {
                // "6" gives Manager, "3" falls to default and shows "3", and "abc" throws here and
                // is returned unchanged by the catch.
                int privilegeInt = Integer.parseInt(privilege);
                switch (privilegeInt) {
                    case 0: return "Karyawan";
                    case 2: return "Enroller";
                    case 6: return "Manager";
                    case 14: return "Admin";
                    default: return privilege;
                }
            } catch (NumberFormatException e) {
                // If it's already a string like "Karyawan", "Admin", return as-is
                return privilege;
            }
        }
        
        public void setUsers(List<UserInfo> users) {
            // Copied so later removals from allUsers do not alter the caller's list.
            this.allUsers = new ArrayList<>(users);
            this.currentFilter = null; // Reset to "All"
            applyFilter();
        }
        
        /**
         * Filter Karyawan by template type
         * @param templateType Filter criteria matched against the user's type, or null for all
         */
        public void filterByTemplateType(String templateType) {
            // The filter value is compared with each user's getType by equals; null shows
            // everyone.
            this.currentFilter = templateType;
            applyFilter();
        }
        
        /**
         * Apply current filter and update table
         */
        private void applyFilter() {
            if (currentFilter == null) {
                // Show all users
                this.users = new ArrayList<>(allUsers);
            } else {
                // Keep only users whose type matches the filter
                this.users = new ArrayList<>();
                for (UserInfo user : allUsers) {
                    String userType = user.getType();

                    boolean matchesFilter = false;
                    // A user with a null type never matches a non-null filter.
                    if (userType != null) {
                        matchesFilter = userType.equals(currentFilter);
                    }

                    if (matchesFilter) {
                        users.add(user);
                    }
                }
            }

            // Reset selection
            this.selectedRows = new ArrayList<>();
            // Ticks are rebuilt all false, one per visible row, which restores the size match
            // between selectedRows and users after any filter change.
            for (int i = 0; i < users.size(); i++) {
                selectedRows.add(false);
            }

            // A full data change also reaches the frame's listener, so buttons reflect the new
            // rows.
            fireTableDataChanged();
        }
        
        public void selectAll() {
            for (int i = 0; i < selectedRows.size(); i++) {
                selectedRows.set(i, true);
            }
            fireTableDataChanged();
        }
        
        public void deselectAll() {
            for (int i = 0; i < selectedRows.size(); i++) {
                selectedRows.set(i, false);
            }
            fireTableDataChanged();
        }
        
        public List<UserInfo> getSelectedUsers() {
            List<UserInfo> selected = new ArrayList<>();
            for (int i = 0; i < selectedRows.size(); i++) {
                // Index i maps to users.get(i), which stays correct only while both lists are kept
                // the same size.
                if (selectedRows.get(i)) {
                    selected.add(users.get(i));
                }
            }
            return selected;
        }
        
        public int getSelectedCount() {
            int count = 0;
            for (Boolean selected : selectedRows) {
                if (selected) {
                    count++;
                }
            }
            return count;
        }
        
        public boolean isEmpty() {
            return users.isEmpty();
        }
        
        /**
         * Counts every downloaded user regardless of the current filter, unlike getRowCount.
         */
        public int getTotalUserCount() {
            return allUsers.size();
        }
        
        public String getCurrentFilter() {
            return currentFilter;
        }

        /**
         * Get UserInfo for specific row
         * @param rowIndex Row index
         * @return UserInfo object or null if invalid index
         */
        public UserInfo getUserAt(int rowIndex) {
            // Index checked against the view, not the full list.
            if (rowIndex >= 0 && rowIndex < users.size()) {
                return users.get(rowIndex);
            }
            return null;
        }

        /**
         * Update Karyawan data after successful device update
         * @param rowIndex Row to update
         * @param newNik New NIK value
         * @param newName New name value
         */
        public void updateUser(int rowIndex, String newNik, String newName) {
            if (rowIndex >= 0 && rowIndex < users.size()) {
                UserInfo user = users.get(rowIndex);
                // Both lists hold the same UserInfo objects, so this change appears in allUsers
                // too.
                user.setPin(newNik);
                user.setName(newName);
                fireTableRowsUpdated(rowIndex, rowIndex);
            }
        }

        /**
         * Remove Karyawan from table after deletion
         * @param rowIndex Row to remove
         */
        public void removeUser(int rowIndex) {
            if (rowIndex >= 0 && rowIndex < users.size()) {
                UserInfo user = users.get(rowIndex);
                // Removes from the view, from the full list by equals, and the tick at the same
                // index, keeping selectedRows aligned with users.
                users.remove(rowIndex);
                allUsers.remove(user);
                selectedRows.remove(rowIndex);
                fireTableRowsDeleted(rowIndex, rowIndex);
            }
        }
    }
    
    /**
     * Uses the shared connection manager instance keyed by this device's IP address and port.
     */
    private void cleanupConnections() {
        // Clean up device connections using the device reference
        DeviceConnectionManager.getInstance().closeConnection(
            device.getIpAddress(), device.getPort());
    }
    
    // BaseFrame abstract method implementations
    @Override
    protected void cancelOperation() {
        // cancel(true) interrupts the worker thread if it is running; done() still runs, and its
        // get() throws CancellationException into the catch there.
        if (currentWorker != null && !currentWorker.isDone()) {
            currentWorker.cancel(true);
        }
    }
    
    /**
     * Closes the same device connection as formWindowClosing.
     */
    @Override
    protected void cleanupResources() {
        // Cleanup device connections using our generic cleanup method
        cleanupConnections();
    }
}
