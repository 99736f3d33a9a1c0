package attendance;

import com.jallalin.attendance.controllers.AutoDownloadController;
import com.jallalin.attendance.models.ConnectionInfo;
import com.jallalin.attendance.services.audit.AuditLogger;
import com.jallalin.attendance.services.converter.ConverterSchedulerService;
import com.jallalin.attendance.services.database.DBConfig;
import com.jallalin.attendance.services.device.DeviceConnectionManager;
import com.jallalin.attendance.services.update.SilentUpdateDownloader;
import com.jallalin.attendance.services.update.UpdateManager;
import com.jallalin.attendance.services.update.UpdateSettings;
import com.jallalin.attendance.utils.config.ConfigExtractor;
import com.jallalin.attendance.utils.config.PathUtils;
import com.jallalin.attendance.utils.database.AuditConnectionPoolManager;
import com.jallalin.attendance.utils.database.ConnectionPoolManager;
import com.jallalin.attendance.views.LoginFrame;
import com.jallalin.attendance.views.dialogs.ServerConfigDialog;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main entry point for SM Absensi Application
 */
public class SMAttendance {
    
    private static final Logger logger = LoggerFactory.getLogger(SMAttendance.class);
    /**
     * Resolved against PathUtils.getBaseDirectory() (the JAR's folder), where ConfigExtractor
     * writes.
     */
    private static final String CONFIG_DIR = PathUtils.getBaseDirectory() + File.separator + "Config";
    private static final String DB_CONFIG_FILE = CONFIG_DIR + File.separator + "dbconfig.dat";
    /** Set when a failed update stops startup; its own dialog then ends the program. */
    private static volatile boolean updateFailed;
    
    public static void main(String[] args) {
        // Set Look and Feel - Use FlatLaf Light
        try {
            // Try FlatLaf first (modern look) - check if class is available
            try {
                // Probing for the class first sends a missing FlatLaf to the system look and feel.
                // Any other failure falls to the outer catch and leaves the Swing default.
                Class.forName("com.formdev.flatlaf.FlatLightLaf");
                UIManager.setLookAndFeel("com.formdev.flatlaf.FlatLightLaf");
                logger.info("Using FlatLaf Look and Feel");
            } catch (ClassNotFoundException e) {
                // Fallback to System Look and Feel if FlatLaf not available
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                logger.info("Using System Look and Feel");
            }
        } catch (Exception e) {
            // If all fails, continue with default
            logger.warn("Failed to set Look and Feel", e);
        }
        
        // Launch application on the EDT
        SwingUtilities.invokeLater(() -> {
            try {
                // Create and show loading dialog
                logger.info("Creating loading dialog...");
                // The dialog is built non-modal, so setVisible returns at once and the worker
                // below gets started; a modal dialog would block the EDT here and initialization
                // would never begin.
                JDialog loadingDialog = createLoadingDialog();
                logger.info("Loading dialog created, showing...");
                loadingDialog.setVisible(true);
                logger.info("Loading dialog is now visible");
                
                // Start initialization in background thread
                SwingWorker<Boolean, Void> initWorker = new SwingWorker<Boolean, Void>() {
                    @Override
                    protected Boolean doInBackground() {
                        logger.info("SwingWorker doInBackground() started");
                        try {
                            // Check for updates first
                            boolean updateCheckResult = checkForUpdatesOnStartup();
                            // False means an update was installed or failed fatally, and startup
                            // must not continue.
                            if (!updateCheckResult) {
                                return false;
                            }
                            
                            // Initialize application
                            return initializeApplication();
                        } catch (Exception e) {
                            logger.error("Exception in doInBackground()", e);
                            return false;
                        }
                    }
                    
                    @Override
                    protected void done() {
                        logger.info("SwingWorker done() called");
                        // Close loading dialog
                        loadingDialog.dispose();
                        logger.info("Loading dialog disposed");
                        
                        try {
                            // doInBackground already catches Exception, so this only throws for
                            // errors that escape it, wrapped in ExecutionException.
                            boolean success = get();
                            logger.info("Initialization result: {}", success);
                            if (success) {
                                // Initialize successful - show login screen
                                logger.info("Creating login frame...");
                                LoginFrame loginFrame = new LoginFrame();
                                loginFrame.setVisible(true);
                                loginFrame.focusUsername();
                                logger.info("Login frame shown");
                            } else if (updateFailed) {
                                logger.info("Startup stopped by a failed update");
                            } else {
                                // Initialization failed
                                logger.error("Initialization failed - showing error dialog");
                                JOptionPane.showMessageDialog(null,
                                    "Gagal menginisialisasi aplikasi.\n" +
                                    "Silahkan periksa konfigurasi dan coba lagi.",
                                    "Kesalahan Inisialisasi",
                                    JOptionPane.ERROR_MESSAGE);
                                // System.exit also runs the shutdown hook registered in main.
                                System.exit(1);
                            }
                        } catch (Exception e) {
                            logger.error("Initialization failed with exception", e);
                            e.printStackTrace();
                            JOptionPane.showMessageDialog(null,
                                "Inisialisasi aplikasi gagal:\n" + e.getMessage(),
                                "Kesalahan",
                                JOptionPane.ERROR_MESSAGE);
                            System.exit(1);
                        }
                    }
                };
                logger.info("Executing SwingWorker...");
                initWorker.execute();
                logger.info("SwingWorker execution started");
                
            } catch (Exception e) {
                logger.error("Failed to create loading dialog or SwingWorker", e);
                e.printStackTrace();
                System.exit(1);
            }
        });
        
        // Add shutdown hook
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            logger.info("Shutting down application");
            shutdownApplication();
        }));
    }
    
    /**
     * Initialize the application
     * 
     * @return true if initialization successful, false otherwise
     */
    private static boolean initializeApplication() {
        try {
            logger.info("Initializing application");
    
            // Extract config files from JAR if they don't exist (first run or config folder deleted)
            logger.info("Checking for config files...");
            // Extraction happens only when configFilesExist reports false, so existing config
            // files are left as they are.
            if (!ConfigExtractor.configFilesExist()) {
                logger.info("Config files not found, extracting from JAR...");
                boolean extracted = ConfigExtractor.extractDefaultConfigs();
                if (!extracted) {
                    logger.error("Failed to extract config files from JAR");
                    logger.error("Please ensure config files are bundled in the JAR at /config/");
                    return false;
                }
                logger.info("Successfully extracted default config files from JAR");
            } else {
                logger.info("Config files already exist, skipping extraction");
            }

            // Check if config directory exists
            File configDir = new File(CONFIG_DIR);
            if (!configDir.exists()) {
                logger.error("Config directory does not exist after extraction attempt");
                return false;
            }
            
            // Check if database config file exists
            File dbConfigFile = new File(DB_CONFIG_FILE);
            if (!dbConfigFile.exists()) {
                logger.error("Database configuration file not found: {}", DB_CONFIG_FILE);
                logger.error("Config extraction may have failed. Check JAR resources.");
                return false;
            }
            
            // Initialize database connection pool
            if (!ConnectionPoolManager.isInitialized()) {
                logger.info("Loading database configuration and initializing connection pool");
                try {
                    DBConfig.initializeConnectionPool();
                } catch (Exception e) {
                    logger.error("Failed to initialize database connection pool", e);
                    
                    // Show configuration dialog to user
                    logger.info("Showing database configuration dialog to user");
                    // When the user saves working settings, the dialog result also requires the
                    // pool to be initialized. Cancelling aborts startup.
                    if (!showDbConfigDialog()) {
                        logger.error("User cancelled or failed to configure database");
                        return false;
                    }
                    logger.info("Database configured successfully after user input");
                }
            } else {
                logger.info("Database connection pool already initialized");
            }
            
            // Initialize audit database connection pool
            if (!AuditConnectionPoolManager.isInitialized()) {
                logger.info("Initializing audit database connection pool");
                try {
                    // Get main database connection info to reuse credentials
                    ConnectionInfo mainDb = DBConfig.loadConnectionInfo();
                    // A null connection info only logs a warning; the audit pool simply stays
                    // uninitialized.
                    if (mainDb != null) {
                        AuditConnectionPoolManager.initialize(
                            mainDb.getServer(),
                            mainDb.getUsername(),
                            mainDb.getPassword(),
                            mainDb.getSslMode()
                        );
                        logger.info("Audit database connection pool initialized successfully");
                    } else {
                        logger.warn("Could not load main database config for audit database initialization");
                    }
                } catch (Exception e) {
                    logger.error("Failed to initialize audit database connection pool. Audit logging will be disabled.", e);
                    // Don't fail application startup if audit database is not available
                }
            }
            
            // Test database connection
            logger.info("Testing database connection");
            // Final gate: startup continues only if the main pool ended up initialized, through
            // either the config file or the dialog.
            if (!ConnectionPoolManager.isInitialized()) {
                logger.error("Failed to initialize database connection pool");
                return false;
            }
            logger.info("Database connection successful");
            
            logger.info("Application initialized successfully");
            return true;
            
        } catch (Exception e) {
            logger.error("Application initialization failed", e);
            return false;
        }
    }
    
    /**
     * Show database configuration dialog to user
     * 
     * @return true if configuration was successful, false otherwise
     */
    private static boolean showDbConfigDialog() {
        // One-element array so the lambda can write the outcome; invokeAndWait blocks until the
        // lambda has finished, so the value is set before it is read below.
        final boolean[] result = {false};
        
        try {
            Runnable showDialog = () -> {
                JOptionPane.showMessageDialog(null,
                    "Koneksi database gagal.\n\n" +
                    "Silahkan konfigurasi pengaturan database untuk melanjutkan.",
                    "Kesalahan Koneksi Database",
                    JOptionPane.WARNING_MESSAGE);
                
                // Show configuration dialog
                ServerConfigDialog dialog = new ServerConfigDialog(null);
                dialog.setVisible(true);
                
                // After dialog closes, check if configuration was saved and successful
                result[0] = dialog.isConfigSaved() && ConnectionPoolManager.isInitialized();
            };
            
            // invokeAndWait throws if called on the EDT itself, so the dialog runs directly there
            // and is marshalled over from any other thread, such as the SwingWorker that reaches
            // this during startup.
            if (SwingUtilities.isEventDispatchThread()) {
                showDialog.run();
            } else {
                SwingUtilities.invokeAndWait(showDialog);
            }
        } catch (Exception ex) {
            logger.error("Failed to show database configuration dialog", ex);
        }
        
        return result[0];
    }
    
    /**
     * Check for application updates on startup
     * 
     * @return true if application should continue, false if update is being installed
     */
    private static boolean checkForUpdatesOnStartup() {
        try {
            // If updates are disabled via configuration, skip any update checks and continue
            if (!UpdateSettings.isUpdateEnabled()) {
                logger.info("Auto-update disabled by configuration; skipping update check");
                return true;
            }

            logger.info("Checking for application updates...");
            
            // Check if DB config exists before trying to connect
            File dbConfigFile = new File(DB_CONFIG_FILE);
            // This runs before initializeApplication extracts the default configs, so on a first
            // run with no config folder the update check is always skipped.
            if (!dbConfigFile.exists()) {
                logger.warn("DB config not found, skipping update check");
                return true; // Continue with app initialization
            }
            
            // Initialize database connection pool with timeout
            logger.info("Initializing database connection for update check (quick timeout)");
            // The connection attempt runs on its own thread so the wait can be capped at 3
            // seconds. On timeout, cancel(true) and shutdownNow only interrupt the task. Every
            // failure path returns true, so a slow or broken database never blocks startup here.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            try {
                Future<Boolean> future = executor.submit(() -> {
                    try {
                        if (!ConnectionPoolManager.isInitialized()) {
                            DBConfig.initializeConnectionPool();
                        }
                        return true;
                    } catch (Exception e) {
                        logger.error("DB initialization failed", e);
                        return false;
                    }
                });
                
                try {
                    // Wait max 3 seconds for DB connection - quick timeout for startup update check
                    Boolean success = future.get(3, TimeUnit.SECONDS);
                    if (!success) {
                        logger.warn("Database connection failed during update check, skipping update check");
                        return true;
                    }
                    logger.info("Database connection initialized successfully");
                } catch (TimeoutException e) {
                    logger.warn("Database connection timeout (3s) during update check, skipping update check");
                    future.cancel(true);
                    return true; // Continue with app initialization
                } catch (Exception e) {
                    logger.error("Failed to initialize DB for update check", e);
                    return true; // Continue with app initialization
                }
            } finally {
                executor.shutdownNow();
            }
            
            // Verify dataSource is properly initialized
            if (!ConnectionPoolManager.isInitialized()) {
                logger.error("DataSource is null after initialization");
                return true; // Continue with app initialization
            }
            
            // Query database for version information
            logger.info("Querying database for version information");
            // A null result means no newer version is available.
            UpdateManager.VersionInfo versionInfo = UpdateManager.checkForUpdates(ConnectionPoolManager.getDataSource());
            
            if (versionInfo != null) {
                logger.info("Update available: {} -> {}", 
                           versionInfo.getCurrentVersion(), versionInfo.getLatestVersion());
                
                // Mandatory update - download in background without asking
                logger.info("Update is mandatory, starting silent background download");
                AuditLogger.logButtonClick(
                    "UPDATE_AVAILABLE",
                    AuditLogger.buildProperties(
                        "current_version", versionInfo.getCurrentVersion(),
                        "latest_version", versionInfo.getLatestVersion()
                    )
                );
                
                // Download and install update silently (runs on background thread, no UI)
                SilentUpdateDownloader.UpdateResult result = 
                    SilentUpdateDownloader.downloadAndInstallUpdate(versionInfo.getDownloadUrl());
                
                // Returning false makes the worker skip initializeApplication; done() shows its
                // failure dialog unless a failed update already shows one.
                if (result.isSuccess()) {
                    logger.info("Update installed successfully, application will restart");
                    return false; // Return false to stop initialization
                } else if (result.getError() == null) {
                    // This is a "skip" case (loop protection or identical version)
                    logger.warn("Update skipped (loop/identical): {}. Continuing with current version.", result.getMessage());
                    return true; // Continue with existing application
                } else {
                    // Real error - show error dialog
                    logger.error("Update download/installation failed: {}", result.getMessage());
                    // Copied to final locals so the EDT lambda can capture them.
                    final String errorMessage = result.getMessage();
                    final Exception error = result.getError();
                    
                    // The dialog is queued on the EDT and ends the process itself once
                    // acknowledged; done(), which also runs on the EDT after this returns false,
                    // shows nothing more.
                    updateFailed = true;
                    SwingUtilities.invokeLater(() -> {
                        String message = "Gagal mengunduh/menginstal update:\n\n" + errorMessage;
                        // The error is non-null here because the null case is handled by the
                        // branch above.
                        message += "\n\nDetail error:\n" + error.getClass().getSimpleName() + ": " + error.getMessage();
                        message += "\n\nAplikasi akan ditutup.\nSilahkan periksa koneksi internet dan coba lagi.";
                        
                        JOptionPane.showMessageDialog(null,
                            message,
                            "Update Gagal",
                            JOptionPane.ERROR_MESSAGE);
                        
                        // Exit application after user acknowledges
                        logger.info("User acknowledged update failure, exiting application");
                        System.exit(1);
                    });
                    
                    // Wait a bit for dialog to show, then return false
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }
                    return false; // Signal that initialization should stop
                }
            } else {
                logger.info("No updates available, application is up to date");
                // Clear any stale lock file so update can be retried next time
                SilentUpdateDownloader.clearUpdateLock();
            }
            
            return true; // Continue with normal app initialization
            
        } catch (Exception e) {
            logger.error("Error checking for updates", e);
            // Don't block app if update check fails - silently continue
            return true; // Continue with initialization
        }
    }
    
    /**
     * Cleanup and shutdown application
     */
    private static void shutdownApplication() {
        try {
            // Stop converter scheduler timer (if running)
            logger.info("Stopping converter scheduler (if running)");
            ConverterSchedulerService converterScheduler = ConverterSchedulerService.getInstance();
            // getInstance may return null, and stop is only called on a running scheduler.
            if (converterScheduler != null && converterScheduler.isRunning()) {
                converterScheduler.stop();
                logger.info("Converter scheduler stopped");
            }
            
            // Stop auto download timer
            logger.info("Stopping auto download timer (if running)");
            // Timers are stopped before connections close so they do not start new work against
            // devices or pools that are shutting down.
            AutoDownloadController autoDownload = AutoDownloadController.getInstance();
            if (autoDownload != null && autoDownload.isRunning()) {
                autoDownload.stopAutoDownload();
                logger.info("Auto download timer stopped in shutdown hook");
            }
            
            // Close all device connections
            logger.info("Closing device connections");
            DeviceConnectionManager.getInstance().closeAllConnections();
            
            // Close audit database connection pool
            logger.info("Closing audit database connections");
            // Audit connections close before the main pool. Everything sits in one try, so an
            // exception in any step skips the steps after it.
            AuditConnectionPoolManager.close();
            
            // Close main database connection pool
            logger.info("Closing database connections");
            ConnectionPoolManager.shutdown();
            
            logger.info("Application shutdown complete");
        } catch (Exception e) {
            logger.error("Error during shutdown", e);
        }
    }
    
    
    /**
     * Create loading dialog with progress indicator
     * 
     * @return Loading dialog
     */
    private static JDialog createLoadingDialog() {
        // Null owner and non-modal. DO_NOTHING_ON_CLOSE keeps the user from closing it while
        // initialization is still running.
        JDialog dialog = new JDialog((Frame) null, "Absensi SM - Memuat", false);
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.setResizable(false);
        
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        
        JLabel messageLabel = new JLabel("Menginisialisasi aplikasi...", SwingConstants.CENTER);
        messageLabel.setFont(messageLabel.getFont().deriveFont(14f));
        
        JProgressBar progressBar = new JProgressBar();
        // Indeterminate because the steps report no progress fraction.
        progressBar.setIndeterminate(true);
        
        panel.add(messageLabel, BorderLayout.NORTH);
        panel.add(progressBar, BorderLayout.CENTER);
        
        dialog.setContentPane(panel);
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        
        return dialog;
    }
}
