package de.minerel.erp.service.configuration;

import jakarta.annotation.PostConstruct;

import java.util.List;

import lombok.Getter;
import lombok.ToString;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

/**
 * Where and as whom the PSX API is called, and which PSX states a measurement may pick from.
 * Lists are comma separated; an empty list sends no state filter.
 */
@Configuration
@Getter
@ToString(exclude = "password")
public class PsxConfig {

    private static final Logger log = LogManager.getLogger(PsxConfig.class);

    @Value("${psx.base-url}")
    private String baseUrl;

    @Value("${psx.username}")
    private String username;

    @Value("${psx.password}")
    private String password;

    /**
     * The empty default makes the property optional; Spring splits the comma-separated value into
     * the list, and an absent or empty value gives an empty list.
     */
    @Value("${psx.measurement.construction-site-states:}")
    private List<String> measurementConstructionSiteStates;

    @Value("${psx.measurement.release-order-states:}")
    private List<String> measurementReleaseOrderStates;

    @PostConstruct
    public void postConstruct() {
        // The password is excluded from toString, so it does not appear in this log line.
        log.info("Loaded PsxConfig: {}", this);
    }
}
