/*
 * Serves a REST API that lists the configured SQL sources and runs a caller's query against one of
 * them. queryDataSource gets a pooled connection from DataSources, runs the query in a read-only
 * transaction, matches the requested column names against the result set, and returns one array of
 * timestamped values per requested column. getColumnValue turns each JDBC column type into a
 * number, string or epoch milliseconds, and the two string helpers apply the per-source clean-up
 * flags. Any exception thrown by a handler becomes a 400 response carrying its message.
 */
package com.norsavia.web.dashboard.sqldb;

import com.norsavia.histdb.client.HistoricalTagValues;
import com.norsavia.histdb.client.HistoricalValue;
import com.norsavia.web.dashboard.common.MessageResponse;

import jakarta.validation.Valid;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@CrossOrigin(origins = "http://localhost:8081")
@RestController
@RequestMapping("/api/sqldb")
public class SqlDbController {
    Logger logger = LoggerFactory.getLogger(SqlDbController.class);

    /**
     * Matches CR, LF, NEL and the Unicode line and paragraph separators one character at a time,
     * so "a\r\nb" becomes "a  b" with two spaces.
     */
    private final static Pattern NEW_LINE_CHARS = Pattern.compile("[\n\r\u0085\u2028\u2029]");

    /**
     * The config file is checked on each call, so newly added sources appear without a restart.
     */
    @GetMapping("/sources")
    public String[] getSources() throws Exception {
        return DataSources.getDataSourceNames();
    }

    /**
     * Query a SQL source to return a list of historical values.
     * @param source The name of the SQL Datasource to query, e.g "localsqlserver"
     * @param sqlQuery An object that contains an array of Column names and an SQL query to run against the Db.
     * @return One set of values per requested column.
     * @throws Exception If the data source cannot be reached or the query fails.
     */

    @PostMapping("/sources/{source}/query")
    public HistoricalTagValues[] queryDataSource(@PathVariable String source, @Valid @RequestBody SqlQuery sqlQuery) throws Exception {
        // The pool may be built here on first use, and closing the connection at the end of the
        // block hands it back to the pool.
        try (Connection conn = DataSources.getDataSource(source).getConnection()) {
            // Both flags are read from the config on every request, so edits take effect on the
            // next query.
            boolean replaceNewLines = DataSources.replaceNewLinesInStringValue(source);
            boolean removeBackQuotes = DataSources.removeBackQuoteInStringValue(source);
            // The query runs in a read-only transaction that is never committed: a driver that
            // enforces the flag refuses changes, and the rollback undoes them where it is a hint.
            conn.setReadOnly(true);
            conn.setAutoCommit(false);
            // The query text runs as given, with no parameters bound.
            try (ResultSet rs = conn.prepareStatement(sqlQuery.getQuery()).executeQuery()) {
                // With no columns requested the query still runs, and the rollback in the finally
                // block still happens, but no rows are read.
                if (sqlQuery.columns.length == 0) {
                    return new HistoricalTagValues[0];
                }
                ResultSetMetaData rsmd = rs.getMetaData();
                int[] colIndices = new int[sqlQuery.columns.length];
                int[] colTypes = new int[sqlQuery.columns.length];
                // For each requested name, finds the first result column whose name matches it
                // ignoring case. For example, requesting ["PhoneNumber", "Missing"] against
                // columns (BusinessEntityID, PhoneNumber) gives colIndices [1, -1].
                for (int i = 0; i < colIndices.length; i++) {
                    colIndices[i] = -1;
                    for (int j = 0; j < rsmd.getColumnCount(); j++) {
                        if(rsmd.getColumnName(j+1).toLowerCase().equals(sqlQuery.columns[i].toLowerCase())) {
                            // Stored zero-based; getColumnValue adds one for the JDBC call.
                            colIndices[i] = j;
                            colTypes[i] = rsmd.getColumnType(j+1);
                            break;
                        }
                    }
                }

                // Read through the resultset and store the column values.
                ArrayList<HistoricalValue>[] colValues = new ArrayList[colIndices.length];
                // Every requested column gets one value per row, so all returned arrays have the
                // same length and index k in each refers to the same row.
                for (int i = 0; i < colValues.length; i++) {
                    colValues[i] = new ArrayList<>();
                }
                // One timestamp, taken before the rows are read, is shared by every value of this
                // query.
                long timestamp = System.currentTimeMillis();

                while (rs.next()) {
                    for (int i = 0; i < colValues.length; i++) {
                        // A requested column that is absent from the result still gets a NaN for
                        // each row, which keeps it aligned with the other arrays.
                        if (colIndices[i] < 0) {
                            colValues[i].add(new HistoricalValue(timestamp, Double.valueOf(Double.NaN)));
                        } else {
                            try {
                                colValues[i].add(new HistoricalValue(timestamp, getColumnValue(rs, colIndices[i], colTypes[i], replaceNewLines, removeBackQuotes)));
                            } catch (Exception ex) {
                                // Unsupported column types and conversion errors become a null
                                // value for that row instead of failing the whole query.
                                colValues[i].add(new HistoricalValue(timestamp, null));
                            }
                        }

                    }
                }

                // Now summarize the values to send back to the caller.
                HistoricalTagValues[] retval = new HistoricalTagValues[sqlQuery.columns.length];
                // Results follow the order of the request, and tagName keeps the caller's spelling
                // rather than the database's.
                for (int i = 0; i < retval.length; i++) {
                    retval[i] = new HistoricalTagValues();
                    retval[i].tagName = sqlQuery.columns[i];
                    retval[i].values = colValues[i].toArray(new HistoricalValue[0]);
                }
                return retval;
            } finally {
                // Runs after every read, including the early return for no columns, so nothing the
                // query did is kept.
                conn.rollback();
            }
        }
    }


    /**
     * SQL NULL in a non-string column leaves its case through break and returns null; strings come
     * back as the driver gives them, null included. Types not listed throw.
     */
    Object getColumnValue(ResultSet resultSet, int col, int colType, boolean replaceNewLines, boolean removeBackQuotes) throws SQLException {
        switch (colType) {
            case Types.VARCHAR:
            case Types.CHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.NCHAR:
            case Types.LONGVARCHAR: {
                String strVal = resultSet.getString(col + 1);
                if(replaceNewLines) {
                    strVal = replaceNewLineCharacters(strVal);
                }
                if(removeBackQuotes) {
                    strVal = removeBackQuotes(strVal);
                }
                return strVal;
            }
            case Types.BIT:
            case Types.BOOLEAN: {
                Boolean boolVal = resultSet.getBoolean(col + 1);
                if (!resultSet.wasNull()) {
                    // Booleans become 1 or 0, so the caller gets a number like the other numeric
                    // columns.
                    return boolVal ? 1 : 0; // return as an integer
                }
                break;
            }
            case Types.TINYINT: {
                Byte byteVal = resultSet.getByte(col + 1);
                if (!resultSet.wasNull()) {
                    return byteVal.intValue();
                }
                break;
            }
            case Types.SMALLINT: {
                Short shtVal = resultSet.getShort(col + 1);
                if (!resultSet.wasNull()) {
                    return shtVal.intValue();
                }
                break;
            }
            case Types.INTEGER: {
                Integer intVal = resultSet.getInt(col + 1);
                if (!resultSet.wasNull()) {
                    return intVal.intValue();
                }
                break;
            }
            case Types.BIGINT: {
                Long longVal = resultSet.getLong(col + 1);
                if (!resultSet.wasNull()) {
                    return longVal.longValue();
                }
                break;
            }
            case Types.NUMERIC:
            case Types.DECIMAL: {
                BigDecimal decVal = resultSet.getBigDecimal(col + 1);
                if (!resultSet.wasNull()) {
                    // Converting to double can lose precision: 12345678901234567.89 becomes
                    // 1.2345678901234568E16.
                    return decVal.doubleValue();
                }
                break;
            }
            case Types.REAL: {
                Float fltVal = resultSet.getFloat(col + 1);
                if (!resultSet.wasNull()) {
                    // Widening a float exposes its binary form, so 0.1f reads back as
                    // 0.10000000149011612.
                    return fltVal.doubleValue();
                }
                break;
            }
            case Types.FLOAT:
            case Types.DOUBLE: {
                Double dblVal = resultSet.getDouble(col + 1);
                if (!resultSet.wasNull()) {
                    return dblVal.doubleValue();
                }
                break;
            }
            // Dates, times and timestamps are returned as epoch milliseconds.
            case Types.DATE: {
                Date dateVal = resultSet.getDate(col + 1);
                return dateVal.getTime();
            }
            case Types.TIME: {
                Time timeVal = resultSet.getTime(col + 1);
                if (!resultSet.wasNull()) {
                    return timeVal.getTime();
                }
                break;
            }
            case Types.TIMESTAMP: {
                Timestamp tsVal = resultSet.getTimestamp(col + 1);
                if (!resultSet.wasNull()) {
                    return tsVal.getTime();
                }
                break;
            }
            default:
                // queryDataSource catches this exception and records null for that value.
                throw new UnsupportedOperationException("SQL Data type unsupported");
        }
        return null;
    }

    private static String replaceNewLineCharacters(String value) {
        if(value == null) {
            return null;
        }
        // Every match is replaced by one space; no characters are removed.
        return NEW_LINE_CHARS.matcher(value).replaceAll(" ");
    }

    private static String removeBackQuotes(String value) {
        if(value == null) {
            return null;
        }
        // Removes every backtick, so "`name`" becomes "name".
        return value.replace("`","");
    }

    /**
     * Logs the exception and returns 400 with a body of "Error: " plus its message, whatever the
     * exception type.
     */
    @ExceptionHandler({ Exception.class })
    public ResponseEntity<Object> handleAllExceptions(Exception ex) {
        logger.error(ex.getMessage(), ex);
        return ResponseEntity.badRequest().body(new MessageResponse("Error: " + ex.getMessage()));
    }

    /**
     * Runs a sample query for two columns against a named source and prints each column name
     * followed by its values.
     */
    public static void main(String[] args) {
        try {
            SqlDbController controller = new SqlDbController();
            SqlQuery query = new SqlQuery();
            query.columns = new String[]{"PhoneNumber", "PhoneNumberTypeID"};
            query.query = "SELECT TOP 10 *  FROM Person.PersonPhone";
            HistoricalTagValues[] vals = controller.queryDataSource("localsqlserver", query);
            for (int i = 0; i < vals.length; i++) {

                System.out.println(vals[i].tagName);
                for (int j = 0; j < vals[i].values.length; j++) {
                    System.out.println(vals[i].values[j].value);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
        }
    }
}
