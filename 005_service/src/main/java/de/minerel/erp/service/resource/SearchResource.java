/*
 * Offers a global autocomplete search under /api/v2/erp/search that passes the query, result size,
 * archive flag and a list of entity type names to SearchV2Route. The comma-separated entity_types
 * parameter is split here into trimmed, non-empty names, which the route receives as plain
 * strings. Only one endpoint exists, and it returns the route's SearchResponse as JSON.
 */
package de.minerel.erp.service.resource;

import com.google.common.base.MoreObjects;
import com.google.common.base.Splitter;

import de.minerel.erp.common.response.search.SearchResponse;
import de.minerel.erp.service.service.route.SearchV2Route;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Tag(description = "Search V2 Management Resource", name = "SearchV2Resource")
@OpenAPIDefinition(
        tags =
                {
                        @Tag(name = "StagePropagationResource", description = "All Operations around Search V2")
                }
)
@ApiResponses(value = {
        @ApiResponse(responseCode = "200", description = "Successfully retrieved Entity / List", content = @Content(mediaType = "application/json")),
        @ApiResponse(responseCode = "401", description = "You are not authorized to view the resource", content = @Content(mediaType = MediaType.APPLICATION_JSON_VALUE)),
        @ApiResponse(responseCode = "403", description = "Accessing the resource you were trying to reach is forbidden", content = @Content(mediaType = MediaType.APPLICATION_JSON_VALUE)),
        @ApiResponse(responseCode = "404", description = "The resource you were trying to reach is not found", content = @Content(mediaType = MediaType.APPLICATION_JSON_VALUE))
})
@RestController
@RequestMapping("/api/v2/erp/search")
public class SearchResource {
    private static final Logger log = LogManager.getLogger(SearchResource.class);

    // Trims each piece and drops empty ones, so " INVOICE, ,USER " splits into [INVOICE, USER] and
    // a trailing comma adds nothing.
    private static final Splitter COMMA_SPLITTER = Splitter.on(",").trimResults().omitEmptyStrings();

    // Set once through the constructor and used by the single endpoint.
    private SearchV2Route route;

    // size defaults to 3 results, and archived items are left out unless flag_include_archived is
    // true. Leaving out entity_types searches the full default list of types, while passing it
    // replaces that list entirely.
    @Operation(
            summary = "Global AutoComplete",
            responses = @ApiResponse(
                    content = @Content(
                            schema = @Schema(implementation = SearchResponse.class))))
    @GetMapping(value = "/_autocomplete/", produces = MediaType.APPLICATION_JSON_VALUE)
    public SearchResponse autocomplete(@RequestParam("q") final String query,
                                       @RequestParam(value = "size", defaultValue = "3") final int size,
                                       @Parameter(description = "include archived items in search (e.g. stage.state==archived)", example = "true,false,null") @RequestParam(value = "flag_include_archived", defaultValue = "false") final boolean includeArchived,
                                       @Parameter(description = "executes search for the given domains, comma separated", example = "INVOICE,PSX_RELEASE_ORDER", schema = @Schema(
                                               description = "executes search for the given domains, comma separated",
                                               allowableValues = "INVOICE,USER,MEASUREMENT,CUSTOMER,STAGE,SUB_PROJECT,PSX_CONSTRUCTION_SITE,PSX_RELEASE_ORDER"
                                       )) @RequestParam(value = "entity_types", defaultValue = "INVOICE,USER,MEASUREMENT,CUSTOMER,ENTITY,STAGE,SUB_PROJECT,PSX_CONSTRUCTION_SITE,PSX_RELEASE_ORDER") final String entityTypesTxt) {

        // trimToEmpty maps a null to "", which the splitter turns into an empty list instead of
        // failing.
        final List<String> entityTypesCandidates = COMMA_SPLITTER.splitToList(StringUtils.trimToEmpty(entityTypesTxt));

        // The query and size are forwarded unchanged. The type names are not checked against the
        // documented allowable values here, so whatever the client sends reaches the route as
        // strings.
        return route.search(query, size, MoreObjects.firstNonNull(includeArchived, false), entityTypesCandidates);
    }

    // Spring injects the route through this single constructor.
    public SearchResource(final SearchV2Route route) {
        this.route = route;
    }
}
