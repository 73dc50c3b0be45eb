package com.norsavia.web.dashboard.auth.security.jwt;

import com.norsavia.web.dashboard.auth.security.services.UserDetailsServiceImpl;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Signs in the request from the "Authorization: Bearer <jwt>" header. A missing or invalid token
 * leaves the request unauthenticated.
 */
public class AuthTokenFilter extends OncePerRequestFilter {
	private static final Logger logger = LoggerFactory.getLogger(AuthTokenFilter.class);

	@Autowired
	private UserDetailsServiceImpl userDetailsService;

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
			throws ServletException, IOException {
		try {
			String jwt = parseJwt(request);
			if (jwt != null && JwtUtils.validateJwtToken(jwt)) {
				String username = JwtUtils.getUserNameFromJwtToken(jwt);

				// The principal is the UserDetailsImpl with the user's groups as authorities.
				UserDetails userDetails = userDetailsService.loadUserByUsername(username);
				UsernamePasswordAuthenticationToken authentication = new UsernamePasswordAuthenticationToken(
						userDetails, null, userDetails.getAuthorities());
				authentication.setDetails(new WebAuthenticationDetailsSource().buildDetails(request));

				SecurityContextHolder.getContext().setAuthentication(authentication);
			}
		} catch (Exception e) {
			logger.error("Cannot set user authentication: {}", e.getMessage());
		}

		filterChain.doFilter(request, response);
	}

	/**
	 * A streamed answer (StreamingResponseBody) ends in an async dispatch that passes the security
	 * chain again; it is signed in from the same header, or an authenticated endpoint is refused
	 * after its body was sent.
	 */
	@Override
	protected boolean shouldNotFilterAsyncDispatch() {
		return false;
	}

	/**
	 * Returns the token after the Bearer prefix, or null when the header is missing or has
	 * another scheme.
	 */
	public static String parseJwt(HttpServletRequest request) {
		String headerAuth = request.getHeader(JwtUtils.AUTH_HEADER);
		if (headerAuth != null && headerAuth.startsWith(JwtUtils.AUTH_TOKEN_PREFIX)) {
			return headerAuth.substring(JwtUtils.AUTH_TOKEN_PREFIX.length()).trim();
		}
		return null;
	}
}
