package com.norsavia.web.dashboard.auth.models;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import org.springframework.security.core.GrantedAuthority;

/**
 * A user group. It serves directly as a granted authority named after the group. The lowercase
 * name is kept with the name, and the SAML object id is stored lowercase, for the
 * case-insensitive lookups of GroupRepository.
 */
@Entity
@Getter
@Setter
public class GroupInfo implements GrantedAuthority {
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String groupName;

    @Setter(AccessLevel.NONE)
    private String groupNameLowercase;

    private String groupHomePage;
    private String samlObjectId;

    public GroupInfo() {
    }

    public GroupInfo(String groupName) {
        setGroupName(groupName);
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
        this.groupNameLowercase = (groupName != null) ? groupName.toLowerCase() : null;
    }

    public void setSamlObjectId(String samlObjectId) {
        this.samlObjectId = (samlObjectId != null) ? samlObjectId.toLowerCase() : null;
    }

    @Override
    public String getAuthority() {
        return groupName;
    }
}
