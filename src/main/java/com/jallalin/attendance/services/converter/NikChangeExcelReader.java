/*
 * Parses a workbook into an ordered list of old and new NIK pairs with names. read opens the file,
 * scans rows from the top for the header, records the column index of each known heading, then
 * reads every later row through cellText. cellText formats cells with one shared DataFormatter and
 * FormulaEvaluator, so formula cells yield their computed text. Rows whose three values are all
 * blank are dropped; other rows are kept even when a value is missing, so callers must check each
 * field.
 */
package com.jallalin.attendance.services.converter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a list of NIK changes from the first sheet of an Excel file. The header row names the
 * columns nik_lama (required), nik_baru and nama, in any order and case; the rows below it are
 * returned in file order, blank rows skipped. Cells are read as the text Excel shows, so a
 * numeric 6307 stays "6307".
 */
public class NikChangeExcelReader {

    private static final Logger logger = LoggerFactory.getLogger(NikChangeExcelReader.class);

    private static final String COL_OLD_NIK = "nik_lama";
    private static final String COL_NEW_NIK = "nik_baru";
    private static final String COL_NAME = "nama";

    /**
     * One row of the file. Values are trimmed; a blank cell gives "", a column missing from the
     * header gives null.
     */
    public static class NikChange {
        private final String oldNik;
        private final String newNik;
        private final String name;

        public NikChange(String oldNik, String newNik, String name) {
            this.oldNik = oldNik;
            this.newNik = newNik;
            this.name = name;
        }

        public String getOldNik() {
            return oldNik;
        }

        public String getNewNik() {
            return newNik;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * @throws Exception when the file can't be read as a workbook or has no nik_lama column
     */
    public static List<NikChange> read(File file) throws Exception {
        // Opens the file read-only with no password; try-with-resources closes the workbook on
        // every path, including the exceptions thrown below.
        try (Workbook workbook = WorkbookFactory.create(file, null, true)) {
            if (workbook.getNumberOfSheets() == 0) {
                throw new IllegalArgumentException("File Excel tidak memiliki sheet");
            }
            Sheet sheet = workbook.getSheetAt(0);
            DataFormatter formatter = new DataFormatter();
            FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();

            // The header is the first row that names the nik_lama column.
            int oldCol = -1;
            int newCol = -1;
            int nameCol = -1;
            int headerRow = -1;
            // Example: a title row holding only "Daftar" sets nothing, the optional indexes are
            // reset and the scan moves on; a next row with "NIK_Lama" in column 0 and "Nama" in
            // column 1 sets oldCol 0 and nameCol 1, then stops.
            for (Row row : sheet) {
                for (Cell cell : row) {
                    // Trimmed and lower-cased with Locale.ROOT so " NIK_LAMA " matches; if a
                    // heading appears twice in one row, the rightmost cell wins.
                    String header = formatter.formatCellValue(cell, evaluator).trim().toLowerCase(Locale.ROOT);
                    if (header.equals(COL_OLD_NIK)) {
                        oldCol = cell.getColumnIndex();
                    } else if (header.equals(COL_NEW_NIK)) {
                        newCol = cell.getColumnIndex();
                    } else if (header.equals(COL_NAME)) {
                        nameCol = cell.getColumnIndex();
                    }
                }
                if (oldCol >= 0) {
                    headerRow = row.getRowNum();
                    break;
                }
                // Clears optional columns seen on a row without nik_lama, so a stray "nama" cell
                // above the real header is not taken as a column.
                newCol = -1;
                nameCol = -1;
            }
            if (headerRow < 0) {
                throw new IllegalArgumentException("Kolom '" + COL_OLD_NIK + "' tidak ditemukan pada sheet pertama");
            }

            List<NikChange> changes = new ArrayList<>();
            // getLastRowNum is inclusive; rows that were never written come back from getRow as
            // null and are skipped.
            for (int r = headerRow + 1; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                if (row == null) {
                    continue;
                }
                // Only the three header columns are read, so any other columns in a data row are
                // ignored.
                String oldNik = cellText(row, oldCol, formatter, evaluator);
                String newNik = cellText(row, newCol, formatter, evaluator);
                String name = cellText(row, nameCol, formatter, evaluator);
                // A row holding only a name is kept and returned with an empty oldNik.
                if (isBlank(oldNik) && isBlank(newNik) && isBlank(name)) {
                    continue;
                }
                changes.add(new NikChange(oldNik, newNik, name));
            }
            logger.info("Read {} NIK change rows from {}", changes.size(), file.getName());
            return changes;
        }
    }

    /**
     * Returning null for an absent column and "" for an empty cell lets callers tell the two cases
     * apart.
     */
    private static String cellText(Row row, int column, DataFormatter formatter, FormulaEvaluator evaluator) {
        if (column < 0) {
            return null;
        }
        Cell cell = row.getCell(column);
        if (cell == null) {
            return "";
        }
        return formatter.formatCellValue(cell, evaluator).trim();
    }

    /**
     * null and "" count the same; whitespace-only text never reaches here because cellText trims
     * it.
     */
    private static boolean isBlank(String value) {
        return value == null || value.isEmpty();
    }
}
