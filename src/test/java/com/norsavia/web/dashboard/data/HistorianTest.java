/*
 * Runs the historian endpoints against a live InfluxDB 1.x server that the class starts itself, so
 * the queries go through the real database rather than a mock. startInfluxDb writes a config with
 * its own folders and free loopback ports, polls /ping until the server answers, then creates the
 * databases and writes the points. The tests call the endpoints as a USER through the values and
 * get helpers. series turns each answer into short offset strings that can be compared.
 * stopInfluxDb clears the system property and ends the process.
 */
package com.norsavia.web.dashboard.data;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.norsavia.web.dashboard.DashboardTestBase;
import com.norsavia.web.dashboard.auth.models.Role;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * The historian endpoints against a real InfluxDB 1.x (Debian's influxd) that the test starts on
 * free loopback ports with its own folders under target/.
 */
class HistorianTest extends DashboardTestBase {

    /**
     * Because T0 falls on a minute, the 1m sample periods start at T0: the points at 0, 10 and 20
     * s share one period, and those at 60 and 70 s share the next.
     */
    private static final long T0 = 1_700_000_040_000L; // a whole minute
    private static final HttpClient http = HttpClient.newHttpClient();
    private static Process influxd;
    private static String influxUrl;

    @BeforeAll
    static void startInfluxDb() throws Exception {
        // Each run gets a fresh folder, so no data from an earlier run is left in the meta, data
        // or wal folders.
        Path dir = Files.createTempDirectory(Paths.get("target").toAbsolutePath(), "influxdb");
        int httpPort = freePort();
        int rpcPort = freePort();
        Path conf = dir.resolve("influxdb.conf");
        Files.writeString(conf, String.join("\n",
                "reporting-disabled = true",
                "bind-address = \"127.0.0.1:" + rpcPort + "\"",
                "[meta]", "dir = \"" + dir.resolve("meta") + "\"",
                "[data]", "dir = \"" + dir.resolve("data") + "\"", "wal-dir = \"" + dir.resolve("wal") + "\"",
                "[http]", "bind-address = \"127.0.0.1:" + httpPort + "\"", "log-enabled = false",
                "[monitor]", "store-enabled = false", ""));
        // The server's output goes to influxd.log, and the assertions in the wait loop point to
        // that file when startup fails.
        influxd = new ProcessBuilder("influxd", "-config", conf.toString()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("influxd.log").toFile()).start();
        influxUrl = "http://127.0.0.1:" + httpPort;
        long deadline = System.currentTimeMillis() + 20_000;
        // influx returns -1 while the port still refuses connections, so the loop keeps polling.
        // It fails if the process exits or 20 s pass, and checks every 100 ms.
        while (influx("GET", "/ping", null) != 204) {
            assertThat(influxd.isAlive()).as("influxd runs, see " + dir.resolve("influxd.log")).isTrue();
            assertThat(System.currentTimeMillis()).as("influxd answers /ping").isLessThan(deadline);
            Thread.sleep(100);
        }
        System.setProperty("griffin.influxdb.url", influxUrl);

        assertThat(influx("POST", "/query?q=CREATE+DATABASE+ht_plant", null)).isEqualTo(200);
        // ht_empty gets no points, and the bucket listing test expects only ht_plant, so a
        // database with no data must not be listed.
        assertThat(influx("POST", "/query?q=CREATE+DATABASE+ht_empty", null)).isEqualTo(200);
        // precision=ms makes the trailing timestamps milliseconds, matching T0. ht_temp holds
        // numbers at 0, 10, 20, 60 and 70 s; ht_state holds strings at 0 and 60 s.
        assertThat(influx("POST", "/write?db=ht_plant&precision=ms", String.join("\n",
                "ht_temp value=1 " + T0, "ht_temp value=2 " + (T0 + 10_000), "ht_temp value=3 " + (T0 + 20_000),
                "ht_temp value=10 " + (T0 + 60_000), "ht_temp value=20 " + (T0 + 70_000),
                "ht_state value=\"on\" " + T0, "ht_state value=\"off\" " + (T0 + 60_000)))).isEqualTo(204);
    }

    @AfterAll
    static void stopInfluxDb() throws InterruptedException {
        System.clearProperty("griffin.influxdb.url");
        if (influxd != null) {
            influxd.destroy();
            // The process gets 10 s to shut down after the normal destroy, and only then is it
            // killed.
            if (!influxd.waitFor(10, TimeUnit.SECONDS)) {
                influxd.destroyForcibly();
            }
        }
    }

    @Test
    void listsBucketsMeasurementsAndRawValues() {
        assertThat(get("/api/histdb/buckets").getBody()).extracting(JsonNode::asText).containsExactly("ht_plant");
        assertThat(get("/api/histdb/measurements/ht_plant").getBody()).extracting(JsonNode::asText)
                .containsExactly("ht_state", "ht_temp");

        // The end time T0+60 s is inclusive: the 60 s point is returned, and the 70 s point is
        // left out.
        ResponseEntity<JsonNode> raw = values("ht_plant", List.of("ht_temp", "ht_state"), T0 + 60_000, null, null);
        assertThat(raw.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(series(raw.getBody())).containsExactly(
                "ht_temp: 0s=1.0 10s=2.0 20s=3.0 60s=10.0",
                "ht_state: 0s=on 60s=off");
    }

    @Test
    void aggregatesPerSamplePeriod() {
        // With max, the first period gives max(1,2,3)=3 and the second gives max(10,20)=20.
        assertThat(series(values("ht_plant", List.of("ht_temp"), T0 + 70_000, "1m", "max").getBody()))
                .containsExactly("ht_temp: 0s=3.0 60s=20.0");
        // no function: the mean; a period without values gives null
        assertThat(series(values("ht_plant", List.of("ht_temp"), T0 + 150_000, "1m", "").getBody()))
                .containsExactly("ht_temp: 0s=2.0 60s=15.0 120s=null");
    }

    @Test
    void failuresAnswerBadRequestWithTheReason() {
        ResponseEntity<JsonNode> period = values("ht_plant", List.of("ht_temp"), T0 + 70_000, "1 minute", "max");
        assertThat(period.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(period.getBody().path("message").asText()).isEqualTo("Error: Invalid sample period 1 minute");

        ResponseEntity<JsonNode> function = values("ht_plant", List.of("ht_temp"), T0 + 70_000, "1m", "nosuch");
        assertThat(function.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(function.getBody().path("message").asText()).startsWith("Error: InfluxDB:").contains("nosuch");

        ResponseEntity<JsonNode> bucket = values("ht_missing", List.of("ht_temp"), T0 + 70_000, null, null);
        assertThat(bucket.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(bucket.getBody().path("message").asText()).contains("database not found");
    }

    private ResponseEntity<JsonNode> get(String url) {
        return rest.exchange(url, HttpMethod.GET, as("ht_user", Role.USER, null), JsonNode.class);
    }

    private ResponseEntity<JsonNode> values(String bucket, List<String> measurements, long end, String period,
            String function) {
        // The map is copied into a HashMap because Map.of rejects nulls, and the period and
        // function are sometimes null.
        Map<String, Object> query = new HashMap<>(Map.of("bucket", bucket, "measurements", measurements,
                "startTime", T0, "endTime", end));
        query.put("samplePeriod", period);
        query.put("sampleAggregateFunction", function);
        return rest.exchange("/api/histdb/values", HttpMethod.POST, as("ht_user", Role.USER, query), JsonNode.class);
    }

    /** Each tag as "name: offset=value ...", the offset in seconds from T0. */
    private static List<String> series(JsonNode tags) {
        List<String> result = new ArrayList<>();
        for (JsonNode tag : tags) {
            StringBuilder line = new StringBuilder(tag.path("tagName").asText()).append(":");
            for (JsonNode v : tag.path("values")) {
                // Numbers come out as text such as "1.0" and strings as "on". A JSON null value
                // reads as "null".
                line.append(' ').append((v.path("time").asLong() - T0) / 1000).append("s=").append(v.path("value").asText());
            }
            result.add(line.toString());
        }
        return result;
    }

    private static int influx(String method, String path, String body) throws InterruptedException {
        try {
            HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(influxUrl + path));
            req.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
            return http.send(req.build(), HttpResponse.BodyHandlers.discarding()).statusCode();
        } catch (IOException notYet) {
            // A connection failure is reported as -1 instead of being thrown, which lets the
            // startup loop treat it as not ready yet.
            return -1;
        }
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system pick a free port. The socket closes on return, so influxd can
        // then bind that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }
}
