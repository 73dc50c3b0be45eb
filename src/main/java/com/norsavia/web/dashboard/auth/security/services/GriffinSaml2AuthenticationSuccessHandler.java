/*
 * Turns a successful SAML login into an application session. It builds a local user from
 * configurable assertion attributes, maps SAML group ids to internal group names, and registers
 * the user through the user service. It then issues a fresh JWT and refresh token and installs a
 * new authentication carrying these details in the security context. Finally it hands off to the
 * saved-request redirect.
 */
package com.norsavia.web.dashboard.auth.security.services;

import com.norsavia.web.dashboard.auth.models.GroupInfo;
import com.norsavia.web.dashboard.auth.models.Role;
import com.norsavia.web.dashboard.auth.models.UserInfo;
import com.norsavia.web.dashboard.auth.security.jwt.JwtUtils;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.saml2.provider.service.authentication.Saml2AuthenticatedPrincipal;
import org.springframework.security.saml2.provider.service.authentication.Saml2Authentication;
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler;
import org.springframework.stereotype.Component;

@Component
public class GriffinSaml2AuthenticationSuccessHandler extends SavedRequestAwareAuthenticationSuccessHandler {
	Logger logger = LoggerFactory.getLogger(GriffinSaml2AuthenticationSuccessHandler.class);
	Logger auditLogger = LoggerFactory.getLogger("audit");
	
	/**
	 * Each claim name can be overridden by a property; by default email reads the same claim as
	 * the username.
	 */
	@Value("${griffin.auth.saml2.attributes.username:http://schemas.xmlsoap.org/ws/2005/05/identity/claims/name}")
	private String usernameAttr;
	@Value("${griffin.auth.saml2.attributes.firstname:http://schemas.xmlsoap.org/ws/2005/05/identity/claims/givenname}")
	private String firstnameAttr;
	@Value("${griffin.auth.saml2.attributes.lastname:http://schemas.xmlsoap.org/ws/2005/05/identity/claims/surname}")
	private String lastnameAttr;
	@Value("${griffin.auth.saml2.attributes.email:http://schemas.xmlsoap.org/ws/2005/05/identity/claims/name}")
	private String emailAttr;
	@Value("${griffin.auth.saml2.attributes.groups:http://schemas.microsoft.com/ws/2008/06/identity/claims/groups}")
	private String groupsAttr;
	
	@Autowired
	UserDetailsServiceImpl userService;
	
	@Autowired
	GroupManagerService groupService;
	
	@Autowired
	JwtUtils jwtUtils;
	
	@Autowired
	RefreshTokenService refreshTokenService;
	
	@Override
	public void onAuthenticationSuccess(
			HttpServletRequest request, 
			HttpServletResponse response, 
			Authentication authentication)
					throws ServletException, IOException {
		
		// Any other authentication type goes straight to the redirect with nothing mapped.
		if (authentication instanceof Saml2Authentication) {
			Saml2Authentication saml2Authentication = (Saml2Authentication)authentication;
			Saml2AuthenticatedPrincipal saml2Prinicipal = (Saml2AuthenticatedPrincipal)saml2Authentication.getPrincipal();
			
			logger.debug("SAML Response: " + saml2Authentication.getSaml2Response());
			
			UserInfo userInfo = new UserInfo();
			// A missing attribute becomes an empty string through getAttribute, not null.
			userInfo.setUsername(getAttribute(saml2Prinicipal, this.usernameAttr));
			userInfo.setEmail(getAttribute(saml2Prinicipal, this.emailAttr));
			userInfo.setFirstName(getAttribute(saml2Prinicipal, this.firstnameAttr));
			userInfo.setLastName(getAttribute(saml2Prinicipal, this.lastnameAttr));
			userInfo.setExternalAuth(true);
			userInfo.setPassword("**********");
			userInfo.setRoleId(Role.USER.getValue());
			userInfo.setEnabled(true);
			userInfo.setPasswordUpdateTime(System.currentTimeMillis());
			userInfo.setPreferredTheme("Dark");
			userInfo.setLogonPageURL("");
			
			UserDetailsImpl userDetails = new UserDetailsImpl(userInfo);
			userDetails.setSamlUser(true);
			
			// Map the SAML groups to the internal groups.
			ArrayList<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>();
			// When there is no groups attribute the user gets an empty authority list.
			List<?> groupIds = (List<?>)saml2Prinicipal.getAttributes().get(this.groupsAttr);
			if (groupIds != null) {
				groupIds.stream()
					.forEach(grpId -> {
						// Each value is looked up first as an internal group id, then as a SAML
						// group id; "g1" with neither match becomes the authority "g1" as it is.
						GroupInfo grp = groupService.getGroup(grpId.toString());
						if (grp == null) {
							grp = groupService.getGroupBySamlId(grpId.toString());
						}
						
						if (grp != null) {
							authorities.add(new SimpleGrantedAuthority(grp.getGroupName()));
						} else {
							authorities.add(new SimpleGrantedAuthority(grpId.toString()));
						}
					});
			}
			userDetails.setAuthorities(authorities);
			// Must run before the id copy below, which reads the id off userDetails to create the
			// refresh token for the right user.
			userService.prepareExternalUser(userDetails, authorities);
			
			// Copy the user id from the user details back to the user info object
			userInfo.setId(userDetails.getId());
			
			// Reset the JWT token
			userDetails.setAuthToken(JwtUtils.generateJwtToken(
					userInfo.getUsername(), 
					refreshTokenService.accessTokenExpiryMins()));
			
			// Generate a new refresh token.
			userDetails.setRefreshToken(
					refreshTokenService
						.createRefreshToken(userInfo)
						.getToken());
			
			// Now generate the new authentication token with the details changes.
			Authentication newAuthentication = new Saml2Authentication(
					userDetails, 
					saml2Authentication.getSaml2Response(), 
					saml2Authentication.getAuthorities());
			// The replacement keeps the original SAML response and authorities, but its principal
			// is userDetails with the new tokens, so later code in this request sees them.
			SecurityContextHolder.getContext().setAuthentication(newAuthentication);
		}
		
		// Receives the original authentication argument and redirects to the saved request or the
		// default target.
		super.onAuthenticationSuccess(request, response, authentication);
	}
	
	/**
	 * Returns the first value as text, so ["v1", "v2"] gives "v1", and returns an empty string
	 * when the attribute is absent or has no values.
	 */
	private String getAttribute(Saml2AuthenticatedPrincipal principal, String attribute) {
		@SuppressWarnings("unchecked")
		List<Object> attrs = (List<Object>)principal.getAttributes().get(attribute);

		if (attrs != null && !attrs.isEmpty()) {
			return attrs.get(0).toString();
		}

		return "";
	}
}
