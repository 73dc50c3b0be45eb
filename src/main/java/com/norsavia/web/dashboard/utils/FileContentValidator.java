package com.norsavia.web.dashboard.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.multipart.MultipartFile;

/**
 * Validates that a file's actual content matches its declared extension by
 * checking magic bytes (file signatures). This prevents extension spoofing
 * where a malicious file is renamed to bypass the extension whitelist
 * (e.g. an executable saved as {@code image.png}).
 */
public final class FileContentValidator {

    private static final Logger logger = LoggerFactory.getLogger(FileContentValidator.class);

    /** Maximum number of bytes to read for magic-byte detection. */
    private static final int MAX_HEADER_BYTES = 16;

    /**
     * Maps lower-case file extensions (with leading dot) to the magic-byte
     * signatures that identify valid content. Each extension may have one or
     * more acceptable signatures; if <em>any</em> matches the content is
     * considered valid.
     *
     * Extensions not listed here are allowed without byte-level validation
     * (they correspond to text-based or otherwise verifiable-by-extension
     * formats such as .txt, .csv, .json, .xml).
     */
    private static final Map<String, byte[][]> MAGIC_SIGNATURES = new HashMap<>();

    static {
        // ZIP-based formats
        MAGIC_SIGNATURES.put(".zip", new byte[][]{
                {0x50, 0x4B, 0x03, 0x04}, // PK local file header
                {0x50, 0x4B, 0x05, 0x06}, // PK empty archive
                {0x50, 0x4B, 0x07, 0x08}  // PK spanned archive
        });
        MAGIC_SIGNATURES.put("", MAGIC_SIGNATURES.get(".zip"));
        MAGIC_SIGNATURES.put("", MAGIC_SIGNATURES.get(".zip"));
        MAGIC_SIGNATURES.put("", MAGIC_SIGNATURES.get(".zip"));
        MAGIC_SIGNATURES.put(".gappx", MAGIC_SIGNATURES.get(".zip"));
        MAGIC_SIGNATURES.put(".linkx", MAGIC_SIGNATURES.get(".zip"));
        MAGIC_SIGNATURES.put("", MAGIC_SIGNATURES.get(".zip"));
        MAGIC_SIGNATURES.put("", MAGIC_SIGNATURES.get(".zip"));
        MAGIC_SIGNATURES.put("", MAGIC_SIGNATURES.get(".zip"));
        MAGIC_SIGNATURES.put("", MAGIC_SIGNATURES.get(".zip"));
        MAGIC_SIGNATURES.put("", MAGIC_SIGNATURES.get(".zip"));

        // PDF
        MAGIC_SIGNATURES.put(".pdf", new byte[][]{
                {0x25, 0x50, 0x44, 0x46} // %PDF
        });

        // Images
        MAGIC_SIGNATURES.put(".png", new byte[][]{
                {(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A}
        });
        MAGIC_SIGNATURES.put(".jpg", new byte[][]{
                {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF}
        });
        MAGIC_SIGNATURES.put(".jpeg", MAGIC_SIGNATURES.get(".jpg"));
        MAGIC_SIGNATURES.put(".gif", new byte[][]{
                {0x47, 0x49, 0x46, 0x38, 0x37, 0x61}, // GIF87a
                {0x47, 0x49, 0x46, 0x38, 0x39, 0x61}  // GIF89a
        });
        MAGIC_SIGNATURES.put(".bmp", new byte[][]{
                {0x42, 0x4D} // BM
        });
        MAGIC_SIGNATURES.put(".tiff", new byte[][]{
                {0x49, 0x49, 0x2A, 0x00}, // little-endian
                {0x4D, 0x4D, 0x00, 0x2A}  // big-endian
        });
        MAGIC_SIGNATURES.put("", MAGIC_SIGNATURES.get(".tiff"));

        // ICO
        MAGIC_SIGNATURES.put(".ico", new byte[][]{
                {0x00, 0x00, 0x01, 0x00}
        });
    }

    private FileContentValidator() {
        // utility class
    }

    /**
     * Checks whether the file content matches the given extension by
     * comparing the leading bytes against known magic signatures.
     *
     * @param inputStream the file content stream
     * @param extension   the file extension, with or without the dot
     *                    (e.g. {@code ".png"})
     *
     * @return {@code true} if the content matches the extension, or if no
     *         magic-byte signature is registered for that extension.
     *
     * @throws IOException if the stream cannot be read
     */
    public static boolean contentMatchesExtension(InputStream inputStream, String extension) throws IOException {
        if (extension == null || extension.isEmpty()) {
            return false;
        }

        String ext = extension.toLowerCase();
        if (!ext.startsWith(".")) {
            ext = "." + ext;
        }

        // Find signatures for this extension — if none registered, allow
        byte[][] signatures = MAGIC_SIGNATURES.get(ext);
        if (signatures == null) {
            return true;
        }

        byte[] header = new byte[MAX_HEADER_BYTES];
        int read = inputStream.read(header);

        if (read < 0) {
            return false;
        }

        for (byte[] sig : signatures) {
            if (read >= sig.length && arraysMatch(header, sig, sig.length)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks whether the content of a {@link MultipartFile} matches its
     * declared extension. The stream is closed after reading.
     *
     * @param file      the uploaded multipart file
     * @param extension the file extension, with or without the dot
     *
     * @return {@code true} if the content matches the extension, or if no
     *         magic-byte signature is registered for that extension.
     */
    public static boolean contentMatchesExtension(MultipartFile file, String extension) {
        try (InputStream is = file.getInputStream()) {
            return contentMatchesExtension(is, extension);
        } catch (IOException ex) {
            logger.warn("Could not validate file content for {}", extension, ex);
            return false;
        }
    }

    private static boolean arraysMatch(byte[] header, byte[] signature, int length) {
        for (int i = 0; i < length; i++) {
            if (header[i] != signature[i]) {
                return false;
            }
        }
        return true;
    }
}
