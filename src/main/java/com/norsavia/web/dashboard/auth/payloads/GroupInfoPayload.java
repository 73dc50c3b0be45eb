/*
 * Holds a group's name, home page, external-auth flag and SAML object id as a mutable bean whose
 * string fields carry Bean Validation limits.
 */
package com.norsavia.web.dashboard.auth.payloads;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class GroupInfoPayload {
    @NotBlank
    @Size(min = 1, max = 250)
    private String groupName;

    /**
     * Optional: null or empty passes, and only the length is checked.
     */
    @Size(max = 250)
    private String groupHomePage;

    private boolean externalAuth;

    private String samlObjectId;
}
