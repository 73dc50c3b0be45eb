package com.norsavia.web.dashboard.data;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.norsavia.web.dashboard.DashboardTestBase;
import com.norsavia.web.dashboard.auth.models.Role;
import com.norsavia.web.dashboard.sqldb.DataSources;
import com.norsavia.web.dashboard.sqldb.SqlDbController;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * SQL sources from web/cfg/sqlsources.conf, both naming one in-memory H2 database that the test
 * fills; "sqls_clean" has the two string options on.
 */
class SqlSourcesTest extends DashboardTestBase {

    private static final String URL = "jdbc:h2:mem:sqls_plant;DB_CLOSE_DELAY=-1";
    private static final String NOTE = "line1\nline2 `quoted`";

    @BeforeAll
    static void fillDatabaseAndConfigure() throws Exception {
        try (Connection conn = DriverManager.getConnection(URL); Statement st = conn.createStatement()) {
            st.execute("CREATE SCHEMA Person");
            st.execute("CREATE TABLE Person.PersonPhone (PhoneNumber VARCHAR(20), PhoneNumberTypeID INT)");
            st.execute("INSERT INTO Person.PersonPhone VALUES ('555-0100', 1), ('555-0101', 2)");
            st.execute("CREATE TABLE sqls_readings (id INT, note VARCHAR(40), big BIGINT, small SMALLINT, tiny TINYINT,"
                    + " price DECIMAL(6,2), ratio DOUBLE, r REAL, ok BOOLEAN, d DATE, ts TIMESTAMP, tm TIME, bin VARBINARY(4))");
            try (PreparedStatement ins = conn.prepareStatement("INSERT INTO sqls_readings (id, note) VALUES (?, ?)")) {
                ins.setInt(1, 2);
                ins.setString(2, null);
                ins.execute();
            }
            try (PreparedStatement ins = conn.prepareStatement("INSERT INTO sqls_readings VALUES (1, ?, 5000000000, 7, 3,"
                    + " 12.50, 0.25, 1.5, TRUE, DATE '2024-05-01', TIMESTAMP '2024-05-01 12:30:00', TIME '12:30:00', X'01')")) {
                ins.setString(1, NOTE);
                ins.execute();
            }
        }
        Files.writeString(HOME.resolve("web/cfg/sqlsources.conf"), """
                datasources {
                  localsqlserver { jdbcUrl = "%1$s", maximumPoolSize = 2, minimumIdle = 0 }
                  sqls_clean {
                    jdbcUrl = "%1$s", maximumPoolSize = 2, minimumIdle = 0
                    replaceNewLinesInStringValue = true, removeBackQuoteInStringValue = true
                  }
                }
                """.formatted(URL));
    }

    @Test
    void listsSourcesAndQueriesOne() {
        assertThat(get("/api/sqldb/sources").getBody()).extracting(JsonNode::asText)
                .containsExactlyInAnyOrder("localsqlserver", "sqls_clean");

        ResponseEntity<JsonNode> resp = query("localsqlserver", "SELECT note, id FROM sqls_readings ORDER BY id", "Id", "NOTE");
        assertThat(resp.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(columns(resp.getBody())).containsExactly("Id=1|2", "NOTE=" + NOTE + "|null");
    }

    @Test
    void convertsColumnTypesAndAppliesStringOptions() {
        ResponseEntity<JsonNode> resp = query("sqls_clean", "SELECT * FROM sqls_readings ORDER BY id",
                "note", "big", "small", "tiny", "price", "ratio", "r", "ok", "d", "ts", "tm", "bin", "missing");
        assertThat(columns(resp.getBody())).containsExactly(
                "note=line1 line2 quoted|null",
                "big=5000000000|null",
                "small=7|null",
                "tiny=3|null",
                "price=12.5|null",
                "ratio=0.25|null",
                "r=1.5|null",
                "ok=1|null",
                "d=" + Date.valueOf("2024-05-01").getTime() + "|null",
                "ts=" + Timestamp.valueOf("2024-05-01 12:30:00").getTime() + "|null",
                "tm=" + Time.valueOf("12:30:00").getTime() + "|null",
                "bin=null|null", // a type the query does not convert
                "missing=NaN|NaN");

        ResponseEntity<JsonNode> unknownSource = query("sqls_nosuch", "SELECT 1", "x");
        assertThat(unknownSource.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(unknownSource.getBody().path("message").asText()).startsWith("Error: ").contains("sqls_nosuch");
        ResponseEntity<JsonNode> badSql = query("sqls_clean", "SELECT nosuch FROM sqls_readings", "nosuch");
        assertThat(badSql.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(badSql.getBody().path("message").asText()).startsWith("Error: ").containsIgnoringCase("nosuch");
    }

    @Test
    void queriesKeepNoChange() {
        query("localsqlserver", "SELECT * FROM FINAL TABLE (INSERT INTO Person.PersonPhone VALUES ('555-0102', 3))",
                "PhoneNumber");
        ResponseEntity<JsonNode> phones = query("localsqlserver", "SELECT PhoneNumber FROM Person.PersonPhone ORDER BY 1",
                "PhoneNumber");
        assertThat(phones.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(columns(phones.getBody())).containsExactly("PhoneNumber=555-0100|555-0101");
    }

    @Test
    void mainMethodsPrintSourceNamesAndRunTheSampleQuery() {
        assertThat(printed(() -> DataSources.main(new String[0]))).contains("localsqlserver", "sqls_clean");
        assertThat(printed(() -> SqlDbController.main(new String[0])))
                .containsSubsequence("PhoneNumber", "555-0100", "555-0101", "PhoneNumberTypeID", "1", "2");
    }

    private ResponseEntity<JsonNode> get(String url) {
        return rest.exchange(url, HttpMethod.GET, as("sqls_user", Role.USER, null), JsonNode.class);
    }

    private ResponseEntity<JsonNode> query(String source, String sql, String... columns) {
        return rest.exchange("/api/sqldb/sources/" + source + "/query", HttpMethod.POST,
                as("sqls_user", Role.USER, Map.of("query", sql, "columns", columns)), JsonNode.class);
    }

    /** Each column as "name=value|value...". */
    private static List<String> columns(JsonNode tags) {
        List<String> result = new ArrayList<>();
        for (JsonNode tag : tags) {
            List<String> values = new ArrayList<>();
            tag.path("values").forEach(v -> values.add(v.path("value").asText()));
            result.add(tag.path("tagName").asText() + "=" + String.join("|", values));
        }
        return result;
    }

    /** The lines a main method prints to standard output. */
    private static List<String> printed(Runnable main) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            main.run();
        } finally {
            System.setOut(out);
        }
        return List.of(buffer.toString(StandardCharsets.UTF_8).split("\\R"));
    }
}
