/*
 * Edits the main database connection in a form whose only path to storage is saveConfig.
 * readFields trims and checks the fields into a ConnectionInfo, and both testConnectionAction and
 * saveConfig pass it through isReachable. saveConfig then writes the file and rebuilds
 * ConnectionPoolManager and AuditConnectionPoolManager one after the other. Every blocking step
 * runs through runBusy, which shows the wait cursor and restores it even when the step throws.
 * ConverterDBConfigDialog subclasses it unchanged and reads configSaved.
 */
package com.jallalin.attendance.views.dialogs;

import com.jallalin.attendance.models.ConnectionInfo;
import com.jallalin.attendance.services.audit.AuditLogger;
import com.jallalin.attendance.services.database.DBConfig;
import com.jallalin.attendance.utils.database.AuditConnectionPoolManager;
import com.jallalin.attendance.utils.database.ConnectionPoolManager;
import com.jallalin.attendance.views.utils.DialogUtils;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Modal dialog for the main database connection (Config/dbconfig.dat). Saving tests the
 * connection first, writes the file, then rebuilds the main pool and the audit pool with the new
 * settings. Tests and saves run on the event thread, so the dialog waits for them.
 */
public class ServerConfigDialog extends JDialog {

    private static final Logger logger = LoggerFactory.getLogger(ServerConfigDialog.class);

    /** The sslMode values of MySQL Connector/J. */
    private static final String[] SSL_MODES = {"DISABLED", "PREFERRED", "REQUIRED"};

    /**
     * Set at the end of saveConfig and never reset, so once true it stays true for this dialog.
     */
    private boolean configSaved = false;

    private JTextField serverField;
    private JTextField databaseField;
    private JTextField usernameField;
    private JPasswordField passwordField;
    private JComboBox<String> sslModeComboBox;
    private JButton testButton;
    private JButton saveButton;
    private JButton cancelButton;

    /**
     * @param owner the owner frame, or null when shown before any frame exists (startup)
     */
    public ServerConfigDialog(Frame owner) {
        super(owner, "Konfigurasi Server Database", true);
        initComponents();
        loadCurrentConfig();
        pack();
        DialogUtils.centerWindow(this);
    }

    private void initComponents() {
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);

        serverField = new JTextField(25);
        databaseField = new JTextField(25);
        usernameField = new JTextField(25);
        passwordField = new JPasswordField(25);
        // Not editable, so the selection is always one of the items, including a value added by
        // loadCurrentConfig.
        sslModeComboBox = new JComboBox<>(SSL_MODES);

        JPanel formPanel = DialogUtils.formPanel();
        DialogUtils.addFormRow(formPanel, 0, "Server (host[:port]):", serverField);
        DialogUtils.addFormRow(formPanel, 1, "Database:", databaseField);
        DialogUtils.addFormRow(formPanel, 2, "User:", usernameField);
        DialogUtils.addFormRow(formPanel, 3, "Password:", passwordField);
        DialogUtils.addFormRow(formPanel, 4, "Mode SSL:", sslModeComboBox);

        // Only checks the connection; nothing is written.
        testButton = new JButton("Tes Koneksi");
        testButton.addActionListener(evt -> testConnectionAction());
        testButton.setPreferredSize(new Dimension(120, 30));
        // The dialog closes only when saveConfig returns true; on false it stays open with the
        // entered values.
        saveButton = DialogUtils.dialogButton("Simpan", evt -> {
            if (saveConfig()) {
                dispose();
            }
        });
        cancelButton = DialogUtils.dialogButton("Batal", evt -> dispose());
        DialogUtils.layoutDialog(this, formPanel, saveButton, testButton, cancelButton, saveButton);
    }

    /**
     * Prefills the fields from the saved configuration. A missing or unreadable file leaves
     * defaults (localhost, DISABLED).
     */
    private void loadCurrentConfig() {
        ConnectionInfo info = null;
        try {
            info = DBConfig.loadConnectionInfo();
        } catch (Exception e) {
            logger.warn("Could not load database configuration: {}", e.getMessage());
        }
        if (info == null) {
            serverField.setText("localhost");
            sslModeComboBox.setSelectedItem("DISABLED");
            return;
        }
        serverField.setText(Objects.toString(info.getServer(), ""));
        databaseField.setText(Objects.toString(info.getDatabase(), ""));
        usernameField.setText(Objects.toString(info.getUsername(), ""));
        passwordField.setText(Objects.toString(info.getPassword(), ""));
        // Example: a stored " required " becomes REQUIRED and selects the existing item; a missing
        // mode becomes DISABLED.
        String ssl = info.getSslMode() != null ? info.getSslMode().trim().toUpperCase() : "DISABLED";
        // A value outside the list (hand-written file) is still shown and kept.
        if (!Arrays.asList(SSL_MODES).contains(ssl)) {
            // Example: VERIFY_CA is not in SSL_MODES, so it is added as a fourth item and
            // selected.
            sslModeComboBox.addItem(ssl);
        }
        sslModeComboBox.setSelectedItem(ssl);
    }

    /**
     * Reads and checks the fields. Shows a warning and returns null when something is missing.
     * No field may hold "|", because the file stores them separated by it.
     */
    private ConnectionInfo readFields() {
        String server = serverField.getText().trim();
        String database = databaseField.getText().trim();
        String username = usernameField.getText().trim();
        // The password is kept untrimmed, so its spaces count, and it may be empty.
        String password = new String(passwordField.getPassword());
        String sslMode = (String) sslModeComboBox.getSelectedItem();

        if (server.isEmpty() || database.isEmpty() || username.isEmpty()) {
            DialogUtils.showWarning(this, "Server, database dan user wajib diisi.", "Validasi");
            return null;
        }
        // The four values are joined only to test for '|' in one check.
        if ((server + database + username + password).contains("|")) {
            DialogUtils.showWarning(this, "Isian tidak boleh mengandung karakter '|'.", "Validasi");
            return null;
        }
        // A null selection falls back to DISABLED, the same default loadCurrentConfig uses.
        return new ConnectionInfo(server, database, username, password,
                sslMode != null ? sslMode : "DISABLED");
    }

    private void testConnectionAction() {
        ConnectionInfo info = readFields();
        if (info == null) {
            return;
        }
        // Only reports the result; a passing test saves nothing and leaves configSaved unchanged.
        if (isReachable(info)) {
            DialogUtils.showSuccess(this, "Koneksi ke database berhasil.", "Tes Koneksi");
        } else {
            DialogUtils.showError(this, "Koneksi ke database gagal.\nPeriksa server, database, user dan password.",
                    "Tes Koneksi");
        }
    }

    /**
     * Tests the entered settings, saves them and rebuilds the connection pools. On success
     * isConfigSaved() becomes true and no message is shown; on failure an error is shown and the
     * dialog stays open. A failing audit pool is only logged, as at startup.
     *
     * @return true when the settings were saved and the main pool works with them
     */
    boolean saveConfig() {
        ConnectionInfo info = readFields();
        if (info == null) {
            return false;
        }

        // Testing first means settings that cannot connect never reach the file or the pools.
        if (!isReachable(info)) {
            DialogUtils.showError(this, "Koneksi ke database gagal. Konfigurasi tidak disimpan.\n"
                    + "Periksa server, database, user dan password.", "Simpan Gagal");
            return false;
        }

        try {
            // Written before the pools are rebuilt, so a pool failure below still leaves the new
            // settings on disk, as its message says.
            DBConfig.saveConnectionInfo(info);
        } catch (Exception e) {
            logger.error("Failed to save database configuration", e);
            DialogUtils.showError(this, "Gagal menyimpan konfigurasi database", e);
            return false;
        }

        try {
            // The lambda returns true only to fit Supplier; any exception thrown by initialize is
            // caught below and turns the save into an error and false.
            runBusy(() -> {
                ConnectionPoolManager.initialize(info.getServer(), info.getDatabase(),
                        info.getUsername(), info.getPassword(), info.getSslMode());
                return true;
            });
        } catch (Exception e) {
            logger.error("Failed to initialize connection pool with the new configuration", e);
            DialogUtils.showError(this, "Konfigurasi tersimpan, tetapi koneksi pool gagal dibuat", e);
            return false;
        }

        try {
            // The audit pool gets no database name; a failure here is only logged, and the save
            // still counts as successful.
            runBusy(() -> {
                AuditConnectionPoolManager.initialize(info.getServer(), info.getUsername(),
                        info.getPassword(), info.getSslMode());
                return true;
            });
        } catch (Exception e) {
            logger.error("Failed to initialize audit connection pool. Audit logging will be disabled.", e);
        }

        // Reached only after the test, the file write and the main pool all succeeded.
        configSaved = true;
        logger.info("Database configuration saved: server={}, database={}", info.getServer(), info.getDatabase());
        // The audit entry records server, database and SSL mode; user and password are left out.
        AuditLogger.logButtonClick("SERVER_CONFIG_SAVE", AuditLogger.buildProperties(
                "server", info.getServer(),
                "database", info.getDatabase(),
                "ssl_mode", info.getSslMode()));
        return true;
    }

    /**
     * True only after a save whose settings were written and gave a working main pool.
     */
    public boolean isConfigSaved() {
        return configSaved;
    }

    /**
     * Tests the settings against the server with the wait cursor shown.
     */
    private boolean isReachable(ConnectionInfo info) {
        // Returns testConnection's result as is; false makes both callers show an error.
        return runBusy(() -> DBConfig.testConnection(info.getServer(), info.getDatabase(),
                info.getUsername(), info.getPassword(), info.getSslMode()));
    }

    /**
     * Runs a blocking step with the wait cursor shown.
     */
    private <T> T runBusy(Supplier<T> step) {
        // The cursor the dialog had before is restored, rather than the default one.
        Cursor previous = getCursor();
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            // An exception from the step passes to the caller after the finally block has restored
            // the cursor.
            return step.get();
        } finally {
            setCursor(previous);
        }
    }
}
