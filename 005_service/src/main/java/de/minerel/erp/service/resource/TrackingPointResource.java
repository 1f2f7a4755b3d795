/*
 * Creates or updates a tracking point through a single POST endpoint under
 * /api/v1/erp/trackingpoints. The category comes from the path and the body is validated. Both are
 * handed to TrackingPointRoute.createOrUpdate, whose result is returned. Whether a new point is
 * created or an existing one changed is decided inside the route.
 */
package de.minerel.erp.service.resource;

import de.minerel.erp.common.request.tracking.TrackingPointUpdateRequest;
import de.minerel.erp.common.response.tracking.TrackingPointCommon;
import de.minerel.erp.service.service.route.TrackingPointRoute;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.validation.Valid;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Tracking Point Resource, managing all REST-facilities
 */
@RestController
@RequestMapping( "/api/v1/erp/trackingpoints" )
@SuppressWarnings( "UnstableApiUsage" )
@ApiResponses({
                      // This list documents error codes for the OpenAPI description only.
                      @ApiResponse( responseCode = "400", description = "Something went wrong" ),
                      @ApiResponse( responseCode = "403", description = "Access denied" ),
                      @ApiResponse( responseCode = "401", description = "Expired or invalid JWT token" )
              })
public class TrackingPointResource
{

    private static final Logger log = LogManager.getLogger( TrackingPointResource.class );

    // A final route reference, set only by the constructor.
    private final TrackingPointRoute route;


    // The category is taken from the path as a raw string and passed unchanged; the route
    // interprets it. @Valid checks the body first, so a constraint violation stops the request
    // before the route runs.
    @Operation( summary = "Create a Tracking Point under given Category" )
    @PostMapping( value = "/{category}/", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE )
    public TrackingPointCommon createOrUpdate(
            @PathVariable( "category" ) final String categoryCandidate,
            @Valid @RequestBody final TrackingPointUpdateRequest request )
    {
        return this.route.createOrUpdate( categoryCandidate, request );
    }


    // Spring injects the route through this constructor.
    public TrackingPointResource( final TrackingPointRoute route )
    {
        this.route = route;
    }
}
