package com.norsavia.web.dashboard.auth.payloads;

import jakarta.validation.constraints.Email;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import lombok.Getter;
import lombok.Setter;

/**
 * Body of both adding and updating a user. An update carries no password, so the password is not
 * required here.
 */
@Getter
@Setter
public class UserRequest {
    @NotBlank
    @Size(min = 1, max = 250)
    private String username;

    @Size(max = 250)
    private String firstName;

    @Size(max = 250)
    private String lastName;

    @Email
    @Size(max = 250)
    private String email;

    private String password;

    private String roleName;

    @Size(max = 250)
    private String preferredTheme;

    @Size(max = 250)
    private String logonPageURL;
}
