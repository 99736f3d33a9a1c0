package com.jallalin.attendance.utils.config;

import attendance.SMAttendance;

import java.io.File;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PathUtils {
    
    private static final Logger logger = LoggerFactory.getLogger(PathUtils.class);
    /**
     * The first result, including a fallback value, is reused until clearCache() is called.
     */
    private static String cachedBaseDirectory = null;
    
    /**
     * Get the base directory of the application.
     * When running from JAR: returns the directory containing the JAR
     * When running from IDE: returns the project root directory (the nearest ancestor containing build.xml)
     * 
     * @return the base directory path
     */
    public static String getBaseDirectory() {
        if (cachedBaseDirectory != null) {
            return cachedBaseDirectory;
        }
        
        String path;
        try {
            // Uses the location of SMAttendance, not of this class, so the base directory follows
            // wherever that class was loaded from. toURI decodes escapes such as "%20" in paths.
            File codeSource = new File(SMAttendance.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            
            if (codeSource.isDirectory()) {
                // Running from IDE - codeSource is the classes directory
                // Walk up the directory tree to find the directory containing 'build.xml'
                logger.debug("Running from IDE, code source: {}", codeSource.getAbsolutePath());
                
                // Starts at the classes directory itself. The nearest directory holding build.xml
                // wins.
                File projectRoot = findProjectRoot(codeSource);
                if (projectRoot != null) {
                    path = projectRoot.getAbsolutePath();
                    logger.info("Using project root as base directory: {}", path);
                } else {
                    // Fallback: if we can't find build.xml, use the parent of classes directory
                    path = codeSource.getParentFile().getAbsolutePath();
                    logger.warn("Could not find project root, using: {}", path);
                }
            } else {
                // Running from JAR - codeSource is the JAR file
                path = codeSource.getParentFile().getAbsolutePath();
                logger.info("Running from JAR, base directory: {}", path);
            }
        } catch (URISyntaxException e) {
            logger.error("Failed to determine base directory", e);
            // Fallback to user.dir
            path = System.getProperty("user.dir");
            logger.warn("Using fallback directory: {}", path);
        }
        
        cachedBaseDirectory = path;
        return path;
    }
    
    /**
     * Find the project root directory by walking up from the classes directory.
     * The project root is identified by the presence of build.xml
     * 
     * @param classesDir the classes directory path
     * @return the project root directory, or null if not found
     */
    private static File findProjectRoot(File classesDir) {
        // Walk up the directory tree until the filesystem root
        for (File current = classesDir; current != null; current = current.getParentFile()) {
            // Only presence is checked. A file or directory named build.xml both count.
            File buildXml = new File(current, "build.xml");
            if (buildXml.exists()) {
                logger.debug("Found project root: {}", current.getAbsolutePath());
                return current;
            }
        }
        
        logger.debug("Could not find project root (no build.xml found)");
        return null;
    }
    
    /**
     * Clear the cached base directory.
     */
    public static void clearCache() {
        // The next getBaseDirectory() call works out the directory again from scratch.
        cachedBaseDirectory = null;
    }
}
