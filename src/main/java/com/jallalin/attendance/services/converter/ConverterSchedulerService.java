/*
 * Runs a background job that moves raw attendance text files from an SMB share into the database
 * at a fixed interval. start loads SMBConfig, builds one CIFSContext, and schedules pollSmbShare
 * on a single daemon thread, with the first run immediate. Each cycle lists the share's ABSEN
 * folder and hands every .txt file to processFile. processFile copies the file to BACKUP, parses
 * it with LogParser, inserts the rows with DatabaseInserter, and deletes it only when no insert
 * failed. stop shuts down the executor, closes the context, clears the static instance and runs
 * onStopCallback, and all progress text reaches uiLogger on the Swing event thread.
 */
package com.jallalin.attendance.services.converter;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

import jcifs.CIFSContext;
import jcifs.config.PropertyConfiguration;
import jcifs.context.BaseContext;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service class that manages the scheduled SMB polling for .txt raw logs, 
 * parsing them, and inserting them into the database.
 */
public class ConverterSchedulerService {
    private static final Logger logger = LoggerFactory.getLogger(ConverterSchedulerService.class);
    /**
     * Set only after a successful start and cleared by stop of that same object, so getInstance
     * returns null whenever no scheduler is running.
     */
    private static ConverterSchedulerService instance;
    private ScheduledExecutorService executorService;
    private Consumer<String> uiLogger;
    private Runnable onStopCallback;
    /**
     * Volatile because isRunning() reads it without the lock that start and stop hold.
     */
    private volatile boolean isRunning = false;
    /**
     * Built once per start and reused by every poll cycle; stop closes it and sets it to null.
     */
    private CIFSContext cachedContext;

    public ConverterSchedulerService(Consumer<String> uiLogger, Runnable onStopCallback) {
        this.uiLogger = uiLogger;
        this.onStopCallback = onStopCallback;
    }

    public static synchronized ConverterSchedulerService getInstance() {
        return instance;
    }

    public void setUiLogger(Consumer<String> uiLogger) {
        this.uiLogger = uiLogger;
    }

    public void setOnStopCallback(Runnable onStopCallback) {
        this.onStopCallback = onStopCallback;
    }

    public synchronized void start() {
        // A second start while running does nothing, so each object has at most one executor and
        // context.
        if (isRunning) return;

        try {
            SMBConfig.SMBConnectionInfo config = SMBConfig.loadConfig();
            if (config == null) {
                logUi("Tidak bisa memulai auto-scheduler: Konfigurasi SMB tidak ditemukan.");
                logger.warn("Auto-scheduler start failed: SMB config not found");
                // The stop callback still runs, so the caller learns that nothing was started.
                if (onStopCallback != null) SwingUtilities.invokeLater(onStopCallback);
                return;
            }

            // Pre-create the CIFSContext for reuse across polling cycles
            cachedContext = createCIFSContext(config);

            // One thread means cycles never overlap: if a cycle outlasts the poll interval, the
            // next one starts late rather than alongside it. The daemon flag keeps the thread from
            // holding the JVM open.
            executorService = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "ConverterScheduler");
                t.setDaemon(true);
                return t;
            });

            isRunning = true;
            instance = this;
            logUi("Auto-Scheduler DIMULAI. Polling setiap " + config.getPollIntervalMinutes() + " menit.");
            logger.info("Converter auto-scheduler started with {} minute interval", config.getPollIntervalMinutes());

            // Schedule to run every poll interval
            executorService.scheduleAtFixedRate(() -> pollSmbShare(config), 0, config.getPollIntervalMinutes(), TimeUnit.MINUTES);

        } catch (Exception e) {
            // Besides config and context failures, this also catches a poll interval of zero or
            // less, which scheduleAtFixedRate rejects with an IllegalArgumentException.
            logUi("Error memulai scheduler: " + e.getMessage());
            logger.error("Failed to start converter scheduler", e);
            stop(); // Clean up partially-created resources
        }
    }

    public synchronized void stop() {
        // Returns early only when nothing was started. A call while running, including one from
        // the poll thread itself, goes on to tear everything down.
        if (!isRunning && executorService == null) return;

        if (executorService != null) {
            // shutdownNow interrupts a cycle in progress. The wait is capped at two seconds, after
            // which the executor reference is dropped either way.
            executorService.shutdownNow();
            try { executorService.awaitTermination(2, TimeUnit.SECONDS); } catch (InterruptedException ignored) {
                // Restores the interrupt flag cleared by the caught exception.
                Thread.currentThread().interrupt();
            }
            executorService = null;
        }

        // Close cached CIFSContext if open
        if (cachedContext != null) {
            try {
                cachedContext.close();
            } catch (Exception e) {
                logger.warn("Error closing CIFSContext", e);
            }
            cachedContext = null;
        }

        isRunning = false;
        // Clears the shared instance only if it points at this object, so stopping an older
        // service leaves a newer running one registered.
        if (instance == this) instance = null;
        logUi("Auto-Scheduler DIHENTIKAN.");
        logger.info("Converter auto-scheduler stopped");

        if (onStopCallback != null) {
            SwingUtilities.invokeLater(onStopCallback);
        }
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Configures jcifs to use SMB 2.0.2 through 3.1.1 only, with SMB1 disabled and IPC signing not
     * enforced. It then binds NTLM credentials with no domain to the new context.
     */
    private CIFSContext createCIFSContext(SMBConfig.SMBConnectionInfo config) throws Exception {
        Properties jcifsProps = new Properties();
        jcifsProps.setProperty("jcifs.smb.client.enableSMB2", "true");
        jcifsProps.setProperty("jcifs.smb.client.disableSMB1", "true");
        jcifsProps.setProperty("jcifs.smb.client.minVersion", "SMB202");
        jcifsProps.setProperty("jcifs.smb.client.maxVersion", "SMB311");
        jcifsProps.setProperty("jcifs.smb.client.ipcSigningEnforced", "false");

        PropertyConfiguration propConfig = new PropertyConfiguration(jcifsProps);
        BaseContext bc = new BaseContext(propConfig);
        NtlmPasswordAuthenticator authenticator = new NtlmPasswordAuthenticator(null, config.getUsername(), config.getPassword());
        return bc.withCredentials(authenticator);
    }

    private void pollSmbShare(SMBConfig.SMBConnectionInfo config) {
        logUi("--- Memulai Siklus Polling SMB ---");
        logger.info("Starting SMB poll cycle");

        // Guards against a cycle running without a context; in that case the scheduler is shut
        // down from its own thread.
        if (cachedContext == null) {
            logUi("Koneksi SMB tidak tersedia. Menghentikan scheduler.");
            logger.error("CIFSContext is null during poll cycle");
            stop();
            return;
        }

        try {
            String basePath = "smb://" + config.getHost() + "/" + config.getShareFolder() + "/";
            String absenPath = basePath + "ABSEN/";
            String backupPath = basePath + "BACKUP/";

            try (SmbFile absenDir = new SmbFile(absenPath, cachedContext);
                 SmbFile backupDir = new SmbFile(backupPath, cachedContext)) {

                // Missing folders are created, so the first cycle against a fresh share finds an
                // empty ABSEN and returns.
                if (!absenDir.exists()) absenDir.mkdirs();
                if (!backupDir.exists()) backupDir.mkdirs();

                SmbFile[] files = absenDir.listFiles();
                if (files == null || files.length == 0) {
                    logUi("Tidak ada file di folder ABSEN.");
                    logger.info("No files found in ABSEN folder");
                    return;
                }

                int processedCount = 0;
                for (SmbFile file : files) {
                    try {
                        // Only regular files whose name ends in .txt, in any letter case, are
                        // processed and counted. Other entries are skipped but still closed.
                        if (file.isFile() && file.getName().toLowerCase().endsWith(".txt")) {
                            processFile(file, backupPath, cachedContext);
                            processedCount++;
                        }
                    } finally {
                        // Ensure individual SmbFile handles are closed after processing
                        try { file.close(); } catch (Exception ignored) {}
                    }
                }

                logUi("--- Siklus Polling SMB Selesai (" + processedCount + " file diproses) ---");
                logger.info("SMB poll cycle complete: {} files processed", processedCount);
            }
        } catch (Exception e) {
            logUi("Error Polling SMB: " + e.getMessage());
            logger.error("SMB polling error", e);
        }
    }

    /**
     * Order matters: copy to BACKUP, parse and insert, then delete. An exception before the delete,
     * or a record that insertRecords reports as failed, leaves the file in ABSEN, so the next cycle
     * processes it again and its rows are inserted again under INSERT IGNORE.
     */
    private void processFile(SmbFile sourceFile, String backupPath, CIFSContext context) {
        String filename = sourceFile.getName();
        logUi("Memproses file: " + filename);
        logger.info("Processing file: {}", filename);

        try {
            // 1. Copy to BACKUP
            try (SmbFile backupFile = new SmbFile(backupPath + filename, context)) {
                sourceFile.copyTo(backupFile);
            }
            logUi("  -> Disalin ke folder BACKUP.");

            // Stream content for parsing
            try (SmbFileInputStream inStream = new SmbFileInputStream(sourceFile)) {
                // 2. Parse
                List<LogParser.LogRecord> records = LogParser.parseLogsStream(inStream, this::logUi);
                // A file with no parsable lines gives an empty list; if the insert then reports no
                // errors, the file is still deleted.
                logUi("  -> Mengurai " + records.size() + " records. Memasukkan ke DB...");

                // 3. Batch Insert
                DatabaseInserter.InsertResult dbResult = DatabaseInserter.insertRecords(records, this::logUi);
                logUi(String.format("  -> Insert DB Selesai: [%d dimasukkan, %d dilewati, %d gagal]",
                        dbResult.inserted, dbResult.skipped, dbResult.errors));
                logger.info("File {} processed: {} inserted, {} skipped, {} errors", filename, dbResult.inserted, dbResult.skipped, dbResult.errors);
                if (dbResult.errors > 0) {
                    logUi("  -> File tetap di ABSEN untuk dicoba lagi.");
                    return;
                }
            }

            // 4. Delete original source file
            sourceFile.delete();
            logUi("  -> File asli dari ABSEN dihapus.");

        } catch (Exception e) {
            logUi("  -> Error memproses " + filename + ": " + e.getMessage());
            logger.error("Error processing file: {}", filename, e);
        }
    }

    /**
     * Posts each message with invokeLater, so uiLogger runs on the Swing event thread in the order
     * the messages were logged. With no logger set, messages are dropped.
     */
    private void logUi(String message) {
        if (uiLogger != null) {
            SwingUtilities.invokeLater(() -> uiLogger.accept(message));
        }
    }
}
