/*
 * Identifies a resource by type and name; both must be non-blank, the type up to 100 characters
 * and the name up to 1024.
 */
package com.norsavia.web.dashboard.auth.payloads;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ResourceInfo {
    @NotBlank
    @Size(min = 1, max = 100)
    private String resourceType;

    @NotBlank
    @Size(min = 1, max = 1024)
    private String resourceName;
}
