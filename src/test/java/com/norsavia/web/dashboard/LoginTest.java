/*
 * Checks the sign-in of the administrator seeded at start-up: the correct password yields both
 * tokens, the Administrator role name and a demand to change the password. A wrong password gets
 * 401.
 */
package com.norsavia.web.dashboard;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

class LoginTest extends DashboardTestBase {

    @Test
    void seededAdminSignsInAndMustChangePassword() {
        ResponseEntity<Map<String, Object>> ok = login("admin", "griffin!");
        assertThat(ok.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(ok.getBody()).containsKeys("accessToken", "refreshToken")
                .containsEntry("mustChangePassword", true)
                .containsEntry("roleName", "Administrator");

        // A wrong password gets 401 here, not the 400 that the controller's other refusals use.
        assertThat(login("admin", "wrong!").getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
    }
}
