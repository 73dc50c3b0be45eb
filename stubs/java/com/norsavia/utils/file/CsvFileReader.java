// Stand-in for the platform's library: reads the rows of a CSV file. The first line is a header
// naming the columns; the first column of every row is the row's time, either epoch
// milliseconds or a date text such as 2024-05-01T12:00:00, 2024-05-01 12:00:00.250 or
// 2024-05-01T12:00:00Z (a time without an offset is local time). The other columns hold the
// values; a cell that is not a number reads as NaN. Cells are separated by commas and may be
// wrapped in double quotes (a quoted cell holds no comma).
package com.norsavia.utils.file;

import com.norsavia.common.ColumnInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Date;

public class CsvFileReader implements AutoCloseable {

    private final BufferedReader reader;
    private final int[] columnIndexes;

    /**
     * Opens the file and finds the named value columns in its header.
     */
    public CsvFileReader(String path, String[] columns) throws IOException {
        reader = Files.newBufferedReader(Path.of(path), StandardCharsets.UTF_8);
        try {
            String[] header = readHeader(reader, path);
            columnIndexes = new int[columns.length];
            for (int i = 0; i < columns.length; i++) {
                columnIndexes[i] = indexOf(header, columns[i]);
                if (columnIndexes[i] < 1) {
                    throw new IOException("Column " + columns[i] + " not found in " + path);
                }
            }
        }
        catch (IOException ex) {
            reader.close();
            throw ex;
        }
    }

    /**
     * Reads the next row: returns the chosen columns' values in the order they were asked for and
     * sets the row's time into rowTime. Returns null at the end of the file.
     */
    public double[] readData(Date rowTime) throws IOException {
        String line = reader.readLine();
        while (line != null && line.isBlank()) {
            line = reader.readLine();
        }
        if (line == null) {
            return null;
        }
        String[] cells = splitLine(line);
        rowTime.setTime(parseTime(cells[0]));
        double[] values = new double[columnIndexes.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = columnIndexes[i] < cells.length ? parseValue(cells[columnIndexes[i]]) : Double.NaN;
        }
        return values;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }

    /**
     * The value columns named by the header row; the first (time) column is not among them.
     */
    public static ColumnInfo[] GetColumnInfos(File csvFile) throws IOException {
        try (BufferedReader in = Files.newBufferedReader(csvFile.toPath(), StandardCharsets.UTF_8)) {
            String[] header = readHeader(in, csvFile.getPath());
            ColumnInfo[] columns = new ColumnInfo[header.length - 1];
            for (int i = 1; i < header.length; i++) {
                columns[i - 1] = new ColumnInfo(header[i]);
            }
            return columns;
        }
    }

    private static String[] readHeader(BufferedReader in, String path) throws IOException {
        String line = in.readLine();
        if (line == null) {
            throw new IOException("No header row in " + path);
        }
        return splitLine(line);
    }

    private static int indexOf(String[] header, String column) {
        for (int i = 0; i < header.length; i++) {
            if (header[i].equals(column.trim())) {
                return i;
            }
        }
        return -1;
    }

    private static String[] splitLine(String line) {
        String[] cells = line.split(",", -1);
        for (int i = 0; i < cells.length; i++) {
            String cell = cells[i].trim();
            if (cell.length() >= 2 && cell.startsWith("\"") && cell.endsWith("\"")) {
                cell = cell.substring(1, cell.length() - 1).trim();
            }
            cells[i] = cell;
        }
        return cells;
    }

    private static double parseValue(String cell) {
        try {
            return Double.parseDouble(cell);
        }
        catch (NumberFormatException ex) {
            return Double.NaN;
        }
    }

    private static long parseTime(String cell) throws IOException {
        try {
            return Long.parseLong(cell);
        }
        catch (NumberFormatException ex) {
            // not epoch milliseconds, try a date text
        }
        String text = cell.replace(' ', 'T');
        try {
            return OffsetDateTime.parse(text).toInstant().toEpochMilli();
        }
        catch (DateTimeParseException ex) {
            // no offset, read it as local time
        }
        try {
            return LocalDateTime.parse(text).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        }
        catch (DateTimeParseException ex) {
            throw new IOException("Invalid row time " + cell);
        }
    }
}
