/*
 * Exercises the sign-in endpoints over HTTP: the login answer, the per-user failure lockout and
 * attempt limit, exchanging a refresh token for an access token, and logout. Tokens are taken from
 * fresh login bodies rather than the suite's cache, so each test holds a refresh token of its own.
 * Each test signs in under its own usernames because the lockout and the limit count per user
 * within the shared application.
 */
package com.norsavia.web.dashboard.auth;

import static org.assertj.core.api.Assertions.assertThat;

import com.norsavia.web.dashboard.auth.models.GroupInfo;
import com.norsavia.web.dashboard.auth.models.RefreshToken;
import com.norsavia.web.dashboard.auth.models.Role;
import com.norsavia.web.dashboard.auth.models.UserInfo;
import com.norsavia.web.dashboard.auth.repository.RefreshTokenRepository;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/** Jobs 1 to 3: log in (with the per-user lockout and limit), refresh the access token, log out. */
class SignInTest extends AuthTestSupport {

    @Autowired
    RefreshTokenRepository tokenRepository;

    @Test
    void loginGivesTokensAndProfile() {
        UserInfo user = user("auth_login", Role.POWER_USER);
        GroupInfo group = group("auth_login_grp", user);
        // The home page is set after the group is saved with its member and is then saved again,
        // so login reads it from the stored group.
        group.setGroupHomePage("/auth/home");
        groupRepository.save(group);

        ResponseEntity<Map<String, Object>> ok = login("auth_login", PASSWORD);
        assertThat(ok.getStatusCode()).isEqualTo(HttpStatus.OK);
        // Jackson reads small JSON numbers as Integer, so the id is compared as an int; the user's
        // own group is listed before Everyone.
        assertThat(ok.getBody()).containsKeys("accessToken", "refreshToken")
                .containsEntry("id", user.getId().intValue())
                .containsEntry("roleName", "Power User")
                .containsEntry("roleId", 3)
                .containsEntry("mustChangePassword", false)
                .containsEntry("groupHomePage", "/auth/home")
                .containsEntry("groups", List.of("auth_login_grp", "Everyone"));

        assertThat(login("auth_login", "wrong-password").getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
    }

    @Test
    void fifthFailureLocksTheUserAndTheUserHasTenAttemptsAMinute() {
        user("auth_lock", Role.USER);
        // Five wrong passwords each get 401; after that the lock refuses even the correct password
        // with 429.
        for (int i = 0; i < 5; i++) {
            assertThat(login("auth_lock", "wrong-" + i).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        }
        assertThat(login("auth_lock", PASSWORD).getStatusCode()).isEqualTo(HttpStatus.TOO_MANY_REQUESTS);

        user("auth_busy", Role.USER);
        // Ten correct logins succeed and the eleventh within the minute gets 429, so the per-user
        // limit counts successes as well as failures.
        for (int i = 0; i < 10; i++) {
            assertThat(login("auth_busy", PASSWORD).getStatusCode()).isEqualTo(HttpStatus.OK);
        }
        assertThat(login("auth_busy", PASSWORD).getStatusCode()).isEqualTo(HttpStatus.TOO_MANY_REQUESTS);
    }

    @Test
    void refreshTokenGivesAnAccessTokenTheApiAccepts() {
        UserInfo user = user("auth_refresh", Role.USER);
        String refreshToken = (String) login("auth_refresh", PASSWORD).getBody().get("refreshToken");

        // The refresh endpoint answers with the new access token as the whole body, and that token
        // then authorises a user read.
        ResponseEntity<String> renewed = refresh(refreshToken);
        assertThat(renewed.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(map(send(HttpMethod.GET, "/api/auth/users/" + user.getId(), renewed.getBody(), null)))
                .containsEntry("username", "auth_refresh");

        // An unknown token gets 401, while the expired one below gets 400.
        assertThat(refresh("auth-unknown-token").getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);

        // an expired token is deleted and refused
        RefreshToken stored = tokenRepository.findByToken(refreshToken).orElseThrow();
        // The stored token is aged by hand so that the expiry path runs without waiting.
        stored.setExpiryDate(Instant.now().minusSeconds(60));
        tokenRepository.save(stored);
        assertThat(refresh(refreshToken).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(tokenRepository.findByToken(refreshToken)).isEmpty();
    }

    @Test
    void logoutDeletesTheRefreshTokenOfTheBody() {
        user("auth_logout", Role.USER);
        Map<String, Object> session = login("auth_logout", PASSWORD).getBody();
        String refreshToken = (String) session.get("refreshToken");

        HttpHeaders headers = bearer((String) session.get("accessToken"));
        headers.setContentType(MediaType.TEXT_PLAIN);
        // Logout takes the refresh token as a plain-text body, alongside the bearer access token.
        ResponseEntity<String> out = rest.postForEntity("/logout", new HttpEntity<>(refreshToken, headers), String.class);
        assertThat(out.getStatusCode()).isEqualTo(HttpStatus.OK);
        // After logout the same refresh token is unknown, so it gets 401 like any unknown token.
        assertThat(refresh(refreshToken).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
    }

    /**
     * Posts the token in a JSON object and reads the answer as a String, since a success carries
     * the bare access token.
     */
    private ResponseEntity<String> refresh(String refreshToken) {
        return rest.postForEntity("/api/auth/refreshtoken", Map.of("refreshToken", refreshToken), String.class);
    }
}
