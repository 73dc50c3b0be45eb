package com.norsavia.web.dashboard.auth.security.services;

/**
 * Thrown when a refresh token can no longer be used, e.g. because it has expired.
 */
public class TokenRefreshException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public TokenRefreshException(String token, String message) {
		super(String.format("Failed for [%s]: %s", token, message));
	}
}
