package com.norsavia.web.dashboard.auth;

import static org.assertj.core.api.Assertions.assertThat;

import com.norsavia.web.dashboard.auth.models.Role;
import com.norsavia.web.dashboard.auth.models.UserInfo;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;

/**
 * Job 4 and the per-IP login limit, in a context of its own: the login limits are the defaults, the
 * service sits behind a proxy (the client address comes from X-Forwarded-For) and the change-password
 * limit (5 a minute per address) is raised, so that every refusal below can be shown.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"griffin.auth.behindproxy=true", "griffin.auth.changepassword.ratelimit.max=100"})
class PasswordAndIpLimitTest extends AuthTestSupport {

    @Test
    void passwordIsChangedByItsOwnerOrAnAdminForALowerRole() {
        UserInfo self = user("auth_pw_self", Role.USER);
        String own = "/api/auth/users/" + self.getId() + "/changepassword";
        String token = token("auth_pw_self", Role.USER);
        refused(send(HttpMethod.PUT, own, token, change("wrong-old", "Changed-1!")), "Invalid old password");
        refused(send(HttpMethod.PUT, own, token, change(PASSWORD, "short")), "Password must be at least 6 characters");
        refused(send(HttpMethod.PUT, own, token, change(PASSWORD, PASSWORD)),
                "New password cannot be the same as previous password");
        assertThat(send(HttpMethod.PUT, own, token, change(PASSWORD, "Changed-1!")).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(login("auth_pw_self", "Changed-1!").getBody()).containsEntry("mustChangePassword", false);

        String admin = token("auth_pw_admin", Role.ADMINISTRATOR);
        UserInfo lower = user("auth_pw_lower", Role.POWER_USER);
        assertThat(send(HttpMethod.PUT, "/api/auth/users/" + lower.getId() + "/changepassword", admin,
                Map.of("newPassword", "Reset-by-admin1")).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(login("auth_pw_lower", "Reset-by-admin1").getBody()).containsEntry("mustChangePassword", true);

        // no role of the enum stands above an administrator: a stored higher role id shows the check
        UserInfo higher = user("auth_pw_higher", Role.ADMINISTRATOR);
        higher.setRoleId(Role.ADMINISTRATOR.getValue() + 1);
        userRepository.save(higher);
        try {
            refused(send(HttpMethod.PUT, "/api/auth/users/" + higher.getId() + "/changepassword", admin,
                    Map.of("newPassword", "Reset-by-admin1")), "Cannot change password for a higher role user");
        } finally {
            userRepository.delete(higher);
        }
    }

    @Test
    void moreThanThirtyAttemptsFromOneAddressInAMinuteAreRefused() {
        user("auth_ip_ok", Role.USER);
        for (int i = 0; i < 30; i++) {
            assertThat(loginFrom("127.0.0.2", "auth_ip_" + i, "wrong")).isEqualTo(HttpStatus.UNAUTHORIZED);
        }
        assertThat(loginFrom("127.0.0.2", "auth_ip_ok", PASSWORD)).isEqualTo(HttpStatus.TOO_MANY_REQUESTS);
        assertThat(loginFrom("127.0.0.3", "auth_ip_ok", PASSWORD)).isEqualTo(HttpStatus.OK);

        // through two proxies: the address is the last entry, the one the proxy in front added
        for (int i = 0; i < 30; i++) {
            assertThat(loginFrom("10.0.0." + i + ", 127.0.0.4", "auth_ip_" + i, "wrong")).isEqualTo(HttpStatus.UNAUTHORIZED);
        }
        assertThat(loginFrom("10.0.0.99, 127.0.0.4", "auth_ip_ok", PASSWORD)).isEqualTo(HttpStatus.TOO_MANY_REQUESTS);
    }

    private static Map<String, String> change(String oldPassword, String newPassword) {
        return Map.of("oldPassword", oldPassword, "newPassword", newPassword);
    }

    private HttpStatusCode loginFrom(String address, String username, String password) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("X-Forwarded-For", address);
        return rest.postForEntity("/api/auth/login", new HttpEntity<>(Map.of("username", username, "password", password),
                headers), String.class).getStatusCode();
    }
}
