/*
 * Read-only REST controller under /api/v1/erp/business_units that returns either a flat list of
 * business units or a tree below one unit, both built by BusinessUnitRoute. The list can
 * optionally include deleted units, and the tree depth is capped by a level count taken from the
 * query string. The handlers add no logic of their own beyond binding parameters.
 */
package de.minerel.erp.service.resource;

import de.minerel.erp.common.response.businessunit.BusinessUnitsResponse;
import de.minerel.erp.common.response.businessunit.BusinessUnitsTreeResponse;
import de.minerel.erp.service.service.route.impl.BusinessUnitRoute;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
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

@Tag(
    description = "Business Unit Resource",
    name = "BusinessUnitResource"
)
@OpenAPIDefinition(tags = {
    @Tag(name = "BusinessUnitResource", description = "All Operations around Business Units"),
})
@ApiResponses(value = {
    @ApiResponse(
        responseCode = "200", description = "Successfully retrieved Entity / List"),
    @ApiResponse(
        responseCode = "401", description = "You are not authorized to view the resource"),
    @ApiResponse(
        responseCode = "403", description = "Accessing the resource you were trying to reach is forbidden"),
    @ApiResponse(
        responseCode = "404", description = "The resource you were trying to reach is not found")
})
@RestController
@RequestMapping("/api/v1/erp/business_units")
public class BusinessUnitResource {

  private static final Logger log = LogManager.getLogger(BusinessUnitResource.class);

  private final BusinessUnitRoute route;

  // include_deleted defaults to false, so deleted units are left out unless the caller asks for
  // them.
  @Operation(summary = "Business Unit Listing Endpoint")
  @GetMapping("/")
  public BusinessUnitsResponse list(
      final @Parameter(
          name = "Include Deleted in the Response"
      ) @RequestParam(
          name = "include_deleted",
          defaultValue = "false") boolean includeDeleted) {
    return this.route.list(includeDeleted);
  }

  // The @Parameter names and the required flag only affect the API documentation; binding uses the
  // @PathVariable and @RequestParam names, and max_levels may be omitted because it has a default
  // of 1.
  @Operation(summary = "Business Unit Tree Endpoint")
  @GetMapping("/{id}/_tree/")
  public BusinessUnitsTreeResponse tree(
      final @Parameter(
          name = "The Id of the Top Business Unit",
          required = true
      ) @PathVariable("id") long id,
      final @Parameter(
          name = "The Max Levels to Fetch",
          example = "1",
          required = true
      ) @RequestParam(name = "max_levels", defaultValue = "1") int maxLevels
  ) {
    // Both values are forwarded unchecked, so a zero or negative level count is left to the route.
    return this.route.tree(id,maxLevels);
  }

  // Constructor injection of the route.
  public BusinessUnitResource(final BusinessUnitRoute route) {
    this.route = route;
  }
}
