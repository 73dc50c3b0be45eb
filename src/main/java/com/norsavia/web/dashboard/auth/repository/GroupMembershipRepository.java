/*
 * Spring Data repository for user-group links. Method names are turned into queries, so renaming a
 * method changes its query.
 */
package com.norsavia.web.dashboard.auth.repository;

import com.norsavia.web.dashboard.auth.models.GroupInfo;
import com.norsavia.web.dashboard.auth.models.GroupMembership;
import com.norsavia.web.dashboard.auth.models.UserInfo;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.stereotype.Repository;

@Repository
public interface GroupMembershipRepository extends JpaRepository<GroupMembership, Long> {
    List<GroupMembership> findByUser(UserInfo user);
    List<GroupMembership> findByGroup(GroupInfo group);
    List<GroupMembership> findByGroupAndUser(GroupInfo group, UserInfo user);
    
    /**
     * Derived deletes return how many links were removed and need a running transaction, because
     * they load and delete each matching row.
     */
    @Modifying
    int deleteByUser(UserInfo user);
    @Modifying
    int deleteByGroup(GroupInfo group);
}
