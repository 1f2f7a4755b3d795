/*
 * Offers the sync endpoints under /api/v1/erp-sync. These are two ping handlers, user paging and
 * lookup, a PSS release order lookup, release order create, update and lookup, measurement delete
 * and lookup, and a measurement state change. The controller holds four route references set by
 * the constructor. Each handler except the pings makes exactly one route call and returns its
 * result. Most records are addressed by a string reference id written into the path as refId=….
 * Only the state change uses a numeric measurement id. Release order bodies are checked with
 * @Valid, so a constraint violation ends the request before the route is called.
 */
package de.minerel.erp.service.resource;

import de.minerel.erp.common.request.releaseorder.ReleaseOrderSyncRequest;
import de.minerel.erp.common.response.measurement.MeasurementCommon;
import de.minerel.erp.common.response.measurement.ReleaseOrderCommonV1;
import de.minerel.erp.common.response.pss.PssReleaseOrderCommon;
import de.minerel.erp.common.response.user.UserCommon;
import de.minerel.erp.common.response.user.UserPageCommon;
import de.minerel.erp.service.service.route.MeasurementRoute;
import de.minerel.erp.service.service.route.PssRoute;
import de.minerel.erp.service.service.route.ReleaseOrderRoute;
import de.minerel.erp.service.service.route.UserRoute;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Sync Resource for the QfmErpService
 * <p>
 * Offers the Operations to sync Users, Release Orders and Measurements between this Service and the ELAN System.
 */

@Tag( description = "Sync Resource", name = "SyncResource" )
@OpenAPIDefinition(
        tags = @Tag( name = "SyncResource", description = "All Operations around Syncing Data between this Service and ELAN. This Endpoint is protected with a special Mechanism to prevent standard Authentication to force Sync Updates" )
)
@ApiResponses({
                      // These responses only document status codes in the OpenAPI description.
                      @ApiResponse( responseCode = "200", description = "Successfully retrieved Entity / List", content = @Content( mediaType = "application/json" ) ),
                      @ApiResponse( responseCode = "401", description = "You are not authorized to view the resource", content = @Content( mediaType = "application/json" ) ),
                      @ApiResponse( responseCode = "403", description = "Accessing the resource you were trying to reach is forbidden", content = @Content( mediaType = "application/json" ) ),
                      @ApiResponse( responseCode = "404", description = "The resource you were trying to reach is not found", content = @Content( mediaType = "application/json" ) )
              })
@RestController
@RequestMapping( "/api/v1/erp-sync" )
@SuppressWarnings( "UnstableApiUsage" )
public class SyncResource
{

    private static final Logger log = LogManager.getLogger( SyncResource.class );

    // Serves measurement deletion, lookup by reference id, and the state change by numeric id.
    private final MeasurementRoute measurementRoute;

    // Used only for looking up PSS release orders by reference id.
    private final PssRoute pssRoute;

    // Handles release order creation, update and lookup by reference id.
    private final ReleaseOrderRoute releaseOrderRoute;

    // Handles user paging and lookup by reference id.
    private final UserRoute userRoute;


    // Returns a fixed string without touching any route, so a caller can check that GET requests
    // reach this controller.
    @GetMapping( "/" )
    public String pingGet()
    {
        return "Sync Resource (GET Ping)";
    }


    // The POST counterpart of the ping. It returns a fixed string and calls no route.
    @PostMapping( "/" )
    public String pingPost()
    {
        return "Sync Resource (POST Ping)";
    }


    // filter_text is passed without trimming and may be "". The route takes it before page and
    // size, which default to 0 and 100.
    @Operation( summary = "Paged Users Listing" )
    @GetMapping( value = "/users/", produces = MediaType.APPLICATION_JSON_VALUE )
    public UserPageCommon listUsers(
            @Parameter( description = "Filter by 'any' Text" ) @RequestParam( value = "filter_text", defaultValue = "" ) final String filterText,
            @Parameter( description = "The Page index starting at 0", example = "0" ) @RequestParam( value = "page", defaultValue = "0" ) final int page,
            @Parameter( description = "The Page Size", example = "100" ) @RequestParam( value = "size", defaultValue = "100" ) final int size )
    {

        return this.userRoute.page( filterText, page, size );
    }


    // The literal refId= is part of the path pattern, so a request to /users/refId=abc/ passes
    // "abc" to the route.
    @Operation( summary = "Get User via Reference Id" )
    @GetMapping( value = "/users/refId={refId}/", produces = MediaType.APPLICATION_JSON_VALUE )
    public UserCommon userByReferenceId( @PathVariable( "refId" ) final String refId )
    {

        return this.userRoute.byReferenceId( refId );
    }


    // Passes the string reference id unchanged to the PSS route.
    @Operation( summary = "Get PSS Release Order for Reference Id" )
    @GetMapping( value = "/pss/releaseorders/refId={refId}/", produces = MediaType.APPLICATION_JSON_VALUE )
    public PssReleaseOrderCommon pssReleaseOrderByReferenceId( @PathVariable( "refId" ) final String refId )
    {

        return this.pssRoute.byReferenceId( refId );
    }


    // @Valid applies the request's bean-validation constraints. If one fails, Spring rejects the
    // call and releaseOrderRoute.create is never reached.
    @Operation( summary = "Create Release Order from ReleaseOrderSyncRequest" )
    @PostMapping( value = "/releaseorders/", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE )
    public ReleaseOrderCommonV1 createReleaseOrder(
            @Parameter( description = "Release Order Sync Request", required = true ) @RequestBody @Valid final ReleaseOrderSyncRequest releaseOrderSyncRequest )
    {

        return this.releaseOrderRoute.create( releaseOrderSyncRequest );
    }


    // The path refId picks the existing release order and the validated body carries its new data.
    // Both go to route.update.
    @Operation( summary = "Update Release Order via PssReleaseOrderSyncRequest" )
    @PostMapping( value = "/releaseorders/refId={refId}/", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE )
    public ReleaseOrderCommonV1 updateReleaseOrder(
            @PathVariable( "refId" ) final String refId,
            @Parameter( description = "Release Order Sync Request", required = true ) @RequestBody @Valid final ReleaseOrderSyncRequest releaseOrderSyncRequest )
    {

        return this.releaseOrderRoute.update( refId, releaseOrderSyncRequest );
    }


    // This shares its path with the update above. The HTTP method alone decides between lookup
    // (GET) and update (POST).
    @Operation( summary = "Get Release Order for Reference Id" )
    @GetMapping( value = "/releaseorders/refId={refId}/", produces = MediaType.APPLICATION_JSON_VALUE )
    public ReleaseOrderCommonV1 releaseOrderByReferenceId( @PathVariable( "refId" ) final String refId )
    {

        return this.releaseOrderRoute.byReferenceId( refId );
    }


    // A DELETE on the measurement path passes refId to measurementRoute.delete and returns the
    // MeasurementCommon that call yields.
    @Operation( summary = "Update Measurement via MeasurementSyncRequest" )
    @DeleteMapping( value = "/measurements/refId={refId}/", produces = MediaType.APPLICATION_JSON_VALUE )
    public MeasurementCommon updateMeasurement( @PathVariable( "refId" ) final String refId )
    {

        return this.measurementRoute.delete( refId );
    }


    // This shares its path with the DELETE above. A GET here only reads the measurement with that
    // reference id.
    @Operation( summary = "Get Release Order for Reference Id" )
    @GetMapping( value = "/measurements/refId={refId}/", produces = MediaType.APPLICATION_JSON_VALUE )
    public MeasurementCommon measurementByReferenceId( @PathVariable( "refId" ) final String refId )
    {

        return this.measurementRoute.byReferenceId( refId );
    }


    // The path sits directly under /api/v1/erp-sync, not under /measurements. new_state arrives as
    // a raw string such as "APPROVED", and the route decides how it is interpreted. The request
    // needs a JSON content type even though no body is bound.
    @Operation( summary = "Set new State for Measurement with Id" )
    @PostMapping( value = "/{id}/_state/{new_state}/", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE )
    public MeasurementCommon updateStateForId(
            @Parameter( description = "Measurement Id of the Measurement to Update", required = true ) @PathVariable( "id" ) final long id,
            @Parameter( description = "new State for Measurement", example = "TEMPORARY, APPROVED", required = true ) @PathVariable( "new_state" ) final String newStateCandidate )
    {

        return this.measurementRoute.updateStateForId( id, newStateCandidate );
    }


    // Spring injects all four routes through this constructor. Each route is stored in its final
    // field.
    public SyncResource(
            final MeasurementRoute measurementRoute,
            final PssRoute pssRoute,
            final ReleaseOrderRoute releaseOrderRoute,
            final UserRoute userRoute
    )
    {

        this.measurementRoute = measurementRoute;

        this.pssRoute = pssRoute;

        this.releaseOrderRoute = releaseOrderRoute;

        this.userRoute = userRoute;
    }
}
