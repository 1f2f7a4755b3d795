/*
 * Reads whether invoice files are stored and where, from up to three optional properties files. It
 * turns the location into a Path and logs the loaded values. Lombok generates the getters, setters
 * and the toString printed in that log.
 */
package de.minerel.erp.service.configuration;

import jakarta.annotation.PostConstruct;

import java.nio.file.Path;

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

/**
 * <h1>FileStoreConfig</h1>
 *
 */
@Configuration
@PropertySources({
        // Missing files are skipped; a key set in several files takes its value from the last
        // source loaded.
        @PropertySource(value = "file:./file-store-config.properties", ignoreResourceNotFound = true, factory = PropertySourceFactory.class),
        @PropertySource(value = "${PROPERTIES_PATH}/file-store-config.properties", ignoreResourceNotFound = true, factory = PropertySourceFactory.class),
        @PropertySource(value = "file:/var/www/html/qfm-web-api/file-store-config.properties", ignoreResourceNotFound = true, factory = PropertySourceFactory.class)
})
@SuppressWarnings({"FieldCanBeLocal", "unused"})
@Getter
@Setter
@ToString
public class FileStoreConfig implements InitializingBean
{

    private static final Logger log = LogManager.getLogger( FileStoreConfig.class );

    @Value("${invoice.file_store.enabled:true}")
    private boolean invoiceFileStoreEnabled;

    // Falls back to an empty string when no file sets the location.
    @Value("${invoice.file_store.location:}")
    private String invoiceFileStoreLocation;


    private Path fileStoreInvoicePath;


    // Spring calls this before afterPropertiesSet, so the Path is already assigned when the log
    // line prints it. Path.of throws InvalidPathException for a location it cannot parse, which
    // fails bean creation.
    @PostConstruct
    public void postConstruct()
    {
        fileStoreInvoicePath = Path.of( invoiceFileStoreLocation );
    }

    @Override
    public void afterPropertiesSet()
    {
        log.info( "Loaded CompanyConfig: {}", this );
    }

}
