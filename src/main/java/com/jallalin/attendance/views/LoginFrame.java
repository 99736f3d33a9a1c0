/*
 * Collects a digits-only NIK and a password and checks them through LoginController off the event
 * thread. Enter in the NIK field moves focus to the password field. Enter in the password field,
 * the Masuk button and the root pane's default button all lead to handleLogin. handleLogin
 * validates both fields, disables every input and runs controller.authenticate in a SwingWorker.
 * On success the frame disposes itself and asks the controller to open the main window; on failure
 * or an exception the inputs are re-enabled and an error appears on the status bar. Cancelling
 * asks for confirmation and then ends the process.
 */
package com.jallalin.attendance.views;

import com.jallalin.attendance.controllers.LoginController;
import com.jallalin.attendance.views.components.StatusBar;
import com.jallalin.attendance.views.utils.DialogUtils;

import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Login Frame - Frame login untuk aplikasi dengan semua komponen
 */
public class LoginFrame extends JFrame {

    /**
     * Created with this frame before the components exist; used for authenticate and
     * openMainWindow.
     */
    private LoginController controller;
    private javax.swing.JPanel buttonPanel;
    private javax.swing.JButton cancelButton;
    private javax.swing.JPanel formPanel;
    private javax.swing.JPanel headerPanel;
    private javax.swing.JButton loginButton;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JPasswordField passwordField;
    private javax.swing.JLabel passwordLabel;
    private StatusBar statusBar;
    private javax.swing.JLabel subtitleLabel;
    private javax.swing.JLabel titleLabel;
    /**
     * Holds the NIK; the document filter installed in initComponents restricts it to digits.
     */
    private javax.swing.JTextField nikField;
    private javax.swing.JLabel usernameLabel;

    /**
     * initComponents must run before postInitComponents, because postInitComponents needs
     * loginButton and statusBar to exist.
     */
    public LoginFrame() {
        this.controller = new LoginController(this);
        initComponents();
        postInitComponents();
    }

    private void postInitComponents() {
        // Set default button
        getRootPane().setDefaultButton(loginButton);

        // Show initial status
        statusBar.showInfo("Masukkan kredensial Anda");

        // Center window
        DialogUtils.centerWindow(this);
    }

    /**
     * Initialize components
     */
    private void initComponents() {
        mainPanel = new javax.swing.JPanel();
        headerPanel = new javax.swing.JPanel();
        titleLabel = new javax.swing.JLabel();
        subtitleLabel = new javax.swing.JLabel();
        formPanel = new javax.swing.JPanel();
        usernameLabel = new javax.swing.JLabel();
        nikField = new javax.swing.JTextField();
        passwordLabel = new javax.swing.JLabel();
        passwordField = new javax.swing.JPasswordField();
        buttonPanel = new javax.swing.JPanel();
        cancelButton = new javax.swing.JButton();
        loginButton = new javax.swing.JButton();
        statusBar = new StatusBar();

        // Closing the login window exits the whole application.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("Absensi SM - Login");
        setResizable(false);

        mainPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(20, 20, 20, 20));
        mainPanel.setLayout(new java.awt.BorderLayout(10, 10));

        headerPanel.setLayout(new java.awt.BorderLayout(10, 10));

        titleLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 18));
        titleLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        titleLabel.setText("Solo Murni Attendance");
        headerPanel.add(titleLabel, java.awt.BorderLayout.CENTER);

        subtitleLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        subtitleLabel.setForeground(new java.awt.Color(128, 128, 128));
        subtitleLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        subtitleLabel.setText("Login untuk melanjutkan");
        headerPanel.add(subtitleLabel, java.awt.BorderLayout.SOUTH);

        mainPanel.add(headerPanel, java.awt.BorderLayout.NORTH);

        formPanel.setLayout(new java.awt.GridBagLayout());

        usernameLabel.setText("NIK:");
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        formPanel.add(usernameLabel, gridBagConstraints);

        nikField.setColumns(20);
        ((javax.swing.text.AbstractDocument) nikField.getDocument()).setDocumentFilter(
                new javax.swing.text.DocumentFilter() {
                    @Override
                    public void insertString(FilterBypass fb, int offset, String string, javax.swing.text.AttributeSet attr)
                            throws javax.swing.text.BadLocationException {
                        // A typed or pasted string that contains any non-digit is dropped whole,
                        // not stripped: pasting '12a3' inserts nothing, while an empty string
                        // passes.
                        if (string != null && string.matches("\\d*")) { // Only allow digits
                            super.insertString(fb, offset, string, attr);
                        }
                    }
                    @Override
                    public void replace(FilterBypass fb, int offset, int length, String text, javax.swing.text.AttributeSet attrs)
                            throws javax.swing.text.BadLocationException {
                        // Replacement text follows the same all-digits rule, and null text is
                        // rejected.
                        if (text != null && text.matches("\\d*")) { // Only allow digits
                            super.replace(fb, offset, length, text, attrs);
                        }
                    }
                });
        nikField.addKeyListener(new java.awt.event.KeyAdapter() {
            @Override
            public void keyPressed(java.awt.event.KeyEvent evt) {
                nikFieldKeyPressed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        formPanel.add(nikField, gridBagConstraints);

        passwordLabel.setText("Password:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        formPanel.add(passwordLabel, gridBagConstraints);

        passwordField.setColumns(20);
        passwordField.addKeyListener(new java.awt.event.KeyAdapter() {
            @Override
            public void keyPressed(java.awt.event.KeyEvent evt) {
                passwordFieldKeyPressed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        formPanel.add(passwordField, gridBagConstraints);

        mainPanel.add(formPanel, java.awt.BorderLayout.CENTER);

        buttonPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 10, 10));

        cancelButton.setText("Batal");
        cancelButton.setPreferredSize(new java.awt.Dimension(100, 30));
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });
        buttonPanel.add(cancelButton);

        loginButton.setText("Masuk");
        loginButton.setPreferredSize(new java.awt.Dimension(100, 30));
        loginButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                loginButtonActionPerformed(evt);
            }
        });
        buttonPanel.add(loginButton);

        mainPanel.add(buttonPanel, java.awt.BorderLayout.SOUTH);

        getContentPane().add(mainPanel, java.awt.BorderLayout.CENTER);
        getContentPane().add(statusBar, java.awt.BorderLayout.SOUTH);

        pack();
        // Centers the window on screen; postInitComponents centers it again through DialogUtils.
        setLocationRelativeTo(null);
    }

    private void nikFieldKeyPressed(java.awt.event.KeyEvent evt) {
        if (evt.getKeyCode() == java.awt.event.KeyEvent.VK_ENTER) {
            // Consumed, so the default button does not log in as well
            evt.consume();
            passwordField.requestFocus();
        }
    }

    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
        if (DialogUtils.confirm(this, "Apakah Anda yakin ingin keluar?", "Konfirmasi Keluar")) {
            // Ends the process with status 0, and only after the user confirms.
            System.exit(0);
        }
    }

    private void loginButtonActionPerformed(java.awt.event.ActionEvent evt) {
        handleLogin();
    }

    private void passwordFieldKeyPressed(java.awt.event.KeyEvent evt) {
        if (evt.getKeyCode() == java.awt.event.KeyEvent.VK_ENTER) {
            evt.consume();
            handleLogin();
        }
    }

    /**
     * Handle login logic
     */
    private void handleLogin() {
        // Validation stops at the first empty field and focuses it, so the worker starts only when
        // both values are present.
        String nik = nikField.getText().trim();
        // getPassword hands back a char array that this method owns; the worker wipes it once done
        // runs.
        char[] password = passwordField.getPassword();

        // Validate input
        if (nik.isEmpty()) {
            statusBar.showError("Masukkan NIK");
            nikField.requestFocus();
            return;
        }

        if (password.length == 0) {
            statusBar.showError("Masukkan password");
            passwordField.requestFocus();
            return;
        }

        // Disable inputs during login
        setInputsEnabled(false);
        statusBar.showInfo("Mengautentikasi...");

        // Perform login in background using SwingWorker
        SwingWorker<Boolean, Void> worker = new SwingWorker<Boolean, Void>() {
            @Override
            protected Boolean doInBackground() {
                // Runs on a background thread so the window stays responsive during
                // authentication.
                return controller.authenticate(nik, new String(password));
            }

            @Override
            protected void done() {
                try {
                    // get() rethrows anything authenticate threw, wrapped, and that lands in the
                    // catch. A null result also fails here when it is unboxed and is treated as an
                    // error.
                    boolean success = get();
                    if (success) {
                        statusBar.showSuccess("Login berhasil");
                        // Disposing the frame and opening the main window are queued as a later
                        // event. Inputs stay disabled on this path because the frame is going
                        // away.
                        SwingUtilities.invokeLater(() -> {
                            dispose();
                            controller.openMainWindow();
                        });
                    } else {
                        statusBar.showError("NIK atau password salah");
                        // Only the password is cleared, so the NIK is kept for another try.
                        passwordField.setText("");
                        passwordField.requestFocus();
                        setInputsEnabled(true);
                    }
                } catch (Exception e) {
                    statusBar.showError("Error autentikasi");
                    DialogUtils.showError(LoginFrame.this, "Autentikasi gagal", e);
                    setInputsEnabled(true);
                }
                // Wipe the password characters from memory
                Arrays.fill(password, ' ');
            }
        };
        // Returns at once; done runs later on the event thread.
        worker.execute();
    }

    /**
     * Enable/disable inputs
     */
    private void setInputsEnabled(boolean enabled) {
        // Toggles all four interactive controls together, so no second login or cancel can start
        // while one is pending.
        nikField.setEnabled(enabled);
        passwordField.setEnabled(enabled);
        loginButton.setEnabled(enabled);
        cancelButton.setEnabled(enabled);
    }

    /**
     * Get status bar
     */
    public StatusBar getStatusBar() {
        // Gives callers the same bar that this frame writes its login messages to.
        return statusBar;
    }

    /**
     * Focus on username field
     */
    public void focusUsername() {
        // Queued on the event thread, so it can be called from any thread and runs after events
        // already pending.
        SwingUtilities.invokeLater(() -> nikField.requestFocus());
    }
}
