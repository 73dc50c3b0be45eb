/*
 * Spring Security principal built from a stored user record, carrying profile fields, a numeric
 * role id, account flags, a mutable authority list and session token strings. The constructor
 * copies fields out of UserInfo, toUserInfo copies them into a fresh UserInfo, and updateUserInfo
 * later refreshes only id, role, theme and logon page from a stored record. Authorities start
 * empty and are filled in place by setAuthorities. Expiry, lock and credential checks always pass,
 * so isEnabled is the only account flag that can block sign-in.
 */
package com.norsavia.web.dashboard.auth.security.services;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.norsavia.web.dashboard.auth.models.UserInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

import org.springframework.security.core.AuthenticatedPrincipal;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

// Implementation of the User Details interface for auth.  
public class UserDetailsImpl implements UserDetails, AuthenticatedPrincipal {
	private static final long serialVersionUID = 1L;

	private Long id;
	private String firstName;
	private String lastName;
	/**
	 * username, password, enabled, mustResetPassword and externalAuth are fixed at construction;
	 * updateUserInfo cannot change them.
	 */
	private final String username;
	private String email;
	private long roleId;
	/**
	 * Keeps the password out of JSON produced from this principal.
	 */
	@JsonIgnore
	private final String password;

	/**
	 * One list per instance, created in the constructor; setAuthorities empties and refills it
	 * rather than replacing it.
	 */
	private Collection<GrantedAuthority> authorities;
	private final boolean enabled;
	private final boolean mustResetPassword;
	private String preferredTheme;
	private String logonPageURL;
	
	private final boolean externalAuth;
	/**
	 * samlUser, authToken and refreshToken exist only on the principal: the constructor does not
	 * read them from UserInfo and toUserInfo does not write them back.
	 */
	private boolean samlUser;
	
	private String authToken;
	private String refreshToken;

	public UserDetailsImpl(UserInfo userInfo) {
		this.id = userInfo.getId();
		this.firstName = userInfo.getFirstName();
		this.lastName = userInfo.getLastName();
		this.username = userInfo.getUsername();
		this.email = userInfo.getEmail();
		this.password = userInfo.getPassword();
		this.enabled = userInfo.isEnabled();
		this.roleId = userInfo.getRoleId();
		this.authorities = new ArrayList<>();
		this.mustResetPassword = userInfo.isMustResetPassword();
		this.preferredTheme = userInfo.getPreferredTheme();
		this.logonPageURL = userInfo.getLogonPageURL();
		// A null external-auth flag is treated as false; unboxing the null directly would throw
		// NullPointerException.
		this.externalAuth = (userInfo.getExternalAuth() != null)?userInfo.getExternalAuth():false;
		this.samlUser = false;
	}

	/**
	 * Builds a new UserInfo from the copied fields, leaving out authorities, samlUser and the two
	 * token strings.
	 */
	public UserInfo toUserInfo()
	{
		UserInfo retval = new UserInfo();
		retval.setUsername(username);
		retval.setId(id);
		retval.setFirstName(firstName);
		retval.setLastName(lastName);
		retval.setEmail(email);
		retval.setPassword(password);
		retval.setEnabled(enabled);
		retval.setRoleId(roleId);
		retval.setMustResetPassword(mustResetPassword);
		retval.setPreferredTheme(preferredTheme);
		retval.setLogonPageURL(logonPageURL);
		retval.setExternalAuth(externalAuth);
		return retval;
	}
	
	public static UserDetailsImpl build(UserInfo user) { return new UserDetailsImpl(user); }

	@Override
	public Collection<? extends GrantedAuthority> getAuthorities() { return authorities; }
	/**
	 * Clears and refills the existing list, so a collection previously returned by getAuthorities
	 * reflects the new contents.
	 */
	public void setAuthorities(Collection<? extends GrantedAuthority> authorities) 
	{
		this.authorities.clear();
		this.authorities.addAll(authorities);
	}

	/**
	 * Copies only id, logon page, theme and role id; name, email and the final flags keep their
	 * constructor values.
	 */
	public void updateUserInfo(UserInfo dbUserInfo) 
	{
		this.id = dbUserInfo.getId();
		this.logonPageURL = dbUserInfo.getLogonPageURL();
		this.preferredTheme = dbUserInfo.getPreferredTheme();
		this.roleId = dbUserInfo.getRoleId();
	}

    public Long getId() { return id; }
    /**
     * Takes a primitive long, so the id can be set but not reset to null through this setter,
     * although getId can return null.
     */
    public void setId(long val) { this.id = val; }

    public String getEmail() { return email; }
	public String getPassword() { return password; }
	public String getFirstName() { return firstName; }
	public String getLastName() { return lastName; }
    public long getRoleId() { return roleId; }
    public void setRoleId(long role) { this.roleId = role; }
	
	@Override
	public String getUsername() { return username; }

	/**
	 * This check and the two after it always return true, leaving isEnabled as the only account
	 * state Spring Security sees.
	 */
	@Override
	public boolean isAccountNonExpired() { return true; }

	@Override
	public boolean isAccountNonLocked() { return true; }

	@Override
	public boolean isCredentialsNonExpired() { return true; }

	@Override
	public boolean isEnabled() { return enabled; }
	public boolean isMustResetPassword() { return mustResetPassword; }
	public String getPreferredTheme() { return preferredTheme; }
	public String getLogonPageURL() { return logonPageURL; }
	public boolean isExternalAuth() { return externalAuth; }
	public boolean isSamlUser() { return (samlUser); }
	public void setSamlUser(boolean val) { samlUser = val; }
	public String getAuthToken() { return authToken; }
	public void setAuthToken(String authToken) { this.authToken = authToken; }
	public String getRefreshToken() { return refreshToken; }
	public void setRefreshToken(String refreshToken) { this.refreshToken = refreshToken; }

	/**
	 * The principal's name is the username.
	 */
	@Override
	public String getName() { return getUsername(); }

	/**
	 * Equality and the hash code use id alone, so two instances with the same id, including both
	 * null, are equal whatever their other fields hold.
	 */
	@Override
	public boolean equals(Object o) 
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		UserDetailsImpl user = (UserDetailsImpl) o;
		return Objects.equals(id, user.id);
	}

	@Override
	public int hashCode() { return Objects.hashCode(id); }
}
