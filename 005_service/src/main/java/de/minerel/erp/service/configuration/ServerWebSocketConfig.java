/*
 * Registers one WebSocket endpoint served by StageWebSocketHandler and exposes that handler as a
 * bean. Lombok's constructor injects the five collaborators, which are handed unchanged to the
 * handler's constructor.
 */
package de.minerel.erp.service.configuration;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.minerel.erp.service.service.mapper.UserMapper;
import de.minerel.erp.service.service.security.JwtTokenProvider;
import de.minerel.erp.service.service.security.UserService;
import de.minerel.erp.service.service.service.socket.StageWebSocketHandler;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.log4j.Log4j2;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistration;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;

@Configuration
@EnableWebSocket
@AllArgsConstructor
@Log4j2
public class ServerWebSocketConfig implements WebSocketConfigurer {

	private final ApplicationConfig applicationConfig;

	private final ObjectMapper objectMapper;

	private final UserMapper userMapper;

	private final UserService userService;

	private final JwtTokenProvider jwtTokenProvider;

	@Override
	public void registerWebSocketHandlers(@NonNull final WebSocketHandlerRegistry registry) {
		// Calling the @Bean method here goes through Spring's configuration proxy, so the
		// registered handler is the same singleton the context holds, not a second instance.
		final WebSocketHandlerRegistration webSocketHandlerRegistration = registry.addHandler(stageServerWebSocketHandler(), "/api/v1/erp-ws/stages/");
		// When the CORS flag is on, any origin may open the socket. When it is off, no allowed
		// origins are set here, so Spring's default origin check applies.
		if (applicationConfig.isSecurityCorsEnabled()) {
			log.warn("*************************************");
			log.warn("********   WS CORS ENABLED  *********");
			log.warn("*************************************");
			webSocketHandlerRegistration.setAllowedOrigins("*");
		}
	}

	@Bean
	public StageWebSocketHandler stageServerWebSocketHandler() {

		return new StageWebSocketHandler(
				applicationConfig,
				objectMapper,
				userMapper,
				userService,
				jwtTokenProvider);
	}
}
