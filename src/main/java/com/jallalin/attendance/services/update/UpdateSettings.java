/*
 * Decides whether auto-update runs by checking each source in turn and stopping at the first one
 * that is present. All sources go through the same lenient parse. A value that is present but
 * unrecognised yields the default true rather than falling through to the next source. A missing
 * file is created on the spot, and a failed read also resolves to true.
 */
package com.jallalin.attendance.services.update;

import com.jallalin.attendance.utils.config.PathUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves whether the auto-updater should run, with this precedence:
 *
 * <ol>
 * <li>System property {@code smattd.update.enabled}
 * <li>Environment variable {@code SM_ATTD_UPDATE_ENABLED}
 * <li>{@code update.enabled} in {@code Config/app.properties} under the base directory,
 *     created on first run with the value {@code true}
 * </ol>
 *
 * <p>Set it to {@code false} to keep a locally built jar.
 */
public final class UpdateSettings {

    private static final Logger logger = LoggerFactory.getLogger(UpdateSettings.class);

    private static final String CONFIG_DIR = "Config";
    private static final String CONFIG_FILE = "app.properties";
    private static final String KEY_UPDATE_ENABLED = "update.enabled";
    private static final String SYSTEM_PROPERTY = "smattd.update.enabled";
    private static final String ENV_VARIABLE = "SM_ATTD_UPDATE_ENABLED";
    private static final boolean DEFAULT_ENABLED = true;

    private UpdateSettings() {
    }

    public static boolean isUpdateEnabled() {
        String sysProp = System.getProperty(SYSTEM_PROPERTY);
        // Presence, not validity, decides the source: -Dsmattd.update.enabled=maybe is present and
        // parses to the fallback true, so the environment and the file are never consulted.
        if (sysProp != null) {
            boolean enabled = parseBoolean(sysProp, DEFAULT_ENABLED);
            logger.info("Auto-update resolved from system property {}={}", SYSTEM_PROPERTY, enabled);
            return enabled;
        }

        String env = System.getenv(ENV_VARIABLE);
        // An unrecognised environment value likewise returns the default without reading the file.
        if (env != null) {
            boolean enabled = parseBoolean(env, DEFAULT_ENABLED);
            logger.info("Auto-update resolved from environment {}={}", ENV_VARIABLE, enabled);
            return enabled;
        }

        return readFromConfigFile();
    }

    private static boolean readFromConfigFile() {
        Path configFile = Paths.get(PathUtils.getBaseDirectory(), CONFIG_DIR, CONFIG_FILE);

        // On first run the file is written and true is returned without reading it back. If
        // creation fails, true is still returned and the next call tries to create it again.
        if (!Files.exists(configFile)) {
            createDefaultConfig(configFile);
            return DEFAULT_ENABLED;
        }

        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(configFile)) {
            props.load(in);
        } catch (IOException e) {
            logger.warn("Failed to read {}, defaulting update.enabled={}", configFile, DEFAULT_ENABLED, e);
            return DEFAULT_ENABLED;
        }

        // A file without the key gives a null property, which parseBoolean maps to the default.
        boolean enabled = parseBoolean(props.getProperty(KEY_UPDATE_ENABLED), DEFAULT_ENABLED);
        logger.info("Auto-update resolved from {}: {}={}", CONFIG_FILE, KEY_UPDATE_ENABLED, enabled);
        return enabled;
    }

    private static void createDefaultConfig(Path configFile) {
        try {
            // createDirectories builds the Config folder and any missing parents. Properties.store
            // writes the text as a # comment line followed by a timestamp line before the key.
            Files.createDirectories(configFile.getParent());

            Properties props = new Properties();
            props.setProperty(KEY_UPDATE_ENABLED, String.valueOf(DEFAULT_ENABLED));

            try (OutputStream out = Files.newOutputStream(configFile)) {
                props.store(out, "SMAttd settings. Set " + KEY_UPDATE_ENABLED
                        + "=false to keep a locally built version.");
            }

            logger.info("Created default application settings at {}", configFile);
        } catch (IOException e) {
            logger.warn("Could not create default settings file {}", configFile, e);
        }
    }

    private static boolean parseBoolean(String value, boolean fallback) {
        if (value == null) {
            return fallback;
        }
        // Matching trims whitespace and ignores case, so " YES " is true and "Off" is false;
        // anything else, such as "2" or "enabled", returns fallback.
        String v = value.trim().toLowerCase();
        if (v.equals("true") || v.equals("1") || v.equals("yes") || v.equals("on")) {
            return true;
        }
        if (v.equals("false") || v.equals("0") || v.equals("no") || v.equals("off")) {
            return false;
        }
        return fallback;
    }
}
