// Stand-in for the platform's library: reads the historian, an InfluxDB 1.x server, through its
// HTTP API (GET /query, times in epoch milliseconds). A bucket is a database, a tag is a
// measurement and its value is the measurement's field "value". The server's address is taken
// from the system property "griffin.influxdb.url", else the environment variable INFLUXDB_URL,
// else http://127.0.0.1:8086.
package com.norsavia.histdb.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class InfluxDbQueryClient {

    private static final String URL_PROPERTY = "griffin.influxdb.url";
    private static final String URL_ENV = "INFLUXDB_URL";
    private static final String DEFAULT_URL = "http://127.0.0.1:8086";
    private static final Pattern FUNCTION_PATTERN = Pattern.compile("[A-Za-z_]+");
    private static final Pattern PERIOD_PATTERN = Pattern.compile("[0-9]+[a-z]+");

    private static final HttpClient httpClient = HttpClient.newHttpClient();
    private static final ObjectMapper jsonMapper = new ObjectMapper();

    private final String bucket;

    public InfluxDbQueryClient(String bucket) {
        this.bucket = bucket;
    }

    /**
     * The databases of the server, without InfluxDB's own "_internal".
     */
    public static String[] getBucketNames() throws IOException, InterruptedException {
        List<String> names = new ArrayList<>();
        for (JsonNode row : query(null, "SHOW DATABASES").path("values")) {
            String name = row.path(0).asText();
            if (!name.equals("_internal")) {
                names.add(name);
            }
        }
        return names.toArray(new String[0]);
    }

    public String[] getMeasurements() throws IOException, InterruptedException {
        List<String> names = new ArrayList<>();
        for (JsonNode row : query(bucket, "SHOW MEASUREMENTS").path("values")) {
            names.add(row.path(0).asText());
        }
        return names.toArray(new String[0]);
    }

    /**
     * The values of each measurement from start to end (epoch milliseconds, both included). With a
     * sample period (an InfluxQL duration such as 30s or 5m) the values are grouped by that period
     * and reduced with the aggregate function (mean when none is given); without one the raw values
     * are read.
     */
    public HistoricalTagValues[] readHistTags(String[] measurements, long start, long end, String samplePeriod,
            String aggregateFunction) throws IOException, InterruptedException {
        boolean sampled = samplePeriod != null && !samplePeriod.isBlank();
        String function = aggregateFunction == null || aggregateFunction.isBlank() ? "mean" : aggregateFunction.trim();
        if (sampled && !PERIOD_PATTERN.matcher(samplePeriod.trim()).matches()) {
            throw new IllegalArgumentException("Invalid sample period " + samplePeriod);
        }
        if (sampled && !FUNCTION_PATTERN.matcher(function).matches()) {
            throw new IllegalArgumentException("Invalid aggregate function " + aggregateFunction);
        }

        HistoricalTagValues[] result = new HistoricalTagValues[measurements.length];
        for (int i = 0; i < measurements.length; i++) {
            String where = " FROM " + quote(measurements[i]) + " WHERE time >= " + start + "ms AND time <= " + end + "ms";
            String q = sampled
                    ? "SELECT " + function + "(\"value\")" + where + " GROUP BY time(" + samplePeriod.trim() + ")"
                    : "SELECT \"value\"" + where;
            List<HistoricalValue> values = new ArrayList<>();
            for (JsonNode row : query(bucket, q).path("values")) {
                values.add(new HistoricalValue(row.path(0).asLong(), toValue(row.path(1))));
            }
            result[i] = new HistoricalTagValues();
            result[i].tagName = measurements[i];
            result[i].values = values.toArray(new HistoricalValue[0]);
        }
        return result;
    }

    /**
     * Runs one statement and returns its first series (a missing node when there is none).
     */
    private static JsonNode query(String database, String statement) throws IOException, InterruptedException {
        StringBuilder url = new StringBuilder(serverUrl()).append("/query?epoch=ms&q=")
                .append(URLEncoder.encode(statement, StandardCharsets.UTF_8));
        if (database != null) {
            url.append("&db=").append(URLEncoder.encode(database, StandardCharsets.UTF_8));
        }
        HttpResponse<String> response = httpClient.send(HttpRequest.newBuilder(URI.create(url.toString())).GET().build(),
                HttpResponse.BodyHandlers.ofString());
        JsonNode body = response.body().isBlank() ? jsonMapper.createObjectNode() : jsonMapper.readTree(response.body());
        JsonNode result = body.path("results").path(0);
        JsonNode error = body.hasNonNull("error") ? body.get("error") : result.get("error");
        if (error != null && !error.isNull()) {
            throw new IOException("InfluxDB: " + error.asText());
        }
        if (response.statusCode() != 200) {
            throw new IOException("InfluxDB answered " + response.statusCode());
        }
        return result.path("series").path(0);
    }

    private static String serverUrl() {
        String url = System.getProperty(URL_PROPERTY);
        if (url == null || url.isBlank()) {
            url = System.getenv(URL_ENV);
        }
        if (url == null || url.isBlank()) {
            url = DEFAULT_URL;
        }
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private static String quote(String identifier) {
        return "\"" + identifier.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Object toValue(JsonNode node) {
        if (node.isNumber()) {
            return node.doubleValue();
        } else if (node.isBoolean()) {
            return node.booleanValue();
        } else if (node.isTextual()) {
            return node.textValue();
        }
        return null;
    }
}
