/*
 * Sets an invoice position's product from its amount and three factors, using
 * ProductCalculatorHelper to combine them. It runs for both standard and sync selections.
 */
package de.minerel.erp.service.service.calculator.invoice;

import com.google.common.collect.ImmutableSet;

import de.minerel.erp.service.helper.ProductCalculatorHelper;
import de.minerel.erp.service.model.jpa.invoice.InvoicePosition;
import de.minerel.erp.service.service.calculator.ECalculatorProperty;

import java.math.BigDecimal;

import lombok.NonNull;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(InvoicePositionProductCalculator.ORDERING)
public class InvoicePositionProductCalculator extends InvoicePositionCalculator {

    final static Iterable<ECalculatorProperty> PROPERTIES = ImmutableSet.of(ECalculatorProperty.STANDARD, ECalculatorProperty.SYNC);
    /**
     * Lowest ordering of the position calculators here; the material price and price calculators
     * derive their orderings from it, so they run after the product is set.
     */
    final static int                           ORDERING   = 2;

    public InvoicePositionProductCalculator() {
        super(PROPERTIES, ORDERING);
    }

    /**
     * InvoicePosition.product = InvoicePosition.amount * InvoicePosition.factor1 * InvoicePosition.factor2 * InvoicePosition.factor3
     *
     * @param invoicePosition           -
     */
    @Override
    public void calculateAndApply(@NonNull final InvoicePosition invoicePosition) {
        final BigDecimal amount  = invoicePosition.getAmount();
        final BigDecimal factor1 = invoicePosition.getFactor1();
        final BigDecimal factor2 = invoicePosition.getFactor2();
        final BigDecimal factor3 = invoicePosition.getFactor3();

        // How null amounts or factors are treated is left to the helper; the result overwrites any
        // stored product.
        final BigDecimal product   = ProductCalculatorHelper.product(amount, factor1, factor2, factor3);
        invoicePosition.setProduct(product);
    }
}
