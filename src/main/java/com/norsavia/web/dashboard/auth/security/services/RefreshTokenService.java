/*
 * Issues, extends, looks up and deletes stored refresh tokens, using a lifetime in minutes read
 * from configuration. A new token gets a random UUID string and an expiry that many minutes ahead,
 * never less than 10. verifyAndExtend deletes and rejects a token whose expiry has passed;
 * otherwise it restarts the full lifetime from now, so a token that keeps being used keeps sliding
 * forward. An hourly scheduled job passes the current time to a bulk repository delete, and
 * accessTokenExpiryMins derives a shorter access lifetime from the same setting.
 */
package com.norsavia.web.dashboard.auth.security.services;

import com.norsavia.web.dashboard.auth.models.RefreshToken;
import com.norsavia.web.dashboard.auth.models.UserInfo;
import com.norsavia.web.dashboard.auth.repository.RefreshTokenRepository;
import com.norsavia.web.dashboard.auth.repository.UserRepository;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RefreshTokenService {
	/**
	 * Defaults to 720 minutes (12 hours) when the property is absent.
	 */
	@Value("${griffin.auth.login.timeoutminutes:720}")
	private int refreshTokenExpiryMins = 720;
	@Autowired
	private RefreshTokenRepository refreshTokenRepository;
	@Autowired
	private UserRepository userRepository;

	public Optional<RefreshToken> findByToken(String token) {
		return refreshTokenRepository.findByToken(token);
	}
	
	public RefreshToken createRefreshToken(Long userId) {
		// Optional.get() throws NoSuchElementException when no user has this id, so no token is
		// saved in that case.
		return createRefreshToken(userRepository.findById(userId).get());
	}
	
	/**
	 * Picks a tier from the refresh lifetime: above 120 minutes gives 30, 61 to 120 gives 10, and
	 * 60 or less gives 5. The default of 720 gives 30.
	 */
	public int accessTokenExpiryMins() {
		if(refreshTokenExpiryMins > 120)
			return 30;
		if(refreshTokenExpiryMins > 60)
			return 10;
		return 5;
	}
	
	public RefreshToken createRefreshToken(UserInfo userInfo) 
	{
		RefreshToken refreshToken = new RefreshToken();

		refreshToken.setUser(userInfo);		
		// Floors the lifetime at 10 minutes, so a setting of 3 still yields a token that lasts 10
		// minutes.
		int expiryMins = (refreshTokenExpiryMins < 10)?10:refreshTokenExpiryMins;
		refreshToken.setExpiryDate(Instant.now().plus(expiryMins, ChronoUnit.MINUTES));
		refreshToken.setToken(UUID.randomUUID().toString());
		refreshToken.setRefreshedAt(Instant.now());

		// The instance returned by save is the one handed back, carrying whatever the repository
		// assigned on insert.
		refreshToken = refreshTokenRepository.save(refreshToken);
		return refreshToken;
	}
	
	public RefreshToken verifyAndExtend(RefreshToken token) 
	{
		// Only an expiry strictly before now fails, so a token expiring at this exact instant is
		// still extended.
		if (token.getExpiryDate().compareTo(Instant.now()) < 0) 
		{
			// The expired token is deleted before the exception, so the same string cannot be
			// presented again.
			refreshTokenRepository.delete(token);
			throw new TokenRefreshException(token.getToken(), "Refresh token was expired. Please make a new signin request");
		}
		// Uses the same 10-minute floor as creation, and the new expiry counts from now rather
		// than being added to the old expiry.
		int expiryMins = (refreshTokenExpiryMins < 10)?10:refreshTokenExpiryMins;
		token.setRefreshedAt(Instant.now());
		token.setExpiryDate(Instant.now().plus(expiryMins, ChronoUnit.MINUTES)); 
		token = refreshTokenRepository.save(token);
		return token;
	}

	/**
	 * fixedDelay counts 3,600,000 ms from the end of one run to the start of the next.
	 */
	@Scheduled(fixedDelay=3600000) // Check every hour
	@Transactional
	public void purgeOldTokens()
	{
		refreshTokenRepository.deleteTokensWithExpiry(new Date());
	}
	
	@Transactional
	public int deleteByUserId(Long userId) 
	{
		// Throws NoSuchElementException when the user id is unknown; otherwise returns the count
		// reported by the repository delete.
		return refreshTokenRepository.deleteByUser(userRepository.findById(userId).get());
	}
	
	@Transactional
	public void deleteByToken(String token)
	{
		refreshTokenRepository.deleteByToken(token);
	}
}
