/*
 * Mutable print row for one invoice position; rows are folded together by starting from empty()
 * and passing each row to combine() in turn. That sums quantity and total price, and leaves the
 * texts, sequence number and unit price of the last row added.
 */
package de.minerel.erp.service.model.internal.print.invoice;

import com.google.common.base.MoreObjects;

import java.math.BigDecimal;

import javax.annotation.Nonnull;

import lombok.Data;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

/**
 * One printed invoice position row.
 */
@Data
public class InvoicePositionPrintRow {

    private String referenceId;
    private Integer sequenceNumber;
    private String positionNumber;
    private String unit;
    private String shortText;
    private String remarks;
    private BigDecimal product;
    private BigDecimal pricePerUnit;
    private BigDecimal priceAggregated;

    /**
     * Start row for combine(): amounts are zero and texts empty.
     */
    @Nonnull
    public static InvoicePositionPrintRow empty() {
        final InvoicePositionPrintRow empty = new InvoicePositionPrintRow();
        empty.setReferenceId("");
        empty.setSequenceNumber(0);
        empty.setPositionNumber("");
        empty.setUnit("");
        empty.setShortText("");
        empty.setRemarks("");
        empty.setProduct(BigDecimal.ZERO);
        empty.setPricePerUnit(BigDecimal.ZERO);
        empty.setPriceAggregated(BigDecimal.ZERO);
        return empty;
    }

    /**
     * Adds the quantity and the total price of <code>right</code> to <code>identity</code> (null counts as zero);
     * texts, sequence number and unit price are taken from <code>right</code>.
     */
    @Nonnull
    public static InvoicePositionPrintRow combine(@NonNull final InvoicePositionPrintRow identity,
                                                  @NonNull final InvoicePositionPrintRow right) {
        // Works in place: the first argument is changed and returned, so each group needs its own
        // fresh row from empty(), not a shared one. Example: product 2 and price 20, combined with
        // a row of product 3, price 45 and unit price 15, gives product 5, price 65 and unit price
        // 15.
        identity.setProduct(MoreObjects.firstNonNull(identity.getProduct(), BigDecimal.ZERO)
                .add(MoreObjects.firstNonNull(right.getProduct(), BigDecimal.ZERO)));
        identity.setPriceAggregated(MoreObjects.firstNonNull(identity.getPriceAggregated(), BigDecimal.ZERO)
                .add(MoreObjects.firstNonNull(right.getPriceAggregated(), BigDecimal.ZERO)));
        // trimToEmpty turns a null text into an empty string, so a combined row never carries a
        // null text.
        identity.setReferenceId(StringUtils.trimToEmpty(right.getReferenceId()));
        identity.setSequenceNumber(right.getSequenceNumber());
        identity.setPositionNumber(StringUtils.trimToEmpty(right.getPositionNumber()));
        identity.setUnit(StringUtils.trimToEmpty(right.getUnit()));
        identity.setShortText(StringUtils.trimToEmpty(right.getShortText()));
        identity.setRemarks(StringUtils.trimToEmpty(right.getRemarks()));
        // The unit price and the sequence number are copied as they are, even when null, and are
        // never summed.
        identity.setPricePerUnit(right.getPricePerUnit());
        return identity;
    }
}
