/*
 * Drives group and permission administration through the HTTP API as an administrator, then checks
 * what a signed-in user may do with a file. Groups are found by listing them all and filtering by
 * name, and each group's URL is built from the id that the list returns. Permission rows are read
 * back per resource, and a user's own rights are asked for with that user's token. The seeded
 * Everyone group turns up in membership and permission answers alongside the groups made here.
 */
package com.norsavia.web.dashboard.auth;

import static org.assertj.core.api.Assertions.assertThat;

import com.norsavia.web.dashboard.auth.models.GroupInfo;
import com.norsavia.web.dashboard.auth.models.Role;
import com.norsavia.web.dashboard.auth.models.UserInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

/** Jobs 7 and 8: groups and their members, resource permissions and the current user's rights. */
class GroupPermissionTest extends AuthTestSupport {

    @Test
    void adminAdministersGroupsAndTheirMembers() {
        String admin = token("auth_admin", Role.ADMINISTRATOR);
        UserInfo one = user("auth_gm1", Role.USER);
        UserInfo two = user("auth_gm2", Role.USER);
        Map<String, Object> add = Map.of("groupName", "auth_grp", "groupHomePage", "/auth/a", "samlObjectId", "SAML-A");
        assertThat(send(HttpMethod.POST, "/api/auth/groups", admin, add).getStatusCode()).isEqualTo(HttpStatus.OK);
        // Posting the same name a second time is refused, so group names are unique.
        refused(send(HttpMethod.POST, "/api/auth/groups", admin, add), "Group already exists");

        Map<String, Object> group = groupNamed(admin, "auth_grp");
        // The SAML object id comes back lowercased, while the home page keeps its case.
        assertThat(group).containsEntry("groupHomePage", "/auth/a").containsEntry("samlObjectId", "saml-a");
        Object id = group.get("id");
        String url = "/api/auth/groups/" + id;

        // The update's answer is not asserted; the GET below shows that the rename and the new
        // values took effect.
        send(HttpMethod.PUT, url, admin, Map.of("groupName", "auth_grp2", "groupHomePage", "/auth/b", "samlObjectId", "SAML-B"));
        assertThat(map(send(HttpMethod.GET, url, admin, null))).containsEntry("groupName", "auth_grp2")
                .containsEntry("groupHomePage", "/auth/b").containsEntry("samlObjectId", "saml-b");

        // Members are added and removed by a JSON array of user ids; the member lists are then
        // compared by username.
        send(HttpMethod.POST, url + "/addmembers", admin, List.of(one.getId(), two.getId()));
        assertThat(members(admin, url)).containsExactlyInAnyOrder("auth_gm1", "auth_gm2");
        send(HttpMethod.POST, url + "/deletemembers", admin, List.of(two.getId()));
        assertThat(members(admin, url)).containsExactly("auth_gm1");

        // deleting the group takes its memberships and permissions along
        send(HttpMethod.POST, "/api/auth/permissions/save", admin, Map.of("resourceType", "Page", "resourceName", "auth_page",
                "permissions", List.of(Map.of("groupId", id, "canReadAndInteract", true))));
        // Success here means the Page permission and the remaining membership of the group went
        // with it, as the next three checks show.
        assertThat(send(HttpMethod.DELETE, url, admin, null).getStatusCode()).isEqualTo(HttpStatus.OK);
        refused(send(HttpMethod.GET, url, admin, null), "Group with id " + id + " doesn't exists");
        // With the group gone the user is left only in Everyone, which every membership answer
        // includes.
        assertThat(send(HttpMethod.GET, "/api/auth/users/" + one.getId() + "/memberships", admin, null).getBody())
                .isEqualTo(List.of("Everyone"));
        // Only Everyone is listed for the page, so the deleted group's row no longer exists.
        assertThat(list(send(HttpMethod.POST, "/api/auth/permissions/read", admin,
                Map.of("resourceType", "Page", "resourceName", "auth_page"))))
                .extracting(p -> p.get("groupName")).containsExactly("Everyone");

        // Everyone cannot be added again nor changed
        refused(send(HttpMethod.POST, "/api/auth/groups", admin, Map.of("groupName", "Everyone")), "Group already exists");
        // Everyone is seeded rather than made here, so its id is looked up by name.
        String everyone = "/api/auth/groups/" + groupNamed(admin, "Everyone").get("id");
        send(HttpMethod.PUT, everyone, admin, Map.of("groupName", "Everyone", "groupHomePage", "/auth/x"));
        // The PUT's answer is not asserted; what counts is that the home page is still null
        // afterwards.
        assertThat(map(send(HttpMethod.GET, everyone, admin, null))).containsEntry("groupHomePage", null);
    }

    @Test
    void permissionsAreSavedReadAndDeletedAndGiveUsersTheirGroupsRights() throws Exception {
        String admin = token("auth_admin", Role.ADMINISTRATOR);
        // The directory is made under the copied home so that permissions are checked against a
        // real path with a nested file.
        Path dir = HOME.resolve("web/data/auth_perm");
        Files.createDirectories(dir.resolve("sub"));
        Files.writeString(dir.resolve("sub/file.txt"), "x");
        // auth_perm_in is a member of the new group; auth_perm_out is stored but is in no group
        // made here.
        GroupInfo group = group("auth_perm_grp", user("auth_perm_in", Role.USER));
        user("auth_perm_out", Role.USER);

        // The permission is saved on the directory's absolute path, not on the file.
        assertThat(send(HttpMethod.POST, "/api/auth/permissions/save", admin, Map.of("resourceType", "File",
                "resourceName", dir.toString(), "permissions", List.of(Map.of("groupId", group.getId(),
                        "canNonInteractiveRead", true, "canReadAndInteract", true, "canWrite", false)))).getStatusCode())
                .isEqualTo(HttpStatus.OK);
        // Reading the nested file returns the directory's row, so a permission on a directory
        // covers the existing paths beneath it.
        assertThat(read(admin, dir.resolve("sub/file.txt"))).singleElement().satisfies(p -> assertThat(p)
                .containsEntry("groupName", "auth_perm_grp").containsEntry("canNonInteractiveRead", true)
                .containsEntry("canReadAndInteract", true).containsEntry("canWrite", false));
        // A path under the same directory that was never created gets the Everyone default, with
        // all three rights.
        assertThat(read(admin, dir.resolve("auth_unlisted"))).singleElement().satisfies(p -> assertThat(p)
                .containsEntry("groupName", "Everyone").containsEntry("canNonInteractiveRead", true)
                .containsEntry("canReadAndInteract", true).containsEntry("canWrite", true));

        // Rights are asked for with the path relative to the home; the absolute form is also
        // checked below for the outsider.
        String file = "web/data/auth_perm/sub/file.txt";
        // Each list holds canNonInteractiveRead, canReadAndInteract and canWrite in that order,
        // and the member gets exactly the group's flags.
        assertThat(rights("auth_perm_in", Role.USER, file)).containsExactly(true, true, false);
        // A user outside the group gets no right while a row restricts the resource.
        assertThat(rights("auth_perm_out", Role.USER, file)).containsExactly(false, false, false);
        assertThat(rights("auth_perm_out", Role.USER, dir.resolve("sub/file.txt").toString())).containsExactly(false, false, false);
        // The administrator gets all three rights although it is not in the group.
        assertThat(rights("auth_admin", Role.ADMINISTRATOR, file)).containsExactly(true, true, true);

        // deleting the directory's permission deletes the rows under it: no rows, no restriction
        Object dirPermission = read(admin, dir).get(0).get("id");
        // The directory's row is deleted by its id, sent in a JSON array.
        send(HttpMethod.POST, "/api/auth/permissions/delete", admin, List.of(dirPermission));
        assertThat(rights("auth_perm_out", Role.USER, file)).containsExactly(true, true, true);
    }

    /**
     * Throws NoSuchElementException, failing the test, when no group has exactly that name.
     */
    private Map<String, Object> groupNamed(String admin, String name) {
        return list(send(HttpMethod.GET, "/api/auth/groups", admin, null)).stream()
                .filter(g -> name.equals(g.get("groupName"))).findFirst().orElseThrow();
    }

    private List<Object> members(String admin, String groupUrl) {
        // The usernames of the group's members, kept in the order the API returns them.
        return list(send(HttpMethod.GET, groupUrl + "/members", admin, null)).stream().map(u -> u.get("username")).toList();
    }

    private List<Map<String, Object>> read(String admin, Path resource) {
        // Permission rows for a file path, each a map with groupName and the three flags.
        return list(send(HttpMethod.POST, "/api/auth/permissions/read", admin,
                Map.of("resourceType", "File", "resourceName", resource.toString())));
    }

    /**
     * Signs in as the given user, creating it if needed, and asks for that user's own rights on a
     * file.
     */
    private List<Object> rights(String username, Role role, String file) {
        Map<String, Object> p = map(rest.exchange("/api/auth/currentuser/resourcepermission", HttpMethod.POST,
                as(username, role, Map.of("resourceType", "File", "resourceName", file)), Object.class));
        // A missing key would throw NullPointerException, since List.of takes no nulls.
        return List.of(p.get("canNonInteractiveRead"), p.get("canReadAndInteract"), p.get("canWrite"));
    }
}
