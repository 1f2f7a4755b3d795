/*
 * Guards the sync API with HTTP Basic in its own filter chain, which only handles paths under
 * /api/v1/erp-sync/ and grants them only to users holding the UNRESTRICTED privilege's authority.
 * Its order of 100 puts it ahead of the order 200 chain, so this chain claims sync requests before
 * the JWT chain sees them.
 */
package de.minerel.erp.service.configuration;

import de.minerel.erp.service.helper.UserHelper;
import de.minerel.erp.service.model.jpa.user.EPrivilege;

import lombok.NonNull;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.www.BasicAuthenticationEntryPoint;

@Configuration
public class SyncHttpBasicConfigurationAdapter
{

  @Order(100)
  @Bean(name = "syncSecurityFilterChain")
  public SecurityFilterChain syncSecurityFilterChain(@NonNull final HttpSecurity http) throws Exception
  {
    // The securityMatcher limits this chain to sync paths; other requests fall through to later
    // chains.
    return http
      .securityMatcher("/api/v1/erp-sync/**")
      .authorizeHttpRequests(
        registry -> registry
          .requestMatchers("/api/v1/erp-sync/**")
          .hasAuthority(UserHelper.grantedAuthorityName(EPrivilege.UNRESTRICTED)))
      .httpBasic(basic -> basic.authenticationEntryPoint(this.authenticationEntryPoint()))
      .cors(cors -> cors.disable())
      .csrf(csrf -> csrf.disable())
      .build();
  }

  @Bean(name = "syncAuthenticationEntryPoint")
  public AuthenticationEntryPoint authenticationEntryPoint()
  {
    // The realm must be set before Spring initialises the bean, because the entry point checks
    // that it is not empty.
    final BasicAuthenticationEntryPoint entryPoint = new BasicAuthenticationEntryPoint();
    entryPoint.setRealmName("sync realm");
    return entryPoint;
  }
}
