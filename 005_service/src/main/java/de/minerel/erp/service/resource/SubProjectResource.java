/*
 * Serves sub-projects under /api/v1/erp/subprojects: a paged listing with optional filters, a
 * lookup by id, creation under a parent entity id, and an update by id. Handlers normalise query
 * parameters into non-null values and pass them to the injected SubProjectRoute, which does all
 * lookups and persistence and returns the response objects. Create and update are both POSTs
 * taking the same SubProjectUpdateRequest body. Only the path tells them apart: a segment written
 * as q_entity_id=… reaches create, because Spring ranks the longer pattern with literal text as
 * more specific. Any other single segment reaches update and must convert to a Long.
 */
package de.minerel.erp.service.resource;

import com.google.common.collect.ImmutableSet;

import de.minerel.erp.common.request.project.SubProjectUpdateRequest;
import de.minerel.erp.common.response.project.SubProjectCommon;
import de.minerel.erp.common.response.project.SubProjectPageCommon;
import de.minerel.erp.service.service.route.SubProjectRoute;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * <h1>SubProjectManagement Resources</h1>
 * There are several kinds of facilities hosted in this Resource for SubProjects:
 * <ul>
 *     <li>List SubProjects</li>
 *     <li>Get SubProjects by Id</li>
 *     <li>Create SubProjects</li>
 *     <li>Update SubProjects</li>
 * </ul>
 */

@Tag( description = "SubProject Management Resource", name = "SubProjectResource" )
@OpenAPIDefinition(
        tags = @Tag( name = "SubProjectResource", description = "All Operations around Projects" )
)
@ApiResponses({
                      // These entries only feed the OpenAPI description; they have no effect on
                      // request handling.
                      @ApiResponse( responseCode = "200", description = "Successfully retrieved Entity / List", content = @Content( mediaType = "application/json" ) ),
                      @ApiResponse( responseCode = "401", description = "You are not authorized to view the resource", content = @Content( mediaType = "application/json" ) ),
                      @ApiResponse( responseCode = "403", description = "Accessing the resource you were trying to reach is forbidden", content = @Content( mediaType = "application/json" ) ),
                      @ApiResponse( responseCode = "404", description = "The resource you were trying to reach is not found", content = @Content( mediaType = "application/json" ) )
              })
@RestController
@RequestMapping( "/api/v1/erp/subprojects" )
@SuppressWarnings( "UnstableApiUsage" )
public class SubProjectResource
{

    private static final Logger log = LogManager.getLogger( SubProjectResource.class );

    // A final reference, set only by the constructor and shared by every handler.
    private final SubProjectRoute route;


    // page and size default to 0 and 100 and are passed to the route without any checks here.
    @Operation( summary = "SubProjects List / Paging" )
    @GetMapping( value = "/", produces = MediaType.APPLICATION_JSON_VALUE )
    public SubProjectPageCommon list(
            @RequestParam( value = "page", defaultValue = "0" ) final int page,
            @RequestParam( value = "size", defaultValue = "100" ) final int size,
            @Parameter( description = "Filter by QEntityId", example = "" ) @RequestParam( value = "q_entity_id", defaultValue = "" ) final Long qEntityId,
            @Parameter( description = "Filter by 'any' Text", example = "" ) @RequestParam( value = "filter_text", defaultValue = "" ) final String filterText
    )
    {
        // A missing q_entity_id becomes an empty set rather than null, so the route always
        // receives a set. A value of 42 becomes {42}.
        ImmutableSet<Long> entityIdFilter = null != qEntityId ? ImmutableSet.of( qEntityId ) : ImmutableSet.of();
        // trimToEmpty turns null into "" and strips surrounding whitespace, so "  pump " is passed
        // on as "pump".
        return this.route.page( page, size, entityIdFilter, StringUtils.trimToEmpty( filterText ) );
    }


    // Looks up one sub-project by its numeric path id through the route.
    @Operation( summary = "SubProject by Id" )
    @GetMapping( value = "/{id}/", produces = MediaType.APPLICATION_JSON_VALUE )
    public SubProjectCommon getById( @Parameter( description = "Dictionary Item Id of the Entity to retrieve", required = true )
                                     @PathVariable( "id" ) final long id )
    {
        return this.route.byId( id );
    }


    // The parent entity id comes from the path segment q_entity_id=…, and the body supplies the
    // new sub-project's data. Both go to route.create.
    @Operation( summary = "Create a SubProject for QEntityId" )
    @PostMapping( value = "/q_entity_id={q_entity_id}/", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE )
    public SubProjectCommon create(
            @PathVariable( "q_entity_id" ) final Long qEntityId,
            @RequestBody final SubProjectUpdateRequest request
    )
    {

        return this.route.create( qEntityId, request );
    }


    // The path id picks the existing sub-project and the body carries the changes. Both go
    // unchanged to route.update.
    @Operation( summary = "Update a SubProject by ID" )
    @PostMapping( value = "/{id}/", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE )
    public SubProjectCommon update(
            @PathVariable( "id" ) final Long id,
            @RequestBody final SubProjectUpdateRequest request
    )
    {
        return this.route.update( id, request );
    }


    // Spring supplies the route through this constructor.
    public SubProjectResource( final SubProjectRoute route )
    {
        this.route = route;
    }
}
