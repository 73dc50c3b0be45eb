/*
 * Spring Data repository for groups, looked up by lowercase name or by SAML object id.
 */
package com.norsavia.web.dashboard.auth.repository;

import com.norsavia.web.dashboard.auth.models.GroupInfo;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface GroupRepository extends JpaRepository<GroupInfo, Long> {
    /**
     * Matches the stored lowercase name exactly, so callers must lowercase the argument, as
     * DataLoader does.
     */
    Optional<GroupInfo> findByGroupNameLowercase(String groupName);
    Optional<GroupInfo> findBySamlObjectId(String samlObjectId);
    boolean existsByGroupNameLowercase(String groupName);
}
