/*
 * Callback through which DirectoryWatcher hands over FileEvents, from either of its threads.
 */
package com.norsavia.web.dashboard.websocket.fileevent;

public interface IFileEventListener {
	void fileEvent(FileEvent event);
}
