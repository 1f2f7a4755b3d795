/*
 * Starts the Spring Boot application from main and defines what the context contains. The
 * component scan covers only the service package and filters out configuration, controller and
 * REST controller classes. The listed configuration classes are registered through the import list
 * instead. The HTTP message converter and web MVC auto-configurations are switched off, and async
 * method execution is enabled. After injection, the scheduler flag is written to the log.
 */
package de.minerel.erp.service.configuration;

import jakarta.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.http.HttpMessageConvertersAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.WebMvcAutoConfiguration;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RestController;

/**
 * Application configuration.
 * EXCLUDES configurations and controllers from the component scan.
 */
@Configuration

@ComponentScan(
    basePackages = "de.minerel.erp.service.service",
    excludeFilters = {
        @ComponentScan.Filter(Configuration.class),
        @ComponentScan.Filter(Controller.class),
        @ComponentScan.Filter(RestController.class)
    }
)

@Import({
    // Each class listed here is registered as configuration directly, independent of the scan
    // filters above.
    ApplicationConfig.class,
    CacheConfig.class,
    DashboardConfig.class,
    EnableSchedulerConfig.class,
    EnabledSearchConfig.class,
    CompanyConfig.class,
    DiamantConfig.class,
    EnaioConfig.class,
    FileStoreConfig.class,
    StageConfig.class,
    PrintLayoutConfig.class,
    LocaleAndMessagingConfiguration.class,
    NodeConfig.class,
    PsxConfig.class,
    JpaConfig.class,
    Q1Config.class,
    SharepointConfiguration.class,
    SchedulingConfigurerConfiguration.class,
    ServerWebSocketConfig.class,
    XStreamConfig.class,
    ZoneIdConfig.class,
    SerializerConfig.class,
    StaticResourceConfig.class,
    ReadonlyHttpBasicConfigurationAdapter.class,
    SyncHttpBasicConfigurationAdapter.class,
    WebConfig.class,
    WebSecurityAdapter.class,
    ZugferdConfig.class
})

@SpringBootApplication(
    exclude = {
        HttpMessageConvertersAutoConfiguration.class,
        WebMvcAutoConfiguration.class
    }
)

@EnableAsync

public class AppConfig {

    private static final Logger log = LogManager.getLogger(AppConfig.class);

    // Uses AppConfig as the primary source, so its scan, imports and exclusions shape the whole
    // context.
    public static void main(final String[] args) {
        SpringApplication.run(AppConfig.class, args);
    }

    // Resolves to false when the property is absent.
    @Value("${scheduler.enabled:false}")
    private boolean schedulersEnabled;

    @PostConstruct
    public void init() {
        // Runs once after field injection, so the logged value is the resolved property, not the
        // field default.
        log.info("Scheduling is enabled: {}", this.schedulersEnabled);
    }
}
