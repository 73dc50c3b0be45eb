/*
 * Exercises the /api/filetransfer endpoints as users of different roles: listing, reading,
 * tailing, opening, downloading and zipping files, saving text and raw bytes, and creating,
 * uploading, renaming and deleting files, along with the folder confinement around all of them.
 * The helpers build each request with the base's credential helpers and fill {name} placeholders
 * from trailing arguments. One test grants a file permission through /api/auth before listing, and
 * the last one writes web/cfg/filetransfer.conf to change which extensions a folder accepts.
 */
package com.norsavia.web.dashboard.files;

import static org.assertj.core.api.Assertions.assertThat;

import com.norsavia.web.dashboard.auth.models.Role;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

class FileTransferTest extends FilesTestBase {

    /**
     * vars fill the URI template placeholders in order, so the client encodes the values instead
     * of having them pasted into the string.
     */
    private <T> ResponseEntity<T> call(HttpMethod method, String username, Role role, Object body, Class<T> type,
                                       String url, Object... vars) {
        return rest.exchange("/api/filetransfer/" + url, method, as(username, role, body), type, vars);
    }

    private ResponseEntity<String> get(String username, Role role, String url, Object... vars) {
        return call(HttpMethod.GET, username, role, null, String.class, url, vars);
    }

    /**
     * Keeps only each entry's fileName, sorted, so the assertions do not depend on the server's
     * listing order.
     */
    private List<String> listNames(String username, Role role, String folder, String ext, boolean listFolders) {
        Map<?, ?>[] infos = call(HttpMethod.GET, username, role, null, Map[].class,
                "list?folder={f}&ext={e}&listFolders={l}", folder, ext, listFolders).getBody();
        return Arrays.stream(infos).map(i -> (String) i.get("fileName")).sorted().toList();
    }

    @Test
    void listsReadsAndTailsFiles() throws IOException {
        write("logs/ft_list/a.log", "line1\nline2\nline3\nline4\n");
        write("logs/ft_list/b.TXT", "bee");
        write("logs/ft_list/c.csv", "Time,X\n");
        Files.createDirectories(HOME.resolve("logs/ft_list/sub.d"));

        // The extension list may have spaces after commas and matches case-insensitively, so b.TXT
        // passes .txt; c.csv and the folder sub.d are left out.
        assertThat(listNames("ft_user", Role.USER, "logs/ft_list", ".log, .txt", false)).containsExactly("a.log", "b.TXT");
        // With listFolders set, sub.d is added even though its name matches neither extension.
        assertThat(listNames("ft_user", Role.USER, "logs/ft_list", ".log,.txt", true)).containsExactly("a.log", "b.TXT", "sub.d");
        // An empty filter lists everything: three files plus sub.d makes four entries, even with
        // listFolders false.
        assertThat(listNames("ft_user", Role.USER, "logs/ft_list", "", false)).hasSize(4);

        // The file parameter may carry a subpath below the folder.
        assertThat(get("ft_user", Role.USER, "read?folder=logs&file=ft_list/b.TXT").getBody()).isEqualTo("bee");
        // 14 bytes from the end start inside "line2": that partial line is dropped
        assertThat(get("ft_user", Role.USER, "tail?folder=logs&file=ft_list/a.log&size=14").getBody())
                .isEqualTo("line3\nline4\n");
        // a.log above holds 24 bytes, so the last 14 start at offset 10, the "2" of line2, and
        // "2\n" is dropped; a missing file gets 400 here, while open answers 404.
        assertThat(get("ft_user", Role.USER, "tail?folder=logs&file=ft_list/none.log&size=14").getStatusCode())
                .isEqualTo(HttpStatus.BAD_REQUEST);
    }

    @Test
    void readRightsHideFilesFromUsersOutsideTheGroup() throws IOException {
        Path secret = write("logs/ft_rights/secret.log", "s");
        write("logs/ft_rights/open.log", "o");
        // The administrator creates ft_readers and then looks up its id by name, since the create
        // response is not read.
        rest.postForEntity("/api/auth/groups", as("ft_admin", Role.ADMINISTRATOR, Map.of("groupName", "ft_readers")), String.class);
        Map<?, ?>[] groups = rest.exchange("/api/auth/groups", HttpMethod.GET, as("ft_admin", Role.ADMINISTRATOR, null), Map[].class).getBody();
        Object groupId = Arrays.stream(groups).filter(g -> "ft_readers".equals(g.get("groupName"))).findFirst().get().get("id");
        // The group gets only non-interactive read on secret.log, keyed by the file's real
        // absolute path; ft_user is never added to the group.
        Map<String, Object> readOnly = Map.of("groupId", groupId, "canNonInteractiveRead", true);
        assertThat(rest.postForEntity("/api/auth/permissions/save", as("ft_admin", Role.ADMINISTRATOR, Map.of(
                "resourceType", "File", "resourceName", secret.toRealPath().toString(), "permissions", List.of(readOnly))),
                String.class).getStatusCode()).isEqualTo(HttpStatus.OK);

        // open.log has no permission entry and stays listed, while secret.log is hidden from the
        // listing and a direct read is refused with 400.
        assertThat(listNames("ft_user", Role.USER, "logs/ft_rights", "", false)).containsExactly("open.log");
        ResponseEntity<String> refused = get("ft_user", Role.USER, "read?folder=logs/ft_rights&file=secret.log");
        assertThat(refused.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(refused.getBody()).contains("Insufficient priviledge");
        // The administrator still sees both files without being added to the group.
        assertThat(listNames("ft_admin", Role.ADMINISTRATOR, "logs/ft_rights", "", false)).containsExactly("open.log", "secret.log");
    }

    @Test
    void opensDownloadsAndZipsFiles() throws IOException {
        write("datafiles/ft_dl/report.txt", "hello");
        write("datafiles/ft_dl/inner/x.csv", "Time,X\n1,2\n");

        // open serves the file inline as text/plain with a Content-Length of 5, the byte count of
        // "hello".
        ResponseEntity<byte[]> open = call(HttpMethod.GET, "ft_user", Role.USER, null, byte[].class,
                "open?folder=datafiles/ft_dl&file=report.txt");
        assertThat(open.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(open.getHeaders().getContentType()).isEqualTo(MediaType.TEXT_PLAIN);
        assertThat(open.getHeaders().getFirst(HttpHeaders.CONTENT_DISPOSITION)).isEqualTo("inline;filename=report.txt");
        assertThat(open.getHeaders().getContentLength()).isEqualTo(5);
        assertThat(new String(open.getBody(), StandardCharsets.UTF_8)).isEqualTo("hello");
        // A missing file is 404 for open, unlike tail's 400.
        assertThat(get("ft_user", Role.USER, "open?folder=datafiles/ft_dl&file=none.txt").getStatusCode())
                .isEqualTo(HttpStatus.NOT_FOUND);

        // The asserted difference from open is the attachment disposition.
        ResponseEntity<String> download = get("ft_user", Role.USER, "download?folder=datafiles/ft_dl/inner&file=x.csv");
        assertThat(download.getHeaders().getFirst(HttpHeaders.CONTENT_DISPOSITION)).isEqualTo("attachment;filename=x.csv");
        assertThat(download.getBody()).isEqualTo("Time,X\n1,2\n");

        // downloadzip packs the whole folder named by file and names the archive after it; entry
        // names are relative to that folder, so the subfolder file appears as inner/x.csv.
        ResponseEntity<byte[]> zip = call(HttpMethod.GET, "ft_user", Role.USER, null, byte[].class,
                "downloadzip?folder=datafiles&file=ft_dl");
        assertThat(zip.getHeaders().getFirst(HttpHeaders.CONTENT_DISPOSITION)).isEqualTo("attachment;filename=ft_dl.zip");
        Map<String, String> entries = new HashMap<>();
        // Reads every entry into a map of name to UTF-8 text, so containsOnly can also rule out
        // extra entries.
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.getBody()))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                entries.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertThat(entries).containsOnly(Map.entry("report.txt", "hello"), Map.entry("inner/x.csv", "Time,X\n1,2\n"));

        // exists answers with the status alone: 200 or 404.
        assertThat(get("ft_user", Role.USER, "exists?folder=datafiles/ft_dl&file=report.txt").getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(get("ft_user", Role.USER, "exists?folder=datafiles/ft_dl&file=none.txt").getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }

    /**
     * Every save targets the reports folder; only the user, the name and the content vary.
     */
    private ResponseEntity<String> save(String username, Role role, String fileName, String content) {
        return call(HttpMethod.POST, username, role, Map.of("folder", "reports", "fileName", fileName, "content", content),
                String.class, "save");
    }

    @Test
    void savingFollowsTheRoles() throws IOException {
        // A READ_ONLY_USER cannot save, and nothing is written.
        assertThat(save("ft_reader", Role.READ_ONLY_USER, "ft_save.txt", "x").getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(Files.exists(HOME.resolve("reports/ft_save.txt"))).isFalse();
        Files.createDirectories(HOME.resolve("reports"));
        // A USER may create a new file but not replace it: the second save gets 400 with "File
        // exists".
        assertThat(save("ft_user", Role.USER, "ft_save.txt", "first").getStatusCode()).isEqualTo(HttpStatus.OK);
        ResponseEntity<String> overwrite = save("ft_user", Role.USER, "ft_save.txt", "second");
        assertThat(overwrite.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(overwrite.getBody()).contains("File exists");
        // A DEVELOPER's save replaces the existing file, as the read-back of "third" shows.
        assertThat(save("ft_dev", Role.DEVELOPER, "ft_save.txt", "third").getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(Files.readString(HOME.resolve("reports/ft_save.txt"))).isEqualTo("third");

        // a plain page is saved, pages with scripts (.html and .htm alike) are not
        assertThat(save("ft_dev", Role.DEVELOPER, "ft_page.html", "<html><body><h1>Shift report</h1></body></html>")
                .getStatusCode()).isEqualTo(HttpStatus.OK);
        // Both a script tag and a javascript: link are caught, and a refused page is not written,
        // as the missing ft_bad.htm shows.
        assertThat(save("ft_dev", Role.DEVELOPER, "ft_bad.html", "<p>x</p><script>alert(1)</script>").getBody()).contains("embedded scripts");
        assertThat(save("ft_dev", Role.DEVELOPER, "ft_bad.htm", "<a href=\"javascript:go()\">x</a>").getBody()).contains("embedded scripts");
        assertThat(HOME.resolve("reports/ft_bad.htm")).doesNotExist();

        // savefile takes raw octet-stream bytes, with folder and file name joined in the name
        // parameter.
        HttpHeaders headers = bearer(token("ft_user", Role.USER));
        headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
        HttpEntity<byte[]> bytes = new HttpEntity<>(new byte[] {1, 2, 3}, headers);
        assertThat(rest.postForEntity("/api/filetransfer/savefile?name=reports/ft_bytes.dat", bytes, String.class)
                .getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(Files.readAllBytes(HOME.resolve("reports/ft_bytes.dat"))).containsExactly(1, 2, 3);
        // The same name posted again by the same USER is refused, so savefile does not overwrite
        // either.
        assertThat(rest.postForEntity("/api/filetransfer/savefile?name=reports/ft_bytes.dat", bytes, String.class)
                .getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
    }

    @Test
    void developerManagesFilesAndFolders() throws IOException {
        Files.createDirectories(HOME.resolve("web/public"));
        Files.createDirectories(HOME.resolve("datafiles"));
        // Creating a folder needs DEVELOPER: the USER gets 400, and the folder exists only after
        // the developer's call.
        assertThat(call(HttpMethod.POST, "ft_user", Role.USER, null, String.class, "newfolder?parent=datafiles&name=ft_new")
                .getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(call(HttpMethod.POST, "ft_dev", Role.DEVELOPER, null, String.class, "newfolder?parent=datafiles&name=ft_new")
                .getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(HOME.resolve("datafiles/ft_new")).isDirectory();

        String upload = "/api/filetransfer/upload?folder=web/public";
        // The 16 PNG signature bytes pass the content check for a .png name in web/public.
        assertThat(rest.postForEntity(upload, multipart("ft_dev", Role.DEVELOPER, "ft_logo.png", PNG), String.class)
                .getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(HOME.resolve("web/public/ft_logo.png")).hasBinaryContent(PNG);
        // A .png holding text is refused as not matching, an .exe as not allowed and a USER for
        // privilege; the refused fake leaves no file behind.
        assertThat(rest.postForEntity(upload, multipart("ft_dev", Role.DEVELOPER, "ft_fake.png", "not an image".getBytes()),
                String.class).getBody()).contains("content does not match");
        assertThat(rest.postForEntity(upload, multipart("ft_dev", Role.DEVELOPER, "ft_tool.exe", PNG), String.class)
                .getBody()).contains("not allowed");
        assertThat(rest.postForEntity(upload, multipart("ft_user", Role.USER, "ft_logo3.png", PNG), String.class)
                .getBody()).contains("Insufficient priviledge");
        assertThat(HOME.resolve("web/public/ft_fake.png")).doesNotExist();

        // Both names are relative to the home, so rename also moves a file between folders, here
        // from web/public into the new folder.
        assertThat(call(HttpMethod.POST, "ft_dev", Role.DEVELOPER, null, String.class,
                "rename?oldName=web/public/ft_logo.png&newName=datafiles/ft_new/logo.png").getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(HOME.resolve("datafiles/ft_new/logo.png")).hasBinaryContent(PNG);

        // The folder still holds logo.png; USER is refused, and the DEVELOPER delete removes the
        // folder with its content.
        assertThat(call(HttpMethod.DELETE, "ft_user", Role.USER, null, String.class, "delete?folder=datafiles&file=ft_new")
                .getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(call(HttpMethod.DELETE, "ft_dev", Role.DEVELOPER, null, String.class, "delete?folder=datafiles&file=ft_new")
                .getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(HOME.resolve("datafiles/ft_new")).doesNotExist();

        // only the platform's own folders are reachable
        for (String url : List.of("list?folder=web/cfg&ext=", "read?folder=apps&file=../web/cfg/README.txt",
                "exists?folder=web&file=db")) {
            // web/cfg, a ../ path out of apps, and web/db all fail for a DEVELOPER too, each with
            // 400 and the same message.
            ResponseEntity<String> outside = get("ft_dev", Role.DEVELOPER, url);
            assertThat(outside.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
            assertThat(outside.getBody()).contains("outside allowed directory");
        }
    }

    @Test
    void uploadTypesComeFromTheConfFileAndZipsAreExtracted() throws IOException {
        Files.createDirectories(HOME.resolve("reports"));
        String upload = "/api/filetransfer/upload?folder=reports&extractzip=true";
        // Two entries under ft_zip/: a page without scripts and a stylesheet.
        byte[] pages = zip("ft_zip/index.html", "<html><body>Line 3</body></html>", "ft_zip/site.css", "h1{}");
        // the built-in types of reports hold no .zip
        assertThat(rest.postForEntity(upload, multipart("ft_dev", Role.DEVELOPER, "ft_pages.zip", pages), String.class)
                .getBody()).contains("not allowed");

        // Conf entries may be written with or without the leading dot and in any case (htm, .ZIP);
        // after this write, .zip is accepted for reports.
        write("web/cfg/filetransfer.conf", "reports = .html, htm, .css, .ZIP\nweb/public = .png\n");
        // With extractzip=true the archive is unpacked in place: its entries land under
        // reports/ft_zip, and the .zip itself is not kept.
        assertThat(rest.postForEntity(upload, multipart("ft_dev", Role.DEVELOPER, "ft_pages.zip", pages), String.class)
                .getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(HOME.resolve("reports/ft_zip/index.html")).hasContent("<html><body>Line 3</body></html>");
        assertThat(HOME.resolve("reports/ft_zip/site.css")).hasContent("h1{}");
        assertThat(HOME.resolve("reports/ft_pages.zip")).doesNotExist();
        // site.css is there now, so extracting the archive again stops at it, and says so
        assertThat(rest.postForEntity(upload, multipart("ft_dev", Role.DEVELOPER, "ft_pages.zip", pages), String.class)
                .getBody()).contains("Unable to extract");

        // a long page is scanned to its end, saved or uploaded
        String longPage = "<p>Line</p>\n".repeat(50_000) + "<script>x()</script>";
        // The page holds 50,000 lines of 12 characters, 600,000 characters, before the script, and
        // save and upload both still reject it.
        assertThat(save("ft_dev", Role.DEVELOPER, "ft_long.html", longPage).getBody()).contains("embedded scripts");
        assertThat(rest.postForEntity("/api/filetransfer/upload?folder=reports", multipart("ft_dev", Role.DEVELOPER,
                "ft_long.html", longPage.getBytes()), String.class).getBody()).contains("embedded scripts");

        // ok.css is valid and comes first, yet the script in bad.html refuses the archive, and
        // bad.html is not written.
        byte[] scripted = zip("ft_zip2/ok.css", "p{}", "ft_zip2/bad.html", "<script>x()</script>");
        assertThat(rest.postForEntity(upload, multipart("ft_dev", Role.DEVELOPER, "ft_bad.zip", scripted), String.class)
                .getBody()).contains("embedded scripts");
        assertThat(HOME.resolve("reports/ft_zip2/bad.html")).doesNotExist();
        // A type the conf leaves out (.exe) is refused inside an archive too, and the archive's
        // folder is never created.
        byte[] exe = zip("ft_zip3/run.exe", "MZ");
        assertThat(rest.postForEntity(upload, multipart("ft_dev", Role.DEVELOPER, "ft_exe.zip", exe), String.class)
                .getBody()).contains("not allowed");
        assertThat(HOME.resolve("reports/ft_zip3")).doesNotExist();

        // a folder the file leaves out takes no upload at all
        Files.createDirectories(HOME.resolve("logs"));
        // logs has no line in the conf, so even real PNG bytes are refused there.
        assertThat(rest.postForEntity("/api/filetransfer/upload?folder=logs", multipart("ft_dev", Role.DEVELOPER, "ft.log", PNG),
                String.class).getBody()).contains("not allowed");
    }
}
