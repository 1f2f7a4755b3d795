/*
 * Serves stage propagations over HTTP under /api/v1/erp/stagepropagations, with a filtered
 * listing, a lookup by id and a processing action. Each handler only shapes its request parameters
 * and then calls the injected StagePropagationRoute, returning that route's response object
 * unchanged. The only state held is that one route reference, which the constructor sets.
 */
package de.minerel.erp.service.resource;

import com.google.common.collect.ImmutableSet;

import de.minerel.erp.common.response.quotation.StagePropagationCommon;
import de.minerel.erp.common.response.quotation.StagePropagationListCommon;
import de.minerel.erp.service.service.route.StagePropagationRoute;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Resource for {@link de.minerel.erp.service.model.jpa.quotation.StagePropagation}
 */
@Tag( description = "Stage Propagation Management Resource", name = "StagePropagationResource" )
@OpenAPIDefinition(
        tags = @Tag( name = "StagePropagationResource", description = "All Operations around Stage Propagations" )
)
@ApiResponses({
                      // These class-level responses only document status codes in the generated
                      // OpenAPI description; they do not change what a handler returns.
                      @ApiResponse( responseCode = "200", description = "Successfully retrieved Entity / List", content = @Content( mediaType = "application/json" ) ),
                      @ApiResponse( responseCode = "401", description = "You are not authorized to view the resource", content = @Content( mediaType = "application/json" ) ),
                      @ApiResponse( responseCode = "403", description = "Accessing the resource you were trying to reach is forbidden", content = @Content( mediaType = "application/json" ) ),
                      @ApiResponse( responseCode = "404", description = "The resource you were trying to reach is not found", content = @Content( mediaType = "application/json" ) )
              })
@RestController
@RequestMapping( "/api/v1/erp/stagepropagations" )
@SuppressWarnings( "UnstableApiUsage" )
public class StagePropagationResource
{

    private static final Logger log = LogManager.getLogger( StagePropagationResource.class );

    // Set once by the constructor; every endpoint below delegates to this route.
    private StagePropagationRoute route;


    // The route always receives a non-null Iterable. filter_stage_id=7 becomes the set {7}, and an
    // absent filter becomes an empty set. show_processed is true when the parameter is absent.
    @Operation( summary = "Stage Propagation Listing" )
    @GetMapping( value = "/", produces = MediaType.APPLICATION_JSON_VALUE )
    public StagePropagationListCommon listing(
            @RequestParam( value = "filter_stage_id", required = false ) final Long filterStageId,
            @RequestParam( value = "show_processed", defaultValue = "true" ) final boolean showProcessed
    )
    {

        // prepare an empty filter if no stage id is given ...
        Iterable<Long> filterStageIds = null != filterStageId ? ImmutableSet.of( filterStageId ) : ImmutableSet.of();

        // do the listing as specified
        return this.route.list( filterStageIds, showProcessed );
    }


    // Resolves one propagation by the numeric path id through the route. How an unknown id is
    // answered is decided there, not here.
    @Operation( summary = "Stage Propagation by Id" )
    @GetMapping( value = "/{id}/", produces = MediaType.APPLICATION_JSON_VALUE )
    public StagePropagationCommon byId( @PathVariable( "id" ) final long id )
    {

        return this.route.byId( id );
    }


    // A POST with a JSON content type starts processing for the path id. No body parameter is
    // bound, so only the id reaches route.process, and its result is returned.
    @Operation( summary = "Stage Propagation by Id" )
    @PostMapping( value = "/{id}/_process/", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE )
    public StagePropagationCommon processById( @PathVariable( "id" ) final long id )
    {

        return this.route.process( id );
    }


    // Spring injects the route through this single constructor when it creates the controller.
    public StagePropagationResource( final StagePropagationRoute route )
    {

        this.route = route;
    }
}
