/*
 * Exposes role listing, lookup by id or name, creation and update under /api/v1/erp/roles. Each
 * endpoint passes its path or query values and request body straight to RoleRoute and returns the
 * result as JSON. Bodies are checked with @Valid before the route is called, so invalid requests
 * never reach RoleRoute and are answered by the shared exception handler with 400.
 */
package de.minerel.erp.service.resource;

import de.minerel.erp.common.request.role.RoleUpdateRequest;
import de.minerel.erp.common.response.role.RoleCommon;
import de.minerel.erp.common.response.role.RolePageCommon;
import de.minerel.erp.service.service.route.RoleRoute;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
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

@Tag(description = "Role Management Resource", name = "RoleResource")
@OpenAPIDefinition(
        tags =
                {
                        @Tag(name = "RoleResource", description = "All Operations around Roles")
                }
)
@ApiResponses({
        @ApiResponse(responseCode = "400", description = "Something went wrong"),
        @ApiResponse(responseCode = "403", description = "Access denied"),
        @ApiResponse(responseCode = "401", description = "Expired or invalid JWT token")})
@RestController
@RequestMapping("/api/v1/erp/roles")
public class RoleResource {

    private static final Logger log = LogManager.getLogger(RoleResource.class);

    // Holds all role logic; set once through the constructor.
    private final RoleRoute roleRoute;

    // page starts at 0 and size defaults to 1000; both are forwarded unchanged, with no range
    // check here.
    @Operation(summary = "Paged Roles Listing")
    @GetMapping("/")
    public RolePageCommon list(@Parameter(description = "The Page index starting at 0", example = "0") @RequestParam(value = "page", defaultValue = "0") final int page,
                               @Parameter(description = "The Page Size", example = "1000") @RequestParam(value = "size", defaultValue = "1000") final int size) {
        return roleRoute.page(page, size);
    }

    // Mapped paths end with a slash, e.g. /api/v1/erp/roles/5/ for role 5.
    @Operation(summary = "Role for Id")
    @GetMapping(value = "/{id}/", produces = MediaType.APPLICATION_JSON_VALUE)
    public RoleCommon getById(@PathVariable("id") final long id) {
        return roleRoute.byId(id);
    }

    // The literal "name=" prefix lives inside the path segment, so a role called admin is fetched
    // at /api/v1/erp/roles/name=admin/.
    @Operation(summary = "Role by Name")
    @GetMapping(value = "/name={name}/", produces = MediaType.APPLICATION_JSON_VALUE)
    public RoleCommon getByName(@PathVariable("name") final String name) {
        return roleRoute.byName(name);
    }

    // Creation and update share RoleUpdateRequest. A failed @Valid check raises
    // MethodArgumentNotValidException, which the exception handler answers with one detail per
    // field error.
    @Operation(summary = "Create Role from Role Update Request")
    @PostMapping(value = "/", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public RoleCommon createRole(@Parameter(description = "Role Update Request", required = true) @Valid @RequestBody final RoleUpdateRequest updateRequest) {
        return roleRoute.create(updateRequest);
    }

    // Updates use POST with the id in the path rather than PUT; the id and the validated body go
    // to RoleRoute.update.
    @Operation(summary = "Update a Role via RoleUpdate for Id")
    @PostMapping(value = "/{id}/", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public RoleCommon updateRole(@PathVariable("id") final long id,
                                 @Parameter(description = "Role Update Request", required = true) @Valid @RequestBody final RoleUpdateRequest updateRequest) {
        return roleRoute.update(id, updateRequest);
    }


    // With a single constructor, Spring injects the route without needing @Autowired.
    public RoleResource(final RoleRoute roleRoute) {
        this.roleRoute = roleRoute;
    }
}
