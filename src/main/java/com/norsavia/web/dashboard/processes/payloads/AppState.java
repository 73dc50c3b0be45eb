/*
 * Holds one managed application's state for the dashboard, filled from an ApplicationInfo by
 * update. Numeric status and priority codes become names through lookup arrays in
 * ProcessManagerInterface, and the app path yields both a bare file name and an absolute path.
 * Getters and setters carry the fields to and from JSON. The raw restart count is hidden from JSON
 * by @JsonIgnore and travels instead as restartCountName. Instances sort case-insensitively by
 * name.
 */
package com.norsavia.web.dashboard.processes.payloads;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.norsavia.processmanager.client.ProcessManagerInterface;
import com.norsavia.processmanager.server.ApplicationInfo;

import java.io.File;
import java.util.Objects;

public class AppState implements Comparable<AppState> {

    private String name = "";
    /**
     * @return the name
     */
    public String getName() {
      return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
      this.name = name;
    }

    private String fileName = "";
    /**
     * @return the fileName
     */
    public String getFileName() {
      return fileName;
    }

    /**
     * @param fileName the fileName to set
     */
    public void setFileName(String fileName) {
      this.fileName = fileName;
    }

    private int processId = 0;
    /**
     * @return the processId
     */
    public int getProcessId() {
      return processId;
    }

    /**
     * @param processId the processId to set
     */
    public void setProcessId(int processId) {
      this.processId = processId;
    }

    public String getPidLabel()
    {
        // Only a positive id gets a label, e.g. 1234 gives "( 1234 )"; 0, the default, gives an
        // empty string.
        return processId > 0 ? "( " + Integer.toString(processId) + " )" : "";
    }

    private String status = "";
    /**
     * @return the status
     */
    public String getStatus() {
      return status;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(String status) {
      this.status = status;
    }

    private boolean autoStart = false;
    /**
     * @return the autoStart
     */
    public boolean isAutoStart() {
      return autoStart;
    }

    /**
     * @param autoStart the autoStart to set
     */
    public void setAutoStart(boolean autoStart) {
      this.autoStart = autoStart;
    }

    private int restartCount = 0;
    /**
     * @return the restartCount
     */
    @JsonIgnore
    public int getRestartCount() {
      return restartCount;
    }

    /**
     * @param val the restartCount to set
     */
    public void setRestartCount(int val) {
      this.restartCount = val;
    }

   public String getRestartCountName()
    {
        // A negative count means unlimited restarts, so -1 reads as "Always" and 3 reads as "3".
        return this.restartCount < 0 ? "Always" : Integer.toString(this.restartCount);
    }

   public void setRestartCountName(String val)
    {
        // Any negative number collapses to -1, and unparsable text such as "Always" also becomes
        // -1. The name written by the getter therefore parses back to the same count.
        try {
            this.restartCount = Integer.parseInt(val);
            if (this.restartCount < 0)
                this.restartCount = -1;
        } catch (NumberFormatException ex) {
            this.restartCount = -1;
        }
    }

    private String priority = "";
    /**
     * @return the priority
     */
    public String getPriority() {
      return priority;
    }

    /**
     * @param priority the priority to set
     */
    public void setPriority(String priority) {
      this.priority = priority;
    }

    /**
     * Unlike the other fields it has no initial value and stays null until update or the setter
     * runs. It is not part of equals or hashCode.
     */
    private String fullPath;
    /**
     * @return the fullPath
     */
    public String getFullPath() {
      return fullPath;
    }

    /**
     * @param fullPath the fullPath to set
     */
    public void setFullPath(String fullPath) {
      this.fullPath = fullPath;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares name, processId, autoStart, restartCount, status and priority; fileName and
        // fullPath play no part.
        if (obj instanceof AppState) {
            final AppState other = (AppState) obj;
            return name.equals(other.name)
                    && processId == other.processId
                    && autoStart == other.autoStart
                    && restartCount == other.restartCount
                    && status.equals(other.status)
                    && priority.equals(other.priority)
                    ;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Mixes exactly the six fields that equals compares, so states that are equal also hash
        // equally.
        int hash = 7;
        hash = 17 * hash + Objects.hashCode(this.name);
        hash = 17 * hash + this.processId;
        hash = 17 * hash + Objects.hashCode(this.status);
        hash = 17 * hash + (this.autoStart ? 1 : 0);
        hash = 17 * hash + this.restartCount;
        hash = 17 * hash + Objects.hashCode(this.priority);
        return hash;
    }

    public AppState() {
    }

    public AppState(ApplicationInfo ai)
    {
        update(ai);
    }

    /**
     * The status and priority codes index straight into the lookup arrays, so a code outside
     * either array's range throws ArrayIndexOutOfBoundsException. The file name is the path's last
     * element, e.g. "/opt/apps/run.sh" gives "run.sh".
     */
    public void update(ApplicationInfo ai) {
        this.name = ai.getName();
        this.fileName = new File(ai.getAppPath()).getName();
        this.status = ProcessManagerInterface.STATUS_STRINGS[ai.getStatus()];
        this.processId = ai.getCurrentProcessId();
        this.autoStart = ai.isAutoStartOnBoot();
        this.restartCount = ai.getNumRestartAttemptsOnCrash();
        this.priority = ProcessManagerInterface.PRIORITIES_NAMES[ai.getPriority()];
        this.fullPath = new File(ai.getAppPath()).getAbsolutePath();
    }

    @Override
    public int compareTo(AppState o) {
        // Lower-casing both names puts "alpha" before "Beta", and names differing only in case
        // compare as 0.
        return this.name.toLowerCase().compareTo(o.name.toLowerCase());
    }
}
