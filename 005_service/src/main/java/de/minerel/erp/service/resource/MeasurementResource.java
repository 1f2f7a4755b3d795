/*
 * Exposes measurement operations over HTTP under /api/v1/erp/measurements, turning query, path and
 * body parameters into calls on MeasurementRoute, or on TranspositionRoute for the two transpose
 * endpoints. JSON endpoints return the route's result object as it comes back. Download endpoints
 * get a Pair of a string and a byte array from the route and hand it, with a content type, to
 * AbstractResource.writeToStream, which writes it to the servlet response. The only state is the
 * two injected route references, so calls need no order. Input preparation here is limited to
 * comma splitting, trimming, URL decoding, string-to-flag parsing and removing nulls from id sets.
 */
package de.minerel.erp.service.resource;

import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;

import de.minerel.erp.common.request.invoice.MeasurementValidationRequest;
import de.minerel.erp.common.request.measurement.MeasurementPatchRequest;
import de.minerel.erp.common.request.measurement.MeasurementPositionsStandardToTransposeRequest;
import de.minerel.erp.common.request.measurement.MeasurementPositionsTransposeToStandardRequest;
import de.minerel.erp.common.request.measurement.MeasurementPreliminaryPrintRequest;
import de.minerel.erp.common.request.measurement.MeasurementUpdateRequest;
import de.minerel.erp.common.response.invoice.MeasurementValidationResponse;
import de.minerel.erp.common.response.measurement.MeasurementAvailableStatesCommon;
import de.minerel.erp.common.response.measurement.MeasurementCommon;
import de.minerel.erp.common.response.measurement.MeasurementDuplicateCheckResponse;
import de.minerel.erp.common.response.measurement.MeasurementImportResultListCommon;
import de.minerel.erp.common.response.measurement.MeasurementNumberExistsResponse;
import de.minerel.erp.common.response.measurement.MeasurementPageCommon;
import de.minerel.erp.common.response.measurement.MeasurementPatchResponse;
import de.minerel.erp.common.response.measurement.MeasurementPositionsTransposedCommon;
import de.minerel.erp.common.response.measurement.MeasurementPositionsUntransposedResponse;
import de.minerel.erp.common.response.measurement.MeasurementSearchResultCommon;
import de.minerel.erp.service.model.internal.measurement.EMeasurementPrintTemplate;
import de.minerel.erp.service.service.route.MeasurementRoute;
import de.minerel.erp.service.service.route.TranspositionRoute;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.validation.Valid;

import java.io.IOException;
import java.net.URLDecoder;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.format.annotation.DateTimeFormat.ISO;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Lombok's AllArgsConstructor builds a constructor over the two final route fields, which Spring
 * uses for injection. The class-level ApiResponse annotations document the 200, 401, 403 and 404
 * codes for every operation, and RequestMapping prefixes every path below with
 * /api/v1/erp/measurements.
 */
@Log4j2
@Tag(name = "MeasurementResource", description = "Measurement Management Resource")
@OpenAPIDefinition(tags = {
        @Tag(name = "MeasurementResource", description = "All Operations around Measurements")
})
@ApiResponse(responseCode = "200", description = "Successfully retrieved Entity / List", content = @Content(mediaType = "application/json"))
@ApiResponse(responseCode = "401", description = "You are not authorized to view the resource", content = @Content(mediaType = "application/json"))
@ApiResponse(responseCode = "403", description = "Accessing the resource you were trying to reach is forbidden", content = @Content(mediaType = "application/json"))
@ApiResponse(responseCode = "404", description = "The resource you were trying to reach is not found", content = @Content(mediaType = "application/json"))
@RestController
@RequestMapping(value = "/api/v1/erp/measurements")
@AllArgsConstructor
public class MeasurementResource {

    // Kept as a String because annotation attributes need compile-time constant strings. Spring
    // converts it to the int parameter, and the same value serves as both the default and the
    // Swagger example for transposed_column_amount.
    private static final String TRANSPOSED_PRINT_COLUMN_AMOUNT_DEFAULT = "9";
    // Default for transposed_header_length, held as a String for the same annotation reason and
    // converted by Spring to int 50 when the request leaves the parameter out.
    private static final String TRANSPOSED_PRINT_HEADER_LENGTH = "50";

    // Guava Splitter that splits on commas, trims each piece and drops empty pieces, so " A1, ,B2
    // " gives [A1, B2] and an empty string gives an empty list. Splitter instances are immutable,
    // so one shared static instance serves concurrent requests.
    public static final Splitter COMMA_SPLITTER = Splitter.on(",").trimResults().omitEmptyStrings();

    // Receives every measurement call in this controller except the two transpose endpoints.
    private final MeasurementRoute measurementRoute;
    // Used only by transposeAndGroup and transposeAndUngroup.
    private final TranspositionRoute transpositionRoute;

    /**
     * Retrieves a List (Page) of Measurements
     *
     * @param page                     page Number
     * @param size                     size of returned list
     * @param filterText               filter Measurements (any Text)
     * @param filterStageId            filter Measurements by Stage.Id
     * @param filterUserId             filter Measurements by Assigned User
     * @param filterProjectExecutionFrom the Project Execution Date FROM (Overlapping)
     * @param filterProjectExecutionTo   the Project Execution Date TO (Overlapping)
     * @param optionRecent             only retrieve recently created Measurements
     * @param optionIncludeDeleted     include deleted measurements
     * @return MeasurementPage (of type MeasurementCommon)
     */
    @Operation(summary = "Measurement List / Paging",
            responses = @ApiResponse(content = @Content(schema = @Schema(implementation = MeasurementPageCommon.class))))
    @GetMapping(value = {"/"}, produces = "application/json", consumes = {})
    public MeasurementPageCommon list(@RequestParam(value = "page", defaultValue = "0") final int page,
                                      @RequestParam(value = "size", defaultValue = "1000") final int size,
                                      @Parameter(description = "filter Measurements by any Text") @RequestParam(value = "filter_text", defaultValue = "") final String filterText,
                                      @Parameter(description = "filter Measurements by Stage Id") @RequestParam(value = "filter_stage_id", defaultValue = "") final Long filterStageId,
                                      @Parameter(description = "filter Measurements with Cost Center (Employee at Project Begin)") @RequestParam(value = "filter_cost_center", defaultValue = "") final String filterCostCenter,
                                      @Parameter(description = "filter Measurements with Positions by Position Number / ShortText") @RequestParam(value = "filter_position", defaultValue = "") final String filterPositionNumber,
                                      @Parameter(description = "filter Measurements by Assigned User") @RequestParam(value = "filter_user_id", defaultValue = "") final Long filterUserId,
                                      @Parameter(description = "filter Measurements with Project Execution Date FROM (Overlapping)", example = "ISO DATE - YYYY-MM-DD") @RequestParam(value = "filter_execution_period_from", defaultValue = "") @DateTimeFormat(iso = ISO.DATE) final LocalDate filterProjectExecutionFrom,
                                      @Parameter(description = "filter Measurements with Project Execution Date TO (Overlapping)", example = "ISO DATE - YYYY-MM-DD") @RequestParam(value = "filter_execution_period_to", defaultValue = "") @DateTimeFormat(iso = ISO.DATE) final LocalDate filterProjectExecutionTo,
                                      @Parameter(description = "filter Measurements with Accounting Month", example = "ISO DATE - YYYY-MM-DD") @RequestParam(value = "filter_accounting_month", defaultValue = "") @DateTimeFormat(iso = ISO.DATE) final LocalDate filterAccountingMonth,
                                      @Parameter(description = "filter Measurements by PSX CS ReferenceId") @RequestParam(value = "filter_psx_construction_site_reference_ids", defaultValue = "") final String filterPssConstructionSiteReferenceIds,
                                      @Parameter(description = "filter Measurements by PSX RO ReferenceId") @RequestParam(value = "filter_psx_release_order_reference_ids", defaultValue = "") final String filterPssReleaseOrderReferenceIds,
                                      @Parameter(description = "only show measurements with state 'TEMPORARY'") @RequestParam(name = "option_show_only_temporary", defaultValue = "false") final Boolean optionShowOnlyTemporary,
                                      @Parameter(description = "only show my measurements (created by login / assigned to login)") @RequestParam(name = "option_my_measurements", defaultValue = "false") final Boolean optionMyMeasurements,
                                      @Parameter(description = "only show recent measurements (created within a configured time period (e.g. 90 days))") @RequestParam(name = "option_recent", defaultValue = "false") final Boolean optionRecent,
                                      @Parameter(description = "include deleted measurements") @RequestParam(name = "option_include_deleted", defaultValue = "false") final Boolean optionIncludeDeleted) throws IOException {

        // split multiple values manually...
        List<String> psxConstructionSiteReferenceIds = COMMA_SPLITTER.splitToList(filterPssConstructionSiteReferenceIds);
        // The two reference-id parameters default to "", which the splitter turns into an empty
        // list rather than null. The route therefore always receives a list; for example
        // "CS1,CS2,,CS3" becomes [CS1, CS2, CS3].
        List<String> psxReleaseOrderReferenceIds = COMMA_SPLITTER.splitToList(filterPssReleaseOrderReferenceIds);

        // Free-text filters pass through trimToEmpty, so "  abc " becomes "abc" and a missing
        // value becomes "". Long and LocalDate parameters whose default is "" are bound as null by
        // Spring when absent, so the route must treat null ids and dates as "no filter". A date
        // that is not ISO yyyy-MM-dd fails binding before this method runs.
        return this.measurementRoute.page(page,
                size,
                StringUtils.trimToEmpty(filterText),
                filterStageId,
                StringUtils.trimToEmpty(filterCostCenter),
                StringUtils.trimToEmpty(filterPositionNumber),
                filterUserId,
                filterProjectExecutionFrom,
                filterProjectExecutionTo,
                filterAccountingMonth,
                psxConstructionSiteReferenceIds,
                psxReleaseOrderReferenceIds,
                optionShowOnlyTemporary,
                optionMyMeasurements,
                optionRecent,
                optionIncludeDeleted);
    }

    /**
     * XLS Export of Measurements
     *
     * @param page                       page Number
     * @param size                       size of returned list
     * @param filterText                 filter Measurements (any Text)
     * @param filterQuotationNumber      filter Measurements by QuotationNumber
     * @param filterPositionNumber       filter Measurements with Positions by Position Number
     * @param filterCostCenter           filter Measurements with Cost Center (Employee at Project Begin)
     * @param filterEntityId             filter Measurements by QEntity.Id
     * @param filterProjectExecutionFrom the Project Execution Date FROM (Overlapping)
     * @param filterProjectExecutionTo   the Project Execution Date TO (Overlapping)
     * @param optionShowOnlyTemporary    only retrieve Measurements with Temporary state
     * @param optionMyMeasurements       only retrieve my Measurements
     * @param optionRecent               only retrieve recently created Measurements
     * @param optionIncludeDeleted       include deleted measurements
     * @param optionLastViewed           only show last viewed measurements of current user
     * @param response                   Servlet Response
     * @throws IOException thrown if any error occurs
     */
    @Operation(summary = "Measurement Export as XLS")
    @GetMapping(value = {"/_xls/"}, produces = {"application/octet-stream"}, consumes = {})
    public void xls(@RequestParam(value = "page", defaultValue = "0") final int page,
                    @RequestParam(value = "size", defaultValue = "1000") final int size,
                    @Parameter(description = "filter Measurements by any Text") @RequestParam(value = "filter_text", defaultValue = "") final String filterText,
                    @Parameter(description = "filter Measurements by Quotation Number") @RequestParam(value = "filter_quotation_number", defaultValue = "") final String filterQuotationNumber,
                    @Parameter(description = "filter Measurements with Cost Center (Employee at Project Begin)") @RequestParam(value = "filter_cost_center", defaultValue = "") final String filterCostCenter,
                    @Parameter(description = "filter Measurements with Positions by Position Number") @RequestParam(value = "filter_position_number", defaultValue = "") final String filterPositionNumber,
                    @Parameter(description = "filter Measurements by Assigned User") @RequestParam(value = "filter_user_id", defaultValue = "") final Long filterUserId,
                    @Parameter(description = "filter Measurements with Project Execution Date FROM (Overlapping)", example = "ISO DATE - YYYY-MM-DD") @RequestParam(value = "filter_execution_period_from", defaultValue = "") @DateTimeFormat(iso = ISO.DATE) final LocalDate filterProjectExecutionFrom,
                    @Parameter(description = "filter Measurements with Project Execution Date TO (Overlapping)", example = "ISO DATE - YYYY-MM-DD") @RequestParam(value = "filter_execution_period_to", defaultValue = "") @DateTimeFormat(iso = ISO.DATE) final LocalDate filterProjectExecutionTo,
                    @Parameter(description = "filter Measurements with Accounting Month", example = "ISO DATE - YYYY-MM-DD") @RequestParam(value = "filter_accounting_month", defaultValue = "") @DateTimeFormat(iso = ISO.DATE) final LocalDate filterAccountingMonth,
                    @Parameter(description = "filter Measurements by QEntity.Id") @RequestParam(value = "filter_qentity_id", defaultValue = "") final Long filterEntityId,
                    @Parameter(description = "filter Measurements by Stage.Id") @RequestParam(value = "filter_stage_id", defaultValue = "") final Long filterStageId,
                    @Parameter(description = "filter Measurements by ProjectId") @RequestParam(value = "filter_project_id", defaultValue = "") final Long filterProjectId,
                    @Parameter(description = "only show measurements with state 'TEMPORARY'") @RequestParam(name = "option_show_only_temporary", defaultValue = "false") final Boolean optionShowOnlyTemporary,
                    @Parameter(description = "only show my measurements (created by login / assigned to login)") @RequestParam(name = "option_my_measurements", defaultValue = "false") final Boolean optionMyMeasurements,
                    @Parameter(description = "only show recent measurements (created within a configured time period (e.g. 90 days))") @RequestParam(name = "option_recent", defaultValue = "false") final Boolean optionRecent,
                    @Parameter(description = "include deleted measurements") @RequestParam(name = "option_include_deleted", defaultValue = "false") final Boolean optionIncludeDeleted,
                    @Parameter(description = "only show recent measurements (created within a configured time period (e.g. 90 days))") @RequestParam(name = "option_last_viewed", defaultValue = "false") final Boolean optionLastViewed,
                    final HttpServletResponse response) throws IOException {

        // Unlike list, this export passes the text filters to the route exactly as received,
        // without trimming. It also carries filters that list lacks: quotation number, entity id,
        // project id and the last-viewed flag. The route returns a Pair of a string and the XLS
        // bytes.
        final Pair<String, byte[]> content = this.measurementRoute.exportToXLS(page,
                size,
                filterText,
                filterQuotationNumber,
                filterCostCenter,
                filterPositionNumber,
                filterEntityId,
                filterStageId,
                filterProjectId,
                filterUserId,
                filterProjectExecutionFrom,
                filterProjectExecutionTo,
                filterAccountingMonth,
                optionShowOnlyTemporary,
                optionMyMeasurements,
                optionRecent,
                optionIncludeDeleted,
                optionLastViewed);
        // Streams the route's Pair to the response as application/octet-stream; the method itself
        // returns nothing because the body is written directly.
        AbstractResource.writeToStream(response, content, "application/octet-stream");
    }

    // GAEB D11 export for a single measurement; a non-numeric id fails long binding before the
    // route is called.
    @Operation(summary = "Measurement Export as GAEB/D11")
    @GetMapping(value = {"/{id}/_gaeb/d11/"}, produces = MediaType.TEXT_PLAIN_VALUE, consumes = {})
    public void gaebD11(@PathVariable(value = "id") final long id, final HttpServletResponse response) throws IOException {
        // The route builds the D11 content for the id and returns it as a Pair of a string and the
        // file bytes.
        final Pair<String, byte[]> content = this.measurementRoute.exportToD11(id);
        // Written with text/plain, matching the produces value of this mapping.
        AbstractResource.writeToStream(response, content, MediaType.TEXT_PLAIN_VALUE);
    }

    // GAEB X31 export for a single measurement, following the same route-then-stream steps as the
    // D11 endpoint.
    @Operation(summary = "Measurement Export as GAEB/X31")
    @GetMapping(value = {"/{id}/_gaeb/x31/"}, produces = MediaType.APPLICATION_XML_VALUE, consumes = {})
    public void gaebX31(@PathVariable(value = "id") final long id, final HttpServletResponse response) throws IOException {
        // The route builds the X31 content for the id, returned in the same Pair shape as the
        // other exports.
        final Pair<String, byte[]> content = this.measurementRoute.exportToX31(id);
        // The Pair goes to writeToStream unchanged, with the content type given here.
        AbstractResource.writeToStream(response, content, MediaType.TEXT_PLAIN_VALUE);
    }

    // Search endpoint with a default page size of 100, compared with 1000 for list and xls. An
    // absent q reaches the route as "".
    @Operation(summary = "Measurement Search",
            responses = @ApiResponse(content = @Content(schema = @Schema(implementation = MeasurementSearchResultCommon.class))))
    @GetMapping(value = {"/_search/"}, produces = "application/json")
    public MeasurementSearchResultCommon search(@RequestParam(value = "page", defaultValue = "0") final int page,
                                                @RequestParam(value = "size", defaultValue = "100") final int size,
                                                @RequestParam(value = "q", defaultValue = "") final String query,
                                                @RequestParam(value = "include_deleted", defaultValue = "false") final boolean includeDeleted) {

        // Passes the query string without trimming. include_deleted is a primitive boolean, so an
        // absent value is false and never null.
        return this.measurementRoute.search(page, size, query, includeDeleted);
    }

    /**
     * Retrieves a Measurement by Id
     *
     * @param id the id of the Measurement to retrieve
     * @return a MeasurementCommon
     */
    @Operation(summary = "Measurement for Id")
    @GetMapping(value = {"/{id}/"}, produces = "application/json", consumes = {})
    public MeasurementCommon getById(@Parameter(description = "Measurement Id of the Measurement to retrieve", required = true)
                                     @PathVariable("id") final long id) {
        // Lookup by numeric id. Resolving a missing measurement is left to the route.
        return this.measurementRoute.byId(id);
    }

    /**
     * Duplicates a Measurement by Id
     *
     * @param id the id of the Measurement to duplicate
     * @return a MeasurementCommon
     */
    @Operation(summary = "Measurement Duplication for Id")
    @PostMapping(value = {"/{id}/_duplicate/"}, produces = "application/json")
    public MeasurementCommon duplicateById(@Parameter(description = "Measurement Id of the Measurement to duplicate", required = true)
                                           @PathVariable("id") final long id,
                                           @Parameter(description = "Flag to allow Partial Copy", example = "false, true")
                                           @RequestParam(name = "option_allow_partial_copy", defaultValue = "false") final String allowPartialCopyString,
                                           @Parameter(description = "Include Release Order in Copy Operation", example = "true")
                                           @RequestParam(name = "include_release_order", defaultValue = "true") final boolean includeReleaseOrder,
                                           @Parameter(description = "Include Positions in Copy Operation", example = "true")
                                           @RequestParam(name = "include_positions", defaultValue = "true") final boolean includePositions,
                                           @Parameter(description = "Copy Amounts in Copy Operation", example = "false")
                                           @RequestParam(name = "option_copy_amounts", defaultValue = "false") final boolean optionCopyAmounts,
                                           @Parameter(description = "Stage into Copy", example = "", required = false)
                                           @RequestParam(name = "target_stage_id", defaultValue = "", required = false) final Long targetStageId) {
        // Only "true" in any letter case counts as true, and equalsIgnoreCase is null-safe. A
        // boolean parameter would also let Spring read "yes", "on" or "1" as true, but here those
        // values, like "false", give false.
        final boolean allowPartialCopy = StringUtils.equalsIgnoreCase(allowPartialCopyString, "true");
        // targetStageId is null when target_stage_id is absent or empty. The other three flags are
        // primitive booleans with defaults: release order and positions are included, and amounts
        // are not copied.
        return this.measurementRoute.duplicate(id, targetStageId, allowPartialCopy, includeReleaseOrder, includePositions, optionCopyAmounts);
    }

    /**
     * Moves a Measurement by Id
     *
     * @param id the id of the Measurement to move
     * @return a MeasurementCommon
     */
    @Operation(summary = "Measurement Duplication for Id")
    @PostMapping(value = {"/{id}/_move/"}, produces = "application/json")
    public MeasurementCommon moveById(@Parameter(description = "Measurement Id of the Measurement to duplicate", required = true)
                                      @PathVariable("id") final long id,
                                      @Parameter(description = "Flag to allow Partial Copy", example = "false, true")
                                      @RequestParam(name = "option_allow_partial_copy", defaultValue = "false") final String allowPartialCopyString,
                                      @Parameter(description = "Include Release Order in Copy Operation", example = "true")
                                      @RequestParam(name = "include_release_order", defaultValue = "true") final boolean includeReleaseOrder,
                                      @Parameter(description = "Include Positions in Copy Operation", example = "true")
                                      @RequestParam(name = "include_positions", defaultValue = "true") final boolean includePositions,
                                      @Parameter(description = "Copy Amounts in Copy Operation", example = "false")
                                      @RequestParam(name = "option_copy_amounts", defaultValue = "false") final boolean optionCopyAmounts,
                                      @Parameter(description = "Stage into Move to", example = "", required = false)
                                      @RequestParam(name = "target_stage_id", defaultValue = "", required = false) final Long targetStageId) {
        // Parses the partial-copy flag the same way as duplicateById, so only "true" in any case
        // enables it.
        final boolean allowPartialCopy = StringUtils.equalsIgnoreCase(allowPartialCopyString, "true");
        // Takes the same argument list as duplicate, in the same order, but calls the route's move
        // operation.
        return this.measurementRoute.move(id, targetStageId, allowPartialCopy, includeReleaseOrder, includePositions, optionCopyAmounts);
    }

    /**
     * Checks whether a Measurement Number exists
     *
     * @param measurementNumber the Measurement Number to check
     * @return a MeasurementNumberExistsResponse
     */
    @Operation(summary = "Measurement Number Exists Check")
    @GetMapping(value = {"/measurementNumber={measurementNumber}/_exists/"}, produces = "application/json")
    public MeasurementNumberExistsResponse existsCheck(@Parameter(description = "Measurement Number of the Measurement to retrieve", required = true)
                                                       @PathVariable(value = "measurementNumber") final String measurementNumber) {
        // The measurement number is passed as Spring bound it, without the extra URLDecoder step
        // that getByMeasurementNumber applies.
        return this.measurementRoute.existsCheck(measurementNumber);
    }

    /**
     * Checks if the given measurement should get copies/moved
     *
     * @param id the id of the Measurement to duplicate
     * @return a MeasurementDuplicateCheckResponse
     */
    @Operation(summary = "Measurement Duplication for Id")
    @GetMapping(value = {"/{id}/_duplicate_check/"}, produces = "application/json")
    public MeasurementDuplicateCheckResponse duplicateByIdCheck(@Parameter(description = "Measurement Id of the Measurement to duplicate", required = true)
                                                                @PathVariable("id") final long id,
                                                                @Parameter(description = "Stage into Copy/Move too", example = "", required = false)
                                                                @RequestParam(name = "target_stage_id", defaultValue = "", required = false) final Long targetStageId) {
        // Runs the route's check for the same id and optional target stage that duplicate and move
        // accept; targetStageId is null when absent.
        return this.measurementRoute.duplicateCheck(id, targetStageId);
    }

    /**
     * Retrieves a Measurement by MeasurementNumber
     *
     * @param measurementNumber the measurementNumber of the Measurement to retrieve
     * @return a MeasurementCommon
     */
    @Operation(summary = "Measurement for Measurement Number")
    @GetMapping(value = {"/measurementNumber={measurementNumber}/"}, produces = "application/json", consumes = {})
    public MeasurementCommon getByMeasurementNumber(@Parameter(description = "Measurement Number of the Measurement to retrieve", required = true)
                                                    @PathVariable(value = "measurementNumber") final String measurementNumber) {
        // URLDecoder runs on the value Spring has already bound, turning %xx escapes into
        // characters and '+' into a space. So "A+B" becomes "A B", and a client that sends
        // "A%252F1" ends up with "A/1". A malformed escape such as "%zz" makes decode throw
        // IllegalArgumentException.
        String decodedMeasurementNumber = URLDecoder.decode(measurementNumber, Charsets.UTF_8);
        // The route receives the decoded number, so lookups match stored numbers that contain
        // spaces or slashes.
        return this.measurementRoute.byMeasurementNumber(decodedMeasurementNumber);
    }

    /**
     * Updates a Measurement by Id
     *
     * @param id                the Id of the Measurement to update
     * @param measurementUpdateRequest the Measurement Update Request Object
     * @return a MeasurementCommon
     */
    @Operation(summary = "Update Measurement for Id")
    @PostMapping(value = {"/{id}/"}, produces = "application/json", consumes = "application/json")
    public MeasurementCommon updateForId(@Parameter(description = "Measurement Id of the Measurement to Update", required = true)
                                         @PathVariable(value = "id") final long id,
                                         @Parameter(description = "The Measurement Update Request Object", required = true)
                                         @Valid @RequestBody final MeasurementUpdateRequest measurementUpdateRequest) {
        // With @Valid, bean validation runs on the request body before this method is entered. A
        // body that fails its constraints is rejected with a validation exception and never
        // reaches the route.
        return this.measurementRoute.update(id, measurementUpdateRequest);
    }

    /**
     * Updates a Measurements State by Id
     *
     * @param id              the Id of the Measurement to update
     * @param newStateCandidate the new State for the Measurement
     * @return a MeasurementCommon
     */
    @Operation(summary = "Set new State for Measurement with Id")
    @PostMapping(value = {"/{id}/_state/{new_state}/"}, produces = "application/json", consumes = "application/json")
    public MeasurementCommon updateStateForId(@Parameter(description = "Measurement Id of the Measurement to Change State", required = true)
                                              @PathVariable(value = "id") final long id,
                                              @Parameter(description = "new State for Measurement", example = "TEMPORARY,APPROVED,ACCOUNTED,CLOSED,WAITING_FOR_APPROVAL,IN_ACCOUNTING", required = true)
                                              @PathVariable(value = "new_state") final String newStateCandidate) {
        // The new state arrives as a raw path string. The route interprets it, and the Swagger
        // example lists the state names it is documented to take.
        return this.measurementRoute.updateStateForId(id, newStateCandidate);
    }

    /**
     * Updates a Measurements State by MeasurementNumber
     *
     * @param measurementNumber the measurementNumber of the Measurement to update
     * @param newStateCandidate the new State for the Measurement.
     * @return a MeasurementCommon
     */
    @Operation(summary = "Set new State for Measurement with Measurement Number")
    @PostMapping(value = {"/measurementNumber={measurementNumber}/_state/{new_state}/"}, produces = "application/json", consumes = "application/json")
    public MeasurementCommon updateStateForMeasurementNumber(@Parameter(description = "Measurement Number of the Measurement to Change State", required = true)
                                                             @PathVariable(value = "measurementNumber") final String measurementNumber,
                                                             @Parameter(description = "new State for Measurement", example = "TEMPORARY,APPROVED,ACCOUNTED,CLOSED,WAITING_FOR_APPROVAL,IN_ACCOUNTING", required = true)
                                                             @PathVariable(value = "new_state") final String newStateCandidate) {
        // Same state change keyed by measurement number. The number is passed without the URL
        // decoding that getByMeasurementNumber performs.
        return this.measurementRoute.updateStateForMeasurementNumber(measurementNumber, newStateCandidate);
    }

    /**
     * Deletes a Measurement by Id
     *
     * @param id the Id of the Measurement to delete
     * @return a MeasurementCommon (deleted)
     */
    @Operation(summary = "Delete Measurement By Id")
    @DeleteMapping(value = {"/{id}/"}, produces = "application/json", consumes = {})
    public MeasurementCommon deleteById(@Parameter(description = "Measurement Id of the Measurement to Delete", required = true)
                                        @PathVariable(value = "id") final long id) {
        // Returns the measurement object the route hands back after deleting it.
        return this.measurementRoute.delete(id);
    }

    /**
     * Creates a Measurement Object
     *
     * @param measurementUpdateRequest the Measurement Update Request Object
     * @return a MeasurementCommon
     */
    @Operation(summary = "Create a Measurement")
    @PostMapping(value = {"/"}, produces = "application/json", consumes = "application/json")
    public MeasurementCommon create(@Parameter(description = "The Measurement Update Request Object", required = true)
                                    @Valid @RequestBody final MeasurementUpdateRequest measurementUpdateRequest) {
        // Creation reuses the update request type and its validation; no id is given, so the route
        // decides the new measurement's identity.
        return this.measurementRoute.create(measurementUpdateRequest);
    }

    /**
     * Handles an upload of an XLS File and returns measurement values for creating a new measurement
     *
     * @param multiPartFiles binary HTTP multi part upload of a XLS sheet
     * @return new instance of a Measurement Object (not persisted)
     */
    @Operation(summary = "Create an initial Measurement Object based on XLS Upload")
    @PostMapping("/_from_xls/")
    public MeasurementImportResultListCommon handleFileUpload(@RequestParam(value = "multiPartFile") final MultipartFile[] multiPartFiles) {
        // Every multipart part named multiPartFile lands in the array, and the whole array goes to
        // the route in one call, which returns one result list for all files.
        return this.measurementRoute.fromFile(multiPartFiles);
    }

    /**
     * Exports a Measurement as CSV
     *
     * @param id            the Id of the Measurement to Export as CSV
     * @param csvExportType the csvExportType of the Export
     * @param response      the Servlet HTTP Response
     * @throws IOException typically if the CSV Generation fails / or the data somehow can not be obtained.
     */
    @Operation(summary = "Measurement Export by CSV for Id")
    @GetMapping(value = {"/{id}/_csv/{csvExportType}/"}, produces = "text/csv", consumes = {})
    public void csvById(@Parameter(description = "Measurement Id of the Measurement to exported as CSV", required = true)
                        @PathVariable(value = "id") final long id,
                        @Parameter(description = "CSV Export Type of the CSV", required = true)
                        @PathVariable(value = "csvExportType") final String csvExportType,
                        final HttpServletResponse response) throws IOException {

        // csvExportType is a free path string that the route interprets to choose the CSV layout
        // for the given id.
        final Pair<String, byte[]> content = this.measurementRoute.csv(id, csvExportType);
        // Streams the CSV bytes with content type text/csv.
        AbstractResource.writeToStream(response, content, "text/csv");
    }

    // Bill-of-quantities XLS download for one measurement in the cluster35 layout; the path
    // variable is named measurement_id, not id.
    @Operation(summary = "Measurement XLS Download / BOQ for CLUSTER35 by Id")
    @GetMapping(value = {"/{measurement_id}/_xls/cluster35/"}, produces = {"application/octet-stream"})
    public void xlsCluster35ById(@Parameter(description = "Measurement Id of the Measurement to exported as XLS", required = true)
                                 @PathVariable(value = "measurement_id") final long id,
                                 final HttpServletResponse response) throws IOException {

        // The route builds the cluster35 workbook and returns the usual Pair of a string and
        // bytes.
        final Pair<String, byte[]> content = this.measurementRoute.boqXLSCluster35(id);
        // Written as application/octet-stream, like the other XLS downloads.
        AbstractResource.writeToStream(response, content, "application/octet-stream");
    }

    // Bill-of-quantities XLS download for one measurement in the subcontractor layout, bound
    // through the measurement_id path variable.
    @Operation(summary = "Measurement XLS Download / BOQ for SubContractor by Id")
    @GetMapping(value = {"/{measurement_id}/_xls/subcontractor/"}, produces = {"application/octet-stream"})
    public void xlsSubContractorById(@Parameter(description = "Measurement Id of the Measurement to exported as XLS", required = true)
                                     @PathVariable(value = "measurement_id") final long id,
                                     final HttpServletResponse response) throws IOException {

        // The route builds the subcontractor workbook for the id.
        final Pair<String, byte[]> content = this.measurementRoute.boqXLSSubContractor(id);
        // Streams the subcontractor workbook as application/octet-stream.
        AbstractResource.writeToStream(response, content, "application/octet-stream");
    }

    /**
     * Prints a Measurement by Id as PDF
     *
     * @param id                  the Id of the Measurement / MeasurementImpl.id
     * @param printTemplate       the measurement print template {@link EMeasurementPrintTemplate}
     * @param printFontSize       the print font size
     * @param optionPrintInternalWage flag: shall we print wage?
     * @param optionPrintOverallValue flag: shall we print the total value?
     * @param optionFillUpTable   flag: shall we fill up the measurement with empty pages
     * @param overridePrintDate   the date to be printed as measurement date
     * @param transposedColumnAmount the column count of transposed print
     * @param transposedHeaderLength the max length of the surrogate position in the header
     * @param optionOverrideContractor Option to override the Contractor
     * @param overrideContractorId     the Contractor ID to use instead
     * @param allRequestParams    all request Parameters
     * @param response            the Servlet HTTP Response
     * @throws IOException typically if the Printing fails / or the data somehow can not be obtained.
     */
    @Operation(summary = "Print Measurement Id")
    @GetMapping(value = {"/{id}/_print/"})
    public void printId(@Parameter(description = "Measurement Id of the Measurement to Print", required = true)
                        @PathVariable(value = "id") final long id,
                        @Parameter(description = "Printing Template", example = "[STANDARD, GROUPED, TRANSPOSED]", required = true)
                        @RequestParam(value = "print_template", defaultValue = "STANDARD", required = false) final String printTemplate,
                        @Parameter(description = "Print Font Size", example = "[DEFAULT, SMALLER, SMALLEST]", required = true)
                        @RequestParam(value = "print_font_size", defaultValue = "DEFAULT", required = false) final String printFontSize,
                        @Parameter(description = "Option print Wage", example = "false")
                        @RequestParam(name = "option_print_internal_wage", defaultValue = "false") final boolean optionPrintInternalWage,
                        @Parameter(description = "Option print Wage", example = "false")
                        @RequestParam(name = "option_print_overall_value", defaultValue = "false") final boolean optionPrintOverallValue,
                        @Parameter(description = "Option FillUp Table", example = "false")
                        @RequestParam(name = "option_fillup_table", defaultValue = "false") final boolean optionFillUpTable,
                        @Parameter(description = "Option Check on Free From Defects", example = "false")
                        @RequestParam(name = "option_free_from_defects_checked", defaultValue = "false") final boolean optionFreeFromDefectsChecked,
                        @Parameter(description = "Option Check on Work is Accepted", example = "false")
                        @RequestParam(name = "option_work_is_accepted_checked", defaultValue = "false") final boolean optionWorkIsAcceptedChecked,
                        @Parameter(description = "Option Check on Transfer of Perils", example = "false")
                        @RequestParam(name = "option_transfer_of_peril_checked", defaultValue = "false") final boolean optionTransferOfPerilsChecked,
                        @Parameter(description = "Option Print Header Remarks", example = "false")
                        @RequestParam(name = "option_print_header_remarks", defaultValue = "false") final boolean optionPrintHeaderRemarks,
                        @Parameter(description = "Option Print Reduced Surrogate Position Number (without Alt Flag)", example = "false")
                        @RequestParam(name = "option_print_reduced_surrogate_position_number", defaultValue = "false") final boolean optionPrintReducedSurrogatePositionNumber,
                        @Parameter(description = "Option Print Squad", example = "true")
                        @RequestParam(name = "option_print_squad", defaultValue = "true") final boolean optionPrintSquad,
                        @Parameter(description = "Option Print Jumbo instead of JUMBO_*", example = "true")
                        @RequestParam(name = "option_print_jumbo_a", defaultValue = "true") final boolean optionPrintJumboA,
                        @RequestParam(name = "option_print_jumbo_b", defaultValue = "true") final boolean optionPrintJumboB,
                        @Parameter(description = "Date to be Printed", example = "ISO Date Format yyyy-MM-dd")
                        @DateTimeFormat(iso = ISO.DATE) @RequestParam(name = "override_print_date", defaultValue = "") final LocalDate overridePrintDate,
                        @Parameter(description = "Transposed Print Column Amount", example = TRANSPOSED_PRINT_COLUMN_AMOUNT_DEFAULT)
                        @RequestParam(name = "transposed_column_amount", defaultValue = TRANSPOSED_PRINT_COLUMN_AMOUNT_DEFAULT) final int transposedColumnAmount,
                        @Parameter(description = "Transposed Print Header Length", example = TRANSPOSED_PRINT_HEADER_LENGTH)
                        @RequestParam(name = "transposed_header_length", defaultValue = TRANSPOSED_PRINT_HEADER_LENGTH) final int transposedHeaderLength,
                        @Parameter(description = "Option Print Override Contractor", example = "true")
                        @RequestParam(name = "option_override_contractor", required = false, defaultValue = "true") final boolean optionOverrideContractor,
                        @Parameter(description = "Override Contractor ID", example = "1")
                        @RequestParam(name = "override_contractor_id", required = false) final Long overrideContractorId,
                        @RequestParam final Map<String, String> allRequestParams,
                        final HttpServletResponse response) throws IOException {

        // Only the template, font size, print date, transposed sizes and contractor id are passed
        // as typed values. The boolean options reach the route only through allRequestParams,
        // which Spring fills with the query parameters actually sent, as strings. A flag left out
        // of the request is therefore missing from the map rather than carrying its declared
        // default. Defaults that do apply are STANDARD, DEFAULT, 9 columns and header length 50;
        // the print date and contractor id are null when absent.
        final Pair<String, byte[]> pdfContent = this.measurementRoute.print(
                id,
                printTemplate,
                printFontSize,
                allRequestParams,
                overridePrintDate,
                transposedColumnAmount,
                transposedHeaderLength,
                overrideContractorId
        );
        // The route's PDF Pair is streamed with content type application/pdf.
        AbstractResource.writeToStream(response, pdfContent, "application/pdf");
    }

    /**
     *
     * @param printRequest
     *       the print request specifying the Measurements to be printed
     * @param response the servlet response
     * @throws IOException thrown if anything goes wrong
     */
    @Operation(summary = "Print File(s) into PDF by Measurement Ids", description = "")
    @PostMapping(value = {"/_print/"}, produces = {"application/pdf"}, consumes = "application/json")
    public void printInvoicesIntoZIP(
            @Parameter(description = "Measurement Ids to be printed") @RequestBody @Valid final MeasurementPreliminaryPrintRequest printRequest,
            final HttpServletResponse response) throws IOException {

        // ensure non null values within the given set (lenient)
        final Iterable<Long> safeLongs = MoreObjects.firstNonNull(printRequest.getMeasurementIds(), ImmutableSet.<Long>of())
                .stream()
                .filter(Objects::nonNull)
                .collect(ImmutableSet.toImmutableSet());

        // The id set built above maps a null id list to an empty set, drops null elements and
        // merges duplicates, so [3, null, 3, 5] becomes {3, 5}. The ids are printed with the
        // PRELIMINARY template name, and null is passed as the third argument.
        final Pair<String, byte[]> pdfContent = this.measurementRoute.print(
                safeLongs,
                EMeasurementPrintTemplate.PRELIMINARY.name(),
                null
        );
        // Writes the combined PDF with application/pdf, matching the mapping's produces value.
        AbstractResource.writeToStream(response, pdfContent, "application/pdf");

    }

    /**
     *
     * @param measurementRequest
     *       the request specifying the Measurements to be exported
     * @param response the servlet response
     * @throws IOException thrown if anything goes wrong
     */
    @Operation(summary = "Export all measurement into a Customer Template (xlsx)")
    @PostMapping(value = {"/_customer_template/"}, produces = {"*/*"}, consumes = "application/json")
    public void exportMeasurementFromCustomerTemplate(
            @Parameter(description = "Measurement Ids to be Exported into the Customer Template") @RequestBody @Valid final MeasurementPreliminaryPrintRequest measurementRequest,
            final HttpServletResponse response) throws IOException {

        // Same cleanup as the preliminary print: a null list becomes an empty set, nulls are
        // removed and duplicates merged, e.g. [7, 7, null] gives {7}. firstNonNull cannot fail
        // here because its second argument is never null.
        final Iterable<Long> safeLongs = MoreObjects.firstNonNull(measurementRequest.getMeasurementIds(), ImmutableSet.<Long>of())
                .stream()
                .filter(Objects::nonNull)
                .collect(ImmutableSet.toImmutableSet());

        // The route returns a Triple rather than a Pair because it also supplies the content type
        // of the generated file.
        final Triple<String, String, byte[]> exported = this.measurementRoute.exportCustomerTemplate(safeLongs);

        // The middle and right elements form the Pair that writeToStream expects.
        Pair<String, byte[]> pair = Pair.of(exported.getMiddle(), exported.getRight());

        AbstractResource.writeToStream(response, pair, exported.getLeft());
    }

    // Converts the standard positions view in the request body into the grouped, transposed form.
    // The measurement is identified inside the body, not in the path.
    @Operation(summary = "Transpose Ungrouped View to Grouped View for Measurement Id")
    @PostMapping(value = {"/_transpose_and_group/"}, produces = {MediaType.APPLICATION_JSON_VALUE}, consumes = {MediaType.APPLICATION_JSON_VALUE})
    public MeasurementPositionsTransposedCommon transposeAndGroup(@RequestBody @Valid final MeasurementPositionsStandardToTransposeRequest request) {
        // Delegates the whole conversion to TranspositionRoute after @Valid has checked the body.
        return this.transpositionRoute.transpose(request);
    }

    // Reverse conversion: the grouped, transposed view in the body goes back to the standard,
    // ungrouped positions.
    @Operation(summary = "Transpose Grouped View to Ungrouped View for Measurement Id")
    @PostMapping(value = {"/_transpose_and_ungroup/"}, produces = {MediaType.APPLICATION_JSON_VALUE}, consumes = {MediaType.APPLICATION_JSON_VALUE})
    public MeasurementPositionsUntransposedResponse transposeAndUngroup(@RequestBody @Valid final MeasurementPositionsTransposeToStandardRequest request) {
        // Handled by TranspositionRoute, like transposeAndGroup, with a different request and
        // response type.
        return this.transpositionRoute.transposeAndUngroup(request);
    }

    // Reports which states the measurement with this id can move to, as computed by the route.
    @Operation(summary = "Provides available Measurement States for Measurement Id for User/Quotation/MeasurementState")
    @GetMapping(value = {"/{id}/_available_states/"}, produces = "application/json")
    public MeasurementAvailableStatesCommon availableStates(@Parameter(description = "Measurement Id of the Measurement to query available states", required = true)
                                                            @PathVariable(value = "id") final long id) {
        // Passes the id straight to the route; the result depends on the route's rules for the
        // current user, quotation and state.
        return this.measurementRoute.availableStates(id);
    }

    /**
     * Validates a Set of Measurements against their contained Positions
     *
     * @param validationRequest the Validation request specifying Measurements to be validated
     * @return the Validation Response object
     */
    @Operation(summary = "Validate Measurements against Quotation (Existence of Positions)")
    @PostMapping(value = {"/measurements/_validate/"})
    public MeasurementValidationResponse validate(@RequestBody @Valid final MeasurementValidationRequest validationRequest) {
        // The mapping path repeats the class prefix's last segment, so the full URL is
        // /api/v1/erp/measurements/measurements/_validate/. The validated request goes straight to
        // the route.
        return this.measurementRoute.validate(validationRequest);
    }

    // PUT endpoint that sets the internal remark on a set of measurements given in one patch
    // request.
    @Operation(summary = "Patch a set of Measurement.RemarkInternal fields to a given Value")
    @PutMapping("/remarks_internal/")
    public MeasurementPatchResponse patchRemarksInternal(@RequestBody @Valid final MeasurementPatchRequest patchRequest) {
        // The route applies the patch and reports the outcome in a MeasurementPatchResponse.
        return this.measurementRoute.patchRemarksInternal(patchRequest);
    }

    // PUT endpoint that sets the planned accounting month on a set of measurements, using the same
    // request type as the remarks patch.
    @Operation(summary = "Patch a set of Measurement.AccountingMonthPlanned fields to a given Value")
    @PutMapping("/accounting_month_planned/")
    public MeasurementPatchResponse patchAccountingMonthPlanned(@RequestBody @Valid final MeasurementPatchRequest patchRequest) {
        // The same request type reaches a different route method, so which field is changed
        // depends only on the endpoint called.
        return this.measurementRoute.patchAccountingMonthPlanned(patchRequest);
    }

}
