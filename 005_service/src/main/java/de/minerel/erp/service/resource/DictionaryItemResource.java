/*
 * Manages dictionary items over HTTP under /api/v1/erp/dictionary_items: paged listing, lookup by
 * id, create and update, subtype listing, and paged listing restricted to an entity class with or
 * without a specific entity id. Each handler trims free-text filters to empty where it takes them,
 * keeps the include-hidden switch as a primitive boolean defaulting to false, and delegates to
 * DictionaryItemRoute. Entity classes arrive as raw strings such as PAYROLL_ITEM_TYPE and are
 * interpreted by the route. Create and update bodies are bean-validated before the route sees
 * them.
 */
package de.minerel.erp.service.resource;

import de.minerel.erp.common.request.generic.DictionaryItemUpdateRequest;
import de.minerel.erp.common.response.generic.DictionaryItemCommon;
import de.minerel.erp.common.response.generic.DictionaryItemPageCommon;
import de.minerel.erp.common.response.generic.DictionarySubItemListCommon;
import de.minerel.erp.service.service.route.DictionaryItemRoute;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Groups the operations under one documentation tag and lists 200, 401, 403 and 404 as the shared
 * documented responses.
 */
@Tag(description = "Dictionary Item Management Resource",
        name = "DictionaryItemResource")
@OpenAPIDefinition(tags = @Tag(name = "DictionaryItemResource", description = "All Operations around Dictionary Items"))
@ApiResponses(value = {
        @ApiResponse(responseCode = "200", description = "Successfully retrieved Entity / List"),
        @ApiResponse(responseCode = "401", description = "You are not authorized to view the resource"),
        @ApiResponse(responseCode = "403", description = "Accessing the resource you were trying to reach is forbidden"),
        @ApiResponse(responseCode = "404", description = "The resource you were trying to reach is not found")
})
@RestController
@RequestMapping(value = "/api/v1/erp/dictionary_items")
public class DictionaryItemResource {

    private static final Logger log = LogManager.getLogger(DictionaryItemResource.class);

    // Single delegate for every endpoint, assigned once in the constructor.
    private final DictionaryItemRoute route;

    // Defaults are page 0, size 100, no text filter and hidden items excluded. include_hidden is a
    // primitive boolean, so a missing parameter cannot reach the route as null.
    @Operation(summary = "Dictionary Items List / Paging")
    @GetMapping(value = "/", produces = "application/json")
    public DictionaryItemPageCommon list(@RequestParam(value = "page", defaultValue = "0") final int page,
                                         @RequestParam(value = "size", defaultValue = "100") final int size,
                                         @Parameter(name = "Filter by 'any' Text", example = "") @RequestParam(value = "filter_text", defaultValue = "") final String filterText,
                                         @Parameter(name = "Include Hidden", example = "false") @RequestParam(value = "include_hidden", defaultValue = "false") final boolean includeHidden) {

        // Trimming maps a null or blank-padded filter to clean text, so "  tax " is sent as "tax".
        return route.page(page, size, StringUtils.trimToEmpty(filterText), includeHidden);
    }

    // Returns the subtype list for one entity class name taken from the path, with no paging or
    // filtering.
    @Operation(summary = "Dictionary Subtype Items List / Paging")
    @GetMapping(value = "/subtypes/{entity_clazz}/", produces = "application/json")
    public DictionarySubItemListCommon listSubType(@Parameter(name = "The Entity Class of the Required Dictionary Item (EEntityClass.class)",
            example = "PAYROLL_ITEM_TYPE", required = true) @PathVariable("entity_clazz") final String entityClazzCandidate) {

        return route.listSubType(entityClazzCandidate);
    }

    @Operation(summary = "Dictionary Item for Id")
    @GetMapping(value = "/{id}/", produces = "application/json")
    public DictionaryItemCommon getById(@Parameter(description = "Dictionary Item Id of the Entity to retrieve", required = true) @PathVariable("id") final long id) {
        // The primitive long path variable means a non-numeric id is rejected during binding,
        // before the route is called.
        return route.byId(id);
    }

    // @Valid runs bean validation on the body first; a body that fails its constraints is rejected
    // and route.create is never called.
    @Operation(summary = "Create Dictionary Item")
    @PostMapping(value = "/", consumes = "application/json", produces = "application/json")
    public DictionaryItemCommon create(@Valid @RequestBody final DictionaryItemUpdateRequest updateRequest) {
        return route.create(updateRequest);
    }

    @Operation(summary = "Update Dictionary Item by Id")
    @PostMapping(value = "/{id}/", consumes = "application/json", produces = "application/json")
    public DictionaryItemCommon updateById(@Parameter(description = "Dictionary Item Id of the Entity to update", required = true) @PathVariable("id") final long id,
                                           @Valid @RequestBody final DictionaryItemUpdateRequest updateRequest) {
        // Uses the same validated request type as create, plus the path id of the item to change.
        return route.update(id, updateRequest);
    }

    // Uses the pageForEntity overload that also takes an entity id, so items are narrowed to one
    // class and one entity. Example: GET /PAYROLL_ITEM_TYPE/7/?page=1 asks for page 1 of 100 items
    // for entity 7 of that class.
    @Operation(summary = "Paged Dictionary Items for Class and EntityId")
    @GetMapping(value = "/{entity_clazz}/{entity_id}/", produces = "application/json")
    public DictionaryItemPageCommon getByClassAndId(@Parameter(description = "The Entity Class of the Required Dictionary Item (EEntityClass.class)",
            example = "PAYROLL_ITEM_TYPE", required = true) @PathVariable("entity_clazz") final String entityClazzCandidate,
                                                    @Parameter(description = "The Entity Id of the Required Dictionary Items", required = true) @PathVariable("entity_id") final long entityId,
                                                    @Parameter(description = "The Page index starting at 0", example = "0") @RequestParam(value = "page", defaultValue = "0") final int page,
                                                    @Parameter(description = "The Page Size", example = "100") @RequestParam(value = "size", defaultValue = "100") final int size,
                                                    @Parameter(description = "Filter by 'any' Text", example = "") @RequestParam(value = "filter_text", defaultValue = "") final String filterText,
                                                    @Parameter(description = "Include Hidden", example = "false") @RequestParam(value = "include_hidden", defaultValue = "false") final boolean includeHidden) {

        return route.pageForEntity(entityClazzCandidate, entityId, page, size, StringUtils.trimToEmpty(filterText), includeHidden);
    }

    // The path segment must literally start with "clazz=", as in /clazz=SALUTATION/. Spring ranks
    // this pattern with its literal text as more specific than "/{id}/", which would also match
    // one segment, and the two-segment "/{entity_clazz}/{entity_id}/" cannot match at all.
    @Operation(summary = "Paged Dictionary Items for Class")
    @GetMapping(value = "/clazz={entity_clazz}/", produces = "application/json")
    public DictionaryItemPageCommon getByClass(@Parameter(description = "The Entity Class of the Required Dictionary Item",
            example = "PAYROLL_ITEM_TYPE, CONSTRUCTION_SITE, SALUTATION, AUTHORITY_TO_SIGN", required = true) @PathVariable("entity_clazz") final String entityClazzCandidate,
                                               @Parameter(description = "The Page index starting at 0", example = "0") @RequestParam(value = "page", defaultValue = "0") final int page,
                                               @Parameter(description = "The Page Size", example = "100") @RequestParam(value = "size", defaultValue = "100") final int size,
                                               @Parameter(description = "Filter by 'any' Text", example = "") @RequestParam(value = "filter_text", defaultValue = "") final String filterText,
                                               @Parameter(description = "Include Hidden", example = "false") @RequestParam(value = "include_hidden", defaultValue = "false") final boolean includeHidden) {
        // Calls the pageForEntity overload without an entity id, so the result covers the whole
        // entity class with the same paging, trimmed text and hidden-item rules as above.
        return route.pageForEntity(entityClazzCandidate, page, size, StringUtils.trimToEmpty(filterText), includeHidden);
    }

    // Spring injects the route through this single constructor, which lets the field stay final.
    public DictionaryItemResource(final DictionaryItemRoute route) {
        this.route = route;
    }
}
