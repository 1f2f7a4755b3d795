/*
 * Spring REST controller under /api/v1/erp/quotations that turns HTTP paths and query parameters
 * into calls on QuotationRoute. The handlers return the route's objects directly, so Spring
 * serializes them as JSON. Query parameters fall back to declared defaults when omitted and are
 * passed on without range or format checks. The route therefore decides what invalid values mean.
 * The one exception is the spreadsheet download: it returns nothing and writes its bytes straight
 * to the servlet response.
 */
package de.minerel.erp.service.resource;

import com.google.common.base.Charsets;

import de.minerel.erp.common.response.StringListResponse;
import de.minerel.erp.common.response.quotation.QuotationCommon;
import de.minerel.erp.common.response.quotation.QuotationPageCommon;
import de.minerel.erp.common.response.quotation.QuotationPositionCommon;
import de.minerel.erp.service.service.route.QuotationRoute;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "QuotationResource", description = "Quotation Management Resource")
@OpenAPIDefinition(tags = { @Tag(name = "QuotationResource", description = "All Operations around Quotations") })
@ApiResponses(value = { @ApiResponse(responseCode = "200", description = "Successfully retrieved Entity / List", content = { @Content(mediaType = "application/json") }), @ApiResponse(responseCode = "401", description = "You are not authorized to view the resource", content = { @Content(mediaType = "application/json") }), @ApiResponse(responseCode = "403", description = "Accessing the resource you were trying to reach is forbidden", content = { @Content(mediaType = "application/json") }), @ApiResponse(responseCode = "404", description = "The resource you were trying to reach is not found", content = { @Content(mediaType = "application/json") }) })
@Log4j2
@AllArgsConstructor
@RestController
@RequestMapping(value = "/api/v1/erp/quotations")
public class QuotationResource {

  // Sole dependency, set through the Lombok all-args constructor; every endpoint delegates to it.
  private final QuotationRoute quotationRoute;


  @Operation(summary = "Quotations List / Paging")
  @GetMapping(value = "/", produces = MediaType.APPLICATION_JSON_VALUE)
  public QuotationPageCommon list( //
      @RequestParam(value = "page", defaultValue = "0")
      final int page, //
      @RequestParam(value = "size", defaultValue = "100")
      final int size //
  ) {
    // With no parameters, this asks the route for page 0 with size 100; negative or zero values
    // are forwarded untouched.
    return this.quotationRoute.page(page, size);
  }


  @Operation(summary = "Quotation for Id")
  @GetMapping(value = "/{id}/", produces = MediaType.APPLICATION_JSON_VALUE)
  public QuotationCommon getById(//
      @PathVariable("id")
      final long id, //
      @RequestParam(value = "include_all_positions", defaultValue = "false")
      final boolean includeAllPositions, //
      @Parameter(description = "Commission Flag will be ignored, when returning Positions (all positions will be returned)", example = "false")
      @RequestParam(value = "ignore_commission_flag", defaultValue = "false")
      final boolean ignoreCommissionFlag, //
      @Parameter(description = "Positions Sort Option", example = "GROUPING_LEVELS_ASC, SEQUENTIAL_NUMBER_ASC")
      @RequestParam(value = "sort_option", defaultValue = "SEQUENTIAL_NUMBER_ASC")
      final String sortOptionCandidate //
  ) {
    // The sort option reaches the route as a raw string; the parameter example shows several
    // options comma-separated, so splitting and validating them is left to the route.
    return this.quotationRoute.byId(id, includeAllPositions, ignoreCommissionFlag, sortOptionCandidate);
  }


  @Operation(summary = "Ensure Correction-Position for Quotation by Id")
  @PostMapping(value = "/{id}/_ensure_correction_position/", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
  public QuotationCommon ensureCorrectionPosition(@PathVariable("id")
  final long id) {
    // Only the path id is read, and the response is the whole quotation rather than just the
    // correction position.
    return this.quotationRoute.ensureCorrectionPosition(id);
  }


  @Operation(summary = "GET Correction-Position for Quotation by Id")
  @GetMapping(value = "/{id}/_correction_positions/", produces = MediaType.APPLICATION_JSON_VALUE)
  public List<QuotationPositionCommon> correctionPosition(@PathVariable("id")
  final long id) {
    // Returns a plain JSON array of positions, not a wrapper object like the other endpoints.
    return this.quotationRoute.correctionPosition(id);
  }


  @Operation(summary = "Person responbsible at Client for Quotation by Id")
  @GetMapping(value = "/{id}/person_responsible_at_customer/", produces = MediaType.APPLICATION_JSON_VALUE)
  public StringListResponse personResponsibleAtClient(//
      @PathVariable("id")
      final long id, //
      @Parameter(description = "Filter by 'any' Text", example = "")
      @RequestParam(value = "filter_text", defaultValue = "")
      final String filterText //
  ) {
    // Omitting filter_text makes Spring supply the declared default, so the route always receives
    // a non-null string.
    return this.quotationRoute.personResponsibleAtClient(id, filterText);
  }


  @Operation(summary = "Quotation for Quotation Number")
  @GetMapping(value = "/quotation_number={quotation_number}/", produces = MediaType.APPLICATION_JSON_VALUE)
  public QuotationCommon getByQuotationNumber(//
      @Parameter(description = "Quotation Number from of the Quotation to retrieve", required = true) //
      @PathVariable("quotation_number")
      final String quotationNumber, //
      @Parameter(description = "Commission Flag will be ignored, when returning Positions (all positions will be returned)", example = "false")
      @RequestParam(value = "ignore_commission_flag", defaultValue = "false")
      final boolean ignoreCommissionFlag, //
      @Parameter(description = "Positions Sort Option", example = "GROUPING_LEVELS_ASC, SEQUENTIAL_NUMBER_ASC")
      @RequestParam(value = "sort_option", defaultValue = "SEQUENTIAL_NUMBER_ASC")
      final String sortOptionCandidate //
  ) {
    // Spring has already decoded the path variable once, so this is a second pass. For example, a
    // raw "+" becomes a space and "%2F" sent as "%252F" ends up as "/". A malformed "%" sequence
    // makes URLDecoder throw IllegalArgumentException.
    final String decodedQuotationNumber = URLDecoder.decode(quotationNumber, Charsets.UTF_8);
    return this.quotationRoute.byQuotationNumber(decodedQuotationNumber, ignoreCommissionFlag, sortOptionCandidate);
  }


  @Operation(summary = "Download XLS (Bill of Quantities/Price List) Measurement Template")
  @GetMapping(value = "/{quotation_id}/measurement_template/_xls/", produces = "application/octet-stream")
  public void billOfQuantitiesMeasurementTemplateById(final @PathVariable("quotation_id")
  Long quotationId, //
      final HttpServletResponse response) throws IOException {
    // The pair's left string and right bytes come back together from the route. An IOException
    // thrown there propagates out of this handler to Spring.
    final Pair<String, byte[]> content = this.quotationRoute.billOfQuantitiesMeasurementTemplateById(quotationId);
    // The method returns void because the content is written directly into the servlet response
    // with the octet-stream content type.
    AbstractResource.writeToStream(response, content, "application/octet-stream");
  }

}
