/*
 * Checks SecureStorage and PasswordHasher only through what they return. Encrypted text must be a
 * single line that decrypts back to the same pipe-separated string, and decrypt must throw on text
 * it did not produce. Hashing must be salted, and verification must accept only the exact
 * password, returning false for malformed or null hashes instead of throwing.
 */
package com.jallalin.attendance;

import com.jallalin.attendance.utils.security.PasswordHasher;
import com.jallalin.attendance.utils.security.SecureStorage;

import java.util.Base64;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The rules the config files and the logins rest on. */
class SecurityTest {

    /**
     * Turns any exception from decrypt into null, so each refusal below is a single assertNull.
     */
    private static String decryptOrNull(String text) {
        try {
            return SecureStorage.decrypt(text);
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    void secureStorageRoundTripsAndRefusesForeignText() throws Exception {
        String encrypted = SecureStorage.encrypt("localhost|smattd|root|pw|DISABLED");
        assertFalse(encrypted.contains("\n"));
        // A trailing newline, as the last line of a config file may carry, must not stop
        // decryption.
        assertEquals("localhost|smattd|root|pw|DISABLED", SecureStorage.decrypt(encrypted + "\n"));

        assertNull(decryptOrNull("plain-password"));
        assertNull(decryptOrNull(Base64.getEncoder().encodeToString(new byte[40])));
        char[] tampered = encrypted.toCharArray();
        // Flipping one character, at index 20, must make decrypt refuse the whole text.
        tampered[20] = tampered[20] == 'A' ? 'B' : 'A';
        assertNull(decryptOrNull(new String(tampered)));
    }

    @Test
    void passwordHasherAcceptsOnlyTheRightPassword() {
        String hash = PasswordHasher.hashPassword("password");
        assertNotEquals(hash, PasswordHasher.hashPassword("password"), "salted");
        assertTrue(PasswordHasher.verifyPassword("password", hash));
        assertFalse(PasswordHasher.verifyPassword("Password", hash));
        assertFalse(PasswordHasher.verifyPassword("password", "not-a-hash"));
        assertFalse(PasswordHasher.verifyPassword("password", null));
    }
}
