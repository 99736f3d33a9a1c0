/*
 * Checks by reflection, without inserting anything, that DatabaseInserter declares a public
 * insertRecords taking a List and a Consumer, and prints PASS or FAIL. Failures are only printed,
 * and main still returns normally.
 */
package com.jallalin.attendance.tests;

import com.jallalin.attendance.services.converter.DatabaseInserter;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unit test for DatabaseInserter
 * Tests that insertRecords method accepts a Consumer callback parameter
 */
public class DatabaseInserterTest {

    private static final Logger logger = LoggerFactory.getLogger(DatabaseInserterTest.class);

    public static void main(String[] args) {
        System.out.println("=== DatabaseInserter Test Suite ===\n");

        try {
            testInsertRecordsSignature();

            System.out.println("\n=== All Tests Completed ===");
        } catch (Exception e) {
            logger.error("Test failed", e);
            e.printStackTrace();
        }
    }

    /**
     * Test that insertRecords method accepts a Consumer<String> callback
     */
    private static void testInsertRecordsSignature() {
        System.out.println("Test 1: insertRecords() Method Signature Validation");
        System.out.println("Expected: Method accepts (List<LogRecord>, Consumer<String>)");

        try {
            // Use reflection to check that the method signature accepts a Consumer parameter
            Method method = DatabaseInserter.class.getDeclaredMethod(
                    "insertRecords",
                    List.class,
                    Consumer.class
            );

            // A missing method throws NoSuchMethodException instead of returning null, so this
            // branch only decides between public and non-public.
            if (method != null && Modifier.isPublic(method.getModifiers())) {
                System.out.println("✓ PASS: insertRecords() is public and parameters correctly match");
            } else {
                System.out.println("✗ FAIL: insertRecords() access modifier is restricted\n");
            }
        } catch (NoSuchMethodException e) {
            System.out.println("✗ FAIL: insertRecords() method signature changed or missing\n");
        }
    }
}
