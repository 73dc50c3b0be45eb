/*
 * Builds the application's user details from an Active Directory entry after a directory login. It
 * sets fixed defaults for role, theme, enabled state and a placeholder password.
 */
package com.norsavia.web.dashboard.auth.security.services;

import com.norsavia.web.dashboard.auth.models.Role;
import com.norsavia.web.dashboard.auth.models.UserInfo;

import java.util.Collection;

import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.ldap.userdetails.LdapUserDetailsMapper;

public class GriffinActiveDirectoryUserMapper extends LdapUserDetailsMapper {
	public GriffinActiveDirectoryUserMapper() {
		super();
	}
	
	@Override
	public UserDetails mapUserFromContext(DirContextOperations ctx, String username, Collection<? extends GrantedAuthority> authorities) {
		// The parent mapping is used only for its resolved username.
		UserDetails ldapDetails = super.mapUserFromContext(ctx, username, authorities);
		
		UserInfo user = new UserInfo();
		user.setFirstName(ctx.getStringAttribute("givenName"));
		user.setLastName(ctx.getStringAttribute("sn"));
		user.setExternalAuth(true);
		user.setUsername(ldapDetails.getUsername());
		// The directory's userPrincipalName stands in as the email address.
		user.setEmail(ctx.getStringAttribute("userPrincipalName"));
		// A placeholder only, because the password is checked by the directory and not stored
		// here.
		user.setPassword("**********");
		user.setRoleId(Role.USER.getValue());
		user.setEnabled(true);
		user.setPasswordUpdateTime(System.currentTimeMillis());
		user.setPreferredTheme("Dark");
		user.setLogonPageURL("");
		
		UserDetailsImpl retval = UserDetailsImpl.build(user);
		// Puts the authorities handed over by the directory provider onto the returned principal.
		retval.setAuthorities(authorities);
		
		return retval;
	}
}
