package com.norsavia.web.dashboard.websocket;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.norsavia.web.dashboard.auth.models.Role;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class FileEventWebSocketTest extends WebSocketTestSupport {

    private final Path data = HOME.resolve("web").resolve("data");

    private static boolean names(JsonNode notice, String file) {
        return notice.size() == 1 && notice.get(0).asText().equals(file);
    }

    /** Touches a subscribed probe file until its notice shows the subscription is in place. */
    private void awaitSubscribed(Client client, String probe) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            Files.writeString(data.resolve(probe), "x");
            Thread.sleep(300);
            if (client.received.stream().anyMatch(m -> m.contains(probe))) {
                return;
            }
        }
        throw new AssertionError("no notice for " + probe);
    }

    @Test
    void subscribedFilesAreNoticedWhenCreatedChangedOrDeleted() throws Exception {
        try (Client client = connect("fileevent")) {
            client.send("Bearer " + token("ws_fe", Role.READ_ONLY_USER));
            client.send(List.of("ws_fe_probe.txt", "WS_FE_Watched.txt", "ws_fe_second.txt"));
            awaitSubscribed(client, "ws_fe_probe.txt");

            // Changes that happen together are all noticed.
            Path watched = data.resolve("ws_fe_watched.txt");
            Files.createFile(data.resolve("ws_fe_other.txt"));
            Files.createFile(watched);
            Files.createFile(data.resolve("ws_fe_second.txt"));
            Set<String> pending = new HashSet<>(Set.of("ws_fe_watched.txt", "ws_fe_second.txt"));
            client.until(m -> {
                m.forEach(file -> pending.remove(file.asText()));
                return pending.isEmpty();
            });
            Files.writeString(watched, "changed");
            client.until(m -> names(m, "ws_fe_watched.txt"));
            Files.delete(watched);
            client.until(m -> names(m, "ws_fe_watched.txt"));
            assertThat(client.received).noneMatch(m -> m.contains("other"));
        } finally {
            for (String file : List.of("ws_fe_probe.txt", "ws_fe_other.txt", "ws_fe_second.txt")) {
                Files.deleteIfExists(data.resolve(file));
            }
        }
    }
}
