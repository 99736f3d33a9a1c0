/*
 * Checks login credentials for the login window and opens the main device window. authenticate
 * tries the application's own users first and falls back to the database administrator account. On
 * success it records the user in the session and writes a login audit entry; on failure it writes
 * a failed-login entry. openMainWindow is a separate call that only schedules creation of the main
 * frame.
 */
package com.jallalin.attendance.controllers;

import com.jallalin.attendance.models.User;
import com.jallalin.attendance.services.audit.AuditLogger;
import com.jallalin.attendance.services.auth.AuthenticationService;
import com.jallalin.attendance.services.auth.SessionManager;
import com.jallalin.attendance.views.DeviceFrame;
import com.jallalin.attendance.views.LoginFrame;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginController {
    
    private static final Logger logger = LoggerFactory.getLogger(LoginController.class);
    private LoginFrame loginFrame;
    
    public LoginController(LoginFrame loginFrame) {
        this.loginFrame = loginFrame;
    }
    
    /**
     * Returns false both for wrong credentials and for any exception, but only the
     * wrong-credentials case writes a failed-login audit entry; an exception is only logged. The
     * admin fallback runs only when the first check returns null, not when it throws.
     */
    public boolean authenticate(String nik, String password) {
        try {
            logger.info("Attempting authentication for NIK: {}", nik);
            
            // Validate credentials
            User user = AuthenticationService.authenticate(nik, password);
            // Not an application user: try the database administrator of dbconfig.dat
            if (user == null) {
                user = AuthenticationService.authenticateDatabaseAdmin(nik, password);
            }
            
            if (user != null) {
                // Store user in session manager
                SessionManager.login(user);
                
                // The session is set before the audit call, and the audit uses the NIK from the
                // returned user rather than the value that was typed.
                logger.info("NIK {} authenticated successfully", nik);
                
                // Log successful login to audit trail
                AuditLogger.logLogin(user.getNik());
                
                return true;
            } else {
                logger.warn("Authentication failed for NIK: {}", nik);
                
                // Log failed login attempt to audit trail
                AuditLogger.logFailedLogin(nik, "Invalid credentials");
                
                return false;
            }
            
        } catch (Exception e) {
            logger.error("Authentication error for NIK: {}", nik, e);
            return false;
        }
    }
    
    public void openMainWindow() {
        try {
            // invokeLater only queues the block, so an exception while building or showing
            // DeviceFrame happens later on the event thread and is not caught by this try.
            logger.info("Opening main window");
            
            // Open DeviceFrame on EDT
            SwingUtilities.invokeLater(() -> {
                DeviceFrame mainFrame = new DeviceFrame();
                mainFrame.setVisible(true);
            });
            
        } catch (Exception e) {
            logger.error("Error opening main window", e);
            JOptionPane.showMessageDialog(loginFrame,
                "Gagal membuka jendela utama: " + e.getMessage(),
                "Error",
                JOptionPane.ERROR_MESSAGE);
        }
    }
}
