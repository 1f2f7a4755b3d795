/*
 * Provides two ZoneId beans for time conversion: a source zone fixed to UTC and a destination zone
 * read from the api.zone.id property.
 */
package de.minerel.erp.service.configuration;

import com.google.common.annotations.VisibleForTesting;

import java.time.ZoneId;
import java.time.ZoneOffset;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ZoneIdConfig
{
    /**
     * Time zone used by the API, defaults to UTC
     **/
    @Value( "${api.zone.id:UTC}" )
    @VisibleForTesting
    String apiZoneId;

    @Bean( value = "sourceZoneId" )
    public ZoneId sourceZoneId() {
        return ZoneOffset.UTC;
    }

    @Bean( value = "destinationZoneId" )
    public ZoneId destinationZoneId() {
        // An id that ZoneId.of cannot parse throws DateTimeException, so bean creation fails.
        return ZoneId.of( apiZoneId );
    }
}
