/*
 * Tests the griffinapp WebSocket endpoint. A client sends a bearer token, then subscribes to
 * variables of one update thread of an application, and receives their values as updates.
 * Rewriting the application's file under HOME/apps drives new values. Sending a subscription
 * before the token ends the session with a policy-violation close.
 */
package com.norsavia.web.dashboard.websocket;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.norsavia.web.dashboard.auth.models.Role;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.web.socket.CloseStatus;

class GriffinAppWebSocketTest extends WebSocketTestSupport {

    /**
     * Asks for Speed and Operator of thread Main. The file also holds Level, which is not asked
     * for and so must never show up in any message.
     */
    private static final Map<String, Object> SUBSCRIPTION = Map.of("applicationName", "WsPump",
            "updateThreadName", "Main", "variables", List.of("Speed", "Operator"));

    /**
     * Index 0 is Speed, because values come in subscription order, as the asserts below check.
     */
    private static boolean speedIs(JsonNode update, double value) {
        return update.get("variableValues").get(0).get("value").asDouble() == value;
    }

    @Test
    void subscribedVariablesArriveAndFollowTheApplication() throws Exception {
        Path app = HOME.resolve("apps").resolve("WsPump.gapp");
        Files.writeString(app, "Main.Speed=12.5\nOperator=Ann\nLevel=3\n");
        try (Client client = connect("griffinapp")) {
            client.send("Bearer " + token("ws_app", Role.READ_ONLY_USER));
            client.send(List.of(SUBSCRIPTION));

            // until skips any earlier updates until Speed reads 12.5.
            JsonNode update = client.until(m -> speedIs(m, 12.5));
            assertThat(update.get("appName").asText()).isEqualTo("WsPump");
            assertThat(update.get("updateThreadName").asText()).isEqualTo("Main");
            JsonNode values = update.get("variableValues");
            assertThat(values).hasSize(2);
            assertThat(values.get(0).get("name").asText()).isEqualTo("Speed");
            // The expected codes, 0 for the number and 2 for the string, are Data's type codes,
            // not ILiveData's.
            assertThat(values.get(0).get("type").asInt()).isZero();
            assertThat(values.get(1).get("name").asText()).isEqualTo("Operator");
            assertThat(values.get(1).get("type").asInt()).isEqualTo(2);
            assertThat(values.get(1).get("value").asText()).isEqualTo("Ann");

            Files.writeString(app, "Main.Speed=20\nOperator=Ann\nLevel=3\n");
            client.until(m -> speedIs(m, 20));
            // Checks every message of the session, before and after the change.
            assertThat(client.received).noneMatch(m -> m.contains("Level"));
        } finally {
            // Deletes the file even when an assertion fails, so later tests do not see the
            // application.
            Files.delete(app);
        }
    }

    @Test
    void subscriptionBeforeBearerClosesSession() throws Exception {
        try (Client client = connect("griffinapp")) {
            client.send(List.of(SUBSCRIPTION));
            assertThat(client.closeStatus().getCode()).isEqualTo(CloseStatus.POLICY_VIOLATION.getCode());
        }
    }
}
