package com.norsavia.web.dashboard.websocket;

import com.norsavia.web.dashboard.auth.security.jwt.JwtUtils;
import com.norsavia.web.dashboard.auth.security.services.UserDetailsImpl;
import com.norsavia.web.dashboard.auth.security.services.UserDetailsServiceImpl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.socket.handler.TextWebSocketHandler;

/**
 * Base of the websocket handlers whose sessions sign in with a "Bearer <jwt>" message before
 * anything else. The handlers are made with new in WebSocketConfig, and Spring still fills in the
 * user service because they are returned from @Bean methods.
 */
public abstract class AuthenticatedTextWebSocketHandler extends TextWebSocketHandler
{
    @Autowired
    private UserDetailsServiceImpl userDetailsService;

    /**
     * Checks the token of a "Bearer <jwt>" message and returns the role id of its user. Throws
     * when the token is not valid or its user is unknown.
     */
    protected long authenticate(String msg) throws Exception
    {
        String token = msg.trim().substring(JwtUtils.AUTH_TOKEN_PREFIX.length()).trim();
        if (!JwtUtils.validateJwtToken(token))
            throw new Exception("Invalid authentication token");

        String username = JwtUtils.getUserNameFromJwtToken(token);
        UserDetailsImpl user = (UserDetailsImpl) userDetailsService.loadUserByUsername(username);
        return user.getRoleId();
    }
}
