/*
 * Symmetric encryption of config text with AES in GCM mode. encrypt draws a fresh 12-byte IV per
 * call, encrypts the UTF-8 bytes and Base64-encodes the IV followed by the ciphertext and its
 * 16-byte tag. decrypt reverses this, reading the IV from the first 12 bytes, and returns null for
 * anything that does not decode and authenticate, so a caller can tell plain text from encrypted
 * text by a null result.
 */
package com.jallalin.attendance.utils.security;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encrypts the config files (AES-GCM). The key is built into the class so the bundled config
 * decrypts on any machine. Output is one line of Base64 holding IV + ciphertext + tag.
 */
public final class SecureStorage {
    private static final Logger logger = LoggerFactory.getLogger(SecureStorage.class);
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    /**
     * GCM appends a 16-byte tag, which decrypt verifies before returning any text.
     */
    private static final int TAG_BITS = 128;
    /**
     * AES needs 16, 24 or 32 key bytes; changing this value makes every file encrypted with the
     * old one unreadable.
     */
    private static final byte[] KEY = "SMAttd-Config-Storage-Key-v1.0!!".getBytes(StandardCharsets.US_ASCII);
    private static final SecureRandom RANDOM = new SecureRandom();

    private SecureStorage() {
    }

    /**
     * @return Base64 of a random IV followed by the ciphertext, or null for null input
     */
    public static String encrypt(String plainText) throws GeneralSecurityException {
        if (plainText == null) {
            return null;
        }
        byte[] iv = new byte[IV_LENGTH];
        // A fresh IV per call is needed because GCM must not reuse an IV with the same key; it
        // also makes equal texts encrypt differently.
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new GCMParameterSpec(TAG_BITS, iv));
        byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        // Example: a 5-byte text gives 12 + 5 + 16 = 33 bytes, which Base64 turns into 44
        // characters.
        return Base64.getEncoder().encodeToString(
                ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
    }

    /**
     * @return the plain text, or null when the input is not a ciphertext of this class (wrong
     *         format, tampered or plain text)
     */
    public static String decrypt(String encryptedText) {
        if (encryptedText == null) {
            return null;
        }
        try {
            // Input that is not valid Base64 throws IllegalArgumentException and ends in null.
            byte[] data = Base64.getDecoder().decode(encryptedText.trim());
            // Anything shorter than IV plus tag, 28 bytes, can't be valid; even an empty text
            // encrypts to exactly 28.
            if (data.length < IV_LENGTH + TAG_BITS / 8) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"),
                    new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            // doFinal checks the tag; a wrong key or any altered byte throws AEADBadTagException,
            // a GeneralSecurityException, so no text is returned.
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            // Logged only at debug level, because a null return is the expected result for
            // plain-text input.
            logger.debug("Decryption failed: {}", e.getMessage());
            return null;
        }
    }
}
