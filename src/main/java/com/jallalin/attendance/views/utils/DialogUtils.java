package com.jallalin.attendance.views.utils;

import com.jallalin.attendance.exceptions.DeviceOperationException;

import java.awt.Component;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for the standard message and confirmation dialogs, so every screen shows them
 * with the same titles and icons. Calls made off the event thread are run on it and waited for.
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
        window.setLocationRelativeTo(owner != null && owner.isShowing() ? owner : null);
    }

    /**
     * Asks a Yes/No question.
     *
     * @return true only when the user chose Yes
     */
    public static boolean confirm(Component parent, String message, String title) {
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
        while ((cause instanceof ExecutionException || cause instanceof InvocationTargetException)
                && cause.getCause() != null) {
            cause = cause.getCause();
        }
        if (cause instanceof DeviceOperationException) {
            return ((DeviceOperationException) cause).getUserFriendlyMessage();
        }
        String text = cause.getMessage();
        if (text == null || text.trim().isEmpty()) {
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
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(task);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.warn("Interrupted while showing a dialog");
        } catch (InvocationTargetException e) {
            logger.error("Failed to show dialog", e.getCause());
        }
    }
}
