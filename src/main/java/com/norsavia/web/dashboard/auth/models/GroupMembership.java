package com.norsavia.web.dashboard.auth.models;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

import lombok.Getter;
import lombok.Setter;

/**
 * A user's membership of a group. externalAuth marks a membership that comes from the directory
 * or SAML groups and is synchronized at each external sign-in.
 */
@Entity
@Getter
@Setter
public class GroupMembership {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private GroupInfo group;

    @ManyToOne
    private UserInfo user;

    private boolean externalAuth;
}
