/*
 * Keeps requested files inside permitted base folders: both sides are canonicalized, so "." and
 * ".." elements are resolved, and the result must lie under a base.
 */
package com.norsavia.web.dashboard.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

public final class PathUtils {

    private PathUtils() {
        // utility class
    }

    /**
     * Resolves fileName against baseDir, then applies the containment check below.
     */
    public static File getValidatedFile(File baseDir, String fileName) throws Exception {
        return validateFileWithinDirectory(baseDir, new File(baseDir, fileName));
    }

    public static File validateFileWithinDirectory(File baseDir, File requestedFile) throws Exception {
        try {
            Path basePath = baseDir.getCanonicalFile().toPath();
            Path resolvedPath = requestedFile.getCanonicalFile().toPath();

            // Path.startsWith compares whole name elements, so /data/up does not prefix
            // /data/uploads; a path equal to the base passes.
            if (!resolvedPath.startsWith(basePath)) {
                throw new Exception("Access denied: file outside allowed directory");
            }

            return requestedFile.getCanonicalFile();
        } catch (IOException ex) {
            // Any IOException from canonicalization surfaces only as this generic message.
            throw new Exception("Invalid file path");
        }
    }

    public static File validateFileWithinAllowedPaths(Path[] allowedBasePaths, File requestedFile) throws Exception {
        try {
            File canonicalRequested = requestedFile.getCanonicalFile();
            Path resolvedPath = canonicalRequested.toPath();

            // Each base is canonicalized on every call and tried in order; the first containing
            // base wins, and an empty array always denies.
            for (Path basePath : allowedBasePaths) {
                Path canonicalBase = basePath.toFile().getCanonicalFile().toPath();
                if (resolvedPath.startsWith(canonicalBase)) {
                    return canonicalRequested;
                }
            }

            throw new Exception("Access denied: file outside allowed directory");
        } catch (IOException ex) {
            throw new Exception("Invalid file path");
        }
    }
}
