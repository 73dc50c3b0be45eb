/*
 * A resource plus a single set of three access flags that is not tied to any group; the
 * no-argument constructor leaves all flags false until they are set.
 */
package com.norsavia.web.dashboard.auth.payloads;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class UserResourcePermission {
    @NotBlank
    @Size(min = 1, max = 100)
    private String resourceType;

    @NotBlank
    @Size(min = 1, max = 1024)
    private String resourceName;
    
    private boolean canNonInteractiveRead;
    private boolean canReadAndInteract;
    private boolean canWrite;
}
