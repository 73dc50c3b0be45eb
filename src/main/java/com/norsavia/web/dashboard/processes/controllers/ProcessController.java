/*
 * Serves a REST API under /api/processes for three kinds of managed applications, keeping a local
 * mirror of their info and display state that three listener clients, started in the constructor,
 * keep current. Each listener callback feeds updates and deletions into per-type maps and a sorted
 * snapshot array, then broadcasts that array on a messaging topic. PUT changes settings or starts,
 * stops or refreshes an application, DELETE asks the process manager to remove one, and GET
 * returns the snapshot filtered by read permission. The mutating methods are synchronized on the
 * controller, so listener callbacks and PUT/DELETE requests never interleave, while GET reads the
 * snapshot without locking.
 */
package com.norsavia.web.dashboard.processes.controllers;

import com.norsavia.design.runtime.RuntimeApp;
import com.norsavia.processmanager.client.ApplicationListenerClient;
import com.norsavia.processmanager.client.ProcessManagerInterface;
import com.norsavia.processmanager.server.ApplicationInfo;
import com.norsavia.web.dashboard.auth.models.Role;
import com.norsavia.web.dashboard.auth.security.services.GroupManagerService;
import com.norsavia.web.dashboard.auth.security.services.UserDetailsImpl;
import com.norsavia.web.dashboard.common.MessageResponse;
import com.norsavia.web.dashboard.processes.payloads.AppState;

import jakarta.validation.Valid;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.security.core.Authentication;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@CrossOrigin(origins = "http://localhost:8081")
@RestController
@RequestMapping("/api/processes")
public class ProcessController {	
	/**
	 * Type keys used both as the URL path segment and as the key of every per-type map below; any
	 * other path value fails the containsKey check on appTypeDescription.
	 */
	public static String APP_TYPE_GAPPS = "apps";
	public static String APP_TYPE_GTS = "gts";
	public static String APP_TYPE_LINKS = "links";
	
	Logger logger = LoggerFactory.getLogger(ProcessController.class);
	Logger auditLogger = LoggerFactory.getLogger("audit");
	
	@Autowired
	GroupManagerService groupManager;
	
	/**
	 * Per-type maps keyed by application name; the inner HashMaps are not thread-safe, so they are
	 * only modified inside synchronized methods.
	 */
	ConcurrentHashMap<String, HashMap<String, AppState>> appStatesMap = new ConcurrentHashMap<String, HashMap<String, AppState>>();
	ConcurrentHashMap<String, HashMap<String, ApplicationInfo>> appInfosMap = new ConcurrentHashMap<String, HashMap<String, ApplicationInfo>>();
	/**
	 * Sorted snapshot per type; the array is replaced whole rather than resized, so readers always
	 * see a complete array.
	 */
	ConcurrentHashMap<String, AppState[]> appStates = new ConcurrentHashMap<String, AppState[]>();
	/**
	 * Also serves as the set of valid types for request validation.
	 */
	HashMap<String, String> appTypeDescription = new HashMap<String, String>();
	/**
	 * Group name passed to ProcessManagerInterface calls for that type; it matches the name each
	 * listener client is created with.
	 */
	HashMap<String, String> appTypeGroupName = new HashMap<String, String>();
	ApplicationListenerClient appListenerClient;
	ApplicationListenerClient linksListenerClient;
	ApplicationListenerClient trainersListenerClient;
	@Autowired
	private SimpMessagingTemplate messagingTemplate;
	
	/**
	 * The maps are filled before any listener starts, so a callback arriving at once already finds
	 * its type's entries.
	 */
	public ProcessController() {
		appTypeDescription.put(APP_TYPE_GAPPS, "Application");
		appTypeDescription.put(APP_TYPE_LINKS, "Data Link");
		appTypeDescription.put(APP_TYPE_GTS, "Genetic Trainer");
		
		appStatesMap.put(APP_TYPE_GAPPS, new HashMap<String, AppState>());
		appStatesMap.put(APP_TYPE_LINKS, new HashMap<String, AppState>());
		appStatesMap.put(APP_TYPE_GTS, new HashMap<String, AppState>());
		
		appInfosMap.put(APP_TYPE_GAPPS, new HashMap<String, ApplicationInfo>());
		appInfosMap.put(APP_TYPE_LINKS, new HashMap<String, ApplicationInfo>());
		appInfosMap.put(APP_TYPE_GTS, new HashMap<String, ApplicationInfo>());
		
		appStates.put(APP_TYPE_GAPPS, new AppState[0]);
		appStates.put(APP_TYPE_LINKS, new AppState[0]);
		appStates.put(APP_TYPE_GTS, new AppState[0]);
		
		appTypeGroupName.put(APP_TYPE_GAPPS, "Griffin Application");
		appTypeGroupName.put(APP_TYPE_LINKS, "Griffin DataLink");
		appTypeGroupName.put(APP_TYPE_GTS, "Griffin Genetic Trainer");
		
		// The callback receives changed infos and deleted paths; empty arrays are skipped so no
		// needless rebuild or broadcast happens.
		appListenerClient = new ApplicationListenerClient("Griffin Application", (ApplicationInfo[] updates, String[] deletes) -> {
			if (updates.length > 0) {
				updateApps(APP_TYPE_GAPPS, updates);
			}
			if (deletes.length > 0) {
				deleteApps(APP_TYPE_GAPPS, deletes);
			}
			
			return true;
		});
		appListenerClient.start();
		
		linksListenerClient = new ApplicationListenerClient("Griffin DataLink", (ApplicationInfo[] updates, String[] deletes) -> {
			if (updates.length > 0) {
				updateApps(APP_TYPE_LINKS, updates);
			}
			if (deletes.length > 0) {
				deleteApps(APP_TYPE_LINKS, deletes);
			}
			
			return true;
		});
		linksListenerClient.start();
		
		trainersListenerClient = new ApplicationListenerClient("Griffin Genetic Trainer", (ApplicationInfo[] updates, String[] deletes) -> {
			if (updates.length > 0) {
				updateApps(APP_TYPE_GTS, updates);
			}
			if (deletes.length > 0) {
				deleteApps(APP_TYPE_GTS, deletes);
			}
			
			return true;
		});
		trainersListenerClient.start();
	}
	
	/**
	 * Closes the three listener clients when the controller is collected.
	 */
	@Override
	protected void finalize() throws Throwable {
		appListenerClient.close();
		linksListenerClient.close();
		trainersListenerClient.close();
		
		super.finalize();
	}
	
	@PutMapping("/{appType}/{appName}")
	public synchronized ResponseEntity<?> updateApp(Authentication auth, @Valid @RequestBody AppState newAppState, @PathVariable String appType, @PathVariable String appName) throws Exception {
		UserDetailsImpl user = (UserDetailsImpl) auth.getPrincipal();
		if (user.getRoleId() < Role.POWER_USER.getValue()) {
			throw new Exception("Insufficient priviledge");
		}
		
		if (!appTypeDescription.containsKey(appType)) {
			throw new Exception("Invalid app type");
		}
		ApplicationInfo appInfo = appInfosMap.get(appType).get(appName);
		if (appInfo == null) {
			throw new Exception(appTypeDescription.get(appType) + " " + appName + " not found");
		} else if (!groupManager.canUserWrite(user, new File(appInfo.getAppPath()))) {
			throw new Exception("Insufficient priviledge");
		}
		String groupName = appTypeGroupName.get(appType);
		// Present whenever appInfo is, because updateApps always adds to both maps together.
		AppState appState = appStatesMap.get(appType).get(appInfo.getName());
		boolean updateSettings = false;
		if (appInfo.isAutoStartOnBoot() != newAppState.isAutoStart()) {
			appInfo.setAutoStartOnBoot(newAppState.isAutoStart());
			appState.setAutoStart(newAppState.isAutoStart());
			auditLogger.info("User " + user.getUsername() + " updated " + appTypeDescription.get(appType) + " " + appInfo.getName() + " auto start to " + appState.isAutoStart());
			updateSettings = true;
		}
		if (appInfo.getNumRestartAttemptsOnCrash() != newAppState.getRestartCount()) {
			appInfo.setNumRestartAttemptsOnCrash(newAppState.getRestartCount());
			appState.setRestartCount(newAppState.getRestartCount());
			auditLogger.info("User " + user.getUsername() + " updated " + appTypeDescription.get(appType) + " " + appInfo.getName() + " restart count to " + appState.getRestartCountName());
			updateSettings = true;
		}
		// The priority stored is the index of the matching name in PRIORITIES_NAMES: if the name
		// matches index 2 while the info holds 1, it becomes 2. A name matching no entry leaves
		// priority unchanged without error.
		for (int i=0; i<ProcessManagerInterface.PRIORITIES_NAMES.length; i++) {
			if (newAppState.getPriority().equals(ProcessManagerInterface.PRIORITIES_NAMES[i])) {
				if (appInfo.getPriority() != i) {
					appInfo.setPriority(i);
					appState.setPriority(newAppState.getPriority());
					auditLogger.info("User " + user.getUsername() + " updated " + appTypeDescription.get(appType) + " " + appInfo.getName() + " priority to " + newAppState.getPriority());
					updateSettings = true;
				}
				break;
			}
		}
		
		// Defaults to empty so a null or blank status means no action and the equalsIgnoreCase
		// checks below are safe.
		String action = "";
		if (StringUtils.hasText(newAppState.getStatus())) {
			action = newAppState.getStatus();
		}
		
		if (updateSettings) {
			ProcessManagerInterface.updateApplicationInfo(appInfo);
		}
		if (action.equalsIgnoreCase("start")) {
			ProcessManagerInterface.startApplication(groupName, new File(appInfo.getAppPath()));
			// Status codes are set locally at once rather than waiting for the listener; the
			// displayed string is looked up by that code in STATUS_STRINGS.
			appInfo.setStatus((byte) 1);
			appState.setStatus(ProcessManagerInterface.STATUS_STRINGS[appInfo.getStatus()]);
			auditLogger.info("User " + user.getUsername() + " started " + appTypeDescription.get(appType) + " " + appInfo.getName());
		} else if (action.equalsIgnoreCase("stop")) {
			ProcessManagerInterface.shutdownApplication(groupName, new File(appInfo.getAppPath()));
			appInfo.setStatus((byte) 3);
			appState.setStatus(ProcessManagerInterface.STATUS_STRINGS[appInfo.getStatus()]);
			auditLogger.info("User " + user.getUsername() + " stopped " + appTypeDescription.get(appType) + " " + appInfo.getName());
		} else if (action.equalsIgnoreCase("refresh")) {
			// Only a running application can be refreshed
			if (appInfo.getStatus() != 2) {
				throw new Exception(appTypeDescription.get(appType) + " " + appName + " not running");
			}
			RuntimeApp.getRemoteInterface(new File(appInfo.getAppPath())).refreshApplication();
			auditLogger.info("User " + user.getUsername() + " refreshed " + appTypeDescription.get(appType) + " " + appInfo.getName());
		}
		
		// Broadcasts even when nothing changed, so subscribers get the current snapshot after
		// every PUT.
		notifyStatusUpdate(appType);
		
		return ResponseEntity.ok(new MessageResponse("Success"));
	}
	
	@DeleteMapping("/{appType}/{appName}")
	public synchronized ResponseEntity<?> deleteApp(Authentication auth, @PathVariable String appType, @PathVariable String appName) throws Exception {
		UserDetailsImpl user = (UserDetailsImpl) auth.getPrincipal();
		if (user.getRoleId() < Role.DEVELOPER.getValue()) {
			throw new Exception("Insufficient priviledge");
		}
		
		if (!appTypeDescription.containsKey(appType)) {
			throw new Exception("Invalid app type");
		}
		ApplicationInfo appInfo = appInfosMap.get(appType).get(appName);
		if (appInfo == null) {
			throw new Exception(appTypeDescription.get(appType) + " " + appName + " not found");
		} else if (!groupManager.canUserWrite(user, new File(appInfo.getAppPath()))) {
			throw new Exception("Insufficient priviledge");
		}
		String groupName = appTypeGroupName.get(appType);
		
		ProcessManagerInterface.deleteApplication(groupName, new File(appInfo.getAppPath()));
		auditLogger.info("User " + user.getUsername() + " deleted " + appTypeDescription.get(appType) + " " + appInfo.getName());
		
		return ResponseEntity.ok(new MessageResponse("Success"));
	}
	
	@GetMapping("/{appType}")
	public AppState[] getAllApps(Authentication auth, @PathVariable String appType) throws Exception {
		UserDetailsImpl user = (UserDetailsImpl) auth.getPrincipal();
		if (user.getRoleId() < Role.POWER_USER.getValue()) {
			throw new Exception("Insufficient priviledge");
		}
		if (!appTypeDescription.containsKey(appType)) {
			throw new Exception("Invalid app type");
		}
		AppState[] states = appStates.get(appType);
		ArrayList<AppState> retList = new ArrayList<AppState>();
		for (AppState state : states) {
			if (groupManager.canUserReadNonInteractively(user, new File(state.getFullPath()))) {
				retList.add(state);
			}
		}
		
		return retList.toArray(new AppState[0]);
	}
	
	/**
	 * Known names are copied into the existing info and state objects, so the snapshot array keeps
	 * valid references and needs no rebuild; only new names trigger a rebuild. Exceptions are
	 * logged, not thrown, so the callback still returns true.
	 */
	private synchronized void updateApps(String appType, ApplicationInfo[] apps) {
		HashMap<String, AppState> stateMap = appStatesMap.get(appType);
		HashMap<String, ApplicationInfo> infoMap = appInfosMap.get(appType);
		try {
			boolean rebuildArray = false;
			// With A already cached and C new, A's objects are updated in place, C is added to
			// both maps, and the array is rebuilt from the map values and sorted by AppState's
			// natural order.
			for (ApplicationInfo appInfo : apps) {
				if (infoMap.containsKey(appInfo.getName())) {
					infoMap.get(appInfo.getName()).copyFrom(appInfo);
					stateMap.get(appInfo.getName()).update(appInfo);
				} else {
					infoMap.put(appInfo.getName(), appInfo);
					stateMap.put(appInfo.getName(), new AppState(appInfo));
					rebuildArray = true;
				}
			}
			if (rebuildArray) {
				AppState[] newArray = stateMap.values().toArray(new AppState[stateMap.size()]);
				Arrays.sort(newArray);
				appStates.put(appType, newArray);
			}
			notifyStatusUpdate(appType);
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
	}
	
	private synchronized void deleteApps(String appType, String[] apps) {
		HashMap<String, AppState> stateMap = appStatesMap.get(appType);
		HashMap<String, ApplicationInfo> infoMap = appInfosMap.get(appType);
		try {
			for (String app : apps) {
				// Deletions arrive as paths and are turned into the name keys used by both maps; a
				// name not present is a no-op removal.
				String appName = ApplicationInfo.getNameFromPath(app);
				infoMap.remove(appName);
				stateMap.remove(appName);
			}
			// Rebuilt unconditionally, even if no name was actually removed.
			AppState[] newArray = stateMap.values().toArray(new AppState[stateMap.size()]);
			Arrays.sort(newArray);
			appStates.put(appType, newArray);
			notifyStatusUpdate(appType);
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
	}
	
	/**
	 * The template is field-injected, which Spring does only after the constructor returns, so a
	 * listener callback fired during construction would find it null; then the broadcast is
	 * skipped.
	 */
	private void notifyStatusUpdate(String appType) {
		if (messagingTemplate != null) {
			// Sends the whole unfiltered array for the type, for example on /topic/gts/updates.
			messagingTemplate.convertAndSend("/topic/" + appType + "/updates", appStates.get(appType));
		}
	}
	
	/**
	 * Turns any exception thrown by this controller's handlers into a 400 response, for example
	 * "Error: Invalid app type".
	 */
	@ExceptionHandler(Exception.class)
    public ResponseEntity<Object> handleAllExceptions(Exception ex) {
		return ResponseEntity.badRequest().body(new MessageResponse("Error: " + ex.getMessage()));
    }
}
