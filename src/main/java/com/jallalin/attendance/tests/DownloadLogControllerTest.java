/*
 * Runs table-style checks for employee ID normalization, for resolving numeric IDs to HS-prefixed
 * PINs, for version comparison and for the current version string, all from main with no test
 * framework. Each test method calls the assert helpers. Every helper prints one PASS or FAIL line
 * and adds to the shared passed or failed counter. main runs the groups in a fixed order, prints
 * the totals from those counters, and exits with status 1 when any check failed, so a calling
 * script can detect failure.
 */
package com.jallalin.attendance.tests;

import com.jallalin.attendance.services.converter.EmployeeIdNormalizer;
import com.jallalin.attendance.services.device.EmployeeIdResolver;
import com.jallalin.attendance.services.update.UpdateManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Consolidated unit tests for Attendance.
 *
 * <p>Covers:
 * <ul>
 *   <li>{@link EmployeeIdNormalizer} — A-prefix normalization</li>
 *   <li>{@link EmployeeIdResolver} — numeric ID → HS PIN resolution</li>
 *   <li>{@link UpdateManager#isNewerVersion} — version comparison logic</li>
 *   <li>{@link UpdateManager#getCurrentVersion()} — current version format</li>
 * </ul>
 */
public class DownloadLogControllerTest {

    /**
     * Static counters shared by every helper. They are never reset, so they accumulate across all
     * groups within one run of main.
     */
    private static int passed = 0;
    private static int failed = 0;

    public static void main(String[] args) {
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        System.out.println("  SMAttd Test Suite");
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n");

        // ═══ EmployeeIdNormalizer Tests ═══
        testEmployeeIdNormalizer();

        // ═══ EmployeeIdResolver Tests ═══
        testEmployeeIdResolver();

        // ═══ UpdateManager Version Comparison Tests ═══
        testVersionComparison();

        // ═══ UpdateManager Current Version Tests ═══
        testVersionCurrent();

        // ── Summary ──
        System.out.println("\n\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        // The total is derived as passed + failed; for example, 25 passed and 2 failed prints 27
        // total.
        System.out.printf("  Results: %d passed, %d failed, %d total%n",
                passed, failed, passed + failed);
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");

        // A nonzero exit status is set only when at least one assertion failed; an all-pass run
        // ends by returning from main.
        if (failed > 0) {
            System.exit(1);
        }
    }

    // ═══════════════════════════════════════════
    // EMPLOYEE ID NORMALIZER TESTS
    // ═══════════════════════════════════════════
    private static void testEmployeeIdNormalizer() {
        System.out.println("\u2500\u2500 EmployeeIdNormalizer \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n");

        // A-prefix is stripped
        assertEq("Strip A prefix from AHS007637",
                "HS007637", EmployeeIdNormalizer.normalize("AHS007637"));

        // Only the leading A goes, whatever follows it: A25071477 keeps its digits as 25071477,
        // just as AHS007637 becomes HS007637.
        assertEq("Strip A prefix from A25071477",
                "25071477", EmployeeIdNormalizer.normalize("A25071477"));

        // Non-A prefixes are preserved
        assertEq("Preserve HS prefix (no A prefix)",
                "HS006307", EmployeeIdNormalizer.normalize("HS006307"));

        assertEq("Preserve pure numeric ID",
                "12345678", EmployeeIdNormalizer.normalize("12345678"));

        // Null and empty
        assertEq("Handle null input", "", EmployeeIdNormalizer.normalize(null));
        // null, empty and blank input all expect the empty string, so normalize is expected never
        // to return null for these inputs.
        assertEq("Handle empty input", "", EmployeeIdNormalizer.normalize(""));
        // Together with the padded case below, this means input is expected to be trimmed before
        // the A check: "  AHS007637  " must come out as HS007637.
        assertEq("Handle whitespace input", "", EmployeeIdNormalizer.normalize("   "));

        // Trim and normalize
        assertEq("Strip A from padded input",
                "HS007637", EmployeeIdNormalizer.normalize("  AHS007637  "));

        // Only the A prefix is stripped
        assertEq("Preserve B prefix (only strips A)",
                "B12345", EmployeeIdNormalizer.normalize("B12345"));

        System.out.println();
    }

    // ═══════════════════════════════════════════
    // EMPLOYEE ID RESOLVER TESTS
    // ═══════════════════════════════════════════
    private static void testEmployeeIdResolver() {
        System.out.println("\u2500\u2500 EmployeeIdResolver \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n");

        // Create resolver with known HS employees
        List<String> pins = Arrays.asList(
                "HS006307",
                "HS007637",
                "HS004552",
                "HS008289",
                "25071477",   // pure numeric — should be ignored
                "26061098",   // pure numeric PIN
                "12345678"    // pure numeric — should be ignored
        );
        // Of the seven PINs, only the four starting with HS are expected to become mappings, as
        // getMappingCount checks below. The three pure numeric PINs add none.
        EmployeeIdResolver resolver = new EmployeeIdResolver(pins);

        // Resolve HS PINs from numeric employeeId
        assertEq("Resolve 6307 -> HS006307",
                "HS006307", resolver.resolve("6307"));

        // Each lookup expects the numeric part of an HS PIN without its leading zeros: 7637
        // resolves to HS007637 because HS007637 is in the list.
        assertEq("Resolve 7637 -> HS007637",
                "HS007637", resolver.resolve("7637"));

        assertEq("Resolve 4552 -> HS004552",
                "HS004552", resolver.resolve("4552"));

        assertEq("Resolve 8289 -> HS008289",
                "HS008289", resolver.resolve("8289"));

        // Pure numeric PINs stay as-is
        assertEq("Pure numeric stays unchanged (25071477)",
                "25071477", resolver.resolve("25071477"));

        // Unknown IDs stay as-is
        assertEq("Unknown numeric stays unchanged",
                "99999", resolver.resolve("99999"));

        // Null and empty
        assertEq("Null input returns null", null, resolver.resolve(null));
        // null and empty input are expected to pass straight through. This differs from
        // EmployeeIdNormalizer, which turns null into the empty string.
        assertEq("Empty input returns empty", "", resolver.resolve(""));

        // Empty resolver
        EmployeeIdResolver emptyResolver = new EmployeeIdResolver(Collections.<String>emptyList());
        // With no PINs there are no mappings, so even an ID that resolves in the full resolver,
        // such as 6307, comes back unchanged.
        assertEq("Empty resolver returns input unchanged",
                "6307", emptyResolver.resolve("6307"));

        // Mapping count
        assertEq("Mapping count matches HS employees", 4, resolver.getMappingCount());

        System.out.println();
    }

    // ═══════════════════════════════════════════
    // UPDATE MANAGER VERSION COMPARISON TESTS
    // ═══════════════════════════════════════════
    private static void testVersionComparison() {
        // isNewerVersion takes the current version first and the candidate second, and is expected
        // to return true only when the candidate is strictly newer.
        System.out.println("\u2500\u2500 UpdateManager Version Comparison \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n");

        // Newer versions
        assertTrue("1.0.4 is newer than 1.0.3",
                UpdateManager.isNewerVersion("1.0.3", "1.0.4"));

        assertTrue("1.1.0 is newer than 1.0.3",
                UpdateManager.isNewerVersion("1.0.3", "1.1.0"));

        assertTrue("2.0.0 is newer than 1.0.3",
                UpdateManager.isNewerVersion("1.0.3", "2.0.0"));

        // Same version
        assertFalse("1.0.3 is NOT newer than 1.0.3 (equal)",
                UpdateManager.isNewerVersion("1.0.3", "1.0.3"));

        // Older versions
        assertFalse("1.0.2 is NOT newer than 1.0.3",
                UpdateManager.isNewerVersion("1.0.3", "1.0.2"));

        // 0.9.9 against 1.0.3 expects the first differing segment to decide (0 < 1), regardless of
        // the larger later segments.
        assertFalse("0.9.9 is NOT newer than 1.0.3",
                UpdateManager.isNewerVersion("1.0.3", "0.9.9"));

        // Different segment counts
        assertTrue("1.0.3.1 is newer than 1.0.3",
                UpdateManager.isNewerVersion("1.0.3", "1.0.3.1"));

        assertFalse("1.0 is NOT newer than 1.0.3",
                UpdateManager.isNewerVersion("1.0.3", "1.0"));

        // Multi-digit segments
        assertTrue("1.0.10 is newer than 1.0.9 (multi-digit)",
                UpdateManager.isNewerVersion("1.0.9", "1.0.10"));

        // Invalid input
        assertFalse("Invalid version returns false",
                UpdateManager.isNewerVersion("1.0.3", "abc"));

        System.out.println();
    }

    // ═══════════════════════════════════════════
    // UPDATE MANAGER CURRENT VERSION TESTS
    // ═══════════════════════════════════════════
    private static void testVersionCurrent() {
        System.out.println("\u2500\u2500 UpdateManager Current Version \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n");

        // The version is checked only for its shape, not for a fixed value, so this group keeps
        // passing across releases.
        String version = UpdateManager.getCurrentVersion();
        assertNotNull("getCurrentVersion() is not null", version);
        assertFalse("getCurrentVersion() is not empty", version.isEmpty());

        // Version should have at least three non-negative numeric segments
        String[] parts = version.split("\\.");
        // split takes a regex, so the dot is escaped. "1.2.3" gives three parts and passes, while
        // "1.2" gives two and fails.
        assertTrue("Version has at least major.minor.patch", parts.length >= 3);
        for (String part : parts) {
            try {
                // Each segment must parse as an int. A suffix such as 3-beta throws
                // NumberFormatException and is counted through the one-argument fail, and a parsed
                // -1 fails the non-negative check.
                int num = Integer.parseInt(part);
                assertTrue("Version segment '" + part + "' is non-negative", num >= 0);
            } catch (NumberFormatException e) {
                fail("Version segment '" + part + "' is not a valid integer");
            }
        }

        // App name
        assertEq("App name is SMAttd",
                "SMAttd", UpdateManager.getAppName());

        System.out.printf("  ℹ Current version: %s%n", version);

        System.out.println();
    }

    // ═══════════════════════════════════════════
    // HELPER ASSERTION METHODS
    // ═══════════════════════════════════════════

    private static void assertEq(String testName, Object expected, Object actual) {
        // Two nulls pass. A null expected with a non-null actual falls through to fail. Otherwise
        // expected.equals(actual) decides, so a non-null expected against a null actual also
        // fails.
        if (expected == null && actual == null) {
            pass(testName, "null", "null");
        } else if (expected != null && expected.equals(actual)) {
            pass(testName, String.valueOf(expected), String.valueOf(actual));
        } else {
            fail(testName, String.valueOf(expected), String.valueOf(actual));
        }
    }

    /**
     * This overload is chosen when both values are int and compares them by value with ==.
     */
    private static void assertEq(String testName, int expected, int actual) {
        if (expected == actual) {
            pass(testName, String.valueOf(expected), String.valueOf(actual));
        } else {
            fail(testName, String.valueOf(expected), String.valueOf(actual));
        }
    }

    private static void assertTrue(String testName, boolean condition) {
        if (condition) {
            pass(testName, "true", "true");
        } else {
            fail(testName, "true", "false");
        }
    }

    private static void assertFalse(String testName, boolean condition) {
        if (!condition) {
            pass(testName, "false", "false");
        } else {
            fail(testName, "false", "true");
        }
    }

    /**
     * The actual value's toString is called only on the success branch, where it is known to be
     * non-null.
     */
    private static void assertNotNull(String testName, Object actual) {
        if (actual != null) {
            pass(testName, "not null", actual.toString());
        } else {
            fail(testName, "not null", "null");
        }
    }

    /**
     * Each call prints one line and adds one to passed, which feeds the summary in main.
     */
    private static void pass(String testName, String expected, String actual) {
        System.out.printf("  ✓ PASS: %s%n", testName);
        passed++;
    }

    /**
     * Failure lines show expected and actual as strings. Each call adds one to failed, which makes
     * main exit with status 1.
     */
    private static void fail(String testName, String expected, String actual) {
        System.out.printf("  ✗ FAIL: %s (expected: %s, got: %s)%n",
                testName, expected, actual);
        failed++;
    }

    /**
     * One-argument variant for checks that have no expected value to show, such as a version
     * segment that did not parse.
     */
    private static void fail(String testName) {
        System.out.printf("  ✗ FAIL: %s%n", testName);
        failed++;
    }
}
