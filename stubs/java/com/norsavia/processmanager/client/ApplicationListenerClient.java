// Stand-in for the platform's library: listens to the process manager for the applications of
// one group ("Griffin Application", "Griffin DataLink" or "Griffin Genetic Trainer"). Once started
// it is told all of the group's applications, then every change, on the process manager's own
// thread, until it is closed.
package com.norsavia.processmanager.client;

import com.norsavia.processmanager.server.ApplicationInfo;

public class ApplicationListenerClient {

    private final String groupName;
    private final ApplicationListener listener;

    public ApplicationListenerClient(String groupName, ApplicationListener listener) {
        this.groupName = groupName;
        this.listener = listener;
    }

    public void start() {
        ProcessManagerInterface.addListener(this);
    }

    public void close() {
        ProcessManagerInterface.removeListener(this);
    }

    String getGroupName() {
        return groupName;
    }

    void deliver(ApplicationInfo[] updates, String[] deletes) {
        if (!listener.applicationsUpdated(updates, deletes)) {
            close();
        }
    }
}
