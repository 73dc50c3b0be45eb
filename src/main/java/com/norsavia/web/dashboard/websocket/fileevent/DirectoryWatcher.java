/*
 * Watches a directory tree and reports changed file paths, relative to the top directory, to one
 * listener as FileEvents. The constructor registers every subdirectory and then starts a thread
 * that blocks on the watch service. New directories are registered recursively. Deleted ones are
 * unregistered with their descendants, and their parent is rescanned a second later on the
 * scheduler thread. Modifications are held in pendingModifiedFiles until a scheduled task finds
 * the file's timestamp at least 100 ms old, so a burst of writes gives one report. The listener is
 * therefore called from both the watcher thread and the scheduler thread.
 */
package com.norsavia.web.dashboard.websocket.fileevent;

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
	 * Base for relativePath, so every reported path is relative to it.
	 */
	private Path topDirectory;
	private final WatchService watcher;
	private final Map<WatchKey,Path> watchKeyToPathMap;
	/**
	 * Its keys are the registered directories; the delete branch relies on them, since a deleted
	 * path can no longer be checked on disk.
	 */
	private final Map<Path, WatchKey> pathToKeyMap;
	private boolean watching;
	private IFileEventListener listener;
	private Thread watcherThread;
	private ScheduledExecutorService scheduledExecutor;
	private ScheduledFuture<?> scheduledFuture;
    
	/**
	 * Absolute file path mapped to its last-modified time in ms, read when the modify event was
	 * seen; entries leave only through processPendingModifiedFiles.
	 */
	private final ConcurrentHashMap<Path, Long> pendingModifiedFiles;
	
	Logger logger = LoggerFactory.getLogger(DirectoryWatcher.class);
	
	/**
	 * The directory must exist, or walkFileTree throws. The listener is set before the thread
	 * starts, so the thread never sees it null.
	 */
	public DirectoryWatcher(Path directory, IFileEventListener listener) throws IOException {
		topDirectory = directory;
		watcher = FileSystems.getDefault().newWatchService();
		// Concurrent maps, as the scheduler thread's rescan registers directories too.
		watchKeyToPathMap = new ConcurrentHashMap<WatchKey,Path>();
		pathToKeyMap = new ConcurrentHashMap<Path,WatchKey>();
		pendingModifiedFiles = new ConcurrentHashMap<Path, Long>();
		scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
		registerRecursive(directory);        
		this.listener = listener;
		this.watching = true;
    	watcherThread = new Thread(() -> watcherThreadMethod());
    	watcherThread.start();
    }
	
	/**
	 * The interrupt wakes a blocked take(). Because the flag is cleared first, the loop exits
	 * instead of waiting again. The watch service and the scheduler thread are released, so a
	 * stopped watcher cannot be started again.
	 */
	public void stopWatching() throws IOException {
		watching = false;
		watcherThread.interrupt();
		watcherThread = null;
		scheduledExecutor.shutdownNow();
		watcher.close();
	}
	
	private void registerDirectory(Path directory) throws IOException {
		 // Registering a path that is already registered returns the same key, so re-registering
		 // only overwrites both map entries.
		 WatchKey watchKey = directory.register(watcher, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.OVERFLOW);
		 watchKeyToPathMap.put(watchKey, directory);
		 pathToKeyMap.put(directory, watchKey);
	}
	
	private void registerRecursive(Path directory) throws IOException{ 
		// Without FOLLOW_LINKS the walk does not descend through symbolic links, and
		// preVisitDirectory also runs for the start directory itself.
		Files.walkFileTree(directory, new SimpleFileVisitor<Path>()
		{
			@Override
			public FileVisitResult preVisitDirectory(Path currentDirectory, BasicFileAttributes attrs) throws IOException
			{
              	registerDirectory(currentDirectory);
				return FileVisitResult.CONTINUE;
			}
		});
	}
	
	/**
	 * Does nothing for an unregistered path; a cancelled key is not queued again.
	 */
	private void unregister(Path directory) throws IOException {
		WatchKey key = pathToKeyMap.get(directory);
		if (key != null) {
			key.cancel();
			pathToKeyMap.remove(directory);
			watchKeyToPathMap.remove(key);
		}
	}
	
	/**
	 * Drops the key for the directory and for every registered path under it. A sibling whose name
	 * merely begins with the directory's name is kept.
	 */
	private void unregisterRecursive(Path directory) throws IOException {
		unregister(directory);
		ArrayList<Path> toRemove = new ArrayList<Path>();
		for ( Map.Entry<Path, WatchKey> entry : pathToKeyMap.entrySet()) {
			if (entry.getKey().startsWith(directory)) {
				toRemove.add(entry.getKey());
			}
		}
		toRemove.forEach((dir) -> {
			// Failures are ignored one by one so the remaining directories are still unregistered.
			try {unregister(dir);}catch(Exception ex) {};
		});
	}

    /**
     * Any exception is logged and the loop goes on. It ends when watching is false or when no
     * registered key is still valid.
     */
    void watcherThreadMethod() {
        while(watching) {
            try {
                WatchKey key = watcher.take();
                // A key taken just as stopWatching ran is dropped unprocessed.
                if (!watching) return;

                Path dir = watchKeyToPathMap.get(key);
                // The key can be gone from the map if its directory was unregistered while its
                // events were still queued.
                if(dir == null) {
                    System.err.println("WatchKey not recognized!!");
                    continue;
                }
                
                // Created and deleted files from this key's batch go out together as one FileEvent
                // after the loop; modified files go through the scheduler instead.
                ArrayList<String> files = new ArrayList<String>();
                for(WatchEvent<?> event: key.pollEvents()) {                    
                    WatchEvent.Kind kind = event.kind();

                    @SuppressWarnings("unchecked")
                    WatchEvent<Path> watchEvent = (WatchEvent<Path>)event;
                                   
                    if (kind == StandardWatchEventKinds.OVERFLOW) {
                    	listener.fileEvent(new FileEvent());
                    	continue;
                    } else if (kind == StandardWatchEventKinds.ENTRY_MODIFY) {
                    	Path fileName = watchEvent.context();
                    	Path filePath = dir.resolve(fileName);
                    	// A later write to the same file overwrites the time and so delays its
                    	// report. A missing file reads 0 and is reported on the next run.
                    	pendingModifiedFiles.put(filePath, filePath.toFile().lastModified());
                    	// Schedules only if no run is pending. A delay of zero or less (whole ms) means
                    	// the previous run is already due or finished.
                    	if (scheduledFuture == null || scheduledFuture.getDelay(TimeUnit.MILLISECONDS) <= 0) {
                    		scheduledFuture = scheduledExecutor.schedule(() -> {processPendingModifiedFiles();}, 200L, TimeUnit.MILLISECONDS);
                    	}
                    } else if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
                    	Path fileName = watchEvent.context();
                    	Path filePath = dir.resolve(fileName);
                    	// NOFOLLOW_LINKS makes a symbolic link to a directory count as a file, so
                    	// it is reported rather than registered.
                    	if (Files.isDirectory(filePath, LinkOption.NOFOLLOW_LINKS)) {
                    		//If a directory or directory's contents are created, register that and all subdirecotories.
                    		registerRecursive(filePath);
                    	} else {
                    		files.add(relativePath(filePath));
                    	}
                    	
                    	
                    } else if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
                    	Path fileName = watchEvent.context();
                    	Path filePath = dir.resolve(fileName);
                    	if (pathToKeyMap.containsKey(filePath)){
                    		unregisterRecursive(filePath);
                    		// The deleted directory itself is not reported. A second later, any
                    		// subdirectory of its parent that pathToKeyMap lacks is registered.
                    		scheduledExecutor.schedule(() -> {rescanDirectories(filePath.getParent());}, 1L, TimeUnit.SECONDS);;
                    		
                    	} else {
                    		files.add(relativePath(filePath));
                    	}
                    }
                }
                
                if (!files.isEmpty()) {
                	listener.fileEvent(new FileEvent(files.toArray(new String[0])));
                }
                
                // reset re-arms the key; it returns false once the directory is gone or the key
                // was cancelled.
                boolean valid = key.reset();
                if(!valid) {
                    watchKeyToPathMap.remove(key);
    
                    if(watchKeyToPathMap.isEmpty()) break;
                }
            } catch (Exception ex) {
            	logger.error("Error watching directory", ex);
            }
        }
    }
    
    private String relativePath(Path path) {
    	// For example, with top directory /d, the path /d/a/b.txt becomes a/b.txt, written with
    	// the platform's separator.
    	return topDirectory.relativize(path).toString();
    }

    void processPendingModifiedFiles() {
    	// Example: a run at 1200 ms has threshold 1100, so a file stamped 1000 is reported and one
    	// rewritten at 1150 waits for the next run.
    	long threshold = System.currentTimeMillis() - 100;
    	ArrayList<String> files = new ArrayList<String>();
    	pendingModifiedFiles.forEach((k,v) -> {
    		if (v <= threshold) {
    			// Two-argument remove deletes only if the time is unchanged, so an entry refreshed
    			// during this scan stays pending.
    			pendingModifiedFiles.remove(k, v);
    			files.add(relativePath(k));
    		}
    	});
    	if (!files.isEmpty()) {
    		listener.fileEvent(new FileEvent(files.toArray(new String[0])));
    	}
    	// Keeps polling every 200 ms while entries remain. This run's own delay reads 0 during its
    	// first millisecond.
    	if (!pendingModifiedFiles.isEmpty() && scheduledFuture.getDelay(TimeUnit.MILLISECONDS) <= 0) {
    		scheduledFuture = scheduledExecutor.schedule(() -> {processPendingModifiedFiles();}, 200L, TimeUnit.MILLISECONDS);
    	}
    }
    
    void rescanDirectories(Path directory) {
    	try {
	    	// If the parent no longer exists, listFiles returns null, and the empty catch ends the
	    	// rescan with nothing registered.
	    	File[] movedDirs = directory.toFile().listFiles( new FileFilter() {
				@Override
				public boolean accept(File file) {
					return file.isDirectory() && !pathToKeyMap.containsKey(file.toPath());
				}
	    	});
	    	for ( File dir : movedDirs ) {
	    		registerRecursive(dir.toPath());
	    	}
    	} catch (Exception ex) {
    		
    	}
    }

}
