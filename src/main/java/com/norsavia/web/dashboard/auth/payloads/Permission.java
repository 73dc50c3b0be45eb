/*
 * Mutable bean describing one group's three access flags, with a compact text form produced by
 * toString.
 */
package com.norsavia.web.dashboard.auth.payloads;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Permission {

    private long id;
    private String groupName;
    private long groupId;
    private boolean canNonInteractiveRead;
    private boolean canReadAndInteract;
    private boolean canWrite;

    /**
     * Leaves every flag false and both ids at 0 until the setters fill them.
     */
    public Permission() {
    }

    public Permission(long id, String groupName, long groupId, boolean canNonInteractiveRead,
            boolean canReadAndInteract, boolean canWrite) {
        this.id = id;
        this.groupName = groupName;
        this.groupId = groupId;
        this.canNonInteractiveRead = canNonInteractiveRead;
        this.canReadAndInteract = canReadAndInteract;
        this.canWrite = canWrite;
    }

    /**
     * Appends the flags in the fixed order W, R, N; for example, groupName "ops", groupId 7, with
     * write and non-interactive read set gives "ops(7):WN", and with no flag set it gives
     * "ops(7):-".
     */
    @Override
    public String toString() {
        String permission = "";
        if (canWrite) {
            permission = "W";
        }
        if (canReadAndInteract) {
            permission += "R";
        }
        if (canNonInteractiveRead) {
            permission += "N";
        }
        if (permission.equals("")) {
            permission = "-";
        }
        return groupName + "(" + groupId + "):" + permission; 
    }
}
