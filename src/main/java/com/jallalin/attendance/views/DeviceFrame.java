/*
 * Builds the main Swing window that lists attendance devices in a table and sends every toolbar
 * button and menu item either to a DeviceController or to a child frame or dialog. The constructor
 * wires things in a fixed order: controller and auto-download listener first, then widgets, table
 * model and listeners, privilege-based visibility, a two-second timer that polls the converter
 * scheduler, and finally an asynchronous device load. Device loading runs on a SwingWorker. Back
 * on the event thread it fills the table model, switches a CardLayout between the table and an
 * empty-state card, and re-evaluates which buttons are enabled. Closing the window goes through
 * one confirmation path that logs out and ends the JVM, while callbacks from the shared
 * AutoDownloadController only drive the countdown shown on the status bar.
 */
package com.jallalin.attendance.views;

import attendance.utils.window.WindowStateManager;

import com.jallalin.attendance.controllers.AutoDownloadController;
import com.jallalin.attendance.controllers.DeviceController;
import com.jallalin.attendance.models.MachineInfo;
import com.jallalin.attendance.services.audit.AuditLogger;
import com.jallalin.attendance.services.auth.PrivilegeManager;
import com.jallalin.attendance.services.auth.SessionManager;
import com.jallalin.attendance.services.converter.ConverterSchedulerService;
import com.jallalin.attendance.services.update.UpdateManager;
import com.jallalin.attendance.views.components.DeviceTableModel;
import com.jallalin.attendance.views.components.EmptyDataPanel;
import com.jallalin.attendance.views.components.StatusBar;
import com.jallalin.attendance.views.dialogs.ServerConfigDialog;
import com.jallalin.attendance.views.utils.DialogUtils;
import com.jallalin.attendance.views.utils.WrapLayout;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Main application window with menu bar, toolbar, table view, and status bar.
 */
public class DeviceFrame extends JFrame implements AutoDownloadController.AutoDownloadListener {

    /**
     * All widgets below are created and laid out in initComponents. Then applyPrivileges sets
     * their visibility and updateButtonStates sets their enabled state, and the second relies on
     * the first because it only touches visible controls.
     */
    private JPanel toolbarPanel;
    private JButton addButton;
    private JButton deleteButton;
    private JButton editButton;
    private JButton refreshButton;
    private JButton downloadUserButton;
    private JButton downloadLogButton;
    private JButton uploadUserButton;
    private JButton autoDownloadButton;
    private JButton logConverterButton;
    private JButton settingButton;
    private JPanel contentPanel;
    private JScrollPane tableScrollPane;
    private JTable deviceTable;
    private JMenuBar mainMenuBar;
    private JMenu fileMenu;
    private JMenuItem refreshMenuItem;
    private JSeparator fileSeparator1;
    private JMenuItem exitMenuItem;
    private JMenu deviceMenu;
    private JMenuItem addDeviceMenuItem;
    private JMenuItem editDeviceMenuItem;
    private JMenuItem deleteDeviceMenuItem;
    private JMenu adminMenu;
    private JMenuItem userManagementMenuItem;
    private JMenuItem searchUserMenuItem;
    private JSeparator adminSeparator1;
    private JMenuItem serverConfigMenuItem;
    private JMenu helpMenu;
    private JMenuItem aboutMenuItem;
    private JMenuItem logConverterMenuItem;
    private JSeparator toolSeparator1;
    private JSeparator toolSeparator2;
    private JSeparator toolSeparator3;

    /**
     * tableModel stays null until initializeCustomComponents runs, so getTableModel returns null
     * to any caller that reaches it earlier in construction.
     */
    private EmptyDataPanel emptyPanel;
    private StatusBar statusBar;
    private DeviceTableModel tableModel;
    private DeviceController controller;
    private AutoDownloadController autoDownloadController;

    /**
     * Constructs a new DeviceFrame.
     * Initializes the main application window, controllers, and timers.
     */
    public DeviceFrame() {
        // The controller receives this frame before any widget or the table model exists. Its
        // constructor must therefore not call getTableModel, getStatusBar or getDeviceTable,
        // because all three still return null at this point.
        this.controller = new DeviceController(this);
        this.autoDownloadController = AutoDownloadController.getInstance();
        // Registering with the single shared controller instance lets countdown updates reach this
        // frame's status bar; the callbacks are handled near the end of this class.
        this.autoDownloadController.addListener(this);
        // Order matters here. setupListeners needs the model built by initializeCustomComponents,
        // and applyPrivileges must run before loadDevices because updateButtonStates skips hidden
        // controls.
        initComponents();
        initializeCustomComponents();
        setupListeners();
        applyPrivileges();
        // A Swing Timer repeats by default and fires on the event dispatch thread, so
        // updateConverterStatus may touch the status bar directly every 2000 ms.
        converterStatusTimer = new Timer(2000, e -> updateConverterStatus());
        converterStatusTimer.start();
        // Returns at once; the table is filled later when the background worker finishes.
        loadDevices();
    }
    
    
    /**
     * Updates the converter scheduler status display in the status bar.
     * Shows running status when the scheduler is active, hides it otherwise.
     */
    private void updateConverterStatus() {
        // A null service is handled like a stopped one: the scheduler label is hidden rather than
        // causing an error.
        ConverterSchedulerService service = ConverterSchedulerService.getInstance();
        if (service != null && service.isRunning()) {
            statusBar.showConverterSchedulerStatus("Berjalan");
        } else {
            statusBar.hideConverterSchedulerStatus();
        }
    }
    
    /**
     * Created and started in the constructor. It is stopped only in performShutdown, just before
     * the JVM exits.
     */
    private Timer converterStatusTimer;

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        // Every Swing object is created first and configured afterwards, so later lines can add
        // any of them to menus or panels regardless of order.
        mainMenuBar = new JMenuBar();
        fileMenu = new JMenu();
        refreshMenuItem = new JMenuItem();
        fileSeparator1 = new JSeparator();
        exitMenuItem = new JMenuItem();
        deviceMenu = new JMenu();
        addDeviceMenuItem = new JMenuItem();
        editDeviceMenuItem = new JMenuItem();
        deleteDeviceMenuItem = new JMenuItem();
        adminMenu = new JMenu();
        userManagementMenuItem = new JMenuItem();
        searchUserMenuItem = new JMenuItem();
        adminSeparator1 = new JSeparator();
        serverConfigMenuItem = new JMenuItem();
        helpMenu = new JMenu();
        aboutMenuItem = new JMenuItem();
        toolbarPanel = new JPanel();
        addButton = new JButton();
        editButton = new JButton();
        deleteButton = new JButton();
        toolSeparator1 = new JSeparator();
        downloadUserButton = new JButton();
        downloadLogButton = new JButton();
        uploadUserButton = new JButton();
        toolSeparator2 = new JSeparator();
        autoDownloadButton = new JButton();
        logConverterButton = new JButton();
        settingButton = new JButton();
        toolSeparator3 = new JSeparator();
        refreshButton = new JButton();
        contentPanel = new JPanel();
        tableScrollPane = new JScrollPane();
        deviceTable = new JTable();
        // This is the empty-state card that loadDevices shows in place of the table whenever the
        // controller returns an empty device list.
        emptyPanel = new EmptyDataPanel("Tidak Ada Perangkat",
            "Klik 'Tambah Perangkat' untuk mendaftarkan perangkat ZKTeco");
        statusBar = new StatusBar();

        // With DO_NOTHING_ON_CLOSE the title-bar close button does nothing on its own. The window
        // listener registered at the end of this method decides whether the application actually
        // exits.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Manajemen Absensi SM");
        try {
            // Load icon from classpath resource
            URL imageUrl = getClass().getResource("/icons/kiky_logo.png");
            if (imageUrl != null) {
                setIconImage(new ImageIcon(imageUrl).getImage());
            }
        } catch (Exception e) {
            // Any other failure while loading the icon is only printed, so a broken image never
            // stops the window from opening.
            System.err.println("Ikon tidak ditemukan: " + e.getMessage());
        }
        setMinimumSize(new java.awt.Dimension(800, 500));
        setPreferredSize(new java.awt.Dimension(1000, 600));
        setResizable(true);
        setExtendedState(JFrame.NORMAL);

        fileMenu.setMnemonic('F');
        fileMenu.setText("Berkas");

        // F5 reloads the list through the same path as the Refresh button, but without the audit
        // entry that the button writes.
        refreshMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
        refreshMenuItem.setText("Refresh");
        refreshMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                refreshMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(refreshMenuItem);
        fileMenu.add(fileSeparator1);

        // Alt+X reaches the same confirmation and shutdown path as closing the window.
        exitMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.ALT_DOWN_MASK));
        exitMenuItem.setText("Keluar");
        exitMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                exitMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(exitMenuItem);

        mainMenuBar.add(fileMenu);

        deviceMenu.setMnemonic('D');
        deviceMenu.setText("Perangkat");

        addDeviceMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_DOWN_MASK));
        addDeviceMenuItem.setText("Tambah Perangkat");
        addDeviceMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addDeviceMenuItemActionPerformed(evt);
            }
        });
        deviceMenu.add(addDeviceMenuItem);

        editDeviceMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.CTRL_DOWN_MASK));
        editDeviceMenuItem.setText("Edit Perangkat");
        editDeviceMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                editDeviceMenuItemActionPerformed(evt);
            }
        });
        deviceMenu.add(editDeviceMenuItem);

        // The accelerator is the plain Delete key with no modifier, bound to the same controller
        // call as the toolbar Hapus button.
        deleteDeviceMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
        deleteDeviceMenuItem.setText("Hapus Perangkat");
        deleteDeviceMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                deleteDeviceMenuItemActionPerformed(evt);
            }
        });
        deviceMenu.add(deleteDeviceMenuItem);

        mainMenuBar.add(deviceMenu);

        adminMenu.setMnemonic('A');
        adminMenu.setText("Administrasi");

        userManagementMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, InputEvent.CTRL_DOWN_MASK));
        userManagementMenuItem.setText("Manajemen Karyawan");
        userManagementMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                userManagementMenuItemActionPerformed(evt);
            }
        });
        adminMenu.add(userManagementMenuItem);

        searchUserMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK));
        searchUserMenuItem.setText("Cari Karyawan");
        searchUserMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                searchUserMenuItemActionPerformed(evt);
            }
        });
        adminMenu.add(searchUserMenuItem);
        adminMenu.add(adminSeparator1);
        
        // This item is created here rather than with the other fields above, but still before
        // applyPrivileges, which controls its visibility through the converter privilege.
        logConverterMenuItem = new JMenuItem();
        logConverterMenuItem.setText("Log Converter");
        logConverterMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                logConverterMenuItemActionPerformed(evt);
            }
        });
        adminMenu.add(logConverterMenuItem);

        // Unlike the other admin items, server configuration has no keyboard accelerator.
        serverConfigMenuItem.setText("Konfigurasi Server");
        serverConfigMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                serverConfigMenuItemActionPerformed(evt);
            }
        });
        adminMenu.add(serverConfigMenuItem);

        mainMenuBar.add(adminMenu);

        helpMenu.setMnemonic('H');
        helpMenu.setText("Bantuan");

        aboutMenuItem.setText("Tentang");
        aboutMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                aboutMenuItemActionPerformed(evt);
            }
        });
        helpMenu.add(aboutMenuItem);

        mainMenuBar.add(helpMenu);

        setJMenuBar(mainMenuBar);

        // A one-pixel light-gray line along the bottom edge separates the toolbar from the table,
        // with five pixels of padding inside it.
        toolbarPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0,
            Color.LIGHT_GRAY), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        toolbarPanel.setLayout(new WrapLayout(FlowLayout.LEFT, 5, 5));

        addButton.setText("Tambah Perangkat");
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addButtonActionPerformed(evt);
            }
        });
        toolbarPanel.add(addButton);

        editButton.setText("Edit");
        editButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                editButtonActionPerformed(evt);
            }
        });
        toolbarPanel.add(editButton);

        deleteButton.setText("Hapus");
        deleteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                deleteButtonActionPerformed(evt);
            }
        });
        toolbarPanel.add(deleteButton);
        // Each toolbar separator is a narrow vertical bar, 5 by 20 pixels. applyPrivileges decides
        // whether it shows, based on which neighbouring button groups are visible.
        toolSeparator1.setOrientation(SwingConstants.VERTICAL);
        toolSeparator1.setPreferredSize(new Dimension(5, 20));
        toolbarPanel.add(toolSeparator1);

        downloadUserButton.setText("Lihat Karyawan");
        downloadUserButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                downloadUserButtonActionPerformed(evt);
            }
        });
        toolbarPanel.add(downloadUserButton);

        downloadLogButton.setText("Unduh Log");
        downloadLogButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                downloadLogButtonActionPerformed(evt);
            }
        });
        toolbarPanel.add(downloadLogButton);

        uploadUserButton.setText("Unggah Karyawan");
        uploadUserButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                uploadUserButtonActionPerformed(evt);
            }
        });
        toolbarPanel.add(uploadUserButton);
        toolSeparator2.setOrientation(SwingConstants.VERTICAL);
        toolSeparator2.setPreferredSize(new Dimension(5, 20));
        toolbarPanel.add(toolSeparator2);

        autoDownloadButton.setText("Auto Download");
        autoDownloadButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                autoDownloadButtonActionPerformed(evt);
            }
        });
        toolbarPanel.add(autoDownloadButton);

        logConverterButton.setText("Log Converter");
        logConverterButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                logConverterButtonActionPerformed(evt);
            }
        });
        toolbarPanel.add(logConverterButton);

        settingButton.setText("Pengaturan");
        settingButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                settingButtonActionPerformed(evt);
            }
        });
        toolbarPanel.add(settingButton);
        toolSeparator3.setOrientation(SwingConstants.VERTICAL);
        toolSeparator3.setPreferredSize(new Dimension(5, 20));
        toolbarPanel.add(toolSeparator3);

        // applyPrivileges never hides Refresh, so the toolbar always has at least this button.
        refreshButton.setText("Refresh");
        refreshButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                refreshButtonActionPerformed(evt);
            }
        });
        toolbarPanel.add(refreshButton);

        // The card names "table" and "empty" registered below must match the names used in
        // loadDevices, or layout.show silently does nothing.
        contentPanel.setLayout(new CardLayout());

        // Single selection means at most one device can be chosen, which fits the single device
        // returned by the model's getSelectedDevice.
        deviceTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        deviceTable.setRowHeight(25);
        // With reordering disabled, view column indexes stay equal to model indexes, so the fixed
        // indexes in configureTableColumns keep pointing at the same columns.
        deviceTable.getTableHeader().setReorderingAllowed(false);
        tableScrollPane.setViewportView(deviceTable);
        tableScrollPane.setPreferredSize(new java.awt.Dimension(800, 400));

        contentPanel.add(tableScrollPane, "table");

        // Tambahkan kartu untuk panel kosong
        emptyPanel.setVisible(false);
        contentPanel.add(emptyPanel, "empty");

        statusBar.setVisible(true);

        // The toolbar goes at the top, the card panel with the table or empty state fills the
        // centre, and the status bar sits at the bottom.
        getContentPane().setLayout(new BorderLayout());

        getContentPane().add(toolbarPanel, BorderLayout.NORTH);
        getContentPane().add(contentPanel, BorderLayout.CENTER);
        getContentPane().add(statusBar, BorderLayout.SOUTH);

        // pack sizes the frame from its preferred size of 1000 by 600 first, so centering uses the
        // final size.
        pack();
        DialogUtils.centerWindow(this);

        // This is the only close handling for the window. It routes through the same check and
        // confirmation as the Keluar menu item.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                handleApplicationShutdown();
            }
        });
    }

    /**
     * Initializes custom components after the main component initialization.
     * Sets up the table model, column configuration, and displays welcome message.
     */
    private void initializeCustomComponents() {
        // setModel rebuilds the table's columns from the model, so configureTableColumns must run
        // after it or its width and renderer settings would be discarded.
        tableModel = new DeviceTableModel();
        deviceTable.setModel(tableModel);
        configureTableColumns();
        // Requires a logged-in user: if SessionManager.getCurrentUser() returned null, getNik
        // would throw and the frame would fail to construct.
        statusBar.showInfo("Selamat Datang, " + SessionManager.getCurrentUser().getNik());
    }

    /**
     * Configures table column widths and renderers for better visual presentation.
     * Sets preferred column widths and center alignment for column 4.
     */
    private void configureTableColumns() {
        // Expects the model to expose at least six columns; asking the column model for index 4 or
        // 5 with fewer columns throws an exception.
        DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
        centerRenderer.setHorizontalAlignment(SwingConstants.CENTER);
        deviceTable.getColumnModel().getColumn(4).setCellRenderer(centerRenderer);

        deviceTable.getColumnModel().getColumn(0).setPreferredWidth(60);
        // Capping column 0 at 60 pixels keeps it narrow when the frame is widened, so extra width
        // goes to the other columns.
        deviceTable.getColumnModel().getColumn(0).setMaxWidth(60);
        deviceTable.getColumnModel().getColumn(1).setPreferredWidth(200);
        deviceTable.getColumnModel().getColumn(2).setPreferredWidth(150);
        deviceTable.getColumnModel().getColumn(3).setPreferredWidth(120);
        deviceTable.getColumnModel().getColumn(4).setPreferredWidth(80);
        deviceTable.getColumnModel().getColumn(5).setPreferredWidth(100);
    }

    /**
     * Sets up event listeners for the table selection changes and model updates.
     * Updates button states based on selection and data changes.
     */
    private void setupListeners() {
        // Selection events fired while the user is still dragging are skipped, so button states
        // are recomputed once per finished selection change.
        deviceTable.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                updateButtonStates();
            }
        });

        // Any model change, such as a reload through setDevices, also recomputes button states,
        // because the selected device may have disappeared.
        tableModel.addTableModelListener(e -> updateButtonStates());
    }

    private void refreshMenuItemActionPerformed(ActionEvent evt) {
        loadDevices();
    }

    private void exitMenuItemActionPerformed(ActionEvent evt) {
        handleExit();
    }

    /**
     * Menu items and toolbar buttons for add, edit and delete call the same controller methods, so
     * behaviour stays identical whichever one is used.
     */
    private void addDeviceMenuItemActionPerformed(ActionEvent evt) {
        controller.addDevice();
    }

    private void editDeviceMenuItemActionPerformed(ActionEvent evt) {
        controller.editDevice();
    }

    private void deleteDeviceMenuItemActionPerformed(ActionEvent evt) {
        controller.deleteDevice();
    }

    private void userManagementMenuItemActionPerformed(ActionEvent evt) {
        openUserManagement();
    }

    private void searchUserMenuItemActionPerformed(ActionEvent evt) {
        // A new search window is created on every click, so repeated clicks open separate windows.
        SearchUserFrame searchUserFrame = new SearchUserFrame(this);
        searchUserFrame.setVisible(true);
    }

    private void serverConfigMenuItemActionPerformed(ActionEvent evt) {
        ServerConfigDialog dialog = new ServerConfigDialog(this);
        dialog.setVisible(true);
    }

    private void aboutMenuItemActionPerformed(ActionEvent evt) {
        showAbout();
    }

    private void addButtonActionPerformed(ActionEvent evt) {
        controller.addDevice();
    }

    private void editButtonActionPerformed(ActionEvent evt) {
        controller.editDevice();
    }

    private void deleteButtonActionPerformed(ActionEvent evt) {
        controller.deleteDevice();
    }

    private void refreshButtonActionPerformed(ActionEvent evt) {
        // Only this button path records an audit click; the F5 menu refresh calls loadDevices
        // directly.
        AuditLogger.logButtonClick("DEVICE_REFRESH");
        loadDevices();
    }

    private void downloadUserButtonActionPerformed(ActionEvent evt) {
        controller.downloadUsers();
    }

    private void downloadLogButtonActionPerformed(ActionEvent evt) {
        controller.downloadLogs();
    }

    private void uploadUserButtonActionPerformed(ActionEvent evt) {
        controller.uploadUsers();
    }

    private void autoDownloadButtonActionPerformed(ActionEvent evt) {
        controller.openAutoDownload();
    }

    private void logConverterMenuItemActionPerformed(ActionEvent evt) {
        openLogConverter();
    }

    private void logConverterButtonActionPerformed(ActionEvent evt) {
        openLogConverter();
    }

    private void settingButtonActionPerformed(ActionEvent evt) {
        controller.openDeviceSettings();
    }
    
    /**
     * A new converter frame is created each time, and both the menu item and the toolbar button
     * lead here.
     */
    private void openLogConverter() {
        ConverterFrame converterFrame = new ConverterFrame(this);
        converterFrame.setVisible(true);
    }

    private void deviceTableColumnSelectionChanged(ListSelectionEvent evt) {
        updateButtonStates();
    }
    
    /**
     * Loads devices through the controller and updates the table view.
     * Shows appropriate panel based on whether devices exist.
     * Updates status bar with device count.
     */
    public void loadDevices() {
        // Shown immediately on the event thread, then replaced by the success, empty or error
        // message in done().
        statusBar.showInfo("Memuat perangkat...");
        SwingWorker<List<MachineInfo>, Void> worker = new SwingWorker<List<MachineInfo>, Void>() {
            @Override
            protected List<MachineInfo> doInBackground() throws Exception {
                // This runs on a background thread, so controller.loadDevices must not touch Swing
                // components.
                return controller.loadDevices();
            }

            @Override
            protected void done() {
                try {
                    // get() rethrows any failure from doInBackground wrapped in an
                    // ExecutionException, which the catch below turns into a status message and an
                    // error dialog.
                    List<MachineInfo> devices = get();
                    tableModel.setDevices(devices);

                    CardLayout layout = (CardLayout) contentPanel.getLayout();
                    // Empty list example: with 0 devices the "empty" card and info text are shown;
                    // with 3 devices the table card shows and the bar reads "Memuat 3 perangkat".
                    if (devices.isEmpty()) {
                        layout.show(contentPanel, "empty");
                        statusBar.showInfo("Tidak ada perangkat terkonfigurasi");
                    } else {
                        layout.show(contentPanel, "table");
                        statusBar.showSuccess("Memuat " + devices.size() + " perangkat");
                    }

                    // Called explicitly after every successful load so edit, delete and the
                    // device-specific buttons reflect the new contents.
                    updateButtonStates();

                } catch (Exception e) {
                    // On failure setDevices is never reached, so the table keeps whatever it
                    // showed before the failed load.
                    statusBar.showError("Gagal memuat perangkat");
                    DialogUtils.showError(DeviceFrame.this, "Gagal memuat perangkat", e);
                }
            }
        };
        worker.execute();
    }
    
    /**
     * Updates the enabled/disabled state of toolbar and menu buttons
     * based on device selection and user privileges.
     */
    private void updateButtonStates() {
        // The selection is read from the table model's getSelectedDevice, not from the JTable
        // selection model; a null result disables every selection-dependent control.
        MachineInfo selected = tableModel.getSelectedDevice();
        boolean hasSelection = selected != null;

        // Visibility guards leave controls hidden by applyPrivileges untouched, which is why
        // applyPrivileges must run before this method.
        if (editButton.isVisible()) {
            editButton.setEnabled(hasSelection);
        }
        if (deleteButton.isVisible()) {
            deleteButton.setEnabled(hasSelection);
        }

        if (editDeviceMenuItem.isVisible()) {
            editDeviceMenuItem.setEnabled(hasSelection);
        }
        if (deleteDeviceMenuItem.isVisible()) {
            deleteDeviceMenuItem.setEnabled(hasSelection);
        }

        // The download, upload and settings actions each need a selected device. Auto Download and
        // Log Converter are not handled here and stay enabled whenever visible.
        if (downloadUserButton.isVisible()) {
            downloadUserButton.setEnabled(hasSelection);
        }
        if (downloadLogButton.isVisible()) {
            downloadLogButton.setEnabled(hasSelection);
        }
        if (uploadUserButton.isVisible()) {
            uploadUserButton.setEnabled(hasSelection);
        }
        if (settingButton.isVisible()) {
            settingButton.setEnabled(hasSelection);
        }
    }
    
    /**
     * Applies user privileges to all UI components.
     * Shows/hides buttons and menu items based on what the current user is allowed to do.
     * Also manages separator visibility to prevent double separators.
     */
    private void applyPrivileges() {
        // Each privilege is read once here; the results are not re-read later while the frame is
        // open.
        boolean canAdd = PrivilegeManager.canAddMachine();
        boolean canUpdate = PrivilegeManager.canUpdateMachine();
        boolean canDelete = PrivilegeManager.canDeleteMachine();
        boolean canDownloadUser = PrivilegeManager.canDownloadUser();
        boolean canDownloadLog = PrivilegeManager.canDownloadLog();
        boolean canUploadUser = PrivilegeManager.canUploadUser();
        boolean canAutoDL = PrivilegeManager.canAutoDLLog();
        boolean canConverter = PrivilegeManager.canLogConverter();
        boolean canSetting = PrivilegeManager.canSettingMachine();
        boolean canManageUsers = PrivilegeManager.canManageUsers();
        boolean canSearchUsers = PrivilegeManager.canSearchUsers();
        boolean canAdminSettings = PrivilegeManager.canAccessAdminSettings();

        addButton.setVisible(canAdd);
        editButton.setVisible(canUpdate);
        deleteButton.setVisible(canDelete);

        addDeviceMenuItem.setVisible(canAdd);
        editDeviceMenuItem.setVisible(canUpdate);
        deleteDeviceMenuItem.setVisible(canDelete);

        downloadUserButton.setVisible(canDownloadUser);
        downloadLogButton.setVisible(canDownloadLog);
        uploadUserButton.setVisible(canUploadUser);

        autoDownloadButton.setVisible(canAutoDL);
        logConverterButton.setVisible(canConverter);
        logConverterMenuItem.setVisible(canConverter);
        settingButton.setVisible(canSetting);

        userManagementMenuItem.setVisible(canManageUsers);
        searchUserMenuItem.setVisible(canSearchUsers);
        serverConfigMenuItem.setVisible(canAdminSettings);

        // The three groups match the toolbar clusters that the separators divide: device editing,
        // user and log transfer, then tools.
        boolean group1Visible = canAdd || canUpdate || canDelete;
        boolean group2Visible = canDownloadUser || canDownloadLog || canUploadUser;
        boolean group3Visible = canAutoDL || canConverter || canSetting;

        // A separator between two groups appears only when both are visible. For example, with
        // only add and settings allowed, groups one and three are visible but group two is not, so
        // separators one and two are both hidden.
        toolSeparator1.setVisible(group1Visible && group2Visible);
        toolSeparator2.setVisible(group2Visible && group3Visible);
        // Separator three sits before the always-visible Refresh button, so it is shown as soon as
        // any group has a visible button.
        toolSeparator3.setVisible(group1Visible || group2Visible || group3Visible);

        boolean hasAdminItems = canManageUsers || canSearchUsers || canConverter || canAdminSettings;
        // The whole Administrasi menu is hidden when none of its four items would be visible.
        adminMenu.setVisible(hasAdminItems);

        // The separator sits between search user and log converter. For example, with only search
        // and server configuration allowed, both sides have items, so it is shown.
        adminSeparator1.setVisible((canManageUsers || canSearchUsers) && (canConverter || canAdminSettings));

        // Visibility changes alter the toolbar's layout, so it is revalidated and repainted to
        // reflow the remaining buttons.
        toolbarPanel.revalidate();
        toolbarPanel.repaint();
    }

    /**
     * Handles application exit request.
     * Shows confirmation dialog and cleans up resources before exiting.
     */
    private void handleExit() {
        // Delegates to the same shutdown path as the window close button.
        handleApplicationShutdown();
    }
    
    /**
     * Handles application shutdown.
     * Checks for operations in progress before confirming exit.
     */
    private void handleApplicationShutdown() {
        // While any operation is in progress nothing happens here, and because closing does
        // nothing by default the window simply stays open.
        if (!WindowStateManager.isAnyOperationInProgress()) {
            if (DialogUtils.confirm(this, "Apakah Anda yakin ingin keluar?", "Konfirmasi Keluar")) {
                performShutdown();
            }
        }
    }
    
    /**
     * Performs the actual application shutdown cleanup.
     * Logs the logout event, stops the status timer, and terminates the JVM.
     */
    private void performShutdown() {
        // The logout audit entry is written only when a non-empty NIK exists, and before
        // SessionManager.logout ends the session.
        String nik = SessionManager.getCurrentNik();
        if (nik != null && !nik.isEmpty()) {
            AuditLogger.logLogout(nik);
        }
        if (converterStatusTimer != null) {
            converterStatusTimer.stop();
        }
        SessionManager.logout();
        WindowStateManager.clearAll();
        // System.exit ends the JVM, so nothing after this call runs and any other open windows
        // close with it.
        System.exit(0);
    }
    
    /**
     * Shows the 'About' dialog with application information.
     */
    private void showAbout() {
        // The version string comes from UpdateManager, so the About dialog always shows the
        // running version.
        String message = "Sistem Manajemen Absensi SM\n\n" +
            "Versi: " + UpdateManager.getCurrentVersion() + "\n" +
            "© 2026 Contoh Abadi\n\n" +
            "Sistem Manajemen Absensi PT. Contoh Abadi";
        DialogUtils.showInfo(this, message, "Tentang");
    }

    /**
     * Opens the user management window for administrative users.
     */
    private void openUserManagement() {
        UserManagementFrame userManagementFrame = new UserManagementFrame(this);
        userManagementFrame.setVisible(true);
    }
    
    /**
     * Gets the device table model.
     *
     * @return DeviceTableModel
     */
    public DeviceTableModel getTableModel() {
        // These getters give the controller, which receives this frame in its constructor, access
        // to the model, status bar and table.
        return tableModel;
    }

    /**
     * Gets the status bar component.
     *
     * @return StatusBar
     */
    public StatusBar getStatusBar() {
        return statusBar;
    }

    /**
     * Gets the device table component.
     *
     * @return JTable
     */
    public JTable getDeviceTable() {
        return deviceTable;
    }
    
    // ========== AutoDownloadListener Implementation ==========

    /**
     * Called when the auto-download state changes.
     * Hides the status bar timer when auto-download stops.
     *
     * @param isRunning True if auto-download is currently running
     */
    @Override
    public void onAutoDownloadStateChanged(boolean isRunning) {
        // invokeLater keeps status bar changes on the event dispatch thread, whichever thread the
        // controller calls back from.
        SwingUtilities.invokeLater(() -> {
            // Only the stopped state is acted on. The countdown appears through
            // onTimeRemainingUpdated, so a running state needs no action here.
            if (!isRunning) {
                statusBar.hideAutoDownloadTimer();
            }
        });
    }

    /**
     * Called when the last run time is updated.
     * Empty as only the countdown timer is displayed.
     *
     * @param lastRunTime Formatted time of the last run
     */
    @Override
    public void onLastRunUpdated(String lastRunTime) {}

    /**
     * Called when the next scheduled run time is updated.
     * Empty as only the countdown timer is displayed.
     *
     * @param nextRunTime Formatted time of the next run
     */
    @Override
    public void onNextRunUpdated(String nextRunTime) {}

    /**
     * Called when the time remaining until next auto-download is updated.
     * Updates the status bar countdown timer display.
     *
     * @param timeRemaining Formatted time remaining
     */
    @Override
    public void onTimeRemainingUpdated(String timeRemaining) {
        SwingUtilities.invokeLater(() -> {
            // A null value or the "N/A" text is ignored, so the status bar keeps the last
            // countdown it showed until a real value arrives or auto-download stops.
            if (timeRemaining != null && !timeRemaining.equals("N/A")) {
                statusBar.showAutoDownloadTimer(timeRemaining);
            }
        });
    }

    /**
     * Called when there's a status message from the auto-download service.
     * Empty as status is shown only through the countdown timer.
     *
     * @param message The status message
     * @param type The message type
     */
    @Override
    public void onStatusMessage(String message, AutoDownloadController.StatusType type) {}
}
