/*
 * Loads users for Spring Security and reconciles externally authenticated users with the local
 * user table. loadUserByUsername matches usernames case-insensitively and sets the user's groups,
 * plus the everyone group when it exists, as authorities. prepareExternalUser maps the external
 * authorities onto one of five roles using group lists read lazily from configuration, then
 * creates the stored user or updates its role, syncs memberships through GroupManagerService and
 * reloads the user's groups as authorities. The service also offers lookups, save, and a delete
 * that removes tokens and memberships before the user.
 */
package com.norsavia.web.dashboard.auth.security.services;

import com.norsavia.web.dashboard.auth.models.GroupInfo;
import com.norsavia.web.dashboard.auth.models.Role;
import com.norsavia.web.dashboard.auth.models.UserInfo;
import com.norsavia.web.dashboard.auth.repository.GroupMembershipRepository;
import com.norsavia.web.dashboard.auth.repository.GroupRepository;
import com.norsavia.web.dashboard.auth.repository.RefreshTokenRepository;
import com.norsavia.web.dashboard.auth.repository.UserRepository;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.authentication.InsufficientAuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UserDetailsServiceImpl implements UserDetailsService {
	@Autowired
	UserRepository userRepository;
	@Autowired
	GroupMembershipRepository membershipRepository;
	@Autowired
	GroupRepository groupRepository;
	@Autowired
	RefreshTokenRepository refreshTokenRepository;
	@Autowired
	GroupManagerService groupManager;
	
	/**
	 * Each role has two properties; the role.groups value is used when non-empty, otherwise the
	 * activedirectory value, and both default to null.
	 */
	@Value("${griffin.auth.role.groups.admin:#{null}}")
	private String adminGroupList;
	@Value("${griffin.auth.activedirectory.admingroups:#{null}}")
	private String adAdminGroupList;
	@Value("${griffin.auth.role.groups.developer:#{null}}")
	private String devGroupList;
	@Value("${griffin.auth.activedirectory.developergroups:#{null}}")
	private String adDevGroupList;
	@Value("${griffin.auth.role.groups.poweruser:#{null}}")
	private String powerUserGroupList;
	@Value("${griffin.auth.activedirectory.powerusergroups:#{null}}")
	private String adPowerUserGroupList;
	@Value("${griffin.auth.role.groups.user:#{null}}")
	private String userGroupList;
	@Value("${griffin.auth.activedirectory.usergroups:#{null}}")
	private String adUserGroupList;
	@Value("${griffin.auth.role.groups.readonlyuser:#{null}}")
	private String readOnlyGroupList;
	@Value("${griffin.auth.activedirectory.readonlyusergroups:#{null}}")
	private String adReadOnlyGroupList;
	
	/**
	 * These stay null until the first prepareExternalUser call fills them; adminRoleSet being null
	 * marks them as not yet built. Afterwards they hold lowercased group names plus SAML object
	 * ids and are not rebuilt.
	 */
	public HashSet<String> adminRoleSet;
	public HashSet<String> devRoleSet;
	public HashSet<String> powerUserRoleSet;
	public HashSet<String> userRoleSet;
	public HashSet<String> readOnlyUserRoleSet;
	
	@Override
	@Transactional
	public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException 
	{
		// Lowercases the input before lookup, while the exception message keeps the username as
		// given; a null username throws NullPointerException.
		UserInfo user = userRepository.findByUsernameLowercase(username.toLowerCase())
				.orElseThrow(() -> new UsernameNotFoundException("User not found with username: " + username));
		UserDetailsImpl userDetails =  UserDetailsImpl.build(user);
		List<GroupInfo> groups = membershipRepository.findByUser(user).stream().map(gm->gm.getGroup()).collect(Collectors.toList());
		// The everyone group is appended whenever it exists, so every user gets it, and a user who
		// is also a direct member lists it twice.
		Optional<GroupInfo> everyone = groupRepository.findByGroupNameLowercase(GroupManagerService.EVERYONE_GROUP_NAME.toLowerCase());
		if(everyone.isPresent())
		{
			groups.add(everyone.get());
		}
		userDetails.setAuthorities(groups);
		return userDetails;
	}

	@Transactional
	public UserInfo save(UserInfo user)
	{
		// saveAndFlush writes at once, so the returned entity's generated id is available to
		// prepareExternalUser straight away.
		return userRepository.saveAndFlush(user);
	}
	
	public boolean existsByUsername(String username) 
	{
		return userRepository.existsByUsernameLowercase(username.toLowerCase());
	}

	public boolean existsById(Long userId) { return userRepository.existsById(userId); }

	public Optional<UserInfo> getUser(Long userId) { return userRepository.findById(userId); }

	/**
	 * Returns null rather than an empty Optional; prepareExternalUser tests for null.
	 */
	public UserInfo getByUsername(String userName) 
	{ 
		Optional<UserInfo> user = userRepository.findByUsernameLowercase(userName.toLowerCase());
		if(user.isPresent())
		{
			return user.get();
		}
		return null;
	}
	
	public List<UserInfo> getAllUsers() { return userRepository.findAll(); }
	
	@Transactional
	public void deleteById(Long userId)
	{
		// getReferenceById gives a reference without loading the row, and the user is deleted only
		// after its refresh tokens and memberships.
		UserInfo user = userRepository.getReferenceById(userId);
		refreshTokenRepository.deleteByUser(user);
		membershipRepository.deleteByUser(user);
		userRepository.deleteById(userId);
		membershipRepository.flush();
		userRepository.flush();
	}
	
	private HashSet<String> getSetFromCsv(String mainStr, String fallback)
	{
		HashSet<String> retval = new HashSet<String>();
		// A null or empty main value falls back, but a whitespace-only main value is kept and then
		// yields an empty set, ignoring the fallback.
		String grpList = (mainStr == null || mainStr.isEmpty())?fallback:mainStr;
		if(grpList != null && !grpList.trim().isEmpty())
		{
			// comma delimited values
			String grps[] = grpList.split("\\s*,\\s*");	
			// force lowercase
			for(int i=0; i<grps.length; i++)
				grps[i] = grps[i].toLowerCase();
			// Example: "Admins , Ops" gives {"admins", "ops"}; whitespace at the very start or end
			// of the whole string is not trimmed, and "a,,b" adds an empty string.
			retval.addAll(Arrays.asList(grps));
		}
		return retval;
	}
	
	/**
	 * Configured lists are read first and each set is then widened with the SAML object ids of its
	 * named groups, so an authority can match either a group name or a group's SAML id.
	 */
	private void initializeRoleSet()
	{
		// get role group config value first and fallback to the active directory config values if present
		adminRoleSet = getSetFromCsv(adminGroupList, adAdminGroupList);
		devRoleSet = getSetFromCsv(devGroupList, adDevGroupList);
		powerUserRoleSet = getSetFromCsv(powerUserGroupList, adPowerUserGroupList);
		userRoleSet = getSetFromCsv(userGroupList, adUserGroupList);
		readOnlyUserRoleSet = getSetFromCsv(readOnlyGroupList, adReadOnlyGroupList);
		addGroupSamlIds(adminRoleSet);
		addGroupSamlIds(devRoleSet);
		addGroupSamlIds(powerUserRoleSet);
		addGroupSamlIds(userRoleSet);
		addGroupSamlIds(readOnlyUserRoleSet);
	}
	
	/**
	 * Ids are collected in a separate set and added after the loop, because adding to grpSet while
	 * iterating it would throw ConcurrentModificationException.
	 */
	private void addGroupSamlIds(HashSet<String> grpSet)
	{
		HashSet<String> toAdd = new HashSet<>();
		for(String grp : grpSet)
		{
			GroupInfo grpInfo = groupManager.getGroup(grp);
			if(grpInfo != null && grpInfo.getSamlObjectId() != null && !grpInfo.getSamlObjectId().isEmpty())
				toAdd.add(grpInfo.getSamlObjectId());
		}
		grpSet.addAll(toAdd);
	}
	
	/**
	 * Assigns a role from the external authorities, creates or updates the stored user, and
	 * replaces the principal's authorities with its local groups; throws
	 * InsufficientAuthenticationException when no configured group matches.
	 */
	public void prepareExternalUser(UserDetailsImpl user, Collection<? extends GrantedAuthority> userAuthorities)
	{
		// The role configuration is read lazily on the first external sign-in, by one thread at a time.
		synchronized(this)
		{
			if(adminRoleSet == null)
				initializeRoleSet();
		}
		
		// Roles are tried from highest to lowest and the first match wins, so a member of both the
		// developer and user lists becomes a developer. The read-only list is left out of the
		// "nothing configured" test, so if only that list is set, anyone outside it is rejected.
		if(adminRoleSet.isEmpty() && devRoleSet.isEmpty() && powerUserRoleSet.isEmpty() && userRoleSet.isEmpty())  // no role mapping, all are users
			user.setRoleId(Role.USER.getValue());
		else if(!adminRoleSet.isEmpty() && belongsToGroup(adminRoleSet, userAuthorities))  // check group list for the administrator role
			user.setRoleId(Role.ADMINISTRATOR.getValue());
		else if(!devRoleSet.isEmpty() && belongsToGroup(devRoleSet, userAuthorities))  // check group list for the developer role list
			user.setRoleId(Role.DEVELOPER.getValue());
		else if(!powerUserRoleSet.isEmpty() && belongsToGroup(powerUserRoleSet, userAuthorities))  // check group list for the powerUser role group list
			user.setRoleId(Role.POWER_USER.getValue());
		else if(!userRoleSet.isEmpty() && belongsToGroup(userRoleSet, userAuthorities))  // check group list for the user list
			user.setRoleId(Role.USER.getValue());
		else if(!readOnlyUserRoleSet.isEmpty() && belongsToGroup(readOnlyUserRoleSet, userAuthorities))  // check group list for the read only user list
			user.setRoleId(Role.READ_ONLY_USER.getValue());
		else
			throw new InsufficientAuthenticationException("User not a member of any group allowed to use this Griffin Web Dashboard");
		
		// Ensure user has been added and save state...
		UserInfo dbUserInfo = getByUsername(user.getUsername());
		
		// A new user is saved with the role just computed, and the generated id is copied back
		// onto the principal.
		if(dbUserInfo == null)
		{
			// add this user to the database
			UserInfo ui = save(user.toUserInfo());
			user.setId(ui.getId());
		}
		else
		{
			// verify correct role
			if(user.getRoleId() != dbUserInfo.getRoleId())
			{
				// update role
				dbUserInfo.setRoleId(user.getRoleId());
				// The stored record is saved only when its role differs; updateUserInfo then
				// copies id, theme, logon page and the now-matching role onto the principal.
				save(dbUserInfo);
			}
			
			// set dashboard user parameters (id, theme, home page, role) from the stored user
			user.updateUserInfo(dbUserInfo); 
		}
			
		// synchronize user's group memberships with the external groups, then load the user's groups as authorities
		groupManager.updateExternalGroupMemberships(user);			
		// Runs after the membership sync and replaces the external authorities passed in, which
		// are used only for the role mapping above.
		user.setAuthorities(groupManager.getUserGroups(user));
	}
	
	/**
	 * For each authority, first tries its lowercased string as a group name, then treats the
	 * string as a SAML id and tries that group's lowercased name; returns false for an empty
	 * collection.
	 */
	private boolean belongsToGroup(HashSet<String> groups, Collection<? extends GrantedAuthority> authorities)
	{
		for(GrantedAuthority authority : authorities)
		{
			if(groups.contains(authority.getAuthority().toLowerCase()))
				return true;
			GroupInfo grpInfo = groupManager.getGroupBySamlId(authority.getAuthority());
			if(grpInfo != null && groups.contains(grpInfo.getGroupName().toLowerCase()))
				return true;
		}
		return false;
	}
}
