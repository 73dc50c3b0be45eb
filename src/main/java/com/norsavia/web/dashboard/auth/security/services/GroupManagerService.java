/*
 * Manages user groups, their memberships and per-resource group permissions through the group,
 * membership, permission and user repositories, and answers whether a user may read, interact with
 * or write a resource. Group names are looked up through their lowercase form. The built-in
 * Everyone group is loaded once into a static field, and getUserGroups appends it to the groups
 * returned for any user. Permission checks compare the user's lowercased authority strings with
 * stored lowercase group names. Administrators pass every check, and a resource with no permission
 * rows is open to all. File resources are keyed by their normalized path string, so writes, reads
 * and deletes of their permissions must use that same form.
 */
package com.norsavia.web.dashboard.auth.security.services;

import com.norsavia.web.dashboard.auth.models.GroupInfo;
import com.norsavia.web.dashboard.auth.models.GroupMembership;
import com.norsavia.web.dashboard.auth.models.GroupPermission;
import com.norsavia.web.dashboard.auth.models.Role;
import com.norsavia.web.dashboard.auth.models.UserInfo;
import com.norsavia.web.dashboard.auth.payloads.Permission;
import com.norsavia.web.dashboard.auth.payloads.ResourceInfo;
import com.norsavia.web.dashboard.auth.payloads.UserResourcePermission;
import com.norsavia.web.dashboard.auth.repository.GroupMembershipRepository;
import com.norsavia.web.dashboard.auth.repository.GroupPermissionRepository;
import com.norsavia.web.dashboard.auth.repository.GroupRepository;
import com.norsavia.web.dashboard.auth.repository.UserRepository;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class GroupManagerService {
	
	/**
	 * Name of the built-in group. saveGroup ignores a group with exactly this name, and
	 * groupExists reports it present without a query.
	 */
	public static final String EVERYONE_GROUP_NAME = "Everyone";
	/**
	 * Resource type whose names are file paths. Only this type is normalized when reading and
	 * deleting by name, and only this type is expanded over directory contents in
	 * setResourcePermission.
	 */
	public static final String FILE_RESOURCE_TYPE = "File";

	@Autowired
	GroupRepository groupRepository;
	@Autowired
	GroupPermissionRepository permissionRepository;
	@Autowired
	GroupMembershipRepository membershipRepository;
	@Autowired
	UserRepository userRepository;

	/**
	 * Static, so one cached value is shared by every instance. getEveryoneGroup fills it on first
	 * need; if no such group is stored it stays null and the lookup repeats on the next call.
	 */
	static GroupInfo EVERYONE_GROUP = null;

	private GroupInfo getEveryoneGroup() {
		if ( EVERYONE_GROUP == null ) {
			EVERYONE_GROUP = getGroup(EVERYONE_GROUP_NAME);
		}
		return EVERYONE_GROUP;
	}

	/**
	 * Case-insensitive because the argument is lowercased before querying the lowercase name
	 * column. Returns null rather than an empty Optional when absent, and a null groupName throws
	 * on toLowerCase.
	 */
	public GroupInfo getGroup(String groupName) {
		Optional<GroupInfo> group = groupRepository.findByGroupNameLowercase(groupName.toLowerCase());
		return group.isPresent() ? group.get() : null;
	}

	/**
	 * The SAML id is lowercased before the lookup, so a match needs the stored id in lowercase.
	 * Returns null when nothing is found.
	 */
	public GroupInfo getGroupBySamlId(String samlId) {
		Optional<GroupInfo> group = groupRepository.findBySamlObjectId(samlId.toLowerCase());
		return group.isPresent() ? group.get() : null;
	}

	public Optional<GroupInfo> getGroup(long groupId) {
		return groupRepository.findById(groupId);
	}

	public List<GroupInfo> getAllGroups() {
		return groupRepository.findAll();
	}

	/**
	 * The Everyone shortcut compares case-sensitively, so "everyone" falls through to the
	 * repository query, which compares lowercase forms.
	 */
	public boolean groupExists(String groupName) {
		if (groupName.equals(EVERYONE_GROUP_NAME)) {
			return true;
		} 
		return groupRepository.existsByGroupNameLowercase(groupName.toLowerCase());
	}

	public boolean groupExists(long groupId) {
		return groupRepository.existsById(groupId);
	}

	/**
	 * saveAndFlush writes the row before returning, so persistence errors surface inside this
	 * call.
	 */
	public void saveGroup(GroupInfo group) {
		if (group.getGroupName().equals(EVERYONE_GROUP_NAME)) { //Everyone group can't be created or modified
			return;
		}
		groupRepository.saveAndFlush(group);
	}

	/**
	 * Removes rows in dependency order: permissions, then memberships, then the group. Each step
	 * is flushed, so the rows pointing at the group are gone before the group row is deleted.
	 * getReferenceById returns an unloaded proxy, so a missing id only shows up when that proxy is
	 * used.
	 */
	@Transactional
	public void deleteGroup(long groupId) {
		GroupInfo group = groupRepository.getReferenceById(groupId);

		permissionRepository.deleteByGroup(group);
		permissionRepository.flush();

		membershipRepository.deleteByGroup(group);
		membershipRepository.flush();

		groupRepository.delete(group);
		groupRepository.flush();
	}

	/**
	 * Maps each membership row of the group to its user; a user with several rows for the group
	 * appears once per row.
	 */
	public List<UserInfo> getGroupMembers(long groupId) {
		GroupInfo group = groupRepository.getReferenceById(groupId);

		return membershipRepository.findByGroup(group).stream().map(mem -> mem.getUser()).collect(Collectors.toList());

	}

	/**
	 * Builds one new membership per id from reference proxies, so no user rows are loaded.
	 * Existing memberships are not looked up first. Returns true on every path that completes.
	 */
	@Transactional
	public boolean addGroupMembers(long groupId, List<Long> userIds) {
		GroupInfo group = groupRepository.getReferenceById(groupId);

		List<GroupMembership> members = new ArrayList<>();

		for (Long userId : userIds) {
			UserInfo user = userRepository.getReferenceById(userId);
			GroupMembership member = new GroupMembership();
			member.setGroup(group);
			member.setUser(user);

			members.add(member);
		}

		membershipRepository.saveAllAndFlush(members);

		return true;
	}

	/**
	 * Gathers every membership row for each group and user pair and deletes them as one batch; an
	 * id with no membership adds nothing. Returns true on every path that completes.
	 */
	@Transactional
	public boolean removeGroupMember(long groupId, List<Long> userIds) {

		GroupInfo group = groupRepository.getReferenceById(groupId);

		List<GroupMembership> members = new ArrayList<>();
		for ( Long id : userIds ) {
			UserInfo user = userRepository.getReferenceById(id);
			members.addAll(membershipRepository.findByGroupAndUser(group, user));
		}
		membershipRepository.deleteAll(members);
		membershipRepository.flush();

		return true;
	}

	public List<? extends GrantedAuthority> getUserGroups(UserDetailsImpl user) {
		
		List<GroupInfo> retval = membershipRepository.findByUser(user.toUserInfo()).stream().map(mem -> mem.getGroup()).collect(Collectors.toList());
		// Appended after the stored memberships, so Everyone is in the result even without a
		// membership row for it.
		retval.add(getEveryoneGroup());
		
		return retval;
	}
	
	
	/**
	 * Syncs externally asserted memberships with the authorities on ud. Every current membership
	 * flagged external starts as a deletion candidate. For each stored group whose lowercase name
	 * equals a lowercased authority, an existing membership is kept (and flagged external if it
	 * was not), or a new external one is created. Candidates still left are deleted. Example:
	 * memberships A (external) and B (local), authorities "b" and "c", groups A, B and C stored: A
	 * is deleted, B is flagged external, and a new external membership to C is saved.
	 */
	@Transactional
	public void updateExternalGroupMemberships(UserDetailsImpl ud) {
		Optional<UserInfo> user = userRepository.findByUsernameLowercase(ud.getUsername().toLowerCase());
		
		// Only users with a stored account are synced; for anyone else nothing is written.
		if ( user.isEmpty() ) {
			return;  //User is not registered.
		}
		
		List<GroupMembership> currentMemberships = membershipRepository.findByUser(user.get());
		
		ArrayList<GroupMembership> toSave = new ArrayList<>();
		
		ArrayList<GroupMembership> toDelete = new ArrayList<>(); 
		
		toDelete.addAll(currentMemberships.stream().filter( gm -> gm.isExternalAuth()).collect(Collectors.toList()));
		
		groupRepository.findAll().forEach( griffinGroup -> {
			if ( ud.getAuthorities().parallelStream().anyMatch( ga -> ga.getAuthority().toLowerCase().equals( griffinGroup.getGroupNameLowercase()) ) ) {
				GroupMembership match = null;

				for ( GroupMembership gm : currentMemberships ) {
					// Memberships are matched by lowercase group name, not by id.
					if ( gm.getGroup().getGroupNameLowercase().equals( griffinGroup.getGroupNameLowercase()) ) {
						match = gm;
						break;
					}
				}
				
				if ( match == null ) {
					match = new GroupMembership();
					match.setExternalAuth(true);
					match.setGroup(griffinGroup);
					match.setUser(user.get());
					toSave.add(match);
				} else {
					toDelete.remove(match);
					if ( !match.isExternalAuth() ){
						match.setExternalAuth(true);
						toSave.add(match);
					}
				}
			}
		});
		
		// Deletions are issued before saves, and a single flush writes both.
		membershipRepository.deleteAll(toDelete);
		membershipRepository.saveAll(toSave);
		membershipRepository.flush();
		
	}

	/**
	 * Lists a resource's group permissions as payloads, treating a null non-interactive read flag
	 * as false. When none exist, it stores a full-access Everyone row and returns that. This read
	 * therefore has a side effect: later permission checks find that row instead of an empty list.
	 */
	public List<Permission> getResourcePermissions(String resourceType, String resourceName) {
		
		// Only file names are normalized, e.g. a/./b/../c becomes a/c, the same form
		// setResourcePermission stores.
		if ( resourceType.equals(GroupManagerService.FILE_RESOURCE_TYPE) ) {
			resourceName = new File(resourceName).toPath().normalize().toString();
		}
		
		List<Permission> retval = permissionRepository.findByResourceTypeAndResourceName(resourceType, resourceName)
				.stream()
				.map(gp -> new Permission(gp.getId(), gp.getGroup().getGroupName(), gp.getGroup().getId(),
						gp.getCanNonInteractiveRead() != null && gp.getCanNonInteractiveRead(),
						gp.isCanReadAndInteract(), gp.isCanWrite()))
				.collect(Collectors.toList());
		
		if ( retval.isEmpty() ) {
			//If there are no permissions, then by default Everyone group has permission.
			GroupInfo everyone = getEveryoneGroup();
			
			GroupPermission gp = new GroupPermission();
			gp.setResourceType(resourceType);
			gp.setResourceName(resourceName);
			gp.setGroup(everyone);
			gp.setCanNonInteractiveRead(true);
			gp.setCanReadAndInteract(true);
			gp.setCanWrite(true);
			
			gp = permissionRepository.save(gp);
			permissionRepository.flush();
			
			retval.add(new Permission(gp.getId(), everyone.getGroupName(), everyone.getId(), true, true, true));
		}
		return retval;
	}
	
	/**
	 * Upserts one row per group in permissions for each resource name. When the name is an
	 * existing directory of file type, the names are every path from Files.walk, which includes
	 * the directory itself and all nested entries, each given the same flags. Example: directory
	 * data containing x yields data and data/x. A row with the same type, name and group keeps its
	 * id, so saveAll updates it rather than inserting; only the first such row is reused. Groups
	 * not in permissions keep their rows.
	 */
	@Transactional
	public void setResourcePermission(String resourceType, String resourceName, List<Permission> permissions) {
		List<GroupPermission> grpPermissions = new ArrayList<>();
		
		Path filePath = new File(resourceName).toPath().normalize();
		resourceName = filePath.toString();
		
		List<String> subResources = null;
		if ( resourceType.equals(GroupManagerService.FILE_RESOURCE_TYPE) && filePath.toFile().isDirectory() ) {
			
				try (Stream<Path> walk = Files.walk(filePath)) {
					subResources = walk.map(f -> f.toString()).collect(Collectors.toList());
				} catch (IOException e) {
					//Do nothing for now.
				}
					
			
		}
		
		List<String> resourcesList = new ArrayList<>();
		resourcesList.add(resourceName);
		
		// If the walk threw, subResources stays null and only the directory's own name is used.
		if ( subResources != null ) {
			resourcesList = subResources;
		}
		
		for ( Permission permission : permissions ) {
			
			GroupInfo group = groupRepository.getReferenceById(permission.getGroupId());
				
			for ( String resource : resourcesList ) {
				List<GroupPermission> existingPermission = permissionRepository.findByResourceTypeAndResourceNameAndGroup(resourceType, resource, group);
				
				GroupPermission gp = new GroupPermission();
				if ( !existingPermission.isEmpty() ) {
					gp.setId(existingPermission.get(0).getId());
				}
				
				gp.setGroup(groupRepository.getReferenceById(permission.getGroupId()));
				gp.setResourceType(resourceType);
				gp.setResourceName(resource);
				gp.setCanNonInteractiveRead(permission.isCanNonInteractiveRead());
				gp.setCanReadAndInteract(permission.isCanReadAndInteract());
				gp.setCanWrite(permission.isCanWrite());
				grpPermissions.add(gp);
			}
		}
		
		permissionRepository.saveAll(grpPermissions);
		permissionRepository.flush();
	}

	/**
	 * Deletes rows whose name matches exactly, so unlike deleteResourcePermission the rows of
	 * entries inside a directory remain.
	 */
	public void deleteResourcePermissions(String resourceType, String resourceName) {
		if ( resourceType.equals(GroupManagerService.FILE_RESOURCE_TYPE) ) {
			resourceName = new File(resourceName).toPath().normalize().toString();
		}
		permissionRepository.deleteByResourceTypeAndResourceName(resourceType, resourceName);
	}
	
	/**
	 * Non-positive ids are skipped. Each remaining id is deleted together with its directory
	 * contents, and one flush at the end writes all the deletions.
	 */
	@Transactional
	public void deleteResourcePermissions(List<Long> permissionIds) {
		for ( Long id : permissionIds ) {
			if ( id <= 0 ) {
				continue;
			}
			deleteResourcePermission(id);
		}
		
		permissionRepository.flush();
	}

	/**
	 * When the row names a file path that is currently a directory, every row whose name starts
	 * with that path plus the platform separator is deleted too. The separator is added only if
	 * missing, so with "/" a row for data removes data/x but not database/x. A missing id does
	 * nothing.
	 */
	private void deleteResourcePermission(Long id) {
		Optional<GroupPermission> perm = permissionRepository.findById(id);
		if ( perm.isPresent() ) {
			List<GroupPermission> toDelete = new ArrayList<>();
			toDelete.add(perm.get());
			
			String resType = perm.get().getResourceType();
			if ( GroupManagerService.FILE_RESOURCE_TYPE.equals(resType)  ) {
				File file = new File(perm.get().getResourceName());
				if (file.isDirectory()) {
					String dirName = perm.get().getResourceName();
					String fileSeperator = FileSystems.getDefault().getSeparator();
					if (!dirName.endsWith(fileSeperator)) {
						dirName = dirName + fileSeperator;
					}
					toDelete.addAll(permissionRepository.findByResourceNameStartsWith(dirName));
				}
			}
			
			permissionRepository.deleteAll(toDelete);
		}
	}

	/**
	 * Builds the user's effective flags. Role ids at or above the administrator value get all
	 * three, and so does a resource with no rows. Otherwise each flag is true if any row for one
	 * of the user's groups grants it or a stronger flag: write implies read-and-interact, which
	 * implies non-interactive read. Example: rows ops (read-and-interact) and dev (write), user
	 * authority OPS: non-interactive read true, read-and-interact true, write false.
	 */
	public UserResourcePermission getUserResourcePermission(UserDetailsImpl user, ResourceInfo resource) {
		UserResourcePermission perm = new UserResourcePermission();
		perm.setResourceType(resource.getResourceType());
		perm.setResourceName(resource.getResourceName());
		
		if ( user.getRoleId() >= Role.ADMINISTRATOR.getValue() ){
			perm.setCanNonInteractiveRead(true);
			perm.setCanReadAndInteract(true);
			perm.setCanWrite(true);
			return perm;
		}
		
		List<GroupPermission> resourcePermissions = permissionRepository.findByResourceTypeAndResourceName(resource.getResourceType(), resource.getResourceName());
		
		if (resourcePermissions.isEmpty() ) {
			//By default everything is allowed.  If Admin specifies permissions, then only those are allowed.
			perm.setCanNonInteractiveRead(true);
			perm.setCanReadAndInteract(true);
			perm.setCanWrite(true);
			return perm;
		}
		
		// Lowercased so the authorities compare with stored lowercase group names.
		List<String> userGroupNames = user.getAuthorities().stream().map(g -> g.getAuthority().toLowerCase()).collect(Collectors.toList());
		
		perm.setCanNonInteractiveRead( 
				resourcePermissions.parallelStream().
					anyMatch( p -> {
						int idx = userGroupNames.indexOf(p.getGroup().getGroupNameLowercase());
						
						//Since canWrite and canReadAndInteract permissions include canNonInteractiveRead permission.  Check for all three permissions.
						return ( idx >= 0 && ( (p.getCanNonInteractiveRead() != null && p.getCanNonInteractiveRead()) 
								|| p.isCanReadAndInteract() || p.isCanWrite() ) );
					} ) );
	
		perm.setCanReadAndInteract(
				resourcePermissions.parallelStream().
					anyMatch( p -> {
						int idx = userGroupNames.indexOf(p.getGroup().getGroupNameLowercase());
						
						//Since canWrite interaction permissions includes canReadAndInteract permission.  Check for both permissions.
						return ( idx >= 0 && ( p.isCanReadAndInteract() || p.isCanWrite() ) );
					} ) );
		
		perm.setCanWrite(
				resourcePermissions.parallelStream().
					anyMatch( p -> {
						int idx = userGroupNames.indexOf(p.getGroup().getGroupNameLowercase());
						return ( idx >= 0 && p.isCanWrite() ); 
					} ) );
		
		return perm;
	}
	
	/*****
	 * Check user permission to read file non-interactively.
	 * 
	 * @param user
	 * @param file
	 * @return true if user has non-interactive read permission
	 */
	public boolean canUserReadNonInteractively(UserDetailsImpl user, File file) {
		if ( user.getRoleId() >= Role.ADMINISTRATOR.getValue() ) {
			return true;
		}
		
		// Normalized to match the stored keys, e.g. logs/../data/f.txt is looked up as data/f.txt.
		String resourceName = file.toPath().normalize().toString();
		
		List<GroupPermission> permissions = permissionRepository.findByResourceTypeAndResourceName(GroupManagerService.FILE_RESOURCE_TYPE, resourceName);
		
		if ( permissions.isEmpty() ) {
			//By default everything is allowed.  If Admin specifies permissions, then only those are allowed.
			return true;
		}
		
		List<String> userGroupNames = user.getAuthorities().stream().map(g -> g.getAuthority().toLowerCase()).collect(Collectors.toList());
		return (permissions.parallelStream().anyMatch( perm -> {
			
			int idx = userGroupNames.indexOf(perm.getGroup().getGroupNameLowercase());
			//Since canWrite interaction permissions includes canNonInteractivRead permission.  Check for all permissions, too.
			return (idx >= 0  && ( ( perm.getCanNonInteractiveRead() != null && perm.getCanNonInteractiveRead() )
					|| perm.isCanReadAndInteract() || perm.isCanWrite() ));					
			} )); 		
	}
	
	/*****
	 * Check user permission to have read and interact permission
	 * 
	 * @param user
	 * @param file
	 * @return true if user has read and interact permission
	 */
	public boolean canUserReadAndInteract(UserDetailsImpl user, File file) {
		if ( user.getRoleId() >= Role.ADMINISTRATOR.getValue() ) {
			return true;
		}
		String resourceName = file.toPath().normalize().toString();
		
		List<GroupPermission> permissions = permissionRepository.findByResourceTypeAndResourceName(GroupManagerService.FILE_RESOURCE_TYPE, resourceName);
		
		if ( permissions.isEmpty() ) {
			//By default everything is allowed.  If Admin specifies permissions, then only those are allowed.
			return true;
		}
		
		List<String> userGroupNames = user.getAuthorities().stream().map(g -> g.getAuthority().toLowerCase()).collect(Collectors.toList());
		return (permissions.parallelStream().anyMatch( perm -> {
			
			int idx = userGroupNames.indexOf(perm.getGroup().getGroupNameLowercase());
			// Write implies read-and-interact, so either flag on a row for one of the user's
			// groups is enough.
			return (idx >= 0  && ( perm.isCanReadAndInteract() || perm.isCanWrite() ));					
			} )); 		
	}
	
	/*****
	 * Check user permission to have write permission.
	 * 
	 * @param user
	 * @param file
	 * @return true if user has write permission
	 */
	public boolean canUserWrite(UserDetailsImpl user, File file) {
		if ( user.getRoleId() >= Role.ADMINISTRATOR.getValue() ) {
			return true;
		}
		String resourceName = file.toPath().normalize().toString();
		
		List<GroupPermission> permissions = permissionRepository.findByResourceTypeAndResourceName(GroupManagerService.FILE_RESOURCE_TYPE, resourceName);
		
		if ( permissions.isEmpty() ) {
			//By default everything is allowed.  If Admin specifies permissions, then only those are allowed.
			return true;
		}
		
		List<String> userGroupNames = user.getAuthorities().stream().map(g -> g.getAuthority().toLowerCase()).collect(Collectors.toList());
		return (permissions.parallelStream().anyMatch( perm -> {
			
			int idx = userGroupNames.indexOf(perm.getGroup().getGroupNameLowercase());
			// Only an explicit write flag counts; no weaker flag implies write.
			return (idx >= 0  && perm.isCanWrite() );					
			} )); 		
	}

	/**
	 * Returns the home page of a group the user has a stored membership in whose home page is
	 * non-blank, or "" when there is none. With several such groups, findAny does not specify
	 * which one is chosen. The value is returned untrimmed, and Everyone counts only if a
	 * membership row for it exists.
	 */
	public String getGroupHomePage(UserDetailsImpl user) {
		
		Optional<GroupInfo> foundGroup = membershipRepository.findByUser(user.toUserInfo())
			  .stream().map( mem -> mem.getGroup())
			  .filter( grp-> grp.getGroupHomePage() != null && !grp.getGroupHomePage().trim().isEmpty() )
			  .findAny();
	
		if ( foundGroup.isPresent() ) {
			return foundGroup.get().getGroupHomePage();
		}
		
		return "";
	}
}
