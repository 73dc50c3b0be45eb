// Stand-in for the platform's library: the calls to the process manager, with the process manager
// itself kept in this process. It manages the files in home/apps (*.gapp, group "Griffin
// Application"), home/links (*.link, "Griffin DataLink") and home/genetictrainers (*.gtrn,
// "Griffin Genetic Trainer"), looking at a group's folder when a listener of the group starts and
// every 5 seconds after, so files added or removed there show up. Starting an application sets it
// Starting and a second later Running with a process id of its own; stopping sets it Stopping and a
// second later Stopped; deleting removes its file. No process is run. Each change is told to the
// listeners of the application's group, in order, on the process manager's own thread. Settings are
// kept in memory only.
package com.norsavia.processmanager.client;

import com.norsavia.common.PlatformSettings;
import com.norsavia.processmanager.server.ApplicationInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessManagerInterface {

    public static final String[] STATUS_STRINGS = { "Stopped", "Starting", "Running", "Stopping" };
    public static final String[] PRIORITIES_NAMES = { "Low", "Below Normal", "Normal", "Above Normal", "High" };

    private static final byte STOPPED = 0;
    private static final byte STARTING = 1;
    private static final byte RUNNING = 2;
    private static final byte STOPPING = 3;
    private static final int NORMAL_PRIORITY = 2;
    private static final long STATE_CHANGE_MS = 1000;
    private static final long SCAN_INTERVAL_MS = 5000;

    // The folder under home and the file extension of each group.
    private static final Map<String, String[]> GROUPS = Map.of(
            "Griffin Application", new String[] { "apps", ".gapp" },
            "Griffin DataLink", new String[] { "links", ".link" },
            "Griffin Genetic Trainer", new String[] { "genetictrainers", ".gtrn" });

    private static final Logger logger = LoggerFactory.getLogger(ProcessManagerInterface.class);

    // Group name to application name to application. Everything below is guarded by this map.
    private static final Map<String, Map<String, ApplicationInfo>> apps = new HashMap<>();
    private static final List<ApplicationListenerClient> listeners = new CopyOnWriteArrayList<>();
    private static int nextProcessId = 1000;

    private static final ScheduledExecutorService manager = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "ProcessManager");
        thread.setDaemon(true);
        return thread;
    });

    static {
        manager.scheduleWithFixedDelay(ProcessManagerInterface::scanAll, SCAN_INTERVAL_MS, SCAN_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Takes the start settings (auto start, restart attempts, priority) of the application with
     * this name and file.
     */
    public static void updateApplicationInfo(ApplicationInfo appInfo) throws IOException {
        synchronized (apps) {
            for (Map.Entry<String, Map<String, ApplicationInfo>> group : apps.entrySet()) {
                ApplicationInfo app = group.getValue().get(appInfo.getName());
                if (app != null && app.getAppPath().equals(appInfo.getAppPath())) {
                    app.setAutoStartOnBoot(appInfo.isAutoStartOnBoot());
                    app.setNumRestartAttemptsOnCrash(appInfo.getNumRestartAttemptsOnCrash());
                    app.setPriority(appInfo.getPriority());
                    notifyListeners(group.getKey(), List.of(app), List.of());
                    return;
                }
            }
        }
        throw new FileNotFoundException(appInfo.getAppPath() + " is not a managed application");
    }

    public static void startApplication(String groupName, File appFile) throws IOException {
        synchronized (apps) {
            ApplicationInfo app = find(groupName, appFile);
            if (app.getStatus() == STARTING || app.getStatus() == RUNNING) {
                throw new IllegalStateException(app.getName() + " is already running");
            }
            changeStatus(groupName, app, STARTING);
        }
        manager.schedule(() -> finishStatusChange(groupName, appFile, STARTING, RUNNING), STATE_CHANGE_MS, TimeUnit.MILLISECONDS);
    }

    public static void shutdownApplication(String groupName, File appFile) throws IOException {
        synchronized (apps) {
            ApplicationInfo app = find(groupName, appFile);
            if (app.getStatus() == STOPPED || app.getStatus() == STOPPING) {
                throw new IllegalStateException(app.getName() + " is not running");
            }
            changeStatus(groupName, app, STOPPING);
        }
        manager.schedule(() -> finishStatusChange(groupName, appFile, STOPPING, STOPPED), STATE_CHANGE_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Forgets the application and deletes its file.
     */
    public static void deleteApplication(String groupName, File appFile) throws IOException {
        synchronized (apps) {
            ApplicationInfo app = find(groupName, appFile);
            Files.deleteIfExists(Path.of(app.getAppPath()));
            apps.get(groupName).remove(app.getName());
            notifyListeners(groupName, List.of(), List.of(app.getAppPath()));
        }
    }

    /**
     * The client is told all of its group's applications first, then every change.
     */
    static void addListener(ApplicationListenerClient client) {
        synchronized (apps) {
            scan(client.getGroupName());
            ApplicationInfo[] all = copies(apps.get(client.getGroupName()).values());
            listeners.add(client);
            manager.execute(() -> deliver(client, all, new String[0]));
        }
    }

    static void removeListener(ApplicationListenerClient client) {
        listeners.remove(client);
    }

    private static ApplicationInfo find(String groupName, File appFile) throws FileNotFoundException {
        if (!apps.containsKey(groupName)) {
            scan(groupName);
        }
        ApplicationInfo app = apps.get(groupName).get(ApplicationInfo.getNameFromPath(appFile.getPath()));
        if (app == null) {
            throw new FileNotFoundException(appFile.getPath() + " is not a managed application");
        }
        return app;
    }

    private static void changeStatus(String groupName, ApplicationInfo app, byte status) {
        app.setStatus(status);
        if (status == RUNNING) {
            app.setCurrentProcessId(nextProcessId++);
        } else if (status == STOPPED) {
            app.setCurrentProcessId(0);
        }
        notifyListeners(groupName, List.of(app), List.of());
    }

    /**
     * Ends a start or stop, unless something else changed the application's state meanwhile.
     */
    private static void finishStatusChange(String groupName, File appFile, byte from, byte to) {
        synchronized (apps) {
            Map<String, ApplicationInfo> groupApps = apps.get(groupName);
            ApplicationInfo app = groupApps == null ? null : groupApps.get(ApplicationInfo.getNameFromPath(appFile.getPath()));
            if (app != null && app.getStatus() == from) {
                changeStatus(groupName, app, to);
            }
        }
    }

    /**
     * Compares what the group's folder holds with what is known, and tells the listeners of the
     * files added and removed.
     */
    private static void scan(String groupName) {
        String[] folder = GROUPS.get(groupName);
        if (folder == null) {
            throw new IllegalArgumentException("Unknown application group " + groupName);
        }
        Map<String, ApplicationInfo> groupApps = apps.computeIfAbsent(groupName, k -> new HashMap<>());
        File[] files = new File(PlatformSettings.GetHomeDirectory(), folder[0]).listFiles(
                file -> file.isFile() && file.getName().toLowerCase().endsWith(folder[1]));
        Map<String, File> found = new HashMap<>();
        if (files != null) {
            for (File file : files) {
                found.put(ApplicationInfo.getNameFromPath(file.getPath()), file);
            }
        }

        List<ApplicationInfo> updates = new ArrayList<>();
        List<String> deletes = new ArrayList<>();
        for (Iterator<ApplicationInfo> it = groupApps.values().iterator(); it.hasNext();) {
            ApplicationInfo app = it.next();
            if (!found.containsKey(app.getName())) {
                it.remove();
                deletes.add(app.getAppPath());
            }
        }
        for (Map.Entry<String, File> entry : found.entrySet()) {
            if (!groupApps.containsKey(entry.getKey())) {
                ApplicationInfo app = new ApplicationInfo(entry.getValue().getAbsolutePath(), NORMAL_PRIORITY);
                groupApps.put(app.getName(), app);
                updates.add(app);
            }
        }
        if (!updates.isEmpty() || !deletes.isEmpty()) {
            notifyListeners(groupName, updates, deletes);
        }
    }

    private static void scanAll() {
        try {
            synchronized (apps) {
                for (String groupName : new ArrayList<>(apps.keySet())) {
                    scan(groupName);
                }
            }
        } catch (RuntimeException ex) {
            logger.error("Error looking at the application folders", ex);
        }
    }

    /**
     * Queues the change for the group's current listeners. Each listener gets its own copies, so
     * what it does with them does not touch the process manager's state.
     */
    private static void notifyListeners(String groupName, List<ApplicationInfo> updates, List<String> deletes) {
        ApplicationInfo[] updateCopies = copies(updates);
        String[] deletePaths = deletes.toArray(new String[0]);
        for (ApplicationListenerClient client : listeners) {
            if (client.getGroupName().equals(groupName)) {
                manager.execute(() -> deliver(client, copies(List.of(updateCopies)), deletePaths));
            }
        }
    }

    private static ApplicationInfo[] copies(Iterable<ApplicationInfo> source) {
        List<ApplicationInfo> list = new ArrayList<>();
        for (ApplicationInfo app : source) {
            list.add(new ApplicationInfo(app));
        }
        return list.toArray(new ApplicationInfo[0]);
    }

    private static void deliver(ApplicationListenerClient client, ApplicationInfo[] updates, String[] deletes) {
        if (!listeners.contains(client)) {
            return;
        }
        try {
            client.deliver(updates, deletes);
        } catch (RuntimeException ex) {
            logger.error("Application listener of " + client.getGroupName() + " failed", ex);
        }
    }
}
