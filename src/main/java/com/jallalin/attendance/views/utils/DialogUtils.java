/*
 * Provides static Swing helpers shared by the screens. Every message and confirmation method goes
 * through runOnEdt (messages via show), so a caller on a worker thread blocks until the user
 * dismisses the dialog. The form helpers work together: formPanel gives a GridBagLayout panel,
 * addFormRow and addFormHint place components in it by row index, dialogButton makes buttons of
 * one size, and layoutDialog puts the content and the button row into a dialog's content pane.
 * showError with an exception turns it into text through describe.
 */
package com.jallalin.attendance.views.utils;

import com.jallalin.attendance.exceptions.DeviceOperationException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for the standard message and confirmation dialogs, so every screen shows them
 * with the same titles and icons. Calls made off the event thread are run on it and waited for.
 * The form helpers give the edit dialogs one layout: label/field rows and a right-aligned row of
 * buttons below.
 */
public final class DialogUtils {

    private static final Logger logger = LoggerFactory.getLogger(DialogUtils.class);

    private DialogUtils() {
    }

    /**
     * Centers the window over its owner when the owner is showing, otherwise on the screen. Call it
     * after the window has its size (after pack or setSize).
     */
    public static void centerWindow(Window window) {
        if (window == null) {
            return;
        }
        Window owner = window.getOwner();
        // A null or hidden owner falls back to setLocationRelativeTo(null), which centers the
        // window on the screen.
        window.setLocationRelativeTo(owner != null && owner.isShowing() ? owner : null);
    }

    /**
     * Makes the close box of the dialog run the action instead of closing it.
     */
    public static void onCloseBox(JDialog dialog, Runnable action) {
        // DO_NOTHING_ON_CLOSE keeps the window open, so the action alone decides whether it is
        // disposed.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                action.run();
            }
        });
    }

    /**
     * An empty GridBagLayout panel for addFormRow, with the margin of the edit dialogs.
     */
    public static JPanel formPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 5, 15));
        return panel;
    }

    /**
     * Adds a row to a GridBagLayout form: the label in column 0, the field filling column 1.
     */
    public static void addFormRow(JPanel panel, int row, String label, Component field) {
        // Each cell gets fresh constraints, so the field's fill and weight never apply to the
        // label.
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
        // A weightx of 1 gives column 1 all extra width, so fields stretch while labels keep their
        // preferred width.
        gbc.weightx = 1.0;
        gbc.insets = new Insets(5, 5, 5, 5);
        panel.add(field, gbc);
    }

    /**
     * Adds a gray hint line to a form: under the fields (column 1), or across both columns with
     * more space above when fullWidth is set.
     */
    public static void addFormHint(JPanel panel, int row, String text, boolean fullWidth) {
        JLabel hint = new JLabel(text);
        hint.setForeground(Color.GRAY);
        GridBagConstraints gbc = new GridBagConstraints();
        // For example, row 6 with fullWidth spans columns 0 and 1 with a top inset of 10; without
        // fullWidth it sits under the field in column 1 with a top inset of 0, close to the row
        // above.
        gbc.gridx = fullWidth ? 0 : 1;
        gbc.gridy = row;
        gbc.gridwidth = fullWidth ? 2 : 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(fullWidth ? 10 : 0, 5, 5, 5);
        panel.add(hint, gbc);
    }

    /**
     * A dialog button of the standard size (100x30).
     */
    public static JButton dialogButton(String text, ActionListener action) {
        JButton button = new JButton(text);
        button.setPreferredSize(new Dimension(100, 30));
        button.addActionListener(action);
        return button;
    }

    /**
     * Lays out the dialog: the content in the center and the buttons, in the given order,
     * right-aligned below it.
     *
     * @param defaultButton the button Enter presses, or null for none
     */
    public static void layoutDialog(JDialog dialog, Component content, JButton defaultButton, JButton... buttons) {
        // Buttons appear in varargs order; the default button is shown only if it is also among
        // the buttons, which is why the dialogs pass saveButton twice.
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
        for (JButton button : buttons) {
            buttonPanel.add(button);
        }
        dialog.getContentPane().setLayout(new BorderLayout());
        dialog.getContentPane().add(content, BorderLayout.CENTER);
        dialog.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        if (defaultButton != null) {
            dialog.getRootPane().setDefaultButton(defaultButton);
        }
    }

    /**
     * Asks a Yes/No question.
     *
     * @return true only when the user chose Yes
     */
    public static boolean confirm(Component parent, String message, String title) {
        // The answer is preset to NO_OPTION, so an interrupted or failed runOnEdt reads as No;
        // closing the box returns CLOSED_OPTION, which is not YES either. The one-element array
        // lets the lambda store the result.
        final int[] answer = {JOptionPane.NO_OPTION};
        runOnEdt(() -> answer[0] = JOptionPane.showConfirmDialog(parent, message, title,
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE));
        return answer[0] == JOptionPane.YES_OPTION;
    }

    public static void showInfo(Component parent, String message) {
        showInfo(parent, message, "Informasi");
    }

    public static void showInfo(Component parent, String message, String title) {
        show(parent, message, title, JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Uses the same icon as showInfo; only the title the caller passes differs.
     */
    public static void showSuccess(Component parent, String message, String title) {
        show(parent, message, title, JOptionPane.INFORMATION_MESSAGE);
    }

    public static void showWarning(Component parent, String message) {
        showWarning(parent, message, "Peringatan");
    }

    public static void showWarning(Component parent, String message, String title) {
        show(parent, message, title, JOptionPane.WARNING_MESSAGE);
    }

    public static void showError(Component parent, String message) {
        showError(parent, message, "Error");
    }

    public static void showError(Component parent, String message, String title) {
        show(parent, message, title, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Shows the message followed by the text of the exception. Wrappers such as the
     * ExecutionException of SwingWorker.get() are unwrapped, so the real cause is shown.
     */
    public static void showError(Component parent, String message, Exception exception) {
        // For example, "Gagal" with an ExecutionException wrapping an IOException whose message is
        // "timeout" shows "Gagal:" and then "timeout" on the next line.
        showError(parent, message + ":\n" + describe(exception), "Error");
    }

    /**
     * Text for an exception: its deepest wrapped cause, the device layer's friendly message when
     * there is one, else the message or, without one, the class name.
     */
    private static String describe(Throwable exception) {
        if (exception == null) {
            return "Kesalahan tidak diketahui";
        }
        Throwable cause = exception;
        // Only these two wrapper types are unwrapped, and only while they have a cause; a wrapper
        // without a cause is described itself, and any other type stops the loop.
        while ((cause instanceof ExecutionException || cause instanceof InvocationTargetException)
                && cause.getCause() != null) {
            cause = cause.getCause();
        }
        // A DeviceOperationException always uses its friendly text, without falling back to its
        // message.
        if (cause instanceof DeviceOperationException) {
            return ((DeviceOperationException) cause).getUserFriendlyMessage();
        }
        String text = cause.getMessage();
        if (text == null || text.trim().isEmpty()) {
            // For example, a NullPointerException with no message is shown as
            // "NullPointerException".
            text = cause.getClass().getSimpleName();
        }
        return text;
    }

    private static void show(Component parent, String message, String title, int type) {
        runOnEdt(() -> JOptionPane.showMessageDialog(parent, message, title, type));
    }

    /**
     * Runs the task on the event thread and returns when it has finished.
     */
    private static void runOnEdt(Runnable task) {
        // On the event thread the task runs directly, because invokeAndWait throws an Error when
        // called from that thread.
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(task);
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the method returns, possibly without the dialog
            // having been shown.
            Thread.currentThread().interrupt();
            logger.warn("Interrupted while showing a dialog");
        } catch (InvocationTargetException e) {
            // A failure inside the dialog code is logged with its cause and not rethrown to the
            // caller.
            logger.error("Failed to show dialog", e.getCause());
        }
    }
}
