/*
 * Sets up the main stateless security chain for the v1 and v2 ERP APIs, plus the shared
 * authentication pieces: a DAO provider, the authentication manager, a relaxed firewall, Swagger
 * paths that skip security, and the password encoder. A request first passes the JWT filter, which
 * is placed before the username and password filter, and is then checked against the authorization
 * rules. Its order of 200 lets the sync chain take its own paths first.
 */
package de.minerel.erp.service.configuration;

import com.google.common.collect.ImmutableMap;

import de.minerel.erp.service.filter.JwtTokenFilter;
import de.minerel.erp.service.service.security.JwtTokenProvider;

import jakarta.servlet.DispatcherType;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.config.annotation.authentication.configuration.AuthenticationConfiguration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityCustomizer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.DelegatingPasswordEncoder;
import org.springframework.security.crypto.password.MessageDigestPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.firewall.HttpFirewall;
import org.springframework.security.web.firewall.StrictHttpFirewall;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.OrRequestMatcher;

@Configuration
@EnableWebSecurity
@RequiredArgsConstructor
public class WebSecurityAdapter
{

  private final JwtTokenProvider jwtTokenProvider;

  /**
   * The provider loads users through the UserDetailsService and checks their passwords with the
   * delegating encoder defined below.
   */
  @Bean
  public AuthenticationProvider authenticationProvider(final UserDetailsService userDetailsService,
                                                       final PasswordEncoder   passwordEncoder)
  {

    final DaoAuthenticationProvider authProvider = new DaoAuthenticationProvider();
    authProvider.setUserDetailsService(userDetailsService);
    authProvider.setPasswordEncoder(passwordEncoder);
    return authProvider;
  }

  /**
   * Exposes the manager that Spring builds from the registered providers, so other beans can
   * inject it.
   */
  @Bean
  public AuthenticationManager customAuthenticationManager(final AuthenticationConfiguration config) throws Exception
  {

    return config.getAuthenticationManager();
  }

  @Order(200)
  @Bean
  public SecurityFilterChain securityFilterChain(final HttpSecurity http) throws Exception
  {

    // No HTTP session is created, so every request must carry its own credentials.
    http.csrf(csrf -> csrf.disable());
    http.sessionManagement(session -> session.sessionCreationPolicy(SessionCreationPolicy.STATELESS));

    http.authorizeHttpRequests(
      registry -> registry
        // the error page of a refused request (401 of the JWT filter or a Basic chain) keeps its status
        .dispatcherTypeMatchers(DispatcherType.ERROR).permitAll()
        .requestMatchers("/monitoring/health/").permitAll()
        .requestMatchers("/api/v1/erp/errors/**").permitAll()
        .requestMatchers("/api/v1/erp/auth/_signin/").permitAll()
        .requestMatchers("/api/v1/erp/auth/ms/").permitAll()
        .requestMatchers("/api/v1/erp/auth/_refresh/").permitAll()
        .requestMatchers("/api/v1/erp/messages/**").permitAll()
        .requestMatchers("/api/v1/erp-ws/**").permitAll()
        .requestMatchers("/api/v1/erp/**").authenticated()
        .requestMatchers("/api/v2/erp/**").authenticated());

    // The filter's matcher also covers the permitted paths under /api/v1/erp, such as signin and
    // refresh.
    http.addFilterBefore(
      JwtTokenFilter.of(new OrRequestMatcher(
        new AntPathRequestMatcher("/api/v1/erp/**"),
        new AntPathRequestMatcher("/api/v2/erp/**")), this.jwtTokenProvider),
      UsernamePasswordAuthenticationFilter.class);

    return http.build();
  }

  // permits URL-encoded slashes, percents and periods in request paths
  @Bean
  public HttpFirewall allowUrlEncodedPercentHttpFirewall()
  {

    // Only these three encoded characters are relaxed; every other StrictHttpFirewall check keeps
    // its default.
    final StrictHttpFirewall firewall = new StrictHttpFirewall();
    firewall.setAllowUrlEncodedSlash(true);
    firewall.setAllowUrlEncodedPercent(true);
    firewall.setAllowUrlEncodedPeriod(true);
    return firewall;
  }

  @Bean
  public WebSecurityCustomizer webSecurityCustomizer()
  {

    // Ignored paths get an empty security filter chain, so no authentication or authorization runs
    // on them at all.
    return (web) -> web.ignoring()
                       .requestMatchers("/v3/api-docs/**")
                       .requestMatchers("/swagger-resources/**")
                       .requestMatchers("/swagger-ui/**")
                       .requestMatchers("/swagger-ui.html")
                       .requestMatchers("/configuration/**")
                       .requestMatchers("/webjars/**")
                       .requestMatchers("/public");

  }

  @Bean
  public PasswordEncoder passwordEncoder()
  {

    // Stored hashes carry their encoder id as a prefix, so a hash starting with {sha256} is
    // checked with SHA-256 and one starting with {bcrypt_12} is checked with bcrypt at cost 12.
    final MessageDigestPasswordEncoder                   messageDigestPasswordEncoder = new MessageDigestPasswordEncoder(
    "SHA-256");
    final Map<String, PasswordEncoder>                   encoders                     = ImmutableMap.of(
    "bcrypt_12",
    new BCryptPasswordEncoder(12),
    "sha256",
    messageDigestPasswordEncoder);
    // New passwords are always encoded with bcrypt_12, and upgradeEncoding reports true for sha256
    // hashes so callers can re-encode them.
    return new DelegatingPasswordEncoder("bcrypt_12", encoders);
  }

}
