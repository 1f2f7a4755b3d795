/*
 * Exposes the quotation-entity REST API under /api/v2/erp/qentities and hands every request to a
 * single EntityRoute. Each handler first normalises its inputs: it trims text to empty, swaps
 * absent collections for empty sets and defaults page values. It then returns the route's result
 * unchanged, so all lookup, filtering and persistence happen behind the route. The route is the
 * only instance state, set once by the constructor that Spring calls with the EntityRoute bean.
 * Reads are GET mappings, while creation, updates and the dashboard list use POST with JSON bodies
 * that bean validation checks first.
 */
package de.minerel.erp.service.resource;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;

import de.minerel.erp.common.request.entity.EntityFilterRequest;
import de.minerel.erp.common.request.quotation.QEntityAliasUpdateRequest;
import de.minerel.erp.common.request.quotation.QEntityUpdateRequest;
import de.minerel.erp.common.response.quotation.EntityCommon;
import de.minerel.erp.common.response.quotation.EntityDashboardListCommon;
import de.minerel.erp.common.response.quotation.QEntityAutoCompleteResponse;
import de.minerel.erp.common.response.quotation.QEntityNextAddendumNumberResponse;
import de.minerel.erp.common.response.quotation.QEntityTreePageCommon;
import de.minerel.erp.common.response.quotation.QStagesTreeListCommon;
import de.minerel.erp.common.response.quotation.StageListCommon;
import de.minerel.erp.service.service.route.EntityRoute;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.time.LocalDate;
import java.time.LocalDateTime;

import static org.apache.commons.lang3.StringUtils.trimToEmpty;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * The class-level ApiResponses document the 200, 401, 403 and 404 outcomes for every operation in
 * the generated OpenAPI description; they only describe those statuses and do not produce them.
 */
@Tag(description = "QEntity Management Resource", name = "QEntityResource")
@OpenAPIDefinition(tags = @Tag(name = "QEntityResource", description = "All Operations around QEntites"))
@ApiResponses(value = {
    @ApiResponse(responseCode = "200",
                 description = "Successfully retrieved Entity / List",
                 content = @Content(mediaType = MediaType.APPLICATION_JSON_VALUE)),
    @ApiResponse(responseCode = "401",
                 description = "You are not authorized to view the resource",
                 content = @Content(mediaType = MediaType.APPLICATION_JSON_VALUE)),
    @ApiResponse(responseCode = "403",
                 description = "Accessing the resource you were trying to reach is forbidden",
                 content = @Content(mediaType = MediaType.APPLICATION_JSON_VALUE)),
    @ApiResponse(responseCode = "404",
                 description = "The resource you were trying to reach is not found",
                 content = @Content(mediaType = MediaType.APPLICATION_JSON_VALUE)),
})
@RestController
@RequestMapping("/api/v2/erp/qentities")
@SuppressWarnings("unused")
public class EntityResource
{

  private static final Logger log = LogManager.getLogger(EntityResource.class);
  // Delegate for every endpoint; it is assigned only in the constructor, so each handler relies on
  // Spring having built the resource through that constructor.
  private        EntityRoute route;

  // Tree paging driven by query parameters: page defaults to 0 and size to 100. An omitted
  // filter_customer_id reaches the route as null. filter_text is trimmed, so a missing or blank
  // value becomes the empty string and "  Bau " is passed on as "Bau".
  @Operation(summary = "QEntity Paging")
  @GetMapping(value = "/", produces = MediaType.APPLICATION_JSON_VALUE)
  public QEntityTreePageCommon pageAsTree(@RequestParam(value = "page",
                                                        defaultValue = "0") final int page,
                                          @RequestParam(value = "size",
                                                        defaultValue = "100") final int size,
                                          @RequestParam(value = "filter_text",
                                                        defaultValue = "") final String filterText,
                                          @RequestParam(value = "filter_customer_id",
                                                        required = false) final Long filterCustomerId,
                                          @RequestParam(value = "flag_show_cost_units",
                                                        defaultValue = "false") final boolean flagShowCostUnits,
                                          @RequestParam(value = "flag_include_archived",
                                                        defaultValue = "false") final boolean flagIncludeArchived)
  {
    // The flag_show_cost_units parameter is forwarded to the route as the client sent it.
    return this.route.pageAsTree(page,
                                 size,
                                 trimToEmpty(filterText),
                                 filterCustomerId,
                                 flagShowCostUnits,
                                 flagIncludeArchived);
  }

  // Dashboard list paging driven by a JSON filter body. @Valid makes Spring validate the body and
  // reject the request before this method runs when a constraint fails. Unlike pageAsTree, a
  // missing page here defaults to 1, not 0.
  @Operation(summary = "Entity Paging as List")
  @PostMapping(value = "/_dashboard/",
               consumes = MediaType.APPLICATION_JSON_VALUE,
               produces = MediaType.APPLICATION_JSON_VALUE)
  public EntityDashboardListCommon pageAsList(@RequestBody @Valid final EntityFilterRequest entityFilterRequest)
  {

    // prep inputs
    final Integer               page                          = MoreObjects.firstNonNull(entityFilterRequest.getPage(), 1);
    // firstNonNull keeps the client's size when present and otherwise uses 100; the fallback is
    // never null, so firstNonNull cannot throw here.
    final Integer               size                          = MoreObjects.firstNonNull(entityFilterRequest.getSize(), 100);
    // Null or whitespace-only text becomes "", so the route never receives null for the text
    // filter.
    final String                filterText                    = trimToEmpty(entityFilterRequest.getFilterText());
    // Sort is trimmed the same way, and although it is prepared here it is handed to the route as
    // the last argument of pageAsList.
    final String                sort                          = trimToEmpty(entityFilterRequest.getSort());
    // The four date bounds are passed through exactly as sent and are null whenever the client
    // omits them.
    final LocalDateTime         submissionDateTimeUntil       = entityFilterRequest.getSubmissionDateTimeUntil();
    final LocalDate             plannedSubmissionDateUntil    = entityFilterRequest.getPlannedSubmissionDateUntil();
    final LocalDate             executionPeriodFrom           = entityFilterRequest.getExecutionPeriodFrom();
    final LocalDate             executionPeriodTo             = entityFilterRequest.getExecutionPeriodTo();
    // Each id or state filter that is absent from the body becomes an empty immutable set, so the
    // route can iterate all four filters without null checks; a body with no filters sends four
    // empty sets.
    final Iterable<Long>        filterProjectTeamIds          = MoreObjects.firstNonNull(entityFilterRequest.getFilterProjectTeamIds(),
                                                                                         ImmutableSet.of());
    final Iterable<Long>        filterPersonResponsibleIds    = MoreObjects.firstNonNull(entityFilterRequest.getFilterPersonResponsibleIds(),
                                                                                         ImmutableSet.of());
    final Iterable<Long>        filterCustomerIds             = MoreObjects.firstNonNull(entityFilterRequest.getFilterCustomerIds(),
                                                                                         ImmutableSet.of());
    final Iterable<String>      filterEntityStates   = MoreObjects.firstNonNull(entityFilterRequest.getFilterEntityStates(),
                                                                                         ImmutableSet.of());

    // get data
    return this.route.pageAsList(page,
                                 size,
                                 filterText,
                                 submissionDateTimeUntil,
                                 plannedSubmissionDateUntil,
                                 executionPeriodFrom,
                                 executionPeriodTo,
                                 filterProjectTeamIds,
                                 filterPersonResponsibleIds,
                                 filterCustomerIds,
                                 filterEntityStates,
                                 sort);
  }

  // Single entity by numeric id; a path value that cannot be converted to long is rejected by
  // Spring before the method runs.
  @Operation(summary = "QEntity by Id")
  @GetMapping(value = "/{id}/",
              produces = MediaType.APPLICATION_JSON_VALUE)
  public EntityCommon byId(@PathVariable(value = "id") final long id)
  {
    return this.route.byId(id);
  }

  // Stages of one entity, obtained from the route for the same path id used by byId.
  @Operation(summary = "QEntity.Stages by Id")
  @GetMapping(value = "/{id}/stages/",
              produces = MediaType.APPLICATION_JSON_VALUE)
  public StageListCommon stagesById(@PathVariable(value = "id") final long id)
  {
    return this.route.stagesById(id);
  }

  // Stage tree of one entity, where filter_archived asks the route to leave out stages in the
  // archived state. Because the parameter defaults to "false", a request without it behaves as
  // filterArchived = false.
  @Operation(summary = "Quotation for Id")
  @GetMapping(value = "/{id}/_tree/",
              produces = MediaType.APPLICATION_JSON_VALUE)
  public QStagesTreeListCommon treeById(@PathVariable(value = "id") final long id,
                                        @Parameter(description = "filter archived = true, excludes all stages with state=archived",
                                                   example = "false")
                                        @RequestParam(value = "filter_archived",
                                                      defaultValue = "false") final Boolean filterArchivedCand)
  {
    // The parameter is declared as a Boolean object, and firstNonNull turns a null into false so
    // that the assignment to the primitive boolean cannot fail on unboxing.
    final boolean filterArchived = MoreObjects.firstNonNull(filterArchivedCand,
                                                      false);
    return this.route.treeById(id,
                               filterArchived);
  }

  // POST to the collection path without an id creates an entity through the one-argument
  // route.update. The id-bearing POST below uses the two-argument overload with the same request
  // type.
  @Operation(summary = "Create a QEntity")
  @PostMapping(value = "/",
               consumes = MediaType.APPLICATION_JSON_VALUE,
               produces = MediaType.APPLICATION_JSON_VALUE)
  public @ResponseBody EntityCommon update(@Valid @RequestBody QEntityUpdateRequest updateRequest)
  {
    return this.route.update(updateRequest);
  }

  // Full update of an existing entity: the id comes from the path and the body is the same
  // QEntityUpdateRequest used for creation, validated before the call.
  @Operation(summary = "Update QEntity for a given Id")
  @PostMapping(value = "/{id}/",
               consumes = MediaType.APPLICATION_JSON_VALUE,
               produces = MediaType.APPLICATION_JSON_VALUE)
  public EntityCommon updateForId(@PathVariable(value = "id") final Long id,
                                  @Valid @RequestBody QEntityUpdateRequest updateRequest)
  {
    return this.route.update(id,
                             updateRequest);
  }

  // Shares the Java name updateForId with the full update. Spring tells the two apart by the
  // /_alias/ path segment and Java by the body type, which selects the alias overload of
  // route.update. Renaming either method would leave the URLs unchanged.
  @Operation(summary = "Update QEntity.Alias for a given Id")
  @PostMapping(value = "/{id}/_alias/",
               consumes = MediaType.APPLICATION_JSON_VALUE,
               produces = MediaType.APPLICATION_JSON_VALUE)
  public EntityCommon updateForId(@PathVariable(value = "id") final Long id,
                                  @Valid @RequestBody QEntityAliasUpdateRequest aliasUpdateRequest)
  {
    return this.route.update(id,
                             aliasUpdateRequest);
  }

  // Asks the route for the next free addendum number inside one entity, forwarding
  // exclude_stage_id so that the route can leave that stage out of the determination.
  @Operation(summary = "Determine the next available AddendumNumber within a QEntity for a given Id")
  @GetMapping(value = "/{id}/_next_addendum_number/",
              produces = MediaType.APPLICATION_JSON_VALUE)
  public QEntityNextAddendumNumberResponse nextAddendumNumber(@PathVariable(value = "id") final Long id,
                                                              @Parameter(description = "exclude stage (id) from this determination",
                                                                         example = "")
                                                              @RequestParam(value = "exclude_stage_id",
                                                                            defaultValue = "") final Long excludeStageId)
  {
    return this.route.nextAddendumNumber(id,
                                         excludeStageId);
  }

  // Both the text and the mode are trimmed, so " REPORT " reaches the route as "REPORT" and a
  // blank filter becomes "". The mode defaults to ALL and is not checked here, so values other
  // than the documented ALL and REPORT go to the route as they are.
  @Operation(summary = "QEntity AutoComplete")
  @GetMapping(value = "/_autocomplete/",
              produces = MediaType.APPLICATION_JSON_VALUE)
  public QEntityAutoCompleteResponse autocomplete(@Parameter(description = "filter autocomplete by text") @RequestParam(value = "filter_text",
                                                                                                                        defaultValue = "") final String filterText,
                                                  @Parameter(description = "Mode: ALL = all including inactive, REPORT = Reporting Purposes Only",
                                                             example = "ALL, REPORT")
                                                  @RequestParam(value = "autocomplete_mode",
                                                                defaultValue = "ALL") final String autoCompleteMode)
  {
    return this.route.standardAutoComplete(trimToEmpty(filterText),
                                           trimToEmpty(autoCompleteMode));
  }

  // Sole constructor, which Spring uses to inject the route.
  public EntityResource(final EntityRoute route)
  {
    this.route = route;
  }

}
