/*
 * Runs the converter scheduler end to end against a live SMB share and the test database. The test
 * first writes a two-line log file into ABSEN. It runs one cycle with the pool shut down, so the
 * inserts fail and the file must stay where it is. It then reopens the pool and restarts the
 * scheduler, which must insert both rows, copy the file to BACKUP and remove it from ABSEN. The
 * finally block restores the saved SMB config and the pools, so later tests see the same state as
 * before.
 */
package com.jallalin.attendance;

import com.jallalin.attendance.services.converter.ConverterSchedulerService;
import com.jallalin.attendance.services.converter.SMBConfig;
import com.jallalin.attendance.utils.config.PathUtils;
import com.jallalin.attendance.utils.database.ConnectionPoolManager;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import jcifs.CIFSContext;
import jcifs.config.PropertyConfiguration;
import jcifs.context.BaseContext;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbFile;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The converter's scheduler against a real SMB share: the one `.ci/samba start` runs on
 * 127.0.0.1:4445 (share "share", user/password smattd). Skipped when nothing answers there.
 */
class SmbConverterTest {
    /**
     * Each setting can be overridden by an environment variable. Otherwise the defaults match the
     * local share named in the class comment.
     */
    private static final String HOST = env("SMATTD_SMB_HOST", "127.0.0.1:4445");
    private static final String SHARE = env("SMATTD_SMB_SHARE", "share");
    private static final String USER = env("SMATTD_SMB_USER", "smattd");
    private static final String PASSWORD = env("SMATTD_SMB_PASSWORD", "smattd");

    @Test
    void schedulerMovesLogFileAndFillsAttendanceTable() throws Exception {
        assumeTrue(answers(HOST), "no SMB server on " + HOST + " (run .ci/samba start)");
        TestDatabase.open();
        // A six-character id, "9" followed by the first five digits of unique(), keeps this run's
        // rows apart from other runs.
        String id = "9" + TestDatabase.unique().substring(0, 5);
        // Removes rows left by an earlier run with the same id, because the later count must come
        // to exactly 2.
        TestDatabase.execute("DELETE FROM mc_att_log WHERE nik = ?", id);

        Path configPath = Paths.get(PathUtils.getBaseDirectory(), "Config", "smbconfig.dat");
        // saveConfig overwrites smbconfig.dat, so the existing content is kept here and written
        // back in the finally block.
        String previousConfig = Files.exists(configPath) ? Files.readString(configPath) : null;
        // The last argument is 1, and the row counts below filter on sn_mesin = 1, so the inserted
        // rows are expected under that value.
        SMBConfig.saveConfig(new SMBConfig.SMBConnectionInfo(HOST, SHARE, USER, PASSWORD, 1));

        String base = "smb://" + HOST + "/" + SHARE + "/";
        String name = "absen-" + id + ".txt";
        List<String> messages = new CopyOnWriteArrayList<>();
        // The scheduler reports progress through messages::add from its own thread. The
        // copy-on-write list lets this thread stream over it while the scheduler appends.
        ConverterSchedulerService scheduler = new ConverterSchedulerService(messages::add, null);
        CIFSContext context = context();
        try (SmbFile absenDir = new SmbFile(base + "ABSEN/", context);
             SmbFile source = new SmbFile(base + "ABSEN/" + name, context);
             SmbFile backup = new SmbFile(base + "BACKUP/" + name, context)) {
            // mkdirs runs only when ABSEN is missing, so a share from an earlier run is reused as
            // it is.
            if (!absenDir.exists()) absenDir.mkdirs();
            try (OutputStream out = source.getOutputStream()) {
                // The third field holds "A" followed by the id, yet the rows are later counted
                // with nik = id. So the converter must store the id without the leading A.
                out.write(("1|SM LEPAS|A" + id + "|2024-05-13|07:30|0|1|0\n"
                        + "2|SM LEPAS|A" + id + "|2024-05-13|16:45|0|1|0\n").getBytes(StandardCharsets.UTF_8));
            }

            // A cycle without the database keeps the file in ABSEN for the next one.
            ConnectionPoolManager.shutdown();
            scheduler.start();
            long failDeadline = System.currentTimeMillis() + 30_000;
            // Polls every 200 ms until the scheduler reports the message that ends the cycle, or
            // until 30 s pass.
            while (messages.stream().noneMatch(m -> m.startsWith("--- Siklus Polling SMB Selesai"))
                    && System.currentTimeMillis() < failDeadline) {
                Thread.sleep(200);
            }
            scheduler.stop();
            // With no pool, the cycle summary must count both lines as failed.
            assertTrue(messages.stream().anyMatch(m -> m.contains("2 gagal]")), "insert failed: " + messages);
            assertTrue(source.exists(), "file kept in ABSEN after a failed insert: " + messages);

            // Reopens both pools before the second start, so this cycle can insert.
            TestDatabase.open();
            scheduler.start();
            assertTrue(scheduler.isRunning(), "scheduler started: " + messages);

            // The first poll runs at once; wait up to 30 s for rows, backup and delete.
            long deadline = System.currentTimeMillis() + 30_000;
            boolean done = false;
            while (!done && System.currentTimeMillis() < deadline) {
                Thread.sleep(500);
                // The loop stops only when all three effects are visible together: two rows, the
                // backup copy present, and the source gone.
                done = TestDatabase.count("SELECT COUNT(*) FROM mc_att_log WHERE sn_mesin = 1 AND nik = ?", id) == 2
                        && backup.exists() && !source.exists();
            }
            assertEquals(2, TestDatabase.count("SELECT COUNT(*) FROM mc_att_log WHERE sn_mesin = 1 AND nik = ?", id),
                    "rows inserted: " + messages);
            assertTrue(backup.exists(), "file copied to BACKUP: " + messages);
            assertFalse(source.exists(), "file gone from ABSEN: " + messages);
            // Deletes the backup copy so that BACKUP holds nothing from this run.
            backup.delete();
        } finally {
            // Stops the scheduler here too, for when an assertion throws before the stop above.
            scheduler.stop();
            // Brings the pools back after the shutdown in the first cycle, so later tests find
            // them initialized.
            TestDatabase.open();
            context.close();
            // Restores the previous smbconfig.dat, or removes the one this test created when none
            // existed.
            if (previousConfig != null) {
                Files.writeString(configPath, previousConfig);
            } else {
                Files.deleteIfExists(configPath);
            }
        }
        // After the finally block the scheduler must report that it is not running.
        assertFalse(scheduler.isRunning());
    }

    /** A client context like the scheduler's (SMB2/3 only). */
    private static CIFSContext context() throws Exception {
        Properties props = new Properties();
        // Turns SMB1 off and limits the dialects to SMB202 through SMB311.
        props.setProperty("jcifs.smb.client.disableSMB1", "true");
        props.setProperty("jcifs.smb.client.minVersion", "SMB202");
        props.setProperty("jcifs.smb.client.maxVersion", "SMB311");
        return new BaseContext(new PropertyConfiguration(props))
                .withCredentials(new NtlmPasswordAuthenticator(null, USER, PASSWORD));
    }

    private static boolean answers(String hostPort) {
        int colon = hostPort.lastIndexOf(':');
        String host = colon < 0 ? hostPort : hostPort.substring(0, colon);
        int port = colon < 0 ? 445 : Integer.parseInt(hostPort.substring(colon + 1));
        try (Socket socket = new Socket()) {
            // Waits at most 1000 ms. Any failure, including a refused connection or a timeout,
            // means nothing answers and the test is skipped.
            socket.connect(new InetSocketAddress(host, port), 1000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static String env(String name, String fallback) {
        String value = System.getenv(name);
        // An empty variable counts as unset, so the fallback is used.
        return value == null || value.isEmpty() ? fallback : value;
    }
}
