package com.jallalin.attendance.views.dialogs;

import com.jallalin.attendance.services.converter.SMBConfig;
import com.jallalin.attendance.views.utils.DialogUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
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
        pollMinutesSpinner = new JSpinner(new SpinnerNumberModel(DEFAULT_POLL_MINUTES, 1, 1440, 1));

        JPanel formPanel = new JPanel(new GridBagLayout());
        formPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 5, 15));
        addRow(formPanel, 0, "Host (nama/IP[:port]):", hostField);
        addRow(formPanel, 1, "Folder Share:", shareField);
        addRow(formPanel, 2, "User:", usernameField);
        addRow(formPanel, 3, "Password:", passwordField);
        addRow(formPanel, 4, "Interval Polling (menit):", pollMinutesSpinner);

        JLabel hint = new JLabel("File log dibaca dari folder ABSEN dan dipindah ke BACKUP pada share.");
        hint.setForeground(java.awt.Color.GRAY);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 5;
        gbc.gridwidth = 2;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(10, 5, 5, 5);
        formPanel.add(hint, gbc);

        saveButton = new JButton("Simpan");
        saveButton.setPreferredSize(new Dimension(100, 30));
        saveButton.addActionListener(evt -> {
            if (saveConfig()) {
                dispose();
            }
        });
        cancelButton = new JButton("Batal");
        cancelButton.setPreferredSize(new Dimension(100, 30));
        cancelButton.addActionListener(evt -> dispose());

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
        buttonPanel.add(cancelButton);
        buttonPanel.add(saveButton);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(formPanel, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(saveButton);
    }

    private static void addRow(JPanel panel, int row, String label, Component field) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(5, 5, 5, 5);
        panel.add(new JLabel(label), gbc);

        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = row;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.insets = new Insets(5, 5, 5, 5);
        panel.add(field, gbc);
    }

    private void loadCurrentConfig() {
        try {
            SMBConfig.SMBConnectionInfo info = SMBConfig.loadConfig();
            if (info == null) {
                return;
            }
            hostField.setText(info.getHost());
            shareField.setText(info.getShareFolder());
            usernameField.setText(info.getUsername());
            passwordField.setText(info.getPassword());
            if (info.getPollIntervalMinutes() >= 1 && info.getPollIntervalMinutes() <= 1440) {
                pollMinutesSpinner.setValue(info.getPollIntervalMinutes());
            }
        } catch (Exception e) {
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
        String password = new String(passwordField.getPassword());
        int minutes = ((Number) pollMinutesSpinner.getValue()).intValue();

        if (host.isEmpty() || share.isEmpty()) {
            DialogUtils.showWarning(this, "Host dan folder share wajib diisi.", "Validasi");
            return false;
        }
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
        saved = true;
        logger.info("SMB configuration saved: host={}, share={}, interval={} min", host, share, minutes);
        return true;
    }

    /** True after the settings were written. */
    public boolean isSaved() {
        return saved;
    }
}
