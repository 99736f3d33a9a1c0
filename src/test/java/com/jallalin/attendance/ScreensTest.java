/*
 * Drives the application's Swing dialogs and frames as a user would, by reaching their private
 * fields through reflection, setting text and clicking buttons on the event thread. It then checks
 * the effects in mc_mesin, tlogs, users.dat, status labels and message boxes. MessageCloser's
 * timer records and answers every JOptionPane, so modal flows keep going, and its await hands the
 * texts back in order. Device screens talk to ZKTecoStandIn servers on loopback. The relay lets a
 * device row carry its own 127.0.0.x address yet still reach one of them. Display-bound tests are
 * skipped when headless, and the shared session is logged out at the end.
 */
package com.jallalin.attendance;

import com.jallalin.attendance.controllers.DownloadLogController;
import com.jallalin.attendance.controllers.DownloadUserController;
import com.jallalin.attendance.controllers.UserManagementController;
import com.jallalin.attendance.models.MachineInfo;
import com.jallalin.attendance.models.User;
import com.jallalin.attendance.models.UserInfo;
import com.jallalin.attendance.services.auth.SessionManager;
import com.jallalin.attendance.services.converter.NikChangeExcelReader;
import com.jallalin.attendance.services.database.DBConfig;
import com.jallalin.attendance.services.database.DeviceDao;
import com.jallalin.attendance.services.device.DeviceConnectionManager;
import com.jallalin.attendance.utils.config.UserConfig;
import com.jallalin.attendance.utils.database.ConnectionPoolManager;
import com.jallalin.attendance.utils.security.PasswordHasher;
import com.jallalin.attendance.views.DeviceSettingFrame;
import com.jallalin.attendance.views.DownloadLogFrame;
import com.jallalin.attendance.views.DownloadUserFrame;
import com.jallalin.attendance.views.SearchUserFrame;
import com.jallalin.attendance.views.UserManagementFrame;
import com.jallalin.attendance.views.dialogs.AddDeviceDialog;
import com.jallalin.attendance.views.dialogs.ServerConfigDialog;
import com.jallalin.attendance.views.dialogs.UserEditDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ZKTecoStandIn;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * The dialogs driven through their own fields and buttons, and the Excel reader of Unduh Karyawan.
 * The Swing tests need a display (CI runs Maven under xvfb-run) and are skipped without one.
 * Message boxes are answered by a timer (MessageCloser), which records their text.
 */
class ScreensTest {

    /**
     * JUnit gives each test a fresh directory, which holds the sample data copies and the Excel
     * file.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void setUp() throws Exception {
        // Opened once for the class. Tests that shut the pool down reopen it themselves.
        TestDatabase.open();
    }

    @AfterAll
    static void restore() {
        // The SessionManager login is static and would otherwise outlive this class.
        SessionManager.logout();
    }

    // ---- Pengaturan Server ----

    @Test
    void serverSettingsSavedThroughTheDialogReopenThePool() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        // The pool starts closed, so the isInitialized check after the dialog proves that saving
        // reopened it.
        ConnectionPoolManager.shutdown();

        try (MessageCloser messages = new MessageCloser()) {
            // Filling the fields and clicking save happen in one event-thread task, and the dialog
            // is returned for the checks below.
            ServerConfigDialog dialog = onEdt(() -> {
                ServerConfigDialog d = new ServerConfigDialog(null);
                text(d, "serverField", TestDatabase.SERVER);
                text(d, "databaseField", TestDatabase.DATABASE);
                text(d, "usernameField", "root");
                text(d, "passwordField", "");
                ScreensTest.<JComboBox<?>>field(d, "sslModeComboBox").setSelectedItem("DISABLED");
                click(d, "saveButton");
                return d;
            });

            // No message box appeared, so saving raised no error.
            assertEquals(List.of(), messages.texts());
            assertTrue(dialog.isConfigSaved());
            // Not displayable means the dialog disposed itself after a successful save.
            assertFalse(dialog.isDisplayable(), "closed after saving");
        }
        assertTrue(ConnectionPoolManager.isInitialized());
        assertEquals(1, TestDatabase.count("SELECT 1"));
        // The dialog also wrote the settings file, which loads back with the entered server.
        assertEquals(TestDatabase.SERVER, DBConfig.loadConnectionInfo().getServer());
    }

    // ---- Tambah / Edit Perangkat ----

    @Test
    void deviceAddedAndEditedThroughTheDialogLandsInMcMesin() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        String serial = TestDatabase.unique();
        // Removes rows left by earlier runs, since their names share the "Dialog test " prefix.
        TestDatabase.execute("DELETE FROM mc_mesin WHERE nama_mesin LIKE 'Dialog test %'");
        // The device gets a loopback address no active row uses; a relay there reaches the stand-in
        String ip = null;
        for (int last = 2; ip == null && last < 255; last++) {
            if (TestDatabase.count("SELECT COUNT(*) FROM mc_mesin WHERE ip_mesin = ? AND deleted_at IS NULL",
                    "127.0.0." + last) == 0) {
                ip = "127.0.0." + last;
            }
        }
        User tester = new User();
        tester.setNik("77777777");
        // The logged-in NIK is what the checks below expect in the creator and update_pic columns.
        SessionManager.login(tester);

        // The ZKTecoStandIn takes a free port (port 0). The relay listens on the chosen loopback
        // address and forwards to it, and MessageCloser answers the success boxes.
        try (ZKTecoStandIn standIn = ZKTecoStandIn.start(ZKTecoDeviceTest.sampleCopy("zkteco-sample.txt", dir), 0);
             ServerSocket relay = relay(ip, standIn.getPort());
             MessageCloser messages = new MessageCloser()) {
            // Copies into effectively final locals so the event-thread lambda can use them.
            String address = ip;
            // The dialog is given the relay's port, so a connection to the device's address ends
            // up at the ZKTecoStandIn.
            int port = relay.getLocalPort();
            AddDeviceDialog add = onEdt(() -> {
                AddDeviceDialog d = new AddDeviceDialog(null);
                text(d, "nameField", "Dialog test " + serial);
                text(d, "serialNumberField", serial);
                text(d, "ipAddressField", address);
                text(d, "portField", String.valueOf(port));
                click(d, "saveButton");
                return d;
            });
            assertEquals("Perangkat berhasil ditambahkan.", messages.await());
            assertTrue(add.isDeviceAdded());
            // Exactly one active row must match every column the dialog writes, including the type
            // and the logged-in creator.
            assertEquals(1, TestDatabase.count("SELECT COUNT(*) FROM mc_mesin WHERE sn_mesin = ? AND nama_mesin = ?"
                    + " AND ip_mesin = ? AND port_mesin = ? AND tipe = 'ZKTeco' AND creator = '77777777'"
                    + " AND deleted_at IS NULL", serial, "Dialog test " + serial, ip, port));

            // The row just stored is read back to open the same dialog in edit mode.
            MachineInfo stored = new DeviceDao().findBySerialNumber(serial);
            AddDeviceDialog edit = onEdt(() -> {
                AddDeviceDialog d = new AddDeviceDialog(null, stored);
                // In edit mode the serial number field is read-only, because the row is identified
                // by it.
                assertFalse(ScreensTest.<JTextComponent>field(d, "serialNumberField").isEditable());
                text(d, "nameField", "Dialog test " + serial + " lobi");
                text(d, "portField", "4371");
                click(d, "saveButton");
                return d;
            });
            assertEquals("Perangkat berhasil diperbarui.", messages.await());
            assertTrue(edit.isDeviceAdded());
            // The edit changed the name and port in place, and update_pic was set to the logged-in
            // NIK.
            assertEquals(1, TestDatabase.count("SELECT COUNT(*) FROM mc_mesin WHERE sn_mesin = ? AND nama_mesin = ?"
                    + " AND port_mesin = 4371 AND update_pic = '77777777'", serial, "Dialog test " + serial + " lobi"));
        } finally {
            // Runs even when an assertion fails, so neither the session nor the test row leaks
            // into other tests.
            SessionManager.logout();
            TestDatabase.execute("DELETE FROM mc_mesin WHERE sn_mesin = ?", serial);
        }
    }

    /** Relays every TCP connection to ip:(free port) on to 127.0.0.1:targetPort. */
    private static ServerSocket relay(String ip, int targetPort) throws IOException {
        // Binding to port 0 on the given address takes a free port there. The caller reads it with
        // getLocalPort.
        ServerSocket server = new ServerSocket();
        server.bind(new InetSocketAddress(ip, 0));
        // Each accepted client gets its own socket to the ZKTecoStandIn and two pump threads, one
        // for each direction. The accept loop goes straight back to waiting.
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    Socket device = new Socket("127.0.0.1", targetPort);
                    pump(client, device);
                    pump(device, client);
                } catch (IOException e) {
                    // accept throws once the server socket is closed by the try-with-resources,
                    // and that ends the thread.
                    return;
                }
            }
        }, "relay-" + targetPort);
        // Daemon threads do not keep the JVM running if a socket is never closed.
        accept.setDaemon(true);
        accept.start();
        return server;
    }

    /** Copies from one socket to the other until either ends, then closes both. */
    private static void pump(Socket from, Socket to) {
        Thread copy = new Thread(() -> {
            // Closing both sockets when this direction ends makes the opposite pump's blocked read
            // fail, so that pump stops too.
            try (from; to) {
                from.getInputStream().transferTo(to.getOutputStream());
            } catch (IOException e) {
                // the other direction closed the sockets
            }
        });
        copy.setDaemon(true);
        copy.start();
    }

    // ---- Manajemen Karyawan (users.dat) ----

    @Test
    void applicationUserAddedAndEditedThroughTheDialogLandsInUsersDat() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        String nik = TestDatabase.unique();
        // The frame is built on the event thread, and the controller is given it to drive the add
        // and edit flows.
        UserManagementFrame frame = onEdt(() -> new UserManagementFrame(null));
        UserManagementController controller = new UserManagementController(frame);

        try (MessageCloser messages = new MessageCloser()) {
            // invokeLater rather than invokeAndWait, because addUser opens a modal dialog that
            // would block until it closed. The test thread finds the dialog by polling instead.
            SwingUtilities.invokeLater(controller::addUser);
            UserEditDialog add = awaitDialog(null);
            onEdt(() -> {
                text(add, "usernameField", nik);
                text(add, "fullNameField", "Rina Lestari");
                text(add, "passwordField", "rahasia1");
                text(add, "confirmPasswordField", "rahasia1");
                // The privilege check box is found by its label anywhere in the dialog's component
                // tree.
                clickCheckBox(add.getContentPane(), "Unduh Log");
                click(add, "saveButton");
                return null;
            });
            assertEquals("Karyawan berhasil ditambahkan.", messages.await());
            User added = storedUser(nik);
            assertEquals("Rina Lestari", added.getFullName());
            // The stored value is a hash that verifies against the entered password, not the
            // password itself.
            assertTrue(PasswordHasher.verifyPassword("rahasia1", added.getPasswordHash()));
            assertTrue(added.getPrivileges().isDownloadLog());

            // Selects the table row whose first column holds the new NIK, because editUser works
            // on the selected row.
            onEdt(() -> {
                JTable table = frame.getUserTable();
                for (int row = 0; row < table.getRowCount(); row++) {
                    if (nik.equals(frame.getTableModel().getValueAt(row, 0))) {
                        table.setRowSelectionInterval(row, row);
                    }
                }
                return null;
            });
            SwingUtilities.invokeLater(controller::editUser);
            // The add dialog is excluded so the poll cannot return it while it is still listed
            // among the windows.
            UserEditDialog edit = awaitDialog(add);
            onEdt(() -> {
                text(edit, "fullNameField", "Rina L.");
                click(edit, "saveButton"); // password left blank
                return null;
            });
            assertEquals("Karyawan berhasil diperbarui.", messages.await());
            User edited = storedUser(nik);
            assertEquals("Rina L.", edited.getFullName());
            // Leaving the password blank on edit must keep the stored hash unchanged.
            assertEquals(added.getPasswordHash(), edited.getPasswordHash(), "a blank password keeps the hash");
        } finally {
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    /**
     * Fails unless users.dat holds exactly one user with this NIK, which also catches an edit that
     * added a duplicate.
     */
    private static User storedUser(String nik) {
        List<User> matches = UserConfig.loadUsers().stream().filter(u -> nik.equals(u.getNik())).toList();
        assertEquals(1, matches.size());
        return matches.get(0);
    }

    /** Waits for a showing UserEditDialog other than the given one. */
    private static UserEditDialog awaitDialog(UserEditDialog previous) throws Exception {
        // Polls 100 times at 100 ms, about 10 s, because the dialog is opened by an event-thread
        // task queued with invokeLater.
        for (int i = 0; i < 100; i++) {
            for (Window window : Window.getWindows()) {
                if (window instanceof UserEditDialog && window != previous && window.isShowing()) {
                    return (UserEditDialog) window;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("UserEditDialog not shown");
    }

    // ---- Unduh Karyawan: NIK change list ----

    @Test
    void nikChangeListIsReadFromTheFirstSheet() throws Exception {
        File file = dir.resolve("nik.xlsx").toFile();
        // The header names are in mixed case ("NIK_Lama", "nik_baru"), and the reader is expected
        // to match them regardless of case.
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file.toPath())) {
            Sheet sheet = workbook.createSheet("Perubahan");
            Row header = sheet.createRow(0);
            header.createCell(0).setCellValue("Nama");
            header.createCell(1).setCellValue("NIK_Lama");
            header.createCell(2).setCellValue("nik_baru");
            Row first = sheet.createRow(1);
            first.createCell(0).setCellValue("Budi Santoso");
            // A numeric cell of 6307 is expected back as "6307", with no decimal part.
            first.createCell(1).setCellValue(6307);
            first.createCell(2).setCellValue("HS006307");
            // A row with no cells is skipped and produces no NIK change.
            sheet.createRow(2); // blank row
            Row second = sheet.createRow(3);
            // Here the old NIK is text and the new one numeric, and the name cell is missing,
            // which the reader turns into an empty name.
            second.createCell(1).setCellValue("1001");
            second.createCell(2).setCellValue(1002);
            // A second sheet that also has a matching header is ignored, because only the first
            // sheet is read.
            workbook.createSheet("Lain").createRow(0).createCell(0).setCellValue("nik_lama");
            workbook.write(out);
        }

        List<NikChangeExcelReader.NikChange> changes = NikChangeExcelReader.read(file);

        assertEquals(2, changes.size());
        assertEquals("6307", changes.get(0).getOldNik());
        assertEquals("HS006307", changes.get(0).getNewNik());
        assertEquals("Budi Santoso", changes.get(0).getName());
        assertEquals("1001", changes.get(1).getOldNik());
        assertEquals("1002", changes.get(1).getNewNik());
        assertEquals("", changes.get(1).getName());
    }

    // ---- Cari Karyawan, Lihat Karyawan, Pengaturan against the ZKTeco stand-in ----

    @Test
    void searchShowsTheDevicePrivilegesAndCountsEachDeviceOnce() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        String tag = TestDatabase.unique();
        Path data = ZKTecoDeviceTest.sampleCopy("zkteco-sample.txt", dir);
        // Two users named with the run's tag are appended to the device data. They have different
        // privilege values, which the assertion below expects to appear as Admin and Enroller.
        Files.writeString(data, "user|4|A" + tag + "|Uji" + tag + " Admin||0|14|1\n"
                + "user|5|E" + tag + "|Uji" + tag + " Enroller||0|2|1\n", StandardOpenOption.APPEND);
        // The search goes over every active device: DatabaseInserter's fixed machine is left out
        TestDatabase.execute("UPDATE mc_mesin SET deleted_at = NOW() WHERE nama_mesin = 'SM LEPAS' AND deleted_at IS NULL");
        SearchUserFrame frame = onEdt(() -> new SearchUserFrame(null));
        try (ZKTecoStandIn standIn = ZKTecoStandIn.start(data, 0)) {
            // The only device row added for the search points at this ZKTecoStandIn's port.
            TestDatabase.execute("INSERT INTO mc_mesin (nama_mesin, sn_mesin, ip_mesin, port_mesin, tipe)"
                    + " VALUES (?, ?, '127.0.0.1', ?, 'ZKTeco')", "Cari " + tag, tag, standIn.getPort());
            // Typing and clicking happen on the event thread. The search itself finishes later, so
            // the status label is polled below.
            onEdt(() -> {
                text(frame, "searchField", "Uji" + tag);
                click(frame, "searchButton");
                return null;
            });
            // Two reflection steps: the frame's statusBar field, then that bar's messageLabel.
            JLabel status = field(field(frame, "statusBar"), "messageLabel");
            // Polls for up to 30 s (300 × 100 ms) until the summary text appears. A timeout falls
            // through to the exact equality check below.
            for (int i = 0; i < 300 && !status.getText().contains("terdaftar"); i++) {
                Thread.sleep(100);
            }

            // Two users found on one device. The device is counted once even though it holds both
            // users.
            assertEquals("Ditemukan 2 Karyawan: 2 terdaftar di 1 perangkat", status.getText());
            SearchUserFrame.UserTableModel model = frame.getTableModel();
            Map<Object, Object> privileges = new HashMap<>();
            // Maps column 1 (the device user ID) to column 5 (the privilege text), so the check
            // does not depend on row order.
            for (int row = 0; row < model.getRowCount(); row++) {
                privileges.put(model.getValueAt(row, 1), model.getValueAt(row, 5));
            }
            assertEquals(Map.of("A" + tag, "Admin", "E" + tag, "Enroller"), privileges);
        } finally {
            // Removes the device row even on failure. The frame is disposed on the event thread.
            TestDatabase.execute("DELETE FROM mc_mesin WHERE sn_mesin = ?", tag);
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    @Test
    void aUserDeletedFromTheDeviceDoesNotComeBackInASearch() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        try (ZKTecoStandIn standIn = ZKTecoStandIn.start(ZKTecoDeviceTest.sampleCopy("zkteco-sample.txt", dir), 0)) {
            // No serial number is needed, because this screen is only given the address and port.
            MachineInfo device = standInDevice(null, "Lihat " + standIn.getPort(), standIn.getPort());
            DownloadUserFrame frame = onEdt(() -> new DownloadUserFrame(null, device));
            // The controller is private to the frame, so it is fetched by reflection to call its
            // actions directly.
            DownloadUserController controller = field(frame, "controller");
            try {
                SwingUtilities.invokeAndWait(controller::downloadUsers);
                // The download goes on after downloadUsers returns, so the row count is polled for
                // up to 30 s until the three sample users are listed.
                for (int i = 0; i < 300 && frame.getTableModel().getRowCount() < 3; i++) {
                    Thread.sleep(100);
                }
                // Row 2 is expected to hold the sample user with PIN 1002.
                UserInfo agus = frame.getTableModel().getUserAt(2);
                assertEquals("1002", agus.getPin());

                assertTrue(controller.deleteUserFromDevice(agus));
                // An empty search lists every user again. The deleted PIN must not come back from
                // any cached list.
                SwingUtilities.invokeAndWait(() -> controller.searchUsers(""));

                assertEquals(2, frame.getTableModel().getRowCount());
                assertNotEquals("1002", frame.getTableModel().getUserAt(0).getPin());
                assertNotEquals("1002", frame.getTableModel().getUserAt(1).getPin());

                // A box ticked while a task runs does not enable saving
                onEdt(() -> {
                    // Marks a task as running, then ticks the first row's box. The save button
                    // must stay disabled while the task runs.
                    frame.setDownloading(true);
                    frame.getTableModel().setValueAt(true, 0, 0);
                    return null;
                });
                assertFalse(ScreensTest.<AbstractButton>field(frame, "saveButton").isEnabled());
            } finally {
                SwingUtilities.invokeAndWait(frame::dispose);
                // Releases DeviceConnectionManager's connection to this address and port before
                // the ZKTecoStandIn is closed.
                DeviceConnectionManager.getInstance().closeConnection("127.0.0.1", standIn.getPort());
            }
        }
    }

    @Test
    void aBatchTheDatabaseRefusesIsReportedAsFailedNotAsDuplicate() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        try (ZKTecoStandIn standIn = ZKTecoStandIn.start(ZKTecoDeviceTest.sampleCopy("zkteco-sample.txt", dir), 0);
             MessageCloser messages = new MessageCloser()) {
            // A unique serial keeps this device's logs apart from those saved by other runs.
            MachineInfo device = standInDevice(TestDatabase.unique(), "Unduh Log " + standIn.getPort(), standIn.getPort());
            DownloadLogFrame frame = onEdt(() -> new DownloadLogFrame(null, device));
            DownloadLogController controller = field(frame, "controller");
            try {
                // invokeLater because the download ends with a message box, which MessageCloser
                // answers and await returns.
                SwingUtilities.invokeLater(controller::downloadLogs);
                messages.await(); // the download's summary
                // The sample data yields five attendance logs.
                assertEquals(5, frame.getTableModel().getAllLogs().size());

                // With the pool shut down, every insert in the save must fail.
                ConnectionPoolManager.shutdown();
                SwingUtilities.invokeLater(controller::saveLogs);
                // The first box asks for confirmation and MessageCloser answers yes. The second is
                // the result summary.
                messages.await(); // the confirmation, answered yes
                String result = messages.await();

                // All five logs must be counted as failed, with none counted as duplicates.
                assertTrue(result.contains("Duplikat dilewati: 0") && result.contains("Gagal disimpan ke database: 5"), result);
                JLabel status = field(frame.getStatusBar(), "messageLabel");
                assertEquals("5 log gagal disimpan", status.getText());
            } finally {
                // Reopens the pool in the finally block so that later tests have a database even
                // if an assertion here failed.
                TestDatabase.open();
                SwingUtilities.invokeAndWait(frame::dispose);
                DeviceConnectionManager.getInstance().closeConnection("127.0.0.1", standIn.getPort());
            }
        }
    }

    @Test
    void theGetTimeButtonIsAudited() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        String serial = TestDatabase.unique();
        try (ZKTecoStandIn standIn = ZKTecoStandIn.start(ZKTecoDeviceTest.sampleCopy("zkteco-sample.txt", dir), 0)) {
            MachineInfo device = standInDevice(serial, "Pengaturan " + serial, standIn.getPort());
            DeviceSettingFrame frame = onEdt(() -> new DeviceSettingFrame(null, device));
            try {
                // The click starts the time request. Completion shows up only in the status label.
                onEdt(() -> {
                    click(frame, "getTimeButton");
                    return null;
                });
                JLabel status = field(field(frame, "statusBar"), "messageLabel");
                // Polls for up to 30 s. A timeout is not reported here, so the audit row count
                // below decides the test.
                for (int i = 0; i < 300 && !status.getText().equals("Waktu perangkat berhasil diambil"); i++) {
                    Thread.sleep(100);
                }
            } finally {
                SwingUtilities.invokeAndWait(frame::dispose);
            }
        }
        // The audit row sits in the smattd_audit schema, and its properties must contain this
        // device's serial.
        assertEquals(1, TestDatabase.count("SELECT COUNT(*) FROM smattd_audit.tlogs WHERE activity = 'DEVICE_GET_TIME'"
                + " AND properties LIKE ?", "%" + serial + "%"));
    }

    /** A device on 127.0.0.1, where a stand-in listens. */
    private static MachineInfo standInDevice(String serial, String name, int port) {
        // Only the fields these screens read are set, and serial and name may be null.
        MachineInfo device = new MachineInfo();
        device.setSerialNumber(serial);
        device.setName(name);
        device.setIpAddress("127.0.0.1");
        device.setPort(port);
        return device;
    }

    // ---- Swing helpers ----

    /** Runs the task on the event thread and returns its result. */
    private static <T> T onEdt(Callable<T> task) throws Exception {
        // The task's result and checked exception are carried back from the event thread. A thrown
        // Error such as AssertionError is not caught here, so invokeAndWait wraps it in an
        // InvocationTargetException.
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        // Rethrows on the test thread the exception the task raised on the event thread.
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    /**
     * getDeclaredField looks only at the object's own class, not its superclasses. The cast is
     * unchecked, so a wrong T fails as ClassCastException at the caller.
     */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /**
     * Sets the text directly on the private component, with no key events.
     */
    private static void text(Object owner, String name, String value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        ((JTextComponent) field.get(owner)).setText(value);
    }

    /**
     * doClick fires the button's listeners at once on the calling thread, which is the event
     * thread in every caller here.
     */
    private static void click(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        ((AbstractButton) field.get(owner)).doClick();
    }

    /**
     * Walks the whole component tree and clicks every check box whose text equals the label.
     */
    private static void clickCheckBox(Container parent, String label) {
        for (Component component : parent.getComponents()) {
            if (component instanceof JCheckBox && label.equals(((JCheckBox) component).getText())) {
                ((JCheckBox) component).doClick();
            } else if (component instanceof Container) {
                clickCheckBox((Container) component, label);
            }
        }
    }

    /**
     * Closes every message box (JOptionPane) as it appears, answering yes, from a Swing timer,
     * which still runs while a modal box waits, and keeps the texts in order.
     */
    static final class MessageCloser implements AutoCloseable {
        /**
         * The timer adds texts on the event thread while await reads them on the test thread, so
         * the list must allow that mix.
         */
        private final List<String> texts = new CopyOnWriteArrayList<>();
        /**
         * Fires on the event thread every 100 ms, even while a modal box is blocking it in its own
         * event loop.
         */
        private final Timer timer = new Timer(100, e -> closeMessages());
        /**
         * How many texts await has already handed out. Only the test thread uses it.
         */
        private int taken = 0;

        MessageCloser() {
            timer.start();
        }

        /**
         * Each tick checks every showing dialog, and only those containing a JOptionPane are
         * recorded and closed.
         */
        private void closeMessages() {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    JOptionPane pane = findPane(((JDialog) window).getContentPane());
                    if (pane != null) {
                        texts.add(String.valueOf(pane.getMessage()));
                        // Setting the value before disposing makes a confirm box return yes to the
                        // code that opened it.
                        pane.setValue(JOptionPane.YES_OPTION); // a question is answered yes
                        window.dispose();
                    }
                }
            }
        }

        /**
         * Depth-first search that returns the first JOptionPane found, or null.
         */
        private static JOptionPane findPane(Container container) {
            for (java.awt.Component child : container.getComponents()) {
                if (child instanceof JOptionPane) {
                    return (JOptionPane) child;
                }
                if (child instanceof Container) {
                    JOptionPane pane = findPane((Container) child);
                    if (pane != null) {
                        return pane;
                    }
                }
            }
            return null;
        }

        /** The messages closed so far. */
        List<String> texts() {
            // Returns a snapshot copy, so later boxes do not change a list the caller already
            // holds.
            return List.copyOf(texts);
        }

        /** Waits up to 30 s for the next message and returns its text. */
        String await() throws InterruptedException {
            // Waits for up to 30 s (300 × 100 ms) for a text beyond those already taken.
            for (int i = 0; i < 300 && texts.size() <= taken; i++) {
                Thread.sleep(100);
            }
            assertTrue(texts.size() > taken, "no message shown");
            // Returns the oldest text not yet handed out, then moves past it, so successive calls
            // return texts in the order the boxes appeared.
            return texts.get(taken++);
        }

        @Override
        public void close() {
            // Stops the timer. Any box that appears after this stays open.
            timer.stop();
        }
    }
}
