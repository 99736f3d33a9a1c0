/*
 * Produces and checks self-describing password hashes. hashPassword draws a 16-byte random salt
 * and runs PBKDF2 with HMAC-SHA256 for 120000 rounds into a 256-bit key, then joins prefix,
 * rounds, salt and key with "$". verifyPassword splits such a string, reruns PBKDF2 with the
 * stored rounds, salt and key length, and compares the results, so hashes made with another round
 * count still verify.
 */
package com.jallalin.attendance.utils.security;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Salted PBKDF2 password hashes. Stored form: "pbkdf2_sha256$iterations$saltBase64$hashBase64".
 */
public final class PasswordHasher {
    private static final String PREFIX = "pbkdf2_sha256";
    private static final String ALGORITHM = "PBKDF2WithHmacSHA256";
    private static final int ITERATIONS = 120_000;
    private static final int SALT_LENGTH = 16;
    private static final int HASH_BITS = 256;
    private static final SecureRandom RANDOM = new SecureRandom();

    private PasswordHasher() {
    }

    /**
     * Hashes a password with a new random salt.
     */
    public static String hashPassword(String password) {
        if (password == null) {
            throw new IllegalArgumentException("Password must not be null");
        }
        byte[] salt = new byte[SALT_LENGTH];
        RANDOM.nextBytes(salt);
        Base64.Encoder b64 = Base64.getEncoder();
        // The round count is written into the string, so raising ITERATIONS does not invalidate
        // stored hashes.
        return PREFIX + "$" + ITERATIONS + "$" + b64.encodeToString(salt) + "$"
                + b64.encodeToString(pbkdf2(password, salt, ITERATIONS, HASH_BITS));
    }

    /**
     * @return true when the password matches the stored hash; false for null or malformed input
     */
    public static boolean verifyPassword(String password, String storedHash) {
        if (password == null || storedHash == null) {
            return false;
        }
        try {
            // split drops trailing empty parts, so a string ending in "$" has fewer than four
            // parts and fails.
            String[] parts = storedHash.trim().split("\\$");
            if (parts.length != 4 || !PREFIX.equals(parts[0])) {
                return false;
            }
            int iterations = Integer.parseInt(parts[1]);
            byte[] salt = Base64.getDecoder().decode(parts[2]);
            byte[] expected = Base64.getDecoder().decode(parts[3]);
            // Caps the rounds at 10000000 to bound the work of one check; an empty salt or key
            // also fails.
            if (iterations < 1 || iterations > 10_000_000 || salt.length == 0 || expected.length == 0) {
                return false;
            }
            // Derives as many bits as the stored key has, so a 32-byte key asks for 256 bits.
            byte[] actual = pbkdf2(password, salt, iterations, expected.length * 8);
            // isEqual takes the same time wherever the arrays first differ.
            return MessageDigest.isEqual(expected, actual);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static byte[] pbkdf2(String password, byte[] salt, int iterations, int bits) {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, bits);
        try {
            return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("PBKDF2 not available", e);
        } finally {
            // Clears the spec's internal copy of the password characters on every path.
            spec.clearPassword();
        }
    }
}
