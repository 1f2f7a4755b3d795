/*
 * Computes the bad-weather wage type for one payroll month. It selects attendances through
 * badWeatherAttendances, sums their bad-weather duration, and prices those hours at the employee's
 * effective hourly wage for that month. The output is one month-end aggregation row, followed for
 * each date group from group by one grouped row and that group's per-attendance rows. One counter
 * is shared by all these calls in loop order.
 */
package de.minerel.erp.service.service.calculator.wagetype.calculator;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Range;

import de.minerel.erp.service.model.internal.employee.payroll.EWageTypeCalculationResultType;
import de.minerel.erp.service.model.internal.employee.payroll.WageTypeCalculationResult;
import de.minerel.erp.service.model.internal.payroll.PayrollMonthCalculationBucket;
import de.minerel.erp.service.model.jpa.employee.attendance.Attendance;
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
public class AbsentDaysBadWeather_WageTypeCalculator extends WageTypeCalculator {

    public AbsentDaysBadWeather_WageTypeCalculator() {
        super(EWageType.ABSENT_DAYS__BAD_WEATHER);
    }

    /**
     * Group-level hours: sums getBadWeatherDuration over the group's attendances, the same measure
     * used for the monthly total.
     */
    private static final Function<Iterable<Attendance>, BigDecimal> BAD_WEATHER_TIMES_FUNCTION = relatedAttendances -> WageCalculatorHelper.hours(WageCalculatorHelper.durationInHours(relatedAttendances, Attendance::getBadWeatherDuration));
    /**
     * Per-attendance hours; getBadWeatherDuration goes straight into hours, with no zero default
     * as in the sibling calculators.
     */
    private static final Function<Attendance, BigDecimal> BAD_WEATHER_TIME_FUNCTION = attendance -> WageCalculatorHelper.hours(attendance.getBadWeatherDuration());

    @Override
    @Nonnull
    public Iterable<WageTypeCalculationResult> calculate(@NonNull final PayrollMonthCalculationBucket payrollMonthCalculationBucket) {
        final PayrollMonth payrollMonth = payrollMonthCalculationBucket.getPayrollMonth();
        final PayrollItemType payrollItemType = payrollMonthCalculationBucket.getPayrollItemType();
        final User employee = payrollMonth.getUser();
        final YearMonth yearMonth = WageCalculatorHelper.yearMonth(payrollMonth);

        final List<Attendance> attendances = payrollMonth.getAttendances();
        // Attendances are chosen by badWeatherAttendances rather than a day-type set. The same
        // iterable feeds both the sum and the grouping, so the aggregation and detail rows cover
        // the same days.
        final Iterable<Attendance> badWeatherDays = badWeatherAttendances(attendances);
        // Bad-weather duration is summed here, not contractual or recorded work time.
        final Duration duration = WageCalculatorHelper.durationInHours(badWeatherDays, Attendance::getBadWeatherDuration);
        final BigDecimal durationInHours = WageCalculatorHelper.hours(duration);
        // The rate depends on the payroll month and the employee, so it is looked up once and
        // reused for the total and the aggregation row.
        final BigDecimal effectiveWagePerHour = WageCalculatorHelper.effectiveWagePerHour(yearMonth, employee);
        final BigDecimal total = effectiveWageTotal(durationInHours, effectiveWagePerHour);

        // The aggregation row is dated on the last day of the payroll month and is built even when
        // no attendance matches.
        final WageTypeCalculationResult aggregationRow = WageTypeCalculationResult.of(
                getWageType(), payrollItemType, yearMonth.atEndOfMonth(),
                EWageTypeCalculationResultType.STANDARD,
                0, "", BigDecimal.ZERO, durationInHours, effectiveWagePerHour, total, "");

        final Iterable<Pair<Range<LocalDate>, Iterable<Attendance>>> groupedAttendances = group(badWeatherDays);
        final ImmutableList.Builder<WageTypeCalculationResult> detailRowsBuilder = ImmutableList.builder();
        // A single counter is passed to every groupedDetails and ungroupedDetails call, so its
        // value carries across groups.
        final AtomicInteger counter = new AtomicInteger();
        for (final Pair<Range<LocalDate>, Iterable<Attendance>> groupedAttendance : groupedAttendances) {
            // The grouped row's quantity is the group's attendance count (two days give 2), its
            // hours come from BAD_WEATHER_TIMES_FUNCTION, and the last two values are zero.
            detailRowsBuilder.add(
                    groupedDetails(
                            getWageType(),
                            counter,
                            yearMonth.atEndOfMonth(),
                            payrollItemType,
                            groupedAttendance,
                            relatedAttendances -> BigDecimal.valueOf(Iterables.size(relatedAttendances)),
                            BAD_WEATHER_TIMES_FUNCTION,
                            relatedAttendances -> BigDecimal.ZERO,
                            relatedAttendances -> BigDecimal.ZERO));

            // Per-attendance rows with a quantity of one and hours from BAD_WEATHER_TIME_FUNCTION;
            // the other functions return zero and the flag is false.
            detailRowsBuilder.addAll(
                    ungroupedDetails(
                            getWageType(),
                            counter,
                            payrollItemType,
                            groupedAttendance,
                            relatedAttendances -> BigDecimal.ONE,
                            BAD_WEATHER_TIME_FUNCTION,
                            relatedAttendances -> BigDecimal.ZERO,
                            relatedAttendances -> BigDecimal.ZERO,
                            false,
                            relatedAttendance -> BigDecimal.ZERO
                    )
            );
        }
        final Iterable<WageTypeCalculationResult> detailRows = detailRowsBuilder.build();

        // The aggregation row is first, then the detail rows in the order the loop added them.
        return ImmutableList.<WageTypeCalculationResult>builder()
                .add(aggregationRow)
                .addAll(detailRows)
                .build();
    }
}
