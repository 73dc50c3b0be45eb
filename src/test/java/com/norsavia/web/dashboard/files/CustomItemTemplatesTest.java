package com.norsavia.web.dashboard.files;

import static org.assertj.core.api.Assertions.assertThat;

import com.norsavia.web.dashboard.auth.models.Role;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

class CustomItemTemplatesTest extends FilesTestBase {

    private static final String URL = "/api/customitemtemplates";

    private <T> ResponseEntity<T> call(HttpMethod method, String url, String username, Role role, Object body, Class<T> type) {
        return rest.exchange(URL + url, method, as(username, role, body), type);
    }

    private ResponseEntity<byte[]> putAsset(String url, String username, Role role, byte[] bytes) {
        HttpHeaders headers = bearer(token(username, role));
        headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
        return rest.exchange(URL + url, HttpMethod.PUT, new HttpEntity<>(bytes, headers), byte[].class);
    }

    @Test
    void templateLifecycle() {
        Map<String, Object> gauge = Map.of("id", "ci_gauge", "name", "Gauge", "html", "<div class=\"g\"></div>",
                "configSchema", Map.of("max", 100), "assets", Map.of("gauge.js", "draw();"));
        ResponseEntity<Map> created = call(HttpMethod.POST, "", "ci_dev", Role.DEVELOPER, gauge, Map.class);
        assertThat(created.getStatusCode()).isEqualTo(HttpStatus.CREATED);
        assertThat(created.getBody()).containsEntry("id", "ci_gauge").containsEntry("version", 1);
        assertThat(call(HttpMethod.POST, "", "ci_dev", Role.DEVELOPER, gauge, Map.class).getStatusCode())
                .isEqualTo(HttpStatus.CONFLICT);

        assertThat(putAsset("/ci_gauge/assets/icon.png", "ci_dev", Role.DEVELOPER, PNG).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(call(HttpMethod.GET, "", "ci_user", Role.USER, null, Map[].class).getBody())
                .anySatisfy(t -> assertThat(t).containsEntry("id", "ci_gauge").containsEntry("name", "Gauge")
                        .containsEntry("icon", "icon.png"));
        assertThat(call(HttpMethod.GET, "/ci_gauge", "ci_user", Role.USER, null, Map.class).getBody())
                .containsEntry("html", "<div class=\"g\"></div>").containsEntry("configSchema", Map.of("max", 100));

        ResponseEntity<byte[]> icon = call(HttpMethod.GET, "/ci_gauge/assets/icon.png", "ci_user", Role.USER, null, byte[].class);
        assertThat(icon.getHeaders().getContentType()).isEqualTo(MediaType.IMAGE_PNG);
        assertThat(icon.getBody()).isEqualTo(PNG);
        ResponseEntity<String> script = call(HttpMethod.GET, "/ci_gauge/assets/gauge.js", "ci_user", Role.USER, null, String.class);
        assertThat(script.getHeaders().getContentType()).isEqualTo(MediaType.parseMediaType("application/javascript;charset=utf-8"));
        assertThat(script.getBody()).isEqualTo("draw();");

        ResponseEntity<Map> updated = call(HttpMethod.PUT, "/ci_gauge", "ci_dev", Role.DEVELOPER,
                Map.of("name", "Round gauge", "assets", Map.of("gauge.js", "drawRound();")), Map.class);
        assertThat(updated.getBody()).containsEntry("name", "Round gauge").containsEntry("version", 2);
        assertThat(call(HttpMethod.GET, "/ci_gauge/assets/gauge.js", "ci_user", Role.USER, null, String.class).getBody())
                .isEqualTo("drawRound();");
        assertThat(call(HttpMethod.GET, "/ci_gauge", "ci_user", Role.USER, null, Map.class).getBody())
                .containsEntry("version", 2).containsEntry("html", null);

        assertThat(call(HttpMethod.DELETE, "/ci_gauge/assets/gauge.js", "ci_dev", Role.DEVELOPER, null, String.class)
                .getStatusCode()).isEqualTo(HttpStatus.NO_CONTENT);
        assertThat(call(HttpMethod.GET, "/ci_gauge/assets/gauge.js", "ci_user", Role.USER, null, String.class)
                .getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        assertThat(call(HttpMethod.DELETE, "/ci_gauge", "ci_dev", Role.DEVELOPER, null, String.class).getStatusCode())
                .isEqualTo(HttpStatus.NO_CONTENT);
        assertThat(HOME.resolve("web/customitems/ci_gauge")).doesNotExist();
        assertThat(call(HttpMethod.GET, "/ci_gauge", "ci_user", Role.USER, null, String.class).getStatusCode())
                .isEqualTo(HttpStatus.NOT_FOUND);
    }

    @Test
    void badIdsAndPlainUsersAreRefused() {
        assertThat(call(HttpMethod.POST, "", "ci_dev", Role.DEVELOPER, Map.of("id", "ci/x"), Map.class).getStatusCode())
                .isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(call(HttpMethod.GET, "/ci..x", "ci_user", Role.USER, null, Map.class).getStatusCode())
                .isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(call(HttpMethod.PUT, "/ci..x", "ci_dev", Role.DEVELOPER, Map.of("name", "x"), Map.class).getStatusCode())
                .isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(call(HttpMethod.POST, "", "ci_dev", Role.DEVELOPER, Map.of("id", "ci_esc", "assets", Map.of("..\\x.js", "")),
                Map.class).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);

        ResponseEntity<Map> plain = call(HttpMethod.POST, "", "ci_user", Role.USER, Map.of("id", "ci_plain"), Map.class);
        assertThat(plain.getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
        assertThat(plain.getBody()).containsEntry("errorCode", "Forbidden");
        assertThat(putAsset("/ci_esc/assets/a.css", "ci_user", Role.USER, new byte[] {1}).getStatusCode())
                .isEqualTo(HttpStatus.FORBIDDEN);
        assertThat(call(HttpMethod.DELETE, "/ci_esc", "ci_user", Role.USER, null, String.class).getStatusCode())
                .isEqualTo(HttpStatus.FORBIDDEN);
        assertThat(HOME.resolve("web/customitems/ci_plain")).doesNotExist();
    }
}
