/*
 * Checks the invoice calculations. The standard chain of InvoiceCalculators is built from an
 * invoice-level list and a position-level list of calculators, and is applied either to a whole
 * invoice or to a single position. Results are written onto the entities passed in, so the
 * assertions read them back from those objects. Sums whose scale may vary are compared with
 * compareTo, and equals is used where the two-decimal scale is part of what is expected.
 */
package de.minerel.erp.service.service.calculator.invoice;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import de.minerel.erp.service.model.jpa.invoice.EInvoicePositionType;
import de.minerel.erp.service.model.jpa.invoice.EInvoiceType;
import de.minerel.erp.service.model.jpa.invoice.Invoice;
import de.minerel.erp.service.model.jpa.invoice.InvoiceAddendumDiscount;
import de.minerel.erp.service.model.jpa.invoice.InvoicePosition;
import de.minerel.erp.service.model.jpa.invoice.InvoiceSupplement;
import de.minerel.erp.service.model.jpa.measurement.MeasurementPosition;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class InvoiceCalculatorsTest {

    @Test
    void standardCalculationAppliesAddendumDiscountSupplementAndVat() {
        // A measurement position takes its price from the linked MeasurementPosition. Its addendum
        // number 0 matches the discount below.
        final MeasurementPosition measured = new MeasurementPosition();
        measured.setPriceAggregated(new BigDecimal("1000.00"));
        measured.setAddendumNumber(0L);
        final InvoicePosition measurementPosition = new InvoicePosition();
        measurementPosition.setInvoicePositionType(EInvoicePositionType.MEASUREMENT_POSITION);
        measurementPosition.setMeasurementPosition(measured);

        // This custom position carries its own price and no addendum, so the addendum discount
        // leaves it out.
        final InvoicePosition customPosition = new InvoicePosition();
        customPosition.setInvoicePositionType(EInvoicePositionType.CUSTOM);
        customPosition.setPriceAggregated(new BigDecimal("200.00"));

        final InvoiceAddendumDiscount discount = new InvoiceAddendumDiscount();
        discount.setAddendumNumber(0L);
        discount.setPercent(new BigDecimal("5"));

        final InvoiceSupplement supplement = new InvoiceSupplement();
        supplement.setPercent(new BigDecimal("10"));

        final Invoice invoice = new Invoice();
        invoice.setInvoiceType(EInvoiceType.PARTIAL_INVOICE);
        invoice.setVatPercent(new BigDecimal("19"));
        invoice.setInvoicePositions(Sets.newHashSet(measurementPosition, customPosition));
        invoice.setInvoiceAddendumDiscounts(Sets.newHashSet(discount));
        invoice.setInvoiceSupplements(Sets.newHashSet(supplement));

        // Only the wage-and-value sum calculator is plugged in, and the empty position list means
        // no position calculators run.
        new InvoiceCalculators(ImmutableList.of(new InvoiceWageAndValueSumCalculator()), ImmutableList.of())
                .standard()
                .calculateAndApply(invoice, ImmutableList.of(), false);

        // 1000 + 200 = 1200; 5 % off the measured 1000 = -50; 10 % supplement on 1150 = 115; 19 % VAT on 1265
        assertEquals(new BigDecimal("-50.00"), discount.getValueNet());
        assertEquals(0, new BigDecimal("1200.00").compareTo(invoice.getSubtotalWithoutDiscountValueNet()));
        assertEquals(0, new BigDecimal("1150.00").compareTo(invoice.getSubtotalWithDiscountValueNet()));
        assertEquals(new BigDecimal("115.00"), supplement.getValue());
        assertEquals(0, new BigDecimal("1265.00").compareTo(invoice.getTotalValueNet()));
        // 19 % of 1265.00 is 240.35, and 1265.00 + 240.35 gives the gross of 1505.35.
        assertEquals(0, new BigDecimal("240.35").compareTo(invoice.getVatValue()));
        assertEquals(0, new BigDecimal("1505.35").compareTo(invoice.getTotalValueGross()));
        // Nothing is deducted from the gross here, so the amount due equals it.
        assertEquals(0, new BigDecimal("1505.35").compareTo(invoice.getInvoiceDueValueGross()));
    }

    @Test
    void materialFactorIsDerivedFromBothUnitPrices() {
        final InvoicePosition position = new InvoicePosition();
        position.setInvoicePositionType(EInvoicePositionType.CUSTOM);
        position.setProduct(new BigDecimal("5"));
        position.setMaterialPurchasePricePerUnit(new BigDecimal("10.00"));
        position.setMaterialSellingPricePerUnit(new BigDecimal("12.00"));

        // Here the chain has only the material price calculator and runs through the
        // single-position overload.
        new InvoiceCalculators(ImmutableList.of(), ImmutableList.of(new InvoicePositionMaterialPriceCalculator()))
                .standard()
                .calculateAndApply(position);

        // The factor is selling price over purchase price: 12.00 / 10.00 = 1.20.
        assertEquals(new BigDecimal("1.20"), position.getMaterialFactor());
        // The aggregated selling price is quantity times unit price: 5 × 12.00 = 60.00.
        assertEquals(new BigDecimal("60.00"), position.getMaterialSellingPriceAggregated());
    }

    @Test
    void discountOfAddendumWithoutPositionsDoesNotReduceSubtotal() {
        final InvoicePosition customPosition = new InvoicePosition();
        customPosition.setInvoicePositionType(EInvoicePositionType.CUSTOM);
        customPosition.setPriceAggregated(new BigDecimal("200.00"));

        // The discount names addendum 1, which no position uses, and starts with a leftover value
        // of -50.00.
        final InvoiceAddendumDiscount staleDiscount = new InvoiceAddendumDiscount();
        staleDiscount.setAddendumNumber(1L);
        staleDiscount.setPercent(new BigDecimal("5"));
        staleDiscount.setValueNet(new BigDecimal("-50.00"));

        final Invoice invoice = new Invoice();
        invoice.setInvoiceType(EInvoiceType.PARTIAL_INVOICE);
        invoice.setVatPercent(new BigDecimal("19"));
        invoice.setInvoicePositions(Sets.newHashSet(customPosition));
        invoice.setInvoiceAddendumDiscounts(Sets.newHashSet(staleDiscount));

        new InvoiceCalculators(ImmutableList.of(new InvoiceWageAndValueSumCalculator()), ImmutableList.of())
                .standard()
                .calculateAndApply(invoice, ImmutableList.of(), false);

        // The calculation must reset the leftover value to zero instead of keeping it.
        assertEquals(0, BigDecimal.ZERO.compareTo(staleDiscount.getValueNet()));
        // With no discount applied, the subtotal after discount is just the 200.00 of the custom
        // position.
        assertEquals(0, new BigDecimal("200.00").compareTo(invoice.getSubtotalWithDiscountValueNet()));
    }
}
