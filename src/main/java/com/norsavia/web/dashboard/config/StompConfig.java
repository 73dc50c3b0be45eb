/*
 * Registers a STOMP endpoint at /stomp with a SockJS fallback, and an in-memory simple broker for
 * destinations under /topic. Spring calls both configurer methods at startup. The origins allowed
 * at the endpoint come from a comma-separated property.
 */
package com.norsavia.web.dashboard.config;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;

/**
 * STOMP broker for the update topics that ProcessController and FileDataSourceController publish
 * to (/topic/...).
 */
@Configuration
@EnableWebSocketMessageBroker
public class StompConfig implements WebSocketMessageBrokerConfigurer {

    @Value("#{'${griffin.cors.allowedorigins:http://localhost}'.split(',')}")
    private List<String> originPatterns;

    @Override
    public void registerStompEndpoints(StompEndpointRegistry registry) {
        registry.addEndpoint("/stomp")
                .setAllowedOriginPatterns(originPatterns.toArray(new String[0]))
                .withSockJS();
    }

    @Override
    public void configureMessageBroker(MessageBrokerRegistry registry) {
        registry.enableSimpleBroker("/topic");
    }
}
