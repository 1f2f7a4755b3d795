/*
 * Pays a squad leader bonus of a fixed amount per squad leader attendance in one payroll month.
 * The bucket's squad leader attendances are counted, the count is multiplied by the item type's
 * value, and both are rounded to two decimals. The result is one STANDARD row at the end of the
 * month.
 */
package de.minerel.erp.service.service.calculator.wagetype.calculator;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import de.minerel.erp.service.model.internal.employee.payroll.EWageTypeCalculationResultType;
import de.minerel.erp.service.model.internal.employee.payroll.WageTypeCalculationResult;
import de.minerel.erp.service.model.internal.payroll.PayrollMonthCalculationBucket;
import de.minerel.erp.service.model.jpa.employee.attendance.Attendance;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollItemType;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonth;
import de.minerel.erp.service.service.calculator.wagetype.EWageType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.YearMonth;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

import static java.math.BigDecimal.ZERO;

@Service
public class SquadLeaderBonus_WageTypeCalculator extends WageTypeCalculator {

    public SquadLeaderBonus_WageTypeCalculator() {
        super(EWageType.SQUAD_LEADER_BONUS);
    }

    /**
     * Calculates the wage type result for a given payroll month calculation bucket.
     * <p>
     * It multiplies the number of squad leader attendances of the bucket with the value of the payroll item type.
     *
     * @param payrollMonthCalculationBucket The payroll month calculation bucket to be calculated.
     * @return An iterable collection of wage type calculation results.
     */
    @Nonnull
    @Override
    public Iterable<WageTypeCalculationResult> calculate(@NonNull final PayrollMonthCalculationBucket payrollMonthCalculationBucket) {

        final PayrollMonth payrollMonth = payrollMonthCalculationBucket.getPayrollMonth();
        final PayrollItemType payrollItemType = payrollMonthCalculationBucket.getPayrollItemType();

        // The bucket provides these attendances already selected; this class only counts them.
        final Iterable<Attendance> squadLeaderAttendances = payrollMonthCalculationBucket.getSquadLeaderAttendances();

        final YearMonth yearMonth = WageCalculatorHelper.yearMonth(payrollMonth);

        // A missing type value counts as zero. Example: 4.125 rounds HALF_UP to 4.13.
        final BigDecimal squadLeaderAmountPerItem = MoreObjects.firstNonNull(payrollItemType.getValue(), ZERO)
                .setScale(2, RoundingMode.HALF_UP);
        // The count is scaled to two decimals only so it matches the money columns; 7 attendances
        // give 7.00.
        final BigDecimal squadLeaderCount = BigDecimal.valueOf(Iterables.size(squadLeaderAttendances))
                .setScale(2, RoundingMode.HALF_UP);
        // Example: 4.13 × 7.00 = 28.91. No attendances give 0.00.
        final BigDecimal squadLeaderAmountAggregated = squadLeaderAmountPerItem.multiply(squadLeaderCount)
                .setScale(2, RoundingMode.HALF_UP);

        // A null description becomes an empty string.
        final String description = StringUtils.trimToEmpty(payrollItemType.getDescription());

        // The attendance count is reported as the quantity and the per-attendance amount as the
        // factor.
        return ImmutableList.of(
                WageTypeCalculationResult.of(
                        getWageType(),
                        payrollItemType,
                        yearMonth.atEndOfMonth(),
                        EWageTypeCalculationResultType.STANDARD,
                        0,
                        description,
                        ZERO,
                        squadLeaderCount,
                        squadLeaderAmountPerItem,
                        squadLeaderAmountAggregated,
                        ""
                ));
    }

}
