/*
 * Gives the auth tests one way to call the API as a token holder and to read the untyped JSON
 * answers as a map or a list. It also checks the controller's refusal shape and builds groups with
 * members written straight to the repositories. Answers are read as Object so one helper serves
 * both object and array bodies; each caller picks map or list to suit the endpoint it called.
 */
package com.norsavia.web.dashboard.auth;

import static org.assertj.core.api.Assertions.assertThat;

import com.norsavia.web.dashboard.DashboardTestBase;
import com.norsavia.web.dashboard.auth.models.GroupInfo;
import com.norsavia.web.dashboard.auth.models.GroupMembership;
import com.norsavia.web.dashboard.auth.models.UserInfo;
import com.norsavia.web.dashboard.auth.repository.GroupMembershipRepository;
import com.norsavia.web.dashboard.auth.repository.GroupRepository;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/** Helpers of the sign-in and administration tests: JSON calls with a token, and group fixtures. */
abstract class AuthTestSupport extends DashboardTestBase {

    @Autowired
    protected GroupRepository groupRepository;

    @Autowired
    protected GroupMembershipRepository membershipRepository;

    /**
     * Sends any method with the token as a Bearer header and returns the answer unchecked, so each
     * caller asserts the status itself.
     */
    protected ResponseEntity<Object> send(HttpMethod method, String url, String token, Object body) {
        return rest.exchange(url, method, new HttpEntity<>(body, bearer(token)), Object.class);
    }

    @SuppressWarnings("unchecked")
    protected static Map<String, Object> map(ResponseEntity<Object> resp) {
        // Jackson reads a JSON object into a Map, so this cast holds for object bodies; an array
        // or string body throws ClassCastException here.
        return (Map<String, Object>) resp.getBody();
    }

    @SuppressWarnings("unchecked")
    protected static List<Map<String, Object>> list(ResponseEntity<Object> resp) {
        // A JSON array of objects arrives as a List of Maps; the element type is not checked until
        // an element is used.
        return (List<Map<String, Object>>) resp.getBody();
    }

    /** AuthController answers a refused request with 400 and "Error: " + the reason. */
    protected static void refused(ResponseEntity<Object> resp, String reason) {
        assertThat(resp.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        // The message is matched word for word, so a change in the controller's wording fails
        // these tests.
        assertThat(map(resp)).containsEntry("message", "Error: " + reason);
    }

    /** A group stored with the given members. */
    protected GroupInfo group(String name, UserInfo... members) {
        // The group is saved before its memberships so each membership refers to a stored group;
        // with no members only the group is stored.
        GroupInfo group = groupRepository.save(new GroupInfo(name));
        for (UserInfo member : members) {
            GroupMembership membership = new GroupMembership();
            membership.setGroup(group);
            membership.setUser(member);
            // Memberships are written directly to the repository, one row per member, instead of
            // through the /addmembers endpoint.
            membershipRepository.save(membership);
        }
        return group;
    }
}
