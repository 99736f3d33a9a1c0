/*
 * Builds a modal dialog for loading attendance log files into the database by hand, or for
 * starting and stopping a background scheduler service. The manual path goes file chooser →
 * preview parse into the table → parse again and insert on a worker thread. selectedFile, the
 * schedulerService[0] slot and the enabled states of the buttons are shared across the listeners.
 * checkReadyToInsert decides whether Convert is enabled. Closing the dialog detaches its logger
 * and stop callback from a running scheduler without stopping it. A later dialog reattaches to
 * that scheduler through ConverterSchedulerService.getInstance().
 */
package com.jallalin.attendance.views;

import com.jallalin.attendance.services.audit.AuditLogger;
import com.jallalin.attendance.services.converter.ConverterSchedulerService;
import com.jallalin.attendance.services.converter.DatabaseInserter;
import com.jallalin.attendance.services.converter.LogParser;
import com.jallalin.attendance.services.converter.SMBConfig;
import com.jallalin.attendance.utils.database.ConnectionPoolManager;
import com.jallalin.attendance.views.components.StatusBar;
import com.jallalin.attendance.views.dialogs.ConverterDBConfigDialog;
import com.jallalin.attendance.views.dialogs.SMBConfigDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * GUI for the Attendance Log Converter and SMB Auto-Scheduler.
 * This allows the user to select log files and insert them into the
 * database, or enable the Auto-Scheduler.
 */
public class ConverterFrame extends JDialog {
    // --- GUI Components ---
    private JTextArea logArea;
    /**
     * Shows at most 100 parsed records, plus one "..." marker row when the file holds more.
     */
    private JTable previewTable;
    private DefaultTableModel tableModel;
    private JTabbedPane tabbedPane;
    private JButton btnSelectFile;
    private JButton btnConvert;       // Manual insert ke DB
    private JButton btnSettings;      // Buka dialog settings DB
    /**
     * Stays null until the file chooser is approved. A later approval replaces it. The worker
     * thread started by Convert reads it.
     */
    private File selectedFile;
    private JLabel lblSelectedFile;
    
    private StatusBar statusBar;     // Status bar
    
    // --- Auto-Scheduler Service ---
    private ConverterSchedulerService[] schedulerService = new ConverterSchedulerService[1]; // Use array for lambda reference

    /**
     * The components are built and the scheduler check runs inside the constructor, so a running
     * scheduler is reattached before the dialog is shown.
     */
    public ConverterFrame(java.awt.Frame owner) {
        // Passing true makes the dialog modal, so setVisible(true) on it blocks the caller until
        // the dialog closes.
        super(owner, "SM Attendance Log Converter", true);
        setSize(700, 500);
        setLocationRelativeTo(owner);
        setResizable(false);
        
        initComponents();
        
        // Cleanup when the window is closed to prevent reference leaks
        addWindowListener(new WindowAdapter() {
            // Runs only when a scheduler is running. It gives the service null in place of this
            // dialog's logger and stop callback, so the service keeps working without holding
            // references to this dialog's components.
            @Override
            public void windowClosing(WindowEvent e) {
                // Detach UI from the service but DO NOT stop it (background task)
                if (schedulerService[0] != null && schedulerService[0].isRunning()) {
                    schedulerService[0].setUiLogger(null);
                    schedulerService[0].setOnStopCallback(null);
                }
            }
        });
    }

    /**
     * The order inside matters. All buttons are created before the reattach block, because its
     * stop callback and state changes use btnAutoScheduler, btnSelectFile and btnConvert. The
     * listeners are added after that block.
     */
    private void initComponents() {
        JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 10, 15));
        
        // 1. Center Area (Tabs)
        tabbedPane = new JTabbedPane();
        
        // Tab 1: Log Output
        logArea = new JTextArea();
        logArea.setEditable(false);
        JScrollPane logScrollPane = new JScrollPane(logArea);
        tabbedPane.addTab("Log Proses", logScrollPane);
        
        // Tab 2: Data Preview
        String[] columnNames = {"NIK", "Tanggal", "Jam"};
        // The anonymous subclass overrides isCellEditable so no preview cell can be edited.
        tableModel = new DefaultTableModel(columnNames, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false; // Read-only preview
            }
        };
        previewTable = new JTable(tableModel);
        JScrollPane previewScrollPane = new JScrollPane(previewTable);
        tabbedPane.addTab("Preview File", previewScrollPane);
        
        mainPanel.add(tabbedPane, BorderLayout.CENTER);
        
        // 2. Bottom Controls (Stacked with BoxLayout)
        JPanel bottomPanel = new JPanel();
        // BoxLayout on Y_AXIS stacks the two FlowLayout rows. Both rows set LEFT_ALIGNMENT, so
        // BoxLayout keeps them flush left.
        bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.Y_AXIS));
        
        // Sub-panel 1: File selection & label
        JPanel fileSelectionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
        btnSelectFile = new JButton("Pilih File Log");
        lblSelectedFile = new JLabel("Tidak ada file terpilih");
        lblSelectedFile.setForeground(Color.GRAY);
        fileSelectionPanel.add(btnSelectFile);
        fileSelectionPanel.add(lblSelectedFile);
        fileSelectionPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        
        // Sub-panel 2: Action buttons (Settings, Auto-Scheduler, Convert)
        JPanel controlsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 5));
        JButton btnSmbSettings = new JButton("Pengaturan SMB");
        JToggleButton btnAutoScheduler = new JToggleButton("Auto-Scheduler: OFF");
        btnAutoScheduler.setPreferredSize(new Dimension(170, 28));
        btnSettings = new JButton("Pengaturan Database");
        btnConvert = new JButton("Insert ke DB");
        btnConvert.setPreferredSize(new Dimension(120, 28));
        // Convert starts disabled because no file is chosen yet. After this, only
        // checkReadyToInsert turns it on.
        btnConvert.setEnabled(false);
        
        controlsPanel.add(btnSmbSettings);
        controlsPanel.add(btnAutoScheduler);
        controlsPanel.add(btnSettings);
        controlsPanel.add(btnConvert);
        controlsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        
        bottomPanel.add(fileSelectionPanel);
        bottomPanel.add(controlsPanel);
        mainPanel.add(bottomPanel, BorderLayout.SOUTH);

        // The status bar takes the content pane's SOUTH slot. mainPanel has its own SOUTH slot for
        // the button rows, so the status bar always sits below them.
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(mainPanel, BorderLayout.CENTER);
        
        // Status bar
        statusBar = new StatusBar();
        getContentPane().add(statusBar, BorderLayout.SOUTH);
        
        // Link with existing scheduler instance if any is running
        ConverterSchedulerService existingService = ConverterSchedulerService.getInstance();
        // A running service found here is reused instead of started again. Its logger and stop
        // callback are pointed at this dialog's components.
        if (existingService != null && existingService.isRunning()) {
            schedulerService[0] = existingService;
            existingService.setUiLogger(this::logMessage);
            existingService.setOnStopCallback(() -> {
                // The reset runs only while the toggle still reads ON. After the user has switched
                // it off by hand, the callback changes nothing.
                if (btnAutoScheduler.isSelected()) {
                    btnAutoScheduler.setSelected(false);
                    btnAutoScheduler.setText("Auto-Scheduler: OFF");
                    btnAutoScheduler.setForeground(Color.BLACK);
                    btnSelectFile.setEnabled(true);
                    checkReadyToInsert();
                }
            });
            // No ActionListener is registered yet, so selecting the toggle here only changes how
            // it looks and cannot start a second service.
            btnAutoScheduler.setSelected(true);
            btnAutoScheduler.setText("Auto-Scheduler: ON");
            btnAutoScheduler.setForeground(new Color(0, 150, 0));
            btnSelectFile.setEnabled(false);
            btnConvert.setEnabled(false);
            logMessage("Tersambung kembali ke Auto-Scheduler yang sedang berjalan...");
        }

        // Events
        
        // SMB Settings Dialog
        btnSmbSettings.addActionListener(e -> {
            // Prevent changing settings while running scheduler
            if (schedulerService[0] != null && schedulerService[0].isRunning()) {
                // SMB settings cannot be edited while a scheduler runs. The dialog returns before
                // opening SMBConfigDialog.
                JOptionPane.showMessageDialog(this, 
                    "Silahkan matikan Auto-Scheduler sebelum mengubah konfigurasi.", 
                    "Peringatan", 
                    javax.swing.JOptionPane.WARNING_MESSAGE);
                return;
            }
            // isSaved is read after setVisible returns, and only a true value writes the log line.
            SMBConfigDialog dialog = new SMBConfigDialog(getOwnerFrame());
            dialog.setVisible(true);
            if (dialog.isSaved()) {
                logMessage("Konfigurasi SMB terupdate.");
            }
        });

        // Auto-Scheduler Toggle
        btnAutoScheduler.addActionListener(e -> {
            // isSelected already holds the state after the click, so true means the user has just
            // switched from OFF to ON.
            if (btnAutoScheduler.isSelected()) {
                // On either failed check, the selection is cleared again. The text was never
                // changed, so the toggle still reads OFF and no service is created.
                if (!SMBConfig.isConfigured()) {
                    btnAutoScheduler.setSelected(false);
                    JOptionPane.showMessageDialog(this, 
                        "Anda harus mengonfigurasi SMB Settings terlebih dahulu.", 
                        "Konfigurasi Tidak Lengkap", 
                        javax.swing.JOptionPane.ERROR_MESSAGE);
                    return;
                }
                if (!ConnectionPoolManager.isInitialized()) {
                    btnAutoScheduler.setSelected(false);
                    JOptionPane.showMessageDialog(this, 
                        "Koneksi database tidak tersedia. Silahkan periksa konfigurasi database Anda.", 
                        "Koneksi Database Error", 
                        javax.swing.JOptionPane.ERROR_MESSAGE);
                    return;
                }

                // Start the Scheduler
                btnAutoScheduler.setText("Auto-Scheduler: ON");
                btnAutoScheduler.setForeground(new Color(0, 150, 0));
                btnSelectFile.setEnabled(false);
                btnConvert.setEnabled(false);
                tabbedPane.setSelectedIndex(0); // Switch to logs tab
                
                // Each start creates a new service and stores it in the shared slot. The stop
                // callback passed here restores the manual controls when the service stops on its
                // own.
                schedulerService[0] = new ConverterSchedulerService(this::logMessage, () -> {
                    // This runs if the service stops itself
                    if (btnAutoScheduler.isSelected()) {
                        btnAutoScheduler.setSelected(false);
                        btnAutoScheduler.setText("Auto-Scheduler: OFF");
                        btnAutoScheduler.setForeground(Color.BLACK);
                        btnSelectFile.setEnabled(true);
                        checkReadyToInsert();
                    }
                });
                schedulerService[0].start();
                AuditLogger.logButtonClick("CONVERTER_SCHEDULER_START");
                statusBar.showInfo("Auto-Scheduler Dimulai...");
            } else {
                // Stop the Scheduler
                btnAutoScheduler.setText("Auto-Scheduler: OFF");
                btnAutoScheduler.setForeground(Color.BLACK);
                // Stop is called only when a service has been stored in the slot.
                if (schedulerService[0] != null) {
                    schedulerService[0].stop();
                }
                AuditLogger.logButtonClick("CONVERTER_SCHEDULER_STOP");
                // File selection comes back at once. Convert goes through checkReadyToInsert,
                // because a file chosen earlier may still be set.
                btnSelectFile.setEnabled(true);
                checkReadyToInsert();
                statusBar.showInfo("Auto-Scheduler Dihentikan.");
            }
        });

        // DB Settings Dialog
        btnSettings.addActionListener(e -> {
            // A saved database dialog can change whether the pool is initialized, so readiness is
            // checked again afterwards.
            ConverterDBConfigDialog dialog = new ConverterDBConfigDialog(getOwnerFrame());
            dialog.setVisible(true);
            if (dialog.isSaved()) {
                logMessage("Konfigurasi Database terupdate.");
                checkReadyToInsert();
            }
        });

        // Select File
        btnSelectFile.addActionListener(e -> {
            JFileChooser fileChooser = new JFileChooser();
            // Cancelling the chooser leaves the previous file, label and preview untouched.
            if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                selectedFile = fileChooser.getSelectedFile();
                lblSelectedFile.setText(selectedFile.getName());
                lblSelectedFile.setForeground(Color.BLACK);
                checkReadyToInsert();
                
                logMessage("File terpilih: " + selectedFile.getAbsolutePath());
                statusBar.showInfo("Mengambil file preview...");
                // The preview is parsed inside invokeLater, on the event thread.
                loadFilePreview(selectedFile);
            }
        });

        // Convert / Insert
        btnConvert.addActionListener(e -> {
            // The null check keeps a stray click from starting a conversion when no file is
            // chosen.
            if (selectedFile != null) {
                AuditLogger.logButtonClick("CONVERTER_MANUAL_CONVERT",
                        AuditLogger.buildProperties("file", selectedFile.getName()));
                // Both buttons are disabled until the finally block of performConversion, which
                // stops a second click from starting a parallel insert.
                btnConvert.setEnabled(false);
                btnSelectFile.setEnabled(false);
                tabbedPane.setSelectedIndex(0); // Switch to logs tab
                
                // Run on separate thread to keep UI responsive
                Thread convertThread = new Thread(() -> performConversion());
                convertThread.start();
            }
        });
    }

    /**
     * Returns the owner window if it is a Frame, otherwise null.
     */
    private Frame getOwnerFrame() {
        // A non-Frame owner gives null, and that null is passed to the settings dialogs.
        Window owner = getOwner();
        return owner instanceof Frame ? (Frame) owner : null;
    }

    /**
     * Check if everything is ready to enable Convert button.
     * Convert button is enabled only if DB is configured AND a file is selected.
     */
    private void checkReadyToInsert() {
        // Queued with invokeLater, so callers such as the stop callbacks and the worker's finally
        // block get the check run later on the event thread. For example, a chosen file with an
        // uninitialized pool leaves Convert disabled and shows a warning.
        javax.swing.SwingUtilities.invokeLater(() -> {
            boolean hasFile = selectedFile != null;
            boolean hasDbConfig = ConnectionPoolManager.isInitialized();
            
            btnConvert.setEnabled(hasFile && hasDbConfig);

            if (hasFile && !hasDbConfig) {
                statusBar.showWarning("Koneksi database tidak tersedia.");
            }
        });
    }

    /**
     * Loads parsed records and populates the preview table tab.
     */
    private void loadFilePreview(File file) {
        // The table is cleared first, so rows from an earlier file never mix with the new ones.
        javax.swing.SwingUtilities.invokeLater(() -> {
            tableModel.setRowCount(0);
            try {
                List<LogParser.LogRecord> records = LogParser.parseLogs(file, this::logMessage);
                // For example, 250 records give 100 rows plus the "..." row, while the status
                // shows 250.
                int limit = Math.min(100, records.size());
                for (int i = 0; i < limit; i++) {
                    LogParser.LogRecord rec = records.get(i);
                    tableModel.addRow(new Object[]{
                            rec.nik,
                            rec.scanDate.toString(),
                            rec.scanTime.toString()
                    });
                }
                if (records.size() > 100) {
                    tableModel.addRow(new Object[]{"...", "...", "..."});
                }
                tabbedPane.setSelectedIndex(1); // Switch to preview tab
                statusBar.showSuccess("File terbaca (" + records.size() + " records ditemukan)");
            } catch (Exception ex) {
                logMessage("Error memuat preview: " + ex.getMessage());
                statusBar.showError("Gagal memuat preview");
            }
        });
    }

    private void logMessage(String message) {
        // The caret moves to the end of the document after each append, so the view follows the
        // newest line.
        javax.swing.SwingUtilities.invokeLater(() -> {
            logArea.append(message + "\n");
            logArea.setCaretPosition(logArea.getDocument().getLength());
        });
    }

    /**
     * Runs on the worker thread. It checks the pool, parses, inserts and reports counts. Every
     * exit ends in the finally block.
     */
    private void performConversion() {
        logMessage("Memulai proses konversi...");
        statusBar.showInfo("Memproses...");

        try {
            // Check database connectivity
            logMessage("Menguji koneksi database...");
            // The pool is checked again here because its state may have changed since the button
            // was enabled.
            if (!ConnectionPoolManager.isInitialized()) {
                logMessage("ERROR: Koneksi database tidak tersedia.");
                statusBar.showError("Koneksi database tidak tersedia");
                return;
            }
            logMessage("Koneksi database tersedia.");

            // 1. Parse File
            logMessage("Mengurai file log...");
            // The file is parsed again instead of reusing the preview, because the preview keeps
            // only 100 rows and the whole list must be inserted.
            List<LogParser.LogRecord> records = LogParser.parseLogs(selectedFile, this::logMessage);
            logMessage("Ditemukan " + records.size() + " records valid untuk diinsert.");

            if (records.isEmpty()) {
                logMessage("Tidak ada records valid ditemukan di file.");
                statusBar.showWarning("Tidak ada records valid ditemukan");
            } else {
                // 2. Insert into Database
                logMessage("Memasukkan records ke database...");
                // The result carries three counts: inserted, skipped and errors. The log line
                // labels the skipped count as duplicates.
                DatabaseInserter.InsertResult result = DatabaseInserter.insertRecords(records, this::logMessage);

                logMessage("--- INSERT SELESAI ---");
                logMessage("Berhasil menambahkan: " + result.inserted);
                logMessage("Dilewatkan (duplikat): " + result.skipped);
                logMessage("Gagal menambahkan: " + result.errors);
                
                // Any error count above zero gives a warning, even when some records were
                // inserted.
                if (result.errors > 0) {
                    statusBar.showWarning("Selesai dengan " + result.errors + " errors");
                } else {
                    statusBar.showSuccess("Sukses memproses " + result.inserted + " logs");
                }
            }

        } catch (Exception ex) {
            logMessage("ERROR: " + ex.getMessage());
            statusBar.showError("Operasi gagal: " + ex.getMessage());
            ex.printStackTrace();
        } finally {
            // Runs on every exit path, including success, early return and exception. Convert is
            // not enabled directly; checkReadyToInsert decides it. While the Auto-Scheduler runs,
            // both stay disabled; its stop enables them.
            javax.swing.SwingUtilities.invokeLater(() -> {
                // Controls are restored only when no scheduler is running. Otherwise the
                // scheduler's stop restores them later.
                if (schedulerService[0] == null || !schedulerService[0].isRunning()) {
                    btnSelectFile.setEnabled(true);
                    checkReadyToInsert();
                }
            });
        }
    }
}
