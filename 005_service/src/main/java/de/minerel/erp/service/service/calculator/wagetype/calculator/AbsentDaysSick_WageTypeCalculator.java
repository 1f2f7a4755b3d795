/*
 * Computes the sick-day wage type for one payroll month. It picks the month's SICK attendances,
 * sums their contractual work time into hours, and prices those hours at the employee's effective
 * hourly wage. It returns one aggregation row followed by detail rows. The detail rows come from
 * the inherited group, groupedDetails and ungroupedDetails helpers, which are fed one date range
 * of attendances at a time, with a single counter passed through every call. All intermediate
 * values are local to calculate, so nothing is kept between payroll months.
 */
package de.minerel.erp.service.service.calculator.wagetype.calculator;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;

import de.minerel.erp.service.model.internal.employee.payroll.EWageTypeCalculationResultType;
import de.minerel.erp.service.model.internal.employee.payroll.WageTypeCalculationResult;
import de.minerel.erp.service.model.internal.payroll.PayrollMonthCalculationBucket;
import de.minerel.erp.service.model.jpa.employee.attendance.Attendance;
import de.minerel.erp.service.model.jpa.employee.attendance.EAttendanceDayType;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollItemType;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonth;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.calculator.wagetype.EWageType;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;

import static de.minerel.erp.service.service.calculator.wagetype.calculator.WageCalculatorHelper.durationInHours;
import static de.minerel.erp.service.service.calculator.wagetype.calculator.WageCalculatorHelper.effectiveWagePerHour;
import static de.minerel.erp.service.service.calculator.wagetype.calculator.WageCalculatorHelper.hours;
import static de.minerel.erp.service.service.calculator.wagetype.calculator.WageCalculatorHelper.yearMonth;

@Service
public class AbsentDaysSick_WageTypeCalculator extends WageTypeCalculator {


    public AbsentDaysSick_WageTypeCalculator() {
        // Passes ABSENT_DAYS__SICK to the superclass; every row built in calculate takes its wage
        // type from getWageType().
        super(EWageType.ABSENT_DAYS__SICK);
    }

    /**
     * Gives the hours for each per-attendance row from its contractual work time. A missing
     * duration counts as zero rather than failing, so a sick day with no contract time still
     * produces a row, with zero hours.
     */
    private static final Function<Attendance, BigDecimal> SICK_FUNCTION = (attendance -> hours(
            MoreObjects.firstNonNull(attendance.getContractualWorkTimeDuration(), Duration.ZERO)
    ));

    @Nonnull
    @Override
    public Iterable<WageTypeCalculationResult> calculate(
            final @NonNull PayrollMonthCalculationBucket payrollMonthCalculationBucket) {

        final PayrollMonth payrollMonth = payrollMonthCalculationBucket.getPayrollMonth();
        final PayrollItemType payrollItemType = payrollMonthCalculationBucket.getPayrollItemType();
        final User employee = payrollMonth.getUser();
        final YearMonth yearMonth = yearMonth(payrollMonth);
        final List<Attendance> attendances = payrollMonth.getAttendances();

        // Only SICK attendances count here. The same filtered list feeds both the month total and
        // the grouping below, so the aggregation row and the detail rows cover exactly the same
        // days.
        final Iterable<Attendance> absentDays = attendances(attendances, ImmutableSet.of(EAttendanceDayType.SICK));

        final Duration duration = durationInHours(
                absentDays,
                Attendance::getContractualWorkTimeDuration
        );
        final BigDecimal durationInHours = hours(duration);

        // This is the hourly wage for this month and employee; effectiveWageTotal combines it with
        // the summed hours to give the aggregation total.
        final BigDecimal effectiveWagePerHour = effectiveWagePerHour(yearMonth, employee);

        final BigDecimal total = effectiveWageTotal(durationInHours, effectiveWagePerHour);

        // The aggregation row is dated on the last day of the month, carries position 0 and leaves
        // both text fields empty; no contract name is looked up for sick days.
        final WageTypeCalculationResult aggregationRow = WageTypeCalculationResult.of(
                getWageType(),
                payrollItemType,
                yearMonth.atEndOfMonth(),
                EWageTypeCalculationResultType.STANDARD,
                0,
                "",
                BigDecimal.ZERO,
                durationInHours,
                effectiveWagePerHour,
                total,
                ""
        );

        final Iterable<Pair<Range<LocalDate>, Iterable<Attendance>>> groupedAttendances = group(
                absentDays);

        final ImmutableList.Builder<WageTypeCalculationResult> detailRowsBuilder = ImmutableList.builder();

        // One counter is shared by every groupedDetails and ungroupedDetails call across all
        // ranges, so whatever those helpers draw from it runs on through the month instead of
        // restarting for each range.
        final AtomicInteger counter = new AtomicInteger();
        // Each pair holds a date range and the attendances inside it. A range row is added first,
        // then that range's per-attendance rows, so the rows for one range always appear together.
        for (Pair<Range<LocalDate>, Iterable<Attendance>> groupedAttendance : groupedAttendances) {
            detailRowsBuilder.add(groupedDetails(
                            getWageType(),
                            counter,
                            yearMonth.atEndOfMonth(),
                            payrollItemType,
                            groupedAttendance
                    )
            );

            // Each per-attendance row gets a constant ONE from the first function, its hours from
            // SICK_FUNCTION and zero from the next two. Correction factors are switched off, with
            // a zero factor function.
            detailRowsBuilder.addAll(
                    ungroupedDetails(
                            getWageType(),
                            counter,
                            payrollItemType,
                            groupedAttendance,
                            (relatedAttendances) -> BigDecimal.ONE,
                            SICK_FUNCTION,
                            (relatedAttendances) -> BigDecimal.ZERO,
                            (relatedAttendances) -> BigDecimal.ZERO,
                            false,
                            (relatedAttendance) -> BigDecimal.ZERO
                    )
            );
        }

        final Iterable<WageTypeCalculationResult> detailRows = detailRowsBuilder.build();

        // The aggregation row always comes first, even when there are no sick days and the detail
        // list is empty.
        return ImmutableList.<WageTypeCalculationResult>builder()
                            .add(aggregationRow)
                            .addAll(detailRows)
                            .build();
    }
}
