/*
 * Watches a directory tree with the NIO watch service and reports changes to one listener as
 * FileEvent objects whose names are relative to the top directory. The constructor registers every
 * directory found by walking the tree, then starts a dedicated thread that takes keys from the
 * service and dispatches their events. A single-thread scheduler reports modifications only after
 * they settle, and rescans a parent after a watched directory is deleted. Two maps link each watch
 * key to its directory and back, and registration and unregistration update both together. File
 * creations and deletions are reported at once, while new directories are registered rather than
 * reported.
 */
package com.norsavia.web.dashboard.filedata;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirectoryWatcher {
    /**
     * Root that every reported name is relativized against; set once in the constructor.
     */
    private Path topDirectory;
    private final WatchService watcher;
    /**
     * Resolves the key returned by take() to the directory whose entries its event contexts name.
     */
    private final Map<WatchKey,Path> watchKeyToPathMap;
    /**
     * Lets a deletion find a directory's key, and tells a deleted watched directory apart from a
     * deleted file.
     */
    private final Map<Path,WatchKey> pathToKeyMap;	
    /**
     * Checked by the loop both before and after each blocking take(), and cleared by stopWatching.
     */
    private boolean watching;
    private IFileEventListener listener;
    private Thread watcherThread;
    private ScheduledExecutorService scheduledExecutor;
    /**
     * Most recent modification flush; its remaining delay shows whether a run is still pending.
     */
    private ScheduledFuture<?> scheduledFuture;
    /**
     * File path to the last-modified time in ms, read when its modify event arrived; a later event
     * for the same path overwrites the entry.
     */
    private final ConcurrentHashMap<Path,Long> pendingModifiedFiles;
    Logger logger = LoggerFactory.getLogger(DirectoryWatcher.class);

    public DirectoryWatcher(Path directory, IFileEventListener listener) throws IOException
    {		
        // The maps and scheduler are created before the walk, since registerDirectory needs them,
        // and the listener is set before the thread starts, since only that thread dispatches
        // events.
        topDirectory = directory;
        watcher = FileSystems.getDefault().newWatchService();
        // Concurrent maps, as the scheduler thread's rescan registers directories too.
        watchKeyToPathMap = new ConcurrentHashMap<WatchKey,Path>();
        pathToKeyMap = new ConcurrentHashMap<Path,WatchKey>();
        pendingModifiedFiles = new ConcurrentHashMap<Path,Long>();
        scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
        registerRecursive(directory);
        this.listener = listener;
        watching = true;
        watcherThread = new Thread(() -> watcherThreadMethod());
        watcherThread.start();
    }

    public void stopWatching() throws IOException
    {
        watching = false;
        // The interrupt wakes a blocked take(); the loop's handler logs it, then sees the cleared
        // flag and ends.
        watcherThread.interrupt();
        watcherThread = null;
        // The watch service and the scheduler thread are released; a stopped watcher cannot be
        // started again.
        scheduledExecutor.shutdownNow();
        watcher.close();
    }
    
    private void registerDirectory(Path directory) throws IOException
    {
        // Registering a directory that is already registered returns its existing key, so both
        // maps just receive the same pair again.
        WatchKey watchKey = directory.register(watcher, 
            StandardWatchEventKinds.ENTRY_MODIFY,
            StandardWatchEventKinds.ENTRY_CREATE,
            StandardWatchEventKinds.ENTRY_DELETE,
            StandardWatchEventKinds.OVERFLOW
        );
        watchKeyToPathMap.put(watchKey, directory);
        pathToKeyMap.put(directory,watchKey);
    }
    
    private void registerRecursive(Path directory) throws IOException 
    {
        // The walk visits each directory before its contents, does not follow symbolic links, and
        // stops with an IOException if any registration fails.
        Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {

            @Override            
            public FileVisitResult preVisitDirectory(Path currentDirectory , BasicFileAttributes attrs) throws IOException 
            {
                registerDirectory(currentDirectory);
                return FileVisitResult.CONTINUE;
            }
        });
    }
    
    private void unregister(Path directory) throws IOException
    {
        // A path that is not registered is ignored.
        WatchKey key = pathToKeyMap.get(directory);
        if (key != null) {
            key.cancel();
            pathToKeyMap.remove(directory);
            watchKeyToPathMap.remove(key);
        }
    }
    
    private void unregisterRecursive(Path directory) throws IOException
    {
        unregister(directory);
        ArrayList<Path> toRemove = new ArrayList<>();
        // Path.startsWith compares whole name elements, so /data/a matches /data/a/b but not
        // /data/ab.
        for (Path path : pathToKeyMap.keySet()) {
            if (path.startsWith(directory)) {
                toRemove.add(path);
            }
        }
        toRemove.forEach((removed) -> {
            try {
                // A failure on one path is ignored so that the remaining paths are still
                // cancelled.
                unregister(removed);
            } catch (Exception ex) {
            }
        });
    }
    
    void watcherThreadMethod()
    {
        while (watching)
        { 
            try 
            {
                // Blocks until some registered directory has events queued.
                WatchKey key = watcher.take();                
                if ( watching)
                {
                    Path dir = watchKeyToPathMap.get(key);
                    if ( dir == null){
                        System.err.println("WatchKey not recognized!!");
                        continue;
                    }
                
                    for (WatchEvent<?> event: key.pollEvents()) {
                        WatchEvent.Kind kind = event.kind();
                        // For entry events the context is the entry's name relative to the watched
                        // directory, hence the resolve against dir below.
                        WatchEvent<Path> watchEvent = (WatchEvent<Path>)event;                    
                    
                        if (kind == StandardWatchEventKinds.OVERFLOW) {                        
                            // An overflow carries no file name, so the listener receives a null
                            // name.
                            listener.fileEvent(new FileEvent(FileEvent.OVERFLOW,null));
                            continue;
                        }                    
                        if (kind == StandardWatchEventKinds.ENTRY_MODIFY) {
                            // Queue modifications and report them after a short delay so that
                            // events in rapid succession are coalesced
                            Path fileName = watchEvent.context();
                            Path filePath = dir.resolve(fileName);
                            // The time is read now, and File.lastModified gives 0 for a file that
                            // is gone, which makes that entry reported on the next run.
                            pendingModifiedFiles.put(filePath, filePath.toFile().lastModified());  
                            // Schedules only when no run is pending, since a delay of zero or less
                            // (whole ms) means the last run's time has passed. Modifications at 0 ms
                            // and 200 ms share one run at 500 ms.
                            if (scheduledFuture == null || scheduledFuture.getDelay(TimeUnit.MILLISECONDS) <= 0)
                            {
                                scheduledFuture = scheduledExecutor.schedule(() -> processPendingModifiedFiles(),500,TimeUnit.MILLISECONDS);
                            }
                        }
                        else if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
                            Path fileName = watchEvent.context();
                            Path filePath = dir.resolve(fileName);
                            // Without following links, a symbolic link to a directory is reported
                            // as a created file; files inside a new directory are only registered,
                            // not reported as created.
                            if (Files.isDirectory(filePath, LinkOption.NOFOLLOW_LINKS)) {
                                registerRecursive(filePath);
                            }
                            else {
                                listener.fileEvent(new FileEvent(FileEvent.CREATED,relativePath(filePath)));
                            }
                        }
                        else if (kind == StandardWatchEventKinds.ENTRY_DELETE) 
                        {                        
                            Path fileName = watchEvent.context();
                            Path filePath = dir.resolve(fileName);
                            // Only a registered directory is in this map, so deleting a watched
                            // directory reports no DELETED event for it or its contents.
                            if (pathToKeyMap.containsKey(filePath)) {
                                // A watched directory may have been moved: deregister it and
                                // rescan its parent for newly appeared directories
                                unregisterRecursive(filePath);
                                scheduledExecutor.schedule(() -> rescanDirectories(filePath.getParent()),1,TimeUnit.SECONDS);
                            }                        
                            else
                            {
                                listener.fileEvent(new FileEvent(FileEvent.DELETED,relativePath(filePath)));
                            }
                        }
                    }
                
                    // Reset re-arms the key and returns false once it is cancelled or its
                    // directory is unreachable; the loop ends when no keys remain.
                    boolean valid = key.reset();
                    if (!valid) {
                        watchKeyToPathMap.remove(key);
                        if (watchKeyToPathMap.isEmpty())
                            break;
                    }
                }
                else
                {
                    break;
                }
            }
            catch (Exception ex)
            {
                // Any failure on one key is logged and the loop moves on to the next take().
                logger.error("Error watching directory",ex);
            }
        }
    }
    
    private String relativePath(Path path)
    {
        // For a top directory /web/data and path /web/data/sub/a.csv this gives sub/a.csv, with
        // the platform's separator.
        return topDirectory.relativize(path).toString();
    }
    
    void processPendingModifiedFiles()
    {
        HashMap<Path,Long> processedFiles = new HashMap<>();
        
        // With the clock at 10,000 ms the threshold is 9,500, so a file last modified at 9,400 is
        // reported and one modified at 9,800 waits.
        long threshold = System.currentTimeMillis() - 500;
        
        pendingModifiedFiles.forEach((k,v) -> {
            
            if (v <= threshold) {
                // The two-argument remove succeeds only if the value is unchanged, so a newer time
                // recorded during this run stays queued.
                pendingModifiedFiles.remove(k,v);
                listener.fileEvent(new FileEvent(FileEvent.MODIFIED,relativePath(k)));
            }
        });
        
        // Entries still too recent get another run 1 s later. This run's own delay reads 0 during
        // its first millisecond.
        if (pendingModifiedFiles.size() > 0 && scheduledFuture.getDelay(TimeUnit.MILLISECONDS) <= 0)
        {
            scheduledFuture = scheduledExecutor.schedule(() -> processPendingModifiedFiles(),1,TimeUnit.SECONDS);
        }        
    }
    
    void rescanDirectories(Path directory)
    {
        try
        {
            // Lists only direct children of the parent that are directories not yet registered;
            // each one is then registered with its whole subtree.
            File [] movedDirs = directory.toFile().listFiles(new FileFilter()
            {
                @Override
                public boolean accept(File file) {
                    return file.isDirectory() && !pathToKeyMap.containsKey(file.toPath());
                }
            });

            for (File dir:movedDirs)
            {
                registerRecursive(dir.toPath());
            }
        }
        catch (Exception ex)
        {
            
        }
    }
}
