/*
 * Issues and checks HS256-signed JWTs whose subject is the user name. One signing key is generated
 * at random in memory on first use, and a parser bound to that key is cached beside it. Both are
 * created lazily under the class lock, so tokens signed before a restart will not verify
 * afterwards.
 */
package com.norsavia.web.dashboard.auth.security.jwt;

import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.Jwts;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class JwtUtils {
	public static final String AUTH_HEADER = "Authorization";
	public static final String AUTH_TOKEN_PREFIX = "Bearer ";
	
	private static final Logger logger = LoggerFactory.getLogger(JwtUtils.class);
	/**
	 * Stays null until the first getSignKey call and is never replaced after that, so every token
	 * signed or parsed in this JVM uses the same key.
	 */
	private static SecretKey signKey = null;
	
	private static SecretKey getSignKey() {
		synchronized (JwtUtils.class) {
			if (signKey == null) {
				signKey = Jwts.SIG.HS256.key().build();
			}
		}
		return signKey;
	}

    public static String generateJwtToken(String userName, int accessTokenMins) {
		// With accessTokenMins of 15, a token made now expires 15 minutes from now.
		Instant accessExpiry = Instant.now().plus(accessTokenMins, ChronoUnit.MINUTES);

        return Jwts.builder()
                .subject(userName)
                .issuedAt(new Date())
                .expiration(new Date(accessExpiry.toEpochMilli()))
                .signWith(getSignKey())
                .compact();
    }
    
    private static JwtParser jwtParser = null;
    
    /**
     * Calls getSignKey while holding the same class lock, which Java allows because the lock is
     * reentrant, so the parser always verifies with the key used for signing.
     */
    private static JwtParser getJwtParser() {
    	synchronized (JwtUtils.class) {
    		if (jwtParser == null) {
    			jwtParser = Jwts.parser()
    					.verifyWith(getSignKey())
    					.build();
    		}
    	}
    	return jwtParser;
    }

    /**
     * Throws on a bad signature, an expired token or a malformed string; run validateJwtToken
     * first when failure must not propagate.
     */
    public static String getUserNameFromJwtToken(String token) {
        return getJwtParser()
        		.parseSignedClaims(token)
        		.getPayload()
        		.getSubject();
    }

    /**
     * Does the same parse as getUserNameFromJwtToken, but any exception, including one from null
     * or expired input, becomes false with the message logged.
     */
    public static boolean validateJwtToken(String authToken) {
        try {
        	getJwtParser()
        		.parseSignedClaims(authToken)
        		.getPayload()
        		.getSubject();
            return true;
        } catch (Exception e) {
            logger.error("JWT claims string is invalid: {}", e.getMessage());
        }
        return false;
    }
}
