package com.norsavia.web.dashboard.auth.models;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

import lombok.Getter;
import lombok.Setter;

/**
 * One group's rights on one resource. The non-interactive read flag may be null, which counts as
 * false.
 */
@Entity
@Getter
@Setter
public class GroupPermission {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private GroupInfo group;

    @Column(length = 100)
    private String resourceType;

    @Column(length = 1024)
    private String resourceName;

    private Boolean canNonInteractiveRead;
    private boolean canReadAndInteract;
    private boolean canWrite;
}
