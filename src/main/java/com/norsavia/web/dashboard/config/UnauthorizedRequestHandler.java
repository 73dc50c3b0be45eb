/*
 * Acts as the Spring Security entry point for requests that reach a protected resource without
 * authentication. When SAML2 is enabled, it answers with status 511 and a location header pointing
 * at the SAML login initiation path. Otherwise it logs the URI and message, then answers 401.
 */
package com.norsavia.web.dashboard.config;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.stereotype.Component;

@Component
public class UnauthorizedRequestHandler implements AuthenticationEntryPoint {

    private static final Logger logger = LoggerFactory.getLogger(UnauthorizedRequestHandler.class);

    /**
     * Reads the same property that enables Saml2Config, defaulting to false.
     */
    @Value("${griffin.auth.saml2.enable:false}")
    private boolean enableSaml2;

    @Override
    public void commence(HttpServletRequest request, HttpServletResponse response,
            AuthenticationException authException) throws IOException, ServletException {
        if (enableSaml2) { 
            // Point the client at the SAML2 login initiation URL
            response.addHeader("location", WebSecurityConfig.SAML_LOGIN_INIT_URL);
            response.sendError(HttpStatus.NETWORK_AUTHENTICATION_REQUIRED.value(), "Error: Unauthorized");
        } else {
            logger.error("Unauthorized error - URL: "+ request.getRequestURI() +" Error: " + authException.getMessage());
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Error: Unauthorized");
        }
    }
}
