/*
 * Gives HTTP access to PSS release orders under /api/v1/erp/pss: a paged, text-filtered list
 * limited to one quotation, and a single order by id. Both handlers pass their bound values
 * straight to the injected PssRoute and return its result as JSON. No other state is kept.
 */
package de.minerel.erp.service.resource;

import de.minerel.erp.common.response.pss.PssReleaseOrderCommon;
import de.minerel.erp.common.response.pss.PssReleaseOrdersCommon;
import de.minerel.erp.service.service.route.PssRoute;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Tag(description = "PSS Management Resource", name = "PssResource")
@OpenAPIDefinition(
        tags = @Tag(name = "PssResource", description = "All Operations around PSS")
)
@ApiResponses(value = {
        @ApiResponse(responseCode = "200", description = "Successfully retrieved Entity / List",
                content = @Content(mediaType = "application/json")),
        @ApiResponse(responseCode = "401", description = "You are not authorized to view the resource",
                content = @Content(mediaType = "application/json")),
        @ApiResponse(responseCode = "403", description = "Accessing the resource you were trying to reach is forbidden",
                content = @Content(mediaType = "application/json")),
        @ApiResponse(responseCode = "404", description = "The resource you were trying to reach is not found",
                content = @Content(mediaType = "application/json"))
})
@RestController
@RequestMapping("/api/v1/erp/pss")
public class PssResource
{
    private static final Logger log = LogManager.getLogger(PssResource.class);

    private final PssRoute pssRoute;

    // The response entry tells the OpenAPI generator that the body has the shape of
    // PssReleaseOrdersCommon; it does not change what is returned.
    @Operation(
            summary = "PSS Release Order List / Paging",
            responses = {
                    @ApiResponse(
                            content = @Content(schema = @Schema(implementation = PssReleaseOrdersCommon.class))
                    )
            }
    )
    @GetMapping("/releaseorders/quotation_id={quotation_id}/")
    public PssReleaseOrdersCommon list(
            @Parameter(description = "Quotation Id", required = true) @PathVariable("quotation_id") final Long quotationId,
            @Parameter(description = "Filter by 'any' Text", example = "") @RequestParam(value = "filter_text", defaultValue = "") final String filterText,
            @Parameter(description = "The Page index starting at 0", example = "0") @RequestParam(value = "page", defaultValue = "0") final int page,
            @Parameter(description = "The Page Size", example = "25") @RequestParam(value = "size", defaultValue = "25") final int size
    )
    {
        // Here filterText is not trimmed, unlike the project handlers, so surrounding whitespace
        // and the empty default reach the route as they are. The defaults are page 0 and size 25,
        // and the argument order is quotation, filter, page, size.
        return pssRoute.pssReleaseOrders(quotationId, filterText, page, size);
    }


    @Operation(
            summary = "PSS Release Order by ID",
            responses = {
                    @ApiResponse(
                            content = @Content(schema = @Schema(implementation = PssReleaseOrderCommon.class))
                    )
            }
    )
    @GetMapping("/releaseorders/{id}/")
    public PssReleaseOrderCommon byId(@PathVariable("id") final Long id)
    {
        // The id is a boxed Long bound from the path; a non-numeric segment fails conversion
        // before this line is reached.
        return pssRoute.byId(id);
    }

    public PssResource(final PssRoute pssRoute)
    {
        this.pssRoute = pssRoute;
    }

}
