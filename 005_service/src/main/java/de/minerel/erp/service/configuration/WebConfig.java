/*
 * Turns on Spring MVC for the resource and filter packages, skipping Configuration classes in the
 * scan so they are not registered twice, and pulls in the Swagger and request logging settings. It
 * replaces the default message converters with just two.
 */
package de.minerel.erp.service.configuration;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
@EnableWebMvc
@ComponentScan(basePackages = {
  "de.minerel.erp.service.resource",
  "de.minerel.erp.service.filter"
                              }, excludeFilters = @ComponentScan.Filter(Configuration.class))
@Import({
  SwaggerConfig.class,
  RequestLoggingFilterConfig.class
        })
@RequiredArgsConstructor
public class WebConfig implements WebMvcConfigurer {

  private final ObjectMapper objectMapper;

  @Override
  public void configureMessageConverters(final List<HttpMessageConverter<?>> converters) {

    final MappingJackson2HttpMessageConverter mappingJackson2HttpMessageConverter = new MappingJackson2HttpMessageConverter();

    // Using the injected ObjectMapper gives HTTP bodies the same Jackson settings as the rest of
    // the application.
    mappingJackson2HttpMessageConverter.setObjectMapper(this.objectMapper);
    // The byte array converter comes first, so byte[] bodies are sent as raw bytes instead of
    // being written by Jackson as a base64 string.
    converters.add(new ByteArrayHttpMessageConverter());
    converters.add(mappingJackson2HttpMessageConverter);
  }
}
