/*
 * Rejects an invoice whose measurements point to more than one distinct quotation number, and is
 * registered for the PDF and UPDATE validator properties. validate maps each measurement to its
 * quotation and that quotation's number, skipping nulls at both steps, and collects the distinct
 * numbers. If there is more than one, it adds a single error result listing them; otherwise the
 * returned list is empty.
 */
package de.minerel.erp.service.service.validator.invoice;

import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Streams;

import de.minerel.erp.service.model.internal.invoice.InvoiceValidationBucket;
import de.minerel.erp.service.model.internal.message.EMessageKey;
import de.minerel.erp.service.model.internal.message.Message;
import de.minerel.erp.service.model.internal.validation.ValidationResult;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.quotation.Quotation;

import java.util.Objects;

import lombok.NonNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class InvoiceMultiMeasurementValidator extends InvoiceBeforeUpdateValidator {

    @Autowired
    public InvoiceMultiMeasurementValidator() {

        super(ImmutableSet.of(EInvoiceValidatorProperty.PDF, EInvoiceValidatorProperty.UPDATE));

    }

    @Override
    public Iterable<ValidationResult> validate(@NonNull final InvoiceValidationBucket validationBucket) {

        // Results accumulate here. A rule breach never throws; an invoice that passes gets an
        // empty list.
        final ImmutableList.Builder<ValidationResult> validationResultBuilder = ImmutableList.builder();

        // A null measurement list is treated as empty, so the check yields no results.
        final Iterable<Measurement> measurements = MoreObjects.firstNonNull(validationBucket.getMeasurements(), ImmutableList.of());

        if (!Iterables.isEmpty(measurements)) {

            // Measurements on quotations "A", "A" and "B" give the set {A, B}, because the set
            // collapses repeats.
            final Iterable<String> quotationNumbers = Streams
                    .stream(measurements)
                    .map(Measurement::getQuotation)
                    .filter(Objects::nonNull)
                    .map(Quotation::getQuotationNumber)
                    .filter(Objects::nonNull)
                    .collect(ImmutableSet.toImmutableSet());

            if (Iterables.size(quotationNumbers) > 1) {

                // Numbers appear in first-seen order, e.g. "A, B", and form the message's only
                // argument.
                final String quotationNumbersFound = Joiner.on(", ").join(quotationNumbers);

                validationResultBuilder
                        .add(ValidationResult.error(Message.of(EMessageKey.RULE_INVOICE__MEASUREMENT_MORE_THAN_ONE_STAGE,
                                                               ImmutableList.of(quotationNumbersFound))));

            }

        }

        return validationResultBuilder.build();

    }

}
