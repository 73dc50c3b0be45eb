/*
 * Covers the /api/links endpoints: reading a .link JSON config below the links folder, writing a
 * batch of tag values to the database, and browsing tag groups and tags by value type. Results are
 * checked both over HTTP and directly through a pooled database connection. POWER_USER may read
 * configs and browse; USER may write but may neither read configs nor browse; READ_ONLY_USER may
 * not write.
 */
package com.norsavia.web.dashboard.platform;

import static org.assertj.core.api.Assertions.assertThat;

import com.norsavia.common.Data;
import com.norsavia.memdb.client.GriffinMemDBConnectionPool;
import com.norsavia.web.dashboard.DashboardTestBase;
import com.norsavia.web.dashboard.auth.models.Role;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

class DataLinkTest extends DashboardTestBase {

    @Test
    void configIsReadFromALinkFileInTheLinksFolder() throws Exception {
        Path folder = Files.createDirectories(HOME.resolve("links/pf_links"));
        // Only read settings are given; the write group and write tags are left out.
        Files.writeString(folder.resolve("Line.link"), """
                {"readTagsGroupName": "PF_LINE", "readInterval": 250, "writeInterval": 750,
                 "readTags": [{"linkTagName": "T1", "variableName": "ns=2;s=T1"},
                              {"linkTagName": "T2", "variableName": "ns=2;s=T2"}]}
                """);

        // readTagsGroupName comes back as readGroupName, the absent write group as null, and the
        // absent writeTags as an empty list.
        ResponseEntity<Map> ok = get("/api/links/config?linkFileName=pf_links/Line.link", "pf_power", Role.POWER_USER, Map.class);
        assertThat(ok.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(ok.getBody()).containsEntry("readGroupName", "PF_LINE")
                .containsEntry("writeGroupName", null)
                .containsEntry("readInterval", 250)
                .containsEntry("writeInterval", 750)
                .containsEntry("readTags", List.of(Map.of("linkTagName", "T1", "variableName", "ns=2;s=T1"),
                        Map.of("linkTagName", "T2", "variableName", "ns=2;s=T2")))
                .containsEntry("writeTags", List.of());

        // The name is resolved against the links folder, so ../apps leaves it and is refused.
        ResponseEntity<Map> outside = get("/api/links/config?linkFileName=../apps/Mixer.gapp", "pf_power", Role.POWER_USER, Map.class);
        assertThat(outside.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(outside.getBody().get("message")).asString().contains("outside allowed directory");

        // A USER is refused the config with 400 and a fixed message.
        ResponseEntity<Map> user = get("/api/links/config?linkFileName=pf_links/Line.link", "pf_user", Role.USER, Map.class);
        assertThat(user.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(user.getBody().get("message")).isEqualTo("Error: Insufficient priviledge");
    }

    @Test
    void writtenValuesAreStoredAndBrowsedByType() throws Exception {
        // Type codes, as the browse checks below show: 0 number, 1 number array, 2 string, 3
        // string array. Names split at the dot into group and tag and are upper-cased and trimmed,
        // so "PF_W.Bad " is stored as BAD in PF_W.
        List<Map<String, Object>> values = List.of(
                tag("pf_w.num", 0, 12.5),
                tag("PF_W.Bad ", 0, "abc"),
                tag("pf_w.arr", 1, List.of(1, 2.5)),
                tag("pf_w.str", 2, "__user_login__"),
                tag("pf_w.text", 2, "plain"),
                tag("pf_w.strs", 3, List.of("a", "b")),
                tag("pf_nogroup", 0, 1));
        assertThat(post("/api/links/write", values, "pf_user", Role.USER).getStatusCode()).isEqualTo(HttpStatus.OK);

        try (var connection = GriffinMemDBConnectionPool.getInstance().getConnection()) {
            // Values come back in the order requested: 12.5 as written, "abc" under the number
            // type as -99999.0 with status 2, the list as a double[], and __user_login__ replaced
            // by the writer's user name.
            Data[] stored = connection.read("PF_W", new String[] {"NUM", "BAD", "ARR", "STR", "TEXT", "STRS"});
            assertThat(stored).extracting(Data::getValue)
                    .containsExactly(12.5, -99999.0, new double[] {1, 2.5}, "pf_user", "plain", new String[] {"a", "b"});
            assertThat(stored).extracting(Data::getStatus).containsExactly(0, 2, 0, 0, 0, 0);
            // The entry without a dot creates no group, and the request as a whole still succeeds.
            assertThat(connection.getTagGroups()).contains("PF_W").doesNotContain("PF_NOGROUP");
        }

        // With no group, or a blank one, browse lists the groups.
        assertThat(get("/api/links/browse", "pf_power", Role.POWER_USER, String[].class).getBody()).contains("PF_W");
        assertThat(get("/api/links/browse/ ", "pf_power", Role.POWER_USER, String[].class).getBody()).contains("PF_W");
        // Tags come back sorted by name whatever the write order, and the lower-case group name
        // still matches.
        assertThat(browse("pf_w")).containsExactly("ARR", "BAD", "NUM", "STR", "STRS", "TEXT");
        // type matches case-insensitively, | joins several types, spaces around them are ignored,
        // and an unknown type matches nothing.
        assertThat(browse("pf_w?type=number")).containsExactly("BAD", "NUM");
        assertThat(browse("pf_w?type=NUMBER_ARRAY| string")).containsExactly("ARR", "STR", "TEXT");
        assertThat(browse("pf_w?type=string_array|other")).containsExactly("STRS");
        assertThat(browse("pf_w?type=other")).isEmpty();

        ResponseEntity<Map> userBrowse = get("/api/links/browse/pf_w", "pf_user", Role.USER, Map.class);
        assertThat(userBrowse.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(userBrowse.getBody().get("message")).isEqualTo("Error: Insufficient priviledge");
    }

    @Test
    void refusedWritesStoreNothing() throws Exception {
        // A READ_ONLY_USER's write is refused with 400.
        ResponseEntity<Map> reader = post("/api/links/write", List.of(tag("pf_r.a", 0, 1)), "pf_reader", Role.READ_ONLY_USER);
        assertThat(reader.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(reader.getBody().get("message")).isEqualTo("Error: Insufficient priviledge");

        // one entry of an unknown type refuses the whole request
        ResponseEntity<Map> badType = post("/api/links/write", List.of(tag("pf_r.a", 0, 1), tag("pf_r.b", 7, 1)), "pf_user", Role.USER);
        // The message names the tag B, upper-cased and without its group; the valid pf_r.a is not
        // stored either, so PF_R never appears.
        assertThat(badType.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(badType.getBody().get("message")).isEqualTo("Error: Invalid data value type for the tag B");

        try (var connection = GriffinMemDBConnectionPool.getInstance().getConnection()) {
            assertThat(connection.getTagGroups()).doesNotContain("PF_R");
        }
    }

    /**
     * Builds one write entry from a name, a type code and a value.
     */
    private static Map<String, Object> tag(String name, int type, Object value) {
        Map<String, Object> tag = new HashMap<>();
        tag.put("name", name);
        tag.put("type", type);
        tag.put("value", value);
        return tag;
    }

    /**
     * Browses as POWER_USER and fails the test unless the answer is 200.
     */
    private String[] browse(String path) {
        ResponseEntity<String[]> resp = get("/api/links/browse/" + path, "pf_power", Role.POWER_USER, String[].class);
        assertThat(resp.getStatusCode()).isEqualTo(HttpStatus.OK);
        return resp.getBody();
    }

    /**
     * Sends the request with the given user's credentials and no body.
     */
    private <T> ResponseEntity<T> get(String url, String username, Role role, Class<T> type) {
        return rest.exchange(url, HttpMethod.GET, as(username, role, null), type);
    }

    /**
     * Every POST reply is read as a Map, so error messages can be taken from its message field.
     */
    private ResponseEntity<Map> post(String url, Object body, String username, Role role) {
        return rest.exchange(url, HttpMethod.POST, as(username, role, body), Map.class);
    }
}
