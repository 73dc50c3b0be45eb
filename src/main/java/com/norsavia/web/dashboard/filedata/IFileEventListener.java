/*
 * Callback that receives each FileEvent, invoked from DirectoryWatcher's threads.
 */
package com.norsavia.web.dashboard.filedata;

public interface IFileEventListener
{
    void fileEvent(FileEvent event);
}
