/*
 * Base type for calculators that work on one invoice position, passing properties and ordering to
 * Calculator; each subclass changes the position it receives in calculateAndApply.
 */
package de.minerel.erp.service.service.calculator.invoice;

import de.minerel.erp.service.model.jpa.invoice.InvoicePosition;
import de.minerel.erp.service.service.calculator.Calculator;
import de.minerel.erp.service.service.calculator.ECalculatorProperty;

import lombok.NonNull;

public abstract class InvoicePositionCalculator extends Calculator {

    protected InvoicePositionCalculator(@NonNull final Iterable<ECalculatorProperty> properties, final int ordering) {
        super(properties, ordering);
    }

    abstract void calculateAndApply(@NonNull final InvoicePosition invoicePosition);
}
