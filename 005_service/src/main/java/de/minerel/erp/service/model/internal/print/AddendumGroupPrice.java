/*
 * Immutable value that holds the aggregated price figures for one addendum number. Instances are
 * created only through the static factory and read through getters. No arithmetic happens here:
 * the caller works out the discounted price and the discount value, and nothing checks that the
 * figures agree with each other.
 */
package de.minerel.erp.service.model.internal.print;

import java.math.BigDecimal;

public final class AddendumGroupPrice {

    private final Long       addendumNumber;
    private final BigDecimal priceAggregated;
    private final BigDecimal discount;
    private final BigDecimal discountValue;
    /**
     * Stored exactly as given, so it is not derived here from priceAggregated and discountValue.
     */
    private final BigDecimal priceAggregatedWithDiscount;

    private AddendumGroupPrice(final Long addendumNumber, final BigDecimal priceAggregated,
            final BigDecimal discount,
            final BigDecimal discountValue, final BigDecimal priceAggregatedWithDiscount) {
        this.addendumNumber = addendumNumber;
        this.priceAggregated = priceAggregated;
        this.discount = discount;
        this.discountValue = discountValue;
        this.priceAggregatedWithDiscount = priceAggregatedWithDiscount;
    }

    /**
     * Passes every argument through unchanged. Any of them may be null because nothing is checked,
     * and each BigDecimal keeps whatever scale the caller gave it.
     */
    public static AddendumGroupPrice of(final Long addendumNumber, final BigDecimal priceAggregated,
            final BigDecimal discount,
            final BigDecimal discountValue,
            final BigDecimal priceAggregatedWithDiscount) {
        return new AddendumGroupPrice(addendumNumber, priceAggregated, discount, discountValue,
                priceAggregatedWithDiscount);
    }

    public Long getAddendumNumber() {
        return this.addendumNumber;
    }

    public BigDecimal getPriceAggregated() {
        return this.priceAggregated;
    }

    public BigDecimal getDiscount() {
        return this.discount;
    }

    public BigDecimal getDiscountValue() {
        return this.discountValue;
    }

    public BigDecimal getPriceAggregatedWithDiscount() {
        return this.priceAggregatedWithDiscount;
    }
}
