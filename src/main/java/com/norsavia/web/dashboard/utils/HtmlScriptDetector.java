package com.norsavia.web.dashboard.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.multipart.MultipartFile;

/**
 * Scans HTML file content for embedded scripts and dangerous elements
 * that could be used for Cross-Site Scripting (XSS) or Remote Code
 * Execution (RCE) attacks.
 *
 * HTML is a text-based format and cannot be verified by magic bytes,
 * so this class provides a security scanning layer that blocks HTML
 * files containing, among others:
 *   - {@code <script>} elements
 *   - {@code javascript:} and {@code vbscript:} URIs
 *   - {@code data:text/html} URIs
 *   - {@code expression()} in style attributes
 *   - embedded {@code <embed>}, {@code <object>}, {@code <iframe>} tags
 *     that may reference malicious content
 */
public final class HtmlScriptDetector {

    private static final Logger logger = LoggerFactory.getLogger(HtmlScriptDetector.class);

    /**
     * Compiled patterns for detecting dangerous HTML/script content.
     * Each pattern is case-insensitive and designed to match common
     * attack vectors.
     */
    private static final Pattern[] SCRIPT_PATTERNS = {
        // <script> opening tag (with optional whitespace / attributes)
        Pattern.compile("<script[\\s>]", Pattern.CASE_INSENSITIVE),

        // </script> closing tag (to catch split/obfuscated scripts)
        Pattern.compile("</script>", Pattern.CASE_INSENSITIVE),

        // javascript: URI scheme
        Pattern.compile("javascript\\s*:", Pattern.CASE_INSENSITIVE),

        // vbscript: URI scheme
        Pattern.compile("vbscript\\s*:", Pattern.CASE_INSENSITIVE),

        // data:text/html URI (can embed scripts)
        Pattern.compile("data\\s*:\\s*text/html", Pattern.CASE_INSENSITIVE),

        // CSS expression() (IE-specific, can execute JS)
        Pattern.compile("expression\\s*\\(", Pattern.CASE_INSENSITIVE),

        // <embed> tags (can load arbitrary plugins)
        Pattern.compile("<embed[\\s>]", Pattern.CASE_INSENSITIVE),

        // <object> tags (can load arbitrary plugins)
        Pattern.compile("<object[\\s>]", Pattern.CASE_INSENSITIVE),

        // <iframe> tags (can load remote content)
        Pattern.compile("<iframe[\\s>]", Pattern.CASE_INSENSITIVE),

        // style attribute with expression
        Pattern.compile("\\bstyle\\s*=\\s*[\"\'][^\"\']*expression\\s*\\(", Pattern.CASE_INSENSITIVE),
    };

    private HtmlScriptDetector() {
        // utility class
    }

    /**
     * Scans a {@link String} of HTML content for embedded scripts or
     * dangerous elements.
     *
     * @param content the HTML content to scan
     *
     * @return {@code true} if the content contains suspicious patterns,
     *         {@code false} if it appears clean.
     */
    public static boolean containsEmbeddedScripts(String content) {
        if (content == null || content.isEmpty()) {
            return false;
        }

        for (Pattern pattern : SCRIPT_PATTERNS) {
            if (pattern.matcher(content).find()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Scans an {@link InputStream} of HTML content for embedded scripts
     * or dangerous elements.
     *
     * @param inputStream the HTML content stream
     *
     * @return {@code true} if suspicious patterns are found.
     *
     * @throws IOException if the stream cannot be read
     */
    public static boolean containsEmbeddedScripts(InputStream inputStream) throws IOException {
        byte[] buffer = new byte[8192];
        StringBuilder sb = new StringBuilder();
        int n;

        while ((n = inputStream.read(buffer, 0, buffer.length)) > 0) {
            sb.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
        }

        return containsEmbeddedScripts(sb.toString());
    }

    /**
     * Scans a {@link MultipartFile} of HTML content for embedded scripts
     * or dangerous elements. The stream is closed after reading.
     *
     * @param file the uploaded multipart file
     *
     * @return {@code true} if suspicious patterns are found.
     */
    public static boolean containsEmbeddedScripts(org.springframework.web.multipart.MultipartFile file) {
        try (InputStream is = file.getInputStream()) {
            return containsEmbeddedScripts(is);
        } catch (IOException ex) {
            logger.warn("Could not scan HTML file for scripts", ex);
            // fail closed — reject file if we cannot scan it
            return true;
        }
    }

    /**
     * Returns {@code true} if the given extension represents an HTML file
     * that requires script scanning.
     *
     * @param extension the file extension, with or without the dot
     *                  (e.g. {@code ".html"})
     */
    public static boolean isHtmlExtension(String extension) {
        if (extension == null) {
            return false;
        }
        String ext = extension.toLowerCase();
        if (!ext.startsWith(".")) {
            ext = "." + ext;
        }
        return ".html".equals(ext) || ".htm".equals(ext);
    }
}
