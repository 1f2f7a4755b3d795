/*
 * Prices auxiliary-wage items at a fixed value per unit for one payroll month. The summed values
 * of the month's items of the bucket's payroll item type are multiplied by that type's own value,
 * both rounded to two decimals. The result is a single STANDARD row dated at the end of the
 * payroll month, with no detail rows.
 */
package de.minerel.erp.service.service.calculator.wagetype.calculator;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Streams;

import de.minerel.erp.service.model.internal.employee.payroll.EWageTypeCalculationResultType;
import de.minerel.erp.service.model.internal.employee.payroll.WageTypeCalculationResult;
import de.minerel.erp.service.model.internal.payroll.PayrollMonthCalculationBucket;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollItemType;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonth;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonthItem;
import de.minerel.erp.service.service.calculator.wagetype.EWageType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.YearMonth;
import java.util.Objects;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

import static java.math.BigDecimal.ZERO;

@Service
public class AuxiliaryWageValue_WageTypeCalculator extends WageTypeCalculator {

    /**
     * Binds this calculator to the auxiliary-wage value wage type, which getWageType returns when
     * the result row is built.
     */
    public AuxiliaryWageValue_WageTypeCalculator() {
        super(EWageType.AUXILIARY_WAGE_VALUE);
    }

    /**
     * Calculates the wage type result for a given payroll month calculation bucket.
     * <p>
     * It sums up the values of the payroll month items of the bucket's payroll item type and multiplies
     * them with the value of the payroll item type.
     *
     * @param payrollMonthCalculationBucket The payroll month calculation bucket to be calculated.
     * @return An iterable collection of wage type calculation results.
     */
    @Nonnull
    @Override
    public Iterable<WageTypeCalculationResult> calculate(@NonNull final PayrollMonthCalculationBucket payrollMonthCalculationBucket) {
        final PayrollMonth payrollMonth = payrollMonthCalculationBucket.getPayrollMonth();
        // The year and month give the row's date, which is always the last day of that month.
        final YearMonth yearMonth = WageCalculatorHelper.yearMonth(payrollMonth);

        final PayrollItemType payrollItemType = payrollMonthCalculationBucket.getPayrollItemType();
        // The bucket has already grouped the month items by payroll item type; only the group for
        // this bucket's type is used.
        final Iterable<PayrollMonthItem> payrollMonthItems = payrollMonthCalculationBucket.getPayrollMonthItemsByPayrollItemType().get(payrollItemType);

        // The per-unit price comes from the item type; a missing value counts as zero, so the row
        // total is then 0.00. Example: 12.345 rounds HALF_UP to 12.35.
        final BigDecimal valuePerItem = MoreObjects.firstNonNull(payrollItemType.getValue(), ZERO)
                .setScale(2, RoundingMode.HALF_UP);
        // Items with a null value are skipped rather than counted as zero, and an empty group sums
        // to zero.
        final BigDecimal amount = Streams.stream(payrollMonthItems)
                .map(PayrollMonthItem::getValue)
                .filter(Objects::nonNull)
                .reduce(ZERO, BigDecimal::add);
        // Example: values 3, 2.5 and null sum to 5.5; 5.5 × 12.35 = 67.925, which rounds HALF_UP
        // to 67.93.
        final BigDecimal product = amount.multiply(valuePerItem)
                .setScale(2, RoundingMode.HALF_UP);

        // A null description becomes an empty string, and surrounding whitespace is removed.
        final String description = StringUtils.trimToEmpty(payrollItemType.getDescription());

        // The row puts the summed amount in the quantity position, the unit price as the factor
        // and the rounded product as the value; the description value and the trailing text are
        // zero and empty.
        return ImmutableList.of(
                WageTypeCalculationResult.of(
                        getWageType(),
                        payrollItemType,
                        yearMonth.atEndOfMonth(),
                        EWageTypeCalculationResultType.STANDARD,
                        0,
                        description,
                        ZERO,
                        amount,
                        valuePerItem,
                        product,
                        ""
                ));
    }
}
