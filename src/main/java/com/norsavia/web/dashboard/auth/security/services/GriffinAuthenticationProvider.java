/*
 * Authenticates logins against the local user store first and falls back to Active Directory only
 * when it is configured. The directory provider exists only if AD is enabled and both domain and
 * URL are non-empty. gcBase and gcFilter are optional and ignored when blank. Successful database
 * logins get their group authorities from the group manager. Directory logins are passed to the
 * user service with the directory's authorities.
 */
package com.norsavia.web.dashboard.auth.security.services;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.InsufficientAuthenticationException;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.ldap.authentication.ad.ActiveDirectoryLdapAuthenticationProvider;

public class GriffinAuthenticationProvider implements AuthenticationProvider {
	/**
	 * Stays null unless AD is fully configured; authenticate tests this to decide whether a
	 * fallback is possible.
	 */
	ActiveDirectoryLdapAuthenticationProvider adProvider;
	DaoAuthenticationProvider dbProvider;

	UserDetailsServiceImpl userService;
	GroupManagerService groupManager;

	private final boolean enableActiveDirectory;
	private final String activeDirectoryDomain;
	private final String activeDirectoryLdapUrl;

	public GriffinAuthenticationProvider(
			UserDetailsServiceImpl userService,
			GroupManagerService groupManager,
			PasswordEncoder passwordEncoder,
			boolean enableAd,
			String adDomain,
			String adUrl,
			String gcBase,
			String gcFilter) {
		this.userService = userService;
		this.groupManager = groupManager;

		this.enableActiveDirectory = enableAd;
		this.activeDirectoryDomain = adDomain;
		this.activeDirectoryLdapUrl = adUrl;

		if (enableActiveDirectory &&
				activeDirectoryDomain != null &&
				activeDirectoryLdapUrl != null &&
				!activeDirectoryDomain.isEmpty() &&
				!activeDirectoryLdapUrl.isEmpty()) {
			// A blank or whitespace gcBase uses the two-argument constructor, which has no search
			// root.
			if (gcBase != null && !gcBase.trim().isEmpty()) {
				this.adProvider = new ActiveDirectoryLdapAuthenticationProvider(activeDirectoryDomain,
						activeDirectoryLdapUrl, gcBase);
			} else
				this.adProvider = new ActiveDirectoryLdapAuthenticationProvider(activeDirectoryDomain,
						activeDirectoryLdapUrl);

			if (gcFilter != null && !gcFilter.trim().isEmpty()) {
				adProvider.setSearchFilter(gcFilter);
			}
			// Turns AD sub-error codes, such as a locked or expired account, into specific Spring
			// Security exceptions.
			adProvider.setConvertSubErrorCodesToExceptions(true);
			adProvider.setUseAuthenticationRequestCredentials(true);
			adProvider.setUserDetailsContextMapper(new GriffinActiveDirectoryUserMapper());
		}

		this.dbProvider = new DaoAuthenticationProvider();
		dbProvider.setUserDetailsService(userService);
		dbProvider.setPasswordEncoder(passwordEncoder);
	}

	private Authentication authWithAD(Authentication cred) throws AuthenticationException {
		Authentication auth = adProvider.authenticate(cred);

		// The cast holds because the mapper set in the constructor returns UserDetailsImpl.
		UserDetailsImpl user = (UserDetailsImpl) auth.getPrincipal();
		userService.prepareExternalUser(user, auth.getAuthorities());

		return auth;
	}

	private Authentication authWithDb(Authentication cred) throws AuthenticationException {
		Authentication auth = dbProvider.authenticate(cred);
		// The cast assumes userService loads UserDetailsImpl instances.
		UserDetailsImpl user = (UserDetailsImpl) auth.getPrincipal();

		// If this was an active directory user then fail with db and force a retry with AD
		if (user.isExternalAuth()) {
			// Reached only after the password matched; this is an AuthenticationException, so
			// authenticate catches it and tries AD, or rethrows it when AD is absent.
			throw new InsufficientAuthenticationException("Needs to be authenticated with AD");
		}

		// Set the user's group authorities on the principal
		user.setAuthorities(groupManager.getUserGroups(user));
		return auth;
	}

	@Override
	public Authentication authenticate(Authentication cred) throws AuthenticationException {
		try {
			// Try the database auth
			return authWithDb(cred);
		} catch (AuthenticationException ex) {
			if (adProvider != null) {
				return authWithAD(cred);
			} else {
				throw ex;
			}
		}
	}

	@Override
	public boolean supports(Class<?> authentication) {
		// Supported token types are those the database provider accepts, username and password
		// tokens.
		return dbProvider.supports(authentication);
	}
}
