/*
 * Registers three WebSocket endpoints, each with SockJS fallback, and creates their handlers as
 * Spring beans. All three endpoints share the same handshake interceptor type and the same
 * allowed-origin list, which is read from configuration.
 */
package com.norsavia.web.dashboard.config;

import com.norsavia.web.dashboard.websocket.fileevent.FileEventWebSocketHandler;
import com.norsavia.web.dashboard.websocket.griffinapp.GriffinAppWebSocketHandler;
import com.norsavia.web.dashboard.websocket.griffindb.GriffinDBWebSocketHandler;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;
import org.springframework.web.socket.server.support.HttpSessionHandshakeInterceptor;

@Configuration
@EnableWebSocket
public class WebSocketConfig implements WebSocketConfigurer {

    @Value("#{'${griffin.cors.allowedorigins:http://localhost}'.split(',')}")
    private List<String> originPatterns;

    @Override
    public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
        registry.addHandler(griffinDbHandler(), "/ws/griffindb")
                .addInterceptors(new HttpSessionHandshakeInterceptor())
                .setAllowedOriginPatterns(originPatterns.toArray(new String[0]))
                .withSockJS();

        registry.addHandler(griffinAppHandler(), "/ws/griffinapp")
                .addInterceptors(new HttpSessionHandshakeInterceptor())
                .setAllowedOriginPatterns(originPatterns.toArray(new String[0]))
                .withSockJS();

        registry.addHandler(fileEventHandler(), "/ws/fileevent")
                .addInterceptors(new HttpSessionHandshakeInterceptor())
                .setAllowedOriginPatterns(originPatterns.toArray(new String[0]))
                .withSockJS();
    }

    @Bean
    public WebSocketHandler griffinDbHandler() {
        return new GriffinDBWebSocketHandler();
    }

    @Bean
    public WebSocketHandler griffinAppHandler() {
        return new GriffinAppWebSocketHandler();
    }

    @Bean
    public WebSocketHandler fileEventHandler() {
        return new FileEventWebSocketHandler();
    }

}
