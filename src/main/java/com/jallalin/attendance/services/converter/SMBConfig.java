/*
 * Keeps the SMB poller's connection settings in one encrypted file, Config/smbconfig.dat under
 * PathUtils.getBaseDirectory(). saveConfig joins host, share folder, user, password and poll
 * minutes with "|" and encrypts the result with SecureStorage; loadConfig reverses both steps.
 * loadConfig returns null when the file is missing, when decryption yields null, or when fewer
 * than five fields come back. It wraps any other failure in an IOException.
 */
package com.jallalin.attendance.services.converter;

import com.jallalin.attendance.utils.config.PathUtils;
import com.jallalin.attendance.utils.security.SecureStorage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Loads the locally stored, encrypted SMB connection information.
 */
public class SMBConfig {
    private static final String CONFIG_DIR = "Config";
    private static final String SMB_CONFIG_FILE = "smbconfig.dat";
    
    /**
     * Immutable once built; the scheduler uses the interval as minutes.
     */
    public static class SMBConnectionInfo {
        private final String host;
        private final String shareFolder;
        private final String username;
        private final String password;
        private final int pollIntervalMinutes;

        public SMBConnectionInfo(String host, String shareFolder, String username, String password, int pollIntervalMinutes) {
            this.host = host;
            this.shareFolder = shareFolder;
            this.username = username;
            this.password = password;
            this.pollIntervalMinutes = pollIntervalMinutes;
        }

        public String getHost() { return host; }
        public String getShareFolder() { return shareFolder; }
        public String getUsername() { return username; }
        public String getPassword() { return password; }
        public int getPollIntervalMinutes() { return pollIntervalMinutes; }
    }

    public static boolean isConfigured() {
        // Only checks that the file exists, under PathUtils.getBaseDirectory(); loading can still
        // fail.
        return Files.exists(Paths.get(PathUtils.getBaseDirectory(), CONFIG_DIR, SMB_CONFIG_FILE));
    }

    public static SMBConnectionInfo loadConfig() throws IOException {
        Path configPath = Paths.get(PathUtils.getBaseDirectory(), CONFIG_DIR, SMB_CONFIG_FILE);
        if (!Files.exists(configPath)) {
            return null;
        }

        try {
            String encryptedContent = Files.readString(configPath);
            String decrypted = SecureStorage.decrypt(encryptedContent);
            if (decrypted == null) return null;

            // The -1 limit keeps trailing empty fields, so "h|s|u||5" still splits into five parts
            // with an empty password. Fields beyond the fifth are ignored.
            String[] parts = decrypted.split("\\|", -1);
            if (parts.length < 5) {
                return null;
            }
            // A non-numeric interval throws NumberFormatException, which is reported as the
            // wrapped IOException. No range is checked, so zero loads here and fails later when
            // the scheduler starts.
            return new SMBConnectionInfo(parts[0], parts[1], parts[2], parts[3], Integer.parseInt(parts[4]));
        } catch (Exception e) {
            throw new IOException("Gagal memuat konfigurasi SMB", e);
        }
    }

    /**
     * Writes the settings in the form loadConfig reads: the encrypted line
     * host|share|user|password|minutes. No field may contain "|"; null fields are written empty.
     */
    public static void saveConfig(SMBConnectionInfo info) throws IOException {
        Path configPath = Paths.get(PathUtils.getBaseDirectory(), CONFIG_DIR, SMB_CONFIG_FILE);
        try {
            // Creates the Config folder on first save; the write then replaces any existing file.
            Files.createDirectories(configPath.getParent());
            String plainText = String.join("|",
                    info.getHost() != null ? info.getHost() : "",
                    info.getShareFolder() != null ? info.getShareFolder() : "",
                    info.getUsername() != null ? info.getUsername() : "",
                    info.getPassword() != null ? info.getPassword() : "",
                    String.valueOf(info.getPollIntervalMinutes()));
            Files.writeString(configPath, SecureStorage.encrypt(plainText));
        } catch (Exception e) {
            throw new IOException("Gagal menyimpan konfigurasi SMB", e);
        }
    }
}
