/*
 * Finishes a logout. If the request carries a bearer token, as AuthTokenFilter.parseJwt finds it,
 * it deletes the refresh token sent as the first line of the body and writes an audit entry. The
 * response is 200 in every case.
 */
package com.norsavia.web.dashboard.auth.security.services;

import com.norsavia.web.dashboard.auth.security.jwt.AuthTokenFilter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.logout.LogoutSuccessHandler;
import org.springframework.stereotype.Component;

@Component
public class GriffinLogoutSuccessHandler implements LogoutSuccessHandler {
	Logger auditLogger = LoggerFactory.getLogger("audit");
	
	@Autowired
	RefreshTokenService tokenService;
	
	/**
	 * Delete the refresh token sent in the request body and audit the logout
	 */
	@Override
	public void onLogoutSuccess(
			HttpServletRequest request, 
			HttpServletResponse response, 
			Authentication authentication)
					throws IOException {
		String token = AuthTokenFilter.parseJwt(request);
		
		if (token != null) {
			// Delete the refresh token
			String refreshToken = request.getReader().readLine();
			tokenService.deleteByToken(refreshToken);
			
			// The audit entry is skipped for anonymous or principal-less logouts, but the token is
			// still deleted.
			if (authentication != null &&
					authentication.getPrincipal() != null) {
				// Audit the logout
				auditLogger.info("User " + authentication.getPrincipal().toString() + " successfully logged out.");
			}
		}
		
		response.setStatus(HttpStatus.OK.value());
		response.getWriter().flush(); // ensure written to response.
	}
}
