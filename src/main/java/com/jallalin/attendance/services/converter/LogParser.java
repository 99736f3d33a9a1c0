package com.jallalin.attendance.services.converter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Time;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

public class LogParser {

    public static class LogRecord {
        public long snMesin;
        public String nik;
        public java.sql.Date scanDate;
        public Time scanTime;
        public int verifyMode;
        public int inOutMode;
        public int workCode;
    }

    public static List<LogRecord> parseLogsStream(InputStream inStream, Consumer<String> logger) throws IOException {
        // Decodes the bytes with the platform default charset.
        return parseLogsReader(new BufferedReader(new InputStreamReader(inStream)), logger);
    }

    public static List<LogRecord> parseLogs(File logFile, Consumer<String> logger) throws IOException {
        return parseLogsReader(new BufferedReader(new FileReader(logFile)), logger);
    }

    /**
     * Closes the reader, and with it the stream or file under it, before returning.
     */
    private static List<LogRecord> parseLogsReader(BufferedReader reader, Consumer<String> logger) throws IOException {
        List<LogRecord> records = new ArrayList<>();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat fallbackDateFormat = new SimpleDateFormat("M/d/yyyy"); // Fallback date format
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        // Not lenient, so an out-of-range day, month or hour fails instead of rolling over.
        dateFormat.setLenient(false);
        fallbackDateFormat.setLenient(false);
        timeFormat.setLenient(false);

        try {
            
            String line;
            int lineNumber = 0;

            while ((line = reader.readLine()) != null) {
                lineNumber++;
                
                // Skip empty, header or dash lines
                if (line.trim().isEmpty() || line.contains("ONENTD") || line.contains("---")) {
                    continue;
                }

                // Pipe-separated. At least 8 fields are required, though only fields 2 to 4 are
                // read. The -1 limit keeps trailing empty fields, so a line ending in empty
                // columns still counts 8.
                String[] parts = line.split("\\|", -1);
                if (parts.length < 8) {
                    // Not enough columns to parse
                    continue;
                }

                try {
                    LogRecord record = new LogRecord();

                    // Columns used:
                    // 2: ID (NIK)
                    // 3: DATE
                    // 4: TIME

                    String rawNik = parts[2].trim();
                    // Example: " A0042 " becomes "0042". An ID that is just "A" becomes empty and
                    // the line is skipped.
                    record.nik = EmployeeIdNormalizer.normalize(rawNik);
                    if (record.nik.isEmpty()) {
                        logger.accept("Peringatan: Baris " + lineNumber + " dilewati, ID karyawan kosong: " + rawNik);
                        continue;
                    }

                    String dateStr = parts[3].trim(); // Format yyyy-MM-dd or M/d/yyyy
                    Date parsedDate;
                    // The formats are tried in order. A slash date fails the dash pattern at its
                    // first separator and falls through to M/d/yyyy. An out-of-range day or
                    // month fails both and the line is skipped.
                    try {
                        parsedDate = dateFormat.parse(dateStr);
                    } catch (ParseException e) {
                        try {
                            parsedDate = fallbackDateFormat.parse(dateStr);
                        } catch (ParseException e2) {
                            logger.accept("Peringatan: Baris " + lineNumber + " dilewati, format tanggal tidak valid: " + dateStr);
                            continue;
                        }
                    }
                    record.scanDate = new java.sql.Date(parsedDate.getTime());

                    String timeStr = parts[4].trim(); // Format HH:mm
                    Date parsedTime;
                    try {
                        // Only the start of the string must match, so "07:30:15" parses as 07:30
                        // and the seconds are dropped. The date part of the result is the epoch
                        // day.
                        parsedTime = timeFormat.parse(timeStr);
                    } catch (ParseException e) {
                        logger.accept("Peringatan: Baris " + lineNumber + " dilewati, format waktu tidak valid: " + timeStr);
                        continue;
                    }
                    record.scanTime = new Time(parsedTime.getTime());

                    // Fixed defaults for mc_att_log
                    record.snMesin = 1;
                    // snMesin 1 matches the sn_mesin of the machine row that DatabaseInserter
                    // ensures exists.
                    record.verifyMode = 1;
                    record.inOutMode = 0;
                    record.workCode = 0;

                    records.add(record);

                } catch (Exception e) {
                    // Any other failure on a line is reported, the line is skipped and parsing
                    // continues.
                    logger.accept("Peringatan: Gagal mengurai baris " + lineNumber + " - " + e.getMessage());
                }
            }
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        return records;
    }
}
