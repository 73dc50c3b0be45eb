/*
 * Serves the dashboard's authentication REST API: password login, SAML session pickup,
 * access-token refresh, user and group administration, and resource permission management. Each
 * handler reads the caller's UserDetailsImpl from the Spring Authentication, checks privilege by
 * comparing numeric role ids against Role.ADMINISTRATOR and the target's role, then delegates to
 * the user, group, refresh-token and login-protection services. Login, refresh and password change
 * first consult LoginProtectionService, keyed by the client IP from getClientIp. Every Exception
 * thrown out of a handler here is turned into a 400 MessageResponse by handleAllExceptions, so the
 * exception messages double as client error text.
 */
package com.norsavia.web.dashboard.auth.controllers;

import com.norsavia.common.PlatformSettings;
import com.norsavia.web.dashboard.auth.models.GroupInfo;
import com.norsavia.web.dashboard.auth.models.RefreshToken;
import com.norsavia.web.dashboard.auth.models.Role;
import com.norsavia.web.dashboard.auth.models.UserInfo;
import com.norsavia.web.dashboard.auth.payloads.ChangePasswordRequest;
import com.norsavia.web.dashboard.auth.payloads.GroupInfoPayload;
import com.norsavia.web.dashboard.auth.payloads.LoggedInResponse;
import com.norsavia.web.dashboard.auth.payloads.LoginRequest;
import com.norsavia.web.dashboard.auth.payloads.Permission;
import com.norsavia.web.dashboard.auth.payloads.ResourceInfo;
import com.norsavia.web.dashboard.auth.payloads.ResourcePermission;
import com.norsavia.web.dashboard.auth.payloads.TokenRefreshRequest;
import com.norsavia.web.dashboard.auth.payloads.UserRequest;
import com.norsavia.web.dashboard.auth.payloads.UserResourcePermission;
import com.norsavia.web.dashboard.auth.security.jwt.JwtUtils;
import com.norsavia.web.dashboard.auth.security.services.GroupManagerService;
import com.norsavia.web.dashboard.auth.security.services.LoginProtectionService;
import com.norsavia.web.dashboard.auth.security.services.RefreshTokenService;
import com.norsavia.web.dashboard.auth.security.services.TokenRefreshException;
import com.norsavia.web.dashboard.auth.security.services.UserDetailsImpl;
import com.norsavia.web.dashboard.auth.security.services.UserDetailsServiceImpl;
import com.norsavia.web.dashboard.common.MessageResponse;
import com.norsavia.web.dashboard.config.WebSecurityConfig;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.validation.Valid;

import java.io.File;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.saml2.provider.service.authentication.Saml2Authentication;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@CrossOrigin(origins = "http://localhost:8081", maxAge = 3600)
@RestController
@Validated
@RequestMapping("/api/auth")
public class AuthController {
  /**
   * When false, getSamlUser answers with an empty body and never inspects the security context.
   */
  @Value("${griffin.auth.saml2.enable:false}")
  private boolean enableSaml2;
  /**
   * Empty by default; passed unchanged into every LoggedInResponse so the client learns where to
   * go after logout.
   */
  @Value("${griffin.auth.logoutredirecturl:}")
  private String loggedOutUrl;
  /**
   * Only when true are the forwarded-address headers consulted in getClientIp; otherwise the
   * socket peer address is used.
   */
  @Value("${griffin.auth.behindproxy:false}")
  private boolean behindProxy;
  /**
   * Per-IP ceiling passed to allowRequest for /refreshtoken; defaults to 20.
   */
  @Value("${griffin.auth.refreshtoken.ratelimit.max:20}")
  private int refreshTokenRateLimitMax;
  /**
   * Per-IP ceiling passed to allowRequest for password changes; defaults to 5.
   */
  @Value("${griffin.auth.changepassword.ratelimit.max:5}")
  private int changePasswordRateLimitMax;

  Logger logger = LoggerFactory.getLogger(AuthController.class);
  /**
   * Separate named logger so login, user, group and permission changes can be routed apart from
   * error logging.
   */
  Logger auditLogger = LoggerFactory.getLogger("audit");

  /**
   * Optional bean; when absent, /login throws and the exception handler answers 400 instead of
   * attempting authentication.
   */
  @Autowired(required = false)
  AuthenticationManager authenticationManager;

  @Autowired
  JwtUtils jwtUtils;

  @Autowired
  RefreshTokenService refreshTokenService;

  @Autowired
  GroupManagerService groupManagerService;

  @Autowired
  UserDetailsServiceImpl userService;

  @Autowired
  PasswordEncoder encoder;

  @Autowired
  LoginProtectionService loginProtectionService;

  /**
   * Order matters: the lockout check runs before any credential check, so a blocked IP or username
   * gets 429 without its password being tested. Success returns the access JWT, a new refresh
   * token and the profile, role and group data the client needs. Any exception inside the try
   * block, including one raised after authentication succeeded while creating tokens or reading
   * groups, is counted as a failed attempt and answered with the same 401, so callers cannot tell
   * a bad password from an unknown user.
   */
  @PostMapping("/login")
  public ResponseEntity<?> authenticateUser(@Valid @RequestBody LoginRequest loginRequest, HttpServletRequest request, HttpSession session) throws Exception {
    if (authenticationManager == null) {
      throw new Exception("Authentication Manager not available");
    }
    // A null username becomes the empty string, and surrounding spaces are dropped so that " bob "
    // and "bob" share one rate-limit and lockout counter.
    String username = loginRequest.getUsername() != null ? loginRequest.getUsername().trim() : "";
    String clientIp = getClientIp(request);

    if (!loginProtectionService.allowLoginAttempt(clientIp, username)) {
      auditLogger.info("Blocked login request for username {} from IP {} due to rate limit/lockout", username, clientIp);
      return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS).body(new MessageResponse("Error: Too many login attempts. Try again later."));
    }

    try {
      // Throws on bad credentials, which lands in the catch below rather than in
      // handleAllExceptions.
      Authentication auth = authenticationManager.authenticate(new UsernamePasswordAuthenticationToken(username, loginRequest.getPassword()));

      SecurityContextHolder.getContext().setAuthentication(auth);

      // The token subject is the principal's username as returned by the authentication provider,
      // not the raw request value.
      String jwt = JwtUtils.generateJwtToken(((UserDetailsImpl)auth.getPrincipal()).getUsername(),
            refreshTokenService.accessTokenExpiryMins());

      UserDetailsImpl userDetails = (UserDetailsImpl) auth.getPrincipal();
      // A fresh refresh token is created on every successful login for this user id.
      RefreshToken refreshToken = refreshTokenService.createRefreshToken(userDetails.getId());

      // Recorded only after tokens were produced, so the success reset is skipped if token
      // creation throws.
      loginProtectionService.recordLoginSuccess(username);
      auditLogger.info("User " + username + " successfully logged in");

      // Group authorities are flattened to plain strings for the response; a user in no groups
      // gets an empty array.
      String[] groups = groupManagerService.getUserGroups(userDetails).stream()
              .map(ath -> ath.getAuthority())
              .toArray(String[]::new);

      // Constructor arguments are positional; the same order is repeated in getSamlUser and must
      // be kept in step with LoggedInResponse.
      return ResponseEntity.ok(new LoggedInResponse(jwt, 
          refreshToken.getToken(),
          userDetails.getId(), 
          userDetails.getFirstName(),
          userDetails.getLastName(),
          userDetails.getUsername(), 
          userDetails.getEmail(),
           Role.getRole(userDetails.getRoleId()).getName(), 
          Long.valueOf(userDetails.getRoleId()),
          userDetails.isMustResetPassword(),
          userDetails.getPreferredTheme(),
          userDetails.getLogonPageURL(),
          groupManagerService.getGroupHomePage(userDetails),
          loggedOutUrl, 
          userDetails.isExternalAuth(), 
          userDetails.isSamlUser(),
          groups));
    } catch (Exception ex) {
      loginProtectionService.recordLoginFailure(username);
      auditLogger.info("User {} failed to authenticate from IP {}: {}", username, clientIp, ex.getMessage());
    }
    return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(new MessageResponse("Error: Invalid username or password"));
  }

  /**
   * Resolves the address used as the rate-limit key. With behindProxy on, the last comma-separated
   * X-Forwarded-For entry wins, e.g. "a, b, c" yields "c"; if that header is missing or blank,
   * X-Real-IP is tried; otherwise, or with behindProxy off, the servlet's remote address is
   * returned.
   */
  private String getClientIp(HttpServletRequest request) {
    if (behindProxy) {
      String forwardedFor = request.getHeader("X-Forwarded-For");
      if (forwardedFor != null && !forwardedFor.trim().isEmpty()) {
        String[] tokens = forwardedFor.split(",");
        // split never returns an empty array for a non-empty string, so this guard always passes
        // once the blank check above has.
        if (tokens.length > 0) {
          // the last entry is the one added by the proxy in front of this service
          return tokens[tokens.length - 1].trim();
        }
      }
      String realIp = request.getHeader("X-Real-IP");
      if (realIp != null && !realIp.trim().isEmpty()) {
        return realIp.trim();
      }
    }
    return request.getRemoteAddr();
  }

  /**
   * Lets the client collect a SAML2 login: the access and refresh tokens were already attached to
   * the principal during the SAML flow, so nothing is generated here and no rate limit applies.
   */
  @GetMapping("/samluser")
  public ResponseEntity<?> getSamlUser() throws Exception {
    if (enableSaml2) {
      Authentication auth = SecurityContextHolder.getContext().getAuthentication();
      // A non-SAML or missing authentication falls through to the redirect answer below instead of
      // failing.
      if (auth != null && auth instanceof Saml2Authentication) {
        if (auth.isAuthenticated()) {
          UserDetailsImpl userDetails = (UserDetailsImpl) auth.getPrincipal();
          
          auditLogger.info("User " + userDetails.getUsername() + " successfully logged in through SAML2");

          String[] groups = groupManagerService.getUserGroups(userDetails).stream()
              .map(ath -> ath.getAuthority())
              .toArray(String[]::new);

          return ResponseEntity.ok(new LoggedInResponse(userDetails.getAuthToken(), 
              userDetails.getRefreshToken(),
              userDetails.getId(), 
              userDetails.getFirstName(),
              userDetails.getLastName(),
              userDetails.getUsername(), 
              userDetails.getEmail(),
               Role.getRole(userDetails.getRoleId()).getName(), 
              Long.valueOf(userDetails.getRoleId()),
              userDetails.isMustResetPassword(),
              userDetails.getPreferredTheme(),
              userDetails.getLogonPageURL(),
              groupManagerService.getGroupHomePage(userDetails),
              loggedOutUrl, 
              userDetails.isExternalAuth(), 
              userDetails.isSamlUser(),
              groups));
        }
      }
    } else {
      // Signals to the client, with a 200 and empty body, that SAML is turned off.
      return ResponseEntity.ok("");
    }
    // Reached when SAML is enabled but the caller holds no authenticated SAML session; the
    // "redirect:" text is returned as the response body with status 200, not as an HTTP redirect.
    return ResponseEntity.ok("redirect:" + WebSecurityConfig.SAML_LOGIN_INIT_URL);
  }

  /**
   * Exchanges a stored refresh token for a new access JWT, returned as the bare token string. An
   * unknown token gives 401; any exception raised while verifying goes to handleAllExceptions,
   * which answers 400 and skips error logging for TokenRefreshException.
   */
  @PostMapping("/refreshtoken")
  public ResponseEntity<?> refreshtoken(@Valid @RequestBody TokenRefreshRequest request, HttpServletRequest httpRequest) {
    String clientIp = getClientIp(httpRequest);
    // The "refreshtoken:" prefix keeps this counter apart from the change-password counter for the
    // same IP.
    if (!loginProtectionService.allowRequest("refreshtoken:" + clientIp, refreshTokenRateLimitMax, 60)) {
      auditLogger.info("Blocked refresh token request from IP {} due to rate limit", clientIp);
      return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS).body(new MessageResponse("Error: Too many requests. Try again later."));
    }

    return refreshTokenService.findByToken(request.getRefreshToken())
        .map(refreshTokenService::verifyAndExtend)
        .map(RefreshToken::getUser).map(user -> {
          String token = JwtUtils.generateJwtToken(user.getUsername(),
            refreshTokenService.accessTokenExpiryMins());
         return ResponseEntity.ok(token);
        }).orElse(ResponseEntity.status(HttpStatus.UNAUTHORIZED).body("Refresh token is not in database!"));
  }

  /**
   * Two cases are allowed: a user changing their own password after proving the old one, or an
   * administrator changing someone else's, which forces the target to reset on next login. Unlike
   * the other user endpoints it does not reject callers flagged mustResetPassword, so a flagged
   * user can clear the flag here by changing their own password, since forceReset stays false on
   * that path.
   */
  @PutMapping("/users/{userId}/changepassword")
  public ResponseEntity<?> changePassword(Authentication auth, @Valid @RequestBody ChangePasswordRequest changeRequest, 
    @PathVariable Long userId, HttpServletRequest httpRequest) throws Exception {
    String clientIp = getClientIp(httpRequest);
    // Throttled before any password comparison so repeated guesses of the old password are limited
    // per IP.
    if (!loginProtectionService.allowRequest("changepassword:" + clientIp, changePasswordRateLimitMax, 60)) {
      auditLogger.info("Blocked change password request from IP {} due to rate limit", clientIp);
      return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS).body(new MessageResponse("Error: Too many requests. Try again later."));
    }

    UserDetailsImpl changingUser = (UserDetailsImpl)auth.getPrincipal();

    boolean allowChange = false;
    boolean forceReset = false;
    long allowedUserRoleId = 0;

    // Self-change path: the old password is verified against the caller's stored hash, and the
    // caller's own role becomes the ceiling for the target check below.
    if (changingUser.getId().longValue() == userId.longValue()) {
      if (!encoder.matches(changeRequest.getOldPassword(), changingUser.getPassword())) {
        throw new Exception("Invalid old password");
      }
      allowedUserRoleId = changingUser.getRoleId();
      allowChange = true;
    }

    // check for minimum password length
    if (changeRequest.getNewPassword().length() < 6) {
      throw new Exception("Password must be at least 6 characters");
    }

    // Example: administrator id 5 changing user 9 sets allowChange and forceReset; a
    // non-administrator id 5 changing user 9 matches neither branch and is refused below.
    if (changingUser.getId().longValue() != userId.longValue() && changingUser.getRoleId() >= Role.ADMINISTRATOR.getValue()) {
      allowChange = true;
      forceReset = true;
      allowedUserRoleId = changingUser.getRoleId();
    }

    if (!allowChange) {
       throw new Exception("Insufficient privilege");
    }

    Optional<UserInfo> user = userService.getUser(userId);
    if (!user.isPresent()) {
      throw new Exception("User doesn't exists");
    }

    // Stops anyone, administrators included, from resetting a password of a user whose role id
    // exceeds their own.
    if (user.get().getRoleId() > allowedUserRoleId) {
      throw new Exception("Cannot change password for a higher role user");
    }

    // Compares the plain new password with the target's current hash, so reuse of the immediately
    // previous password is refused.
    if (encoder.matches(changeRequest.getNewPassword(), user.get().getPassword())) {
      throw new Exception("New password cannot be the same as previous password");
    }

    user.get().setPassword(encoder.encode(changeRequest.getNewPassword()));
    // Self-change writes false, clearing any pending reset flag; admin change writes true.
    user.get().setMustResetPassword(forceReset);
    userService.save(user.get());

    auditLogger.info("User " + user.get().getUsername() + " successfully changed password");
    
    return ResponseEntity.ok(new MessageResponse("Password changed successfully"));
  }

  /**
   * Shared gate for administrative endpoints: a pending password reset is rejected first, then any
   * role id below Role.ADMINISTRATOR.
   */
  private void verifyAdmin(UserDetailsImpl user) throws Exception {
    if (user.isMustResetPassword()) {
      throw new Exception("Must reset your password");
    }

    if (user.getRoleId() < Role.ADMINISTRATOR.getValue()) {
      throw new Exception("Not an Administror role");
    }
  }

  @GetMapping("/users")
  public List<UserInfo> allUsers(Authentication auth) throws Exception {
    UserDetailsImpl user = (UserDetailsImpl)auth.getPrincipal();
    verifyAdmin(user);

    return userService.getAllUsers().stream()
      .filter(usr -> usr.getRoleId() <= user.getRoleId())
      .collect(Collectors.toList());
  }

  /**
   * Only administrators may create users, and never with a role above their own; the new account
   * is always flagged to reset its password.
   */
  @PostMapping("/users")
  public ResponseEntity<?> registerUser(Authentication auth, @Valid @RequestBody UserRequest addRequest) throws Exception {    
    UserDetailsImpl user = (UserDetailsImpl)auth.getPrincipal();
    verifyAdmin(user);

    if (userService.existsByUsername(addRequest.getUsername())) {
      throw new Exception("Username is already in use");
    }

    // The request carries a role name, converted here to the numeric id used in all role
    // comparisons.
    long newUserRoleId = Role.getRole(addRequest.getRoleName()).getValue();

    // Cannot create a user with a higher role than the creator's
    if (user.getRoleId() < newUserRoleId) {
      throw new Exception("Cannot add user with higher role");
    }

    UserInfo newUser = new UserInfo(addRequest.getFirstName(),
                addRequest.getLastName(),
                addRequest.getUsername(),
                addRequest.getEmail(),
                encoder.encode(addRequest.getPassword()),
                newUserRoleId,
                addRequest.getPreferredTheme(),
                addRequest.getLogonPageURL());
    newUser.setMustResetPassword(true);

    userService.save(newUser);

    auditLogger.info("User " + user.getUsername() + " created new user " + addRequest.getUsername());

    return ResponseEntity.ok(new MessageResponse("User registered successfully"));
  }

  @GetMapping("/users/{userId}")
  public UserInfo getUser(Authentication auth, @PathVariable Long userId) throws Exception {
    UserDetailsImpl user = (UserDetailsImpl)auth.getPrincipal();
    if (user.isMustResetPassword()) {
      throw new Exception("Must reset your password");
    }

    if (user.getId().longValue() != userId.longValue() && user.getRoleId() < Role.ADMINISTRATOR.getValue()) {
      throw new Exception("Insufficient privilege");
    }

    Optional<UserInfo> usr = userService.getUser(userId);
    if (!usr.isPresent()) {
      throw new Exception("User doesn't exists");
    }

    if (usr.get().getRoleId() > user.getRoleId()) {
      throw new Exception("Insufficient priviledge");
    }

    return usr.get();
  }

  @GetMapping("/users/{userId}/memberships")
  public String[] getUserGroupMemberships(Authentication auth, @PathVariable Long userId) throws Exception {
    UserDetailsImpl user = (UserDetailsImpl)auth.getPrincipal();
    if (user.isMustResetPassword()) {
      throw new Exception("Must reset your password");
    }

    if (user.getId().longValue() != userId.longValue() && user.getRoleId() < Role.ADMINISTRATOR.getValue()) {
      throw new Exception("Insufficient privilege");
    }

    Optional<UserInfo> usr = userService.getUser(userId);
    if (!usr.isPresent()) {
      throw new Exception("User doesn't exists");
    }

    if (usr.get().getRoleId() > user.getRoleId()) {
      throw new Exception("Insufficient priviledge");
    }

    return groupManagerService.getUserGroups(UserDetailsImpl.build(usr.get())).stream()
      .map(ath -> ath.getAuthority())
      .toArray(String[]::new);
  }  

  /**
   * Non-administrators may update only themselves, and nobody may update a user with a higher
   * role. Role changes happen only when the caller is an administrator; otherwise the role name in
   * the request is ignored.
   */
  @PutMapping("/users/{userId}")
  public ResponseEntity<?> updateUser(Authentication auth, @Valid @RequestBody UserRequest updateRequest, @PathVariable Long userId) throws Exception {
    UserDetailsImpl user = (UserDetailsImpl)auth.getPrincipal();
    if (user.isMustResetPassword()) {
      throw new Exception("Must reset your password");
    }

    Optional<UserInfo> updateUser = userService.getUser(userId);
    if (!updateUser.isPresent()) {
      throw new Exception("Username doesn't exists");
    }

    // Non-administrator can only update themself
    // Cannot modify higher role user
    if ((!Objects.equals(user.getId(), userId) && user.getRoleId() < Role.ADMINISTRATOR.getValue()) || user.getRoleId() < updateUser.get().getRoleId()) {
      throw new Exception("Insufficient privilege");
    }
    
    // For externally authenticated users only the theme and logon page are written; name and email
    // keep their stored values. A null flag is treated as not external.
    if (updateUser.get().getExternalAuth() != null && updateUser.get().getExternalAuth()) {
      updateUser.get().setPreferredTheme(updateRequest.getPreferredTheme());
      updateUser.get().setLogonPageURL(updateRequest.getLogonPageURL());
    } else {
      updateUser.get().setFirstName(updateRequest.getFirstName());
      updateUser.get().setLastName(updateRequest.getLastName());
      updateUser.get().setEmail(updateRequest.getEmail());
      updateUser.get().setPreferredTheme(updateRequest.getPreferredTheme());
      updateUser.get().setLogonPageURL(updateRequest.getLogonPageURL());
    }
    if (user.getRoleId() >= Role.ADMINISTRATOR.getValue() && 
        updateUser.get().getRoleId() <= user.getRoleId()) {
      // Example: an administrator may move a user to any role up to their own, including demoting
      // them; a role name above the caller's role id is refused before anything is saved.
      long newUserRoleId = Role.getRole(updateRequest.getRoleName()).getValue();
      // Cannot give a user a higher role than the updater's
      if (user.getRoleId() < newUserRoleId) {
        throw new Exception("Cannot update user to higher role");
      }
      updateUser.get().setRoleId(newUserRoleId);
    }
    userService.save(updateUser.get());

    auditLogger.info("User " + user.getUsername() + " updated user settings for " + updateRequest.getUsername());

    return ResponseEntity.ok(new MessageResponse("User registered successfully"));
  }

  @DeleteMapping("/users/{userId}")
  public ResponseEntity<?> deleteUser(Authentication auth, @PathVariable Long userId) throws Exception {
    UserDetailsImpl user = (UserDetailsImpl)auth.getPrincipal();
    verifyAdmin(user);

    Optional<UserInfo> deleteUser = userService.getUser(userId);
    if (deleteUser.isPresent() && deleteUser.get().getRoleId() > user.getRoleId()) {
      throw new Exception("Insufficient privilege");
    }

    userService.deleteById(userId);

    auditLogger.info("User " + user.getUsername() + " deleted user with user id " + userId);

    return ResponseEntity.ok(new MessageResponse("User deleted successfully"));
  }

  /**
   * Any authenticated user may query their own effective permission on one resource; there is no
   * admin or reset check. A file name that does not start, case-insensitively, with the platform
   * home directory path is resolved against that directory, e.g. "reports/x.csv" becomes the
   * absolute path of home/reports/x.csv.
   */
  @PostMapping("/currentuser/resourcepermission")
  public UserResourcePermission getCurrentUserResourcePermissions(Authentication auth, @RequestBody ResourceInfo resourceInfo) throws Exception {
    if (resourceInfo.getResourceType().equalsIgnoreCase("file") && 
        !resourceInfo.getResourceName().toLowerCase().startsWith(PlatformSettings.GetHomeDirectory().getAbsolutePath().toLowerCase())) {
          resourceInfo.setResourceName(new File(PlatformSettings.GetHomeDirectory(), resourceInfo.getResourceName()).getAbsolutePath());
    }

    UserDetailsImpl user = (UserDetailsImpl)auth.getPrincipal();
    return groupManagerService.getUserResourcePermission(user, resourceInfo);
  }

  @GetMapping("/groups")
  public List<GroupInfo> allGroups(Authentication auth) throws Exception {
    UserDetailsImpl user = (UserDetailsImpl)auth.getPrincipal();
    verifyAdmin(user);
    return groupManagerService.getAllGroups();
  }

  /**
   * Group names must be unique: groupExists is checked by name here, whereas update, delete and
   * member endpoints check by id.
   */
  @PostMapping("/groups")
  public ResponseEntity<?> registerGroup(Authentication auth, @Valid @RequestBody GroupInfoPayload addRequest) throws Exception {    
    UserDetailsImpl user = (UserDetailsImpl)auth.getPrincipal();
    verifyAdmin(user);

    if (groupManagerService.groupExists(addRequest.getGroupName())) {
      throw new Exception("Group already exists");
    }

    GroupInfo newGroup = new GroupInfo(addRequest.getGroupName());
    newGroup.setGroupHomePage(addRequest.getGroupHomePage());
    newGroup.setSamlObjectId(addRequest.getSamlObjectId());

    groupManagerService.saveGroup(newGroup);
    auditLogger.info("Group " + user.getUsername() + " created new group " + addRequest.getGroupName());

    return ResponseEntity.ok(new MessageResponse("Group added successfully"));
  }

  @GetMapping("/groups/{groupId}")
  public GroupInfo getGroup(Authentication auth, @PathVariable Long groupId) throws Exception {
    UserDetailsImpl user = (UserDetailsImpl)auth.getPrincipal();
    verifyAdmin(user);

    Optional<GroupInfo> group = groupManagerService.getGroup(groupId);
    if (!group.isPresent()) {
      throw new Exception("Group with id " + groupId + " doesn't exists");
    }

    return group.get();
  }

  /**
   * Overwrites the name, home page and SAML object id with the request values, so a field left
   * null in the request is saved as null.
   */
  @PutMapping("/groups/{groupId}")
  public ResponseEntity<?> updateGroup(Authentication auth, @Valid @RequestBody GroupInfoPayload updateRequest, @PathVariable Long groupId) throws Exception {
    UserDetailsImpl user = (UserDetailsImpl)auth.getPrincipal();
    verifyAdmin(user);

    Optional<GroupInfo> updateGroup = groupManagerService.getGroup(groupId);
    if (!updateGroup.isPresent()) {
      throw new Exception("Group doesn't exists");
    }

    updateGroup.get().setGroupName(updateRequest.getGroupName());
    updateGroup.get().setGroupHomePage(updateRequest.getGroupHomePage());
    updateGroup.get().setSamlObjectId(updateRequest.getSamlObjectId());
    groupManagerService.saveGroup(updateGroup.get());

    auditLogger.info("User " + user.getUsername() + " updated group settings for " + updateRequest.getGroupName());

    return ResponseEntity.ok(new MessageResponse("Group updated successfully"));
  }

  @DeleteMapping("/groups/{groupId}")
  public ResponseEntity<?> deleteGroup(Authentication auth, @PathVariable Long groupId) throws Exception {
    UserDetailsImpl user = (UserDetailsImpl)auth.getPrincipal();
    verifyAdmin(user);

    if (!groupManagerService.groupExists(groupId)) {
      throw new Exception("Group doesn't exists");
    }

    groupManagerService.deleteGroup(groupId);
    auditLogger.info("User " + user.getUsername() + " deleted group with id " + groupId);

    return ResponseEntity.ok(new MessageResponse("Group deleted successfully"));
  }

  @GetMapping("/groups/{groupId}/members")
  public List<UserInfo> getGroupMembers(Authentication auth, @PathVariable Long groupId) throws Exception {
    UserDetailsImpl user = (UserDetailsImpl)auth.getPrincipal();
    verifyAdmin(user);

    if (!groupManagerService.groupExists(groupId)) {
      throw new Exception("Group doesn't exists");
    }

    return groupManagerService.getGroupMembers(groupId);
  }

  /**
   * The audit entry records only the number of ids submitted; an empty list logs zero and still
   * reaches the service call.
   */
  @PostMapping("/groups/{groupId}/addmembers")
  public ResponseEntity<?> addMembersToGroup(Authentication auth, @PathVariable Long groupId, 
      @Valid @RequestBody List<Long> userIds) throws Exception {
    UserDetailsImpl user = (UserDetailsImpl)auth.getPrincipal();
    verifyAdmin(user);
    if (!groupManagerService.groupExists(groupId)) {
      throw new Exception("Group doesn't exists");
    }

    groupManagerService.addGroupMembers(groupId, userIds);
    auditLogger.info("User " + user.getUsername() + " added " + userIds.size() + " users to group with id " + groupId);

    return ResponseEntity.ok(new MessageResponse("Group members added successfully"));
  }

  @PostMapping("/groups/{groupId}/deletemembers")
  public ResponseEntity<?> deleteMembersFromGroup(Authentication auth, @PathVariable Long groupId, 
      @Valid @RequestBody List<Long> userIds) throws Exception {
    UserDetailsImpl user = (UserDetailsImpl)auth.getPrincipal();
    verifyAdmin(user);
    if (!groupManagerService.groupExists(groupId)) {
      throw new Exception("Group doesn't exists");
    }

    groupManagerService.removeGroupMember(groupId, userIds);
    auditLogger.info("User " + user.getUsername() + " removed " + userIds.size() + " users from group with id " + groupId);

    return ResponseEntity.ok(new MessageResponse("Group members added successfully"));
  }

  @PostMapping("/permissions/read")
  public List<Permission> getResourcePermissions(Authentication auth, @RequestBody ResourceInfo resourceInfo) throws Exception {
    UserDetailsImpl user = (UserDetailsImpl)auth.getPrincipal();
    verifyAdmin(user);    

    return groupManagerService.getResourcePermissions(resourceInfo.getResourceType(), resourceInfo.getResourceName());
  }

  @PostMapping("/permissions/save")
  public ResponseEntity<?> setResourcePermissions(Authentication auth, @RequestBody ResourcePermission resourcePermissions) throws Exception {
    UserDetailsImpl user = (UserDetailsImpl)auth.getPrincipal();
    verifyAdmin(user);    

    // The whole permission list for the resource is handed to the service in one call; the audit
    // line lists each entry through its toString.
    groupManagerService.setResourcePermission(resourcePermissions.getResourceType(), 
        resourcePermissions.getResourceName(),
        resourcePermissions.getPermissions());

    auditLogger.info("User " + user.getUsername() + " changed permission for resource " + resourcePermissions.getResourceName()
        + " to " + resourcePermissions.getPermissions().stream().map(Object::toString).collect(Collectors.joining(",")));

    return ResponseEntity.ok(new MessageResponse("Permission successfully updated"));
  }

  @PostMapping("/permissions/delete")
  public ResponseEntity<?> deleteResourcePermissions(Authentication auth, @RequestBody List<Long> permissionIds) throws Exception {
    UserDetailsImpl user = (UserDetailsImpl)auth.getPrincipal();
    verifyAdmin(user);

    groupManagerService.deleteResourcePermissions(permissionIds);

    auditLogger.info("User " + user.getUsername() + " deleted permissions");

    return ResponseEntity.ok(new MessageResponse("Permission successfully deleted"));
  }

  /**
   * Catches any Exception thrown by this controller's handlers, so privilege errors, missing
   * records and validation messages all reach the client as 400 with "Error: " prefixed to the
   * message. TokenRefreshException is answered the same way but skips the error log.
   */
  @ExceptionHandler(Exception.class)
  public ResponseEntity<Object> handleAllExceptions(Exception ex) {
    if (!(ex instanceof TokenRefreshException)) {
      logger.error("Error: " + ex.getMessage(), ex);
    }
    return ResponseEntity.badRequest().body(new MessageResponse("Error: " + ex.getMessage())); 
  }
}
