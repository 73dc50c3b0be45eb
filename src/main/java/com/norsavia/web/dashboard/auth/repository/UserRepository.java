/*
 * Spring Data repository for users, checked or fetched by lowercase username and checked by email.
 */
package com.norsavia.web.dashboard.auth.repository;

import com.norsavia.web.dashboard.auth.models.UserInfo;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface UserRepository extends JpaRepository<UserInfo, Long> {
    /**
     * The argument must already be lowercase, because it is compared with the stored lowercase
     * form.
     */
    Optional<UserInfo> findByUsernameLowercase(String username);

    boolean existsByUsernameLowercase(String username);

    /**
     * Unlike the username lookups, this uses the email property as stored, not a lowercase copy.
     */
    boolean existsByEmail(String email);
}
