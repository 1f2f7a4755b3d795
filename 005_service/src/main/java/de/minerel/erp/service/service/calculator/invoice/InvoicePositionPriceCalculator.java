/*
 * Fills an invoice position's discount total and discounted total, first deriving the total price
 * from per-unit price times product when no total is set. Missing values count as zero. It runs
 * only for standard selections, after the product and material price calculators.
 */
package de.minerel.erp.service.service.calculator.invoice;

import com.google.common.collect.ImmutableSet;

import de.minerel.erp.service.helper.MapperHelper;
import de.minerel.erp.service.model.jpa.invoice.InvoicePosition;
import de.minerel.erp.service.service.calculator.ECalculatorProperty;

import java.math.BigDecimal;
import java.math.RoundingMode;

import lombok.NonNull;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(InvoicePositionPriceCalculator.ORDERING)
public class InvoicePositionPriceCalculator extends InvoicePositionCalculator {

    final static Iterable<ECalculatorProperty> PROPERTIES = ImmutableSet.of(ECalculatorProperty.STANDARD);
    final static int                           ORDERING   = InvoicePositionProductCalculator.ORDERING + 3;

    public InvoicePositionPriceCalculator() {
        super(PROPERTIES, ORDERING);
    }

    /**
     * Sets the aggregated price (if only the price per unit is set), the aggregated discount value
     * and the aggregated price with discount.
     *
     * @param invoicePosition           -
     */
    @Override
    public void calculateAndApply(@NonNull final InvoicePosition invoicePosition) {
        final BigDecimal pricePerUnit            = MapperHelper.safeBigDecimal(invoicePosition.getPricePerUnit());
        final BigDecimal priceAggregated         = MapperHelper.safeBigDecimal(invoicePosition.getPriceAggregated());
        final BigDecimal product                 = MapperHelper.safeBigDecimal(invoicePosition.getProduct());
        // Zero counts as not set, whether the field held zero or null.
        final boolean    pricePerUnitIsSet       = pricePerUnit.compareTo(BigDecimal.ZERO) != 0;
        final boolean    perAggregatedIsSet      = priceAggregated.compareTo(BigDecimal.ZERO) != 0;

        final BigDecimal discount = MapperHelper.safeBigDecimal(invoicePosition.getDiscount());

        // A nonzero total is kept as it is, even if the per-unit price or product no longer match
        // it; only a zero total is recomputed.
        if (pricePerUnitIsSet && !perAggregatedIsSet) {
            final BigDecimal priceAggregatedNew                = product.multiply(pricePerUnit).setScale(2, RoundingMode.HALF_UP);
            invoicePosition.setPriceAggregated(priceAggregatedNew);

            // Discount is a percentage, and dividing by 100 always terminates, so divide without
            // rounding cannot throw. Example: total 200.00 with discount 15 gives 30.00 off and
            // 170.00 left.
            final BigDecimal discountValueAggregated           = priceAggregatedNew.multiply(discount.divide(BigDecimal.valueOf(100))).setScale(2, RoundingMode.HALF_UP);
            final BigDecimal priceAggregatedWithDiscount       = priceAggregatedNew.subtract(discountValueAggregated);

            invoicePosition.setDiscountValueAggregated(discountValueAggregated);
            invoicePosition.setPriceAggregatedWithDiscount(priceAggregatedWithDiscount);
        } else {
            // Same discount rule applied to the existing total; with a zero total both results are
            // zero.
            final BigDecimal discountValueAggregated     = priceAggregated.multiply(discount.divide(BigDecimal.valueOf(100))).setScale(2, RoundingMode.HALF_UP);
            final BigDecimal priceAggregatedWithDiscount = priceAggregated.subtract(discountValueAggregated);

            invoicePosition.setDiscountValueAggregated(discountValueAggregated);
            invoicePosition.setPriceAggregatedWithDiscount(priceAggregatedWithDiscount);
        }
    }
}
