/*
 * Exposes labor union contracts over HTTP under /api/v1/erp/labor_union_contracts. It covers
 * paging, creating, updating and looking up contracts, reading and updating the wage groups of a
 * contract, and reading and updating the rates of a wage group. Each handler is a one-line
 * delegation to the injected LaborUnionContractRoute, so that route reference is the only shared
 * state, and lookups and persistence sit behind it. Spring binds path variables, query parameters
 * and JSON bodies, runs bean validation on bodies marked @Valid, and serializes the returned
 * Common objects to JSON. The wage group rate endpoints hang directly off /wage_groups/, so they
 * are addressed by wage group id alone, without a contract id.
 */
package de.minerel.erp.service.resource;

import de.minerel.erp.common.request.contract.LaborUnionContractUpdateRequest;
import de.minerel.erp.common.request.contract.LaborUnionWageGroupRatesUpdateRequest;
import de.minerel.erp.common.request.contract.LaborUnionWageGroupsUpdateRequest;
import de.minerel.erp.common.response.contract.LaborUnionContractCommon;
import de.minerel.erp.common.response.contract.LaborUnionContractPageCommon;
import de.minerel.erp.common.response.contract.LaborUnionWageGroupListCommon;
import de.minerel.erp.common.response.contract.LaborUnionWageGroupRateCommon;
import de.minerel.erp.common.response.contract.LaborUnionWageGroupRateListCommon;
import de.minerel.erp.service.service.route.LaborUnionContractRoute;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.time.LocalDate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Tag(description = "Labor Union Contracts Management Resource", name = "LaborUnionContractsResource")
@OpenAPIDefinition(
        tags = {
                @Tag(name = "LaborUnionContractsResource", description = "All Operations around Labor Union Contracts"),
        }
)
@ApiResponses({
        // These responses only describe the API: they are attached to every operation in the
        // generated spec and do not set any status code themselves.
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
@RequestMapping("/api/v1/erp/labor_union_contracts")
public class LaborUnionContractResource {

    private static final Logger log = LogManager.getLogger(LaborUnionContractResource.class);
    // Set once by the constructor and final, so every request handled by this controller instance
    // goes through the same route object.
    private final LaborUnionContractRoute route;

    // page and size are forwarded unchecked, so a request with neither parameter asks the route
    // for page 0 with 100 contracts. Non-numeric values fail binding before the route is called,
    // while zero or negative numbers reach the route as given.
    @Operation(summary = "Labor Union Contracts List / Paging")
    @GetMapping(value = "/",
                produces = MediaType.APPLICATION_JSON_VALUE)
    public LaborUnionContractPageCommon list(
            @RequestParam(value = "page", defaultValue = "0") final int page,
            @RequestParam(value = "size", defaultValue = "100") final int size) {
        return this.route.page(page, size);
    }

    // Because of @Valid, a body that breaks a constraint of LaborUnionContractUpdateRequest is
    // rejected by Spring before this method runs, so the route never sees it.
    @Operation(summary = "LaborUnionContract Create")
    @PostMapping(value = "/",
                 consumes = MediaType.APPLICATION_JSON_VALUE,
                 produces = MediaType.APPLICATION_JSON_VALUE)
    public LaborUnionContractCommon create(@RequestBody @Valid final LaborUnionContractUpdateRequest laborUnionContractUpdateRequest) {
        return this.route.create(laborUnionContractUpdateRequest);
    }

    // Updates are a POST to the id path and reuse the creation request type. This Java method
    // shares the name create with the one above, but it has a different parameter list and a
    // distinct URL, so Spring maps the two separately.
    @Operation(summary = "LaborUnionContract Update")
    @PostMapping(value = "/{id}/",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE)
    public LaborUnionContractCommon create(
            @Parameter(description = "LaborUnionContract Id of the Entity to update", required = true)
            @PathVariable("id") final long id,
            @RequestBody @Valid final LaborUnionContractUpdateRequest laborUnionContractUpdateRequest) {
        // route.update is overloaded, and the static type LaborUnionContractUpdateRequest selects
        // the contract variant here. Changing the parameter type could bind the call to a
        // different overload.
        return this.route.update(id, laborUnionContractUpdateRequest);
    }

    // The id is bound as a primitive long, so a non-numeric path segment fails conversion before
    // the route is called.
    @Operation(summary = "LaborUnionContract for Id")
    @GetMapping(value = "/{id}/",
                produces = MediaType.APPLICATION_JSON_VALUE)
    public LaborUnionContractCommon getById(
            @Parameter(description = "LaborUnionContract Id of the Entity to retrieve", required = true)
            @PathVariable("id") final long id) {
        return this.route.byId(id);
    }

    // Returns the contract's wage groups without any date filter; the two-parameter variant
    // further down narrows the result by a reference date.
    @Operation(summary = "LaborUnionContract.WageGroups for Contract.Id")
    @GetMapping(value = "/{id}/wage_groups/",
                produces = MediaType.APPLICATION_JSON_VALUE)
    public LaborUnionWageGroupListCommon wageGroupsByContractId(
            @Parameter(description = "LaborUnionContract Id of the WageGroups to retrieve", required = true)
            @PathVariable("id") final long id) {
        return this.route.wageGroupsByContractId(id);
    }

    // Same path as the read above, but POST. The contract id and the validated wage group changes
    // go to the route, and the list it produces is returned.
    @Operation(summary = "LaborUnionContract.WageGroups for Contract.Id")
    @PostMapping(value = "/{id}/wage_groups/",
                consumes = MediaType.APPLICATION_JSON_VALUE,
                produces = MediaType.APPLICATION_JSON_VALUE)
    public LaborUnionWageGroupListCommon updateWageGroupsByContractId(
            @Parameter(description = "LaborUnionContract Id of the WageGroups to retrieve", required = true)
            @PathVariable("id") final long id,
            @RequestBody @Valid final LaborUnionWageGroupsUpdateRequest updateRequest) {
        // Overload resolution picks the wage-groups variant of update from the static type of
        // updateRequest.
        return this.route.update(id, updateRequest);
    }

    // Shares its Java name with the undated read, but the extra date segment gives it its own
    // mapping. The segment must be an ISO date in yyyy-MM-dd form, or conversion fails before the
    // route is called.
    @Operation(summary = "LaborUnionContract.WageGroups for Contract.Id")
    @GetMapping(value = "/{id}/wage_groups/{reference_date}/",
                produces = MediaType.APPLICATION_JSON_VALUE)
    public LaborUnionWageGroupListCommon wageGroupsByContractId(
            @Parameter(description = "LaborUnionContract Id of the WageGroups to retrieve", required = true)
            @PathVariable("id") final long id,
            @Parameter(description = "The Reference Date to determine the current Wage Group Rate", required = true)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
            @PathVariable("reference_date") final LocalDate referenceDate) {
        // The reference date is passed on so the route can choose, as the parameter description
        // states, the wage group rate that applies on that day.
        return this.route.wageGroupsByContractIdAndReferenceDate(id, referenceDate);
    }

    // The path segment named wage_group_rate_id is bound to wageGroupId and passed to the route as
    // a wage group id; all rates of that group are listed.
    @Operation(summary = "LaborUnionContract.WageGroups for Contract.Id")
    @GetMapping(value = "/wage_groups/{wage_group_rate_id}/wage_group_rates/",
                produces = MediaType.APPLICATION_JSON_VALUE)
    public LaborUnionWageGroupRateListCommon wageGroupRatesByWageGroupId(
            @Parameter(description = "Wage Group Id of the Wage Group Rates to retrieve", required = true)
            @PathVariable("wage_group_rate_id") final long wageGroupId) {
        return this.route.wageGroupRatesByWageGroupId(wageGroupId);
    }

    // The path id and the validated body go to the rates variant of route.update, which is chosen
    // by the LaborUnionWageGroupRatesUpdateRequest type.
    @Operation(summary = "LaborUnionContract.WageGroups for Contract.Id")
    @PostMapping(value = "/wage_groups/{wage_group_rate_id}/wage_group_rates/",
                consumes = MediaType.APPLICATION_JSON_VALUE,
                produces = MediaType.APPLICATION_JSON_VALUE)
    public LaborUnionWageGroupRateListCommon updateWageGroupRatesByWageGroupId(
            @Parameter(description = "Wage Group Id of the Wage Group Rates to retrieve", required = true)
            @PathVariable("wage_group_rate_id") final long wageGroupId,
            @RequestBody @Valid final LaborUnionWageGroupRatesUpdateRequest updateRequest) {
        return this.route.update(wageGroupId, updateRequest);
    }

    // Unlike the list endpoints, this returns a single LaborUnionWageGroupRateCommon, the rate the
    // route selects for the given day. The date uses the same yyyy-MM-dd format.
    @Operation(summary = "WageGroups.Rate for Contract.Id")
    @GetMapping(value = "/wage_groups/{wage_group_rate_id}/wage_group_rates/{reference_date}/",
                produces = MediaType.APPLICATION_JSON_VALUE)
    public LaborUnionWageGroupRateCommon wageGroupRatesByWageGroupIdAtDate(
            @Parameter(description = "Wage Group Id of the Wage Group Rates to retrieve", required = true)
            @PathVariable("wage_group_rate_id") final long wageGroupId,
            @Parameter(description = "The Reference Date to determine the current Wage Group Rate", required = true)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
            @PathVariable("reference_date") final LocalDate referenceDate) {
        return this.route.wageGroupRatesByWageGroupIdAndReferenceDate(wageGroupId, referenceDate);
    }


    // Spring fills this constructor at startup; as the only constructor, it needs no extra
    // annotation for injection.
    public LaborUnionContractResource(final LaborUnionContractRoute route) {
        this.route = route;
    }
}
