/*
 * Drives the /api/filedata endpoints and the STOMP topic that reports changes in web/data, writing
 * fixture files into the test home through the shared write helper. Two tests check listing, CSV
 * columns and series, text content and role-gated deletion. The third subscribes first, then
 * creates, rewrites and deletes files and waits for events of kinds 1, 2 and 3 through next, which
 * skips unrelated events until a deadline.
 */
package com.norsavia.web.dashboard.files;

import static org.assertj.core.api.Assertions.assertThat;

import com.norsavia.web.dashboard.auth.models.Role;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.messaging.simp.stomp.StompSession;

class FileDataTest extends FilesTestBase {

    /**
     * Prefixes the url with /api/filedata/ and sends the body with the given user's credentials;
     * failures come back as responses, so their status codes can be asserted.
     */
    private <T> ResponseEntity<T> call(HttpMethod method, String username, Role role, Object body, Class<T> type, String url) {
        return rest.exchange("/api/filedata/" + url, method, as(username, role, body), type);
    }

    @Test
    void listsColumnsValuesAndContent() throws Exception {
        write("web/data/fd_flow.csv", "Time,Flow,Level\n1000,1.5,7\n2000,bad,8\n");
        write("web/data/fd_notes/shift.txt", "all quiet");
        write("web/data/fd_notes/night shift.txt", "calm");

        // The csv listing must also hold sample.csv, which this test does not write, and must
        // leave out the .txt file; the txt listing names that file by its path relative to
        // web/data.
        assertThat(call(HttpMethod.GET, "fd_user", Role.USER, null, String[].class, "listall?type=csv").getBody())
                .contains("fd_flow.csv", "sample.csv").doesNotContain("fd_notes/shift.txt");
        assertThat(call(HttpMethod.GET, "fd_user", Role.USER, null, String[].class, "listall?type=txt").getBody())
                .contains("fd_notes/shift.txt");
        // The first header column, Time, is not offered as a column: only Flow and Level come
        // back.
        assertThat(call(HttpMethod.GET, "fd_user", Role.USER, null, String[].class, "csvcolumns/fd_flow.csv").getBody())
                .containsExactly("Flow", "Level");

        // Series come back in the requested order (Level before Flow), not the file's order, with
        // one time/value pair per row: integer times and double values, so Level's 7 reads back as
        // 7.0.
        Map<?, ?>[] series = call(HttpMethod.POST, "fd_user", Role.USER, Map.of("columns", List.of("Level", "Flow")),
                Map[].class, "csvcontent/fd_flow.csv").getBody();
        assertThat(series[0].get("tagName")).isEqualTo("Level");
        assertThat(series[1].get("tagName")).isEqualTo("Flow");
        assertThat(series[0].get("values")).isEqualTo(List.of(Map.of("time", 1000, "value", 7.0), Map.of("time", 2000, "value", 8.0)));
        // The unparsable "bad" in row two comes back as the string "NaN", and the row itself is
        // kept.
        assertThat(series[1].get("values")).isEqualTo(List.of(Map.of("time", 1000, "value", 1.5), Map.of("time", 2000, "value", "NaN")));
        // A column the header lacks is refused with 400.
        assertThat(call(HttpMethod.POST, "fd_user", Role.USER, Map.of("columns", List.of("Speed")), String.class,
                "csvcontent/fd_flow.csv").getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);

        assertThat(call(HttpMethod.GET, "fd_user", Role.USER, null, String.class, "content/fd_notes/shift.txt").getBody())
                .isEqualTo("all quiet");
        // The client encodes the space in "night shift.txt", and the file is still found.
        assertThat(call(HttpMethod.GET, "fd_user", Role.USER, null, String.class, "content/fd_notes/night shift.txt").getBody())
                .isEqualTo("calm");
    }

    @Test
    void onlyDevelopersDelete() throws Exception {
        Path file = write("web/data/fd_old.csv", "Time,X\n");
        // A USER is refused with 400, not 403, and the file stays; only the DEVELOPER call removes
        // it.
        assertThat(call(HttpMethod.DELETE, "fd_user", Role.USER, null, String.class, "delete/fd_old.csv").getStatusCode())
                .isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(file).exists();
        assertThat(call(HttpMethod.DELETE, "fd_dev", Role.DEVELOPER, null, String.class, "delete/fd_old.csv").getStatusCode())
                .isEqualTo(HttpStatus.OK);
        assertThat(file).doesNotExist();
    }

    @Test
    void changesInWebDataArePushedOverStomp() throws Exception {
        StompSession session = stomp();
        BlockingQueue<Map<?, ?>> events = subscribe(session, "/topic/filedata/updates", Map.class);
        try {
            // the subscription is taken asynchronously: new files are made until one is reported
            long deadline = System.currentTimeMillis() + 10_000;
            Map<?, ?> created = null;
            // Each round writes a new name (fd_push0.csv, fd_push1.csv, ...) and waits 500 ms for
            // a kind 1 event; any fd_push report ends the loop, even one for an earlier round's
            // file.
            for (int i = 0; created == null && System.currentTimeMillis() < deadline; i++) {
                write("web/data/fd_push" + i + ".csv", "Time,X\n");
                created = next(events, 1, "fd_push", System.currentTimeMillis() + 500);
            }
            assertThat(created).isNotNull();
            // The file deleted is the one the event named, so the kind 3 wait matches it exactly;
            // that wait may run 5 s past the overall deadline.
            Files.delete(HOME.resolve("web/data/" + created.get("fileName")));
            assertThat(next(events, 3, (String) created.get("fileName"), deadline + 5_000)).isNotNull();

            // a second write while the report of the first is still waiting is pushed too
            Path twice = write("web/data/fd_twice.csv", "Time,X\n");
            // Clears a kind 2 report for fd_twice.csv if one arrives within 3 s, so it cannot
            // satisfy a round below; its result is not asserted.
            next(events, 2, "fd_twice.csv", System.currentTimeMillis() + 3_000);
            // Each of three rounds makes two writes 300 ms apart and must yield a kind 2 event
            // within 5 s.
            for (int i = 0; i < 3; i++) {
                Files.writeString(twice, "Time,Y\n");
                Thread.sleep(300);
                Files.writeString(twice, "Time,Z\n");
                assertThat(next(events, 2, "fd_twice.csv", System.currentTimeMillis() + 5_000)).isNotNull();
            }
        } finally {
            session.disconnect();
        }
    }

    /** The next event of the given kind whose file name starts with the prefix, or null at the deadline. */
    private static Map<?, ?> next(BlockingQueue<Map<?, ?>> events, int kind, String prefix, long deadline) throws InterruptedException {
        // Polls only for the time left, so a stream of non-matching events cannot stretch the wait
        // past the deadline; a deadline already passed returns null without polling.
        for (long left; (left = deadline - System.currentTimeMillis()) > 0; ) {
            Map<?, ?> event = events.poll(left, TimeUnit.MILLISECONDS);
            // The kind must arrive as an Integer to be equal, and String.valueOf turns a missing
            // fileName into "null", which starts with none of the prefixes used here.
            if (event != null && Integer.valueOf(kind).equals(event.get("event")) && String.valueOf(event.get("fileName")).startsWith(prefix)) {
                return event;
            }
        }
        return null;
    }
}
