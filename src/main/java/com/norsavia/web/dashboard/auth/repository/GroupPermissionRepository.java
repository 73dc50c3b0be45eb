/*
 * Spring Data repository for permissions granted to groups on typed, named resources, with lookups
 * by group, by resource and by both.
 */
package com.norsavia.web.dashboard.auth.repository;

import com.norsavia.web.dashboard.auth.models.GroupInfo;
import com.norsavia.web.dashboard.auth.models.GroupPermission;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.stereotype.Repository;

@Repository
public interface GroupPermissionRepository extends JpaRepository<GroupPermission, Long> {
    List<GroupPermission> findByGroup(GroupInfo group);
    List<GroupPermission> findByResourceTypeAndResourceName(String resourceType, String resourceName); 
    /**
     * Prefix match on the name across every resource type; for example, the prefix "ab" matches
     * both "ab" and "abc".
     */
    List<GroupPermission> findByResourceNameStartsWith(String resourceName); 
    List<GroupPermission> findByResourceTypeAndResourceNameAndGroup(String resourceType, String resourceName, GroupInfo group);
    
    @Modifying
    int deleteByGroup(GroupInfo group);
    
    /**
     * Removes every group's permissions on one resource and returns the number of rows removed.
     */
    @Modifying
    int deleteByResourceTypeAndResourceName(String resourceType, String resourceName);
}
