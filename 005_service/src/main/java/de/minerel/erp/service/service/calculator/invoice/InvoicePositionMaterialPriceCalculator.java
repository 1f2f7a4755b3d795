/*
 * Completes an invoice position's material factor, its per-unit purchase and selling prices, and
 * their totals over the position's product. Whichever two of the three per-unit values are usable
 * decide the third, and every result is stored at two decimals, rounded half-up. It runs only for
 * standard selections, after the product calculator.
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
@Order(InvoicePositionMaterialPriceCalculator.ORDERING)
public class InvoicePositionMaterialPriceCalculator extends InvoicePositionCalculator {

    final static Iterable<ECalculatorProperty> PROPERTIES = ImmutableSet.of(ECalculatorProperty.STANDARD);
    /**
     * Places it after the product calculator, because the totals below multiply by the product
     * that calculator sets.
     */
    final static int                           ORDERING   = InvoicePositionProductCalculator.ORDERING + 2;

    public InvoicePositionMaterialPriceCalculator() {
        super(PROPERTIES, ORDERING);
    }

    /**
     * Derives material factor, purchase and selling price per unit from the given values
     * and sets the aggregated material prices (per unit price * product).
     *
     * @param invoicePosition           -
     */
    @Override
    public void calculateAndApply(@NonNull final InvoicePosition invoicePosition) {
        final BigDecimal product                     = invoicePosition.getProduct();
        final BigDecimal purchasePricePerUnitCandidate  = invoicePosition.getMaterialPurchasePricePerUnit();
        final BigDecimal sellingPricePerUnitCandidate       = invoicePosition.getMaterialSellingPricePerUnit();
        // A null or zero factor falls back to 1, unless both per-unit prices are given and the
        // purchase price is not zero: then it does not count toward nonNull below and is derived
        // from the prices.
        final BigDecimal materialFactorInput         = invoicePosition.getMaterialFactor();
        final BigDecimal materialFactorCandidate     = (null != materialFactorInput && materialFactorInput.compareTo(BigDecimal.ZERO) != 0) ? materialFactorInput
            : (null != sellingPricePerUnitCandidate && null != purchasePricePerUnitCandidate && purchasePricePerUnitCandidate.compareTo(BigDecimal.ZERO) != 0) ? null : BigDecimal.ONE;

        final BigDecimal materialFactor;
        final BigDecimal purchasePricePerUnit;
        final BigDecimal sellingPricePerUnit;
        int nonNull = 0;

        if (null != purchasePricePerUnitCandidate) {
            nonNull++;
        }
        if (null != sellingPricePerUnitCandidate) {
            nonNull++;
        }
        if (null != materialFactorCandidate) {
            nonNull++;
        }
        // This branch is reached only when both per-unit prices are null; everything is then
        // zeroed.
        if (nonNull < 2) {

            materialFactor = BigDecimal.ZERO;
            purchasePricePerUnit = BigDecimal.ZERO;
            sellingPricePerUnit = BigDecimal.ZERO;

        } else if (nonNull == 2) {

            // With two inputs, the missing one is derived. Purchase 10 and selling 15 with no
            // factor give a factor of 15 / 10 = 1.50; the divisor is never zero, since a zero
            // purchase price keeps the factor candidate at 1.
            materialFactor = (
                null == materialFactorCandidate
            ) ?
                sellingPricePerUnitCandidate
                    .divide(purchasePricePerUnitCandidate,2, RoundingMode.HALF_UP) :
                MapperHelper.safeBigDecimal(materialFactorCandidate);

            // A null purchase price means the factor candidate is a nonzero input or 1, so this
            // division cannot fail; selling 12 with no factor gives purchase 12.00.
            purchasePricePerUnit = (
                    null == purchasePricePerUnitCandidate
            ) ?
                    sellingPricePerUnitCandidate.divide(materialFactorCandidate, 2, RoundingMode.HALF_UP) :
                    MapperHelper.safeBigDecimal(purchasePricePerUnitCandidate);

            // Purchase 10 with factor 1.25 gives a selling price of 12.50.
            sellingPricePerUnit = (
                    null == sellingPricePerUnitCandidate
            ) ?
                    purchasePricePerUnitCandidate.multiply(materialFactorCandidate) :
                    MapperHelper.safeBigDecimal(sellingPricePerUnitCandidate);

        } else { // nonNull == 3

            // All three inputs are also present when the factor fell back to 1 because the
            // purchase price is zero, so purchase 0 with selling 15 keeps factor 1 instead of
            // dividing.
            materialFactor = materialFactorCandidate;
            purchasePricePerUnit = purchasePricePerUnitCandidate;
            sellingPricePerUnit = sellingPricePerUnitCandidate;
        }

        // Totals use the unrounded per-unit values and are rounded afterwards, so a stored total
        // may differ in the last cent from the stored per-unit price times product; a null product
        // makes multiply throw.
        final BigDecimal purchasePriceAggregated        = purchasePricePerUnit.multiply(product);
        final BigDecimal materialSellingPriceAggregated = sellingPricePerUnit.multiply(product);

        invoicePosition.setMaterialFactor(materialFactor.setScale(2, RoundingMode.HALF_UP));

        invoicePosition.setMaterialPurchasePricePerUnit(purchasePricePerUnit.setScale(2, RoundingMode.HALF_UP));
        invoicePosition.setMaterialPurchasePriceAgg(purchasePriceAggregated.setScale(2, RoundingMode.HALF_UP));

        invoicePosition.setMaterialSellingPricePerUnit(sellingPricePerUnit.setScale(2, RoundingMode.HALF_UP));
        invoicePosition.setMaterialSellingPriceAggregated(materialSellingPriceAggregated.setScale(2, RoundingMode.HALF_UP));
    }
}
