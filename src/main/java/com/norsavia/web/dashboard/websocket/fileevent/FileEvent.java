/*
 * Carries from the watcher to its listener either a list of changed relative paths or, with no
 * list, an overflow flag.
 */
package com.norsavia.web.dashboard.websocket.fileevent;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FileEvent {
	private String files[];
	private boolean overflow;
	
	public FileEvent() {
		this.overflow = true;
	}
	
	public FileEvent(String files[]) {
		this.overflow = false;
		this.files = files;
	}
}
