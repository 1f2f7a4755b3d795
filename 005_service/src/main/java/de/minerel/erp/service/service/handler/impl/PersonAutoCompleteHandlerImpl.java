/*
 * Serves person-name suggestions for a quotation, taken either from the quotation's contact
 * persons or from the persons responsible at the client in measurements tied to it. Both methods
 * normalise the filter the same way and pass it, with the quotation id, to the matching repository
 * query.
 */
package de.minerel.erp.service.service.handler.impl;

import de.minerel.erp.service.repository.MeasurementRepository;
import de.minerel.erp.service.repository.QuotationRepository;
import de.minerel.erp.service.service.handler.PersonAutoCompleteHandler;

import java.util.List;

import javax.annotation.Nonnull;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Log4j2
@Service
@AllArgsConstructor
public class PersonAutoCompleteHandlerImpl implements PersonAutoCompleteHandler {


  private final MeasurementRepository measurementRepository;
  private final QuotationRepository   quotationRepository;


  @Override
  public @Nonnull List<String> quotationContactPerson(final long quotationId, final @NonNull String filter) {

    // The filter is trimmed and then lower-cased, so "  Ab " becomes "ab" and whitespace-only
    // input becomes an empty string; a null filter is rejected with a NullPointerException by the
    // @NonNull check.
    return this
             .quotationRepository
             .personAutoComplete(quotationId, StringUtils.lowerCase(StringUtils.trimToEmpty(filter)));

  }


  @Override
  public @Nonnull List<String> personResponsibleAtClientInMeasurementWithQuotation(final long quotationId, final @NonNull String filter) {

    // Uses the measurement repository but keys the lookup by the quotation id, with the same
    // normalised filter.
    return this
             .measurementRepository
             .personAutoComplete(quotationId, StringUtils.lowerCase(StringUtils.trimToEmpty(filter)));

  }

}
