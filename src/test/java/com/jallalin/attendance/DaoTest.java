/*
 * Runs the device, employee and attendance DAOs against the test database that TestDatabase.open
 * prepares once for the class. Each test builds its serial or NIK from TestDatabase.unique, so
 * repeated runs and other tests do not collide on keys. Each test performs the DAO calls in
 * sequence and checks the table state after each step.
 */
package com.jallalin.attendance;

import com.jallalin.attendance.models.AttendanceLog;
import com.jallalin.attendance.models.MachineInfo;
import com.jallalin.attendance.models.UserInfo;
import com.jallalin.attendance.services.database.AttendanceDao;
import com.jallalin.attendance.services.database.DeviceDao;
import com.jallalin.attendance.services.database.EmployeeDao;

import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The device, employee and attendance tables through their DAOs. */
class DaoTest {

    @BeforeAll
    static void openDatabase() throws Exception {
        TestDatabase.open();
    }

    @Test
    void deviceIsAddedEditedListedAndSoftDeleted() throws Exception {
        DeviceDao dao = new DeviceDao();
        String serial = TestDatabase.unique();
        MachineInfo device = new MachineInfo();
        device.setSerialNumber(serial);
        device.setName("Lobby " + serial);
        device.setIpAddress("127.0.0.1");
        device.setPort(4370);
        device.setType("ZKTeco");
        assertTrue(dao.insertDevice(device, "tester"));
        // insertDevice returning true does not prove the row is there, so existsBySerialNumber
        // checks it separately.
        assertTrue(dao.existsBySerialNumber(serial));

        device.setName("Gate " + serial);
        device.setPort(5005);
        assertTrue(dao.updateDevice(device, "tester"));
        MachineInfo found = dao.findBySerialNumber(serial);
        assertEquals("Gate " + serial, found.getName());
        assertEquals(5005, found.getPort());
        assertTrue(dao.getAllActiveDevices().stream().anyMatch(d -> serial.equals(d.getSerialNumber())));

        // A soft delete keeps the row: find and the active list stop returning it, while the raw
        // count below still finds it marked with the deleting user.
        assertTrue(dao.softDeleteDevice(serial, "tester"));
        assertNull(dao.findBySerialNumber(serial));
        assertFalse(dao.getAllActiveDevices().stream().anyMatch(d -> serial.equals(d.getSerialNumber())));
        assertEquals(1, TestDatabase.count("SELECT COUNT(*) FROM mc_mesin WHERE sn_mesin = ? AND delete_pic = 'tester'", serial));
    }

    @Test
    void employeeIsInsertedOnceFoundAndRenamed() throws Exception {
        EmployeeDao dao = new EmployeeDao();
        String nik = "T" + TestDatabase.unique();
        UserInfo user = new UserInfo();
        user.setPin(nik);
        user.setName("Siti Aminah");
        user.setPrivilege("0");
        assertTrue(dao.insertIfNotExists(user));
        // A second call with the same NIK must return false and must not insert a second row.
        assertFalse(dao.insertIfNotExists(user), "a second insert of the same NIK is ignored");

        List<UserInfo> found = dao.search(nik);
        assertEquals(1, found.size());
        assertEquals("Siti Aminah", found.get(0).getName());

        String newNik = nik + "X";
        // renameNik and updateName return affected-row counts, and each must touch exactly one
        // row.
        assertEquals(1, dao.renameNik(nik, newNik));
        assertEquals(1, dao.updateName(newNik, "Siti A."));
        assertFalse(dao.existsByNik(nik));
        assertEquals("Siti A.", dao.getByNik(newNik).getName());
    }

    @Test
    void attendanceLogsAreInsertedOnceAndImplausibleOnesSkipped() throws Exception {
        AttendanceDao dao = new AttendanceDao();
        String nik = "T" + TestDatabase.unique();
        AttendanceLog first = log(nik, LocalDateTime.of(2024, 3, 15, 8, 30, 10));
        AttendanceLog second = log(nik, LocalDateTime.of(2024, 3, 15, 17, 0, 0));
        AttendanceLog corrupt = log(nik, LocalDateTime.of(1990, 1, 1, 0, 0, 0));

        // Three logs go in but only two count; the third, with a far older timestamp, is expected
        // to be skipped by insertAttendanceLogs.
        assertEquals(2, dao.insertAttendanceLogs(List.of(first, second, corrupt)));
        // Inserting the same logs again must add nothing, and insertIfNotExists must refuse a
        // single duplicate too.
        assertEquals(0, dao.insertAttendanceLogs(List.of(first, second)), "duplicates are skipped");
        assertFalse(dao.insertIfNotExists(first));
        // Reading by employee confirms that only the two valid logs were stored.
        assertEquals(2, dao.getLogsByEmployee(nik).size());
    }

    /**
     * Every log shares one machine serial and verMode 1; only the NIK and the timestamp vary
     * between calls.
     */
    private static AttendanceLog log(String nik, LocalDateTime when) {
        AttendanceLog log = new AttendanceLog();
        log.setMachineSN("9900001");
        log.setPinReg(nik);
        log.setDateTimeRecord(when);
        log.setVerMode(1);
        return log;
    }
}
