/*
 * Drives the ZKTeco device operations against ZKTecoStandIn in the same way the controllers call
 * them. Before each test, a fresh copy of the sample file is served on a free port, so that
 * deletes, edits, uploads and clears do not leak into other tests. After each test, the pooled
 * connection is dropped and the server is closed. Some tests go through DeviceService, which
 * connects from address and port. Others go through DeviceOperationHelper, which takes the
 * MachineInfo built in startDevice. One test holds its own ZKTecoAdapter. Several tests check the
 * device's state by reading the rewritten data file or by downloading users again.
 */
package com.jallalin.attendance;

import com.jallalin.attendance.models.AttendanceLog;
import com.jallalin.attendance.models.DeviceTimeInfo;
import com.jallalin.attendance.models.MachineInfo;
import com.jallalin.attendance.models.UserInfo;
import com.jallalin.attendance.services.device.DeviceConnectionManager;
import com.jallalin.attendance.services.device.DeviceOperationHelper;
import com.jallalin.attendance.services.device.DeviceService;
import com.jallalin.attendance.services.device.ZKTecoAdapter;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ps.purelogic.zkteco4j.model.BiometricTemplate;
import standin.ZKTecoStandIn;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The ZKTeco device jobs, called the way the controllers call them, against a stand-in started from
 * a copy of stubs/devices/zkteco-sample.txt (users HS006307, 1001, 1002; five punches).
 */
class ZKTecoDeviceTest {
    private static final String IP = "127.0.0.1";

    /**
     * The temp directory is per instance, so each test gets its own directory and its own copy of
     * the sample.
     */
    @TempDir
    Path dir;

    private ZKTecoStandIn standIn;
    private Path dataFile;
    private MachineInfo device;
    /**
     * The service holds no connection of its own. Each call connects from the address and port it
     * is given.
     */
    private final DeviceService service = new DeviceService();

    @BeforeAll
    static void openDatabase() throws Exception {
        TestDatabase.open(); // log name enrichment reads mc_pegawai
    }

    @BeforeEach
    void startDevice() throws Exception {
        dataFile = sampleCopy("zkteco-sample.txt", dir);
        standIn = ZKTecoStandIn.start(dataFile, 0);
        device = new MachineInfo();
        device.setName("Stand-in " + standIn.getPort());
        device.setIpAddress(IP);
        device.setPort(standIn.getPort());
    }

    @AfterEach
    void stopDevice() {
        // Drops any pooled connection to this port, because the next test starts a new server on a
        // different port.
        DeviceConnectionManager.getInstance().closeConnection(IP, device.getPort());
        standIn.close();
    }

    /** Copies a sample data file of stubs/devices into dir (the stand-ins rewrite their file). */
    static Path sampleCopy(String name, Path dir) throws Exception {
        Path base = Paths.get("").toAbsolutePath();
        // Walks up from the working directory until a parent has stubs/devices containing the
        // named file. base becomes null after the filesystem root.
        while (base != null && !Files.exists(base.resolve("stubs/devices").resolve(name))) {
            base = base.getParent();
        }
        assertNotNull(base, "stubs/devices/" + name + " not found");
        // Files.copy throws if the target already exists, so each name can be copied into a given
        // dir only once.
        return Files.copy(base.resolve("stubs/devices").resolve(name), dir.resolve(name));
    }

    private int port() {
        return device.getPort();
    }

    /**
     * Downloads the full user list on every call and returns null when no user has the pin.
     */
    private UserInfo userByPin(String pin) throws Exception {
        return service.downloadUsers(IP, port()).stream()
                .filter(u -> pin.equals(u.getPin())).findFirst().orElse(null);
    }

    // ---- Lihat Karyawan / Cari Karyawan ----

    @Test
    void usersAreDownloaded() throws Exception {
        List<UserInfo> users = service.downloadUsers(IP, port());

        // Users come back in the file's order, and their pins keep any letters.
        assertEquals(List.of("HS006307", "1001", "1002"), users.stream().map(UserInfo::getPin).toList());
        UserInfo siti = users.get(1);
        // The second user has uid 2.
        assertEquals(2, siti.getUid());
        assertEquals("Siti Aminah", siti.getName());
        assertEquals("12345678", siti.getRfid());
        assertEquals("14", users.get(2).getPrivilege());
    }

    @Test
    void allTemplatesAreDownloadedWithTheUidToPinMap() throws Exception {
        Map<Integer, String> uidToPin = new HashMap<>();
        for (UserInfo user : service.downloadUsers(IP, port())) {
            uidToPin.put(user.getUid(), user.getPin());
        }

        // The uid-to-pin map lets the service attach a user id to each template.
        Map<Integer, List<BiometricTemplate>> templates = service.downloadAllTemplatesTcp(IP, port(), uidToPin);

        // Only uids 1 and 2 have templates, one each.
        assertEquals(Set.of(1, 2), templates.keySet(), "UID 1 has a fingerprint, UID 2 a face");
        assertEquals(1, templates.get(1).size());
        assertEquals(1, templates.get(2).size());
        BiometricTemplate finger = templates.get(1).get(0);
        // The fingerprint is stored at index 0.
        assertEquals(0, finger.getFingerId());
        assertTrue(finger.getTemplateBase64().startsWith("kkoAure/"));
        BiometricTemplate face = templates.get(2).get(0);
        // The face is stored at index 50, the same index that downloadTemplatesForUser later
        // reports as type FACE.
        assertEquals(50, face.getFingerId());
        assertEquals("1001", face.getUserId());
        assertTrue(face.getTemplateData().length > 0);
    }

    @Test
    void userIsDeletedAndAMissingUidIsReportedAsFailure() throws Exception {
        // Uid 3 belongs to the user with pin 1002, which must be gone afterwards, leaving two
        // users.
        assertTrue(service.deleteUser(IP, port(), 3));
        assertNull(userByPin("1002"));
        assertEquals(2, service.downloadUsers(IP, port()).size());

        // Deleting a uid the device lacks returns false rather than throwing.
        assertFalse(service.deleteUser(IP, port(), 99), "the device has no UID 99");
    }

    @Test
    void employeeIdAndNameAreChangedOnTheDevice() throws Exception {
        // Changes pin 1001 to HS001001 and renames the user in one call.
        assertTrue(service.updateEmployeeOnDevice(IP, port(), "1001", "HS001001", "Siti A."));

        assertNull(userByPin("1001"));
        UserInfo changed = userByPin("HS001001");
        // The uid stays 2, and the card and password must survive the change.
        assertEquals(2, changed.getUid(), "the same record is changed in place");
        assertEquals("Siti A.", changed.getName());
        assertEquals("12345678", changed.getRfid());
        assertEquals("1234", changed.getPassword());

        // Moving to a pin another user already has must throw DeviceException.
        assertThrows(DeviceService.DeviceException.class,
                () -> service.updateEmployeeOnDevice(IP, port(), "HS001001", "HS006307", "x"),
                "an ID already on the device is refused");
    }

    @Test
    void aDisabledUserStaysDisabledAfterANikChange() throws Exception {
        // The server is closed before its data file is edited, then started again on a new port.
        // The last field of the user line changes from 1 to 0, which the isEnabled check below
        // confirms disables the user.
        standIn.close();
        Files.writeString(dataFile, Files.readString(dataFile)
                .replace("user|2|1001|Siti Aminah|1234|12345678|0|1", "user|2|1001|Siti Aminah|1234|12345678|0|0"));
        standIn = ZKTecoStandIn.start(dataFile, 0);
        // The device must follow the new port, or later calls would go to the closed server.
        device.setPort(standIn.getPort());
        assertFalse(userByPin("1001").isEnabled());

        // The change of pin must carry the disabled state over, not re-enable the user.
        assertTrue(service.updateEmployeeOnDevice(IP, port(), "1001", "HS001001", "Siti Aminah"));

        assertFalse(userByPin("HS001001").isEnabled());
    }

    @Test
    void faceIsClearedOnce() throws Exception {
        // The first clear reports the face removed, and the second reports it not found.
        assertEquals(ZKTecoAdapter.FACE_CLEAR_REMOVED, service.clearEmployeeFace(IP, port(), "1001"));
        assertEquals(ZKTecoAdapter.FACE_CLEAR_NOT_FOUND, service.clearEmployeeFace(IP, port(), "1001"));
        // After the clear, uid 2 has no templates left. This call uses the overload without the
        // uid-to-pin map.
        assertFalse(service.downloadAllTemplatesTcp(IP, port()).containsKey(2));
    }

    @Test
    void connectivityTestFailsWhereNothingListens() throws Exception {
        int freePort;
        // Opening and closing a ServerSocket on port 0 yields a port that nothing listens on.
        try (ServerSocket probe = new ServerSocket(0)) {
            freePort = probe.getLocalPort();
        }
        assertFalse(service.testDeviceConnectivity(IP, freePort));
        assertTrue(service.testDeviceConnectivity(IP, port()));
        // A passing check must not leave a pooled connection behind.
        assertFalse(DeviceConnectionManager.getInstance().hasConnection(IP, port()), "the check leaves no connection");
    }

    // ---- Unduh Log ----

    @Test
    void attendanceLogsAreDownloadedThenClearedFromTheDevice() throws Exception {
        // The serial passed in is stamped on every log, and each log must also carry a non-null
        // name.
        List<AttendanceLog> logs = service.downloadAttendanceLogs(IP, port(), "SN-STANDIN");

        assertEquals(5, logs.size());
        AttendanceLog first = logs.get(0);
        assertEquals("HS006307", first.getEmployeeId());
        assertEquals(LocalDateTime.of(2026, 12, 1, 7, 55, 12), first.getTimestamp());
        // The first punch has verification method 1, and the fourth punch has operation type 1.
        assertEquals(1, first.getVerificationMethod());
        assertEquals(1, logs.get(3).getOperationType());
        assertTrue(logs.stream().allMatch(l -> "SN-STANDIN".equals(l.getMachineSN()) && l.getName() != null));

        // After the clear, a second download must return nothing.
        assertTrue(service.clearAttendanceLogs(IP, port()));
        assertTrue(service.downloadAttendanceLogs(IP, port(), "SN-STANDIN").isEmpty());
    }

    // ---- Unggah Karyawan ----

    @Test
    void uploadedUserAndTemplatesAreReadBack() throws Exception {
        // The payloads are arbitrary bytes. The test checks only that the same Base64 comes back.
        String finger = Base64.getEncoder().encodeToString("finger-1 of HS009001".getBytes(StandardCharsets.UTF_8));
        String face = Base64.getEncoder().encodeToString("face of HS009001".getBytes(StandardCharsets.UTF_8));
        UserInfo user = new UserInfo();
        user.setPin("HS009001");
        user.setName("Rina Lestari");
        user.setPrivilege("0");

        // As UploadUserController: own adapter, disable, user then its templates, enable, refresh.
        ZKTecoAdapter adapter = new ZKTecoAdapter();
        assertTrue(adapter.connect(IP, port()));
        try {
            // The device is disabled while the user and templates are written, then enabled and
            // refreshed.
            adapter.disableDevice();
            assertTrue(adapter.uploadUser(user));
            // uploadTemplates returns how many templates it stored, and both must be stored.
            assertEquals(2, adapter.uploadTemplates(List.of(template("HS009001", 1, finger),
                    template("HS009001", 50, face))));
            adapter.enableDevice();
            adapter.refreshData();
        } finally {
            adapter.disconnect();
        }

        UserInfo uploaded = userByPin("HS009001");
        // The new user gets uid 4, after the three users in the sample.
        assertEquals(4, uploaded.getUid());
        assertEquals("Rina Lestari", uploaded.getName());
        // As SearchUserController reads one user's templates.
        List<UserInfo> templates = service.downloadTemplatesForUser(IP, port(), uploaded.getUid(), "HS009001");
        assertEquals(2, templates.size());
        // The templates come back fingerprint first, then face, each with its index and the Base64
        // that was sent.
        assertEquals(List.of("FP", "FACE"), templates.stream().map(UserInfo::getType).toList());
        assertEquals(1, templates.get(0).getEnrollIndex());
        assertEquals(finger, templates.get(0).getTmpData());
        assertEquals(50, templates.get(1).getEnrollIndex());
        assertEquals(face, templates.get(1).getTmpData());
    }

    /**
     * Fills in both the Base64 text and the decoded bytes, so the template carries the same data
     * in both forms.
     */
    private static BiometricTemplate template(String pin, int index, String base64) {
        BiometricTemplate template = new BiometricTemplate();
        template.setUserId(pin);
        template.setFingerId(index);
        template.setFlag(1);
        template.setTemplateBase64(base64);
        template.setTemplateData(Base64.getDecoder().decode(base64));
        return template;
    }

    // ---- Pengaturan (DeviceSettingController) ----

    @Test
    void deviceTimeIsReadAndSyncedWithThePc() throws Exception {
        LocalDateTime past = LocalDateTime.of(2026, 1, 1, 8, 0, 0);
        // Sets the clock to a fixed past time and reads it back through the service. A 5 s
        // tolerance allows for time passing between calls.
        assertTrue(DeviceOperationHelper.<Boolean>executeOnDevice(device, a -> a.setDeviceTime(past)));
        DeviceTimeInfo before = service.getDeviceTime(IP, port());
        assertTrue(Duration.between(past, before.getDeviceTime()).abs().getSeconds() < 5);

        LocalDateTime pcTime = LocalDateTime.now();
        // Syncs the clock to the PC and requires the device to be within 5 s of the current time.
        assertTrue(DeviceOperationHelper.<Boolean>executeOnDevice(device, a -> a.setDeviceTime(pcTime)));
        LocalDateTime after = DeviceOperationHelper.executeOnDevice(device, a -> a.getDeviceTime().getDateTime());
        assertTrue(Duration.between(LocalDateTime.now(), after).abs().getSeconds() < 5, "device time " + after);
    }

    @Test
    void deviceInfoAndOptionsAreRead() throws Exception {
        String firmware = DeviceOperationHelper.executeOnDevice(device, ZKTecoAdapter::getFirmwareVersion);
        ZKTecoAdapter.DeviceInfo info = DeviceOperationHelper.executeOnDevice(device, ZKTecoAdapter::getDeviceStorageInfo);
        Map<String, String> options = DeviceOperationHelper.executeOnDevice(device, ZKTecoAdapter::getCommonDeviceOptions);

        assertEquals("Ver 6.60 Stand-in", firmware);
        assertEquals(3000, info.userCapacity);
        assertEquals(100000, info.logCapacity);
        assertEquals(3, info.userCount);
        assertEquals(5, info.logCount);
        // Eight options are read, including the MAC and the platform.
        assertEquals(8, options.size());
        assertEquals("02:00:00:00:43:70", options.get("MAC"));
        assertEquals("STANDIN_TFT", options.get("~Platform"));
    }

    @Test
    void logsAreClearedUnderTheDeviceLock() throws Exception {
        // The clear runs through executeOnDeviceWithLock. Punches must be gone afterwards while
        // all three users remain.
        assertTrue(DeviceOperationHelper.<Boolean>executeOnDeviceWithLock(device, ZKTecoAdapter::clearAttendanceRecords));
        assertTrue(DeviceOperationHelper.executeOnDevice(device, ZKTecoAdapter::getAttendanceRecords).isEmpty());
        assertEquals(3, DeviceOperationHelper.executeOnDevice(device, ZKTecoAdapter::downloadUsers).size(),
                "users stay");
    }

    @Test
    void restartDropsTheLinkAndTheDeviceAnswersAgain() throws Exception {
        // The restart must drop the pooled connection, and the next call must connect again.
        assertTrue(DeviceOperationHelper.<Boolean>executeOnDevice(device, ZKTecoAdapter::restartDevice));
        assertFalse(DeviceConnectionManager.getInstance().hasConnection(IP, port()));

        List<ZKTecoAdapter.OperationLogEntry> ops =
                DeviceOperationHelper.executeOnDevice(device, ZKTecoAdapter::getOperationsLog);
        // The sample's single Power On is followed by a Power Off and a Power On added by the
        // restart.
        assertEquals(List.of("Power On", "Power Off", "Power On"),
                ops.stream().map(e -> e.operationType).toList());
    }

    @Test
    void lcdMessageIsWrittenAndCleared() throws Exception {
        assertTrue(DeviceOperationHelper.<Boolean>executeOnDevice(device, a -> a.writeLCDMessage(0, "Selamat Pagi")));
        // The written message appears as an lcd line in the rewritten data file.
        assertTrue(Files.readAllLines(dataFile).contains("lcd|0|Selamat Pagi"));

        assertTrue(DeviceOperationHelper.<Boolean>executeOnDevice(device, ZKTecoAdapter::clearLCD));
        // Clearing removes every lcd line from the file.
        assertTrue(Files.readAllLines(dataFile).stream().noneMatch(l -> l.startsWith("lcd|")));
    }

    @Test
    void operationsLogIsReadAndCleared() throws Exception {
        List<ZKTecoAdapter.OperationLogEntry> ops =
                DeviceOperationHelper.executeOnDevice(device, ZKTecoAdapter::getOperationsLog);
        assertEquals(1, ops.size());
        assertEquals(0, ops.get(0).operationCode);
        // toString joins the time, the operation name and the user number of the single entry in
        // the sample.
        assertEquals("2026-12-01 06:00:00 - Power On (User: 0)", ops.get(0).toString());

        assertTrue(DeviceOperationHelper.<Boolean>executeOnDevice(device, ZKTecoAdapter::clearOperationsLog));
        // After the clear, reading the operations log returns an empty list.
        assertTrue(DeviceOperationHelper.executeOnDevice(device, ZKTecoAdapter::getOperationsLog).isEmpty());
    }
}
