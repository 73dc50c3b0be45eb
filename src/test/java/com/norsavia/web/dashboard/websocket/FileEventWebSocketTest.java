/*
 * Tests the fileevent WebSocket. A client sends a bearer token, then a list of file names under
 * HOME/web/data, and receives notices as JSON arrays of changed names. Each test first rewrites a
 * probe file until its notice arrives, which proves the subscription is active, then changes files
 * and waits with client.until for the matching notices. Files the tests create are removed in
 * finally.
 */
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
        // True only for a notice naming exactly one file, so a batched notice does not satisfy a
        // wait for a single change.
        return notice.size() == 1 && notice.get(0).asText().equals(file);
    }

    /** Touches a subscribed probe file until its notice shows the subscription is in place. */
    private void awaitSubscribed(Client client, String probe) throws Exception {
        // Rewrites the probe every 300 ms for up to 10 seconds and scans every raw message
        // received for its name.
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
            // WS_FE_Watched.txt is subscribed in mixed case but created in lower case, and the
            // notice is expected under the lower-case name.
            client.send(List.of("ws_fe_probe.txt", "WS_FE_Watched.txt", "ws_fe_second.txt"));
            awaitSubscribed(client, "ws_fe_probe.txt");

            // Changes that happen together are all noticed.
            Path watched = data.resolve("ws_fe_watched.txt");
            Files.createFile(data.resolve("ws_fe_other.txt"));
            Files.createFile(watched);
            Files.createFile(data.resolve("ws_fe_second.txt"));
            // The two creations may arrive in one notice or in several; removing each named file
            // until the set is empty accepts either.
            Set<String> pending = new HashSet<>(Set.of("ws_fe_watched.txt", "ws_fe_second.txt"));
            client.until(m -> {
                m.forEach(file -> pending.remove(file.asText()));
                return pending.isEmpty();
            });
            Files.writeString(watched, "changed");
            client.until(m -> names(m, "ws_fe_watched.txt"));
            Files.delete(watched);
            client.until(m -> names(m, "ws_fe_watched.txt"));
            // ws_fe_other.txt was never subscribed, so no message may mention it.
            assertThat(client.received).noneMatch(m -> m.contains("other"));
        } finally {
            for (String file : List.of("ws_fe_probe.txt", "ws_fe_other.txt", "ws_fe_second.txt")) {
                Files.deleteIfExists(data.resolve(file));
            }
        }
    }

    @Test
    void aDeletedFolderLeavesTheFolderNamedLikeItWatched() throws Exception {
        // The two folder names share a prefix; removing ws_fe_dir must not stop the watch on files
        // in ws_fe_dir2.
        Path gone = data.resolve("ws_fe_dir"), sibling = data.resolve("ws_fe_dir2");
        try (Client client = connect("fileevent")) {
            client.send("Bearer " + token("ws_fe", Role.READ_ONLY_USER));
            client.send(List.of("ws_fe_dir_probe.txt", "ws_fe_dir2/a.txt", "ws_fe_dir2/b.txt"));
            Files.createDirectories(gone);
            Files.createDirectories(sibling);
            awaitSubscribed(client, "ws_fe_dir2/a.txt");
            // the probe's notice comes after the watcher has handled the deletion before it
            Files.delete(gone);
            Files.writeString(data.resolve("ws_fe_dir_probe.txt"), "x");
            client.until(m -> names(m, "ws_fe_dir_probe.txt"));
            Files.writeString(sibling.resolve("b.txt"), "x");
            client.until(m -> names(m, "ws_fe_dir2/b.txt"));
        } finally {
            // Files come before their folders, because a folder cannot be deleted while it still
            // holds files.
            for (Path path : List.of(sibling.resolve("a.txt"), sibling.resolve("b.txt"), sibling, gone, data.resolve("ws_fe_dir_probe.txt"))) {
                Files.deleteIfExists(path);
            }
        }
    }

    @Test
    void aFileWrittenTwiceInQuickSuccessionIsNoticed() throws Exception {
        List<String> files = List.of("ws_fe_twice_probe.txt", "ws_fe_twice1.txt", "ws_fe_twice2.txt", "ws_fe_twice3.txt", "ws_fe_twice4.txt");
        try (Client client = connect("fileevent")) {
            for (String file : files) {
                Files.writeString(data.resolve(file), "a");
            }
            // The pause lets the first writes settle before the subscription begins.
            Thread.sleep(1000);
            client.send("Bearer " + token("ws_fe", Role.READ_ONLY_USER));
            client.send(files);
            awaitSubscribed(client, files.get(0));
            // the second write comes while the report of the first is still waiting
            for (String file : files.subList(1, files.size())) {
                Files.writeString(data.resolve(file), "b");
                // The 150 ms gap puts the second write in while the first is still pending, and
                // one notice naming the file must still arrive.
                Thread.sleep(150);
                Files.writeString(data.resolve(file), "c");
                client.until(m -> names(m, file));
            }
        } finally {
            for (String file : files) {
                Files.deleteIfExists(data.resolve(file));
            }
        }
    }
}
