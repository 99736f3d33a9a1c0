/*
 * Converts a pipe-separated attendance log by hand: LogParser turns the file's lines into
 * LogRecord objects and sends warnings to a message callback, then DatabaseInserter writes the
 * records to mc_att_log and reports counts of rows inserted, skipped and failed. The first test
 * runs both steps against the database, including a repeat run. The second checks only the
 * parser's handling of empty columns and impossible dates.
 */
package com.jallalin.attendance;

import com.jallalin.attendance.services.converter.DatabaseInserter;
import com.jallalin.attendance.services.converter.LogParser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Manual log conversion: a log file parsed by LogParser and inserted by DatabaseInserter. */
class LogConverterTest {

    @Test
    void parsedLogFileLandsInAttendanceTable() throws Exception {
        TestDatabase.open();
        // Prefixing "7" and keeping five characters of the unique value gives a six-character NIK
        // that is fresh each run. The delete below clears any rows left under it.
        String id = "7" + TestDatabase.unique().substring(0, 5);
        TestDatabase.execute("DELETE FROM mc_att_log WHERE nik = ?", id);
        Path file = Files.createTempFile("absen", ".txt");
        // Two good lines use different date formats (ISO and M/d/yyyy), one has an unparseable
        // date, and the header, separator and short line are not valid records. The test expects
        // only the bad date to produce a warning.
        Files.writeString(file, "ONENTD header\n---------\n"
                + "1|SM LEPAS|A" + id + "|2024-05-13|07:30|0|1|0\n"
                + "2|SM LEPAS|A" + id + "|5/13/2024|16:45|0|1|0\n"
                + "3|SM LEPAS|A" + id + "|bad-date|16:45|0|1|0\n"
                + "too|short\n");
        List<String> messages = new ArrayList<>();

        List<LogParser.LogRecord> records = LogParser.parseLogs(file.toFile(), messages::add);
        assertEquals(2, records.size());
        assertEquals(1, messages.size(), "the bad date is reported");

        DatabaseInserter.InsertResult result = DatabaseInserter.insertRecords(records, messages::add);
        assertEquals(2, result.inserted);
        assertEquals(0, result.errors);
        // The file writes the NIK with a leading "A", but the rows are looked up by the bare id.
        // Both land under sn_mesin 1, and mc_mesin must hold exactly one row for that serial.
        assertEquals(2, TestDatabase.count("SELECT COUNT(*) FROM mc_att_log WHERE sn_mesin = 1 AND nik = ?", id));
        assertEquals(1, TestDatabase.count("SELECT COUNT(*) FROM mc_mesin WHERE sn_mesin = 1"));

        // Running the same records again inserts nothing: both count as skipped.
        assertEquals(2, DatabaseInserter.insertRecords(records, messages::add).skipped, "a second run skips them");
        new File(file.toString()).delete();
    }

    @Test
    void emptyTrailingColumnsAreKeptAndAnImpossibleDateIsSkipped() throws Exception {
        Path file = Files.createTempFile("absen", ".txt");
        Files.writeString(file, "1|SM LEPAS|A0042|2024-05-13|07:30|0|1|0\n"
                + "2|SM LEPAS|A0042|2024-05-13|16:45|||\n"
                + "3|SM LEPAS|A0042|2026-13-45|16:45|0|1|0\n");
        List<String> messages = new ArrayList<>();

        List<LogParser.LogRecord> records = LogParser.parseLogs(file.toFile(), messages::add);
        // Deleted right after parsing, so a failing assertion below does not leave the temp file
        // behind.
        Files.delete(file);

        assertEquals(2, records.size());
        // The second line ends in three empty columns and is still kept. Its time "16:45" is
        // stored as a LocalTime-style "16:45:00".
        assertEquals("16:45:00", records.get(1).scanTime.toString());
        // Month 13 is rejected. The warning uses the 1-based line number and the raw date text,
        // and it is the only message.
        assertEquals(List.of("Peringatan: Baris 3 dilewati, format tanggal tidak valid: 2026-13-45"), messages);
    }
}
