/*
 * Checks /api/uploads/upload, which stores a multipart file under web/uploads/<folder> and answers
 * with a JSON summary. One test follows a stored PNG; the other covers refusals for type, content,
 * folder path and role.
 */
package com.norsavia.web.dashboard.files;

import static org.assertj.core.api.Assertions.assertThat;

import com.norsavia.web.dashboard.auth.models.Role;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

class UploadsTest extends FilesTestBase {

    /**
     * The folder goes in as a URI variable so the client encodes it, and the reply body is read as
     * a Map.
     */
    private ResponseEntity<Map> upload(String folder, String username, Role role, String fileName, byte[] bytes) {
        return rest.postForEntity("/api/uploads/upload?folder={f}", multipart(username, role, fileName, bytes), Map.class, folder);
    }

    @Test
    void fileIsSavedUnderTheUploadsFolder() {
        ResponseEntity<Map> saved = upload("up_shift/charts", "up_user", Role.USER, "trend.png", PNG);
        assertThat(saved.getStatusCode()).isEqualTo(HttpStatus.OK);
        // path joins folder and file name, and size is the byte count, 16 for PNG.
        assertThat(saved.getBody()).containsEntry("fileName", "trend.png").containsEntry("folder", "up_shift/charts")
                .containsEntry("path", "up_shift/charts/trend.png").containsEntry("size", PNG.length);
        assertThat(HOME.resolve("web/uploads/up_shift/charts/trend.png")).hasBinaryContent(PNG);
    }

    @Test
    void refusesWrongTypesFoldersAndReaders() {
        assertThat(upload("up_x", "up_user", Role.USER, "tool.exe", PNG).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(upload("up_x", "up_user", Role.USER, "fake.png", "text".getBytes()).getStatusCode())
                .isEqualTo(HttpStatus.BAD_REQUEST);
        // A folder holding .. or given as an absolute path is refused.
        assertThat(upload("up_x/../up_y", "up_user", Role.USER, "a.txt", "a".getBytes()).getStatusCode())
                .isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(upload("/tmp/up_abs", "up_user", Role.USER, "a.txt", "a".getBytes()).getStatusCode())
                .isEqualTo(HttpStatus.BAD_REQUEST);
        ResponseEntity<Map> reader = upload("up_x", "up_reader", Role.READ_ONLY_USER, "a.txt", "a".getBytes());
        // A reader gets 403 from this endpoint, with the message in the JSON body.
        assertThat(reader.getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
        assertThat(reader.getBody().get("message").toString()).contains("Insufficient priviledge");
        // No refused upload creates its folder.
        assertThat(HOME.resolve("web/uploads/up_x")).doesNotExist();
        assertThat(HOME.resolve("web/uploads/up_y")).doesNotExist();
    }
}
