/*
 * Adds a security filter chain that covers only the read-only API paths. Requests there must
 * authenticate with HTTP Basic and hold the privilege that grants access to all measurements. CORS
 * and CSRF handling are turned off for this chain. Failed authentication is answered by a Basic
 * entry point with its own realm name.
 */
package de.minerel.erp.service.configuration;

import de.minerel.erp.service.helper.UserHelper;
import de.minerel.erp.service.model.jpa.user.EPrivilege;

import lombok.NonNull;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.www.BasicAuthenticationEntryPoint;

@Configuration
public class ReadonlyHttpBasicConfigurationAdapter {

   /**
    * The order places this chain among the other filter chains; only requests matching
    * securityMatcher reach it at all.
    */
   @Order(101)
   @Bean(name = "readonlySecurityFilterChain")
   public SecurityFilterChain readonlySecurityFilterChain(@NonNull final HttpSecurity http) throws Exception {

      return http.securityMatcher("/api/v1/erp-readonly/**")
                 .authorizeHttpRequests(registry ->
                       registry.requestMatchers("/api/v1/erp-readonly/**")
                               .hasAuthority(UserHelper.grantedAuthorityName(EPrivilege.ACCESS_MEASUREMENT_ALL))
                 )
                 .httpBasic(basic -> {
                    // Unauthenticated requests get a 401 challenge naming the realm set in
                    // authenticationEntryPoint.
                    basic.authenticationEntryPoint(this.authenticationEntryPoint());

                 })
                 .cors(AbstractHttpConfigurer::disable)
                 .csrf(AbstractHttpConfigurer::disable)
                 .build();
   }

   @Bean(name = "readonlyAuthenticationEntryPoint")
   public AuthenticationEntryPoint authenticationEntryPoint() {
      final BasicAuthenticationEntryPoint entryPoint = new BasicAuthenticationEntryPoint();
      // The realm is the name sent in the WWW-Authenticate header that clients show when asking
      // for credentials.
      entryPoint.setRealmName("readonly api realm");
      return entryPoint;
   }

}
