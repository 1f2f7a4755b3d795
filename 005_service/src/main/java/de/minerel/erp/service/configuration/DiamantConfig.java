/*
 * Reads Diamant settings (enabled flag, standard folder, cost-accounting switch) from optional
 * property files. It then turns the folder string into a Path. A folder that does not exist is
 * logged as an error but does not stop startup.
 */
package de.minerel.erp.service.configuration;

import jakarta.annotation.PostConstruct;

import java.nio.file.Path;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;
import org.springframework.core.io.support.PropertySourceFactory;

@Configuration

@PropertySources({
    @PropertySource(
        value = "file:./diamant-config.properties",
        ignoreResourceNotFound = true,
        factory = PropertySourceFactory.class
    ),
    @PropertySource(
        value = "${PROPERTIES_PATH}/diamant-config.properties",
        ignoreResourceNotFound = true,
        factory = PropertySourceFactory.class
    ),
    @PropertySource(
        value = "file:/var/www/html/qfm-web-api/diamant-config.properties",
        ignoreResourceNotFound = true,
        factory = PropertySourceFactory.class
    )
})
@ToString
@Getter
@Setter
@EqualsAndHashCode
public class DiamantConfig implements InitializingBean {

    private static final Logger log = LogManager.getLogger(DiamantConfig.class);

    @Value("${diamant.enabled:false}")
    private boolean enabled;

    // Defaults to an empty string when no source defines the key.
    @Value("${diamant.folder.standard:}")
    private String folderStandard;

    @Value("${diamant.invoice.cost_accounting.enabled:true}")
    private boolean invoiceCostAccountingEnabled;

    // Derived in afterPropertiesSet rather than injected, so it is null until that method runs.
    private Path folderPathStandard;

    @Override
    public void afterPropertiesSet() {

        // Path.of throws InvalidPathException for a string the file system rejects, which aborts
        // bean creation.
        Path pathStandard = Path.of(this.folderStandard);
        // Only existence is checked; the path is stored even when the check fails.
        if (!pathStandard.toFile()
                         .exists()) {
            log.error("ERROR: Path: {} for DIAMANT is not accessible", this.folderStandard);
        }

        this.folderPathStandard = pathStandard;
    }

    // @PostConstruct runs before afterPropertiesSet, so this log shows folderPathStandard as null.
    @PostConstruct
    public void postConstruct() {
        log.info("Loaded DiamantConfig: {}", this);
    }


}
