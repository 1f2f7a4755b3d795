/*
 * Exposes stage operations as a Spring REST API under /api/v2/erp/qstages. It turns path
 * variables, query parameters and JSON bodies into calls on a StageRoute, except the stage
 * propagation listing, which calls a StagePropagationRoute. Each handler does only light
 * preparation, such as trimming text parameters or resolving null Boolean flags to defaults, and
 * returns the route's result unchanged. Business rules beyond the @Valid body checks therefore sit
 * behind the two routes. File exports get a string-and-bytes pair from the route and pass it to
 * AbstractResource.writeToStream with a fixed content type. The two routes arrive once through the
 * constructor and are shared by every request.
 */
package de.minerel.erp.service.resource;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import de.lanneria.common.response.reporting.ReportResponse;
import de.minerel.erp.common.request.quotation.StageAliasUpdateRequest;
import de.minerel.erp.common.request.quotation.StageFulfilmentFilterRequest;
import de.minerel.erp.common.request.quotation.StagePositionUpdateItem;
import de.minerel.erp.common.request.quotation.StageProjectUpdateRequest;
import de.minerel.erp.common.request.quotation.StageStateUpdateRequest;
import de.minerel.erp.common.request.quotation.StageUpdateRequest;
import de.minerel.erp.common.request.quotation.StageVersionUpdateRequest;
import de.minerel.erp.common.response.StringListResponse;
import de.minerel.erp.common.response.error.ErrorResponse;
import de.minerel.erp.common.response.quotation.GaebImportResultListCommon;
import de.minerel.erp.common.response.quotation.StageAutoCompleteResponse;
import de.minerel.erp.common.response.quotation.StageBudgetCommon;
import de.minerel.erp.common.response.quotation.StageCommon;
import de.minerel.erp.common.response.quotation.StageFileListCommon;
import de.minerel.erp.common.response.quotation.StageFulfilmentDegreeSimpleCommon;
import de.minerel.erp.common.response.quotation.StageListCommon;
import de.minerel.erp.common.response.quotation.StageOrderNumberAutoCompleteResponse;
import de.minerel.erp.common.response.quotation.StageOrderNumberListCommon;
import de.minerel.erp.common.response.quotation.StagePageCommon;
import de.minerel.erp.common.response.quotation.StagePositionCommon;
import de.minerel.erp.common.response.quotation.StagePositionPageCommon;
import de.minerel.erp.common.response.quotation.StagePropagationListCommon;
import de.minerel.erp.common.response.validation.ValidationResultCommon;
import de.minerel.erp.service.service.route.StagePropagationRoute;
import de.minerel.erp.service.service.route.StageRoute;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.validation.Valid;

import java.io.IOException;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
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
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * The Tag and OpenAPIDefinition annotations only group these endpoints in the generated API
 * description under the StageResource tag; they have no effect on request handling.
 */
@Tag(name = "StageResource", description = "Stage Management Resource")
@OpenAPIDefinition(tags = {
		@Tag(name = "StageResource", description = "All Operations around Quotations")
})
@ApiResponses({
		// These class-level responses add 400, 403 and 401 entries with an ErrorResponse body to
		// every operation's API description. They are metadata only: nothing in this class
		// produces those status codes itself.
		@ApiResponse(responseCode = "400", description = "Something went wrong", content = {
				@Content(schema = @Schema(implementation = ErrorResponse.class))}),
		@ApiResponse(responseCode = "403", description = "Access denied", content = {
				@Content(schema = @Schema(implementation = ErrorResponse.class))}),
		@ApiResponse(responseCode = "401", description = "Expired or invalid JWT token", content = {
				@Content(schema = @Schema(implementation = ErrorResponse.class))}),
})
@RestController
@RequestMapping("/api/v2/erp/qstages")
public class StageResource {

	// The class-wide Log4j logger, created once per class.
	private static final Logger log = LogManager.getLogger(StageResource.class);

	// Receives almost every call in this class; it is assigned only in the constructor and is
	// never reassigned afterwards.
	private StageRoute            route;
	// Used only by the stage propagation listing, which queries propagations for a single stage
	// id.
	private StagePropagationRoute stagePropagationRoute;

	// Pages through stages starting at page 0 with 100 entries by default. A missing filter_text
	// becomes an empty string, and filter_customer_id stays null when absent. Archived stages are
	// requested only when flag_include_archived is true.
	@ApiResponse(responseCode = "200", description = "Stage Listing")
	@GetMapping(value = "/", produces = "application/json")
	public StagePageCommon listing(
			@RequestParam(value = "page", defaultValue = "0") final int page,
			@RequestParam(value = "size", defaultValue = "100") final int size,
			@RequestParam(value = "filter_text", defaultValue = "") final String filterText,
			@RequestParam(value = "filter_customer_id", required = false) final Long filterCustomerId,
			@RequestParam(value = "flag_include_archived", defaultValue = "false") final boolean flagIncludeArchived
	) {
		// The parameters reach the route untrimmed, unlike most text filters elsewhere in this
		// class.
		return this.route.list(page, size, filterText, filterCustomerId, flagIncludeArchived);
	}

	// Loads one stage with its positions. The query flags and the two option strings shape how the
	// positions are selected and ordered. The view mode and sort option arrive as free strings
	// with defaults COMMISSION and DEFAULT; turning them into concrete options is left to the
	// route.
	@ApiResponse(responseCode = "200", description = "Stage by Id")
	@GetMapping(value = "/{id}/", produces = "application/json")
	public StageCommon byId(
			@PathVariable("id") final long id,
			@Parameter(
					description = "Commission Flag will be ignored, when returning Positions (all positions will be returned)",
					example = "false"
			) @RequestParam(value = "include_all_positions", defaultValue = "false") final boolean includeAllPositions,
			@Parameter(
					description = "Versions will be ignored, when returning Positions",
					example = "false"
			) @RequestParam(value = "ignore_version_flag", defaultValue = "false") final boolean ignoreVersionFlag,
			@Parameter(
					description = "Cost Estimate view will be applied, when returning Positions (only works on stageType=COMMISSION__COST_UNIT_CE)",
					example = "COMMISSION, COMMISSION__COST_UNIT_CE"
			) @RequestParam(value = "cost_unit_ce_view_mode", defaultValue = "COMMISSION") final String costUnitCEViewModeCandidate,
			@Parameter(
					description = "Positions Sort Option",
					example = "DEFAULT, GROUPING_LEVELS_ASC, SEQUENTIAL_NUMBER_ASC"
			) @RequestParam(value = "sort_option", defaultValue = "DEFAULT") final String sortOptionCandidate
	) {
		// Both option strings are trimmed, and null becomes an empty string. For example, "
		// GROUPING_LEVELS_ASC " reaches the route as "GROUPING_LEVELS_ASC". The two boolean flags
		// pass through as bound.
		return this.route.byId(
				id,
				includeAllPositions,
				ignoreVersionFlag,
				StringUtils.trimToEmpty(costUnitCEViewModeCandidate),
				StringUtils.trimToEmpty(sortOptionCandidate)
		);
	}

	// Returns the budget view of one stage, identified only by its id.
	@ApiResponse(responseCode = "200", description = "Stage Budget by Id")
	@GetMapping(value = "/{id}/_budget/", produces = "application/json")
	public StageBudgetCommon budgetById(@PathVariable("id") final long id) {
		return this.route.budgetById(id);
	}

	// Lists the order numbers stored against one stage.
	@ApiResponse(responseCode = "200", description = "Stage Order Numbers by Id")
	@GetMapping(value = "/{id}/_order_numbers/", produces = "application/json")
	public StageOrderNumberListCommon orderNumbersByStageId(@PathVariable("id") final long id) {
		return this.route.orderNumbersByStageId(id);
	}

	// Overloads orderNumbersByStageId with a text filter and serves the autocomplete variant at a
	// separate path. An absent filter_text arrives as an empty string.
	@ApiResponse(responseCode = "200", description = "Stage Order Numbers AutoComplete by Id")
	@GetMapping(value = "/{id}/_order_numbers/_autocomplete/", produces = "application/json")
	public StageOrderNumberAutoCompleteResponse orderNumbersByStageId(
			@PathVariable("id") final long id,
			@Parameter(description = "filter autocomplete by text") @RequestParam(value = "filter_text", defaultValue = "") final String filterText
	) {
		// The filter text is passed untrimmed, so leading or trailing spaces reach the route as
		// typed.
		return this.route.orderNumbersAutoCompleteByStageId(id, filterText);
	}

	// Overloads byId, but this variant lists the stage propagations of one stage instead of the
	// stage itself. Processed propagations are included unless show_processed is false.
	@ApiResponse(responseCode = "200", description = "StagePropagation by StageId")
	@GetMapping(value = "/{id}/stage_propagations/", produces = "application/json")
	public StagePropagationListCommon byId(
			@PathVariable("id") final long id,
			@RequestParam(value = "show_processed", defaultValue = "true") final boolean showProcessed
	) {
		// StagePropagationRoute.list accepts a list of stage ids, so the single path id is wrapped
		// in a one-element immutable list.
		return this.stagePropagationRoute.list(ImmutableList.of(id), showProcessed);
	}

	// Searches stage positions across stages, optionally narrowed to one stage id, by stage text
	// and by position text. Sorting defaults to GROUPING_LEVELS_ASC, which differs from the
	// DEFAULT used by byId.
	@ApiResponse(responseCode = "200", description = "Stage Positions by Stage Positon.Short Text")
	@GetMapping(value = "/positions/", produces = "application/json")
	public StagePositionPageCommon listPositions(
			@Parameter(description = "filter positions by stage.id") @RequestParam(value = "filter_stage_id", defaultValue = "") final Long filterByStageId,
			@Parameter(description = "filter positions by text") @RequestParam(value = "filter_stage_text", defaultValue = "") final String filterStageText,
			@Parameter(description = "filter positions by text") @RequestParam(value = "filter_text", defaultValue = "") final String filterText,
			@Parameter(
					description = "Positions Sort Option",
					example = "GROUPING_LEVELS_ASC, SEQUENTIAL_NUMBER_ASC"
			) @RequestParam(value = "sort_option", defaultValue = "GROUPING_LEVELS_ASC") final String sortOptionCandidate
	) {
		// Every text argument is trimmed to an empty string before the call, so a missing or blank
		// filter always arrives as "". The stage id filter is passed on as a nullable Long.
		return this.route.positions(
				filterByStageId,
				StringUtils.trimToEmpty(filterStageText),
				StringUtils.trimToEmpty(filterText),
				StringUtils.trimToEmpty(sortOptionCandidate)
		);
	}

	// Moves a stage into the state named in the path. The state arrives as a raw string; the
	// example lists the accepted names. The JSON body is bean-validated before the route sees it.
	@ApiResponse(responseCode = "200", description = "Set new State for Stage with Id")
	@PostMapping(value = "/{id}/_state/{new_state}/", consumes = "application/json", produces = "application/json")
	public StageCommon updateStateById(
			@Parameter(description = "Stage Id of the Stage to change State", required = true) @PathVariable("id") final long id,
			@Parameter(description = "new State for Stage", example = "[TEMPORARY,NOTIFIED,ACTIVE,CLOSED,ARCHIVED,APPROVED,SUBMITTED,COMMISSIONED,DESIGNATED_COMMISSION,ACCEPTED,REJECTED]", required = true) @PathVariable("new_state") final String newStateCandidate,
			@Valid @RequestBody final StageStateUpdateRequest updateRequest
	) {
		// Whether the transition is allowed, and what it changes, is decided in the route; this
		// handler returns its updated stage as is.
		return this.route.updateStateForId(id, newStateCandidate, updateRequest);
	}

	// Asks whether a state change would be accepted without performing it. row_version has no
	// default, so a request without it cannot bind. The value is passed through as given.
	@ApiResponse(responseCode = "200", description = "validate the setting of new State for Stage with Id")
	@PostMapping(value = "/{id}/_state_validation/{new_state}/", consumes = "application/json", produces = "application/json")
	public ValidationResultCommon validateUpdateStateById(
			@Parameter(description = "Id of the Stage to change State", required = true) @PathVariable("id") final long id,
			@Parameter(description = "new State for Stage", example = "TBD", required = true) @PathVariable("new_state") final String newStateCandidate,
			@Parameter(description = "current Stage.rowVersion", required = true, example = "-1") @RequestParam(value = "row_version") final int rowVersion
	) {
		return this.route.validateUpdateStateForId(id, newStateCandidate, rowVersion);
	}

	// Overloads validateUpdateStateById, but this one checks whether a single position update may
	// become a CHANGE_IN_QUANTITY position within the given stage.
	@ApiResponse(responseCode = "200", description = "validate the possibility of the positiontype change to 'CHANGE_IN_QUANTITY' of Position within a Stage by Id")
	@PostMapping(value = "/{id}/_change_in_quantity_validation/", consumes = "application/json", produces = "application/json")
	public ValidationResultCommon validateUpdateStateById(
			@Parameter(description = "Id if the Stage to validate a CHANGE_IN_QUANTITY Position against", required = true) @PathVariable("id") final long id,
			@Valid @RequestBody final StagePositionUpdateItem updateItem
	) {
		// The validated StagePositionUpdateItem goes to the route together with the stage id; the
		// result is a validation report and nothing is saved here.
		return this.route.validateChangeInQuantity(id, updateItem);
	}

	// Derives a new stage of the type named in new_stage from an existing stage. By default the
	// source stage's positions are copied as well.
	@ApiResponse(responseCode = "200", description = "Create new Stage based on Stage with Id")
	@PostMapping(value = "/{id}/_stage/{new_stage}/", consumes = "application/json", produces = "application/json")
	public StageCommon createStageById(
			@Parameter(description = "Stage Id of the Stage to change State", required = true) @PathVariable("id") final long id,
			@Parameter(description = "new Stage for Stage", example = "TBD", required = true) @PathVariable(value = "new_stage") final String newStageCandidate,
			@RequestParam(value = "flag_copy_positions", defaultValue = "true") final Boolean flagCopyPositionsBoolean
	) {

		// A null flag resolves to true, so copying happens unless the caller explicitly passes
		// false.
		final boolean flagCopyPositions = MoreObjects.firstNonNull(flagCopyPositionsBoolean, true);

		return this.route.createStageByStageId(id, newStageCandidate, flagCopyPositions);
	}

	// Creates a new version of the stage from the validated version request body and returns the
	// resulting stage.
	@ApiResponse(responseCode = "200", description = "create new Version for Stage with Id")
	@PostMapping(value = "/{id}/_version/", consumes = "application/json", produces = "application/json")
	public StageCommon createVersionById(
			@Parameter(description = "Stage Id of the Stage to change State", required = true) @PathVariable("id") final long id,
			@Valid @RequestBody final StageVersionUpdateRequest updateRequest
	) {
		return this.route.createVersionByStageId(id, updateRequest);
	}

	// Lists the stages that are candidates for versioning against the given stage id.
	@ApiResponse(responseCode = "200", description = "create new Version for Stage with Id")
	@GetMapping(value = "/{id}/_version/stages/", produces = "application/json")
	public StageListCommon versionStagesByStageId(
			@Parameter(description = "Stage Id of the Stage to retrieve potential Versionable Stages", required = true) @PathVariable("id") final long id
	) {
		return this.route.versionStagesByStageId(id);
	}

	// Autocomplete for stages, optionally narrowed by stage_id and text. The mode string selects
	// the kind of listing, with ALL meaning unfiltered. flag_include_addendum controls whether
	// addendum stages appear.
	@ApiResponse(responseCode = "200", description = "Stage AutoComplete")
	@GetMapping(value = "/_autocomplete/", produces = "application/json")
	public StageAutoCompleteResponse autocomplete(
			@Parameter(description = "filter autocomplete  by stage.id") @RequestParam(value = "stage_id", defaultValue = "") final Long stageId,
			@Parameter(description = "filter autocomplete by text") @RequestParam(value = "filter_text", defaultValue = "") final String filterText,
			@Parameter(description = "All = Unfiltered, ...", example = "ALL, MEASUREMENT_ACTIVE, MEASUREMENT_ALL, NAL, REPORT, ACCOUNTING, IMPORT") @RequestParam(value = "autocomplete_mode", defaultValue = "ALL") final String autoCompleteMode,
			@Parameter(description = "if set, the result includes addendums (addendum number !=0)", example = "null, true, false") @RequestParam(value = "flag_include_addendum", defaultValue = "true") final Boolean flagIncludeAddendum

	) {
		// A null flag counts as false here. This differs from handlers that use firstNonNull,
		// where a null flag falls back to true.
		boolean includeAddendum = Boolean.TRUE == flagIncludeAddendum;

		// Text and mode are trimmed to empty strings before the call. For example, a mode of "
		// REPORT" arrives as "REPORT". The stage id is passed on as bound.
		return this.route.standardAutoComplete(stageId,
											   StringUtils.trimToEmpty(filterText),
											   StringUtils.trimToEmpty(autoCompleteMode),
											   includeAddendum
		);
	}

	// Creates a new stage from a validated StageUpdateRequest and returns the stored stage.
	@ApiResponse(responseCode = "200", description = "Create a QEntity")
	@PostMapping(value = "/", consumes = "application/json", produces = "application/json")
	@ResponseBody
	public StageCommon createInquiry(@Valid @RequestBody final StageUpdateRequest updateRequest) {
		return this.route.createInquiry(updateRequest);
	}

	// Applies a full update to the stage with the given id. The route overload is chosen at
	// compile time from the body type StageUpdateRequest.
	@ApiResponse(responseCode = "200", description = "Update Stage for a given Id")
	@PostMapping(value = "/{id}/", consumes = "application/json", produces = "application/json")
	public StageCommon updateForId(@PathVariable("id") final Long id, @Valid @RequestBody final StageUpdateRequest updateRequest) {
		return this.route.update(id, updateRequest);
	}

	// Changes only the alias. Passing a StageAliasUpdateRequest makes Java pick a different update
	// overload on the route than the full update above.
	@ApiResponse(responseCode = "200", description = "Update Stage.Alias for a given Id")
	@PostMapping(value = "/{id}/_alias/", consumes = "application/json", produces = "application/json")
	public StageCommon updateAliasForId(@PathVariable("id") final Long id, @Valid @RequestBody final StageAliasUpdateRequest aliasUpdateRequest) {
		return this.route.update(id, aliasUpdateRequest);
	}

	// Changes the project assignment through a third update overload keyed on
	// StageProjectUpdateRequest. The description mentions the given stage and all stages of the
	// entity; which of them change is decided by the route.
	@ApiResponse(responseCode = "200", description = "Update Stage.Project for a given Id / all Stages in Entity")
	@PostMapping(value = "/{id}/_project/", consumes = "application/json", produces = "application/json")
	public StageCommon updateProjectForId(@PathVariable("id") final Long id, @Valid @RequestBody final StageProjectUpdateRequest projectUpdateRequest) {
		return this.route.update(id, projectUpdateRequest);
	}

	// Lists the files attached to one stage.
	@ApiResponse(responseCode = "200", description = "Stage Files by Id")
	@GetMapping(value = "/{id}/_files/", produces = "application/json")
	public StageFileListCommon filesById(@PathVariable("id") final long id) {
		return this.route.filesById(id);
	}

	// Streams a single file belonging to the stage as raw bytes. reference_path selects the file,
	// and an empty path is passed as "".
	@ApiResponse(responseCode = "200", description = "Root URL File for Stage")
	@GetMapping("/{id}/_url/")
	public void lnkById(
			@PathVariable("id") final long id,
			@RequestParam(value = "reference_path", defaultValue = "") final String path,
			final HttpServletResponse response
	) throws IOException {
		// The path is trimmed, and null becomes an empty string. The route returns a string
		// together with the file's bytes.
		Pair<String, byte[]> result = this.route.urlFile(id, StringUtils.trimToEmpty(path));
		// The octet-stream content type is fixed here regardless of what file the route returned.
		AbstractResource.writeToStream(response, result, MediaType.APPLICATION_OCTET_STREAM_VALUE);
	}

	// Marked for removal. Its behaviour is identical to handleFileUpload, only at the older
	// _from_x83 path.
	@Deprecated(forRemoval = true)
	@ApiResponse(responseCode = "200", description = "Populate a Stage from GAEB / X83 Upload")
	@PostMapping("/{id}/_from_x83/")
	public GaebImportResultListCommon handleFileUploadOld(
			@PathVariable("id") final Long id,
			@RequestParam("multiPartFile") final MultipartFile[] multiPartFiles,
			@Parameter(description = "Option to print Append Positions instead of Replace", example = "false") @RequestParam(value = "option_append_positions", defaultValue = "true") final Boolean optionAppendPositions
	) {

		// A null append option resolves to true, matching the declared default.
		final boolean append = MoreObjects.firstNonNull(optionAppendPositions, true);

		// All uploaded parts go to the route in one call, and the route returns one result list
		// for the whole upload.
		return this.route.fromFile(id, multiPartFiles, append);
	}

	// Imports positions into the stage from one or more uploaded files sent under the
	// multiPartFile parameter. By default the positions are appended rather than replacing
	// existing ones.
	@ApiResponse(responseCode = "200", description = "Populate a Stage from GAEB / X83 Upload")
	@PostMapping("/{id}/_from_file/")
	public GaebImportResultListCommon handleFileUpload(
			@PathVariable("id") final Long id,
			@RequestParam("multiPartFile") final MultipartFile[] multiPartFiles,
			@Parameter(description = "Option to print Append Positions instead of Replace", example = "false") @RequestParam(value = "option_append_positions", defaultValue = "true") final Boolean optionAppendPositions
	) {

		// firstNonNull falls back to true only when the option is null; an explicit false is kept
		// and replaces positions instead.
		final boolean append = MoreObjects.firstNonNull(optionAppendPositions, true);

		// Shares its route call with the deprecated handler, so changing the import here also
		// changes the old endpoint.
		return this.route.fromFile(id, multiPartFiles, append);
	}

	// Exports the stage in GAEB X84 form and writes the bytes straight into the servlet response
	// instead of returning a body object.
	@ApiResponse(responseCode = "200", description = "Stage Export GAEB.X84")
	@GetMapping(value = "/{id}/_x84/", produces = {MediaType.APPLICATION_XML_VALUE})
	public void exportAsX84(
			@Parameter(description = "Id of the Stage to be exported as X84", required = true) @PathVariable("id") final Long id,
			final HttpServletResponse response
	) throws IOException {
		// The route builds the whole export in memory and returns it as a string-and-bytes pair
		// before anything is written.
		Pair<String, byte[]> content = this.route.exportAsX84(id);
		// The content type is set to XML here; the route does not choose it.
		AbstractResource.writeToStream(response, content, MediaType.APPLICATION_XML_VALUE);

	}

	// Exports the stage's positions as an XLSX workbook and sends it as a generic binary download.
	@ApiResponse(responseCode = "200", description = "Stage Export XLSX")
	@GetMapping(value = "/{id}/_xls/", produces = {MediaType.APPLICATION_OCTET_STREAM_VALUE})
	public void positionsAsXLS(
			@Parameter(description = "Id of the Stage to be exported as XLSX", required = true) @PathVariable("id") final Long id,
			final HttpServletResponse response
	) throws IOException {

		// As with the X84 export, the complete workbook is produced as one byte array before
		// writing starts.
		Pair<String, byte[]> content = this.route.exportAsXLSX(id);
		AbstractResource.writeToStream(response, content, MediaType.APPLICATION_OCTET_STREAM_VALUE);

	}

	// Renders the stage as a PDF. Preview defaults to true, and the description says a preview
	// leaves the stage unmodified. Four flags choose which documents to print, and the
	// option_quotation_* parameters tune the quotation layout.
	@ApiResponse(responseCode = "200", description = "Print Stage for Id into PDF")
	@GetMapping("/{id}/_print/")
	public void printById(
			@PathVariable("id") final long id,
			@Parameter(description = "preview flag for preview rendering / if true (default) - no modification of the stage will happen", example = "true") @RequestParam(name = "flag_preview", defaultValue = "true") final Boolean flagPreview,
			@Parameter(description = "Option to print Quotation", example = "false") @RequestParam(name = "flag_print_quotation", defaultValue = "false") final Boolean flagPrintQuotation,
			@Parameter(description = "Option to print Calculation", example = "false") @RequestParam(name = "flag_print_calculation", defaultValue = "false") final Boolean flagPrintCalculation,
			@Parameter(description = "Option to print Paysheet", example = "false") @RequestParam(name = "flag_print_paysheet", defaultValue = "false") final Boolean flagPrintPaySheet,
			@Parameter(description = "Option to print Cost Estimate", example = "false") @RequestParam(name = "flag_print_cost_estimate", defaultValue = "false") final Boolean flagPrintCostEstimate,

			// Quotation Options
			@Parameter(description = "Print Indent Levels as Headline", example = "false") @RequestParam(name = "option_quotation_indent_level_as_headline", defaultValue = "false") final Boolean optionQuotationIndentLevelAsHeadline,
			@Parameter(description = "Print Price per Unit Breakdown", example = "false") @RequestParam(name = "option_quotation_price_per_unit_break_down", defaultValue = "false") final Boolean optionQuotationPricePerUnitBreakDown,
			@Parameter(description = "Print Price per Unit Breakdown", example = "false") @RequestParam(name = "option_quotation_show_discount_data", defaultValue = "false") final Boolean optionQuotationShowDiscountData,
			@Parameter(description = "Print Price per Unit Breakdown", example = "false") @RequestParam(name = "option_quotation_no_signature", defaultValue = "false") final Boolean optionQuotationNoSignature,
			@Parameter(description = "Print Price per Unit Breakdown", example = "false") @RequestParam(name = "option_quotation_attachment_subtotals", defaultValue = "false") final Boolean optionQuotationAttachmentSubtotals,
			@Parameter(description = "Print Price per Unit Breakdown", example = "false") @RequestParam(name = "option_quotation_show_long_text", defaultValue = "false") final Boolean optionQuotationShowLongText,
			@Parameter(description = "Print  Execution Data", example = "false") @RequestParam(name = "option_quotation_print_project_execution", defaultValue = "false") final Boolean optionQuotationPrintProjectExecution,
			@Parameter(description = "Print Binding Period", example = "false") @RequestParam(name = "option_quotation_print_binding_period", defaultValue = "false") final Boolean optionQuotationPrintBindingPeriod,
			@Parameter(description = "Print Autograph Paragraph", example = "false") @RequestParam(name = "option_quotation_print_autograph_paragraph", defaultValue = "false") final Boolean optionQuotationPrintAutographParagraph,
			@Parameter(description = "Print VOB Paragraph", example = "false") @RequestParam(name = "option_quotation_print_vob_paragraph", defaultValue = "false") final Boolean optionQuotationPrintVOBParagraph,
			@Parameter(description = "Print Payment Conditions", example = "false") @RequestParam(name = "option_quotation_print_payment_conditions", defaultValue = "false") final Boolean optionQuotationPrintPaymentConditions,
			@Parameter(description = "Print Jumbo/Child (true = print child instead of Jumbo)", example = "false") @RequestParam(name = "option_quotation_print_child", defaultValue = "false") final Boolean optionPrintChild,
			@DateTimeFormat(iso = DateTimeFormat.ISO.DATE) @Parameter(description = "Override Submission of Bid Date", example = "ISO-DATE YYYY-MM-YY") @RequestParam(name = "override_submission_of_bid_date", defaultValue = "") final LocalDate overrideSubmissionOfBidDate,

			@RequestParam final Map<String, String> allRequestParams,

			final HttpServletResponse response
	) throws IOException {

		// Only id, preview and the four print flags are passed as typed values, with null flags
		// resolved via firstNonNull. The quotation options reach the route only inside
		// allRequestParams, which Spring fills with every query parameter as a string keyed by its
		// name. The override date is passed as bound.
		Pair<String, byte[]> pdfContent =
				this.route.printStage(id,
									  MoreObjects.firstNonNull(flagPreview, true),
									  MoreObjects.firstNonNull(flagPrintQuotation, false),
									  MoreObjects.firstNonNull(flagPrintCalculation, false),
									  MoreObjects.firstNonNull(flagPrintPaySheet, false),
									  MoreObjects.firstNonNull(flagPrintCostEstimate, false),
									  allRequestParams,
									  overrideSubmissionOfBidDate
				);

		// The finished PDF bytes are streamed with the PDF content type.
		AbstractResource.writeToStream(response, pdfContent, MediaType.APPLICATION_PDF_VALUE);
	}

	// Computes the degree of fulfilment for one stage, narrowed by the position ids in the
	// validated filter body.
	@ApiResponse(responseCode = "200", description = "Degree of Fulfilment for Stage by Id")
	@PostMapping(value = "/{id}/degree_of_fulfilment/", consumes = "application/json", produces = "application/json")
	public StageFulfilmentDegreeSimpleCommon degreeOfFulfilment(
			@PathVariable("id") final long id,
			@Parameter(description = "Filter by Quotation Position Ids") @Valid @RequestBody final StageFulfilmentFilterRequest stageFulfilmentFilterRequest
	) {
		// Uses the two-argument route overload, which takes the stage id from the path.
		return this.route.degreeOfFulfilment(id, stageFulfilmentFilterRequest);
	}

	// Overloads degreeOfFulfilment without a stage id, so the filter body alone decides which
	// positions are evaluated.
	@ApiResponse(responseCode = "200", description = "Degree of Fulfilment by Filter Criteria")
	@PostMapping(value = "/degree_of_fulfilment/", consumes = "application/json", produces = "application/json")
	public StageFulfilmentDegreeSimpleCommon degreeOfFulfilment(
			@Parameter(description = "Filter by Stage Position Ids") @Valid @RequestBody final StageFulfilmentFilterRequest stageFulfilmentFilterRequest
	) {
		// Uses the one-argument route overload; this handler adds no stage scope of its own.
		return this.route.degreeOfFulfilment(stageFulfilmentFilterRequest);
	}

	// Produces a report of the type named in the path for one stage. The report name is passed as
	// a raw string, and its interpretation is left to the route.
	@ApiResponse(responseCode = "200", description = "Report based on Report Type on actual Data")
	@GetMapping(value = "/{id}/{report}/_report/", produces = "application/json")
	public ReportResponse<?, ?> report(
			@PathVariable("id") final Long stageId,
			@PathVariable("report") final String report
	) {
		// The response's generic types are left open (ReportResponse<?, ?>) because they vary with
		// the report requested.
		return this.route.reportResponse(stageId, report);
	}

	// Downloads an XLS measurement template for the stage. The path variable stage_id is bound to
	// the parameter quotationId.
	@ApiResponse(responseCode = "200", description = "Download XLS (Bill of Quantities/Price List) Measurement Template")
	@GetMapping(value = "/{stage_id}/measurement_template/_xls/", produces = {MediaType.APPLICATION_OCTET_STREAM_VALUE})
	public void billOfQuantitiesMeasurementTemplateById(
			@PathVariable("stage_id") final Long quotationId,
			final HttpServletResponse response
	) throws IOException {

		// The route returns the complete template as a string-and-bytes pair, which is then
		// streamed as octet-stream.
		Pair<String, byte[]> content = this.route.billOfQuantitiesMeasurementTemplateById(quotationId);
		AbstractResource.writeToStream(response, content, MediaType.APPLICATION_OCTET_STREAM_VALUE);
	}

	// Asks the route to ensure a correction position exists on the stage and returns the resulting
	// stage.
	@ApiResponse(responseCode = "200", description = "Ensure Correction-Position for Quotation by Id")
	@PostMapping(value = "/{id}/_ensure_correction_position/", consumes = "application/json", produces = "application/json")
	public StageCommon ensureCorrectionPosition(@PathVariable("id") final long id) {
		return this.route.ensureCorrectionPosition(id);
	}

	// Returns the stage's correction positions as a plain JSON list rather than a wrapper
	// response.
	@ApiResponse(responseCode = "200", description = "GET Correction-Position for Quotation by Id")
	@GetMapping(value = "/{id}/_correction_positions/", produces = "application/json")
	public List<StagePositionCommon> correctionPosition(@PathVariable("id") final long id) {
		return this.route.correctionPosition(id);
	}

	// Suggests names of people responsible at the customer for this stage, filtered by free text;
	// an absent filter arrives as an empty string.
	@ApiResponse(responseCode = "200", description = "Person responsible at Client for Stage by Id")
	@GetMapping(value = "/{id}/person_responsible_at_customer/", produces = "application/json")
	public StringListResponse personResponsibleAtClient(
			@PathVariable("id") final long id,
			@Parameter(description = "Filter by 'any' Text", example = "") @RequestParam(value = "filter_text", defaultValue = "") final String filterText
	) {
		// Unlike the other text filters, this one reaches the route untrimmed.
		return this.route.personResponsibleAtClient(id, filterText);
	}

	// Overloads personResponsibleAtClient, but this variant downloads, as CSV, all ER2 records not
	// yet exported. It takes no id and no filter.
	@ApiResponse(responseCode = "200", description = "Download all Not Exported ER2")
	@GetMapping(value = "/_not_exported_er2/", produces = "text/csv")
	public void personResponsibleAtClient(final HttpServletResponse response) throws IOException {

		// The route assembles the CSV content in one call; this handler only streams it.
		Pair<String, byte[]> content = this.route.downloadNotExportedER2();
		// Written with the text/csv content type that the mapping declares it produces.
		AbstractResource.writeToStream(response, content, "text/csv");

	}

	// The only constructor, so Spring injects both routes through it when it creates the
	// controller.
	public StageResource(final StageRoute route, final StagePropagationRoute stagePropagationRoute) {
		this.route = route;
		this.stagePropagationRoute = stagePropagationRoute;
	}
}
