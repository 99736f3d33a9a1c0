/*
 * Replaces the running application JAR with a downloaded one. It writes a throwaway update script
 * to the temp directory, launches it as a separate process, then exits the JVM so the script can
 * rename, copy and relaunch. installAndRestart validates both files and picks the Windows or Unix
 * script writer from os.name. It reaches System.exit(0) only after a script writer returns without
 * throwing; the script, not Java, does the file swap after a fixed delay. getCurrentJarPath
 * supplies the path to replace, using findProjectRoot to reach a store/ or dist/ JAR when code
 * runs from a class directory.
 */
package com.jallalin.attendance.services.update;

import attendance.SMAttendance;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles installation of downloaded updates
 * Creates platform-specific update scripts and manages the update process
 */
public class UpdateInstaller {
    private static final Logger logger = LoggerFactory.getLogger(UpdateInstaller.class);
    
    /**
     * Installs the downloaded update and restarts the application
     * 
     * @param newJarFile The downloaded JAR file
     * @param currentJarFile The currently running JAR (to be replaced)
     * @throws Exception if installation fails
     */
    public static void installAndRestart(File newJarFile, File currentJarFile) throws Exception {
        logger.info("Starting installation process");
        logger.info("New JAR: {}", newJarFile.getAbsolutePath());
        logger.info("Current JAR: {}", currentJarFile.getAbsolutePath());
        
        // Step 1: Validate new JAR file
        if (!newJarFile.exists()) {
            // Every failed check throws before any script is written or System.exit is reached, so
            // the caller gets the exception and the running application is left untouched.
            throw new Exception("New JAR file does not exist: " + newJarFile.getAbsolutePath());
        }
        
        // Only the file name suffix is checked; the contents are not inspected, so any file whose
        // name ends in .jar passes.
        if (!newJarFile.getName().endsWith(".jar")) {
            throw new Exception("New file is not a JAR file: " + newJarFile.getAbsolutePath());
        }
        // Step 1b: Validate current JAR file before proceeding
        if (!currentJarFile.exists()) {
            throw new Exception("Current JAR file does not exist: " + currentJarFile.getAbsolutePath());
        }

        // A class-output directory exists and so passes the check above, but the scripts below
        // move and overwrite this path as a single file, so it is rejected here.
        if (currentJarFile.isDirectory()) {
            throw new Exception("Current JAR path is a directory (running from IDE?): " + currentJarFile.getAbsolutePath());
        }

        if (!currentJarFile.getName().endsWith(".jar")) {
            throw new Exception("Current file is not a JAR file: " + currentJarFile.getAbsolutePath());
        }
        
        // Get Java home for finding java executable
        String javaHome = System.getProperty("java.home");
        // os.name is lower-cased so that isWindows can match the substring "win" regardless of
        // case, e.g. "Windows" becomes "windows".
        String os = System.getProperty("os.name").toLowerCase();
        
        logger.info("Operating system: {}", os);
        logger.info("Java home: {}", javaHome);
        
        // Step 3: Create and execute update script based on OS
        if (isWindows(os)) {
            createAndExecuteWindowsUpdater(newJarFile, currentJarFile, javaHome);
        } else {
            createAndExecuteUnixUpdater(newJarFile, currentJarFile, javaHome);
        }
        
        // Step 4: Exit the application to allow replacement
        logger.info("Exiting application for update installation");
        // Exit is unconditional once a script has been launched. The script waits about three
        // seconds and then renames the JAR, so this JVM has to release the file within that
        // window.
        System.exit(0);
    }
    
    /**
     * Gets the path of the currently running JAR file
     * When running from a development directory, returns the JAR from store/ or dist/ if present
     */
    public static String getCurrentJarPath() throws URISyntaxException {
        // Resolves where SMAttendance was loaded from: a JAR file in a packaged run, or a
        // class-output directory when launched from a build tree. toURI() decodes escapes such as
        // %20 so the File path matches the path on disk.
        File codeSource = new File(
                SMAttendance.class.getProtectionDomain()
                        .getCodeSource()
                        .getLocation()
                        .toURI()
        );
        
        String path = codeSource.getAbsolutePath();
        logger.debug("Current code source path: {}", path);
        
        // If we're running from a directory (development mode), find the fat JAR in store/
        if (codeSource.isDirectory()) {
            logger.info("Running from development directory: {}", path);
            
            // Navigate up to project root (where build.xml is located)
            File projectRoot = findProjectRoot(codeSource);
            if (projectRoot != null) {
                // Look for fat JAR in store/ first
                File fatJar = new File(projectRoot, "store/SMAttd.jar");
                if (fatJar.exists()) {
                    logger.info("Found fat JAR in store/: {}", fatJar.getAbsolutePath());
                    return fatJar.getAbsolutePath();
                }
                
                // Fallback: look in dist/
                File distJar = new File(projectRoot, "dist/SMAttd.jar");
                if (distJar.exists()) {
                    logger.info("Found JAR in dist/: {}", distJar.getAbsolutePath());
                    return distJar.getAbsolutePath();
                }
                
                logger.warn("No JAR file found in store/ or dist/ directories");
            }
        }
        
        return path;
    }
    
    /**
     * Finds the project root directory by looking for build.xml
     */
    private static File findProjectRoot(File start) {
        File current = start;
        // Walks upward from start, which is checked first, until a directory holding build.xml is
        // found. getParentFile returns null above the filesystem root, which ends the loop with a
        // null result.
        while (current != null) {
            File buildXml = new File(current, "build.xml");
            if (buildXml.exists()) {
                logger.debug("Found project root: {}", current.getAbsolutePath());
                return current;
            }
            current = current.getParentFile();
        }
        logger.warn("Could not find project root directory");
        return null;
    }
    
    /**
     * Checks if the OS is Windows
     */
    private static boolean isWindows(String os) {
        // Plain substring test on the already lower-cased name. Any name containing "win" takes
        // the batch-file path and everything else takes the shell-script path.
        return os.contains("win");
    }
    
    /**
     * Creates a Windows batch script to handle the update
     * Uses VBS launcher to fully detach the process from JVM
     */
    private static void createAndExecuteWindowsUpdater(File newJar, File oldJar, String javaHome) throws Exception {
        File tempDir = new File(System.getProperty("java.io.tmpdir"));
        // The script, the VBS launcher and the log share one millisecond timestamp, so the temp
        // files of a single run can be matched up and separate runs do not overwrite each other.
        long timestamp = System.currentTimeMillis();
        File updaterScript = new File(tempDir, "smattd_updater_" + timestamp + ".bat");
        File vbsLauncher = new File(tempDir, "smattd_launcher_" + timestamp + ".vbs");
        String logFile = tempDir.getAbsolutePath() + "\\smattd_updater_" + timestamp + ".log";
        
        // Try to find java.exe or javaw.exe (javaw is better as it doesn't show console)
        String javaBin = javaHome + "\\bin\\javaw.exe";
        File javaBinFile = new File(javaBin);
        // javaw.exe runs without a console window. If it is missing, java.exe is used without
        // checking that it exists, so a missing binary shows up only when the script's start
        // command runs.
        if (!javaBinFile.exists()) {
            javaBin = javaHome + "\\bin\\java.exe";
        }
        
        logger.info("Creating Windows updater script: {}", updaterScript.getAbsolutePath());
        logger.info("VBS launcher: {}", vbsLauncher.getAbsolutePath());
        logger.info("Updater log file: {}", logFile);
        logger.info("Java binary: {}", javaBin);
        
        // The batch file is written in UTF-8 and chcp 65001 switches cmd to that code page, so
        // non-ASCII characters in the JAR paths are read back correctly.
        try (PrintWriter writer = new PrintWriter(new FileWriter(updaterScript, StandardCharsets.UTF_8))) {
            writer.println("@echo off");
            writer.println("chcp 65001 >nul 2>&1");  // UTF-8 code page
            writer.println();
            writer.println("set \"LOG_FILE=" + logFile + "\"");
            writer.println();
            writer.println("echo [%date% %time%] SMAttendance Auto-Updater Started >> \"%LOG_FILE%\"");
            writer.println("echo [%date% %time%] Old JAR: " + oldJar.getAbsolutePath() + " >> \"%LOG_FILE%\"");
            writer.println("echo [%date% %time%] New JAR: " + newJar.getAbsolutePath() + " >> \"%LOG_FILE%\"");
            writer.println("echo [%date% %time%] Java binary: " + javaBin + " >> \"%LOG_FILE%\"");
            writer.println();
            
            // Wait for JVM to fully exit
            writer.println("echo [%date% %time%] Waiting 3 seconds for JVM to exit... >> \"%LOG_FILE%\"");
            // Pinging loopback is used as a delay: four echoes spaced one second apart take about
            // three seconds, matching the logged wait, and ping -n 3 below gives about two.
            writer.println("ping -n 4 127.0.0.1 >nul 2>&1");
            writer.println();
            
            // Retry loop for file operations on locked files
            writer.println("set RETRY=0");
            writer.println(":RETRY_MOVE");
            writer.println("set /a RETRY+=1");
            writer.println("echo [%date% %time%] Attempt %RETRY% to rename old JAR... >> \"%LOG_FILE%\"");
            writer.println();
            
            // Skip move if old JAR doesn't exist
            writer.println("if not exist \"" + oldJar.getAbsolutePath() + "\" (");
            writer.println("    echo [%date% %time%] Old JAR not found, skipping rename >> \"%LOG_FILE%\"");
            writer.println("    goto :DO_COPY");
            writer.println(")");
            writer.println();
            
            // Move old JAR to backup
            writer.println("move /Y \"" + oldJar.getAbsolutePath() + "\" \"" + oldJar.getAbsolutePath() + ".old\" >nul 2>&1");
            writer.println("if errorlevel 1 (");
            writer.println("    echo [%date% %time%] Move failed, file may be locked >> \"%LOG_FILE%\"");
            writer.println("    if %RETRY% LSS 10 (");
            writer.println("        echo [%date% %time%] Retrying in 2 seconds... >> \"%LOG_FILE%\"");
            writer.println("        ping -n 3 127.0.0.1 >nul 2>&1");
            writer.println("        goto :RETRY_MOVE");
            writer.println("    ) else (");
            writer.println("        echo [%date% %time%] FATAL: Could not replace JAR after 10 attempts >> \"%LOG_FILE%\"");
            writer.println("        goto :DONE");
            writer.println("    )");
            writer.println(")");
            writer.println();
            
            // Copy new JAR to destination
            writer.println(":DO_COPY");
            writer.println("echo [%date% %time%] Copying new JAR to destination... >> \"%LOG_FILE%\"");
            writer.println("copy /Y \"" + newJar.getAbsolutePath() + "\" \"" + oldJar.getAbsolutePath() + "\" >nul 2>&1");
            // On copy failure the .old file is moved back and the previous version is relaunched,
            // so the user still ends up with a running application. newJar is left where it was.
            writer.println("if errorlevel 1 (");
            writer.println("    echo [%date% %time%] ERROR: Failed to copy new JAR, restoring old JAR >> \"%LOG_FILE%\"");
            writer.println("    move /Y \"" + oldJar.getAbsolutePath() + ".old\" \"" + oldJar.getAbsolutePath() + "\" >nul 2>&1");
            writer.println("    cd /d \"" + oldJar.getParent() + "\"");
            writer.println("    start \"\" \"" + javaBin + "\" -jar \"" + oldJar.getAbsolutePath() + "\"");
            writer.println("    goto :DONE");
            writer.println(")");
            writer.println("echo [%date% %time%] New JAR installed successfully >> \"%LOG_FILE%\"");
            writer.println();
            
            // Verify installation
            writer.println("if exist \"" + oldJar.getAbsolutePath() + "\" (");
            writer.println("    echo [%date% %time%] Verified: new JAR exists at destination >> \"%LOG_FILE%\"");
            writer.println(") else (");
            writer.println("    echo [%date% %time%] ERROR: Verification failed >> \"%LOG_FILE%\"");
            writer.println("    goto :DONE");
            writer.println(")");
            writer.println();
            
            // Launch updated application
            writer.println("echo [%date% %time%] Starting updated application... >> \"%LOG_FILE%\"");
            // cd /d changes both drive and folder, so the relaunched JVM works in the JAR's folder
            // rather than the temp directory the script runs in. The empty "" after start is the
            // window title, without which cmd would take the quoted java path as the title.
            writer.println("cd /d \"" + oldJar.getParent() + "\"");
            writer.println("start \"\" \"" + javaBin + "\" -jar \"" + oldJar.getAbsolutePath() + "\"");
            writer.println("echo [%date% %time%] Application launched >> \"%LOG_FILE%\"");
            writer.println();
            
            // Cleanup
            writer.println("del /f /q \"" + newJar.getAbsolutePath() + "\" >nul 2>&1");
            writer.println("del /f /q \"" + oldJar.getAbsolutePath() + ".old\" >nul 2>&1");
            writer.println();
            
            writer.println(":DONE");
            writer.println("echo [%date% %time%] Updater script finished >> \"%LOG_FILE%\"");
            // %~f0 expands to the batch file's own full path, so every route through DONE deletes
            // both the script and its VBS launcher.
            writer.println("del /f /q \"%~f0\" >nul 2>&1");
            writer.println("del /f /q \"" + vbsLauncher.getAbsolutePath() + "\" >nul 2>&1");
        }
        
        // Create VBS launcher for complete process detachment
        // VBS scripts start with full independence from the parent JVM
        try (PrintWriter vbs = new PrintWriter(new FileWriter(vbsLauncher))) {
            vbs.println("Set objShell = CreateObject(\"WScript.Shell\")");
            // Run with window style 0 (hidden) and don't wait (False)
            vbs.println("objShell.Run \"\"\"" + updaterScript.getAbsolutePath() + "\"\"\", 0, False");
            vbs.println("Set objShell = Nothing");
        }
        
        logger.info("Launching updater via VBS for full process detachment");
        
        // Use wscript.exe to run the VBS launcher - this fully detaches the process
        ProcessBuilder pb = new ProcessBuilder("wscript.exe", vbsLauncher.getAbsolutePath());
        pb.directory(tempDir);
        pb.redirectErrorStream(true);
        Process process = pb.start();
        
        // Wait for the VBS to finish (which will be quick since it just launches the batch)
        try {
            // Waits at most five seconds. Both outcomes are only logged and neither throws, so
            // installAndRestart goes on to exit whether or not wscript has finished.
            boolean completed = process.waitFor(5, TimeUnit.SECONDS);
            if (completed) {
                logger.info("VBS launcher completed with exit code: {}", process.exitValue());
            } else {
                logger.info("VBS launcher still running (expected for detached process)");
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored, but the method still returns normally and the caller
            // still exits.
            Thread.currentThread().interrupt();
            logger.warn("Interrupted while waiting for VBS launcher");
        }
        
        logger.info("Updater script launched successfully via VBS detachment");
    }
    
    /**
     * Creates a Unix shell script to handle the update
     */
    private static void createAndExecuteUnixUpdater(File newJar, File oldJar, String javaHome) throws Exception {
        File tempDir = new File(System.getProperty("java.io.tmpdir"));
        long timestamp = System.currentTimeMillis();
        File updaterScript = new File(tempDir, "smattd_updater_" + timestamp + ".sh");
        String logFile = tempDir.getAbsolutePath() + "/smattd_updater_" + timestamp + ".log";
        
        // Find java executable
        String javaBin = javaHome + "/bin/java";
        
        logger.info("Creating Unix updater script: {}", updaterScript.getAbsolutePath());
        logger.info("Updater log file: {}", logFile);
        logger.info("Java binary: {}", javaBin);
        
        // Written with the platform default charset. The script is started through /bin/bash
        // below, so the shebang matters only if the file is run directly.
        try (PrintWriter writer = new PrintWriter(new FileWriter(updaterScript))) {
            writer.println("#!/bin/bash");
            writer.println();
            writer.println("LOG_FILE=\"" + logFile + "\"");
            writer.println();
            writer.println("echo \"[$(date '+%Y-%m-%d %H:%M:%S')] SMAttendance Auto-Updater Started\" >> \"$LOG_FILE\"");
            writer.println("echo \"[$(date '+%Y-%m-%d %H:%M:%S')] Old JAR: " + oldJar.getAbsolutePath() + "\" >> \"$LOG_FILE\"");
            writer.println("echo \"[$(date '+%Y-%m-%d %H:%M:%S')] New JAR: " + newJar.getAbsolutePath() + "\" >> \"$LOG_FILE\"");
            writer.println("echo \"[$(date '+%Y-%m-%d %H:%M:%S')] Java binary: " + javaBin + "\" >> \"$LOG_FILE\"");
            writer.println();
            
            writer.println("echo \"[$(date '+%Y-%m-%d %H:%M:%S')] Waiting 3 seconds for JVM to exit...\" >> \"$LOG_FILE\"");
            writer.println("sleep 3");
            writer.println();
            
            writer.println("echo \"[$(date '+%Y-%m-%d %H:%M:%S')] Moving old JAR to backup...\" >> \"$LOG_FILE\"");
            // Unix permits renaming a file that another process still has open, so there is a
            // single mv with no retry loop. If it fails, the script exits 1 and the new JAR is
            // never copied.
            writer.println("mv -f \"" + oldJar.getAbsolutePath() + "\" \"" + oldJar.getAbsolutePath() + ".old\" 2>> \"$LOG_FILE\"");
            writer.println("if [ $? -ne 0 ]; then");
            writer.println("    echo \"[$(date '+%Y-%m-%d %H:%M:%S')] ERROR: Failed to move old JAR\" >> \"$LOG_FILE\"");
            writer.println("    exit 1");
            writer.println("fi");
            writer.println();
            
            writer.println("echo \"[$(date '+%Y-%m-%d %H:%M:%S')] Copying new JAR...\" >> \"$LOG_FILE\"");
            // cp leaves newJar in place. On failure the .old file is moved back and the previous
            // version is relaunched in the background before the script exits 1.
            writer.println("cp \"" + newJar.getAbsolutePath() + "\" \"" + oldJar.getAbsolutePath() + "\" 2>> \"$LOG_FILE\"");
            writer.println("if [ $? -ne 0 ]; then");
            writer.println("    echo \"[$(date '+%Y-%m-%d %H:%M:%S')] ERROR: Failed to copy new JAR, restoring old JAR\" >> \"$LOG_FILE\"");
            writer.println("    mv -f \"" + oldJar.getAbsolutePath() + ".old\" \"" + oldJar.getAbsolutePath() + "\" 2>> \"$LOG_FILE\"");
            writer.println("    cd \"" + oldJar.getParent() + "\"");
            writer.println("    nohup \"" + javaBin + "\" -jar \"" + oldJar.getAbsolutePath() + "\" >> \"$LOG_FILE\" 2>&1 &");
            writer.println("    exit 1");
            writer.println("fi");
            
            // The installed JAR is marked executable; the launch below uses java -jar, which only
            // reads the file.
            writer.println("chmod +x \"" + oldJar.getAbsolutePath() + "\"");
            writer.println();
            
            writer.println("echo \"[$(date '+%Y-%m-%d %H:%M:%S')] Starting updated application...\" >> \"$LOG_FILE\"");
            writer.println("cd \"" + oldJar.getParent() + "\"");
            // nohup plus & detaches the relaunched JVM from the script so it outlives it, and its
            // output is appended to the update log. $! captures that background PID for the log
            // line below.
            writer.println("nohup \"" + javaBin + "\" -jar \"" + oldJar.getAbsolutePath() + "\" >> \"$LOG_FILE\" 2>&1 &");
            writer.println("APP_PID=$!");
            writer.println("echo \"[$(date '+%Y-%m-%d %H:%M:%S')] Application started with PID: $APP_PID\" >> \"$LOG_FILE\"");
            writer.println();
            
            // The downloaded file and the .old backup are removed only after the new version has
            // been launched. After a two-second pause, rm "$0" deletes the script by its own path.
            writer.println("rm -f \"" + newJar.getAbsolutePath() + "\" \"" + oldJar.getAbsolutePath() + ".old\"");
            writer.println("echo \"[$(date '+%Y-%m-%d %H:%M:%S')] Update completed successfully\" >> \"$LOG_FILE\"");
            writer.println("sleep 2");
            writer.println("rm -f \"$0\"");
        }
        
        // Make script executable
        if (!updaterScript.setExecutable(true, false)) {
            logger.warn("Failed to set executable permission on updater script");
        }
        
        logger.info("Executing Unix updater script");
        
        // Execute with nohup for detached execution
        ProcessBuilder pb = new ProcessBuilder("nohup", "/bin/bash", updaterScript.getAbsolutePath());
        pb.directory(tempDir);
        pb.redirectErrorStream(true);
        pb.start();
        
        logger.info("Updater script launched successfully");
    }
    
    /**
     * Creates a backup of the current JAR before updating
     */
    public static File createBackup(File currentJar) {
        try {
            // The backup sits next to currentJar and is named name.backup.<millis>, e.g.
            // SMAttd.jar.backup.<millis>. Any exception is logged and turned into a null return,
            // so callers must check for null rather than catch.
            File backup = new File(
                    currentJar.getParent(),
                    currentJar.getName() + ".backup." + System.currentTimeMillis()
            );
            logger.info("Creating backup: {}", backup.getAbsolutePath());
            
            Files.copy(
                    currentJar.toPath(),
                    backup.toPath(),
                    StandardCopyOption.REPLACE_EXISTING
            );
            logger.info("Backup created successfully");
            return backup;
        } catch (Exception e) {
            logger.error("Failed to create backup", e);
            return null;
        }
    }
    
    /**
     * Checks if Java is available on the system
     */
    public static boolean isJavaAvailable() {
        try {
            // Runs whatever java is found on the PATH, not the one under java.home, and blocks
            // until it exits; only exit code 0 counts as available. An exception from exec or
            // waitFor, e.g. when no java is on the PATH, yields false.
            Process p = Runtime.getRuntime().exec("java -version");
            int exitCode = p.waitFor();
            boolean available = exitCode == 0;
            if (available) {
                logger.debug("Java is available on system PATH");
            } else {
                logger.warn("Java may not be available on system PATH");
            }
            return available;
        } catch (Exception e) {
            logger.error("Failed to check Java availability", e);
            return false;
        }
    }
}
