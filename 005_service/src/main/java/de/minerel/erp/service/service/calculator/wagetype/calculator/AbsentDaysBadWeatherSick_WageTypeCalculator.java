/*
 * Computes the bad-weather-sick wage type for one payroll month. It keeps the month's attendances
 * of day type BAD_WEATHER_SICK, sums their contractual work time, and prices those hours at the
 * employee's effective hourly wage for that month. The result is one aggregation row for the whole
 * month, followed by detail rows built by group, groupedDetails and ungroupedDetails. For each
 * date group, one grouped row is added, then that group's per-attendance rows. One counter
 * instance is shared by every call in the loop.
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

@Service
public class AbsentDaysBadWeatherSick_WageTypeCalculator extends WageTypeCalculator {

    public AbsentDaysBadWeatherSick_WageTypeCalculator() {
        super(EWageType.ABSENT_DAYS__BAD_WEATHER__SICK);
    }

    /**
     * Gives the hours for each per-attendance row; a null contractual work time is replaced by
     * Duration.ZERO before conversion, so such an attendance contributes zero hours instead of
     * passing null into hours.
     */
    private static final Function<Attendance, BigDecimal> BAD_WEATHER_SICK_FUNCTION = attendance -> WageCalculatorHelper.hours(MoreObjects.firstNonNull(attendance.getContractualWorkTimeDuration(), Duration.ZERO));

    @Override
    @Nonnull
    public Iterable<WageTypeCalculationResult> calculate(@NonNull final PayrollMonthCalculationBucket payrollMonthCalculationBucket) {
        final PayrollMonth payrollMonth = payrollMonthCalculationBucket.getPayrollMonth();
        final PayrollItemType payrollItemType = payrollMonthCalculationBucket.getPayrollItemType();
        final User employee = payrollMonth.getUser();
        final YearMonth yearMonth = WageCalculatorHelper.yearMonth(payrollMonth);

        final List<Attendance> attendances = payrollMonth.getAttendances();
        // The same filtered iterable feeds both the monthly sum and the grouping, so the
        // aggregation row and the detail rows cover the same days.
        final Iterable<Attendance> absentDays = attendances(attendances,
                ImmutableSet.of(EAttendanceDayType.BAD_WEATHER_SICK));
        // The summed measure is contractual work time, not recorded work or bad-weather time.
        final Duration duration = WageCalculatorHelper.durationInHours(absentDays, Attendance::getContractualWorkTimeDuration);
        final BigDecimal durationInHours = WageCalculatorHelper.hours(duration);
        // The rate depends on both the payroll month and the employee, so the same hours can give
        // a different total in another month.
        final BigDecimal effectiveWagePerHour = WageCalculatorHelper.effectiveWagePerHour(yearMonth, employee);
        final BigDecimal total = effectiveWageTotal(durationInHours, effectiveWagePerHour);

        // Dated on the last day of the payroll month; for a leap-year February that is day 29.
        final WageTypeCalculationResult aggregationRow = WageTypeCalculationResult.of(
                getWageType(), payrollItemType, yearMonth.atEndOfMonth(),
                EWageTypeCalculationResultType.STANDARD,
                0, "", BigDecimal.ZERO, durationInHours, effectiveWagePerHour, total, "");

        final Iterable<Pair<Range<LocalDate>, Iterable<Attendance>>> groupedAttendances = group(absentDays);
        final ImmutableList.Builder<WageTypeCalculationResult> detailRowsBuilder = ImmutableList.builder();
        // A single counter is passed to both detail calls of every group, in loop order, so its
        // value carries across groups rather than restarting for each one.
        final AtomicInteger counter = new AtomicInteger();
        for (final Pair<Range<LocalDate>, Iterable<Attendance>> groupedAttendance : groupedAttendances) {
            // Uses the short groupedDetails overload, which takes no per-group value functions,
            // unlike the other bad-weather calculators.
            detailRowsBuilder.add(
                    groupedDetails(
                            getWageType(),
                            counter,
                            yearMonth.atEndOfMonth(),
                            payrollItemType,
                            groupedAttendance));

            // Each attendance row gets a quantity of one and its hours from
            // BAD_WEATHER_SICK_FUNCTION; the other value functions are fixed at zero and the flag
            // is false.
            detailRowsBuilder.addAll(
                    ungroupedDetails(
                            getWageType(),
                            counter,
                            payrollItemType,
                            groupedAttendance,
                            relatedAttendances -> BigDecimal.ONE,
                            BAD_WEATHER_SICK_FUNCTION,
                            relatedAttendances -> BigDecimal.ZERO,
                            relatedAttendances -> BigDecimal.ZERO,
                            false,
                            relatedAttendance -> BigDecimal.ZERO
                    )
            );
        }
        final Iterable<WageTypeCalculationResult> detailRows = detailRowsBuilder.build();

        // The aggregation row is always first and is emitted even when no attendance matches;
        // detail rows follow in group order.
        return ImmutableList.<WageTypeCalculationResult>builder()
                .add(aggregationRow)
                .addAll(detailRows)
                .build();
    }
}
