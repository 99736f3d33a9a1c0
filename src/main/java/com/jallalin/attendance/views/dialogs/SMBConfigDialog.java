/*
 * Edits the SMB connection used by the converter. loadCurrentConfig prefills the form from
 * SMBConfig, and saveConfig trims and checks the fields and writes them back through
 * SMBConfig.saveConfig. Simpan closes the dialog only when saveConfig succeeds, and callers check
 * isSaved afterwards.
 */
package com.jallalin.attendance.views.dialogs;

import com.jallalin.attendance.services.converter.SMBConfig;
import com.jallalin.attendance.views.utils.DialogUtils;

import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.WindowConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Modal dialog for the SMB share the converter scheduler polls (Config/smbconfig.dat).
 */
public class SMBConfigDialog extends JDialog {

    private static final Logger logger = LoggerFactory.getLogger(SMBConfigDialog.class);
    /**
     * Spinner value used when no saved interval exists or the saved one is outside the range.
     */
    private static final int DEFAULT_POLL_MINUTES = 5;

    private boolean saved = false;

    private JTextField hostField;
    private JTextField shareField;
    private JTextField usernameField;
    private JPasswordField passwordField;
    private JSpinner pollMinutesSpinner;
    private JButton saveButton;
    private JButton cancelButton;

    /**
     * @param owner the owner frame; may be null
     */
    public SMBConfigDialog(Frame owner) {
        super(owner, "Konfigurasi SMB", true);
        initComponents();
        loadCurrentConfig();
        pack();
        DialogUtils.centerWindow(this);
    }

    private void initComponents() {
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);

        hostField = new JTextField(22);
        shareField = new JTextField(22);
        usernameField = new JTextField(22);
        passwordField = new JPasswordField(22);
        // Allows 1 to 1440 minutes in steps of one, so saveConfig does not check the interval
        // itself.
        pollMinutesSpinner = new JSpinner(new SpinnerNumberModel(DEFAULT_POLL_MINUTES, 1, 1440, 1));

        JPanel formPanel = DialogUtils.formPanel();
        DialogUtils.addFormRow(formPanel, 0, "Host (nama/IP[:port]):", hostField);
        DialogUtils.addFormRow(formPanel, 1, "Folder Share:", shareField);
        DialogUtils.addFormRow(formPanel, 2, "User:", usernameField);
        DialogUtils.addFormRow(formPanel, 3, "Password:", passwordField);
        DialogUtils.addFormRow(formPanel, 4, "Interval Polling (menit):", pollMinutesSpinner);

        DialogUtils.addFormHint(formPanel, 5,
                "File log dibaca dari folder ABSEN dan dipindah ke BACKUP pada share.", true);

        // Success shows no message, so the dialog just closes; on failure a warning or error has
        // already been shown and the dialog stays open.
        saveButton = DialogUtils.dialogButton("Simpan", evt -> {
            if (saveConfig()) {
                dispose();
            }
        });
        cancelButton = DialogUtils.dialogButton("Batal", evt -> dispose());
        DialogUtils.layoutDialog(this, formPanel, saveButton, cancelButton, saveButton);
    }

    private void loadCurrentConfig() {
        try {
            SMBConfig.SMBConnectionInfo info = SMBConfig.loadConfig();
            // No saved configuration leaves empty fields and the default interval.
            if (info == null) {
                return;
            }
            hostField.setText(info.getHost());
            shareField.setText(info.getShareFolder());
            usernameField.setText(info.getUsername());
            passwordField.setText(info.getPassword());
            // An interval outside the spinner's bounds is ignored and the default stays.
            if (info.getPollIntervalMinutes() >= 1 && info.getPollIntervalMinutes() <= 1440) {
                pollMinutesSpinner.setValue(info.getPollIntervalMinutes());
            }
        } catch (Exception e) {
            // Only the message is logged, and the dialog still opens with whatever fields were
            // filled before the failure.
            logger.warn("Could not load SMB configuration: {}", e.getMessage());
        }
    }

    /**
     * Checks the fields and writes the file. Success shows no message.
     *
     * @return true when saved
     */
    boolean saveConfig() {
        String host = hostField.getText().trim();
        // The scheduler builds smb://host/share/, so surrounding slashes are dropped.
        String share = shareField.getText().trim().replaceAll("^[/\\\\]+|[/\\\\]+$", "");
        String username = usernameField.getText().trim();
        // The password is not trimmed, so leading or trailing spaces stay part of it.
        String password = new String(passwordField.getPassword());
        // The spinner model holds an Integer; reading it as Number avoids depending on that exact
        // type.
        int minutes = ((Number) pollMinutesSpinner.getValue()).intValue();

        if (host.isEmpty() || share.isEmpty()) {
            DialogUtils.showWarning(this, "Host dan folder share wajib diisi.", "Validasi");
            return false;
        }
        // Same rule as ServerConfigDialog.readFields: the fields are joined only to look for '|'
        // in one check, and any hit is refused.
        if ((host + share + username + password).contains("|")) {
            DialogUtils.showWarning(this, "Isian tidak boleh mengandung karakter '|'.", "Validasi");
            return false;
        }

        try {
            SMBConfig.saveConfig(new SMBConfig.SMBConnectionInfo(host, share, username, password, minutes));
        } catch (Exception e) {
            logger.error("Failed to save SMB configuration", e);
            DialogUtils.showError(this, "Gagal menyimpan konfigurasi SMB", e);
            return false;
        }
        // Set only after saveConfig returned without an exception; the log line leaves out user
        // and password.
        saved = true;
        logger.info("SMB configuration saved: host={}, share={}, interval={} min", host, share, minutes);
        return true;
    }

    /** True after the settings were written. */
    public boolean isSaved() {
        return saved;
    }
}
