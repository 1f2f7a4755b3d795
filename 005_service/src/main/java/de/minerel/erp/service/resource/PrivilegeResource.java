/*
 * Serves the privilege list at /api/v1/erp/privileges/ by passing each GET straight to the
 * injected PrivilegeRoute and returning its result, which Spring serialises as the response body.
 */
package de.minerel.erp.service.resource;

import de.minerel.erp.common.response.role.PrivilegeListCommon;
import de.minerel.erp.service.service.route.PrivilegeRoute;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Tag(
    name = "PrivilegeResource",
    description = "Privilege Resource"
)
@OpenAPIDefinition(tags = @Tag(name = "PrivilegeResource", description = "All Operations around Privileges"))
@ApiResponses(value = {
    @ApiResponse(responseCode = "400", description = "Something went wrong"),
    @ApiResponse(responseCode = "403", description = "Access denied"),
    @ApiResponse(responseCode = "401", description = "Expired or invalid JWT token")
})
@RestController
@RequestMapping("/api/v1/erp/privileges")
public class PrivilegeResource {
    private static final Logger log = LogManager.getLogger(PrivilegeResource.class);

    // The only dependency, set once through constructor injection.
    private final PrivilegeRoute route;

    public PrivilegeResource(final PrivilegeRoute route) {
        super();
        this.route = route;
    }

    // Returns every privilege in one response, with no paging parameters and no filtering at this
    // layer.
    @Operation(summary = "Unpaged Privilege Listing")
    @GetMapping(value = "/")
    public PrivilegeListCommon list() {

        return this.route.list();

    }

}
