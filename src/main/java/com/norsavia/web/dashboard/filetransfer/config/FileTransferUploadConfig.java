/*
 * Maps an upload folder path to the set of file extensions allowed there, each lowercase with a
 * leading dot. Every lookup first reloads a map from folder key to extensions out of the
 * properties file under the web directory, when nothing is cached yet or the file's modification
 * time is newer than the last load. A missing or unreadable file falls back to the built-in lists.
 * The folder is then reduced to the longest known folder key it equals or lies under, or to
 * "default", and that key's set is returned; isExtensionAllowed normalizes the extension the same
 * way before testing membership.
 */
package com.norsavia.web.dashboard.filetransfer.config;

import com.norsavia.common.PlatformSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads file transfer upload configuration from cfg/filetransfer.conf.
 * Provides allowed file extensions per upload folder.
 * Config file format: one line per folder key, e.g.:
 *   apps=.gapp,.gappx
 *   links=.link,.linkx
 *   datafiles=.csv,.txt,.json
 * If config file is missing, falls back to built-in defaults.
 */
public class FileTransferUploadConfig {

    private static final Logger logger = LoggerFactory.getLogger(FileTransferUploadConfig.class);
    private static final String CONFIG_FILENAME = "cfg/filetransfer.conf";

    // Default file types per folder key, in the same order as FOLDER_KEYS
    private static final String[][] DEFAULT_FILE_TYPES = {
        {".gapp", ".gappx"}, {".link", ".linkx"}, {".csv", ".txt", ".json"},
        {".gtrn", ".gtrnx"}, {".gmdl", ".gmdlx"}, {".log", ".logx"},
        {".py", ".pyx"}, {".html", ".htm", ".css"}, {".gdash", ".gdashx"},
        {".jpg", ".jpeg", ".png", ".gif", ".bmp", ".tiff", ".ico", ".mp3", ".mp4", ".mov", ".avi", ".doc", ".docx", ".xls", ".xlsx", ".ppt", ".pptx", ".html", ".htm", ".css", ".json", ".xml", ".csv"},
        {".log", ".logx"}
    };
    /**
     * Has eleven entries, matching the eleven rows of DEFAULT_FILE_TYPES by index, so "web/logs"
     * gets the last row; the fallback loops stop at the shorter array.
     */
    private static final String[] FOLDER_KEYS = {
        "apps", "links", "datafiles", "genetictrainers",
        "models", "logs", "python", "reports",
        "web/dashboards", "web/public", "web/logs"
    };

    /**
     * Stays null until the first load and is then replaced as a whole map, never edited in place.
     */
    private static Map<String, Set<String>> configCache = null;
    /**
     * Holds the file's lastModified at the last load, or 0 when the file was absent.
     */
    private static long configLoadTime = 0;

    /**
     * Gets allowed file extensions (lowercase, with leading dot) for the given folder.
     */
    public static Set<String> getAllowedExtensions(String folder) {
        loadConfigIfNeeded();
        String key = findConfigKey(folder);
        Set<String> exts = configCache.get(key);
        // A key with no entry yields an empty set, so nothing is allowed for it. When the file
        // exists, only its own keys plus "default" are present, so a known folder key the file
        // omits gets this empty set rather than the default list.
        return exts != null ? exts : Collections.<String>emptySet();
    }

    /**
     * Checks if the given file extension is allowed for the given folder.
     */
    public static boolean isExtensionAllowed(String folder, String fileExtension) {
        // Rejects a null or empty extension before any config is loaded.
        if (fileExtension == null || fileExtension.isEmpty()) return false;
        String ext = fileExtension.toLowerCase();
        // For example, "CSV" becomes ".csv" and ".Json" becomes ".json", matching how
        // parseExtensions stores entries.
        if (!ext.startsWith(".")) ext = "." + ext;
        Set<String> allowed = getAllowedExtensions(folder);
        return allowed.contains(ext);
    }

    private static String findConfigKey(String folder) {
        if (folder == null || folder.trim().isEmpty()) return "default";
        // Backslashes become slashes, so "web\public\img" is matched as "web/public/img". The
        // comparison is case-sensitive against the lowercase keys.
        String normalized = folder.replace('\\', '/').trim();
        // Match against known keys - use longest (most specific) match
        String bestMatch = "default";
        int bestMatchLen = 0;
        for (String key : FOLDER_KEYS) {
            // The key + "/" test stops "web/publicity" from matching "web/public", while
            // "web/public/img/a.png" matches it. Any folder matching no key falls to "default".
            if ((normalized.equals(key) || normalized.startsWith(key + "/")) && key.length() > bestMatchLen) {
                bestMatchLen = key.length();
                bestMatch = key;
            }
        }
        return bestMatch;
    }

    /**
     * Synchronized, so concurrent callers never reload at once, and the swap of configCache is
     * serialized.
     */
    private static synchronized void loadConfigIfNeeded() {
        File confFile = new File(PlatformSettings.GetWebDirectory(), CONFIG_FILENAME);
        long lastMod = confFile.exists() ? confFile.lastModified() : 0;
        // Reloads only when the file is newer than the last load. If the file is deleted after a
        // load, lastMod is 0 and the cached contents stay in use.
        if (configCache != null && configLoadTime >= lastMod) return;
        // The time is recorded before parsing, so a load that fails is not retried until the file
        // changes again.
        configLoadTime = lastMod;

        Map<String, Set<String>> result = new HashMap<>();
        if (!confFile.exists()) {
            logger.info("File transfer config not found, using default fileTypesAllowedForUpload");
            for (int i = 0; i < FOLDER_KEYS.length && i < DEFAULT_FILE_TYPES.length; i++) {
                result.put(FOLDER_KEYS[i], new HashSet<>(Arrays.asList(DEFAULT_FILE_TYPES[i])));
            }
            Set<String> defaultExts = new HashSet<>();
            defaultExts.add(".txt"); defaultExts.add(".csv"); defaultExts.add(".json");
            defaultExts.add(".xml"); defaultExts.add(".zip"); defaultExts.add(".log");
            result.put("default", defaultExts);
        } else {
            try (InputStream is = new FileInputStream(confFile)) {
                Properties props = new Properties();
                props.load(new InputStreamReader(is, StandardCharsets.UTF_8));
                for (String key : props.stringPropertyNames()) {
                    String k = key.trim().toLowerCase();
                    // Keys whose trimmed text starts with "#" are skipped.
                    if (k.startsWith("#")) continue;
                    String val = props.getProperty(key);
                    Set<String> exts = parseExtensions(val);
                    // A key with no usable extensions is left out, so lookups for it return an
                    // empty set.
                    if (!exts.isEmpty()) result.put(k, exts);
                }
                // Guarantees a "default" entry even when the file does not define one.
                if (!result.containsKey("default")) {
                    Set<String> defaultExts = new HashSet<>();
                    defaultExts.add(".txt"); defaultExts.add(".csv"); defaultExts.add(".json");
                    defaultExts.add(".xml"); defaultExts.add(".zip"); defaultExts.add(".log");
                    result.put("default", defaultExts);
                }
            } catch (IOException ex) {
                logger.error("Error loading file transfer config, using defaults", ex);
                for (int i = 0; i < FOLDER_KEYS.length && i < DEFAULT_FILE_TYPES.length; i++) {
                    result.put(FOLDER_KEYS[i], new HashSet<>(Arrays.asList(DEFAULT_FILE_TYPES[i])));
                }
                result.put("default", new HashSet<>(Arrays.asList(".txt", ".csv", ".json", ".xml", ".zip", ".log")));
            }
        }
        // Only a fully built map is published, so a reader never sees a half-filled one.
        configCache = result;
    }

    /**
     * Splits on commas, trims, lowercases and adds a missing dot. For example, " CSV, .txt,,"
     * gives {".csv", ".txt"}, and a null value gives an empty set.
     */
    private static Set<String> parseExtensions(String value) {
        Set<String> exts = new HashSet<>();
        if (value == null) return exts;
        for (String part : value.split(",")) {
            String ext = part.trim().toLowerCase();
            if (ext.isEmpty()) continue;
            if (!ext.startsWith(".")) ext = "." + ext;
            exts.add(ext);
        }
        return exts;
    }
}
