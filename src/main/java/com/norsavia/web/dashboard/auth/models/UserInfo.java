/*
 * Holds a dashboard user as a JPA entity. Lombok writes the getters and setters, except that
 * setUsername is hand-written so it also refreshes the lowercase copy of the name. Both the full
 * constructor and setUsername fill usernameLowercase, and the two fields match only while the
 * username is set through setUsername.
 */
package com.norsavia.web.dashboard.auth.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * A dashboard user. The lowercase username is kept with the username for the case-insensitive
 * lookups of UserRepository.
 */
@Entity
@Getter
@Setter
public class UserInfo {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String firstName;
    private String lastName;
    private String username;

    @Setter(AccessLevel.NONE)
    private String usernameLowercase;

    private String email;

    /**
     * Excluded from JSON so the password hash does not appear in user listings.
     */
    @JsonIgnore
    private String password;

    /**
     * Numeric id of a Role; Role.getRole(long) maps it back and throws for a value that is not 1
     * to 5.
     */
    private long roleId;
    private boolean enabled = true;
    private boolean mustResetPassword;
    private String preferredTheme;
    private String logonPageURL;
    /**
     * A Boolean, so it is null after the no-argument constructor; the full constructor sets it to
     * false.
     */
    private Boolean externalAuth;
    /**
     * Epoch milliseconds; the full constructor stamps it with the creation time.
     */
    private long passwordUpdateTime;

    public UserInfo() {
    }

    public UserInfo(String firstName, String lastName, String username, String email, String password, long roleId,
            String preferredTheme, String logonPageURL) {
        this.firstName = firstName;
        this.lastName = lastName;
        // Goes through setUsername rather than the field, so usernameLowercase is filled as well.
        setUsername(username);
        this.email = email;
        this.password = password;
        this.roleId = roleId;
        this.preferredTheme = preferredTheme;
        this.logonPageURL = logonPageURL;
        this.externalAuth = false;
        this.passwordUpdateTime = System.currentTimeMillis();
    }

    public void setUsername(String username) {
        this.username = username;
        this.usernameLowercase = (username != null) ? username.toLowerCase() : null;
    }
}
