/*
 * Covers user administration through the HTTP API. An administrator creates, lists, reads, updates
 * and deletes a user; a plain user may only read and update itself; and a user's group memberships
 * are visible to that user and to an administrator. Role names in requests map to the role ids
 * that answers show, with User as 2 and Developer as 4. Refusals are checked against the
 * controller's exact messages, spelling included.
 */
package com.norsavia.web.dashboard.auth;

import static org.assertj.core.api.Assertions.assertThat;

import com.norsavia.web.dashboard.auth.models.Role;
import com.norsavia.web.dashboard.auth.models.UserInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

/** Jobs 5 and 6: user administration and a user's group memberships. */
class UserAdminTest extends AuthTestSupport {

    @Test
    void adminAddsListsReadsUpdatesAndDeletesUsers() {
        String admin = token("auth_admin", Role.ADMINISTRATOR);
        // A mutable map, so the same request can be sent again after changing the first name and
        // the role.
        Map<String, Object> request = new HashMap<>(Map.of("username", "auth_added", "firstName", "Ada",
                "lastName", "Added", "email", "auth_added@example.com", "password", PASSWORD, "roleName", "User"));
        assertThat(send(HttpMethod.POST, "/api/auth/users", admin, request).getStatusCode()).isEqualTo(HttpStatus.OK);
        // Adding the same username again is refused.
        refused(send(HttpMethod.POST, "/api/auth/users", admin, request), "Username is already in use");

        Map<String, Object> added = list(send(HttpMethod.GET, "/api/auth/users", admin, null)).stream()
                .filter(u -> "auth_added".equals(u.get("username"))).findFirst().orElseThrow();
        // A user made by an administrator must reset its password, and the listing leaves the
        // password out.
        assertThat(added).containsEntry("roleId", 2).containsEntry("mustResetPassword", true)
                .doesNotContainKey("password");
        String url = "/api/auth/users/" + added.get("id");

        request.put("firstName", "Bea");
        request.put("roleName", "Developer");
        // The PUT takes the same fields and changes the role to Developer, whose id is 4.
        assertThat(send(HttpMethod.PUT, url, admin, request).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(map(send(HttpMethod.GET, url, admin, null)))
                .containsEntry("firstName", "Bea").containsEntry("roleId", 4);

        // the new user must change its password first
        String addedToken = (String) login("auth_added", PASSWORD).getBody().get("accessToken");
        // The new user's token is refused even for its own record until its password is changed.
        refused(send(HttpMethod.GET, url, addedToken, null), "Must reset your password");
        refused(send(HttpMethod.PUT, url, addedToken, request), "Must reset your password");

        assertThat(send(HttpMethod.DELETE, url, admin, null).getStatusCode()).isEqualTo(HttpStatus.OK);
        refused(send(HttpMethod.GET, url, admin, null), "User doesn't exists");
        // Once the user is deleted, its password no longer signs in.
        assertThat(login("auth_added", PASSWORD).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
    }

    @Test
    void plainUserReadsAndUpdatesOnlyItself() {
        UserInfo self = user("auth_plain", Role.USER);
        UserInfo other = user("auth_plain_other", Role.USER);
        String plain = token("auth_plain", Role.USER);
        String own = "/api/auth/users/" + self.getId();
        String others = "/api/auth/users/" + other.getId();

        // The update asks for the Administrator role, yet the read below still shows role id 2, so
        // a plain user's self-update does not apply the role.
        Map<String, Object> update = Map.of("username", "auth_plain", "firstName", "Self",
                "email", "auth_plain@example.com", "roleName", "Administrator");
        assertThat(send(HttpMethod.PUT, own, plain, update).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(map(send(HttpMethod.GET, own, plain, null)))
                .containsEntry("firstName", "Self").containsEntry("roleId", 2);

        // Another user's record is refused for privilege, while list, create and delete are
        // refused for not being an administrator.
        refused(send(HttpMethod.GET, others, plain, null), "Insufficient privilege");
        refused(send(HttpMethod.PUT, others, plain, update), "Insufficient privilege");
        refused(send(HttpMethod.GET, "/api/auth/users", plain, null), "Not an Administror role");
        refused(send(HttpMethod.POST, "/api/auth/users", plain, update), "Not an Administror role");
        refused(send(HttpMethod.DELETE, others, plain, null), "Not an Administror role");
    }

    @Test
    void membershipsAreThoseOfTheRequestedUser() {
        UserInfo member = user("auth_member", Role.USER);
        // user() returns the stored auth_admin if it exists, so token() below signs in as that
        // same user.
        UserInfo admin = user("auth_admin", Role.ADMINISTRATOR);
        group("auth_member_grp", member);

        String url = "/api/auth/users/" + member.getId() + "/memberships";
        // The administrator sees the member's groups, the member's own group first and Everyone
        // last.
        assertThat(send(HttpMethod.GET, url, token("auth_admin", Role.ADMINISTRATOR), null).getBody())
                .isEqualTo(List.of("auth_member_grp", "Everyone"));
        String memberToken = token("auth_member", Role.USER);
        assertThat(send(HttpMethod.GET, url, memberToken, null).getBody())
                .isEqualTo(List.of("auth_member_grp", "Everyone"));
        // A user asking for someone else's memberships is refused.
        refused(send(HttpMethod.GET, "/api/auth/users/" + admin.getId() + "/memberships", memberToken, null),
                "Insufficient privilege");
    }
}
