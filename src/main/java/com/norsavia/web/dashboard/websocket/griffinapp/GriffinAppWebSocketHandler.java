/*
 * Websocket endpoint for Griffin live data. A session must first send an authentication token
 * message; the resulting role id is stored, and that entry marks the session as authenticated.
 * Later messages are read as JSON arrays of subscription requests and handed to one
 * GriffinAppClientsManager, which pushes matching updates back. Connection close and transport
 * errors remove the session from both the manager and the role map.
 */
package com.norsavia.web.dashboard.websocket.griffinapp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.norsavia.web.dashboard.auth.security.jwt.JwtUtils;
import com.norsavia.web.dashboard.websocket.AuthenticatedTextWebSocketHandler;

import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

public class GriffinAppWebSocketHandler extends AuthenticatedTextWebSocketHandler
{
    private final Logger logger = LoggerFactory.getLogger(GriffinAppWebSocketHandler.class);

    private final ObjectReader requestReader;
    private final GriffinAppClientsManager clientsManager;
    private final ConcurrentHashMap<WebSocketSession, Long> sessionRoleMap;
    
    public GriffinAppWebSocketHandler()
    {
        // Built once and reused for every message; it parses a JSON array of
        // AppVariablesSubscriptionRequest.
        requestReader = new ObjectMapper().reader().forType(AppVariablesSubscriptionRequest[].class);
        clientsManager = new GriffinAppClientsManager();
        sessionRoleMap = new ConcurrentHashMap<>();
    } 
    
    @Override
    public void afterConnectionClosed(WebSocketSession session, CloseStatus status) throws Exception
    {
        try
        {
            super.afterConnectionClosed(session, status);
            clientsManager.unregisterWebSocketSession(session);
        }
        finally
        {
            // Placed in finally so the role entry is removed even if the superclass or the manager
            // throws.
            sessionRoleMap.remove(session);
        }
    }
    
    @Override
    public void handleTransportError(WebSocketSession session, Throwable exception) throws Exception
    {
        try
        {
            super.handleTransportError(session, exception);
            clientsManager.unregisterWebSocketSession(session);

            logger.error("Closing websocket due to transport error", exception);
            try
            {
                session.close(CloseStatus.PROTOCOL_ERROR);
            }
            catch (Exception ex) {}
        }
        finally
        {
            sessionRoleMap.remove(session);
        }
    }

    @Override
    protected void handleTextMessage(WebSocketSession session, TextMessage message) throws Exception
    {
        super.handleTextMessage(session, message);

        try
        {
            String msg = message.getPayload();
            // Token messages are recognized by prefix after trimming whitespace; a second token
            // message re-authenticates and replaces the stored role.
            if (msg.trim().startsWith(JwtUtils.AUTH_TOKEN_PREFIX))
            {
            	long roleId = authenticate(msg);
            	sessionRoleMap.put(session, roleId);
            }
            else if (sessionRoleMap.containsKey(session))
            {
                // Each subscription message replaces the session's previous subscriptions in the
                // manager.
                AppVariablesSubscriptionRequest[] sub = requestReader.readValue(msg);
                clientsManager.registerWebSocketSession(session, sub);
            }
            else
            {
                // A non-token message before authentication ends the session with a policy
                // violation.
                logger.warn("Received subscription message before authentication; closing session {}", session.getId());
                try
                {
                    session.close(CloseStatus.POLICY_VIOLATION);
                }
                catch (Exception ex) {}
            }
        }
        catch (Exception ex)
        {
            // Any exception here, such as unparseable JSON, closes the session with BAD_DATA.
            logger.error("Error handling websocket message; closing session {}", session.getId(), ex);
            try
            {
                session.close(CloseStatus.BAD_DATA);
            }
            catch (Exception closeEx) {}
        }
    }

	@Override
	public void afterConnectionEstablished(WebSocketSession session) throws Exception 
	{
		super.afterConnectionEstablished(session);
	}    
}
