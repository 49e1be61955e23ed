/*
 * Boots the Spring context and embedded web server from main, with one extra bean so that
 * annotated WebSocket endpoint classes are served alongside it.
 */
package com.example.websocketdemo;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.web.socket.server.standard.ServerEndpointExporter;

/**
 * Component scanning and auto-configuration start from this class's package.
 */
@SpringBootApplication
public class WebsocketDemoApplication {

    public static void main(String[] args) {
        SpringApplication.run(WebsocketDemoApplication.class, args);
    }

    /**
     * Registers the @ServerEndpoint classes with the embedded container.
     */
    @Bean
    public ServerEndpointExporter serverEndpointExporter() {
        return new ServerEndpointExporter();
    }
}
