/*
 * Builds a Swing window for one attendance device: its identity at the top, a live PC clock beside
 * the last fetched device time, a grid of operation buttons, and a close button above a status
 * bar. The constructor lays out the components, then attaches listeners, then starts a one-second
 * timer that refreshes the PC clock. Button handlers write an audit entry where shown and then
 * pass the work to a DeviceSettingController created with this frame and the device. The public
 * methods setDeviceTime, setLoading, getStatusBar and getDevice let code holding this frame, such
 * as that controller, update the view. The close button, window closing, cancelOperation and
 * cleanupResources all stop the clock timer.
 */
package com.jallalin.attendance.views;

import attendance.views.BaseFrame;

import com.jallalin.attendance.controllers.DeviceSettingController;
import com.jallalin.attendance.models.MachineInfo;
import com.jallalin.attendance.services.audit.AuditLogger;
import com.jallalin.attendance.views.components.StatusBar;

import java.awt.Dimension;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.swing.Box;
import javax.swing.SwingWorker;
import javax.swing.Timer;

/**
 * Frame for device configuration and settings
 */
public class DeviceSettingFrame extends BaseFrame {

    /**
     * Pattern uses a 24-hour clock with seconds, and both the PC clock and the device time use it
     * so the two rows can be compared digit for digit.
     */
    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Set once in the constructor; the info labels, the audit properties and the controller all
     * read this same object.
     */
    private MachineInfo device;
    /**
     * Built with this frame and the device before any listener exists, so every handler can rely
     * on it being non-null.
     */
    private DeviceSettingController controller;

    // Background task management
    private SwingWorker<?, ?> currentWorker;

    // Clock update timer
    private Timer clockTimer;

    // UI Components
    private javax.swing.JPanel deviceInfoPanel;
    private javax.swing.JLabel deviceNameLabel;
    private javax.swing.JLabel ipAddressLabel;
    private javax.swing.JLabel serialNumberLabel;
    private javax.swing.JLabel typeLabel;

    private javax.swing.JPanel centerPanel;

    private javax.swing.JPanel timePanel;
    private javax.swing.JPanel timeDisplayPanel;
    private javax.swing.JLabel pcLabel;
    private javax.swing.JLabel pcTimeLabel;
    private javax.swing.JLabel deviceLabel;
    private javax.swing.JLabel deviceTimeLabel;
    private javax.swing.JPanel timeButtonsPanel;
    private javax.swing.JButton getTimeButton;
    private javax.swing.JButton syncTimeButton;

    private javax.swing.JPanel operationsPanel;
    private javax.swing.JPanel operationButtonsPanel;
    private javax.swing.JButton deviceInfoButton;
    private javax.swing.JButton clearLogsButton;
    private javax.swing.JButton clearAllDataButton;
    private javax.swing.JButton refreshDataButton;
    private javax.swing.JButton restartDeviceButton;
    private javax.swing.JButton configButton;
    private javax.swing.JButton lcdMessageButton;
    private javax.swing.JButton operationsLogButton;
    private javax.swing.JLabel warningLabel;

    private javax.swing.JPanel bottomPanel;
    private javax.swing.JButton closeButton;
    private javax.swing.JLabel verticalStrut1;
    private javax.swing.JLabel verticalStrut2;
    private com.jallalin.attendance.views.components.StatusBar statusBar;

    /**
     * Constructor
     *
     * @param parent Parent frame
     * @param device Device to configure
     */
    public DeviceSettingFrame(com.jallalin.attendance.views.DeviceFrame parent, MachineInfo device) {
        // The device is dereferenced here for the title, so a null device fails before any field
        // is assigned.
        super(parent, "Pengaturan Perangkat - " + device.getName());
        this.device = device;
        this.controller = new DeviceSettingController(this, device);

        // Order matters: listeners attach to buttons that initComponents creates, and the timer
        // writes to pcTimeLabel, so the clock must start last.
        initComponents();
        setupListeners();
        startClock();
    }

    private void initComponents() {
        setMinimumSize(new Dimension(500, 400));
        setPreferredSize(new Dimension(600, 540));

        // Info Panel at top
        deviceInfoPanel = new javax.swing.JPanel();
        deviceInfoPanel.setBorder(javax.swing.BorderFactory.createCompoundBorder(
                javax.swing.BorderFactory.createMatteBorder(0, 0, 1, 0, java.awt.Color.LIGHT_GRAY),
                javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10)));
        // Four rows and one column give each of the four identity labels its own line, with a
        // 2-pixel vertical gap between them.
        deviceInfoPanel.setLayout(new java.awt.GridLayout(4, 1, 5, 2));

        deviceNameLabel = new javax.swing.JLabel("Perangkat: " + device.getName());
        // Address and port are joined with a colon, so a device at port 4370 shows as "...:4370".
        ipAddressLabel = new javax.swing.JLabel("Alamat IP: " + device.getIpAddress() + ":" + device.getPort());
        serialNumberLabel = new javax.swing.JLabel("Nomor Seri: " + device.getSerialNumber());
        typeLabel = new javax.swing.JLabel(
                "Tipe: " + device.getType());

        deviceInfoPanel.add(deviceNameLabel);
        deviceInfoPanel.add(ipAddressLabel);
        deviceInfoPanel.add(serialNumberLabel);
        deviceInfoPanel.add(typeLabel);

        // Center Panel (Time + Operations)
        centerPanel = new javax.swing.JPanel();
        // Stacks the time panel and the operations panel vertically, in the order they are added
        // further down.
        centerPanel.setLayout(new javax.swing.BoxLayout(centerPanel, javax.swing.BoxLayout.Y_AXIS));

        // Time Panel
        timePanel = new javax.swing.JPanel();
        timePanel.setBorder(javax.swing.BorderFactory.createCompoundBorder(
                javax.swing.BorderFactory.createTitledBorder("Pengaturan Waktu"),
                javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10)));
        timePanel.setLayout(new java.awt.BorderLayout(10, 10));

        timeDisplayPanel = new javax.swing.JPanel();
        timeDisplayPanel.setLayout(new java.awt.GridBagLayout());
        java.awt.GridBagConstraints gbc = new java.awt.GridBagConstraints();
        gbc.insets = new java.awt.Insets(5, 10, 5, 10);
        // One constraints object is reused for every cell, so each add must set gridx and gridy
        // before it is called; leftover values carry over to the next component.
        gbc.anchor = java.awt.GridBagConstraints.WEST;

        pcLabel = new javax.swing.JLabel("Waktu PC:");
        pcLabel.setFont(pcLabel.getFont().deriveFont(java.awt.Font.BOLD));
        gbc.gridx = 0;
        gbc.gridy = 0;
        timeDisplayPanel.add(pcLabel, gbc);

        // Filled at build time so the label is not blank during the first second, before the timer
        // fires for the first time.
        pcTimeLabel = new javax.swing.JLabel(java.time.LocalDateTime.now().format(TIME_FORMATTER));
        pcTimeLabel.setFont(pcTimeLabel.getFont().deriveFont(java.awt.Font.PLAIN, 14f));
        gbc.gridx = 1;
        timeDisplayPanel.add(pcTimeLabel, gbc);

        deviceLabel = new javax.swing.JLabel("Waktu Perangkat:");
        deviceLabel.setFont(deviceLabel.getFont().deriveFont(java.awt.Font.BOLD));
        gbc.gridx = 0;
        gbc.gridy = 1;
        timeDisplayPanel.add(deviceLabel, gbc);

        // Placeholder shown in gray until setDeviceTime replaces it with a time or a failure
        // message.
        deviceTimeLabel = new javax.swing.JLabel("Belum diambil");
        deviceTimeLabel.setFont(deviceTimeLabel.getFont().deriveFont(java.awt.Font.PLAIN, 14f));
        deviceTimeLabel.setForeground(java.awt.Color.GRAY);
        gbc.gridx = 1;
        timeDisplayPanel.add(deviceTimeLabel, gbc);

        timePanel.add(timeDisplayPanel, java.awt.BorderLayout.CENTER);

        timeButtonsPanel = new javax.swing.JPanel();
        timeButtonsPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER, 10, 10));

        getTimeButton = new javax.swing.JButton("Ambil Waktu Perangkat");
        getTimeButton.setPreferredSize(new Dimension(160, 30));
        syncTimeButton = new javax.swing.JButton("Sinkron dengan PC");
        syncTimeButton.setFont(syncTimeButton.getFont().deriveFont(java.awt.Font.BOLD));
        syncTimeButton.setPreferredSize(new Dimension(140, 30));

        timeButtonsPanel.add(getTimeButton);
        timeButtonsPanel.add(syncTimeButton);

        timePanel.add(timeButtonsPanel, java.awt.BorderLayout.SOUTH);

        // Operations Panel
        operationsPanel = new javax.swing.JPanel();
        operationsPanel.setBorder(javax.swing.BorderFactory.createCompoundBorder(
                javax.swing.BorderFactory.createTitledBorder("Operasi Perangkat"),
                javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10)));
        operationsPanel.setLayout(new java.awt.BorderLayout(10, 10));

        operationButtonsPanel = new javax.swing.JPanel();
        // Cells fill row by row in add order: info, refresh and config on top; LCD message and
        // operations log in the middle; clear logs, clear all and restart below. Reordering the
        // add calls moves the buttons.
        operationButtonsPanel.setLayout(new java.awt.GridLayout(3, 3, 10, 10));

        deviceInfoButton = new javax.swing.JButton("Info Perangkat");
        deviceInfoButton.setPreferredSize(new Dimension(150, 30));
        deviceInfoButton.setForeground(new java.awt.Color(0, 100, 0));
        refreshDataButton = new javax.swing.JButton("Segarkan Data");
        refreshDataButton.setPreferredSize(new Dimension(150, 30));
        configButton = new javax.swing.JButton("Konfigurasi");
        configButton.setPreferredSize(new Dimension(150, 30));
        configButton.setForeground(new java.awt.Color(0, 100, 0));
        clearLogsButton = new javax.swing.JButton("Hapus Log");
        clearLogsButton.setPreferredSize(new Dimension(150, 30));
        clearLogsButton.setForeground(new java.awt.Color(200, 100, 0));
        clearAllDataButton = new javax.swing.JButton("Hapus Semua Data");
        clearAllDataButton.setPreferredSize(new Dimension(150, 30));
        clearAllDataButton.setForeground(new java.awt.Color(184, 0, 0));
        lcdMessageButton = new javax.swing.JButton("Pesan LCD");
        lcdMessageButton.setPreferredSize(new Dimension(150, 30));
        operationsLogButton = new javax.swing.JButton("Log Operasi");
        operationsLogButton.setPreferredSize(new Dimension(150, 30));
        restartDeviceButton = new javax.swing.JButton("Mulai Ulang Perangkat");
        restartDeviceButton.setPreferredSize(new Dimension(150, 30));
        restartDeviceButton.setForeground(new java.awt.Color(184, 0, 0));

        operationButtonsPanel.add(deviceInfoButton);
        operationButtonsPanel.add(refreshDataButton);
        operationButtonsPanel.add(configButton);
        operationButtonsPanel.add(lcdMessageButton);
        operationButtonsPanel.add(operationsLogButton);
        // Empty label fills the sixth cell, so the two clearing buttons and restart land together
        // on the bottom row instead of shifting left by one.
        operationButtonsPanel.add(new javax.swing.JLabel());
        operationButtonsPanel.add(clearLogsButton);
        operationButtonsPanel.add(clearAllDataButton);
        operationButtonsPanel.add(restartDeviceButton);

        operationsPanel.add(operationButtonsPanel, java.awt.BorderLayout.CENTER);

        warningLabel = new javax.swing.JLabel("Catatan: Operasi Hapus dan Mulai Ulang tidak dapat dibatalkan");
        warningLabel.setFont(warningLabel.getFont().deriveFont(java.awt.Font.ITALIC, 11f));
        warningLabel.setForeground(java.awt.Color.GRAY);

        operationsPanel.add(warningLabel, java.awt.BorderLayout.SOUTH);

        centerPanel.add(timePanel);
        // Fixed 10-pixel gap between the time box and the operations box in the vertical
        // BoxLayout.
        centerPanel.add(Box.createVerticalStrut(10));
        centerPanel.add(operationsPanel);

        // Bottom Panel
        bottomPanel = new javax.swing.JPanel();
        bottomPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10));
        bottomPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 10, 10));

        closeButton = new javax.swing.JButton("Tutup");
        closeButton.setPreferredSize(new Dimension(100, 30));
        bottomPanel.add(closeButton);

        // Status bar
        statusBar = new com.jallalin.attendance.views.components.StatusBar();
        // Starts in the ready state; later messages come through whoever calls getStatusBar.
        statusBar.showInfo("Siap");

        // South panel
        javax.swing.JPanel southPanel = new javax.swing.JPanel();
        southPanel.setLayout(new java.awt.BorderLayout());
        southPanel.add(bottomPanel, java.awt.BorderLayout.NORTH);
        southPanel.add(statusBar, java.awt.BorderLayout.SOUTH);

        // Layout
        setLayout(new java.awt.BorderLayout(5, 5));
        add(deviceInfoPanel, java.awt.BorderLayout.NORTH);
        add(centerPanel, java.awt.BorderLayout.CENTER);
        add(southPanel, java.awt.BorderLayout.SOUTH);

        // pack takes the explicit 600x540 preferred size set above. Centering has to come after it
        // so it uses the final size.
        pack();
        com.jallalin.attendance.views.utils.DialogUtils.centerWindow(this);
    }

    private void setupListeners() {
        getTimeButton.addActionListener(this::getTimeButtonActionPerformed);
        syncTimeButton.addActionListener(this::syncTimeButtonActionPerformed);
        // Each audited handler records an action name plus the device serial and name, then calls
        // the controller; the entry is written before the controller call runs.
        deviceInfoButton.addActionListener(e -> {
            AuditLogger.logButtonClick("DEVICE_INFO", AuditLogger.buildProperties(
                "device_serial", device.getSerialNumber(),
                "device_name", device.getName()
            ));
            controller.showDeviceInfo();
        });
        clearLogsButton.addActionListener(e -> {
            // The audit entry and the controller call both sit inside the confirmation, so
            // dismissing the dialog leaves no record and sends nothing to the device.
            if (com.jallalin.attendance.views.utils.DialogUtils.confirm(this,
                    "Hapus SEMUA log absensi dari perangkat?\n\nIni tidak dapat dibatalkan!",
                    "Konfirmasi Hapus Log")) {
                AuditLogger.logButtonClick("DEVICE_CLEAR_LOGS", AuditLogger.buildProperties(
                    "device_serial", device.getSerialNumber(),
                    "device_name", device.getName()
                ));
                controller.clearAttendanceLogs();
            }
        });
        clearAllDataButton.addActionListener(e -> {
            // Same confirm-then-audit-then-act order as clearing logs; the message spells out that
            // employees, biometric templates and logs are all removed.
            if (com.jallalin.attendance.views.utils.DialogUtils.confirm(this,
                    "Hapus SEMUA DATA dari perangkat?\n\nIni termasuk:\n- Semua Karyawan\n- Semua template biometrik\n- Semua log absensi\n\nIni TIDAK DAPAT dibatalkan!",
                    "BAHAYA: Konfirmasi Hapus Semua")) {
                AuditLogger.logButtonClick("DEVICE_CLEAR_ALL", AuditLogger.buildProperties(
                    "device_serial", device.getSerialNumber(),
                    "device_name", device.getName()
                ));
                controller.clearAllData();
            }
        });
        refreshDataButton.addActionListener(e -> {
            AuditLogger.logButtonClick("DEVICE_REFRESH_DATA", AuditLogger.buildProperties(
                "device_serial", device.getSerialNumber(),
                "device_name", device.getName()
            ));
            controller.refreshData();
        });
        restartDeviceButton.addActionListener(e -> {
            // Restart is guarded by the same confirmation, and only a positive answer reaches the
            // controller.
            if (com.jallalin.attendance.views.utils.DialogUtils.confirm(this,
                    "Yakin ingin memulai ulang perangkat?\n\nIni akan memutus sementara semua Karyawan.",
                    "Konfirmasi Mulai Ulang")) {
                controller.restartDevice();
            }
        });
        // These three open controller dialogs directly, with no confirmation and no audit entry.
        configButton.addActionListener(e -> controller.showConfigurationDialog());
        lcdMessageButton.addActionListener(e -> controller.showLCDMessageDialog());
        operationsLogButton.addActionListener(e -> controller.showOperationsLog());
        // Stops the timer before dispose so no tick tries to update a label in a disposed window.
        closeButton.addActionListener(e -> {
            stopClock();
            dispose();
        });

        // Cleanup on close
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent e) {
                stopClock();
            }
        });
    }

    /**
     * Audits the request and asks the controller for the device time; the answer is expected to
     * come back through setDeviceTime.
     */
    private void getTimeButtonActionPerformed(java.awt.event.ActionEvent evt) {
        AuditLogger.logButtonClick("DEVICE_GET_TIME", AuditLogger.buildProperties(
            "device_serial", device.getSerialNumber(),
            "device_name", device.getName()
        ));
        controller.getDeviceTime();
    }

    /**
     * Audits the request and asks the controller to set the device clock from the PC clock.
     */
    private void syncTimeButtonActionPerformed(java.awt.event.ActionEvent evt) {
        AuditLogger.logButtonClick("DEVICE_SYNC_TIME", AuditLogger.buildProperties(
            "device_serial", device.getSerialNumber(),
            "device_name", device.getName()
        ));
        controller.syncDeviceTime();
    }

    /**
     * Performs the same confirmation and restart call as the lambda attached in setupListeners.
     */
    private void restartDeviceButtonActionPerformed(java.awt.event.ActionEvent evt) {
        if (com.jallalin.attendance.views.utils.DialogUtils.confirm(this,
                "Yakin ingin memulai ulang perangkat?\n\nIni akan memutus sementara semua Karyawan.",
                "Konfirmasi Mulai Ulang")) {
            controller.restartDevice();
        }
    }

    /**
     * Performs the same stop-then-dispose sequence as the close lambda.
     */
    private void closeButtonActionPerformed(java.awt.event.ActionEvent evt) {
        stopClock();
        dispose();
    }

    /**
     * Start clock update timer
     */
    private void startClock() {
        // A Swing Timer fires its action on the event dispatch thread, so updatePCTime may set
        // label text directly; the 1000 ms delay gives one update per second.
        clockTimer = new Timer(1000, e -> updatePCTime());
        clockTimer.start();
    }

    /**
     * Stop clock update timer
     */
    private void stopClock() {
        // Guards calls made before startClock has assigned the timer; stopping an already stopped
        // timer has no effect, so repeated calls from close, cancel and cleanup do no harm.
        if (clockTimer != null) {
            clockTimer.stop();
        }
    }

    /**
     * Update PC time display every second
     */
    private void updatePCTime() {
        // Reads the PC clock fresh on each tick instead of adding one second to the shown value,
        // so a late tick never leaves the display behind.
        pcTimeLabel.setText(java.time.LocalDateTime.now().format(TIME_FORMATTER));
    }

    /**
     * Set device time display
     *
     * @param time Device time (can be null)
     */
    public void setDeviceTime(LocalDateTime time) {
        // Null is treated as a failed fetch: the label shows a red failure message in place of a
        // time, and a real time turns the text black.
        if (time != null) {
            deviceTimeLabel.setText(time.format(TIME_FORMATTER));
            deviceTimeLabel.setForeground(java.awt.Color.BLACK);
        } else {
            deviceTimeLabel.setText("Gagal mengambil");
            deviceTimeLabel.setForeground(java.awt.Color.RED);
        }
    }

    /**
     * Set loading state for UI
     *
     * @param loading Whether loading
     */
    public void setLoading(boolean loading) {
        // Only the time buttons, restart and close are disabled while loading; the info, refresh,
        // config, LCD, log and clearing buttons stay clickable.
        getTimeButton.setEnabled(!loading);
        syncTimeButton.setEnabled(!loading);
        restartDeviceButton.setEnabled(!loading);
        closeButton.setEnabled(!loading);
    }

    /**
     * Get status bar
     *
     * @return Status bar
     */
    public StatusBar getStatusBar() {
        return statusBar;
    }

    /**
     * Get device
     *
     * @return Device
     */
    public MachineInfo getDevice() {
        return device;
    }

    @Override
    protected void cancelOperation() {
        // Cancels only a worker that exists and has not finished; passing true lets a running task
        // be interrupted. The clock is stopped in either case.
        if (currentWorker != null && !currentWorker.isDone()) {
            currentWorker.cancel(true);
        }
        stopClock();
    }

    @Override
    protected void cleanupResources() {
        // Releases the one resource this frame starts itself, the clock timer.
        stopClock();
    }
}
