/*
 * Covers the update path in three independent parts. The first checks that UpdateManager finds a
 * row in app_version only when its version is newer than the running one. The second checks that
 * FileDownloader fetches a file from a local HttpServer, reports the full size, and removes the
 * target when the download fails. The third checks that the installer, run through main in a
 * separate JVM, keeps the old JAR when the new one disappears before its script copies it. That
 * last test waits for the script's log to report the failed copy.
 */
package com.jallalin.attendance;

import com.jallalin.attendance.services.update.UpdateInstaller;
import com.jallalin.attendance.services.update.UpdateManager;
import com.jallalin.attendance.utils.database.ConnectionPoolManager;
import com.jallalin.attendance.utils.network.FileDownloader;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Startup update check: the version table, the download of the newer build, then its install. */
class UpdateCheckTest {

    /** Installs args[0] over args[1]; run in a JVM of its own, as the installer ends its JVM. */
    public static void main(String[] args) throws Exception {
        // args[0] is the new JAR and args[1] is the JAR it replaces.
        UpdateInstaller.installAndRestart(new File(args[0]), new File(args[1]));
    }

    @Test
    void oldJarIsKeptWhenTheNewOneCannotBeCopied() throws Exception {
        // A fresh directory holds both JARs and receives the script's files.
        Path dir = Files.createTempDirectory("update");
        Path current = Files.writeString(dir.resolve("SMAttd.jar"), "old");
        Path update = Files.writeString(dir.resolve("SMAttd_update.jar"), "new");
        // The child JVM gets this test's classpath so it can run main, and a tmpdir set to dir, so
        // the log that copyFailed searches is written there.
        Process installer = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.io.tmpdir=" + dir, "-cp", System.getProperty("java.class.path"),
                UpdateCheckTest.class.getName(), update.toString(), current.toString()).inheritIO().start();
        // The child must exit with code 0 after starting the script.
        assertEquals(0, installer.waitFor());
        // The script waits 3 s for the JVM to exit; the new JAR is gone before it copies.
        Files.delete(update);

        long deadline = System.currentTimeMillis() + 20_000;
        // Polls every 200 ms for up to 20 s until the failure appears in a log and the old JAR is
        // present.
        while (!(copyFailed(dir) && Files.exists(current)) && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        assertTrue(copyFailed(dir), "the script ran into the failed copy");
        // The old content must be untouched after the failed copy.
        assertEquals("old", Files.readString(current));
    }

    private static boolean copyFailed(Path dir) throws Exception {
        // The listing is collected first, so the directory stream is closed before any log is
        // read.
        List<Path> logs;
        try (Stream<Path> files = Files.list(dir)) {
            logs = files.filter(f -> f.toString().endsWith(".log")).toList();
        }
        for (Path log : logs) {
            if (Files.readString(log).contains("Failed to copy new JAR")) {
                return true;
            }
        }
        return false;
    }

    @Test
    void newerVersionInTableIsFoundAndNothingWhenNoneIsNewer() throws Exception {
        TestDatabase.open();
        // Starts from an empty set of rows for this application name.
        TestDatabase.execute("DELETE FROM app_version WHERE app_name = ?", UpdateManager.getAppName());
        // A row with exactly the current version is not newer, so no update must be found.
        TestDatabase.execute("INSERT INTO app_version (app_name, version, download_url) VALUES (?, ?, ?)",
                UpdateManager.getAppName(), UpdateManager.getCurrentVersion(), "http://127.0.0.1/old.jar");
        assertNull(UpdateManager.checkForUpdates(ConnectionPoolManager.getDataSource()));

        // Version 999.0.0 is newer, so both that version and its URL must be returned.
        TestDatabase.execute("INSERT INTO app_version (app_name, version, download_url) VALUES (?, ?, ?)",
                UpdateManager.getAppName(), "999.0.0", "http://127.0.0.1/new.jar");
        UpdateManager.VersionInfo info = UpdateManager.checkForUpdates(ConnectionPoolManager.getDataSource());
        assertEquals("999.0.0", info.getLatestVersion());
        assertEquals("http://127.0.0.1/new.jar", info.getDownloadUrl());
        // Removes the rows again so that the real update check sees nothing left by this test.
        TestDatabase.execute("DELETE FROM app_version WHERE app_name = ?", UpdateManager.getAppName());
    }

    @Test
    void fileIsDownloadedAndAMissingOneFails() throws Exception {
        byte[] body = new byte[200_000];
        // Port 0 lets the server choose a free port, which is read back for the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/SMAttd.jar", exchange -> {
            // The body length is sent as the content length, so the downloader knows the total
            // size.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            File dest = File.createTempFile("update", ".jar");
            AtomicReference<File> completed = new AtomicReference<>();
            FileDownloader.DownloadProgressListener listener = new FileDownloader.DownloadProgressListener() {
                public void onProgressUpdate(long bytes, long total, double speed) {
                    // Every progress callback must report the full 200000-byte total.
                    assertEquals(body.length, total);
                }
                public void onComplete(File file) {
                    completed.set(file);
                }
                public void onError(Exception e) {
                }
            };
            new FileDownloader().downloadFile(base + "/SMAttd.jar", dest, listener);
            assertEquals(body.length, Files.size(dest.toPath()));
            // onComplete must be given the same File that was passed as the target.
            assertEquals(dest, completed.get());

            File missing = new File(dest.getParentFile(), "missing-" + TestDatabase.unique() + ".jar");
            // No context serves /none.jar, so the server answers 404 and the download must throw.
            assertThrows(Exception.class, () -> new FileDownloader().downloadFile(base + "/none.jar", missing, listener));
            // The failed download must not leave the target file behind.
            assertFalse(missing.exists(), "the partial file is removed");
            dest.delete();
        } finally {
            server.stop(0);
        }
    }
}
