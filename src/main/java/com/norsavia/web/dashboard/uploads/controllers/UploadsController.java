package com.norsavia.web.dashboard.uploads.controllers;

import com.norsavia.common.PlatformSettings;
import com.norsavia.web.dashboard.auth.models.Role;
import com.norsavia.web.dashboard.auth.security.services.GroupManagerService;
import com.norsavia.web.dashboard.auth.security.services.UserDetailsImpl;
import com.norsavia.web.dashboard.common.MessageResponse;
import com.norsavia.web.dashboard.uploads.UploadException;
import com.norsavia.web.dashboard.uploads.payloads.UploadResponse;
import com.norsavia.web.dashboard.utils.FileContentValidator;
import com.norsavia.web.dashboard.utils.HtmlScriptDetector;
import com.norsavia.web.dashboard.utils.PathUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Controller that saves uploaded files beneath the griffin uploads folder
 * (<i>griffin.uploads.folder</i>).
 *
 * Write permission boils down to a single
 * {@link com.norsavia.web.dashboard.auth.security.services.GroupManagerService#canUserWrite(com.norsavia.web.dashboard.auth.security.services.UserDetailsImpl, File)}
 * check on the deepest existing folder.
 */
@CrossOrigin(origins = "http://localhost:8081")
@RestController
@RequestMapping("/api/uploads")
public class UploadsController {

    private static final Logger logger = LoggerFactory.getLogger(UploadsController.class);
    private static final Logger auditLogger = LoggerFactory.getLogger("audit");

    private static final String DEFAULT_UPLOADS_FOLDER = "uploads";

    /**
     * Comma-separated list of file extensions (with or without the leading
     * dot) that are allowed to be uploaded. Any uploaded file whose extension
     * is not in this list is rejected.
     */
    private static final String DEFAULT_ALLOWED_EXTENSIONS = ".jpg,.jpeg,.png,.gif,.bmp,.pdf,.txt,.csv,.json,.xml," +
            ".zip,.doc,.docx,.xls,.xlsx,.ppt,.pptx";

    /**
     * Characters that are never allowed inside a single path element.
     * (Control characters and path separators are also rejected.)
     */
    private static final String ILLEGAL_NAME_CHARS = "";

    @Autowired
    GroupManagerService groupManager;

    /** The root folder uploads are saved into; relative values are resolved against the platform web folder. */
    @Value("${griffin.uploads.folder:}")
    private String uploadsFolder;

    /** Comma-separated list of allowed upload extensions. */
    @Value("${griffin.uploads.allowedextensions:" + DEFAULT_ALLOWED_EXTENSIONS + "}")
    private String allowedExtensions;

    /** Returns the configured uploads root folder (unvalidated). */
    private File getUploadsRoot() {
        String configured = uploadsFolder == null ? "" : uploadsFolder.trim();
        if (configured.isEmpty()) {
            return new File(PlatformSettings.GetWebDirectory(), DEFAULT_UPLOADS_FOLDER);
        }

        File folder = new File(configured);
        if (folder.isAbsolute()) {
            return folder;
        }

        return new File(PlatformSettings.GetWebDirectory(), configured);
    }

    /**
     * Parses the allowed extensions setting into a set of lower-case
     * extensions, each starting with a dot (e.g. {@code .jpg}).
     */
    private Set<String> getAllowedExtensions() {
        String configured = (allowedExtensions == null || allowedExtensions.trim().isEmpty())
                ? DEFAULT_ALLOWED_EXTENSIONS
                : allowedExtensions;

        Set<String> exts = new HashSet<>();
        for (String part : configured.split(",")) {
            String ext = part.trim().toLowerCase(java.util.Locale.ROOT);
            if (ext.isEmpty()) {
                continue;
            }
            if (!ext.startsWith(".")) {
                ext = "." + ext;
            }
            exts.add(ext);
        }
        return exts;
    }

    @PostMapping("/upload")
    public ResponseEntity<UploadResponse> upload(Authentication auth,
                                                 @RequestParam(name = "folder", required = false, defaultValue = "") String folder,
                                                 @RequestParam MultipartFile file) throws Exception {
        UserDetailsImpl currentUser = (UserDetailsImpl) auth.getPrincipal();
        if (currentUser.getRoleId() < Role.USER.getValue()) {
            throw UploadException.forbidden("Insufficient priviledge to upload files");
        }

        File root = getUploadsRoot();
        List<String> segments = parseFolderSegments(folder);
        File targetDir = root;
        for (String segment : segments) {
            targetDir = new File(targetDir, segment);
        }

        // Never allow a request to escape the configured uploads folder.
        targetDir = PathUtils.validateFileWithinDirectory(root, targetDir);

        String fileName = getBaseName(file.getOriginalFilename());
        validateName(fileName, "file name");
        File target = PathUtils.validateFileWithinDirectory(targetDir, new File(targetDir, fileName));

        // Reject file types that are not on the allowed-extension list.
        String ext = getFileExtension(fileName);
        if (!getAllowedExtensions().contains(ext)) {
            throw UploadException.badRequest(
                    "File type " + ext + " is not allowed for upload");
        }

        // Verify that the content's actual magic bytes match the declared
        // extension, so a file cannot sneak past the extension whitelist
        // by renaming (e.g. an executable saved as image.png).
        if (!FileContentValidator.contentMatchesExtension(file, ext)) {
            throw UploadException.badRequest(
                    "File content does not match the declared type " + ext);
        }

        // Scan HTML files for embedded scripts — HTML is text-based and cannot
        // be verified by magic bytes, so we look for known XSS/RCE patterns.
        if (HtmlScriptDetector.isHtmlExtension(ext) && HtmlScriptDetector.containsEmbeddedScripts(file)) {
            throw UploadException.badRequest(
                    "HTML files with embedded scripts are not allowed for security reasons");
        }

        // If the target folder has not been created yet, the deepest existing
        // ancestor folder determines write permission.
        if (!groupManager.canUserWrite(currentUser, deepestExistingFolder(targetDir, root))) {
            throw UploadException.forbidden("Insufficient priviledge to upload to this folder");
        }

        Path targetPath = target.toPath();
        Files.createDirectories(targetPath.getParent());
        try (InputStream in = file.getInputStream()) {
            Files.copy(in, targetPath, StandardCopyOption.REPLACE_EXISTING);
        }

        String relativeFolder = String.join("/", segments);
        UploadResponse response = new UploadResponse();
        response.setFileName(fileName);
        response.setFolder(relativeFolder);
        response.setPath(relativeFolder.isEmpty() ? fileName : relativeFolder + "/" + fileName);
        response.setSize(Files.size(targetPath));

        auditLogger.info("User " + currentUser.getUsername() + " uploaded " + target.getAbsolutePath());

        return ResponseEntity.ok(response);
    }

    /**
     * Parses the {@code folder} parameter — a path relative to the uploads
     * folder, using forward slashes — into its individual (validated)
     * segments. An empty value results in no segments (the uploads folder
     * itself).
     */
    private List<String> parseFolderSegments(String folder) throws UploadException {
        if (folder == null || folder.trim().isEmpty()) {
            return Collections.emptyList();
        }

        String normalized = folder.replace('\\', '/').trim();
        if (normalized.startsWith("/") || normalized.matches("")) {
            throw UploadException.badRequest("Folder must be relative to the uploads folder: '" + folder + "'");
        }

        List<String> segments = new ArrayList<>();
        for (String segment : normalized.split("/")) {
            String name = segment.trim();
            if (name.isEmpty()) {
                continue;
            }
            validateName(name, "folder name");
            segments.add(name);
        }
        return segments;
    }

    /**
     * Validates a single path element (file or folder name), rejecting
     * anything that could be used to escape the uploads folder or name an
     * arbitrary file on the system.
     */
    private void validateName(String name, String what) throws UploadException {
        if (name == null || name.trim().isEmpty()) {
            throw UploadException.badRequest("" + what + " is required");
        }

        if (".".equals(name) || "..".equals(name)) {
            throw UploadException.badRequest("Invalid " + what + ": '" + name + "'");
        }

        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '/' || c == '\\' || c < 32 || ILLEGAL_NAME_CHARS.indexOf(c) >= 0) {
                throw UploadException.badRequest("Invalid " + what + ": '" + name + "'");
            }
        }
    }

    /**
     * Returns the deepest existing ancestor of {@code targetDir} (or the
     * uploads root if none exists) — the folder whose group membership
     * determines whether the current user may create the target folder.
     */
    private File deepestExistingFolder(File targetDir, File root) {
        File folder = targetDir;
        while (folder != null && !folder.isDirectory()) {
            folder = folder.getParentFile();
        }
        return folder == null ? root : folder;
    }

    /** Returns the final element of a (possibly path-qualified) file name. */
    private String getBaseName(String fileName) {
        if (fileName == null) {
            return "";
        }

        String name = fileName.replace('\\', '/');
        int slash = name.lastIndexOf('/');
        if (slash >= 0) {
            name = name.substring(slash + 1);
        }
        return name.trim();
    }

    /**
     * Returns the lower-case extension of a file name including its leading
     * dot (e.g. {@code .pdf}), or an empty string if the name has no
     * extension.
     */
    private String getFileExtension(String fileName) {
        if (fileName == null) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        if (dot < 0 || dot >= fileName.length() - 1) {
            return "";
        }
        return fileName.substring(dot).toLowerCase(java.util.Locale.ROOT);
    }

    @ExceptionHandler(UploadException.class)
    public ResponseEntity<MessageResponse> handleUploadException(UploadException ex) {
        logger.warn("Upload rejected: {}", ex.getMessage());

        return ResponseEntity
                .status(ex.getStatus())
                .body(new MessageResponse("Error: " + ex.getMessage()));
    }

    @ExceptionHandler(Exception.class)
    public ResponseEntity<MessageResponse> handleAllExceptions(Exception ex) {
        logger.error("Error in uploads controller", ex);

        return ResponseEntity
                .status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new MessageResponse("Error: " + ex.getMessage()));
    }
}
