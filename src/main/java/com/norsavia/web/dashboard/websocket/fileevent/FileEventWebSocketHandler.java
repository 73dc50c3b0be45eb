/*
 * WebSocket endpoint that tells clients when files under the web directory's data folder change.
 * The constructor starts a DirectoryWatcher on that folder with itself as the listener; if that
 * fails, the error is only logged. A session first sends a message that starts with the JWT auth
 * prefix. Once authenticated, it sends JSON string arrays of paths, each replacing its previous
 * subscriptions. fileEvent sends each subscribed session a JSON array of its changed paths, or an
 * empty array to every subscriber on overflow. A session is unsubscribed when it closes, has a
 * transport error, or a send to it fails.
 */
package com.norsavia.web.dashboard.websocket.fileevent;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.norsavia.common.PlatformSettings;
import com.norsavia.web.dashboard.auth.security.jwt.JwtUtils;
import com.norsavia.web.dashboard.websocket.AuthenticatedTextWebSocketHandler;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

public class FileEventWebSocketHandler extends AuthenticatedTextWebSocketHandler implements IFileEventListener{

	Logger logger = LoggerFactory.getLogger(FileEventWebSocketHandler.class);
	
	/**
	 * Parses a subscription such as ["a/b.txt","c.txt"]; malformed JSON throws and ends in the
	 * catch that closes the session.
	 */
	ObjectReader requestReader = new ObjectMapper().reader().forType(String[].class);
	ObjectMapper responseMapper = new ObjectMapper();
	/**
	 * Paths are lowercased both when subscribing and when looking up, so matching ignores case.
	 */
	final ConcurrentHashMap<String,CopyOnWriteArraySet<WebSocketSession>> fileSubscribers = new ConcurrentHashMap<String,CopyOnWriteArraySet<WebSocketSession>>();
	DirectoryWatcher watcher; 
	
	/**
	 * Sessions whose token passed authenticate; any later non-token message from them is read as a
	 * subscription.
	 */
	Set<WebSocketSession> authenticatedSessions = ConcurrentHashMap.newKeySet();
	
	public FileEventWebSocketHandler() {
		File webDataPath = new File(PlatformSettings.GetWebDirectory(), "data");
		try {
			watcher = new DirectoryWatcher(webDataPath.toPath(), this);
		} catch (Exception ex) {
			logger.error("Error setting up directory watcher", ex);
		}
	}

	@Override
	public void afterConnectionClosed(WebSocketSession session, CloseStatus status) throws Exception {
		try {
			super.afterConnectionClosed(session, status);
			unregisterSession(session);
		} finally {
			authenticatedSessions.remove(session);
		}
	}
	
	@Override
	public void handleTransportError(WebSocketSession session, Throwable exception) throws Exception {
		try {
			super.handleTransportError(session, exception);
			unregisterSession(session);
			logger.error("Closing websocket due to transport error");
			// The session is unsubscribed before it is closed with PROTOCOL_ERROR.
			session.close(CloseStatus.PROTOCOL_ERROR);
		} finally {
			authenticatedSessions.remove(session);
		}
	}

	@Override
	protected void handleTextMessage(WebSocketSession session, TextMessage message) throws Exception {
		super.handleTextMessage(session, message);
		try {
			String msg = message.getPayload();
			// Check if the session is already authenticated.
			if (authenticatedSessions.contains(session) && !msg.trim().startsWith(JwtUtils.AUTH_TOKEN_PREFIX)) {
				// If so, treat the message as subscribe message
				// Note: authenticated sessions are only removed after connections close.
				String sub[] = requestReader.readValue(msg);
				registerSession(session, sub);
			} else if (msg.trim().startsWith(JwtUtils.AUTH_TOKEN_PREFIX)) {
				// If not, check if this message is attempting to authenticate
				authenticate(msg);
				// Reached only when authenticate returns normally; an exception from it goes to
				// the catch, which closes the session.
				authenticatedSessions.add(session);
			} else {
				// If neither, it is an invalid message.
				logger.error("Invalid message received: "+msg);
			}
		} catch (Exception ex) {
			logger.error("Closing websocket", ex);
			session.close(CloseStatus.BAD_DATA);
			return;
		}
	}
	
	@Override
	public void afterConnectionEstablished(WebSocketSession session) throws Exception {
		super.afterConnectionEstablished(session);
	}

	@Override
	public synchronized void fileEvent(FileEvent event) {
		try {
			// Overflow, or an empty or missing list, tells every subscriber that anything may have
			// changed.
			if (event.isOverflow() || event.getFiles() == null || event.getFiles().length == 0){
				TextMessage msg = new TextMessage(responseMapper.writeValueAsString(new String[0]));
				// The set lets a session subscribed to several paths receive the message only
				// once.
				HashSet<WebSocketSession> sessionSet = new HashSet<WebSocketSession>();
				for (CopyOnWriteArraySet<WebSocketSession> val: fileSubscribers.values()) {
					sessionSet.addAll(val);
				}
				for (WebSocketSession session : sessionSet) {
					try {
						session.sendMessage(msg);
					} catch (Exception ex) {
						// A failing session is unsubscribed and closed, as below; the others still get it.
						unregisterSession(session);
						try {session.close();}catch(Exception ex2) {}
					}
				}
			}
			else {
				// Groups changed paths by session so each session gets one message. Example: for
				// [A.txt, b.txt], a session subscribed to a.txt and b.txt receives both, in
				// HashSet order.
				HashMap<WebSocketSession,HashSet<String>> sessionFiles = new HashMap<WebSocketSession, HashSet<String>>();
				for ( String file: event.getFiles()) {
					// Only the lookup is lowercased; the path sent keeps its reported case.
					CopyOnWriteArraySet<WebSocketSession> sessions = fileSubscribers.get(file.toLowerCase());
					if ( sessions != null ) {
						for (WebSocketSession session : sessions) {
							HashSet<String> files = sessionFiles.get(session);
							if (files == null) {
								files = new HashSet<String>();
								files.add(file);
								sessionFiles.put(session, files);
							} else {
								files.add(file);
							}
						}
					}
				}
				for ( Map.Entry<WebSocketSession,HashSet<String>> entry : sessionFiles.entrySet()) {
					try {
						String files[] = entry.getValue().toArray(new String[0]);
						TextMessage msg = new TextMessage(responseMapper.writeValueAsString(files));
						entry.getKey().sendMessage(msg);
					} catch (Exception ex) {
						unregisterSession(entry.getKey());
						try {entry.getKey().close();}catch(Exception ex2) {}
					}
				}
			}			
		} catch (Exception ex) {
			logger.error("Error processing file event", ex);
		}
	}

	private void registerSession(WebSocketSession session, String[] subs) {
		// Subscriptions are replaced, not added to, so an empty array leaves the session with
		// none.
		unregisterSession(session);
		
		for (String file : subs) {
			// Atomic for the path, so concurrent subscribers share one set and an unsubscriber
			// cannot remove the set between its lookup and the add.
			fileSubscribers.compute(file.toLowerCase(), (key, sessions) -> {
				if (sessions == null) {
					sessions = new CopyOnWriteArraySet<WebSocketSession>();
				}
				sessions.add(session);
				return sessions;
			});
		}
	}
	
	private void unregisterSession(WebSocketSession session) {
		// ConcurrentHashMap iteration allows removal during the loop; the cost grows with the
		// number of subscribed paths.
		for ( Map.Entry<String,CopyOnWriteArraySet<WebSocketSession>> entry : fileSubscribers.entrySet()) {
			if (entry.getValue().contains(session)) {
				entry.getValue().remove(session);
				// Empty sets are removed so fileSubscribers holds only paths that have listeners. The
				// check and removal are atomic with a concurrent subscribe to the same path.
				fileSubscribers.computeIfPresent(entry.getKey(), (key, sessions) -> sessions.isEmpty() ? null : sessions);
			}
		}
	}
}
