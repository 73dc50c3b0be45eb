/*
 * Checks the state that start-up seeding leaves, then reruns the seeding by hand to show that a
 * marker file under the home resets the admin's password. It also finds the scheduled purge of
 * refresh tokens among the registered tasks and runs it at once. The admin ends with the seeded
 * password again, which LoginTest also signs in with in the same shared application.
 */
package com.norsavia.web.dashboard.auth;

import static org.assertj.core.api.Assertions.assertThat;

import com.norsavia.web.dashboard.auth.models.RefreshToken;
import com.norsavia.web.dashboard.auth.models.Role;
import com.norsavia.web.dashboard.auth.models.UserInfo;
import com.norsavia.web.dashboard.auth.repository.DataLoader;
import com.norsavia.web.dashboard.auth.repository.RefreshTokenRepository;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.DefaultApplicationArguments;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.scheduling.config.ScheduledTaskHolder;

/** Jobs 11 and 12: the start-up seeding (DataLoader) and the scheduled purge of expired tokens. */
class SeedingPurgeTest extends AuthTestSupport {

    @Autowired
    DataLoader dataLoader;

    @Autowired
    RefreshTokenRepository tokenRepository;

    /**
     * Every scheduler registrar in the context; the purge task is searched for across all of them.
     */
    @Autowired
    List<ScheduledTaskHolder> taskHolders;

    @Test
    void startUpSeedsAdminAndEveryoneAndTheMarkerResetsTheAdminPassword() throws Exception {
        // The admin is looked up by its lowercase name, which is the key the repository method
        // takes.
        assertThat(userRepository.findByUsernameLowercase("admin").orElseThrow().isMustResetPassword()).isTrue();
        assertThat(groupRepository.existsByGroupNameLowercase("everyone")).isTrue();

        Map<String, Object> admin = login("admin", "griffin!").getBody();
        Path marker = HOME.resolve("web/RESET_ADMIN_PASSWORD");
        try {
            assertThat(send(HttpMethod.PUT, "/api/auth/users/" + admin.get("id") + "/changepassword",
                    (String) admin.get("accessToken"), Map.of("oldPassword", "griffin!", "newPassword", "Auth-Admin-1"))
                    .getStatusCode()).isEqualTo(HttpStatus.OK);
            assertThat(login("admin", "Auth-Admin-1").getBody()).containsEntry("mustChangePassword", false);
        } finally {
            // The marker is written and the loader rerun in finally, so the seeded password comes
            // back even when the change above fails.
            Files.writeString(marker, "");
            dataLoader.run(new DefaultApplicationArguments());
        }
        // The loader deletes the marker once it has acted on it.
        assertThat(marker).doesNotExist();
        assertThat(login("admin", "griffin!").getBody()).containsEntry("mustChangePassword", true);
    }

    @Test
    void scheduledPurgeDeletesExpiredTokens() {
        UserInfo user = user("auth_purge", Role.USER);
        // One token expired a minute ago and one expires in an hour, both for the same user, so
        // the purge must tell them apart by expiry date.
        String expired = storedToken(user, Instant.now().minusSeconds(60));
        String valid = storedToken(user, Instant.now().plusSeconds(3600));

        // The task is matched by the end of its string form, which names the class and method;
        // orElseThrow fails the test when no such task is scheduled.
        Runnable purge = taskHolders.stream().flatMap(h -> h.getScheduledTasks().stream())
                .filter(t -> t.toString().endsWith("RefreshTokenService.purgeOldTokens"))
                .map(t -> t.getTask().getRunnable()).findFirst().orElseThrow();
        // Running the task on the test's thread avoids waiting for its schedule.
        purge.run();
        assertThat(tokenRepository.findByToken(expired)).isEmpty();
        assertThat(tokenRepository.findByToken(valid)).isPresent();
    }

    /**
     * Saves a refresh token with a random UUID value directly to the repository, without a login,
     * and returns that value for lookups.
     */
    private String storedToken(UserInfo user, Instant expiry) {
        RefreshToken token = new RefreshToken();
        token.setUser(user);
        token.setToken(UUID.randomUUID().toString());
        token.setExpiryDate(expiry);
        return tokenRepository.save(token).getToken();
    }
}
