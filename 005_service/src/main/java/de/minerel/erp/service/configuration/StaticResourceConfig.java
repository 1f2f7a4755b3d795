package de.minerel.erp.service.configuration;

import lombok.NonNull;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * With @EnableWebMvc Spring Boot serves no static resources itself; this serves the web jars (the
 * assets of the API documentation UI) and the files under classpath:/public/.
 */
@Configuration
public class StaticResourceConfig implements WebMvcConfigurer {

    @Override
    public void addResourceHandlers(@NonNull final ResourceHandlerRegistry registry) {
        // The part after the prefix maps onto the location: /webjars/x.js is served from
        // classpath:/META-INF/resources/webjars/x.js.
        registry.addResourceHandler("/webjars/**")
                .addResourceLocations("classpath:/META-INF/resources/webjars/");
        registry.addResourceHandler("/public/**")
                .addResourceLocations("classpath:/public/");
    }
}
