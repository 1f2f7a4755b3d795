/*
 * Manages tax keys under /api/v1/erp/taxkeys: filtered paging, lookup, deletion, creation and
 * update by id. Every handler passes its arguments to the injected TaxKeyRoute and returns that
 * route's response. The method and path select the operation. GET and DELETE on /{id}/ read or
 * remove a key. A POST to the collection root calls the one-argument route.update, while a POST to
 * /{id}/ calls the overload that also takes the id.
 */
package de.minerel.erp.service.resource;

import de.minerel.erp.common.request.taxkey.TaxKeyUpdateRequest;
import de.minerel.erp.common.response.taxkey.TaxKeyCommon;
import de.minerel.erp.common.response.taxkey.TaxKeyPageCommon;
import de.minerel.erp.service.service.route.TaxKeyRoute;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.apache.commons.lang3.StringUtils;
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
 * Resource for Tax Keys
 */
@Tag( description = "Tax Key Management Resource", name = "TaxKeyResource" )
@OpenAPIDefinition( tags = @Tag( name = "TaxKeyResource", description = "All Operations around TaxKeys" ) )
@ApiResponses({
                      // This list documents error codes for the OpenAPI description only.
                      @ApiResponse( responseCode = "400", description = "Something went wrong" ),
                      @ApiResponse( responseCode = "403", description = "Access denied" ),
                      @ApiResponse( responseCode = "401", description = "Expired or invalid JWT token" )
              })
@RestController
@RequestMapping( "/api/v1/erp/taxkeys" )
@SuppressWarnings( "UnstableApiUsage" )
public class TaxKeyResource
{

    private static final Logger log = LogManager.getLogger( TaxKeyResource.class );

    // A final route reference, set by the constructor and shared by all handlers.
    private final TaxKeyRoute route;


    // Both boolean flags default to false and are always passed to the route. Whether false
    // narrows the page or leaves it unfiltered is decided by the route.
    @Operation( summary = "Tax Key List / Paging" )
    @GetMapping( value = "/" )
    public TaxKeyPageCommon list(
            @RequestParam( value = "page", defaultValue = "0" ) final int page,
            @RequestParam( value = "size", defaultValue = "100" ) final int size,
            @RequestParam( value = "filter_invoice_type", defaultValue = "" ) final String filterInvoiceType,
            @RequestParam( value = "filter_flag_subcontractor_as_external_service_accounting", defaultValue = "false" ) final boolean flagSubContractorAsExternalServiceAccounting,
            @RequestParam( value = "filter_flag_company_group", defaultValue = "false" ) final boolean flagCompanyGroup
    )
    {

        // trimToEmpty makes a missing or blank invoice type "" and strips padding, so " AR "
        // reaches the route as "AR".
        return this.route.page( page, size, StringUtils.trimToEmpty( filterInvoiceType ), flagSubContractorAsExternalServiceAccounting, flagCompanyGroup );
    }


    // Looks up one tax key by its numeric path id.
    @Operation( summary = "Tax Key for Id" )
    @GetMapping( value = "/{id}/", produces = MediaType.APPLICATION_JSON_VALUE )
    public TaxKeyCommon getById( @PathVariable( "id" ) final long id )
    {

        return this.route.byId( id );
    }


    // A DELETE on the same path as the lookup. It returns whatever TaxKeyCommon route.deleteById
    // yields.
    @Operation( summary = "Tax Key for Id" )
    @DeleteMapping( value = "/{id}/", produces = MediaType.APPLICATION_JSON_VALUE )
    public TaxKeyCommon deleteById( @PathVariable( "id" ) final long id )
    {

        return this.route.deleteById( id );
    }


    // A POST to the collection root passes only the body to the one-argument update overload. No
    // id is involved.
    @Operation( summary = "Create a Customer" )
    @PostMapping( value = "/", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE )
    public TaxKeyCommon update( @RequestBody final TaxKeyUpdateRequest updateRequest )
    {

        return this.route.update( updateRequest );
    }


    // The path id and the body go together to the two-argument update overload.
    @Operation( summary = "Update Customer by Id" )
    @PostMapping( value = "/{id}/", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE )
    public TaxKeyCommon updateForId(
            @PathVariable( "id" ) final long id,
            @RequestBody final TaxKeyUpdateRequest updateRequest
    )
    {

        return this.route.update( id, updateRequest );
    }


    // Spring injects the route through this constructor.
    public TaxKeyResource( final TaxKeyRoute route )
    {

        this.route = route;
    }
}
