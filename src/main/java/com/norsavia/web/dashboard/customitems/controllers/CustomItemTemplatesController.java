/*
 * Serves custom item templates stored as folders on disk: listing, reading manifests, streaming
 * assets, and, for callers at or above the Developer role, creating, updating and deleting them.
 * Every id or file name from a request passes through validateSegment and then
 * PathUtils.validateFileWithinDirectory before any file is touched. Manifests are read with one
 * shared Jackson mapper and then normalised by applyDefaults, so the id, name, version and icon in
 * any response come partly from the folder rather than from the file. Writes rebuild the whole
 * manifest from the request with a new version. TemplateException maps to its own status, and any
 * other exception becomes a 500.
 */
package com.norsavia.web.dashboard.customitems.controllers;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norsavia.common.PlatformSettings;
import com.norsavia.web.dashboard.auth.models.Role;
import com.norsavia.web.dashboard.auth.security.services.UserDetailsImpl;
import com.norsavia.web.dashboard.customitems.TemplateException;
import com.norsavia.web.dashboard.customitems.payloads.ErrorResponse;
import com.norsavia.web.dashboard.customitems.payloads.TemplateManifest;
import com.norsavia.web.dashboard.customitems.payloads.TemplateSummary;
import com.norsavia.web.dashboard.customitems.payloads.TemplateWriteRequest;
import com.norsavia.web.dashboard.utils.PathUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/**
 * REST endpoints for the file-backed custom item templates.
 * Each template is a folder under {@code <HOME>/web/customitems}:
 *
 * <pre>
 *   web/customitems/&lt;id&gt;/
 *     manifest.json
 *     icon image and other asset files
 * </pre>
 *
 * Create / update / delete / asset writes require the Developer role.
 */
@CrossOrigin(origins = "http://localhost:8081")
@RestController
@RequestMapping("/api/customitemtemplates")
public class CustomItemTemplatesController {

    private static final Logger logger = LoggerFactory.getLogger(CustomItemTemplatesController.class);
    /**
     * Separate "audit" logger category, so records of who changed which template can be routed
     * apart from ordinary diagnostics.
     */
    private static final Logger auditLogger = LoggerFactory.getLogger("audit");

    /** Folder under the platform home directory holding the custom item templates. */
    private static final String CUSTOM_ITEMS_FOLDER = "web/customitems";

    private static final String MANIFEST_FILE = "manifest.json";
    /**
     * The order matters: resolveIconFile probes icon.png, then icon.gif, icon.jpg and icon.jpeg,
     * and stops at the first one that exists. isIconFile matches these endings case-insensitively.
     */
    private static final String[] ICON_EXTENSIONS = {".png", ".gif", ".jpg", ".jpeg"};

    /**
     * One mapper is shared by every request; the constructor configures it before any request can
     * use it.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    public CustomItemTemplatesController() {
        // Ignore manifest fields that TemplateManifest does not know about.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Rebuilt from the platform home directory on each call; nothing is cached.
     */
    private File getTemplatesRoot() {
        return new File(PlatformSettings.GetHomeDirectory(), CUSTOM_ITEMS_FOLDER);
    }

    // ---------------------------------------------------------------------
    // Read endpoints
    // ---------------------------------------------------------------------

    @GetMapping
    public List<TemplateSummary> listTemplates(Authentication auth) {
        // listFiles returns null when the root is missing or is not a directory, and then the
        // result is an empty list. The File API guarantees no order, so the summaries come back in
        // whatever order the file system returns.
        File root = getTemplatesRoot();
        List<TemplateSummary> summaries = new ArrayList<>();
        File[] folders = root.listFiles(File::isDirectory);
        if (folders == null) {
            return summaries;
        }
        for (File folder : folders) {
            File manifestFile = new File(folder, MANIFEST_FILE);
            // Folders without a manifest.json are skipped silently, while unreadable manifests are
            // logged and skipped, so one broken template never fails the whole listing.
            if (!manifestFile.isFile()) {
                continue;
            }
            try {
                TemplateManifest manifest = objectMapper.readValue(manifestFile, TemplateManifest.class);
                applyDefaults(manifest, folder);
                summaries.add(manifest.toSummary());
            } catch (Exception ex) {
                logger.warn("Skipping custom template '{}': unable to read manifest ({})", folder.getName(), ex.getMessage());
            }
        }
        return summaries;
    }

    @GetMapping("/{id}")
    public TemplateManifest getManifest(Authentication auth, @PathVariable String id,
                                        @RequestParam(name = "version", required = false) Integer version)
            throws Exception {
        // loadManifest returns 404 for both a missing folder and a folder without a manifest.
        File folder = getValidatedTemplateDir(id);
        return loadManifest(folder, id);
    }

    @GetMapping("/{id}/assets/{file}")
    public ResponseEntity<StreamingResponseBody> getAsset(Authentication auth, @PathVariable String id,
                                                         @PathVariable String file,
                                                         @RequestParam(name = "version", required = false) Integer version)
            throws Exception {
        File folder = getValidatedTemplateDir(id);
        File assetFile = getValidatedAssetFile(folder, file);

        if (!assetFile.isFile()) {
            throw TemplateException.notFound("Asset '" + file + "' does not exist");
        }

        HttpHeaders headers = new HttpHeaders();
        // The content type comes from the requested name's extension only. nosniff keeps the
        // browser from overriding it, and Content-Length is the file size at the moment the
        // headers are built.
        headers.add(HttpHeaders.CONTENT_TYPE, resolveContentType(file));
        headers.add("X-Content-Type-Options", "nosniff");
        headers.add(HttpHeaders.CONTENT_DISPOSITION, "inline;filename=" + assetFile.getName());
        headers.add(HttpHeaders.CONTENT_LENGTH, Long.toString(assetFile.length()));

        // The body runs after this method returns, once the 200 status and headers are committed.
        // An IOException mid-stream is logged and not rethrown, so the client receives a shorter
        // body.
        StreamingResponseBody body = outputStream -> {
            try (InputStream inputStream = new FileInputStream(assetFile)) {
                byte[] buffer = new byte[8192];
                int length;
                // read returns -1 only at end of stream; a zero-length read writes nothing and
                // loops again.
                while ((length = inputStream.read(buffer)) >= 0) {
                    outputStream.write(buffer, 0, length);
                }
                outputStream.flush();
            } catch (IOException ex) {
                logger.error("Error streaming custom template asset {}", assetFile.getAbsolutePath(), ex);
            }
        };

        return new ResponseEntity<>(body, headers, HttpStatus.OK);
    }

    // ---------------------------------------------------------------------
    // Write endpoints (Developer role required)
    // ---------------------------------------------------------------------

    @PostMapping
    public ResponseEntity<TemplateSummary> createTemplate(Authentication auth,
                                                          @RequestBody TemplateWriteRequest request) throws Exception {
        // The role check runs before any validation or disk access, so an under-privileged caller
        // gets 403 even for a malformed id.
        requireDeveloper(auth);

        String id = request.getId();
        if (id == null || id.trim().isEmpty()) {
            throw TemplateException.badRequest("Template id is required");
        }
        File folder = getValidatedTemplateDir(id);

        // An existing folder, even one without a manifest, counts as a conflict. mkdirs also
        // creates the templates root if it is missing.
        if (folder.exists()) {
            throw TemplateException.conflict("Template '" + id + "' already exists");
        }
        if (!folder.mkdirs()) {
            throw new TemplateException(HttpStatus.INTERNAL_SERVER_ERROR, "InternalError", "Unable to create template folder");
        }

        TemplateManifest manifest = toManifest(request, id, 1);
        // The manifest is written before the inline assets, and the version always starts at 1.
        writeManifest(folder, manifest);
        writeInlineAssets(folder, request.getAssets());

        auditLogger.info("User {} created custom template {}", principalName(auth), id);
        return ResponseEntity.status(HttpStatus.CREATED).body(manifest.toSummary());
    }

    @PutMapping("/{id}")
    public ResponseEntity<TemplateSummary> updateTemplate(Authentication auth, @PathVariable String id,
                                                          @RequestBody TemplateWriteRequest request) throws Exception {
        requireDeveloper(auth);

        File folder = getValidatedTemplateDir(id);
        TemplateManifest existing = loadManifest(folder, id);
        // loadManifest has already defaulted a null version to 1, so the null branch does not
        // occur after it. A stored version 3 becomes 4, and a manifest with no version reads as 1
        // and becomes 2.
        int nextVersion = (existing.getVersion() == null ? 1 : existing.getVersion()) + 1;

        // The new manifest takes every field from the request, so a field left out of the request,
        // such as description, becomes null. Asset files not named in the request stay on disk,
        // because writeInlineAssets only writes.
        TemplateManifest manifest = toManifest(request, id, nextVersion);
        writeManifest(folder, manifest);
        writeInlineAssets(folder, request.getAssets());

        auditLogger.info("User {} updated custom template {} (version {})", principalName(auth), id, nextVersion);
        return ResponseEntity.ok(manifest.toSummary());
    }

    @PutMapping("/{id}/assets/{file}")
    public ResponseEntity<Void> putAsset(Authentication auth, @PathVariable String id,
                                         @PathVariable String file, @RequestBody byte[] content) throws Exception {
        requireDeveloper(auth);

        File folder = getValidatedTemplateDir(id);
        // An asset can only be added to an existing template folder. Files.write creates the file
        // or truncates an existing one before writing.
        if (!folder.isDirectory()) {
            throw TemplateException.notFound("Template '" + id + "' does not exist");
        }
        File assetFile = getValidatedAssetFile(folder, file);
        Files.write(assetFile.toPath(), content);

        auditLogger.info("User {} wrote asset {} for custom template {}", principalName(auth), file, id);
        return ResponseEntity.ok().build();
    }

    @DeleteMapping("/{id}")
    public ResponseEntity<Void> deleteTemplate(Authentication auth, @PathVariable String id) throws Exception {
        requireDeveloper(auth);

        File folder = getValidatedTemplateDir(id);
        if (!folder.isDirectory()) {
            throw TemplateException.notFound("Template '" + id + "' does not exist");
        }

        // Files.walk lists a directory before its contents. Reverse order puts deeper paths first,
        // e.g. "x/a.png" before "x", so each directory is empty when its delete runs. Every path is
        // tried, and any that stays is reported as a 500.
        try (Stream<Path> paths = Files.walk(folder.toPath())) {
            if (paths.sorted(Comparator.reverseOrder()).map(Path::toFile).filter(f -> !f.delete()).count() > 0) {
                throw new TemplateException(HttpStatus.INTERNAL_SERVER_ERROR, "InternalError", "Unable to delete template");
            }
        }

        auditLogger.info("User {} deleted custom template {}", principalName(auth), id);
        return ResponseEntity.noContent().build();
    }

    @DeleteMapping("/{id}/assets/{file}")
    public ResponseEntity<Void> deleteAsset(Authentication auth, @PathVariable String id,
                                            @PathVariable String file) throws Exception {
        requireDeveloper(auth);

        File folder = getValidatedTemplateDir(id);
        // The name is validated before the existence check, so a name like "../x" gets 400 rather
        // than 404.
        File assetFile = getValidatedAssetFile(folder, file);
        if (!assetFile.isFile()) {
            throw TemplateException.notFound("Asset '" + file + "' does not exist");
        }
        if (!assetFile.delete()) {
            throw new TemplateException(HttpStatus.INTERNAL_SERVER_ERROR, "InternalError", "Unable to delete asset");
        }

        auditLogger.info("User {} deleted asset {} for custom template {}", principalName(auth), file, id);
        return ResponseEntity.noContent().build();
    }

    // ---------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------

    private TemplateManifest loadManifest(File folder, String id) throws TemplateException {
        // The folder is checked before the manifest file so that either absence gives the same 404
        // text. Jackson's parse and mapping errors are IOExceptions, so a corrupt manifest becomes
        // a 500 whose detail goes only to the log.
        if (!folder.isDirectory()) {
            throw TemplateException.notFound("Template '" + id + "' does not exist");
        }
        File manifestFile = new File(folder, MANIFEST_FILE);
        if (!manifestFile.isFile()) {
            throw TemplateException.notFound("Template '" + id + "' does not exist");
        }
        try {
            TemplateManifest manifest = objectMapper.readValue(manifestFile, TemplateManifest.class);
            applyDefaults(manifest, folder);
            return manifest;
        } catch (IOException ex) {
            logger.error("Unable to parse manifest for custom template {}", id, ex);
            throw new TemplateException(HttpStatus.INTERNAL_SERVER_ERROR, "InternalError", "Unable to read template manifest");
        }
    }

    /**
     * Fills in folder-derived defaults: pin the id to the folder, fall back to the
     * folder name, default the version, and resolve the icon file.
     */
    private void applyDefaults(TemplateManifest manifest, File folder) {
        // The id always comes from the folder name: a manifest in folder "gauge" that says "id":
        // "x" reads back as "gauge".
        manifest.setId(folder.getName());
        if (manifest.getName() == null || manifest.getName().trim().isEmpty()) {
            manifest.setName(folder.getName());
        }
        if (manifest.getVersion() == null) {
            manifest.setVersion(1);
        }
        // The icon is recomputed on every read, so a stored icon that is not an existing image is
        // replaced by a detected one, or by null.
        manifest.setIcon(resolveIconFile(folder, manifest.getIcon()));
    }

    /**
     * Resolves the icon filename: honour the manifest's declared icon when it points
     * at an existing image, otherwise auto-detect — prefer a file named {@code icon.*},
     * then fall back to the first image file in the folder.
     *
     * @return the icon filename (relative to the template folder), or null when none exists
     */
    private String resolveIconFile(File folder, String declared) {
        // The declared name wins only if it has an image extension and exists as a file. For
        // example, "logo.svg", or "logo.png" when the file is absent, falls through to detection.
        if (declared != null && isIconFile(declared) && new File(folder, declared).isFile()) {
            return declared;
        }
        for (String ext : ICON_EXTENSIONS) {
            File named = new File(folder, "icon" + ext);
            if (named.isFile()) {
                return named.getName();
            }
        }
        File[] files = folder.listFiles(File::isFile);
        if (files != null) {
            // Sorting by lowercase name makes the fallback stable across file systems: with
            // "B.png" and "a.gif" present, "a.gif" is chosen.
            Arrays.sort(files, Comparator.comparing(f -> f.getName().toLowerCase(Locale.ROOT)));
            for (File f : files) {
                if (isIconFile(f.getName())) {
                    return f.getName();
                }
            }
        }
        return null;
    }

    private boolean isIconFile(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        for (String ext : ICON_EXTENSIONS) {
            if (lower.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    private TemplateManifest toManifest(TemplateWriteRequest request, String id, int version) throws TemplateException {
        // A null or blank icon is accepted and stored as given, while a non-blank icon without an
        // image extension is rejected with 400. The file's existence is not checked here.
        if (request.getIcon() != null && !request.getIcon().trim().isEmpty() && !isIconFile(request.getIcon())) {
            throw TemplateException.badRequest("icon must be an image file in the template folder (.png, .gif or .jpg)");
        }
        TemplateManifest manifest = new TemplateManifest();
        manifest.setId(id);
        // A missing or blank name falls back to the id, matching what applyDefaults does on read.
        manifest.setName(request.getName() != null && !request.getName().trim().isEmpty() ? request.getName() : id);
        manifest.setDescription(request.getDescription());
        manifest.setVersion(version);
        manifest.setIcon(request.getIcon());
        manifest.setHtml(request.getHtml());
        manifest.setCss(request.getCss());
        manifest.setScript(request.getScript());
        manifest.setConfigSchema(request.getConfigSchema());
        return manifest;
    }

    private void writeManifest(File folder, TemplateManifest manifest) throws IOException {
        // Overwrites the whole manifest file with pretty-printed JSON of the given object.
        objectMapper.writerWithDefaultPrettyPrinter().writeValue(new File(folder, MANIFEST_FILE), manifest);
    }

    /** Writes any inline assets carried by the write request (filename -> content). */
    private void writeInlineAssets(File folder, Map<String, String> assets) throws Exception {
        if (assets == null) {
            return;
        }
        for (Map.Entry<String, String> entry : assets.entrySet()) {
            // Asset keys go through the same validation as file names in URLs. A null value writes
            // an empty file, and an existing file is overwritten.
            File assetFile = getValidatedAssetFile(folder, entry.getKey());
            String value = entry.getValue() == null ? "" : entry.getValue();
            Files.write(assetFile.toPath(), value.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Rejects empty values and any segment that could escape the templates root
     * (path separators, parent references, NUL characters).
     */
    private void validateSegment(String value, String what) throws TemplateException {
        // The blank check comes first, so null never reaches contains.
        if (value == null || value.trim().isEmpty()) {
            throw TemplateException.badRequest(what + " is required");
        }
        // ".." is rejected anywhere in the value, so "a..b" is refused as well as "..". indexOf(0)
        // finds the NUL character.
        if (value.contains("/") || value.contains("\\") || value.contains("..") || value.indexOf(0) >= 0) {
            throw TemplateException.badRequest("Invalid " + what + ": '" + value + "'");
        }
    }

    /**
     * Returns the path that PathUtils yields, whether or not the folder exists; callers do their
     * own existence checks.
     */
    private File getValidatedTemplateDir(String id) throws Exception {
        validateSegment(id, "template id");
        File root = getTemplatesRoot();
        File folder = new File(root, id);
        return PathUtils.validateFileWithinDirectory(root, folder);
    }

    private File getValidatedAssetFile(File templateDir, String file) throws Exception {
        validateSegment(file, "file name");
        File asset = new File(templateDir, file);
        return PathUtils.validateFileWithinDirectory(templateDir, asset);
    }

    private String resolveContentType(String fileName) {
        // Matching is case-insensitive by extension: "Icon.PNG" gives image/png, and any unlisted
        // extension is served as application/octet-stream.
        String lower = fileName.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".html") || lower.endsWith(".htm")) return "text/html; charset=utf-8";
        if (lower.endsWith(".css")) return "text/css; charset=utf-8";
        if (lower.endsWith(".js") || lower.endsWith(".mjs")) return "application/javascript; charset=utf-8";
        if (lower.endsWith(".json")) return "application/json; charset=utf-8";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".svg")) return "image/svg+xml";
        if (lower.endsWith(".webp")) return "image/webp";
        if (lower.endsWith(".gif")) return "image/gif";
        return "application/octet-stream";
    }

    private void requireDeveloper(Authentication auth) throws TemplateException {
        // The principal is cast to UserDetailsImpl. Any role id numerically at or above
        // Role.DEVELOPER's value passes, so the role values act as ordered levels.
        UserDetailsImpl user = (UserDetailsImpl) auth.getPrincipal();
        if (user.getRoleId() < Role.DEVELOPER.getValue()) {
            throw TemplateException.forbidden("Insufficient privilege to manage templates");
        }
    }

    private String principalName(Authentication auth) {
        return ((UserDetailsImpl) auth.getPrincipal()).getUsername();
    }

    @ExceptionHandler(TemplateException.class)
    public ResponseEntity<ErrorResponse> handleTemplateException(TemplateException ex) {
        // Uses the status and code chosen where the exception was created, with the exception
        // message as the user-facing text.
        return ResponseEntity.status(ex.getStatus()).body(new ErrorResponse(ex.getErrorCode(), ex.getMessage()));
    }

    @ExceptionHandler(Exception.class)
    public ResponseEntity<ErrorResponse> handleAllExceptions(Exception ex) {
        logger.error("Error in custom item templates controller", ex);
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new ErrorResponse("InternalError", "Error: " + ex.getMessage()));
    }
}
