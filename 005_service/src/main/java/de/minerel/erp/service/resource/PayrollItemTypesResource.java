/*
 * Exposes payroll item types over HTTP under /api/v1/erp/payroll_item_types, with paging, lookup
 * by id, creation and update. Each handler passes its bound arguments straight to the injected
 * PayrollItemTypeRoute and returns that result as JSON, so the logic and storage live behind the
 * route. Creating and updating share PayrollItemTypeUpdateRequest, and both bodies are
 * bean-validated before the route is reached.
 */
package de.minerel.erp.service.resource;

import de.minerel.erp.common.request.generic.PayrollItemTypeUpdateRequest;
import de.minerel.erp.common.response.generic.PayrollItemTypeCommon;
import de.minerel.erp.common.response.generic.PayrollItemTypePageCommon;
import de.minerel.erp.service.service.route.PayrollItemTypeRoute;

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
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Tag(description = "Payroll Item Types Management Resource", name = "PayrollItemTypesResource")
@OpenAPIDefinition(
        tags = {
                @Tag(name = "PayrollItemTypesResource", description = "All Operations around Payroll Item Types"),
        }
)
@ApiResponses({
        // These responses are documentation attached to every operation; they do not change what a
        // handler returns.
        @ApiResponse(
                responseCode = "200",
                description = "Successfully retrieved Entity / List",
                content = @Content(mediaType = "application/json")
        ),
        @ApiResponse(
                responseCode = "401",
                description = "You are not authorized to view the resource",
                content = @Content(mediaType = "application/json")
        ),
        @ApiResponse(
                responseCode = "403",
                description = "Accessing the resource you were trying to reach is forbidden",
                content = @Content(mediaType = "application/json")
        ),
        @ApiResponse(
                responseCode = "404",
                description = "The resource you were trying to reach is not found",
                content = @Content(mediaType = "application/json")
        )
})
@RestController
@RequestMapping("/api/v1/erp/payroll_item_types")
public class PayrollItemTypesResource {

    private static final Logger log = LogManager.getLogger(PayrollItemTypesResource.class);
    // Final and assigned only in the constructor, so all requests to this controller instance use
    // the same route.
    private final PayrollItemTypeRoute route;

    // When omitted, the query defaults request page 0 with 100 entries. The values are forwarded
    // without range checks, so out-of-range values reach the route as given.
    @Operation(summary = "PayrollItemType List / Paging")
    @GetMapping(value = "/",
                produces = MediaType.APPLICATION_JSON_VALUE)
    public PayrollItemTypePageCommon list(
            @RequestParam(value = "page", defaultValue = "0") final int page,
            @RequestParam(value = "size", defaultValue = "100") final int size) {
        return this.route.page(page, size);
    }

    // A non-numeric id segment fails conversion to long before the route is called.
    @Operation(summary = "PayrollItemType for Id")
    @GetMapping(value = "/{id}/",
                produces = MediaType.APPLICATION_JSON_VALUE)
    public PayrollItemTypeCommon getById(
            @Parameter(description = "PayrollItemType Id of the Entity to retrieve", required = true)
            @PathVariable("id") final long id) {
        return this.route.byId(id);
    }

    // Creating and updating are both POST requests and differ only by path: the bare slash
    // creates, while /{id}/ updates.
    @Operation(summary = "Create PayrollItemType")
    @PostMapping(value = "/",
                consumes = MediaType.APPLICATION_JSON_VALUE,
                produces = MediaType.APPLICATION_JSON_VALUE)
    public PayrollItemTypeCommon create(@RequestBody @Valid final PayrollItemTypeUpdateRequest request) {
        return this.route.create(request);
    }

    // The path id reaches the route separately from the body, which is why the same request type
    // can serve both creating and updating.
    @Operation(summary = "Update PayrollItemType for Id")
    @PostMapping(value = "/{id}/",
                consumes = MediaType.APPLICATION_JSON_VALUE,
                produces = MediaType.APPLICATION_JSON_VALUE)
    public PayrollItemTypeCommon update(@Parameter(description = "PayrollItemType Id of the Entity to retrieve", required = true)
                                        @PathVariable("id") final long id,
                                        @RequestBody @Valid final PayrollItemTypeUpdateRequest request) {
        return this.route.update(id, request);
    }

    // Constructor injection: Spring passes in the route when it creates this controller.
    public PayrollItemTypesResource(final PayrollItemTypeRoute route) {
        this.route = route;
    }
}
