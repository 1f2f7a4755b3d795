/*
 * Contract between the REST resources and the quotation logic: lookups by id, reference id or
 * quotation number, paging, correction positions, a name search and a spreadsheet export. Most
 * results are marked @Nonnull, so implementations must return an object rather than null.
 */
package de.minerel.erp.service.service.route;

import de.minerel.erp.common.response.StringListResponse;
import de.minerel.erp.common.response.quotation.QuotationCommon;
import de.minerel.erp.common.response.quotation.QuotationPageCommon;
import de.minerel.erp.common.response.quotation.QuotationPositionCommon;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.tuple.Pair;

public interface QuotationRoute {

  /**
   * includeAllPositions, ignoreCommissionFlag and sortOption control which positions are returned
   * and in what order.
   */
  @Nonnull
  QuotationCommon byId(final long id, final boolean includeAllPositions, final boolean ignoreCommissionFlag, @NonNull
  final String sortOption);


  @Nonnull
  QuotationCommon byReferenceId(@NonNull
  final String referenceId);

  @Nonnull
  QuotationCommon byQuotationNumber(final @NonNull
  String quotationNumber, final boolean ignoreCommissionFlag, final @NonNull
  String sortOption);


  @Nonnull
  QuotationPageCommon page(final int page, final int size);


  @Nonnull
  StringListResponse personResponsibleAtClient(final long id, @NonNull
  final String filterText);


  @Nonnull
  QuotationCommon ensureCorrectionPosition(final long id);


  @Nonnull
  List<QuotationPositionCommon> correctionPosition(long id);


  Pair<String, byte[]> billOfQuantitiesMeasurementTemplateById(final long id) throws IOException;

}
