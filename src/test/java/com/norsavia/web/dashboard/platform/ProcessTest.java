/*
 * Exercises the process manager REST API and its STOMP update topics end to end. Files dropped
 * into the apps and links folders under HOME are polled for until listed, and a file permission
 * then hides one app from a Power User outside the owning group. Next a Power User changes
 * settings and starts, refreshes and stops an app while subscribed queues confirm each broadcast,
 * and finally a developer deletes it. Helpers wrap the PUT, DELETE and GET calls under a chosen
 * user and role, and the polling helpers give each asynchronous step a deadline. The steps of the
 * single test depend on their order, since each builds on the state the previous one left.
 */
package com.norsavia.web.dashboard.platform;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.fail;

import com.norsavia.web.dashboard.DashboardTestBase;
import com.norsavia.web.dashboard.auth.models.GroupInfo;
import com.norsavia.web.dashboard.auth.models.Role;
import com.norsavia.web.dashboard.auth.repository.GroupRepository;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.messaging.simp.stomp.StompSession;

class ProcessTest extends DashboardTestBase {

    @Autowired
    private GroupRepository groupRepository;

    @Test
    void processesAreListedChangedStartedStoppedAndDeletedWithUpdatesOnStomp() throws Exception {
        // Both apps get the same content; only PF_Secret later receives a permission entry.
        Path app = Files.writeString(HOME.resolve("apps/PF_Pump.gapp"), "Level=1\n");
        Path secret = Files.writeString(HOME.resolve("apps/PF_Secret.gapp"), "Level=1\n");
        Files.writeString(HOME.resolve("links/PF_Feed.link"), "{}");
        // the process manager looks at its folders every 5 seconds
        assertThat(awaitListed("apps", "PF_Pump")).containsEntry("status", "Stopped").containsEntry("priority", "Normal")
                .containsEntry("autoStart", false).containsEntry("restartCountName", "0").containsEntry("pidLabel", "")
                .containsEntry("fileName", "PF_Pump.gapp").containsEntry("fullPath", app.toAbsolutePath().toString());
        awaitListed("links", "PF_Feed");
        // Plant1 and Tuning are expected to exist in the test home already; listing by type must
        // keep an app out of the links list.
        assertThat(names("links")).contains("Plant1", "PF_Feed").doesNotContain("PF_Pump");
        assertThat(names("gts")).contains("Tuning");

        // an app whose read rights are given to another group only is not listed to a Power User outside it
        awaitListed("apps", "PF_Secret");
        // The group is saved through the repository so its generated id can go into the permission
        // body.
        GroupInfo ops = groupRepository.save(new GroupInfo("pf_ops"));
        // Giving only pf_ops a non-interactive read right on the file's absolute path hides the
        // file from pf_power, who is not in pf_ops, in the next listing.
        assertThat(rest.exchange("/api/auth/permissions/save", HttpMethod.POST, as("pf_admin", Role.ADMINISTRATOR,
                Map.of("resourceType", "File", "resourceName", secret.toAbsolutePath().toString(),
                        "permissions", List.of(Map.of("groupId", ops.getId(), "canNonInteractiveRead", true)))), Map.class)
                .getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(names("apps")).contains("PF_Pump").doesNotContain("PF_Secret");

        // The session is disconnected in finally, so a failing assertion does not leave it open.
        StompSession session = stomp();
        try {
            BlockingQueue<List<Map<String, Object>>> apps = subscribe(session, "/topic/apps/updates", List.class);
            BlockingQueue<List<Map<String, Object>>> links = subscribe(session, "/topic/links/updates", List.class);
            // These values match the listed state (no autostart, restart count "0", Normal
            // priority), so sending them changes nothing yet still triggers a broadcast that
            // proves the subscription is live.
            Map<String, Object> settings = settings(false, "0", "Normal", null);
            awaitSubscribed(apps, "apps", "PF_Pump", settings);
            awaitSubscribed(links, "links", "PF_Feed", settings);

            // settings is reassigned here and reused by the error checks further down, so those
            // PUTs carry High priority and Always restart.
            settings = settings(true, "Always", "High", null);
            assertThat(put("apps", "PF_Pump", settings, "pf_power", Role.POWER_USER).getStatusCode()).isEqualTo(HttpStatus.OK);
            // Waiting for the priority value rather than the first message skips broadcasts still
            // queued from before the change.
            assertThat(await(apps, "PF_Pump", s -> "High".equals(s.get("priority"))))
                    .containsEntry("autoStart", true).containsEntry("restartCountName", "Always");
            assertThat(put("links", "PF_Feed", settings(false, "3", "Low", null), "pf_power", Role.POWER_USER).getStatusCode())
                    .isEqualTo(HttpStatus.OK);
            assertThat(await(links, "PF_Feed", s -> "Low".equals(s.get("priority")))).containsEntry("restartCountName", "3");
            // The REST listing is read again to show the change was stored, not only broadcast.
            assertThat(state("apps", "PF_Pump")).containsEntry("priority", "High").containsEntry("autoStart", true);

            // refresh is refused while the app is stopped, which is why it is tried before the
            // start command.
            assertError(put("apps", "PF_Pump", settings(true, "Always", "High", "refresh"), "pf_power", Role.POWER_USER),
                    "Error: Application PF_Pump not running");

            assertThat(put("apps", "PF_Pump", settings(true, "Always", "High", "start"), "pf_power", Role.POWER_USER).getStatusCode())
                    .isEqualTo(HttpStatus.OK);
            // Starting must appear before Running; await drops non-matching messages, so both
            // states only need to arrive in that order.
            await(apps, "PF_Pump", s -> "Starting".equals(s.get("status")));
            // A running process shows its id as digits in parentheses with a space on each side,
            // for example "( 4242 )".
            assertThat(await(apps, "PF_Pump", s -> "Running".equals(s.get("status"))).get("pidLabel")).asString()
                    .matches("\\( \\d+ \\)");
            assertThat(put("apps", "PF_Pump", settings(true, "Always", "High", "refresh"), "pf_power", Role.POWER_USER).getStatusCode())
                    .isEqualTo(HttpStatus.OK);

            assertThat(put("apps", "PF_Pump", settings(true, "Always", "High", "stop"), "pf_power", Role.POWER_USER).getStatusCode())
                    .isEqualTo(HttpStatus.OK);
            await(apps, "PF_Pump", s -> "Stopping".equals(s.get("status")));
            // Once stopped, the pid label is empty again, as in the first listing.
            assertThat(await(apps, "PF_Pump", s -> "Stopped".equals(s.get("status")))).containsEntry("pidLabel", "");

            // Each case expects 400 with a message naming the cause: an unknown name, an unknown
            // type segment, then a USER role both changing and listing.
            assertError(put("apps", "PF_None", settings, "pf_power", Role.POWER_USER), "Error: Application PF_None not found");
            assertError(put("pumps", "PF_Pump", settings, "pf_power", Role.POWER_USER), "Error: Invalid app type");
            assertError(put("apps", "PF_Pump", settings, "pf_user", Role.USER), "Error: Insufficient priviledge");
            assertError(rest.exchange("/api/processes/apps", HttpMethod.GET, as("pf_user", Role.USER, null), Map.class),
                    "Error: Insufficient priviledge");

            // only a developer deletes
            assertError(delete("PF_Pump", "pf_power", Role.POWER_USER), "Error: Insufficient priviledge");
            // Checking the file before and after shows that the refused delete leaves it on disk
            // and the developer's delete removes it.
            assertThat(app).exists();
            assertThat(delete("PF_Pump", "pf_dev", Role.DEVELOPER).getStatusCode()).isEqualTo(HttpStatus.OK);
            assertThat(app).doesNotExist();
            // The deletion arrives as a list without PF_Pump, so the match looks for absence
            // rather than a state change.
            awaitMessage(apps, list -> find(list, "PF_Pump") == null);
            assertThat(names("apps")).doesNotContain("PF_Pump");
        } finally {
            session.disconnect();
        }
    }

    /**
     * HashMap is used because status may be null, which Map.of rejects.
     */
    private static Map<String, Object> settings(boolean autoStart, String restartCount, String priority, String status) {
        Map<String, Object> body = new HashMap<>();
        body.put("autoStart", autoStart);
        body.put("restartCountName", restartCount);
        body.put("priority", priority);
        body.put("status", status);
        return body;
    }

    private ResponseEntity<Map> put(String type, String name, Map<String, Object> body, String username, Role role) {
        // type and name go straight into the path, so an unknown type reaches the controller and
        // gets its own error message.
        return rest.exchange("/api/processes/" + type + "/" + name, HttpMethod.PUT, as(username, role, body), Map.class);
    }

    private ResponseEntity<Map> delete(String name, String username, Role role) {
        return rest.exchange("/api/processes/apps/" + name, HttpMethod.DELETE, as(username, role, null), Map.class);
    }

    private static void assertError(ResponseEntity<Map> resp, String message) {
        assertThat(resp.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(resp.getBody().get("message")).isEqualTo(message);
    }

    private List<Map<String, Object>> list(String type) {
        // Listings always run as pf_power with POWER_USER, the user the permission step hides
        // PF_Secret from.
        ResponseEntity<Map[]> resp = rest.exchange("/api/processes/" + type, HttpMethod.GET, as("pf_power", Role.POWER_USER, null), Map[].class);
        assertThat(resp.getStatusCode()).isEqualTo(HttpStatus.OK);
        // The response is read as raw Map elements and each is cast, so callers can do typed
        // lookups.
        return Arrays.stream(resp.getBody()).map(m -> (Map<String, Object>) m).toList();
    }

    private List<Object> names(String type) {
        return list(type).stream().map(s -> s.get("name")).toList();
    }

    private Map<String, Object> state(String type, String name) {
        return find(list(type), name);
    }

    /**
     * Returns null rather than throwing when no entry has the name, which awaitListed and the
     * deletion check rely on.
     */
    private static Map<String, Object> find(List<Map<String, Object>> states, String name) {
        return states.stream().filter(s -> name.equals(s.get("name"))).findFirst().orElse(null);
    }

    private Map<String, Object> awaitListed(String type, String name) throws InterruptedException {
        // Polls every 200 ms for up to 15 seconds, so several five-second folder scans fit before
        // failing with the type and name.
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            Map<String, Object> found = state(type, name);
            if (found != null) {
                return found;
            }
            Thread.sleep(200);
        }
        return fail(name + " not listed in " + type);
    }

    /** Sends unchanged settings, which the controller broadcasts too, until the subscription hears them. */
    private void awaitSubscribed(BlockingQueue<List<Map<String, Object>>> queue, String type, String name, Map<String, Object> settings)
            throws InterruptedException {
        // Each round sends one PUT and waits up to 200 ms for a message, for up to 10 seconds in
        // all.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            assertThat(put(type, name, settings, "pf_power", Role.POWER_USER).getStatusCode()).isEqualTo(HttpStatus.OK);
            if (queue.poll(200, TimeUnit.MILLISECONDS) != null) {
                // After the first message, a further pause lets broadcasts from earlier rounds
                // land before the queue is cleared, so later waits see only messages caused by
                // later steps.
                Thread.sleep(200);
                queue.clear();
                return;
            }
        }
        fail("no message on /topic/" + type + "/updates");
    }

    private static Map<String, Object> await(BlockingQueue<List<Map<String, Object>>> queue, String name,
            Predicate<Map<String, Object>> match) throws InterruptedException {
        // find runs once to test a message and again to return that app's entry from the matching
        // message.
        return find(awaitMessage(queue, list -> find(list, name) != null && match.test(find(list, name))), name);
    }

    private static List<Map<String, Object>> awaitMessage(BlockingQueue<List<Map<String, Object>>> queue,
            Predicate<List<Map<String, Object>>> match) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            // Messages that do not match are discarded, so a later wait never sees them; each poll
            // blocks at most 100 ms until the 10-second deadline.
            List<Map<String, Object>> message = queue.poll(100, TimeUnit.MILLISECONDS);
            if (message != null && match.test(message)) {
                return message;
            }
        }
        return fail("no matching update");
    }
}
