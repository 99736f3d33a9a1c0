package com.jallalin.attendance;

import com.jallalin.attendance.controllers.AutoDownloadController;
import com.jallalin.attendance.controllers.AutoDownloadController.StatusType;
import com.jallalin.attendance.models.AttendanceLog;
import com.jallalin.attendance.models.MachineInfo;
import com.jallalin.attendance.models.UserInfo;
import com.jallalin.attendance.services.device.DeviceConnectionManager;
import com.jallalin.attendance.services.device.DeviceService;
import com.jallalin.attendance.services.device.TargetmaxAdapter;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.TargetmaxStandIn;
import standin.ZKTecoStandIn;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Targetmax device jobs through DeviceService against a stand-in on 127.0.0.1:5005 (the adapter
 * always uses that port) serving stubs/devices/targetmax-sample.txt (users 6307, 6310, 7021).
 */
class TargetmaxDeviceTest {
    private static final String IP = "127.0.0.1";
    /**
     * The port comes from the adapter itself, because the adapter always connects to this fixed
     * port.
     */
    private static final int PORT = TargetmaxAdapter.TARGETMAX_PORT;
    private static final String NIK = "HS006307";

    @TempDir
    static Path dir;

    private static TargetmaxStandIn standIn;
    /**
     * Records whether startDevice inserted the employee, so stopDevice deletes only a row this
     * class created.
     */
    private static boolean employeeAdded;
    private final DeviceService service = new DeviceService();

    @BeforeAll
    static void startDevice() throws Exception {
        TestDatabase.open();
        // An existing row is left alone and will not be deleted afterwards.
        if (TestDatabase.count("SELECT COUNT(*) FROM mc_pegawai WHERE nik = ?", NIK) == 0) {
            TestDatabase.execute("INSERT INTO mc_pegawai (nik, nama_pegawai) VALUES (?, ?)", NIK, "Budi Santoso");
            employeeAdded = true;
        }
        standIn = TargetmaxStandIn.start(ZKTecoDeviceTest.sampleCopy("targetmax-sample.txt", dir), PORT);
    }

    @AfterAll
    static void stopDevice() throws Exception {
        DeviceConnectionManager.getInstance().closeConnection(IP, PORT);
        if (standIn != null) {
            standIn.close();
        }
        if (employeeAdded) {
            TestDatabase.execute("DELETE FROM mc_pegawai WHERE nik = ?", NIK);
        }
    }

    @Test
    void logsAreDownloadedWithDeviceIdsResolvedToDatabaseNiks() throws Exception {
        List<AttendanceLog> logs = service.downloadAttendanceLogs(IP, PORT, "SN-TMAX");

        // The sample holds five punches.
        assertEquals(5, logs.size());
        AttendanceLog first = logs.get(0);
        // The device reports id 6307, and the service must replace it with the matching NIK from
        // mc_pegawai.
        assertEquals(NIK, first.getEmployeeId(), "device id 6307 resolved through mc_pegawai");
        assertEquals(LocalDateTime.of(2024, 3, 15, 8, 30, 10), first.getTimestamp());
        // Resolving the id must also fill in a name from the database.
        assertNotEquals("Unknown", first.getName());
        assertEquals("SN-TMAX", first.getMachineSN());
        AttendanceLog out = logs.get(3);
        assertEquals(NIK, out.getEmployeeId());
        assertEquals(LocalDateTime.of(2024, 3, 15, 17, 5, 30), out.getTimestamp());
        // The fourth punch carries operation type 1.
        assertEquals(1, out.getOperationType());
    }

    @Test
    void usersAreDownloadedWithNames() throws Exception {
        List<UserInfo> users = service.downloadUsers(IP, PORT);

        // Users are returned in the order the device serves them, with their pins unchanged.
        assertEquals(List.of("6307", "6310", "7021"), users.stream().map(UserInfo::getPin).toList());
        assertEquals(List.of("Budi Santoso", "Siti Rahmawati", "Agus Pratama"),
                users.stream().map(UserInfo::getName).toList());
        assertEquals("1", users.get(2).getPrivilege());
    }

    @Test
    void deviceIsAddedOnTheNetworkCheckAlone() throws Exception {
        assertTrue(service.testDeviceConnectivity(IP, PORT));
        // A Targetmax check goes over the network only, so no pooled ZKTeco session may be left
        // behind.
        assertFalse(DeviceConnectionManager.getInstance().hasConnection(IP, PORT), "no ZKTeco session was opened");

        // As AddDeviceDialog adds a device.
        MachineInfo device = new MachineInfo();
        device.setSerialNumber(TestDatabase.unique());
        device.setName("Targetmax " + device.getSerialNumber());
        device.setIpAddress(IP);
        device.setPort(PORT);
        device.setType("Targetmax");
        // Adds the device the same way AddDeviceDialog does, with only the network check behind
        // it, then deletes the row again.
        assertTrue(service.addDevice(device, "tester"));
        assertEquals(1, TestDatabase.count("SELECT COUNT(*) FROM mc_mesin WHERE sn_mesin = ?", device.getSerialNumber()));
        assertTrue(service.deleteDevice(device.getSerialNumber(), "tester"));
    }

    /** Keeps the status messages and the countdown ticks of Auto Download. */
    private static AutoDownloadController.AutoDownloadListener listener(List<String> messages, List<String> ticks) {
        // Only the status messages and the countdown ticks are recorded, and the other callbacks
        // are ignored.
        return new AutoDownloadController.AutoDownloadListener() {
            public void onAutoDownloadStateChanged(boolean isRunning) { }
            public void onLastRunUpdated(String lastRunTime) { }
            public void onNextRunUpdated(String nextRunTime) { }
            public void onTimeRemainingUpdated(String timeRemaining) {
                ticks.add(timeRemaining);
            }
            public void onStatusMessage(String message, StatusType type) {
                messages.add(message);
            }
        };
    }

    @Test
    void autoDownloadStartedTwiceStopsCountingDownWhenStopped() throws Exception {
        List<String> ticks = new CopyOnWriteArrayList<>();
        AutoDownloadController.AutoDownloadListener listener = listener(new CopyOnWriteArrayList<>(), ticks);
        AutoDownloadController controller = AutoDownloadController.getInstance();
        controller.addListener(listener);
        try {
            // The first download is an hour away, so no device is contacted
            controller.startAutoDownload(1, "Jam", false, List.of(device(TestDatabase.unique(), PORT)), false);
            // Starting a second time while already running must not leave the first countdown
            // ticking.
            controller.startAutoDownload(1, "Jam", false, List.of(device(TestDatabase.unique(), PORT)), false);
        } finally {
            controller.stopAutoDownload();
        }
        // Clears the ticks collected before the stop. Any tick within the next 2.5 s means a
        // countdown survived stopAutoDownload.
        ticks.clear();
        Thread.sleep(2500);
        controller.removeListener(listener);
        assertEquals(List.of(), ticks, "countdown after stop");
    }

    @Test
    void autoDownloadSavesThePunchesOfAZKTecoAndATargetmaxDevice() throws Exception {
        List<String> messages = new CopyOnWriteArrayList<>();
        AutoDownloadController.AutoDownloadListener listener = listener(messages, new CopyOnWriteArrayList<>());
        AutoDownloadController controller = AutoDownloadController.getInstance();
        String zkSerial = TestDatabase.unique();
        String tmSerial = TestDatabase.unique();
        try (ZKTecoStandIn zkteco = ZKTecoStandIn.start(ZKTecoDeviceTest.sampleCopy("zkteco-sample.txt", dir), 0)) {
            controller.addListener(listener);
            controller.startAutoDownload(1, "Jam", false,
                    List.of(device(zkSerial, zkteco.getPort()), device(tmSerial, PORT)), true);
            // Waits at most 300 × 100 ms = 30 s for the completion message.
            for (int i = 0; i < 300 && messages.stream().noneMatch(m -> m.startsWith("Unduh otomatis selesai")); i++) {
                Thread.sleep(100);
            }
        } finally {
            controller.stopAutoDownload();
            controller.removeListener(listener);
        }

        // 10 logs means all five punches from each of the two devices.
        assertTrue(messages.contains("Unduh otomatis selesai: 10 log dari 2 perangkat"), messages.toString());
        assertEquals(5, TestDatabase.count("SELECT COUNT(*) FROM mc_att_log WHERE sn_mesin = ?", zkSerial));
        // Of the five Targetmax punches, only two are stored under NIK, while all five are stored
        // for the device.
        assertEquals(2, TestDatabase.count("SELECT COUNT(*) FROM mc_att_log WHERE sn_mesin = ? AND nik = ?", tmSerial, NIK));
        assertEquals(5, TestDatabase.count("SELECT COUNT(*) FROM mc_att_log WHERE sn_mesin = ?", tmSerial));
        // Removes the rows for both serials, so repeated runs do not pile up.
        TestDatabase.execute("DELETE FROM mc_att_log WHERE sn_mesin IN (?, ?)", zkSerial, tmSerial);
    }

    /**
     * Sets serial, name, address and port only, with no device type.
     */
    private static MachineInfo device(String serial, int port) {
        MachineInfo device = new MachineInfo();
        device.setSerialNumber(serial);
        device.setName("Auto " + serial);
        device.setIpAddress(IP);
        device.setPort(port);
        return device;
    }
}
