/*
 * Checks the dashboard's info endpoint in two steps. A read-only user first reads the fixed
 * version and licence fields, then a user writes one new tag through the links write endpoint. A
 * second read must show the used IO count exactly one higher. The first snapshot has to be taken
 * before the write, because ioUsed is compared against it rather than against a fixed number.
 */
package com.norsavia.web.dashboard.platform;

import static org.assertj.core.api.Assertions.assertThat;

import com.norsavia.web.dashboard.DashboardTestBase;
import com.norsavia.web.dashboard.auth.models.Role;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

class InfoTest extends DashboardTestBase {

    @Test
    void infoTellsVersionsAndTheLicenceOfTheTagStore() {
        // javaVersion is read from the running JVM, so it matches whatever runs the test; the
        // other fields are pinned to exact values.
        Map<String, Object> before = info();
        assertThat(before).containsEntry("javaVersion", System.getProperty("java.version"))
                .containsEntry("griffinVersion", "2.11.8")
                .containsEntry("webVersion", "1.5.4")
                .containsEntry("licenseType", "Unlicensed")
                .containsEntry("licenseeName", "")
                .containsEntry("expiryTime", 0)
                .containsEntry("ioLicensed", 0);

        // the IO used is the number of tags the store holds
        ResponseEntity<Map> written = rest.exchange("/api/links/write", HttpMethod.POST,
                as("pf_user", Role.USER, List.of(Map.of("name", "pf_info.t1", "type", 0, "value", 1))), Map.class);
        assertThat(written.getStatusCode()).isEqualTo(HttpStatus.OK);
        // If the first read gave 12, the second must give 13; this relies on pf_info.t1 not being
        // in the store before the write.
        assertThat(info().get("ioUsed")).isEqualTo((Integer) before.get("ioUsed") + 1);
    }

    private Map<String, Object> info() {
        // Every call goes as pf_reader with READ_ONLY_USER, so the endpoint must answer the lowest
        // role; a non-OK status fails here before the body is used.
        ResponseEntity<Map> resp = rest.exchange("/api/info/griffininfo", HttpMethod.GET, as("pf_reader", Role.READ_ONLY_USER, null), Map.class);
        assertThat(resp.getStatusCode()).isEqualTo(HttpStatus.OK);
        return resp.getBody();
    }
}
