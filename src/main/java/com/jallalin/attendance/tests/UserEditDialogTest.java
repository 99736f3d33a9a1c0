/*
 * Drives UserEditDialog with no one at the keyboard. It fills the form's private fields by
 * reflection, ends the dialog by Cancel, by a window-closing event or by Save, and then checks
 * what getEditedUser returns. Each test builds its own unshown parent frame and dialog, so no
 * state carries over between tests, and disposes the frame at the end. Cancel and closing are
 * expected to leave the edited user null. Save is expected to return a User whose NIK and full
 * name match the typed values.
 */
package com.jallalin.attendance.tests;

import com.jallalin.attendance.models.User;
import com.jallalin.attendance.views.dialogs.UserEditDialog;

import java.awt.event.WindowEvent;
import java.lang.reflect.Field;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserEditDialogTest {

    private static final Logger logger = LoggerFactory.getLogger(UserEditDialogTest.class);

    public static void main(String[] args) {
        System.out.println("=== UserEditDialog Test Suite ===\n");

        try {
            // The look and feel is set before any dialog is built, because Swing components take
            // their UI delegates when they are created. If this call throws, the catch below skips
            // all three tests.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

            testCancelButton();
            testCloseButton();
            testSaveButton();

            System.out.println("\n=== All Tests Completed ===");
        } catch (Exception e) {
            logger.error("Test failed", e);
            e.printStackTrace();
        }
    }

    /**
     * Test 1: Cancel button should NOT save user data
     * Expected: editedUser = null after Cancel
     */
    private static void testCancelButton() {
        System.out.println("Test 1: Cancel Button");
        System.out.println("Expected: editedUser should be null when Cancel is clicked");

        // Create dialog
        JFrame dummyParent = new JFrame();
        // The frame serves only as the dialog's owner and is never shown.
        UserEditDialog dialog = new UserEditDialog(dummyParent);

        // Set field values programmatically
        setDialogFields(dialog, "10000001", "Test User 1", "password123");

        // Click Cancel button via reflection
        clickCancelButton(dialog);

        // Check result
        User result = dialog.getEditedUser();

        if (result == null) {
            System.out.println("✓ PASS: editedUser is null after Cancel\n");
        } else {
            System.out.println("✗ FAIL: editedUser is NOT null after Cancel (got: " + result.getNik() + ")\n");
        }

        dummyParent.dispose();
    }

    /**
     * Test 2: X button (close) should NOT save user data
     * Expected: editedUser = null after X button
     */
    private static void testCloseButton() {
        System.out.println("Test 2: X Button (Window Close)");
        System.out.println("Expected: editedUser should be null when X button is clicked");

        // Create dialog
        JFrame dummyParent = new JFrame();
        UserEditDialog dialog = new UserEditDialog(dummyParent);

        // Set field values
        setDialogFields(dialog, "10000002", "Test User 2", "password123");

        // Dispatch window close event
        WindowEvent closeEvent = new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING);
        // A WINDOW_CLOSING event is dispatched directly on the dialog; this is the event the
        // title-bar close control produces. dispatchEvent handles it on this thread, so the
        // dialog's close handling has run before getEditedUser is read.
        dialog.dispatchEvent(closeEvent);

        // Check result
        User result = dialog.getEditedUser();

        if (result == null) {
            System.out.println("✓ PASS: editedUser is null after X button\n");
        } else {
            System.out.println("✗ FAIL: editedUser is NOT null after X button (got: " + result.getNik() + ")\n");
        }

        dummyParent.dispose();
    }

    /**
     * Test 3: Save button should save user data
     * Expected: editedUser != null with correct data after Save
     */
    private static void testSaveButton() {
        System.out.println("Test 3: Save Button");
        System.out.println("Expected: editedUser should contain the form data when Save is clicked");

        // Create dialog
        JFrame dummyParent = new JFrame();
        UserEditDialog dialog = new UserEditDialog(dummyParent);

        // Set field values
        String username = "10000003";
        String fullName = "Test User 3";
        setDialogFields(dialog, username, fullName, "password123");

        // Click Save button programmatically
        clickSaveButton(dialog);

        // Check result
        User result = dialog.getEditedUser();

        // NIK is compared against the value typed into usernameField, so the dialog is expected to
        // copy the username field into the User's NIK.
        if (result != null && result.getNik().equals(username) && result.getFullName().equals(fullName)) {
            System.out.println("✓ PASS: editedUser contains correct data after Save");
            System.out.println("  NIK: " + result.getNik());
            System.out.println("  Full Name: " + result.getFullName());
            System.out.println();
        } else {
            System.out.println("✗ FAIL: editedUser is null or incorrect after Save\n");
        }

        // Disposing the owner frame also disposes the dialog it owns, releasing the native
        // resources of both windows.
        dummyParent.dispose();
    }

    /**
     * Helper: Set field values via reflection (can access private fields)
     */
    private static void setDialogFields(UserEditDialog dialog, String username, String fullName, String password) {
        // Fields are found by their exact private names, so renaming one in UserEditDialog makes
        // getDeclaredField throw. The exception is logged and swallowed, the remaining fields stay
        // unset, and the test continues with partly filled values.
        try {
            // Set username field
            Field usernameField = dialog.getClass().getDeclaredField("usernameField");
            usernameField.setAccessible(true);
            JTextField usernameTextField = (JTextField) usernameField.get(dialog);
            usernameTextField.setText(username);

            // Set fullName field
            Field fullNameField = dialog.getClass().getDeclaredField("fullNameField");
            fullNameField.setAccessible(true);
            JTextField fullNameTextField = (JTextField) fullNameField.get(dialog);
            fullNameTextField.setText(fullName);

            // Set password field
            Field passwordField = dialog.getClass().getDeclaredField("passwordField");
            passwordField.setAccessible(true);
            JPasswordField passwordTextField = (JPasswordField) passwordField.get(dialog);
            passwordTextField.setText(password);

            // Set confirm password field
            Field confirmPasswordField = dialog.getClass().getDeclaredField("confirmPasswordField");
            confirmPasswordField.setAccessible(true);
            JPasswordField confirmPasswordTextField = (JPasswordField) confirmPasswordField.get(dialog);
            // The confirm field gets the same value as the password field, so the form holds a
            // matching pair.
            confirmPasswordTextField.setText(password);

        } catch (Exception e) {
            logger.error("Failed to set dialog fields", e);
        }
    }

    /**
     * Helper: Click Cancel button programmatically
     */
    private static void clickCancelButton(UserEditDialog dialog) {
        try {
            Field cancelButtonField = dialog.getClass().getDeclaredField("cancelButton");
            cancelButtonField.setAccessible(true);
            JButton cancelButton = (JButton) cancelButtonField.get(dialog);
            // doClick fires the button's action listeners on this thread, so the dialog's response
            // has finished when this call returns.
            cancelButton.doClick();
        } catch (Exception e) {
            logger.error("Failed to click cancel button", e);
        }
    }

    /**
     * Helper: Click Save button programmatically
     */
    private static void clickSaveButton(UserEditDialog dialog) {
        try {
            Field saveButtonField = dialog.getClass().getDeclaredField("saveButton");
            saveButtonField.setAccessible(true);
            JButton saveButton = (JButton) saveButtonField.get(dialog);
            // As with Cancel, a renamed button field is only logged, so the Save test would then
            // run without any click.
            saveButton.doClick();
        } catch (Exception e) {
            logger.error("Failed to click save button", e);
        }
    }
}
