package de.minerel.erp.service.model.internal.print.invoice;

import java.math.BigDecimal;
import java.util.List;

import lombok.NonNull;
import lombok.Value;

/**
 * The printed positions of one addendum (Long.MAX_VALUE for positions without a measurement position) with their sums;
 * priceAggregated is the net sum without discount.
 */
@Value(staticConstructor = "of")
public class InvoicePositionPrintGroup {

    /**
     * Lombok makes the constructor private, so instances are built only through of().
     */
    boolean printAsGroup;
    @NonNull
    String name;
    /**
     * Long.MAX_VALUE marks the group without a measurement position; in natural order it comes
     * after every real addendum.
     */
    @NonNull
    Long addendumNumber;
    @NonNull
    BigDecimal invoicePositionsPriceAggregated;
    @NonNull
    BigDecimal measurementPositionsPriceAggregated;
    @NonNull
    BigDecimal priceAggregated;
    @NonNull
    BigDecimal discountValueAggregated;
    @NonNull
    BigDecimal priceAggregatedWithDiscount;
    @NonNull
    Iterable<String> invoiceNumbers;
    @NonNull
    Iterable<String> measurementNumbers;
    @NonNull
    List<InvoicePositionPrintRow> rows;
}
