/*
 * Binds company-specific settings (name, SBS file, currency and mandant values, Diamant mandant,
 * contract-number prefix) from up to three optional property files. Each value has a fallback
 * default. The resolved settings are logged once properties are set.
 */
package de.minerel.erp.service.configuration;

import jakarta.annotation.PostConstruct;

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
    // Missing files are skipped because ignoreResourceNotFound is true. When a key appears in more
    // than one file, the source declared last wins.
    @PropertySource(
        value = "file:./config/company-config.properties",
        ignoreResourceNotFound = true,
        factory = PropertySourceFactory.class
    ),
    @PropertySource(
        value = "${PROPERTIES_PATH}/company-config.properties",
        ignoreResourceNotFound = true,
        factory = PropertySourceFactory.class
    ),
    @PropertySource(
        value = "file:/var/www/html/qfm-web-api/company-config.properties",
        ignoreResourceNotFound = true,
        factory = PropertySourceFactory.class
    )
})

@ToString
@Getter
@Setter
public class CompanyConfig implements InitializingBean {

    private static final Logger log = LogManager.getLogger(CompanyConfig.class);

    // Each default after the colon applies only when no property source defines the key.
    @Value("${company.name:XXX}")
    private String companyName;

    @Value("${sbs.file.name:BEWA-XXX.DAT}")
    private String sbsFileName;

    @Value("${sbs.bv.currency:E}")
    private String sbsCurrency;

    @Value("${sbs.mandant:XXX}")
    private String sbsMandant;

    @Value("${diamant.mandant:XXX}")
    private String diamantMandant;

    @Value("${contract_number.prefix.default:Q}")
    private String contractNumberPrefixDefault;

    // Left empty; @PostConstruct runs before afterPropertiesSet, which does the logging.
    @PostConstruct
    public void postConstruct() {
    }

    @Override
    public void afterPropertiesSet() {
        // Runs after injection, so the logged toString shows the resolved values.
        log.info("Loaded CompanyConfig: {}", this);
    }
}
