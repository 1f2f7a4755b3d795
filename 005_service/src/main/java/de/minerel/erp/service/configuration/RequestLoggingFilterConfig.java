/*
 * Registers the application's request logging filter as a bean so that Spring can place it in the
 * request pipeline.
 */
package de.minerel.erp.service.configuration;

import de.minerel.erp.service.filter.AppQRequestLoggingFilter;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class RequestLoggingFilterConfig {

   @Bean
   public AppQRequestLoggingFilter logFilter() {

      final AppQRequestLoggingFilter filter = new AppQRequestLoggingFilter();
      return filter;

   }
}
