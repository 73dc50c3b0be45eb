// Stand-in for the platform's library: what the process manager knows of one managed
// application: its name (the file name without its extension), its file, its state (an index
// into ProcessManagerInterface.STATUS_STRINGS), its process id while it runs and its start
// settings (priority is an index into ProcessManagerInterface.PRIORITIES_NAMES).
package com.norsavia.processmanager.server;

import java.io.File;

public class ApplicationInfo {

    private String name;
    private String appPath;
    private byte status;
    private int currentProcessId;
    private boolean autoStartOnBoot;
    private int numRestartAttemptsOnCrash;
    private int priority;

    public ApplicationInfo(String appPath, int priority) {
        this.name = getNameFromPath(appPath);
        this.appPath = appPath;
        this.priority = priority;
    }

    public ApplicationInfo(ApplicationInfo source) {
        copyFrom(source);
    }

    public String getName() {
        return name;
    }

    public String getAppPath() {
        return appPath;
    }

    public byte getStatus() {
        return status;
    }

    public void setStatus(byte status) {
        this.status = status;
    }

    public int getCurrentProcessId() {
        return currentProcessId;
    }

    public void setCurrentProcessId(int currentProcessId) {
        this.currentProcessId = currentProcessId;
    }

    public boolean isAutoStartOnBoot() {
        return autoStartOnBoot;
    }

    public void setAutoStartOnBoot(boolean autoStartOnBoot) {
        this.autoStartOnBoot = autoStartOnBoot;
    }

    public int getNumRestartAttemptsOnCrash() {
        return numRestartAttemptsOnCrash;
    }

    public void setNumRestartAttemptsOnCrash(int numRestartAttemptsOnCrash) {
        this.numRestartAttemptsOnCrash = numRestartAttemptsOnCrash;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void copyFrom(ApplicationInfo other) {
        name = other.name;
        appPath = other.appPath;
        status = other.status;
        currentProcessId = other.currentProcessId;
        autoStartOnBoot = other.autoStartOnBoot;
        numRestartAttemptsOnCrash = other.numRestartAttemptsOnCrash;
        priority = other.priority;
    }

    /**
     * The application's name: the file name without its extension, so "home/apps/Pump.gapp" gives
     * "Pump".
     */
    public static String getNameFromPath(String path) {
        String fileName = new File(path).getName();
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }
}
