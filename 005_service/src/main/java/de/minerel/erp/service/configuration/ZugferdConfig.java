/*
 * Loads the unit mapping once after construction, from a UTF-8 properties file on the classpath
 * into an immutable map, which Lombok's getter exposes.
 */
package de.minerel.erp.service.configuration;

import com.google.common.collect.ImmutableMap;

import jakarta.annotation.PostConstruct;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import lombok.Data;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;

@Configuration
@Data
public class ZugferdConfig
{
    private static final Logger log = LogManager.getLogger( ZugferdConfig.class );
    public static final String  ZUGFERD_UNIT_MAPPING_PROPERTIES = "zugferd-unit-mapping.properties";

    private Map<String, String> unitMapping;

    @PostConstruct
    public void init()
        throws IOException {
        ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        String line;

        try ( final BufferedReader reader = new BufferedReader(
            new InputStreamReader( new ClassPathResource( ZUGFERD_UNIT_MAPPING_PROPERTIES ).getInputStream(), StandardCharsets.UTF_8 ) ) ) {
            while ( ( line = reader.readLine() ) != null ) {
                if ( line.isBlank() || line.trim().startsWith( "#" ) ) {
                    continue; // Skip empty lines and comments
                }
                // Only the first '=' splits a line, and neither side is trimmed: "a=b=c" gives key
                // "a" and value "b=c", while "PCE = C62" gives key "PCE " and value " C62".
                int separatorIndex = line.indexOf( '=' );
                if ( separatorIndex < 0 ) {
                    continue; // Skip lines without a key-value separator
                }
                String key = line.substring( 0, separatorIndex );
                String value = line.substring( separatorIndex + 1 );
                // A key that appears twice in the file makes build() throw
                // IllegalArgumentException, which fails initialization.
                builder.put( key, value );
            }
        } catch ( IOException e ) {
            // A read failure is only logged. Entries read before it stay in the builder, so the
            // map may end up partial or empty but is never null.
            log.error( "Error loading: {}", ZUGFERD_UNIT_MAPPING_PROPERTIES, e );
        }
        this.unitMapping = builder.build();
        log.info( "Loaded {}: {}", "ZugferdConfig", unitMapping );
    }
}
