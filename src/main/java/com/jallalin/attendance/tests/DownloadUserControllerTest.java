/*
 * Checks by reflection, with no devices connected, that DownloadUserController still declares a
 * public no-argument saveUsersWithTemplates and a no-argument saveUsers, printing PASS or FAIL for
 * each. Failures are only printed and main returns normally, so the outcome is read from the
 * console.
 */
package com.jallalin.attendance.tests;

import com.jallalin.attendance.controllers.DownloadUserController;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unit test for DownloadUserController
 *
 * This is a simplified test that verifies the code structure without needing live devices
 */
public class DownloadUserControllerTest {

    private static final Logger logger = LoggerFactory.getLogger(DownloadUserControllerTest.class);

    public static void main(String[] args) {
        System.out.println("=== DownloadUserController Test Suite ===\n");

        try {
            testSaveUsersWithTemplatesExists();
            testBackwardsCompatibility();

            System.out.println("\n=== All Tests Completed ===");
        } catch (Exception e) {
            logger.error("Test failed", e);
            e.printStackTrace();
        }
    }

    /**
     * Test that saveUsersWithTemplates() method exists and is public
     */
    private static void testSaveUsersWithTemplatesExists() {
        System.out.println("Test 1: saveUsersWithTemplates Method Existence");
        System.out.println("Expected: Method should exist and be public");

        try {
            // Use reflection to verify the method exists and is public
            Method method = DownloadUserController.class.getDeclaredMethod("saveUsersWithTemplates");

            // Reaching this line means the method was found, since getDeclaredMethod throws rather
            // than returning null; what remains is the public check.
            if (method != null && Modifier.isPublic(method.getModifiers())) {
                System.out.println("✓ PASS: saveUsersWithTemplates() method exists and is public");
                System.out.println("  Method: " + method.getName());
                // The return type is printed for information only and is not checked.
                System.out.println("  Return Type: " + method.getReturnType());
                System.out.println();
            } else {
                System.out.println("✗ FAIL: Method exists but is not public\n");
            }

        } catch (NoSuchMethodException e) {
            System.out.println("✗ FAIL: saveUsersWithTemplates() method does not exist\n");
        }
    }

    /**
     * Test that saveUsers() (backwards compatibility) still exists
     */
    private static void testBackwardsCompatibility() {
        System.out.println("Test 2: Backwards Compatibility");
        System.out.println("Expected: saveUsers() method should still exist");

        try {
            // Unlike Test 1, this check accepts saveUsers at any access level and only needs a
            // zero-argument declaration.
            Method method = DownloadUserController.class.getDeclaredMethod("saveUsers");

            if (method != null) {
                System.out.println("✓ PASS: saveUsers() method still exists");
            }

        } catch (NoSuchMethodException e) {
            System.out.println("✗ FAIL: saveUsers() method removed");
        }

        System.out.println();
    }
}
