/*
 * A status strip for the bottom of a window: a colored dot and an optional converter status on the
 * left, the message in the center, and an optional auto-download countdown on the right. Every
 * public update runs through SwingUtilities.invokeLater, so updates from any thread are applied on
 * the event dispatch thread in the order they were posted. The dot's color shows the kind of
 * message (success, error, info or warning), and each new message replaces the last one. The two
 * side labels stay hidden until their show methods are called and are hidden again by the matching
 * hide methods.
 */
package com.jallalin.attendance.views.components;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class StatusBar extends JPanel {
    /**
     * These colors are used only for the dot's foreground; the message text keeps its default
     * color.
     */
    private static final Color SUCCESS_COLOR = new Color(34, 139, 34);
    private static final Color ERROR_COLOR = new Color(220, 53, 69);
    private static final Color INFO_COLOR = new Color(108, 117, 125);
    private static final Color WARNING_COLOR = new Color(255, 193, 7);

    private JLabel messageLabel;
    private JLabel statusIcon;
    private JLabel autoDownloadLabel;
    private JLabel converterStatusLabel;

    public StatusBar() {
        initComponents();
    }

    private void initComponents() {
        statusIcon = new JLabel();
        messageLabel = new JLabel();
        autoDownloadLabel = new JLabel();
        converterStatusLabel = new JLabel();

        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY),
                BorderFactory.createEmptyBorder(5, 10, 5, 10)
        ));
        // In a BorderLayout SOUTH slot, the width follows the container, so only the 30-pixel
        // height matters here.
        setPreferredSize(new Dimension(0, 30));
        setLayout(new BorderLayout());

        // Status icon (small colored circle)
        statusIcon.setFont(new Font("Dialog", Font.PLAIN, 16));
        // The dot starts gray, to match the initial "Siap" message.
        statusIcon.setForeground(INFO_COLOR);
        statusIcon.setText("●");

        // Message label
        messageLabel.setText("Siap");
        messageLabel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        add(messageLabel, BorderLayout.CENTER);

        // Auto download timer label (right side)
        autoDownloadLabel.setFont(new Font("Dialog", Font.PLAIN, 11));
        autoDownloadLabel.setForeground(new Color(0, 100, 200));
        autoDownloadLabel.setText("");
        autoDownloadLabel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        autoDownloadLabel.setVisible(false); // Hidden by default
        add(autoDownloadLabel, BorderLayout.EAST);

        // Converter scheduler status label (left side)
        converterStatusLabel.setFont(new Font("Dialog", Font.PLAIN, 11));
        converterStatusLabel.setForeground(new Color(0, 150, 0));
        converterStatusLabel.setText("");
        converterStatusLabel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
        converterStatusLabel.setVisible(false); // Hidden by default
        // The icon and the converter status share the left side, so neither hides the other
        JPanel westPanel = new JPanel(new BorderLayout());
        westPanel.setOpaque(false);
        westPanel.add(statusIcon, BorderLayout.WEST);
        westPanel.add(converterStatusLabel, BorderLayout.CENTER);
        add(westPanel, BorderLayout.WEST);
    }

    public void showSuccess(String message) {
        showMessage(message, SUCCESS_COLOR);
    }

    public void showError(String message) {
        showMessage(message, ERROR_COLOR);
    }

    public void showInfo(String message) {
        showMessage(message, INFO_COLOR);
    }

    public void showWarning(String message) {
        showMessage(message, WARNING_COLOR);
    }

    public void showMessage(String message, Color color) {
        // The update is deferred even when called on the event dispatch thread, so reading the
        // label right after this call still gives the old text.
        SwingUtilities.invokeLater(() -> {
            messageLabel.setText(message);
            statusIcon.setForeground(color);
        });
    }

    /**
     * true gives green and false gives red; this overload cannot show the info or warning colors.
     */
    public void showMessage(String message, boolean isSuccess) {
        showMessage(message, isSuccess ? SUCCESS_COLOR : ERROR_COLOR);
    }

    public void clear() {
        // Restores the idle state: gray dot and "Siap".
        showInfo("Siap");
    }

    public void showAutoDownloadTimer(String timeRemaining) {
        SwingUtilities.invokeLater(() -> {
            // The caller formats the time itself; for example, "04:59" shows as "Download
            // Otomatis: 04:59".
            autoDownloadLabel.setText("Download Otomatis: " + timeRemaining);
            autoDownloadLabel.setVisible(true);
        });
    }

    public void hideAutoDownloadTimer() {
        SwingUtilities.invokeLater(() -> {
            // The text is emptied as well as hidden, so showing the label again never flashes an
            // old value.
            autoDownloadLabel.setText("");
            autoDownloadLabel.setVisible(false);
        });
    }

    public void showConverterSchedulerStatus(String status) {
        SwingUtilities.invokeLater(() -> {
            // The status is shown after a fixed "Log Converter: " prefix, and calling this also
            // makes the hidden label visible.
            converterStatusLabel.setText("Log Converter: " + status);
            converterStatusLabel.setVisible(true);
        });
    }

    public void hideConverterSchedulerStatus() {
        SwingUtilities.invokeLater(() -> {
            converterStatusLabel.setText("");
            converterStatusLabel.setVisible(false);
        });
    }
}
