/*
 * Pairs a resource, validated like the other resource payloads, with the list of group permissions
 * on it.
 */
package com.norsavia.web.dashboard.auth.payloads;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ResourcePermission {
    @NotBlank
    @Size(min = 1, max = 100)
    private String resourceType;

    @NotBlank
    @Size(min = 1, max = 1024)
    private String resourceName;
    
    /**
     * No validation applies here, so the list may be null or empty.
     */
    List<Permission> permissions;
}
