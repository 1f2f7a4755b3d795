/*
 * Holds one quotation item row for measurement printing and folds rows that share a surrogate
 * position number into one through merge. Callers fill an instance through its setters. merge
 * never changes either operand: it builds a fresh item whose amount, product and aggregated wage
 * are null-tolerant sums, with every other value taken from the receiver. EMPTY is a single shared
 * instance that empty() builds once when the class loads.
 */
package de.minerel.erp.service.model.internal.print.measurement;

import com.google.common.base.Objects;

import de.minerel.erp.service.model.jpa.shared.EPositionType;

import java.math.BigDecimal;

import javax.annotation.Nonnull;

import lombok.NonNull;

/**
 * Helper class for collecting quotation items on a surrogate key basis.
 */
public class TransposedItem {

    /**
     * Shared placeholder with type UNKNOWN, empty strings and zero wages. Its amount, product,
     * surrogate and reduced numbers stay null, so merging it with a row whose surrogate number is
     * non-null returns EMPTY itself unchanged.
     */
    public static final TransposedItem EMPTY = TransposedItem.empty();

    private EPositionType positionType;
    private String        quotationPositionNumber;
    private Integer       quotationSubPositionNumber;
    /**
     * This is the merge key: merge combines two items only if these values are equal by
     * Objects.equal, where two nulls also match.
     */
    private String        quotationSurrogatePositionNumber;
    private String        surrogatePositionNumberReduced;
    private BigDecimal    amount;
    private BigDecimal    product;
    private String        remark;
    private String        unit;
    private String        shortText;
    private String        longText;
    private BigDecimal    internalSquadWagePerUnit;
    private BigDecimal    internalSquadWageAggregated;

    @Nonnull
    private static TransposedItem empty() {

        // A bare instance starts with every field null; empty() sets only the fields below, so the
        // explicit null calls just restate the default.
        final TransposedItem item = new TransposedItem();

        item.setPositionType(EPositionType.UNKNOWN);
        item.setPositionNumber("");
        item.setSubPositionNumber(null);
        item.setAmount(null);
        item.setRemark("");
        item.setUnit("");
        item.setShortText("");
        item.setLongText("");
        item.setInternalSquadWagePerUnit(BigDecimal.ZERO);
        item.setInternalSquadWageAggregated(BigDecimal.ZERO);

        return item;
    }

    /**
     * Combines two rows for the same surrogate key by summing amount and product. All descriptive
     * fields and the per-unit wage come from this item, and the aggregated wages are summed. Example:
     * amounts 2.5 and 1.5 merge to 4.0, and a null amount on one side keeps the other side's
     * value. Neither input is modified.
     */
    @Nonnull
    public TransposedItem merge(final @NonNull TransposedItem that) {

        // When the keys differ, the receiver itself is returned rather than a copy, and the
        // argument is ignored; for example, keys "A" and "B" give back the "A" item with its
        // amount untouched.
        if (!Objects.equal(this.quotationSurrogatePositionNumber, that.quotationSurrogatePositionNumber))
            return this;

        final TransposedItem transposedItemMerged = new TransposedItem();

        // BigDecimal.add keeps the larger scale of its operands, so 2.50 plus 1.5 yields 4.00
        // rather than 4.0.
        final BigDecimal amountMerged;
        if (null != this.amount && null != that.amount)
            amountMerged = this.amount.add(that.amount);
        else if (null != this.amount)
            amountMerged = this.amount;
        else if (null != that.amount)
            amountMerged = that.amount;
        else
            amountMerged = null;

        // Uses the same null handling as the amount, so the result is null only when neither side
        // has a product.
        final BigDecimal productMerged;
        if (null != this.product && null != that.product)
            productMerged = this.product.add(that.product);
        else if (null != this.product)
            productMerged = this.product;
        else if (null != that.product)
            productMerged = that.product;
        else
            productMerged = null;

        // Every non-summed field comes from the receiver, so operand order matters: a.merge(b)
        // keeps a's texts, unit and remark, and b.merge(a) keeps b's.
        transposedItemMerged.setPositionType(this.positionType);
        transposedItemMerged.setPositionNumber(this.quotationPositionNumber);
        transposedItemMerged.setSubPositionNumber(this.quotationSubPositionNumber);
        transposedItemMerged.setSurrogatePositionNumber(this.quotationSurrogatePositionNumber);
        transposedItemMerged.setSurrogatePositionNumberReduced(this.surrogatePositionNumberReduced);
        transposedItemMerged.setAmount(amountMerged);
        transposedItemMerged.setProduct(productMerged);
        transposedItemMerged.setRemark(this.remark);
        transposedItemMerged.setUnit(this.unit);
        transposedItemMerged.setShortText(this.shortText);
        transposedItemMerged.setLongText(this.longText);
        // The per-unit wage is taken from this item only; the aggregated wages are summed, a null
        // one counting as absent.
        transposedItemMerged.setInternalSquadWagePerUnit(this.internalSquadWagePerUnit);
        // For example, 10 and null give 10, null and null give null, and 10 and 5 give 15.
        transposedItemMerged.setInternalSquadWageAggregated(null == this.internalSquadWageAggregated
                ? that.internalSquadWageAggregated
                : null == that.internalSquadWageAggregated
                        ? this.internalSquadWageAggregated
                        : this.internalSquadWageAggregated.add(that.internalSquadWageAggregated));

        return transposedItemMerged;
    }

    public EPositionType getPositionType() {
        return this.positionType;
    }

    public String getQuotationPositionNumber() {
        return this.quotationPositionNumber;
    }

    public Integer getQuotationSubPositionNumber() {
        return this.quotationSubPositionNumber;
    }

    /**
     * Returns the merge key, although the getter drops the quotation prefix that the field name
     * carries.
     */
    public String getSurrogatePositionNumber() {
        return this.quotationSurrogatePositionNumber;
    }

    public String getSurrogatePositionNumberReduced() {
        return this.surrogatePositionNumberReduced;
    }

    public void setSurrogatePositionNumberReduced(final String surrogatePositionNumberReduced) {
        this.surrogatePositionNumberReduced = surrogatePositionNumberReduced;
    }

    public BigDecimal getAmount() {
        return this.amount;
    }

    public BigDecimal getProduct() {
        return this.product;
    }

    public String getRemark() {
        return this.remark;
    }

    public String getUnit() {
        return this.unit;
    }

    public String getShortText() {
        return this.shortText;
    }

    public String getLongText() {
        return this.longText;
    }

    public BigDecimal getInternalSquadWagePerUnit() {
        return this.internalSquadWagePerUnit;
    }

    public BigDecimal getInternalSquadWageAggregated() {
        return this.internalSquadWageAggregated;
    }

    public void setPositionType(final EPositionType positionType) {
        this.positionType = positionType;
    }

    /**
     * Writes quotationPositionNumber, which getQuotationPositionNumber reads back.
     * setSubPositionNumber and setSurrogatePositionNumber pair in the same way with their
     * differently named fields and getters.
     */
    public void setPositionNumber(final String quotationPositionNumber) {
        this.quotationPositionNumber = quotationPositionNumber;
    }

    public void setSubPositionNumber(final Integer quotationSubPositionNumber) {
        this.quotationSubPositionNumber = quotationSubPositionNumber;
    }

    public void setSurrogatePositionNumber(final String quotationSurrogatePositionNumber) {
        this.quotationSurrogatePositionNumber = quotationSurrogatePositionNumber;
    }

    public void setAmount(final BigDecimal amount) {
        this.amount = amount;
    }

    public void setProduct(final BigDecimal product) {
        this.product = product;
    }

    public void setRemark(final String remark) {
        this.remark = remark;
    }

    public void setUnit(final String unit) {
        this.unit = unit;
    }

    public void setShortText(final String shortText) {
        this.shortText = shortText;
    }

    public void setLongText(final String longText) {
        this.longText = longText;
    }

    public void setInternalSquadWagePerUnit(final BigDecimal internalSquadWagePerUnit) {
        this.internalSquadWagePerUnit = internalSquadWagePerUnit;
    }

    public void setInternalSquadWageAggregated(final BigDecimal internalSquadWageAggregated) {
        this.internalSquadWageAggregated = internalSquadWageAggregated;
    }
}
