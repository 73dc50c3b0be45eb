/*
 * Immutable result of a successful login that bundles the access and refresh tokens with the
 * user's profile, role, UI preferences, redirect URLs and group names; Lombok generates only
 * getters, so every value is fixed by the constructor.
 */
package com.norsavia.web.dashboard.auth.payloads;

import lombok.Getter;

@Getter
public class LoggedInResponse {
    private final String accessToken;
    /**
     * A constant, not a constructor argument, so every response reports the Bearer scheme.
     */
    private final String tokenType = "Bearer";
    private final String refreshToken;

    private final Long id;
    private final String firstName;
    private final String lastName;
    private final String username;
    private final String email;
    private final String roleName;
    private final Long roleId;
    private final boolean mustChangePassword;
    private final String preferredTheme;
    private final String logonPageURL;
    private final String groupHomePage;
    private final boolean extUser;
    private final boolean samlUser;
    private final String loggedOutURL;
    private final String[] groups;

    /**
     * The parameter order differs from the field order: loggedOutURL comes before extUser and
     * samlUser, so positional callers must follow this signature, not the field list.
     */
    public LoggedInResponse(String accessToken,String refreshToken,Long id,String firstName,String lastName,String username,String email,
                            String roleName, Long roleId,boolean mustChangePassword,  String preferredTheme, String logonPageURL, String groupHomePage, 
                            String loggedOutURL, boolean extUser, boolean samlUser, String[] groups) 
    {
        this.accessToken=accessToken;
        this.refreshToken=refreshToken;
        this.id=id;
        this.firstName=firstName;
        this.lastName=lastName;
        this.username=username;
        this.email=email;
        this.roleName=roleName;
        this.roleId=roleId;
        this.mustChangePassword=mustChangePassword;
        this.preferredTheme=preferredTheme;
        this.logonPageURL=logonPageURL;
        this.groupHomePage=groupHomePage;
        this.loggedOutURL = loggedOutURL;
        this.extUser=extUser;
        this.samlUser=samlUser;
        // The array is kept as passed in, so the caller's later changes to it show up in the
        // response.
        this.groups=groups;
    }
}
