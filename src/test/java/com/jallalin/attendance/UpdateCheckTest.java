package com.jallalin.attendance;

import com.jallalin.attendance.services.update.UpdateManager;
import com.jallalin.attendance.utils.database.ConnectionPoolManager;
import com.jallalin.attendance.utils.network.FileDownloader;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Startup update check: the version table, then the download of the newer build. */
class UpdateCheckTest {

    @Test
    void newerVersionInTableIsFoundAndNothingWhenNoneIsNewer() throws Exception {
        TestDatabase.open();
        TestDatabase.execute("DELETE FROM app_version WHERE app_name = ?", UpdateManager.getAppName());
        TestDatabase.execute("INSERT INTO app_version (app_name, version, download_url) VALUES (?, ?, ?)",
                UpdateManager.getAppName(), UpdateManager.getCurrentVersion(), "http://127.0.0.1/old.jar");
        assertNull(UpdateManager.checkForUpdates(ConnectionPoolManager.getDataSource()));

        TestDatabase.execute("INSERT INTO app_version (app_name, version, download_url) VALUES (?, ?, ?)",
                UpdateManager.getAppName(), "999.0.0", "http://127.0.0.1/new.jar");
        UpdateManager.VersionInfo info = UpdateManager.checkForUpdates(ConnectionPoolManager.getDataSource());
        assertEquals("999.0.0", info.getLatestVersion());
        assertEquals("http://127.0.0.1/new.jar", info.getDownloadUrl());
        TestDatabase.execute("DELETE FROM app_version WHERE app_name = ?", UpdateManager.getAppName());
    }

    @Test
    void fileIsDownloadedAndAMissingOneFails() throws Exception {
        byte[] body = new byte[200_000];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/SMAttd.jar", exchange -> {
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
            assertEquals(dest, completed.get());

            File missing = new File(dest.getParentFile(), "missing-" + TestDatabase.unique() + ".jar");
            assertThrows(Exception.class, () -> new FileDownloader().downloadFile(base + "/none.jar", missing, listener));
            assertFalse(missing.exists(), "the partial file is removed");
            dest.delete();
        } finally {
            server.stop(0);
        }
    }
}
