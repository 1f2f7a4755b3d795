/*
 * Declares invoice handling: lookup, a filtered page, create or update, attachments, credit
 * voucher import from files, auto-complete and deletion. It also covers reset, accounting,
 * cancellation, printing, ZIP, ER2 and spreadsheet exports, closing lists, and pushes to DMS and
 * the store. Every file-producing method returns a pair of a string and the file bytes. Several of
 * them declare IOException or SQLException for failures while building the output.
 */
package de.minerel.erp.service.service.route;

import de.minerel.erp.common.request.invoice.InvoiceAccountRequest;
import de.minerel.erp.common.request.invoice.InvoiceCancelRequest;
import de.minerel.erp.common.request.invoice.InvoiceUpdateRequest;
import de.minerel.erp.common.response.invoice.ClosingInvoiceListCommon;
import de.minerel.erp.common.response.invoice.CreditVoucherImportResultListCommon;
import de.minerel.erp.common.response.invoice.InvoiceAttachmentListCommon;
import de.minerel.erp.common.response.invoice.InvoiceCommon;
import de.minerel.erp.common.response.invoice.InvoiceMeasurementAutoCompleteResponse;
import de.minerel.erp.common.response.invoice.InvoicePageCommon;
import de.minerel.erp.common.response.invoice.NewInvoiceAutoCompleteResponse;

import java.io.IOException;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.web.multipart.MultipartFile;

public interface InvoiceRoute {

  @Nonnull
  InvoiceCommon byId(
      final long id);

  /**
   * Each date filter comes as a nullable from/to pair for invoice, due and paid dates. paid is a
   * nullable Boolean, so null can leave payment status out while canceled is always given.
   * sortField, sortOrder and state are required strings.
   */
  @Nonnull
  InvoicePageCommon page(
      final int i, //
      final int i1, //
      @NonNull final String filter, //
      @Nullable final LocalDate fromDate, @Nullable final LocalDate toDate, //
      @Nullable final LocalDate fromDue, @Nullable final LocalDate toDue, //
      @Nullable final LocalDate fromPaid, @Nullable final LocalDate toPaid, //
      @Nullable final Boolean paid, //
      final boolean canceled, //
      @NonNull final String sortField, //
      @Nullable final LocalDate date, //
      @NonNull final String sortOrder, //
      @Nullable final Long customerId, //
      @Nullable final Long quotationId, //
      @NonNull final String state);

  @Nonnull
  InvoiceCommon update(
      @NonNull final InvoiceUpdateRequest update);

  @Nonnull
  InvoiceCommon update(
      final long id, //
      @NonNull final InvoiceUpdateRequest update);

  /**
   * Takes a file array, and IOException is declared because reading the uploaded files can fail.
   * Returns the invoice's attachment list.
   */
  @Nonnull
  InvoiceAttachmentListCommon createAttachments(
      final long id, //
      @NonNull final MultipartFile[] files) throws IOException;

  @Nonnull
  InvoiceAttachmentListCommon deleteAttachment(
      final long id, //
      final long attachmentId);

  @Nonnull
  InvoiceAttachmentListCommon listAttachments(
      final long id);

  /**
   * Imports credit vouchers from uploaded files and returns one result list for the whole upload.
   */
  @Nonnull
  CreditVoucherImportResultListCommon fromFile(
      @NonNull final MultipartFile[] files);

  /**
   * id may be null, so measurements can be offered before an invoice exists.
   */
  @Nonnull
  InvoiceMeasurementAutoCompleteResponse availableMeasurements(
      @Nullable final Long id, //
      @NonNull final String term);

  @Nonnull
  NewInvoiceAutoCompleteResponse newInvoiceAutoComplete(
      @NonNull final String term);

  @Nonnull
  InvoiceCommon delete(
      final long id);

  @Nonnull
  InvoiceCommon reset(
      final long id);

  @Nonnull
  InvoiceCommon accountById(
      final long id, //
      @NonNull final InvoiceAccountRequest accountRequest);

  /**
   * Combines accounting with printing and returns the printed file as a string and bytes pair
   * instead of the invoice.
   */
  @Nonnull
  Pair<String, byte[]> accountAndPrintById(
      final long id, //
      @NonNull final InvoiceAccountRequest accountRequest);

  @Nonnull
  InvoiceCommon cancelById(
      final long id, //
      @NonNull final InvoiceCancelRequest cancelRequest);

  /**
   * Print options come as separate flags for original, copy and duplicate, attachments and
   * specification, plus required language, format and template strings. recipient has no nullness
   * marker.
   */
  @Nonnull
  Pair<String, byte[]> print(
      final long id, //
      final boolean original, final boolean copy, final boolean duplicate, //
      final boolean withAttachments, final boolean specification, //
      @NonNull final String language, @NonNull final String format, @NonNull final String template, //
      final boolean preview, final boolean existingFiles, final boolean promptLess, final String recipient);

  /**
   * Takes the same options as print but returns a ZIP and declares IOException and SQLException.
   */
  @Nonnull
  Pair<String, byte[]> printAsZip(
      final long id, //
      final boolean original, final boolean copy, final boolean duplicate, //
      final boolean withAttachments, final boolean specification, //
      @NonNull final String language, @NonNull final String format, @NonNull final String template, //
      final boolean preview, final boolean existingFiles, final boolean promptLess, final String recipient)
      throws IOException, SQLException;

  @Nonnull
  InvoiceCommon fixDifference(
      final long id);

  @Nonnull
  Pair<String, byte[]> printAllMeasurements(
      final long id, //
      final boolean withAttachments, //
      final boolean specification);

  /**
   * Bundles several invoices by id into one ZIP.
   */
  @Nonnull
  Pair<String, byte[]> printAsZIP(
      @NonNull final Iterable<Long> ids) throws IOException;

  /**
   * The ER2 and spreadsheet exports take a Set of ids, so duplicate ids collapse before the call.
   */
  @Nonnull
  Pair<String, byte[]> exportToER2AsZIP(
      @NonNull final Set<Long> ids) throws IOException;

  @Nonnull
  Pair<String, byte[]> exportToXLS(
      @NonNull final Set<Long> ids) throws IOException;

  /**
   * The start and end bounds are passed as strings, so parsing them is up to the implementing
   * class.
   */
  @Nonnull
  ClosingInvoiceListCommon closingList(
      @NonNull final Long id, @NonNull final String start, @NonNull final String end);

  /**
   * Both push methods take no arguments and report success only as a boolean.
   */
  boolean pushToDMS();

  boolean pushToStore();

}
