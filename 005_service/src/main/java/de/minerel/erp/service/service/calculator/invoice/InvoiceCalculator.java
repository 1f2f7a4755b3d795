/*
 * Base type for calculators that act on a whole invoice; it hands the property set and ordering to
 * Calculator, and each subclass supplies calculateAndApply, which receives the invoice, the
 * cumulative invoices and the addendum flag.
 */
package de.minerel.erp.service.service.calculator.invoice;

import de.minerel.erp.service.model.jpa.invoice.Invoice;
import de.minerel.erp.service.service.calculator.Calculator;
import de.minerel.erp.service.service.calculator.ECalculatorProperty;

import lombok.NonNull;

public abstract class InvoiceCalculator extends Calculator {

    protected InvoiceCalculator(@NonNull final Iterable<ECalculatorProperty> properties,
                                final int ordering) {
        super(properties, ordering);
    }

    abstract void calculateAndApply(
            @NonNull final Invoice invoice,
            @NonNull final Iterable<Invoice> cumulativeInvoices,
            boolean optionIgnoreAddendum
    );
}
