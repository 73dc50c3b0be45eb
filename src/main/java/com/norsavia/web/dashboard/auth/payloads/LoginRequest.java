/*
 * Body of a sign-in call; validation rejects a username or password that is null or blank.
 */
package com.norsavia.web.dashboard.auth.payloads;

import jakarta.validation.constraints.NotBlank;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class LoginRequest {
    @NotBlank
    private String username;

    @NotBlank
    private String password;
}
