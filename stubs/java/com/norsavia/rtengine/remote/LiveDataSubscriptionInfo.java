// Stand-in for the platform's library: the variables wanted from one update thread of a running
// application.
package com.norsavia.rtengine.remote;

public class LiveDataSubscriptionInfo {

    private final String threadName;
    private final String[] variables;

    public LiveDataSubscriptionInfo(String threadName, String[] variables) {
        this.threadName = threadName;
        this.variables = variables;
    }

    public String getThreadName() {
        return threadName;
    }

    public String[] getVariables() {
        return variables;
    }
}
