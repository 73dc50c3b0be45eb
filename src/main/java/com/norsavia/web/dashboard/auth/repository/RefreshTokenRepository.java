/*
 * Spring Data repository for refresh tokens, which are looked up or revoked by token string or by
 * user, or removed in bulk by expiry.
 */
package com.norsavia.web.dashboard.auth.repository;

import com.norsavia.web.dashboard.auth.models.RefreshToken;
import com.norsavia.web.dashboard.auth.models.UserInfo;

import java.util.Date;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface RefreshTokenRepository extends JpaRepository<RefreshToken, Long> {
    Optional<RefreshToken> findByToken(String token);

    @Modifying
    int deleteByUser(UserInfo user);
    
    @Modifying
    int deleteByToken(String token);

    /**
     * Native SQL that uses the entity name as the table name; it removes tokens whose expiry_date
     * is strictly before the given date, so a token expiring exactly then stays.
     */
    @Query(value = "DELETE FROM #{#entityName} WHERE expiry_date < :expiryDate", nativeQuery = true)
    @Modifying
    void deleteTokensWithExpiry(@Param("expiryDate") Date expiryDate);

 }
