/*
 * Bundles one invoice with a list of measurements and a list of final invoices. Lombok's @NonNull
 * makes the constructor throw on any null argument.
 */
package de.minerel.erp.service.model.internal.invoice;

import com.google.common.collect.ImmutableList;

import de.minerel.erp.service.model.jpa.invoice.Invoice;
import de.minerel.erp.service.model.jpa.measurement.Measurement;

import javax.annotation.Nonnull;

import lombok.Getter;
import lombok.NonNull;

@Getter
public class InvoiceAccountValidationBucket {

    @NonNull
    private final Invoice invoice;

    @NonNull
    private final Iterable<Measurement> measurements;

    @NonNull
    private final Iterable<Invoice> finalInvoicesAccounted;

    public InvoiceAccountValidationBucket(@NonNull final Invoice invoice,
                                          @NonNull final Iterable<Measurement> measurements,
                                          @NonNull final Iterable<Invoice> finalInvoicesAccounted) {

        this.invoice = invoice;
        this.measurements = measurements;
        this.finalInvoicesAccounted = finalInvoicesAccounted;
    }

    @Nonnull
    public static InvoiceAccountValidationBucket of(@NonNull final Invoice invoice,
                                                    @NonNull final Iterable<Measurement> measurements,
                                                    @NonNull final Iterable<Invoice> finalInvoices) {

        // of() copies both iterables into immutable lists, and ImmutableList.copyOf rejects null
        // elements. The public constructor keeps whatever it is given, so only instances from of()
        // are unaffected by later changes to the source collections.
        return new InvoiceAccountValidationBucket(invoice, ImmutableList.copyOf(measurements), ImmutableList.copyOf(finalInvoices));
    }
}
