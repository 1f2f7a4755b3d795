/*
 * Lists sync log entries read-only under /api/v1/erp/synclog, in pages. It can list every entry or
 * only those for one reference type and id taken from the path. Both handlers pass their
 * parameters unchanged to two overloads of SyncLogRoute.list, which builds the returned page.
 */
package de.minerel.erp.service.resource;

import de.minerel.erp.common.response.synclog.SyncLogPageCommon;
import de.minerel.erp.service.service.route.SyncLogRoute;

import io.swagger.v3.oas.annotations.Operation;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Resource to list the Sync Log entries
 */
@RestController
@RequestMapping( "/api/v1/erp/synclog" )
@SuppressWarnings( "UnstableApiUsage" )
public class SyncLogResource
{

    private static final Logger log = LogManager.getLogger( SyncLogResource.class );

    /**
     * A final route reference, set by the constructor and used by both listings.
     */
    private final SyncLogRoute route;


    /**
     * page defaults to 0 and size to 100. Both go unchanged to the two-argument list overload.
     */
    @Operation( summary = "Sync Log List / most recent first" )
    @GetMapping( value = "/" )
    public SyncLogPageCommon list(
            @RequestParam( value = "page", defaultValue = "0" ) final int page,
            @RequestParam( value = "size", defaultValue = "100" ) final int size )
    {

        return this.route.list( page, size );
    }


    /**
     * The reference type and id from the path filter the listing.
     */
    @Operation( summary = "Sync Log By ReferenceType nad ReferenceId / most recent first" )
    @GetMapping( value = "/{reference_type}/{reference_id}/" )
    public SyncLogPageCommon listByTypeAndId(
            @RequestParam( value = "page", defaultValue = "0" ) final int page,
            @RequestParam( value = "size", defaultValue = "100" ) final int size,
            @PathVariable( name = "reference_type" ) final String referenceType,
            @PathVariable( name = "reference_id" ) final Long referenceId )
    {
        // The reference type and id go to the four-argument overload along with the paging values.
        // A reference_id that does not convert to a Long is rejected by Spring before this method
        // runs.
        return this.route.list( page, size, referenceType, referenceId );
    }


    /**
     * Spring injects the route through this constructor.
     */
    public SyncLogResource( final SyncLogRoute route )
    {
        this.route = route;
    }
}
