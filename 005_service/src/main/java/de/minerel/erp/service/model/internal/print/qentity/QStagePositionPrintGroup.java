package de.minerel.erp.service.model.internal.print.qentity;

import java.math.BigDecimal;
import java.util.List;

import javax.annotation.Nullable;

import lombok.NonNull;
import lombok.Value;

/**
 * One position group of a stage print: its header texts, its sums, its rows in print order and its
 * child groups. printAsGroup is false for the single synthetic group of an ungrouped print.
 */
@Value(staticConstructor = "of")
public class QStagePositionPrintGroup {

    boolean printAsGroup;
    boolean generated;
    int level;
    @Nullable
    Long id;
    String key;
    String name;
    String detail;

    BigDecimal squadWageSum;
    BigDecimal wageFactorWeightedAverage;
    BigDecimal companyWageSum;
    BigDecimal materialPurchasePriceSum;
    BigDecimal materialFactorWeightedAverage;
    BigDecimal materialSellingPriceSum;
    BigDecimal externalServicePurchasePriceSum;
    BigDecimal externalServiceFactorWeightedAverage;
    BigDecimal externalServiceSellingPriceSum;
    BigDecimal discount;
    BigDecimal discountValueSum;
    BigDecimal priceWithoutDiscountSum;
    BigDecimal priceWithDiscountSum;

    /**
     * Both lists are required; a leaf group passes an empty list of children.
     */
    @NonNull
    List<QStagePositionPrintRow> sortedRows;

    @NonNull
    List<QStagePositionPrintGroup> children;

    /**
     * A group is empty when neither it nor any of its child groups holds a row.
     */
    public boolean isEmpty() {
        // Recursive: a group with no rows but a non-empty child is not empty. A group with no rows
        // and no children is empty, since allMatch on an empty stream is true.
        return sortedRows.isEmpty() && children.stream().allMatch(QStagePositionPrintGroup::isEmpty);
    }
}
