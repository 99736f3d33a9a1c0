package com.jallalin.attendance.utils.config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to extract default configuration files from JAR resources
 * to the runtime Config directory.
 */
public class ConfigExtractor {

    private static final Logger logger = LoggerFactory.getLogger(ConfigExtractor.class);
    /**
     * Resolved against PathUtils.getBaseDirectory(). DBConfig and UserConfig spell out the same
     * "Config" folder and file names themselves, so a rename here alone would split them.
     */
    private static final String CONFIG_DIR = "Config";
    
    // List of config files to extract from JAR resources
    private static final String[] DEFAULT_CONFIG_FILES = {
        "dbconfig.dat"
    };

    /**
     * Extract all default configuration files from JAR resources to Config directory.
     * Files that already exist are left untouched.
     * 
     * @return true if all files were extracted successfully (or already exist), false otherwise
     */
    public static boolean extractDefaultConfigs() {
        // The only IOException that reaches the catch below comes from creating the directory.
        // Per-file failures are caught inside extractConfigFile and reported through its return
        // value.
        try {
            String currentDir = PathUtils.getBaseDirectory();
            Path configDirPath = Paths.get(currentDir, CONFIG_DIR);
            
            // Create Config directory if it doesn't exist
            if (!Files.exists(configDirPath)) {
                // Also creates missing parent directories. It does not fail if the directory
                // already exists, so it is harmless if another process creates it after the check
                // above.
                Files.createDirectories(configDirPath);
                logger.info("Created Config directory: {}", configDirPath);
            }

            boolean allSuccessful = true;
            
            // Every file is tried even after an earlier one fails. The result is true only if all
            // of them succeed.
            for (String fileName : DEFAULT_CONFIG_FILES) {
                if (!extractConfigFile(fileName, configDirPath)) {
                    allSuccessful = false;
                }
            }

            return allSuccessful;

        } catch (IOException e) {
            logger.error("Failed to create Config directory", e);
            return false;
        }
    }

    /**
     * Extract a single configuration file from JAR resources
     * 
     * @param fileName the name of the config file
     * @param configDirPath the target Config directory path
     * @return true if successful, false otherwise
     */
    private static boolean extractConfigFile(String fileName, Path configDirPath) {
        Path targetPath = configDirPath.resolve(fileName);
        
        // If file already exists, skip extraction
        if (Files.exists(targetPath)) {
            // A file that is already present counts as success. Its content is never compared with
            // the packaged default.
            logger.debug("Config file already exists, skipping: {}", fileName);
            return true;
        }
        
        // The leading slash makes the lookup start at the classpath root, not at this class's
        // package.
        String resourcePath = "/config/" + fileName;
        
        try (InputStream inputStream = ConfigExtractor.class.getResourceAsStream(resourcePath)) {
            // getResourceAsStream returns null instead of throwing when the resource is absent.
            // try-with-resources skips close() for a null resource.
            if (inputStream == null) {
                logger.error("Config file not found in JAR resources: {}", resourcePath);
                return false;
            }
            
            // REPLACE_EXISTING covers a file that appears between the exists check and this copy.
            // Without it, copy would throw FileAlreadyExistsException.
            Files.copy(inputStream, targetPath, StandardCopyOption.REPLACE_EXISTING);
            logger.info("Extracted config file from JAR: {} -> {}", resourcePath, targetPath);
            return true;
            
        } catch (IOException e) {
            logger.error("Failed to extract config file: {}", fileName, e);
            return false;
        }
    }

    /**
     * Force extraction of all default configuration files, overwriting existing ones.
     * Use with caution - this will overwrite user configurations.
     * 
     * @return true if all files were extracted successfully, false otherwise
     */
    public static boolean forceExtractDefaultConfigs() {
        // Same flow as extractDefaultConfigs, except that existing files are always replaced.
        try {
            String currentDir = PathUtils.getBaseDirectory();
            Path configDirPath = Paths.get(currentDir, CONFIG_DIR);
            
            // Create Config directory if it doesn't exist
            if (!Files.exists(configDirPath)) {
                Files.createDirectories(configDirPath);
                logger.info("Created Config directory: {}", configDirPath);
            }

            boolean allSuccessful = true;
            
            for (String fileName : DEFAULT_CONFIG_FILES) {
                if (!forceExtractConfigFile(fileName, configDirPath)) {
                    allSuccessful = false;
                }
            }

            return allSuccessful;

        } catch (IOException e) {
            logger.error("Failed to create Config directory", e);
            return false;
        }
    }

    /**
     * Force extract a single configuration file from JAR resources, overwriting if exists
     * 
     * @param fileName the name of the config file
     * @param configDirPath the target Config directory path
     * @return true if successful, false otherwise
     */
    private static boolean forceExtractConfigFile(String fileName, Path configDirPath) {
        // There is no existence check here, so a file the user edited is overwritten whenever the
        // resource is found.
        Path targetPath = configDirPath.resolve(fileName);
        String resourcePath = "/config/" + fileName;
        
        try (InputStream inputStream = ConfigExtractor.class.getResourceAsStream(resourcePath)) {
            if (inputStream == null) {
                logger.error("Config file not found in JAR resources: {}", resourcePath);
                return false;
            }
            
            Files.copy(inputStream, targetPath, StandardCopyOption.REPLACE_EXISTING);
            logger.warn("Force extracted config file (overwriting existing): {} -> {}", resourcePath, targetPath);
            return true;
            
        } catch (IOException e) {
            logger.error("Failed to force extract config file: {}", fileName, e);
            return false;
        }
    }

    /**
     * Check if configuration files exist in the Config directory
     * 
     * @return true if all required config files exist, false otherwise
     */
    public static boolean configFilesExist() {
        // Only checks that each file is present and stops at the first missing one. Unlike
        // extractDefaultConfigs, it never creates the directory.
        String currentDir = PathUtils.getBaseDirectory();
        Path configDirPath = Paths.get(currentDir, CONFIG_DIR);
        
        for (String fileName : DEFAULT_CONFIG_FILES) {
            Path filePath = configDirPath.resolve(fileName);
            if (!Files.exists(filePath)) {
                logger.debug("Missing config file: {}", fileName);
                return false;
            }
        }
        
        return true;
    }
}
