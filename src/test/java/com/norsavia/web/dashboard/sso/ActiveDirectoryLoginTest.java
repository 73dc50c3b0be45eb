/*
 * Signs users in against an in-memory LDAP directory loaded from stubs/ad/sample.ldif. The
 * directory is started once in a static block on a free port, and its address is registered as the
 * directory URL property for the Spring context. The tests check that directory users get a stored
 * external account whose role follows the configured group lists, and that refused or unknown
 * users get 401 with nothing stored. They also check that a database user is tried before the
 * directory, and that the SAML user endpoint answers empty while SAML is off. The server is shut
 * down after all tests of the class.
 */
package com.norsavia.web.dashboard.sso;

import static org.assertj.core.api.Assertions.assertThat;

import com.norsavia.stubs.ad.ActiveDirectoryStandIn;
import com.norsavia.web.dashboard.DashboardTestBase;
import com.norsavia.web.dashboard.auth.models.GroupInfo;
import com.norsavia.web.dashboard.auth.models.Role;
import com.norsavia.web.dashboard.auth.models.UserInfo;
import com.norsavia.web.dashboard.auth.repository.GroupMembershipRepository;
import com.norsavia.web.dashboard.auth.repository.GroupRepository;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.TestPropertySource;

/** Sign-in against the Active Directory stand-in (stubs/ad/sample.ldif), started here on a free port. */
@TestPropertySource(properties = {
        "griffin.auth.activedirectory.enable=true",
        "griffin.auth.activedirectory.domain=dashboard.test",
        "griffin.auth.role.groups.admin=sso_admins",
        "griffin.auth.activedirectory.usergroups=sso_users"})
class ActiveDirectoryLoginTest extends DashboardTestBase {

    static final String AD_PASSWORD = "Ad-Passw0rd!";

    static final InMemoryDirectoryServer directory;

    static {
        try {
            // Port 0 lets the system choose a free port; the property supplier reads the real port
            // through getListenPort.
            directory = ActiveDirectoryStandIn.start(0, "stubs/ad/sample.ldif", "dashboard.test");
        } catch (Exception ex) {
            // A static initialiser cannot throw a checked exception, so the failure is wrapped and
            // the class then fails to load.
            throw new IllegalStateException(ex);
        }
    }

    @DynamicPropertySource
    static void ldapUrl(DynamicPropertyRegistry registry) {
        registry.add("griffin.auth.activedirectory.ldapurl", () -> "ldap://127.0.0.1:" + directory.getListenPort());
    }

    @AfterAll
    static void stopDirectory() {
        directory.shutDown(true);
    }

    @Autowired
    GroupRepository groupRepository;

    @Autowired
    GroupMembershipRepository membershipRepository;

    @Test
    void directoryUserSignsInAsExternalUserWithMappedRoleAndGroups() {
        // The group is created only when missing, so the test can run again on a database that
        // kept it; the sign-in is expected to link the user to this stored group.
        if (groupRepository.findByGroupNameLowercase("sso_operators").isEmpty()) {
            groupRepository.save(new GroupInfo("sso_operators"));
        }
        ResponseEntity<Map<String, Object>> resp = login("sso_ada", AD_PASSWORD);
        assertThat(resp.getStatusCode()).isEqualTo(HttpStatus.OK);
        // Administrator is expected through the admin group property set on the class, and the
        // response also carries the user's own name and email from the directory.
        assertThat(resp.getBody()).containsKeys("accessToken", "refreshToken")
                .containsEntry("roleName", "Administrator")
                .containsEntry("extUser", true)
                .containsEntry("firstName", "Ada")
                .containsEntry("email", "sso_ada@dashboard.test");
        assertThat((List<Object>) resp.getBody().get("groups")).contains("sso_operators", "Everyone");

        UserInfo stored = userRepository.findByUsernameLowercase("sso_ada").orElseThrow();
        assertThat(stored.getExternalAuth()).isTrue();
        assertThat(stored.getRoleId()).isEqualTo(Role.ADMINISTRATOR.getValue());
        // The membership to sso_operators must itself be flagged as external.
        assertThat(membershipRepository.findByUser(stored)).anySatisfy(gm -> {
            assertThat(gm.getGroup().getGroupName()).isEqualTo("sso_operators");
            assertThat(gm.isExternalAuth()).isTrue();
        });

        // the access token is accepted by the API
        ResponseEntity<String> users = rest.exchange("/api/auth/users", HttpMethod.GET,
                new HttpEntity<>(bearer((String) resp.getBody().get("accessToken"))), String.class);
        assertThat(users.getStatusCode()).isEqualTo(HttpStatus.OK);

        // a stored external user signs in through the directory again; a changed role is put right
        stored.setRoleId(Role.USER.getValue());
        // The role is lowered straight in the database; the next directory sign-in sets it back to
        // Administrator, showing the role is worked out again on each sign-in.
        userRepository.save(stored);
        assertThat(login("sso_ada", AD_PASSWORD).getBody()).containsEntry("roleName", "Administrator");
        assertThat(userRepository.findByUsernameLowercase("sso_ada").orElseThrow().getRoleId())
                .isEqualTo(Role.ADMINISTRATOR.getValue());
    }

    @Test
    void roleFollowsGroupListsAndBadCredentialsAreRefused() {
        // sso_users is named by the Active Directory fallback list of the user role
        assertThat(login("sso_uma", AD_PASSWORD).getBody()).containsEntry("roleName", "User");
        // sso_nobody is in no listed group
        assertThat(login("sso_nobody", AD_PASSWORD).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        // A refused directory user leaves no row behind.
        assertThat(userRepository.findByUsernameLowercase("sso_nobody")).isEmpty();

        // A wrong password and an unknown name both give the same 401.
        assertThat(login("sso_uma", "Wrong-Passw0rd!").getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        assertThat(login("sso_unknown", AD_PASSWORD).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
    }

    @Test
    void databaseUserSignsInFromTheDatabaseFirst() {
        // sso_dbfirst is also in the directory (with another password, in the admin group)
        user("sso_dbfirst", Role.USER);
        // The database password PASSWORD works, and the account stays non-external with role User,
        // so the directory entry was never consulted.
        assertThat(login("sso_dbfirst", PASSWORD).getBody())
                .containsEntry("extUser", false)
                .containsEntry("roleName", "User");
    }

    @Test
    void samlUserIsEmptyWithSamlOff() {
        // No credentials are sent; with SAML off the endpoint still answers 200 with no body.
        ResponseEntity<String> resp = rest.getForEntity("/api/auth/samluser", String.class);
        assertThat(resp.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(resp.getBody()).isNullOrEmpty();
    }
}
