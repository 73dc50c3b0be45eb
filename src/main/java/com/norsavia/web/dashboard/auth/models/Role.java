package com.norsavia.web.dashboard.auth.models;

/**
 * User roles. The values are compared numerically, and a higher value grants more:
 * READ_ONLY_USER < USER < POWER_USER < DEVELOPER < ADMINISTRATOR.
 */
public enum Role {
    READ_ONLY_USER(1, "Read Only User"),
    USER(2, "User"),
    POWER_USER(3, "Power User"),
    DEVELOPER(4, "Developer"),
    ADMINISTRATOR(5, "Administrator");

    private final long value;
    private final String roleName;

    Role(long value, String roleName) {
        this.value = value;
        this.roleName = roleName;
    }

    public long getValue() {
        return value;
    }

    public String getName() {
        return roleName;
    }

    public static Role getRole(long value) {
        for (Role role : values()) {
            if (role.value == value) {
                return role;
            }
        }
        throw new IllegalArgumentException("Unknown role id " + value);
    }

    /**
     * Matches the display name, e.g. "Power User", or the constant name, e.g. "POWER_USER", in any
     * case.
     */
    public static Role getRole(String name) {
        for (Role role : values()) {
            if (role.roleName.equalsIgnoreCase(name) || role.name().equalsIgnoreCase(name)) {
                return role;
            }
        }
        throw new IllegalArgumentException("Unknown role " + name);
    }
}
