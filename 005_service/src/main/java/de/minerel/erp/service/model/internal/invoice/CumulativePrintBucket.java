/*
 * Carries the inputs for a cumulative print: two option flags, the invoices to combine and their
 * quotations. Callers get it either from empty(), which turns both options off and holds no
 * invoices or quotations, or from of(), which passes its arguments through unchanged.
 */
package de.minerel.erp.service.model.internal.invoice;

import com.google.common.collect.ImmutableList;

import de.minerel.erp.service.model.jpa.invoice.Invoice;
import de.minerel.erp.service.model.jpa.quotation.Quotation;

import javax.annotation.Nonnull;

import lombok.Getter;
import lombok.NonNull;

@Getter
public class CumulativePrintBucket {

    private final boolean optionCumulativePrint;

    private final boolean optionCumulativePrintConsiderRemarks;

    @NonNull
    private final Iterable<Invoice> cumulativeInvoices;

    @NonNull
    private final Iterable<Quotation> quotations;

    @Nonnull
    public static CumulativePrintBucket empty() {
        // Lombok's @NonNull on the constructor rejects null, so empty() uses empty immutable lists
        // rather than null to mean no content.
        return new CumulativePrintBucket(false, false, ImmutableList.of(), ImmutableList.of());
    }

    private CumulativePrintBucket(final boolean optionCumulativePrint,
                                  final boolean optionCumulativePrintConsiderRemarks,
                                  @NonNull final Iterable<Invoice> cumulativeInvoices,
                                  @NonNull final Iterable<Quotation> quotations) {
        this.optionCumulativePrint = optionCumulativePrint;
        this.optionCumulativePrintConsiderRemarks = optionCumulativePrintConsiderRemarks;
        this.cumulativeInvoices = cumulativeInvoices;
        this.quotations = quotations;
    }

    public static CumulativePrintBucket of(final boolean optionCumulativePrint,
                                           final boolean optionCumulativePrintConsiderRemarks,
                                           @NonNull final Iterable<Invoice> cumulativeInvoices,
                                           @NonNull final Iterable<Quotation> quotations) {
        // The iterables are stored without copying, so later changes the caller makes to a mutable
        // collection show through the getters.
        return new CumulativePrintBucket(optionCumulativePrint,
                                         optionCumulativePrintConsiderRemarks,
                                         cumulativeInvoices,
                                         quotations);
    }
}
