/*
 * Handles project operations over HTTP under /api/v1/erp/projects: a paged list with a text
 * filter, lookup by id, autocomplete, create, update and delete, all answering with JSON. Each
 * handler binds the request data, trims the filter text where there is one, and passes everything
 * to the injected ProjectRoute. It returns the route's result unchanged. The only state is the
 * final route reference set by the constructor, so the handlers depend on no call order among
 * themselves.
 */
package de.minerel.erp.service.resource;

import de.minerel.erp.common.request.project.ProjectUpdateRequest;
import de.minerel.erp.common.response.project.ProjectAutoCompleteResponse;
import de.minerel.erp.common.response.project.ProjectCommon;
import de.minerel.erp.common.response.project.ProjectPageCommon;
import de.minerel.erp.service.service.route.ProjectRoute;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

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

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

/**
 * These class-level ApiResponses add the 200, 401, 403 and 404 entries to the OpenAPI description
 * of every operation in this class; they document outcomes and do not produce those statuses. The
 * tag groups the operations under "ProjectResource" in the generated docs.
 */
@Tag(description = "Project Management Resource", name = "ProjectResource")
@OpenAPIDefinition(
        tags = @Tag(name = "ProjectResource", description = "All Operations around Projects")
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
@RequestMapping("/api/v1/erp/projects")
public class ProjectResource
{
    private static final Logger log = LogManager.getLogger(ProjectResource.class);

    // Receives every call from the handlers below; it is final and assigned only in the
    // constructor, so it cannot change after construction.
    private final ProjectRoute route;

    // Defaults apply when a query parameter is absent: page 0, size 100 and an empty filter. A
    // request to /api/v1/erp/projects/ with no query string therefore asks for the first 100
    // projects, unfiltered.
    @Operation(summary = "Projects List / Paging")
    @GetMapping(
            value = "/",
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    public ProjectPageCommon list(
            @RequestParam(value = "page", defaultValue = "0") final int page,
            @RequestParam(value = "size", defaultValue = "100") final int size,
            @Parameter(description = "Filter by 'any' Text", example = "") @RequestParam(value = "filter_text", defaultValue = "") final String filterText
    )
    {
        // trimToEmpty turns null into "" and strips surrounding whitespace, so "  pump " arrives
        // as "pump" and the route never receives null. Page and size are passed as given; a
        // negative value reaches the route unchanged.
        return route.page(page, size, StringUtils.trimToEmpty(filterText));
    }

    // The id is a primitive long, so a non-numeric path segment such as "abc" fails conversion
    // before this method is entered.
    @Operation(summary = "Projects by Id")
    @GetMapping(
            value = "/{id}/",
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    public ProjectCommon getById(
            @Parameter(description = "Dictionary Item Id of the Entity to retrieve", required = true) @PathVariable("id") final long id
    )
    {
        return route.byId(id);
    }

    @Operation(summary = "Project AutoComplete")
    @GetMapping(
            value = "/_autocomplete/",
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    public ProjectAutoCompleteResponse autocomplete(
            @Parameter(description = "filter autocomplete by text") @RequestParam(value = "filter_text", defaultValue = "") final String filterText,
            @RequestParam(value = "size", defaultValue = "100") final int size
    )
    {
        // The argument order is filter first and then size, which differs from route.page; the
        // filter is trimmed the same way, so a blank filter becomes "".
        return route.standardAutoComplete(StringUtils.trimToEmpty(filterText), size);
    }

    // @Valid makes Spring run bean validation on the body before the method runs; if a constraint
    // fails, the request is rejected and route.create is not called.
    @Operation(summary = "Create Project from Project Update Request")
    @PostMapping(value = "/", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    public ProjectCommon createUser(
            @Parameter(description = "Project Update Request", required = true) @Valid @RequestBody final ProjectUpdateRequest updateRequest
    )
    {
        return route.create(updateRequest);
    }

    // Update is mapped to POST on the id path rather than PUT. The body is validated just as in
    // create, and the id comes from the path, not from the body.
    @Operation(summary = "Update a Project via Project Update for Id")
    @PostMapping(value = "/{id}/", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    public ProjectCommon updateUser(
            @PathVariable("id") final long id,
            @Parameter(description = "Project Update Request", required = true) @Valid @RequestBody final ProjectUpdateRequest updateRequest
    )
    {
        return route.update(id, updateRequest);
    }

    // Delete answers with the ProjectCommon that route.delete returns, so the client gets a body
    // rather than an empty response.
    @Operation(summary = "Delete Project")
    @DeleteMapping(value = "/{id}/", produces = APPLICATION_JSON_VALUE)
    public ProjectCommon disableUser(@PathVariable("id") final long id)
    {
        return route.delete(id);
    }

    // As the only constructor, it lets Spring inject the route without @Autowired.
    public ProjectResource(final ProjectRoute route)
    {
        this.route = route;
    }

}
