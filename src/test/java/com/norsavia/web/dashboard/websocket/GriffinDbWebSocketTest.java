/*
 * Tests the griffindb endpoint. After a bearer token, the client sends a list of tag names to
 * follow. Tags written through the REST endpoint /api/links/write then arrive as JSON arrays of
 * values, and only followed tags are sent. A bad token closes the session with BAD_DATA, and a
 * subscription sent before any token closes it with POLICY_VIOLATION.
 */
package com.norsavia.web.dashboard.websocket;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.norsavia.web.dashboard.auth.models.Role;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.web.socket.CloseStatus;

class GriffinDbWebSocketTest extends WebSocketTestSupport {

    /**
     * Writes both tags as numbers (type 0) as user ws_db and requires 200 OK. Only SPEED is
     * followed, so OTHER serves as a value that must not be pushed.
     */
    private void write(double speed, double other) {
        var body = List.of(Map.of("name", "WS_DB.SPEED", "type", 0, "value", speed),
                Map.of("name", "WS_DB.OTHER", "type", 0, "value", other));
        assertThat(rest.postForEntity("/api/links/write", as("ws_db", Role.USER, body), Map.class).getStatusCode())
                .isEqualTo(HttpStatus.OK);
    }

    /**
     * Matches only a one-element array whose value equals the given number.
     */
    private static boolean speedIs(JsonNode message, double value) {
        return message.size() == 1 && message.get(0).get("value").asDouble() == value;
    }

    @Test
    void followedTagValuesArriveWhenWrittenAndChanged() throws Exception {
        try (Client client = connect("griffindb")) {
            client.send("Bearer " + token("ws_db", Role.USER));
            // Subscribes in lower case while writes use upper case. The pushed name keeps the
            // subscribed spelling, as the assert on the name checks.
            client.send(List.of("ws_db.speed"));
            write(12.5, 1);

            JsonNode first = client.until(m -> speedIs(m, 12.5)).get(0);
            assertThat(first.get("name").asText()).isEqualTo("ws_db.speed");
            assertThat(first.get("type").asInt()).isZero();
            assertThat(first.get("status").asInt()).isZero();
            assertThat(first.get("time").asLong()).isPositive();

            write(13.5, 2);
            client.until(m -> speedIs(m, 13.5));
            // Exactly two messages, one per write. No message for OTHER and no repeats.
            assertThat(client.received).hasSize(2).noneMatch(m -> m.contains("OTHER"));
        }
    }

    @Test
    void invalidTokenOrSubscriptionBeforeBearerClosesSession() throws Exception {
        try (Client client = connect("griffindb")) {
            client.send("Bearer not-a-token");
            assertThat(client.closeStatus().getCode()).isEqualTo(CloseStatus.BAD_DATA.getCode());
        }
        // A fresh session, because the first one was closed by the server.
        try (Client client = connect("griffindb")) {
            client.send(List.of("WS_DB.SPEED"));
            assertThat(client.closeStatus().getCode()).isEqualTo(CloseStatus.POLICY_VIOLATION.getCode());
        }
    }
}
