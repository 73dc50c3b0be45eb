package com.norsavia.web.dashboard.auth.payloads;

import jakarta.validation.constraints.NotBlank;

import lombok.Getter;
import lombok.Setter;

/**
 * The old password is checked only when users change their own password, so an administrator
 * changing another user's password may leave it out.
 */
@Getter
@Setter
public class ChangePasswordRequest {
    private String oldPassword;

    @NotBlank
    private String newPassword;
}
