/*
 * Serves a REST API that lets an authenticated dashboard user list, read, tail, stream, download
 * (one file or a zipped tree), upload (optionally extracting a zip), save, rename, create folders,
 * delete and test for files below the platform home directory. Most handlers follow the same path:
 * build a path from the request's folder and file under the home directory, pass it through
 * PathUtils against the allowed parent folders fixed in the constructor, ask groupManager for read
 * or write rights on the target and usually its parent, and only then touch the file system.
 * Writing handlers may also gate on the user's role id and, for uploads and saves, on extension
 * and HTML script content. Failures are thrown as plain Exceptions and turned into 400 responses
 * by the handler at the end, while completed downloads, uploads, saves and deletes are also
 * written to the "audit" logger.
 */
package com.norsavia.web.dashboard.filetransfer.controllers;

import com.norsavia.common.PlatformSettings;
import com.norsavia.utils.file.FileUtils;
import com.norsavia.web.dashboard.auth.models.Role;
import com.norsavia.web.dashboard.auth.security.services.GroupManagerService;
import com.norsavia.web.dashboard.auth.security.services.UserDetailsImpl;
import com.norsavia.web.dashboard.auth.security.services.UserDetailsServiceImpl;
import com.norsavia.web.dashboard.common.MessageResponse;
import com.norsavia.web.dashboard.filetransfer.config.FileTransferUploadConfig;
import com.norsavia.web.dashboard.filetransfer.payloads.FileData;
import com.norsavia.web.dashboard.filetransfer.payloads.FileInfo;
import com.norsavia.web.dashboard.utils.FileContentValidator;
import com.norsavia.web.dashboard.utils.HtmlScriptDetector;
import com.norsavia.web.dashboard.utils.PathUtils;

import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Browser calls are accepted from this single origin, and every route below is prefixed with
 * /api/filetransfer.
 */
@CrossOrigin(origins = "http://localhost:8081")
@RestController
@RequestMapping("/api/filetransfer")
public class FileTransferController {
    /**
     * Errors and streaming failures go to the class logger.
     */
    Logger logger = LoggerFactory.getLogger(FileTransferController.class);
    /**
     * A logger named "audit", kept apart from the class logger, so logging configuration can route
     * these per-user records by that name.
     */
    Logger auditLogger = LoggerFactory.getLogger("audit");

    @Autowired
    UserDetailsServiceImpl userService;
    @Autowired
    GroupManagerService groupManager;

    // Allowed path parents for path traversal protection
    private final Path[] allowedPathParents;

    /**
     * Resolves each of the eleven relative folder names under the home directory, e.g.
     * "web/dashboards" becomes <home>/web/dashboards; every handler validates its target against
     * this array. The home directory is read once here, whereas getPath reads it on each call.
     */
    public FileTransferController() {
        // Initialize allowed path parents
        String[] folderStrings = new String[] {
            "apps", "links", "datafiles", "genetictrainers", "models",
            "logs", "python", "reports", "web/dashboards", "web/public", "web/logs"
        };
        allowedPathParents = new Path[folderStrings.length];
        File homeFolder = PlatformSettings.GetHomeDirectory();
        for (int i = 0; i < folderStrings.length; i++) {
            allowedPathParents[i] = new File(homeFolder, folderStrings[i]).toPath();
        }
    }

    /**
     * Joins folder and file under the home directory with no normalization, so ".." segments
     * survive in the result; handlers pass it through validateFileWithinAllowedPaths and work on
     * the returned file.
     */
    private Path getPath(String folder, String file) {
        File parent = new File(PlatformSettings.GetHomeDirectory(), folder);
        return new File(parent, file).toPath();
    }

    /**
     * Treats the whole string as a path relative to the home directory; used where the client
     * sends one combined path, as in savefile, rename, list and the zip extraction root.
     */
    private Path getPath(String file) {
        return new File(PlatformSettings.GetHomeDirectory(), file).toPath();
    }

    /**
     * Returns the text from the last dot on, lower-cased and including the dot: "Report.TAR.GZ"
     * gives ".gz", "notes." and "README" give "", and ".bashrc" gives ".bashrc" because a dot at
     * index 0 still counts.
     */
    private String getFileExtension(String filename) {
        if (filename == null) return "";
        int lastDot = filename.lastIndexOf('.');
        if (lastDot >= 0 && lastDot < filename.length() - 1) {
            return filename.substring(lastDot).toLowerCase();
        }
        return "";
    }

    /**
     * Streams a file for display: a content type guessed from the name is sent inline, while a
     * name with no known type is sent as an octet-stream attachment; a missing file gives an empty
     * 404.
     */
    @GetMapping("/open")
    public ResponseEntity<StreamingResponseBody> open(Authentication auth, @RequestParam String folder, @RequestParam String file) throws Exception {
        // The cast assumes the security configuration stores a UserDetailsImpl as principal; any
        // other principal raises ClassCastException, which the exception handler reports as a 400.
        UserDetailsImpl user = ((UserDetailsImpl) auth.getPrincipal());
        Path path = getPath(folder, file);
        // Validate path within allowed boundaries
        File validatedFile = PathUtils.validateFileWithinAllowedPaths(allowedPathParents, path.toFile());
        Path downloadPath = validatedFile.toPath();
        // Read rights are needed on both the containing folder and the file itself; either refusal
        // ends the request before any header is built.
        if (!groupManager.canUserReadNonInteractively(user, downloadPath.getParent().toFile())) {
            throw new Exception("Insufficient priviledge");
        }
        if (!groupManager.canUserReadNonInteractively(user, downloadPath.toFile())) {
            throw new Exception("Insufficient priviledge");
        }
        HttpHeaders headers = new HttpHeaders();
        // The type is guessed from the requested name, not from the validated path or the file's
        // bytes.
        String contentType = URLConnection.guessContentTypeFromName(file);
        if (contentType == null || contentType.isEmpty()) {
            headers.add("Content-Type", "application/octet-stream");
            headers.add("Content-Disposition", "attachment;filename=" + file);
        } else {
            headers.add("Content-Type", contentType);
            headers.add("Content-Disposition", "inline;filename=" + file);
        }
        // Existence is tested only after both rights checks pass, so a readable but missing file
        // yields 404 with no body rather than an exception.
        if (downloadPath.toFile().exists()) {
            // The length is taken from the file's size at request time, before the body is
            // written.
            headers.add("Content-Length", Long.toString(Files.size(downloadPath)));
            auditLogger.info("User " + user.getUsername() + " downloaded " + downloadPath.toString());
            
            // The lambda runs after this method returns, once Spring starts writing the response;
            // by then status and headers are committed, so read errors can only be logged. It
            // copies 1024-byte chunks until read returns -1.
            StreamingResponseBody responseBody = out -> {
                File downloadFile = downloadPath.toFile();
                try (InputStream inputStream = new FileInputStream(downloadFile)) {
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) >= 0) {
                        out.write(buffer, 0, bytesRead);
                    }
                    out.flush();
                } catch (IOException e) {
                    logger.error("Exception while reading and streaming data {} ", e);
                }
            };
            return new ResponseEntity<>(responseBody, headers, HttpStatus.OK);
        } else {
            logger.error("Unable to find file " + downloadPath.toString());
            return new ResponseEntity<>(HttpStatus.NOT_FOUND);
        }
    }

    /**
     * Always sends the file as an octet-stream attachment, writing headers straight onto the
     * servlet response and copying 4096-byte chunks.
     */
    @GetMapping("/download")
    public StreamingResponseBody download(Authentication auth, @RequestParam String folder, @RequestParam String file, HttpServletResponse response) throws Exception {
        UserDetailsImpl user = ((UserDetailsImpl) auth.getPrincipal());
        Path path = getPath(folder, file);
        // Validate path within allowed boundaries
        File validatedFile = PathUtils.validateFileWithinAllowedPaths(allowedPathParents, path.toFile());
        Path downloadPath = validatedFile.toPath();
        if (!groupManager.canUserReadNonInteractively(user, downloadPath.getParent().toFile())) {
            throw new Exception("Insufficient priviledge");
        }
        if (!groupManager.canUserReadNonInteractively(user, downloadPath.toFile())) {
            throw new Exception("Insufficient priviledge");
        }
        response.setContentType("application/octet-stream");
        response.setHeader(HttpHeaders.CONTENT_DISPOSITION, "attachment;filename=" + file);
        // The audit line records the raw folder and file strings from the request and is written
        // before any byte is streamed.
        auditLogger.info("User " + user.getUsername() + " downloaded " + file + " from " + folder);
        StreamingResponseBody responseBody = out -> {
            File downloadFile = downloadPath.toFile();
            // Existence is checked only inside the stream, so a missing file gives a 200 response
            // with an empty body instead of a 404.
            if (downloadFile.exists()) {
                try (InputStream inputStream = new FileInputStream(downloadFile)) {
                    byte[] buffer = new byte[4096];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) >= 0) {
                        out.write(buffer, 0, bytesRead);
                    }
                    out.flush();
                } catch (IOException e) {
                    logger.error("Exception while reading and streaming data {} ", e);
                }
            }
        };
        return responseBody;
    }

    /**
     * Zips a single file or a whole directory tree into the response; unlike open and download,
     * only the target's read right is checked up front, and each file is checked again while the
     * archive is built.
     */
    @GetMapping(path = "/downloadzip")
    public StreamingResponseBody downloadZip(Authentication auth, @RequestParam String folder, @RequestParam String file, HttpServletResponse response) throws Exception {
        UserDetailsImpl user = ((UserDetailsImpl) auth.getPrincipal());
        Path path = getPath(folder, file);
        // Validate path within allowed boundaries
        File validatedFile = PathUtils.validateFileWithinAllowedPaths(allowedPathParents, path.toFile());
        Path downloadPath = validatedFile.toPath();
        if (!groupManager.canUserReadNonInteractively(user, downloadPath.toFile())) {
            throw new Exception("Insufficient priviledge");
        }
        // A blank or whitespace-only file name falls back to the last component of the validated
        // path: folder "reports" with file "" resolves to <home>/reports, so the client receives
        // "reports.zip".
        if (file.trim().isEmpty()) {
            file = downloadPath.getFileName().toString();
        }
        
        response.setContentType("application/zip");
        response.setHeader(HttpHeaders.CONTENT_DISPOSITION, "attachment;filename=" + file + ".zip");
        response.addHeader("Pragma", "no-cache");
        response.addHeader("Expires", "0");
        // Audited before streaming, with the resolved absolute path rather than the raw file
        // parameter.
        auditLogger.info("User " + user.getUsername() + " downloaded zip of " + downloadPath.toString() + " from " + folder);
        StreamingResponseBody responseBody = out -> { 
            if (downloadPath.toFile().exists()) {
                // Both resources close at the end of the block; closing the ZipOutputStream writes
                // the archive's central directory and closes out as well.
                try (ZipOutputStream zipOut = new ZipOutputStream(out);
                     Stream<Path> dirWalk = Files.walk(downloadPath)) {

                    // Files.walk also yields the start path itself; keeping only regular files
                    // means directories get no entries, so empty folders are absent from the
                    // archive.
                    dirWalk
                            .map(Path::toFile)
                            .filter(File::isFile)
                            .forEach(f -> {
                                // Files the user may not read are left out with no error or log
                                // line, so the archive can silently hold fewer files than the
                                // folder.
                                if (groupManager.canUserReadNonInteractively(user, f)) {
                                    try {
                                        // Get relative path from downloadPath
                                        Path relativePath = downloadPath.relativize(f.toPath());
                                        // When the target is itself a file, the walk yields only
                                        // that file and relativize returns an empty path, so the
                                        // bare file name is used as the entry name instead.
                                        if (downloadPath.equals(f.toPath())) {
                                            // Single file download, use just the filename
                                            relativePath = Paths.get(f.getName());
                                        }
                                        
                                        ZipEntry zipEntry = new ZipEntry(relativePath.toString());
                                        // putNextEntry closes the previous entry itself, which is
                                        // why no closeEntry call appears in the loop.
                                        zipOut.putNextEntry(zipEntry);
                                        try (FileInputStream inputStream = new FileInputStream(f)) {
                                            byte[] buffer = new byte[4096];
                                            int bytesRead;
                                            while ((bytesRead = inputStream.read(buffer)) >= 0) {
                                                zipOut.write(buffer, 0, bytesRead);
                                            }
                                        }
                                    } catch (Exception ex) {
                                        // A failure on one file is logged and the walk goes on
                                        // with the next file; bytes already written for that entry
                                        // stay in the archive.
                                        logger.error("Exception while reading file " + f.getAbsolutePath(), ex);
                                    }
                                }
                            });
                }
                out.flush();
            }
        };
        return responseBody;
    }

    /**
     * Returns the last size bytes of a text file as whole lines, each ending in "\n" because
     * readLine strips the original terminators.
     */
    @GetMapping("/tail")
    public String tail(Authentication auth, @RequestParam String folder, @RequestParam String file, @RequestParam int size, HttpServletResponse response) throws Exception {
        UserDetailsImpl user = ((UserDetailsImpl) auth.getPrincipal());
        Path downloadPath = getPath(folder, file);
        // Validate path within allowed boundaries
        File validatedFile = PathUtils.validateFileWithinAllowedPaths(allowedPathParents, downloadPath.toFile());
        downloadPath = validatedFile.toPath();
                        // Ensure size is within a reasonable bounds
        if (size > 500000) {
            size = 500000; // 500KB limit
        }
                        // Validate that the file exists
        File downloadFile = downloadPath.toFile();
        if (!downloadFile.exists()) {
            throw new Exception("Log file " + downloadFile.getAbsolutePath() + " not found.");
        }
        if (!groupManager.canUserReadNonInteractively(user, downloadPath.getParent().toFile())) {
            throw new Exception("Insufficient priviledge");
        }
        if (!groupManager.canUserReadNonInteractively(user, downloadPath.toFile())) {
            throw new Exception("Insufficient priviledge");
        }
        try (RandomAccessFile logFile = new RandomAccessFile(downloadFile, "r")) {
            // Worked case: for a 1200-byte file and size 500, seekPos is 700; for a 300-byte file,
            // seekPos clamps to 0 and the whole file is returned.
            long seekPos = logFile.length() - size;
            if (seekPos < 0) seekPos = 0;
            logFile.seek(seekPos);
            if (seekPos > 0) {
                // Once the seek lands past the start, the first readLine discards the partial line
                // under it; if the seek lands exactly on a line start, that whole line is dropped
                // as well.
                logFile.readLine();
            }
            StringBuilder retbuf = new StringBuilder();
            String line;
            while ((line = logFile.readLine()) != null) {
                // readLine gives each byte as one char; the bytes are read again as UTF-8.
                retbuf.append(new String(line.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)).append("\n");
            }
            return retbuf.toString();
        }
    }

    /**
     * Returns the whole file as one string through FileUtils, with no size cap unlike tail.
     */
    @GetMapping("/read")
    public String read(Authentication auth, @RequestParam String folder, @RequestParam String file, HttpServletResponse response) throws Exception {
        UserDetailsImpl user = ((UserDetailsImpl) auth.getPrincipal());
        Path path = getPath(folder, file);
        File validatedFile = PathUtils.validateFileWithinAllowedPaths(allowedPathParents, path.toFile());
        path = validatedFile.toPath();
        if (!groupManager.canUserReadNonInteractively(user, path.getParent().toFile())) {
            throw new Exception("Insufficient priviledge");
        }
        if (!groupManager.canUserReadNonInteractively(user, path.toFile())) {
            throw new Exception("Insufficient priviledge");
        }
        File readFile = path.toFile();
        if (!readFile.exists()) {
            throw new Exception("File " + readFile.getAbsolutePath() + " not found.");
        }
        return FileUtils.readFileToString(readFile.getAbsolutePath());
    }

    /**
     * Creates a single folder named name inside parent; role ids below DEVELOPER are rejected
     * before any path work.
     */
    @PostMapping("/newfolder")
    public ResponseEntity<?> newFolder(Authentication auth, @RequestParam String parent, @RequestParam String name) throws Exception {
        UserDetailsImpl user = ((UserDetailsImpl) auth.getPrincipal());

        if (user.getRoleId() < Role.DEVELOPER.getValue()) {
            throw new Exception("Insufficient priviledge");
        }
        Path path = getPath(parent, name);
        // Validate path will be within allowed boundaries
        PathUtils.validateFileWithinAllowedPaths(allowedPathParents, path.toFile());
        // A missing intermediate folder is caught here: for parent "logs" and name "a/b" with no
        // logs/a, the parent test fails with "Invalid parent folder".
        if (!path.getParent().toFile().exists() || !path.getParent().toFile().isDirectory()) {
            throw new Exception("Invalid parent folder");
        }
        if (!groupManager.canUserWrite(user, path.getParent().toFile())) {
            throw new Exception("Insufficient priviledge");
        }
        // mkdir creates one level and returns false when the folder already exists, which surfaces
        // as "Unable to create new folder".
        if (path.toFile().mkdir()) {
            return ResponseEntity.ok(new MessageResponse("Success"));
        } else {
            throw new Exception("Unable to create new folder");
        }
    }

    /**
     * Checks run in this order: role, path containment, name present, extension allowed for the
     * folder, content matching the extension, HTML scripts, then write rights on the parent and
     * target; nothing is written until all of them pass.
     */
    @PostMapping("/upload")
    public ResponseEntity<?> upload(Authentication auth, @RequestParam String folder, @RequestParam(name = "extractzip", required = false, defaultValue = "false") boolean extractZip, @RequestParam MultipartFile file, RedirectAttributes redirectAttributes) throws Exception {
        UserDetailsImpl user = ((UserDetailsImpl) auth.getPrincipal());

        if (user.getRoleId() < Role.DEVELOPER.getValue()) {
            throw new Exception("Insufficient priviledge");
        }
        Path path = getPath(folder, file.getOriginalFilename());
        // Validate path is within allowed boundaries
        File validatedFile = PathUtils.validateFileWithinAllowedPaths(allowedPathParents, path.toFile());
        path = validatedFile.toPath();
        
        // Check file extension and scan for dangerous content
        String fileName = file.getOriginalFilename();
        if (fileName == null || fileName.trim().isEmpty()) {
            throw new Exception("File name is required");
        }
        
        String ext = getFileExtension(fileName);
        // The folder string as sent by the client keys the allowed-extension lookup, and with
        // extractzip set the archive's own extension goes through this same check, so ".zip" must
        // be allowed for that folder.
        if (!FileTransferUploadConfig.isExtensionAllowed(folder, ext)) {
            throw new Exception("File type " + ext + " is not allowed for upload to " + folder);
        }

        // Validate actual file content matches declared extension
        if (!FileContentValidator.contentMatchesExtension(file, ext)) {
            throw new Exception("File content does not match the declared type " + ext);
        }
        
        if (HtmlScriptDetector.isHtmlExtension(ext) && HtmlScriptDetector.containsEmbeddedScripts(file)) {
            throw new Exception("HTML files with embedded scripts are not allowed for security reasons");
        }
        // Both write checks use the upload's own path even when extracting, where that file itself
        // is never written.
        if (!groupManager.canUserWrite(user, path.getParent().toFile())) {
            throw new Exception("Insufficient priviledge");
        }
        if (!groupManager.canUserWrite(user, path.toFile())) {
            throw new Exception("Insufficient priviledge");
        }

        if (extractZip) {
            try {
                // The whole archive is checked before anything is written: every entry's path, its
                // extension and the user's write right. Only then is a fresh stream opened from
                // the same upload for extraction. A failed extraction is reported as an error, and
                // rejections from the checks reach the exception handler as they are.
                validateZipEntries(user, folder, file);
                // Entries land relative to the requested folder itself, the same root
                // validateZipEntries checked them against.
                unzipToDirectory(file.getInputStream(), getPath(folder));
            } catch (IOException e) {
                // Only IOExceptions are wrapped; the RuntimeExceptions thrown during extraction
                // and the checks' Exceptions reach the exception handler unwrapped.
                throw new Exception("Unable to extract zip file: " + e.getMessage(), e);
            }
        } else {
            try (InputStream in = file.getInputStream()) {
                // REPLACE_EXISTING lets an upload overwrite a file of the same name; without it
                // Files.copy would throw FileAlreadyExistsException.
                Files.copy(in, path, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
        auditLogger.info("User " + user.getUsername() + " uploaded " + file + " to " + folder);
        return ResponseEntity.ok(new MessageResponse("Success"));
    }

    /**
     * Stops at the first offending entry with an Exception, before anything is written; directory
     * entries skip the extension check but still need the write right.
     */
    private void validateZipEntries(UserDetailsImpl user, String folder, MultipartFile file) throws Exception {
        Path targetDir = getPath(folder).toAbsolutePath();
        try (java.util.zip.ZipInputStream zipIn = new java.util.zip.ZipInputStream(file.getInputStream())) {
            java.util.zip.ZipEntry entry;
            while ((entry = zipIn.getNextEntry()) != null) {
                // Normalizing removes "." and ".." before the prefix test: "docs/./a.txt" becomes
                // <folder>/docs/a.txt and passes, while "../x.txt" ends up beside the folder and
                // is rejected.
                Path entryPath = targetDir.resolve(entry.getName()).normalize();
                // Path.startsWith compares whole name components, so a sibling such as
                // <home>/datafiles2 does not count as inside <home>/datafiles.
                if (!entryPath.startsWith(targetDir)) {
                    throw new Exception("Entry with an illegal path: " + entry.getName());
                }
                if (!entry.isDirectory()) {
                    // A name with no dot, such as "LICENSE", yields "" and is looked up as such in
                    // the folder's allowed extensions.
                    String entryExt = getFileExtension(entryPath.getFileName().toString());
                    if (!FileTransferUploadConfig.isExtensionAllowed(folder, entryExt)) {
                        throw new Exception("File type " + entryExt + " is not allowed for upload to " + folder);
                    }
                }
                if (!groupManager.canUserWrite(user, entryPath.toFile())) {
                    throw new Exception("Insufficient priviledge");
                }
            }
        }
    }

    /**
     * Writes each entry below targetDir, repeating the containment test and scanning HTML entries
     * for scripts while extracting; entries written before a rejected one stay on disk.
     */
    private static void unzipToDirectory(InputStream inputStream, Path targetDir) throws IOException {
        targetDir = targetDir.toAbsolutePath();
        
        try (java.util.zip.ZipInputStream zipIn = new java.util.zip.ZipInputStream(inputStream)) {
            java.util.zip.ZipEntry entry;
            while ((entry = zipIn.getNextEntry()) != null) {
                Path entryPath = targetDir.resolve(entry.getName()).normalize();
                
                // Validate each entry is within target directory
                if (!entryPath.startsWith(targetDir)) {
                    // A RuntimeException is used here so the method's IOException signature holds;
                    // upload's IOException catch does not wrap it.
                    throw new RuntimeException("Entry with an illegal path: " + entry.getName());
                }
                
                if (entry.isDirectory()) {
                    // createDirectories does nothing when the folder already exists, so archives
                    // that list a folder and also use it as a parent extract in any order.
                    Files.createDirectories(entryPath);
                } else {
                    // Ensure parent directories exist
                    Files.createDirectories(entryPath.getParent());
                    
                    // For HTML files, validate content before writing
                    String entryNameLower = entry.getName().toLowerCase();
                    // Matches the lower-cased entry name against ".html" and ".htm" directly
                    // rather than through HtmlScriptDetector.isHtmlExtension.
                    if (entryNameLower.endsWith(".html") || entryNameLower.endsWith(".htm")) {
                        // Read content for scanning
                        java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
                        byte[] temp = new byte[8192];
                        int bytesRead;
                        // read returns -1 at the end of the current entry, ending the loop there;
                        // the whole entry is held in memory for the scan.
                        while ((bytesRead = zipIn.read(temp)) > 0) {
                            buffer.write(temp, 0, bytesRead);
                        }
                        byte[] content = buffer.toByteArray();
                        
                        // Check for embedded scripts
                        String contentStr = new String(content, StandardCharsets.UTF_8);
                        if (HtmlScriptDetector.containsEmbeddedScripts(contentStr)) {
                            throw new RuntimeException("ZIP contains HTML file with embedded scripts: " + entry.getName());
                        }
                        
                        // Write safe content
                        Files.write(entryPath, content);
                    } else {
                        // Without REPLACE_EXISTING this throws FileAlreadyExistsException when the
                        // target exists, which upload reports as "Unable to extract zip file".
                        Files.copy(zipIn, entryPath);
                    }
                }
            }
        }
    }
    /**
     * Saves text content from a JSON body. Role ids below DEVELOPER are split: READ_ONLY_USER is
     * refused outright, any other lower role may only create new files, and DEVELOPER or above may
     * overwrite.
     */
    @PostMapping("/save")
    public ResponseEntity<?> save(Authentication auth, @RequestBody FileData fileData) throws Exception {
        UserDetailsImpl user = ((UserDetailsImpl) auth.getPrincipal());
        Path path = getPath(fileData.getFolder(), fileData.getFileName());
        // Validate path is within allowed boundaries
        File validatedFile = PathUtils.validateFileWithinAllowedPaths(allowedPathParents, path.toFile());
        path = validatedFile.toPath();
        if (user.getRoleId() < Role.DEVELOPER.getValue()) {
            if (user.getRoleId() == Role.READ_ONLY_USER.getValue()) {
                throw new Exception("Insufficient priviledge");
            } else if (path.toFile().exists()) {
                throw new Exception("File exists. Cannot overwrite");
            }
        }
        if (!groupManager.canUserWrite(user, path.getParent().toFile())) {
            throw new Exception("Insufficient priviledge");
        }
        if (!groupManager.canUserWrite(user, path.toFile())) {
            throw new Exception("Insufficient priviledge");
        }
        // Validate HTML content for embedded scripts
        String ext = getFileExtension(fileData.getFileName());
        // The script scan runs only on names whose extension HtmlScriptDetector treats as HTML,
        // and only after the rights checks.
        if (HtmlScriptDetector.isHtmlExtension(ext) && HtmlScriptDetector.containsEmbeddedScripts(fileData.getContent())) {
            throw new Exception("HTML files with embedded scripts are not allowed for security reasons");
        }
        FileUtils.writeStringToFile(path.toFile().getAbsolutePath(), fileData.getContent());
        auditLogger.info("User " + user.getUsername() + " saved " + fileData.getFileName() + " to " + fileData.getFolder());
        return ResponseEntity.ok(new MessageResponse("Success"));
    }

    /**
     * Saves raw bytes from the request body; name is one path relative to the home directory, e.g.
     * "web/public/img/logo.png", and uses the same role split as save.
     */
    @PostMapping("/savefile")
    public ResponseEntity<?> saveFile(Authentication auth, @RequestBody byte[] fileBytes, @RequestParam("name") String fileName) throws Exception {
        UserDetailsImpl user = ((UserDetailsImpl) auth.getPrincipal());
        Path path = getPath(fileName);
        // Validate path is within allowed boundaries
        File validatedFile = PathUtils.validateFileWithinAllowedPaths(allowedPathParents, path.toFile());
        path = validatedFile.toPath();
        if (user.getRoleId() < Role.DEVELOPER.getValue()) {
            if (user.getRoleId() == Role.READ_ONLY_USER.getValue()) {
                throw new Exception("Insufficient priviledge");
            } else if (path.toFile().exists()) {
                throw new Exception("File exists. Cannot overwrite");
            }
        }
        if (!groupManager.canUserWrite(user, path.getParent().toFile())) {
            throw new Exception("Insufficient priviledge");
        }
        if (!groupManager.canUserWrite(user, path.toFile())) {
            throw new Exception("Insufficient priviledge");
        }
        
        // Validate HTML content for embedded scripts
        String ext = getFileExtension(fileName);
        if (HtmlScriptDetector.isHtmlExtension(ext)) {
            // The bytes are decoded as UTF-8 only for the scan; the untouched byte array is what
            // gets written.
            String contentStr = new String(fileBytes, StandardCharsets.UTF_8);
            if (HtmlScriptDetector.containsEmbeddedScripts(contentStr)) {
                throw new Exception("HTML files with embedded scripts are not allowed for security reasons");
            }
        }
        
        // Files.write creates the file or truncates an existing one; the write checks above decide
        // whether overwriting is allowed.
        Files.write(path, fileBytes);
        auditLogger.info("User " + user.getUsername() + " saved " + path.getFileName());
        return ResponseEntity.ok(new MessageResponse("Success"));
    }
    /**
     * Moves oldName to newName, both relative to the home directory; there is no role gate here,
     * only write rights on both parents and both targets.
     */
    @PostMapping("/rename")
    public ResponseEntity<?> rename(Authentication auth, @RequestParam String oldName, @RequestParam String newName) throws Exception {
        UserDetailsImpl user = ((UserDetailsImpl) auth.getPrincipal());
        Path oldPath = getPath(oldName);
        Path newPath = getPath(newName);
        // Validate paths are within allowed boundaries
        File validatedOldFile = PathUtils.validateFileWithinAllowedPaths(allowedPathParents, oldPath.toFile());
        File validatedNewFile = PathUtils.validateFileWithinAllowedPaths(allowedPathParents, newPath.toFile());
        oldPath = validatedOldFile.toPath();
        newPath = validatedNewFile.toPath();
        if (!groupManager.canUserWrite(user, newPath.getParent().toFile())) {
            throw new Exception("Insufficient priviledge");
        }
        if (!groupManager.canUserWrite(user, newPath.toFile())) {
            throw new Exception("Insufficient priviledge");
        }
        if (!groupManager.canUserWrite(user, oldPath.getParent().toFile())) {
            throw new Exception("Insufficient priviledge");
        }
        if (!groupManager.canUserWrite(user, oldPath.toFile())) {
            throw new Exception("Insufficient priviledge");
        }
        // File.renameTo reports failure by returning false rather than throwing, and whether it
        // can move across file systems depends on the platform; false surfaces as "Unable to
        // rename".
        if (oldPath.toFile().renameTo(newPath.toFile())) {
            return ResponseEntity.ok(new MessageResponse("Success"));
        } else {
            throw new Exception("Unable to rename");
        }
    }

        /**
         * Shared by every list call; DateTimeFormatter is immutable, so one instance serves
         * concurrent requests, formatting in the MEDIUM localized style of the default locale.
         */
        final DateTimeFormatter dateFormat = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM);

        /**
         * Returns entries of folder whose names end in any of the comma-separated extensions; a
         * missing or non-directory folder returns an empty array before any rights check.
         */
        @GetMapping("/list")
        public FileInfo[] list(Authentication auth, @RequestParam String folder, @RequestParam String ext, @RequestParam(defaultValue = "false") Boolean listFolders) throws Exception {
        UserDetailsImpl user = ((UserDetailsImpl) auth.getPrincipal());
        Path path = getPath(folder);
        // Validate path is within allowed boundaries
        File validatedFile = PathUtils.validateFileWithinAllowedPaths(allowedPathParents, path.toFile());
        path = validatedFile.toPath();
        if (!path.toFile().exists() || !path.toFile().isDirectory()) {
            return new FileInfo[]{};
        }
        if (!groupManager.canUserReadNonInteractively(user, path.toFile())) {
            throw new Exception("Insufficient priviledge");
        }
        String[] extensions;
        if (ext == null || ext.trim().isEmpty()) {
            extensions = new String[]{};
        } else {
            // "csv, .txt ,," becomes ["csv", ".txt"]; matching is a case-insensitive suffix test,
            // so "csv" matches "report.CSV" and also "notescsv".
            extensions = Arrays.stream(ext.split("\\,"))
                    .map(e -> e.trim())
                    .filter(e -> !e.isEmpty())
                    .toArray(String[]::new);
        }
        File[] fileList = path.toFile().listFiles(
            e -> {
                if (listFolders && e.isDirectory()) return true;
                // With no extensions every entry passes, folders included, even when listFolders
                // is false; listFolders only adds folders when a filter is set.
                if (extensions.length == 0) return true;

                for (String extension : extensions) {
                    if (e.getName().toLowerCase().endsWith(extension.toLowerCase())) {
                        return true;
                    }
                }
                return false;
            }
        );
        ArrayList<FileInfo> retlist = new ArrayList<>();
        for (File f : fileList) {
            // Entries the user may not read are dropped silently, so the result can be shorter
            // than the folder listing.
            if (groupManager.canUserReadNonInteractively(user, f)) {
                FileInfo fileInfo = new FileInfo();
                fileInfo.setFileName(f.getName());
                // The millisecond timestamp is shown in the server's default time zone and
                // formatted by dateFormat.
                fileInfo.setLastModified(dateFormat.format(new Date(f.lastModified()).toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime()));
                fileInfo.setSize(f.length());
                fileInfo.setDirectory(f.isDirectory());
                fileInfo.setFullPath(f.getAbsoluteFile().toPath().normalize().toString());
                retlist.add(fileInfo);
            }
        }
        return retlist.toArray(new FileInfo[] {});
    }

    /**
     * Deletes a file or a whole folder tree; role ids below DEVELOPER are refused and only the
     * target's write right is checked.
     */
    @DeleteMapping("/delete")
    public ResponseEntity<?> delete(Authentication auth, @RequestParam String folder, @RequestParam String file) throws Exception {
        UserDetailsImpl user = ((UserDetailsImpl) auth.getPrincipal());
        if (user.getRoleId() < Role.DEVELOPER.getValue()) {
            throw new Exception("Insufficient priviledge");
        }
        Path path = getPath(folder, file);
        // Validate path is within allowed boundaries
        File validatedFile = PathUtils.validateFileWithinAllowedPaths(allowedPathParents, path.toFile());
        path = validatedFile.toPath();
        File toDelete = path.toFile();
        if (!groupManager.canUserWrite(user, toDelete)
        ) {
            throw new Exception("Insufficient priviledge");
        }
        // A missing target is not an error: nothing is deleted, yet the audit line is still
        // written and Success returned.
        if (toDelete.exists()) {
            if (toDelete.isFile()) {
                if (!toDelete.delete()) {
                    throw new Exception("Unable to delete");
                }
            } else {
                try (Stream<Path> walk = Files.walk(toDelete.toPath())) {
                    // The reverse path order places every child before its parent, so the contents
                    // of a directory are deleted before the directory itself. Only the top
                    // target's write right is checked. Every path is tried before a failure is
                    // reported.
                    if (walk.map(Path::toFile).sorted(Comparator.reverseOrder()).filter(f -> !f.delete()).count() > 0) {
                        throw new Exception("Unable to delete");
                    }
                }
            }
        }
        auditLogger.info("User " + user.getUsername() + " deleted " + file + " from " + folder);
        return ResponseEntity.ok(new MessageResponse("Success"));    
    }

    /**
     * Answers 200 with a message when the path exists and 404 with an empty body otherwise, after
     * read rights on parent and path pass.
     */
    @GetMapping("/exists")
    public ResponseEntity<?> exists(Authentication auth, @RequestParam String folder, @RequestParam String file) throws Exception {
        UserDetailsImpl user = ((UserDetailsImpl) auth.getPrincipal());
        Path path = getPath(folder, file);
        // Validate path is within allowed boundaries
        File validatedFile = PathUtils.validateFileWithinAllowedPaths(allowedPathParents, path.toFile());
        path = validatedFile.toPath();
        if (!groupManager.canUserReadNonInteractively(user, path.getParent().toFile())) {
            throw new Exception("Insufficient priviledge");
        }
        if (!groupManager.canUserReadNonInteractively(user, path.toFile())) {
            throw new Exception("Insufficient priviledge");
        }
        if (path.toFile().exists()) {
            return ResponseEntity.ok(new MessageResponse("Success"));
        } else {
            return ResponseEntity.notFound().build();
        }    
    }

		/**
		 * Catches every Exception from this controller's handlers, logs the stack trace and
		 * returns 400 with "Error: " plus the message, so refused rights and missing files appear
		 * as 400, not 403 or 404; a null message gives "Error: null".
		 */
		@ExceptionHandler(Exception.class)
		public ResponseEntity<Object> handleAllExceptions(Exception ex) {
			logger.error("Error in file transfer controller", ex);
			return ResponseEntity.badRequest().body(new MessageResponse("Error: " + ex.getMessage()));
		}
 }
