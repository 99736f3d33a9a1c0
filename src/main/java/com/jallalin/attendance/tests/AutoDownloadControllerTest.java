/*
 * Runs two console checks against AutoDownloadController from main: that getInstance() hands back
 * one shared non-null object, and that stopAutoDownload() can be called on that object without
 * throwing. Each check prints its own PASS or FAIL line. main returns normally either way, so the
 * result is read from the output, not from the exit status.
 */
package com.jallalin.attendance.tests;

import com.jallalin.attendance.controllers.AutoDownloadController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unit test for AutoDownloadController
 * Tests the singleton instance and that stopAutoDownload() runs without throwing.
 */
public class AutoDownloadControllerTest {

    private static final Logger logger = LoggerFactory.getLogger(AutoDownloadControllerTest.class);

    public static void main(String[] args) {
        System.out.println("=== AutoDownloadController Test Suite ===\n");

        try {
            testSingletonInstance();
            testStopSafety();

            System.out.println("\n=== All Tests Completed ===");
        } catch (Exception e) {
            logger.error("Test failed", e);
            e.printStackTrace();
        }
    }

    /*
     * TEST nr1
     */
    private static void testSingletonInstance() {
        System.out.println("Test 1: AutoDownloadController Singleton");
        System.out.println("Expected: getInstance() to return a valid instance");

        // Two calls are compared by reference with ==, not equals, so only a single shared object
        // passes.
        AutoDownloadController instance1 = AutoDownloadController.getInstance();
        AutoDownloadController instance2 = AutoDownloadController.getInstance();

        if (instance1 != null && instance1 == instance2) {
            System.out.println("✓ PASS: Singleton instance is valid and consistent");
        } else {
            System.out.println("✗ FAIL: Singleton pattern failed\n");
        }
    }

    /*
     * TEST nr.2
     */
    private static void testStopSafety() {
        System.out.println("\nTest 2: AutoDownloadController stopAutoDownload() safety");
        System.out.println("Expected: Method execution without throwing NullPointerException when timers are null");

        try {
            AutoDownloadController instance = AutoDownloadController.getInstance();
            // This class makes no start call before stopping. The instance is the same shared
            // object that Test 1 obtained.
            instance.stopAutoDownload();
            System.out.println("✓ PASS: stopAutoDownload() executed safely without NPE");
        } catch (NullPointerException e) {
            System.out.println("✗ FAIL: stopAutoDownload() threw NPE " + e.getMessage());
        } catch (Exception e) {
            System.out.println("✗ FAIL: stopAutoDownload() threw generic exception " + e.getMessage());
        }
    }
}
