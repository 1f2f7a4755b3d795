/*
 * REST controller under /api/v1/erp/banking_holidays offering paged listing, lookup, deletion,
 * creation and update of banking holidays. Each handler forwards its arguments one to one to
 * BankingHolidayRoute and returns the route's response object as JSON. Create and update both use
 * POST with the same request type and differ only in whether the path carries an id. Request
 * bodies pass bean validation before the route sees them.
 */
package de.minerel.erp.service.resource;

import de.minerel.erp.common.request.generic.BankingHolidayUpdateRequest;
import de.minerel.erp.common.response.DeleteResponse;
import de.minerel.erp.common.response.generic.BankingHolidayCommon;
import de.minerel.erp.common.response.generic.BankingHolidayPageCommon;
import de.minerel.erp.service.service.route.BankingHolidayRoute;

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
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Tag(
    description = "Banking Holiday Management Resource",
    name = "BankingHolidayResource"
)
@OpenAPIDefinition(
    tags = @Tag(
        name = "BankingHolidayResource",
        description = "All Operations around Banking Holidays")
)
@ApiResponses(value = {
    @ApiResponse(
        responseCode = "200", description = "Successfully retrieved Entity / List",
        content = @Content(mediaType = "application/json")),
    @ApiResponse(
        responseCode = "401", description = "You are not authorized to view the resource",
        content = @Content(mediaType = "application/json")),
    @ApiResponse(
        responseCode = "403", description = "Accessing the resource you were trying to reach is forbidden",
        content = @Content(mediaType = "application/json")),
    @ApiResponse(
        responseCode = "404", description = "The resource you were trying to reach is not found",
        content = @Content(mediaType = "application/json"))
})
@RestController
@RequestMapping(
    value = "/api/v1/erp/banking_holidays"
)
public class BankingHolidayResource {

  private static final Logger log = LogManager.getLogger(BankingHolidayResource.class);

  // The only collaborator; all behavior beyond request mapping lives in this route.
  private final BankingHolidayRoute route;

  // Page defaults to 0 and size to 100; both are forwarded unchecked, so zero or negative values
  // are left to the route.
  @Operation(summary = "Banking Holidays List / Paging")
  @GetMapping(value = "/", produces = MediaType.APPLICATION_JSON_VALUE)
  public BankingHolidayPageCommon list(
      final @RequestParam(value = "page", defaultValue = "0") int page,
      final @RequestParam(value = "size", defaultValue = "100") int size) {
    return this.route.page(page, size);
  }

  // The id must parse as a long; otherwise Spring rejects the request before this method runs.
  @Operation(summary = "Banking Holiday for Id")
  @GetMapping(value = "/{id}/", produces = MediaType.APPLICATION_JSON_VALUE)
  public BankingHolidayCommon getById(
      final @Parameter(
          description = "Banking Holiday Id of the Entity to retrieve",
          required = true
      ) @PathVariable(value = "id") long id
  ) {
    return this.route.byId(id);
  }

  // Returns the route's DeleteResponse rather than the deleted entity.
  @Operation(summary = "Banking Holiday for Id")
  @DeleteMapping(value = "/{id}/", produces = MediaType.APPLICATION_JSON_VALUE)
  public DeleteResponse deleteById(
      final @Parameter(
          description = "Banking Holiday Id of the Entity to delete",
          required = true
      ) @PathVariable(value = "id") long id
  ) {
    return this.route.deleteById(id);
  }

  // POST on the collection path creates a new entry from the validated body.
  @Operation(summary = "Create BankingHoliday  Item")
  @PostMapping(
      value = "/",
      consumes = MediaType.APPLICATION_JSON_VALUE,
      produces = MediaType.APPLICATION_JSON_VALUE
  )
  public BankingHolidayCommon create(
      @Valid @RequestBody final BankingHolidayUpdateRequest updateRequest
  ) {
    return this.route.create(updateRequest);
  }

  // Update also uses POST, on the item path; the path id selects the entry and the body carries
  // the new values.
  @Operation(summary = "Update BankingHoliday Item by Id")
  @PostMapping(
      value = "/{id}/",
      consumes = MediaType.APPLICATION_JSON_VALUE,
      produces = MediaType.APPLICATION_JSON_VALUE
  )
  public BankingHolidayCommon updateById(
      final @Parameter(
          description = "Banking Holiday Item Id of the Entity to update",
          required = true
      ) @PathVariable(value = "id") long id,
      @Valid @RequestBody final BankingHolidayUpdateRequest updateRequest
  ) {
    return this.route.update(id, updateRequest);
  }


  // Constructor injection of the route.
  public BankingHolidayResource(
      final BankingHolidayRoute route
  ) {
    this.route = route;
  }
}
