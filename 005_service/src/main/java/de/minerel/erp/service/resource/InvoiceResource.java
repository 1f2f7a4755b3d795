/*
 * Exposes invoice operations over HTTP under /api/v1/erp/invoices by turning request parameters
 * and JSON bodies into calls on InvoiceRoute, plus one call on MeasurementRoute. Before
 * delegating, string inputs are trimmed to empty with StringUtils and missing optional values are
 * replaced by defaults, so the routes receive non-null text and flags. JSON results are returned
 * directly for Spring to serialise, while PDFs, ZIPs and exports are written into the
 * HttpServletResponse through the inherited writeToStream. Printing, batch printing and the state
 * changes to accounted or cancelled all lock on InvoiceResource.class, so at most one of them runs
 * at a time across the whole process.
 */
package de.minerel.erp.service.resource;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;

import de.minerel.erp.common.request.invoice.InvoiceAccountRequest;
import de.minerel.erp.common.request.invoice.InvoiceBatchPrintRequest;
import de.minerel.erp.common.request.invoice.InvoiceCancelRequest;
import de.minerel.erp.common.request.invoice.InvoiceER2BatchExportRequest;
import de.minerel.erp.common.request.invoice.InvoiceUpdateRequest;
import de.minerel.erp.common.request.invoice.InvoiceXLSBatchExportRequest;
import de.minerel.erp.common.request.invoice.MeasurementValidationRequest;
import de.minerel.erp.common.response.invoice.ClosingInvoiceListCommon;
import de.minerel.erp.common.response.invoice.CreditVoucherImportResultListCommon;
import de.minerel.erp.common.response.invoice.InvoiceAttachmentListCommon;
import de.minerel.erp.common.response.invoice.InvoiceCommon;
import de.minerel.erp.common.response.invoice.InvoiceMeasurementAutoCompleteResponse;
import de.minerel.erp.common.response.invoice.InvoicePageCommon;
import de.minerel.erp.common.response.invoice.MeasurementValidationResponse;
import de.minerel.erp.common.response.invoice.NewInvoiceAutoCompleteResponse;
import de.minerel.erp.service.service.route.InvoiceRoute;
import de.minerel.erp.service.service.route.MeasurementRoute;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.validation.Valid;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;
import lombok.val;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Stateless controller apart from the two final route references, which Lombok's
 * RequiredArgsConstructor makes constructor parameters, so Spring injects both when it builds the
 * bean.
 */
@Tag(description = "Invoice Resource", name = "InvoiceResource")
@OpenAPIDefinition(tags =
                   @Tag(name = "InvoiceResource", description = "All Operations around Invoices"))
@RestController
@RequestMapping("/api/v1/erp/invoices")
@Log4j2
@RequiredArgsConstructor
public class InvoiceResource extends AbstractResource {

  /**
   * Used only by the deprecated validate endpoint; every other endpoint goes through invoiceRoute.
   */
  private final MeasurementRoute measurementRoute;
  /**
   * Target of every endpoint except validate; the controller holds no invoice data of its own.
   */
  private final InvoiceRoute     invoiceRoute;

  /**
   * Returns one page of invoices matching the optional filters. For object-typed parameters,
   * Spring turns an empty default ("") into null, so an absent date, Long or Boolean filter
   * reaches the route as null, meaning no restriction. page and size are primitives that default
   * to 0 and 100.
   */
  @Operation(summary = "Invoice List / Paging")
  @GetMapping("/")
  public InvoicePageCommon list(@RequestParam(value = "page", defaultValue = "0") final int page,
                                @RequestParam(value = "size", defaultValue = "100") final int size,
                                @RequestParam(value = "filter_text", defaultValue = "") final String filterText,
                                @Parameter(description = "filter Invoices with Invoice-Date FROM")
                                @RequestParam(value = "invoice_date_from", defaultValue = "")
                                @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
                                final LocalDate invoiceDateFrom,
                                @Parameter(description = "filter Invoices with Invoice-Date TO")
                                @RequestParam(value = "invoice_date_to", defaultValue = "")
                                @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
                                final LocalDate invoiceDateTo,
                                @Parameter(description = "filter Invoices with Posting-Date FROM")
                                @RequestParam(value = "posting_date_from", defaultValue = "")
                                @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
                                final LocalDate postingDateFrom,
                                @Parameter(description = "filter Invoices with Posting-Date TO")
                                @RequestParam(value = "posting_date_to", defaultValue = "")
                                @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
                                final LocalDate postingDateTo,
                                @Parameter(description = "filter Invoices with Edit-Date FROM")
                                @RequestParam(value = "updated_on_from", defaultValue = "")
                                @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
                                final LocalDate updatedOnFrom,
                                @Parameter(description = "filter Invoices with Edit-Date TO")
                                @RequestParam(value = "updated_on_to", defaultValue = "")
                                @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
                                final LocalDate updatedOnTo,
                                @Parameter(
                                    description = "Include / Exclude ER2 already Downloaded (null == no filter, true = already downloaded, false = not downloaded")
                                @RequestParam(name = "option_end_of_day", defaultValue = "false")
                                final Boolean optionEndOfDay,
                                @Parameter(
                                    description = "Type of End Of Day, must be set, if 'option_end_of_day' is true", example = "[DAY, MONTH]")
                                @RequestParam(name = "end_of_day_type", defaultValue = "DAY") final String endOfDayType,
                                @Parameter(
                                    description = "filter Invoices with End-of-Day Date, must be set, if 'option_end_of_day' is true")
                                @RequestParam(name = "end_of_day_date", defaultValue = "")
                                @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
                                final LocalDate endOfDayDate,
                                @Parameter(
                                    description = "Include / Exclude ER2 already Downloaded (null == no filter, true = already downloaded, false = not downloaded")
                                @RequestParam(name = "filter_er2_downloaded", defaultValue = "")
                                final Boolean filterER2Downloaded,
                                @Parameter(description = "The Invoice States to be returned",
                                           example = "IN_ACCOUNTING,ACCOUNTED,CANCELLED")
                                @RequestParam(value = "filter_invoice_state", defaultValue = "")
                                final String filterInvoiceStateCandidate,
                                @Parameter(description = "Filter by Stage Id", example = "LONG")
                                @RequestParam(value = "filter_stage_id", defaultValue = "")
                                final Long filterStageId,
                                @Parameter(description = "Filter by Primary Responsible User Id", example = "LONG")
                                @RequestParam(value = "filter_primary_responsible_user_id", defaultValue = "")
                                final Long filterPrimaryResponsibleUserId,
                                @Parameter(description = "Sort Option", example = "ID_DESC,INVOICE_DATE_DESC")
                                @RequestParam(value = "sort_option", defaultValue = "ID_DESC")
                                final String sortOptionCandidate) {

    // filterText and endOfDayType are trimmed, so null becomes "" and " DAY " becomes "DAY". A
    // null optionEndOfDay becomes false. The invoice-state and sort strings are passed exactly as
    // received for the route to interpret, and the argument order differs from the parameter order
    // here: filterER2Downloaded comes before optionEndOfDay.
    return this.invoiceRoute.page(page, size, StringUtils.trimToEmpty(filterText), invoiceDateFrom, invoiceDateTo,
                                  postingDateFrom, postingDateTo, updatedOnFrom, updatedOnTo, filterER2Downloaded,
                                  MoreObjects.firstNonNull(optionEndOfDay, false),
                                  StringUtils.trimToEmpty(endOfDayType), endOfDayDate, filterInvoiceStateCandidate,
                                  filterStageId, filterPrimaryResponsibleUserId, sortOptionCandidate
    );

  }

  /**
   * Lists closing invoices for a stage and gives the current invoice type and current closing
   * invoice ids to the route as raw strings, for example "PARTIAL_FINAL_INVOICE" and "1,2,3".
   */
  @Operation(summary = "Invoice List of related and available Closing Invoices")
  @GetMapping("/_closing_invoices/")
  public ClosingInvoiceListCommon closingList(
      @Parameter(description = "Filter by Stage Id", example = "LONG") @RequestParam(value = "filter_stage_id", defaultValue = "") final Long filterStageId,
      @Parameter(description = "Current Invoice Type", example = "PARTIAL_FINAL_INVOICE, FINAL_INVOICE")
      @RequestParam(value = "current_invoice_type", defaultValue = "") final String currentInvoiceTypeCandidate,
      @Parameter(description = "Current closing Invoice Ids comma separated", example = "1,2,3")
      @RequestParam(value = "current_closing_invoice_ids", defaultValue = "") final String currentClosingInvoicesIdsCandidate) {

    // Both text candidates are trimmed to empty, so an omitted parameter reaches the route as ""
    // rather than null. filterStageId stays null when it is not sent.
    return this.invoiceRoute.closingList(filterStageId, StringUtils.trimToEmpty(currentInvoiceTypeCandidate),
                                         StringUtils.trimToEmpty(currentClosingInvoicesIdsCandidate)
    );

  }

  /**
   * Returns the single invoice for the path id. Any lookup failure comes from the route.
   */
  @Operation(summary = "Invoice for Id")
  @GetMapping("/{id}/")
  public InvoiceCommon getById(@PathVariable("id") final long id) {

    return this.invoiceRoute.byId(id);

  }

  /**
   * Renders one invoice as a PDF and streams it back. Every option flag defaults to false, and the
   * three text options default to empty, so a bare GET produces the plain layout.
   */
  @Operation(summary = "Print Invoice for Id into PDF")
  @GetMapping("/{id}/_print/")
  public void printById(@PathVariable("id") final long id,
                        @Parameter(description = "Option enable/disable Print 13b Paragraph", example = "false")
                        @RequestParam(name = "option_print_13b_paragraph", defaultValue = "false")
                        final boolean optionPrint13bParagraph,
                        @Parameter(description = "Option enable/disable Print Subcontractor Paragraph", example = "false")
                        @RequestParam(name = "option_print_subcontractor_paragraph", defaultValue = "false")
                        final boolean optionPrintSubcontractorParagraph,
                        @Parameter(description = "Option enable/disable Print Stromnetz Paragraph", example = "false")
                        @RequestParam(name = "option_print_stromnetz", defaultValue = "false")
                        final boolean optionPrintStromnetzParagraph,
                        @Parameter(description = "Option enable/disable Print a cumulative Invoice", example = "false")
                        @RequestParam(name = "option_print_cumulative", defaultValue = "false")
                        final boolean optionCumulativePrint,
                        @Parameter(description = "Option enable/disable Print measurements", example = "false")
                        @RequestParam(name = "option_print_measurements", defaultValue = "false")
                        final boolean optionMeasurementPrint,
                        @Parameter(description = "Option enable/disable Print cumulative measurements", example = "false")
                        @RequestParam(name = "options_print_cumulative_measurements", defaultValue = "false")
                        final boolean optionsPrintCumulativeMeasurements,
                        @Parameter(description = "Option enable/disable Remarks in cumulative measurements", example = "false")
                        @RequestParam(name = "options_print_cumulative_measurements_consider_remarks", defaultValue = "false")
                        final boolean optionsPrintCumulativeMeasurementsConsiderRemarks,
                        @Parameter(
                            description = "Option include InvoiceAttachment (Ids) in Print (comma separated list)", example = "1,2,3")
                        @RequestParam(name = "option_print_invoice_attachment_ids", defaultValue = "")
                        final String optionPrintInvoiceAttachmentIds,
                        @Parameter(
                            description = "Option changes wording of 'addendum' false = addendum / true = additional Position", example = "false")
                        @RequestParam(name = "option_addendum_position_wording", defaultValue = "false")
                        final boolean optionAddendumPositionWording,
                        @Parameter(
                            description = "Option changes treatment of 'addendum' positions false = addendum as addendum position / true = addendum as normal position", example = "false")
                        @RequestParam(name = "option_ignore_addendum", defaultValue = "false")
                        final boolean optionIgnoreAddendum,
                        @Parameter(description = "Option for selected Attachments", example = "")
                        @RequestParam(name = "attachments", defaultValue = "")
                        final String attachments,
                        @Parameter(description = "Option for non selectable (custom text) attachments", example = "")
                        @RequestParam(name = "additional_attachments", defaultValue = "")
                        final String additionalAttachments,
                        @Parameter(description = "Additional footer text", example = "")
                        @RequestParam(name = "footer_text", defaultValue = "")
                        final String footerText,
                        final HttpServletResponse response) throws IOException {
    // This is a class-wide lock, not a per-instance lock, so this render waits for any other
    // print, batch print, account or cancel call in this controller to finish, including ones in
    // different threads.
    synchronized (InvoiceResource.class) {
      // The two addendum flags are merged into a single argument: wording=true with ignore=false
      // gives true, and only false/false gives false. The route cannot tell which of the two flags
      // was set. The attachment-id list goes through untrimmed, unlike the other text options.
      final var pdfContent =
          this.invoiceRoute.print(id, optionPrint13bParagraph, optionPrintSubcontractorParagraph,
                                  optionPrintStromnetzParagraph, optionCumulativePrint, optionMeasurementPrint,
                                  StringUtils.trimToEmpty(attachments),
                                  StringUtils.trimToEmpty(additionalAttachments),
                                  StringUtils.trimToEmpty(footerText),
                                  optionsPrintCumulativeMeasurements,
                                  optionsPrintCumulativeMeasurementsConsiderRemarks,
                                  MoreObjects.firstNonNull(optionAddendumPositionWording, false)
                                  || MoreObjects.firstNonNull(optionIgnoreAddendum, false), optionPrintInvoiceAttachmentIds
          );
      // The PDF is written while the lock is still held, so the next locked request starts only
      // after this response body has been handed over.
      this.writeToStream(response, pdfContent, MediaType.APPLICATION_PDF_VALUE);
    }
  }

  /**
   * Like printById but asks the route for a ZIP bundle and serves it as an octet stream. There is
   * no option_ignore_addendum here, so the addendum-wording flag is passed through alone.
   */
  @Operation(summary = "Print Invoice (PDF+XML+...) for Id into ZIP")
  @GetMapping(value = "/{id}/_print/zip/", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
  public void printByIdAsZip(@PathVariable("id") final long id,
                             @Parameter(description = "Option enable/disable Print 13b Paragraph", example = "false")
                             @RequestParam(name = "option_print_13b_paragraph", defaultValue = "false")
                             final boolean optionPrint13bParagraph,
                             @Parameter(description = "Option enable/disable Print Subcontractor Paragraph", example = "false")
                             @RequestParam(name = "option_print_subcontractor_paragraph", defaultValue = "false")
                             final boolean optionPrintSubcontractorParagraph,
                             @Parameter(description = "Option enable/disable Print Stromnetz Paragraph", example = "false")
                             @RequestParam(name = "option_print_stromnetz", defaultValue = "false")
                             final boolean optionPrintStromnetzParagraph,
                             @Parameter(description = "Option enable/disable Print a cumulative Invoice", example = "false")
                             @RequestParam(name = "option_print_cumulative", defaultValue = "false")
                             final boolean optionCumulativePrint,
                             @Parameter(description = "Option enable/disable Print measurements", example = "false")
                             @RequestParam(name = "option_print_measurements", defaultValue = "false")
                             final boolean optionMeasurementPrint,
                             @Parameter(description = "Option enable/disable Print cumulative measurements", example = "false")
                             @RequestParam(name = "options_print_cumulative_measurements", defaultValue = "false")
                             final boolean optionsPrintCumulativeMeasurements,
                             @Parameter(description = "Option enable/disable Remarks in cumulative measurements", example = "false")
                             @RequestParam(name = "options_print_cumulative_measurements_consider_remarks", defaultValue = "false")
                             final boolean optionsPrintCumulativeMeasurementsConsiderRemarks,
                             @Parameter(
                                 description = "Option include InvoiceAttachment (Ids) in Print (comma separated list)", example = "1,2,3")
                             @RequestParam(name = "option_print_invoice_attachment_ids", defaultValue = "") final String optionPrintInvoiceAttachmentIds,
                             @Parameter(
                                 description = "Option changes wording of 'addendum' false = addendum / true = additional Position", example = "false")
                             @RequestParam(name = "option_addendum_position_wording", defaultValue = "false") final boolean optionAddendumPositionWording,
                             @Parameter(description = "Option for selected Attachments", example = "")
                             @RequestParam(name = "attachments", defaultValue = "")
                             final String attachments,
                             @Parameter(description = "Option for non selectable (custom text) attachments", example = "")
                             @RequestParam(name = "additional_attachments", defaultValue = "")
                             final String additionalAttachments,
                             @Parameter(description = "Additional footer text", example = "")
                             @RequestParam(name = "footer_text", defaultValue = "")
                             final String footerText,
                             final HttpServletResponse response) throws IOException, SQLException {
    // Uses the same class-wide lock as the other print and state-change endpoints, so ZIP
    // generation never overlaps with them.
    synchronized (InvoiceResource.class) {
      // Although the local is named pdfContent, it holds the ZIP result of printAsZip. Argument
      // order matches the single-PDF print, apart from the addendum flag.
      final var pdfContent =
          this.invoiceRoute.printAsZip(id, optionPrint13bParagraph, optionPrintSubcontractorParagraph,
                                       optionPrintStromnetzParagraph, optionCumulativePrint,
                                       optionMeasurementPrint, StringUtils.trimToEmpty(attachments),
                                       StringUtils.trimToEmpty(additionalAttachments),
                                       StringUtils.trimToEmpty(footerText),
                                       optionsPrintCumulativeMeasurements,
                                       optionsPrintCumulativeMeasurementsConsiderRemarks, optionAddendumPositionWording,
                                       optionPrintInvoiceAttachmentIds
          );
      // Written as APPLICATION_OCTET_STREAM_VALUE, which matches the produces value declared on
      // the mapping.
      this.writeToStream(response, pdfContent, MediaType.APPLICATION_OCTET_STREAM_VALUE);
    }
  }

  /**
   * Prints only the measurements of an invoice as a PDF. option_print_cumulative and
   * option_print_cumulative_consider_remarks both default to false.
   */
  @Operation(summary = "Print Cumulative Measurement for Invoice-Id into PDF")
  @GetMapping("/{id}/_print_measurements/")
  public void printCumulativeMeasurementByInvoiceId(@PathVariable("id") final long id,
                                                    @Parameter(description = "Option enable/disable Print a cumulative Invoice", example = "false")
                                                    @RequestParam(name = "option_print_cumulative", defaultValue = "false")
                                                    final boolean optionCumulativePrint,
                                                    @RequestParam(name = "option_print_cumulative_consider_remarks", defaultValue = "false")
                                                    final boolean optionCumulativePrintConsiderRemarks,
                                                    final HttpServletResponse response) throws IOException {
    // Serialised with the other print and state endpoints through the shared class lock.
    synchronized (InvoiceResource.class) {
      final var pdfContent =
          this.invoiceRoute.printAllMeasurements(id, optionCumulativePrint, optionCumulativePrintConsiderRemarks);
      this.writeToStream(response, pdfContent, MediaType.APPLICATION_PDF_VALUE);
    }
  }

  @Operation(summary = "Print File(s) into ZIP by Invoice Ids")
  @PostMapping(value = "/_print/zip/", consumes = MediaType.APPLICATION_JSON_VALUE, produces = "application/zip")
  public void printInvoicesIntoZIP(@Parameter(
      description =
          "Invoice Ids to be printed")
                                   @Valid
                                   @RequestBody
                                   final InvoiceBatchPrintRequest batchPrintRequest,
                                   final HttpServletResponse response) throws IOException {
    // The whole normalise, render and write sequence runs under the class lock, so two batch
    // prints never interleave.
    synchronized (InvoiceResource.class) {
      // Normalises the id list: a null list becomes an empty set, null entries are dropped, and
      // duplicates collapse, keeping the order of first appearance. For example, [3, null, 1, 3]
      // becomes {3, 1}, and a missing list becomes {}.
      final Iterable<Long> safeLongs = MoreObjects
          .firstNonNull(batchPrintRequest.getInvoiceIds(), ImmutableSet.<Long>of())
          .stream()
          .filter(Objects::nonNull)
          .collect(ImmutableSet.toImmutableSet());
      // The route returns a pair of a String and the bytes, which writeToStream receives together
      // with the media type.
      final Pair<String, byte[]> content = this.invoiceRoute.printAsZIP(safeLongs);
      this.writeToStream(response, content, MediaType.APPLICATION_OCTET_STREAM_VALUE);
    }
  }

  /**
   * Deletes the invoice with the path id through the route and returns the InvoiceCommon the route
   * gives back.
   */
  @Operation(summary
      = "Delete Invoice for Id")
  @DeleteMapping("/{id}/")
  public InvoiceCommon deleteById(@PathVariable("id") final long id) {

    return this.invoiceRoute.delete(id);

  }

  /**
   * Resets the invoice through the route's reset operation and returns the resulting
   * InvoiceCommon. What a reset changes is decided in InvoiceRoute.
   */
  @Operation(summary = "Reset Invoice for Id")
  @PostMapping("/{id}/_reset/")
  public InvoiceCommon resetById(@PathVariable("id") final long id) {

    return this.invoiceRoute.reset(id);

  }

  /**
   * POST to the collection path with no id. It calls the one-argument update, which is how an
   * invoice is created, as opposed to updateForId.
   */
  @Operation(summary = "Create a Invoice")
  @PostMapping("/")
  public InvoiceCommon update(@RequestBody @Valid final InvoiceUpdateRequest invoiceUpdateRequest) {

    // No id is supplied here, so the route alone decides which invoice, if any, the request maps
    // to.
    return this.invoiceRoute.update(invoiceUpdateRequest);

  }

  /**
   * Updates the invoice named in the path. The id is passed separately from the validated body, so
   * the route receives both.
   */
  @Operation(summary = "Update Invoice for Id")
  @PostMapping("/{id}/")
  public InvoiceCommon updateForId(@PathVariable("id") final long id,
                                   @RequestBody @Valid final InvoiceUpdateRequest invoiceUpdateRequest) {

    return this.invoiceRoute.update(id, invoiceUpdateRequest);

  }

  /**
   * Kept only for compatibility and marked forRemoval. Callers are directed to
   * MeasurementResource.validate, and it simply forwards to the measurement route.
   */
  @Deprecated(forRemoval = true)
  @Operation(summary = "[DEPRECATED - use MeasurementResource.validate] Validate Measurements being accountable")
  @PostMapping("/measurements/_validate/")
  public MeasurementValidationResponse validate(@RequestBody @Valid final MeasurementValidationRequest validationRequest) {

    return this.measurementRoute.validate(validationRequest);

  }

  /**
   * Autocomplete of measurements available for invoicing. stage_id is optional and stays null when
   * it is absent, while the text filter defaults to empty.
   */
  @Operation(summary = "Available Measurements for Stage")
  @GetMapping("/measurements/_autocomplete/")
  public InvoiceMeasurementAutoCompleteResponse autocomplete(
      @Parameter(description = "Filter by StageId", example = "1") @RequestParam(value = "stage_id", required = false) final Long stageId,
      @Parameter(description = "Filter by 'any' Text", example = "123abc")
      @RequestParam(value = "filter_text", defaultValue = "") final String filterText) {

    // The text is trimmed before lookup, so "  123abc " matches like "123abc", and a missing
    // filter is sent as "".
    return this.invoiceRoute.availableMeasurements(stageId, StringUtils.trimToEmpty(filterText));

  }

  /**
   * Suggestions for starting a new invoice, narrowed by an optional free-text filter.
   */
  @Operation(summary = "Available Autocomplete Items for a new Invoice")
  @GetMapping("/_new_invoice/_autocomplete/")
  public NewInvoiceAutoCompleteResponse newInvoiceAutoComplete(@Parameter(description = "Filter by 'any' Text", example = "123abc")
                                                               @RequestParam(value = "filter_text", defaultValue = "") final String filterText) {

    // filterText is trimmed to empty before delegation, in the same way as the other autocomplete
    // endpoint.
    return this.invoiceRoute.newInvoiceAutoComplete(StringUtils.trimToEmpty(filterText));

  }

  /**
   * Accepts one or more uploaded files under the part name multiPartFile and returns the route's
   * import result list. No invoice is persisted by this controller itself.
   */
  @Operation(summary = "Create an initial Invoice Object based on PDF Upload")
  @PostMapping(value = "/_from_pdf/")
  public CreditVoucherImportResultListCommon handleVoucherUpload(@RequestParam("multiPartFile") final MultipartFile[] multiPartFiles) {

    return this.invoiceRoute.fromFile(multiPartFiles);

  }

  /**
   * Stores uploaded files as attachments of the invoice with the path id and returns the route's
   * attachment list. An IOException from reading the uploads propagates to the caller.
   */
  @Operation(summary = "Create an Invoice Attachments for InvoiceId")
  @PostMapping(value = "/{id}/_attachments/")
  public InvoiceAttachmentListCommon handleAttachmentUpload(@PathVariable("id") final long id, @RequestParam("multiPartFile") final MultipartFile[] multiPartFiles)
      throws IOException {

    return this.invoiceRoute.createAttachments(id, multiPartFiles);

  }

  /**
   * Both ids come from the path, so the route can check that the attachment belongs to the named
   * invoice before removing it. The updated list is returned.
   */
  @Operation(summary = "Remove an Invoice Attachments for InvoiceId")
  @DeleteMapping(value = "/{invoiceId}/_attachments/{attachmentId}/")
  public InvoiceAttachmentListCommon handleAttachmentRemove(@PathVariable("invoiceId") final long invoiceId,
                                                            @PathVariable("attachmentId") final long attachmentId) {

    return this.invoiceRoute.deleteAttachment(invoiceId, attachmentId);

  }

  /**
   * Read-only listing of an invoice's attachments, delegated directly to the route.
   */
  @Operation(summary = "List Invoice Attachments by InvoiceId")
  @GetMapping(value = "/{id}/_attachments/")
  public InvoiceAttachmentListCommon listAttachments(@PathVariable("id") final long id) {

    return this.invoiceRoute.listAttachments(id);

  }

  /**
   * Asks the route to add a correction position for the invoice when one is needed, and returns
   * the invoice as the route leaves it.
   */
  @Operation(summary = "Create an difference correction position, if needed")
  @PostMapping(value = "/{id}/_fix_difference/")
  public InvoiceCommon fixDifference(@PathVariable("id") final long id) {

    return this.invoiceRoute.fixDifference(id);

  }

  /**
   * Moves an invoice to ACCOUNTED. The state is fixed by the path rather than taken from the body,
   * and this overload is distinguished from the CANCELLED one by its mapping and its body type.
   */
  @Operation(summary = "Set new State for Invoice with Id")
  @PostMapping(value = "/{id}/_state/ACCOUNTED/", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
  public InvoiceCommon updateStateForId(
      @Parameter(description = "Id of the Invoice to Change State", required = true) @PathVariable("id") final long id,
      @Parameter(description = "optional payload for State Change") @Valid @RequestBody(required = false) final InvoiceAccountRequest request)
      throws FileNotFoundException {
    // Accounting shares the class-wide lock with printing and cancelling, so a state change cannot
    // run concurrently with a render of the same or another invoice.
    synchronized (InvoiceResource.class) {
      // The body is optional (required = false). When it is missing, InvoiceAccountRequest.empty()
      // is used, so the route never receives a null request.
      InvoiceAccountRequest safeRequest = MoreObjects.firstNonNull(request, InvoiceAccountRequest.empty());
      return this.invoiceRoute.accountById(id, safeRequest);
    }
  }

  /**
   * Accounts the invoice and returns the printed PDF in one call, instead of JSON, with the same
   * optional body as the JSON variant.
   */
  @Operation(summary = "Set new State for Invoice with Id")
  @PostMapping(value = "/{id}/_state/ACCOUNTED/_pdf/", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_PDF_VALUE)
  public void updateStateForIdAndPrint(
      @Parameter(description = "Id of the Invoice to Change State", required = true) @PathVariable("id") final long id,
      @Parameter(description = "optional payload for State Change") @Valid @RequestBody(required = false) final InvoiceAccountRequest request,
      final HttpServletResponse response) throws IOException {
    // Substituting the empty request touches only the local argument, so it happens before taking
    // the lock.
    InvoiceAccountRequest safeRequest = MoreObjects.firstNonNull(request, InvoiceAccountRequest.empty());
    // Accounting, rendering and writing the PDF all happen inside one locked block, so no other
    // locked endpoint can run between the state change and the output.
    synchronized (InvoiceResource.class) {
      val pdfContent = this.invoiceRoute.accountAndPrintById(id, safeRequest);
      this.writeToStream(response, pdfContent, MediaType.APPLICATION_PDF_VALUE);
    }
  }

  /**
   * Moves an invoice to CANCELLED. This overload of updateStateForId takes an InvoiceCancelRequest
   * and, when the body is absent, uses InvoiceCancelRequest.empty().
   */
  @Operation(summary = "Set new State for Invoice with Id")
  @PostMapping(value = "/{id}/_state/CANCELLED/", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
  public InvoiceCommon updateStateForId(
      @Parameter(description = "Id of the Invoice to Change State", required = true) @PathVariable("id") final long id,
      @Parameter(description = "optional payload for State Change") @Valid @RequestBody(required = false) final InvoiceCancelRequest request) {
    synchronized (InvoiceResource.class) {
      // Done inside the lock, so cancelling is serialised with accounting and printing in the same
      // way.
      InvoiceCancelRequest safeRequest = MoreObjects.firstNonNull(request, InvoiceCancelRequest.empty());
      return this.invoiceRoute.cancelById(id, safeRequest);
    }
  }

  /**
   * Builds the ER2 export ZIP for the requested invoices. Unlike the print and state endpoints,
   * this runs without the class lock.
   */
  @Operation(summary = "Export File for Diamant by Invoice Ids")
  @PostMapping(value = "/_er2_export/zip/", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
  public void exportToER2(
      @Parameter(description
          = " Invoice Ids to be exported") @Valid @RequestBody final InvoiceER2BatchExportRequest
          request,
      final HttpServletResponse response) throws IOException {
    // The ids go to the route exactly as the request holds them; nothing here removes nulls or
    // duplicates.
    final Pair<String, byte[]> content = this.invoiceRoute.exportToER2AsZIP(request.getInvoiceIds());
    // The response is written with TEXT_PLAIN_VALUE as the media type given to writeToStream.
    this.writeToStream(response, content, MediaType.TEXT_PLAIN_VALUE);
  }

  /**
   * Builds an XLS export for the invoice ids in the validated body and streams the route's result.
   * It does not take the class lock.
   */
  @Operation(summary = "XLS File for provided Invoice Ids")
  @PostMapping(value = "/_xls/", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
  public void exportToXLS(@Parameter(description
      = "Payroll Month Ids to be exported") @Valid @RequestBody final InvoiceXLSBatchExportRequest batchExportRequest,
                          final HttpServletResponse response) throws IOException {
    // Like the ER2 export, the ids reach the route unfiltered, and the route returns a pair of a
    // String and the bytes.
    final Pair<String, byte[]> content = this.invoiceRoute.exportToXLS(batchExportRequest.getInvoiceIds());
    this.writeToStream(response, content, MediaType.APPLICATION_OCTET_STREAM_VALUE);
  }
}
