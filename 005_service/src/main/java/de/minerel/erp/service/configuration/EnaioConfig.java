/*
 * Reads the enaio settings from up to three optional properties files: an on/off flag, three
 * folder names and a company group copy flag. After injection it turns each folder name into a
 * Path. A folder that does not exist on disk is logged as an error, but its Path is still stored,
 * so startup continues. Lombok's @Data supplies the accessors and the toString used by the startup
 * log.
 */
package de.minerel.erp.service.configuration;

import jakarta.annotation.PostConstruct;

import java.nio.file.Path;

import lombok.Data;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;
import org.springframework.core.io.support.PropertySourceFactory;

/**
 * <h1>ENAIOConfig</h1>
 *
 */
@Configuration
@PropertySources({
        // Missing files are skipped because of ignoreResourceNotFound; when a key appears in
        // several files, the last listed source that loads wins. Naming the PropertySourceFactory
        // interface itself selects Spring's default factory.
        @PropertySource(value = "file:./enaio-config.properties", ignoreResourceNotFound = true, factory = PropertySourceFactory.class),
        @PropertySource(value = "${PROPERTIES_PATH}/enaio-config.properties", ignoreResourceNotFound = true, factory = PropertySourceFactory.class),
        @PropertySource(value = "file:/var/www/html/qfm-web-api/enaio-config.properties", ignoreResourceNotFound = true, factory = PropertySourceFactory.class)
})
@SuppressWarnings({"FieldCanBeLocal", "unused"})
@Data
public class EnaioConfig implements InitializingBean
{

    private static final Logger log = LogManager.getLogger( EnaioConfig.class );

    // Each property falls back to the value after the colon, so both flags default to true and
    // every folder name to an empty string when no file sets it.
    @Value("${enaio.enabled:true}")
    private boolean enabled;

    @Value("${enaio.standard.folder:}")
    private String folderStandard;

    @Value("${enaio.credit_voucher.folder:}")
    private String folderCreditVoucher;

    @Value("${enaio.company_group.copy.enabled:true}")
    private boolean companyGroupCopyEnabled;

    @Value("${enaio.company_group.copy.folder:}")
    private String folderCompanyGroupCopy;

    private Path folderPathStandard;

    private Path folderPathCreditVoucher;

    private Path folderPathCompanyGroupCopy;

    // Runs once all @Value fields are injected. Path.of throws InvalidPathException for a string
    // the file system cannot parse, which fails creation of this bean. The existence checks run
    // regardless of the enabled flags.
    @Override
    public void afterPropertiesSet()
    {
        final var pathStandard = Path.of( folderStandard );
        if ( !pathStandard.toFile().exists() )
        {
            log.error( "ERROR: Path: {} for ENAIO is not accessible", folderStandard );
        }
        this.folderPathStandard = pathStandard;

        final var pathCreditVoucher = Path.of( folderCreditVoucher );
        if ( !pathCreditVoucher.toFile().exists() )
        {
            log.error( "ERROR: Path: {} for ENAIO is not accessible", folderCreditVoucher );
        }
        this.folderPathCreditVoucher = pathCreditVoucher;

        final var pathCompanyGroup = Path.of( folderCompanyGroupCopy );
        if ( !pathCompanyGroup.toFile().exists() )
        {
            log.error( "ERROR: Path: {} for ENAIO is not accessible", folderCompanyGroupCopy );
        }
        this.folderPathCompanyGroupCopy = pathCompanyGroup;
    }

    // Spring calls this @PostConstruct method before afterPropertiesSet.
    @PostConstruct
    public void postConstruct()
    {
        log.info( "Loaded EnaioConfig: {}", this );
    }

}
