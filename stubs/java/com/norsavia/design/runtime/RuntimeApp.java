// Stand-in for the platform's library: the remote handle of a running application. The
// stand-in's running application is its file (its form is described in LiveDataSubscriberClient).
// refreshApplication() has it read the file again now: every LiveDataSubscriberClient started on
// the file delivers the file's values straight away instead of at its next turn.
package com.norsavia.design.runtime;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class RuntimeApp {

    private static final Map<Path, Set<Runnable>> refreshHandlers = new ConcurrentHashMap<>();

    private final Path appPath;

    private RuntimeApp(Path appPath) {
        this.appPath = appPath;
    }

    public static RuntimeApp getRemoteInterface(File appFile) {
        return new RuntimeApp(key(appFile));
    }

    public void refreshApplication() throws IOException {
        if (!Files.isRegularFile(appPath)) {
            throw new FileNotFoundException(appPath.toString());
        }
        for (Runnable handler : refreshHandlers.getOrDefault(appPath, Set.of())) {
            handler.run();
        }
    }

    /**
     * Runs the handler whenever the application of this file is refreshed.
     */
    public static void addRefreshHandler(File appFile, Runnable handler) {
        refreshHandlers.compute(key(appFile), (k, handlers) -> {
            if (handlers == null) {
                handlers = ConcurrentHashMap.newKeySet();
            }
            handlers.add(handler);
            return handlers;
        });
    }

    public static void removeRefreshHandler(File appFile, Runnable handler) {
        refreshHandlers.computeIfPresent(key(appFile), (k, handlers) -> {
            handlers.remove(handler);
            return handlers.isEmpty() ? null : handlers;
        });
    }

    private static Path key(File appFile) {
        return appFile.toPath().toAbsolutePath().normalize();
    }
}
