/*
 * Computes the bad-weather working-hours wage type for one payroll month. It takes attendances of
 * day types STANDARD, ON_DUTY, BAD_WEATHER and BAD_WEATHER_SICK, keeps only those dated outside
 * the March 1 to December 14 window, and sums their recorded work duration. Unlike the sibling
 * calculators, it prices the hours at a fixed rate of one instead of the employee's wage. The
 * output is one month-end aggregation row, followed for each date group by one grouped row and
 * then one row per attendance, all sharing a single counter.
 */
package de.minerel.erp.service.service.calculator.wagetype.calculator;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Range;
import com.google.common.collect.Streams;

import de.minerel.erp.service.model.internal.employee.payroll.EWageTypeCalculationResultType;
import de.minerel.erp.service.model.internal.employee.payroll.WageTypeCalculationResult;
import de.minerel.erp.service.model.internal.payroll.PayrollMonthCalculationBucket;
import de.minerel.erp.service.model.jpa.employee.attendance.Attendance;
import de.minerel.erp.service.model.jpa.employee.attendance.EAttendanceDayType;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollItemType;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonth;
import de.minerel.erp.service.service.calculator.wagetype.EWageType;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDate;
import java.time.Month;
import java.time.MonthDay;
import java.time.YearMonth;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;

@Service
public class AbsentDaysBadWeatherWorkingHours_WageTypeCalculator extends WageTypeCalculator {

    public AbsentDaysBadWeatherWorkingHours_WageTypeCalculator() {
        super(EWageType.ABSENT_DAYS__BAD_WEATHER__WORKING_HOURS);
    }

    /**
     * Group-level hours: sums getWorkDuration over the group's attendances, the same measure used
     * for the monthly total.
     */
    private static final Function<Iterable<Attendance>, BigDecimal> BAD_WEATHER_WORK_TIMES_FUNCTION = relatedAttendances -> WageCalculatorHelper.hours(WageCalculatorHelper.durationInHours(relatedAttendances, Attendance::getWorkDuration));
    /**
     * Per-attendance hours; a null work duration counts as Duration.ZERO, so such a day yields
     * zero hours instead of passing null into hours.
     */
    private static final Function<Attendance, BigDecimal> BAD_WEATHER_WORK_TIME_FUNCTION = attendance -> WageCalculatorHelper.hours(MoreObjects.firstNonNull(attendance.getWorkDuration(), Duration.ZERO));

    /**
     * Day types of different kinds are all admitted here; the date filter applied afterwards is
     * what narrows the set further.
     */
    private static final Iterable<EAttendanceDayType> ATTENDANCE_DAY_TYPES = ImmutableSet.of(EAttendanceDayType.STANDARD,
            EAttendanceDayType.ON_DUTY,
            EAttendanceDayType.BAD_WEATHER,
            EAttendanceDayType.BAD_WEATHER_SICK);

    // only days outside of March 1st to December 14th are counted
    private static final Predicate<MonthDay> VALID_IN_DATE = Range.closed(MonthDay.of(Month.MARCH, 1), MonthDay.of(Month.DECEMBER, 14)).negate();

    /**
     * A fixed rate used in place of any employee wage. It is passed both to effectiveWageTotal and
     * as the rate shown in the aggregation row.
     */
    public static final BigDecimal EFFECTIVE_WAGE_PER_HOUR = BigDecimal.ONE;

    @Override
    @Nonnull
    public Iterable<WageTypeCalculationResult> calculate(@NonNull final PayrollMonthCalculationBucket payrollMonthCalculationBucket) {
        // The builder is created here but is only filled at the return statement.
        final ImmutableList.Builder<WageTypeCalculationResult> wageTypeCalculationResultBuilder = ImmutableList.builder();

        final PayrollMonth payrollMonth = payrollMonthCalculationBucket.getPayrollMonth();
        final PayrollItemType payrollItemType = payrollMonthCalculationBucket.getPayrollItemType();
        final YearMonth yearMonth = WageCalculatorHelper.yearMonth(payrollMonth);

        final List<Attendance> attendances = payrollMonth.getAttendances();
        final Iterable<Attendance> relevantWorkingAttendancesUnfiltered =
                attendances(attendances, ATTENDANCE_DAY_TYPES);
        // MonthDay drops the year, so the same window applies every year. Worked cases: Feb 28,
        // Feb 29 and Dec 15 pass, while Mar 1 and Dec 14 fail because the range is closed at both
        // ends.
        final ImmutableList<Attendance> relevantWorkingAttendancesWithValidDate =
                Streams.stream(relevantWorkingAttendancesUnfiltered)
                        .filter(item -> VALID_IN_DATE.test(MonthDay.from(item.getDate())))
                        .collect(ImmutableList.toImmutableList());
        // Recorded work duration is summed here, not contractual time, and only for the
        // date-filtered days.
        final Duration duration = WageCalculatorHelper.durationInHours(relevantWorkingAttendancesWithValidDate, Attendance::getWorkDuration);
        final BigDecimal durationInHours = WageCalculatorHelper.hours(duration);
        // The rate is EFFECTIVE_WAGE_PER_HOUR rather than a per-employee value, so the total
        // depends on the hours alone.
        final BigDecimal total = effectiveWageTotal(durationInHours, EFFECTIVE_WAGE_PER_HOUR);

        final WageTypeCalculationResult aggregationRow = WageTypeCalculationResult.of(
                getWageType(), payrollItemType, yearMonth.atEndOfMonth(),
                EWageTypeCalculationResultType.STANDARD,
                0, "", BigDecimal.ZERO, durationInHours, EFFECTIVE_WAGE_PER_HOUR, total, "");

        // Grouping runs on the date-filtered list, so days removed by VALID_IN_DATE appear in no
        // detail row.
        final Iterable<Pair<Range<LocalDate>, Iterable<Attendance>>> groupedAttendances = group(relevantWorkingAttendancesWithValidDate);

        final ImmutableList.Builder<WageTypeCalculationResult> detailRowsBuilder = ImmutableList.builder();
        // One counter is shared by both detail calls of every group, so its value runs on across
        // all groups.
        final AtomicInteger counter = new AtomicInteger();
        for (final Pair<Range<LocalDate>, Iterable<Attendance>> groupedAttendance : groupedAttendances) {
            // The grouped row's quantity is the number of attendances in the group (a group of
            // three days gives 3). Its hours come from BAD_WEATHER_WORK_TIMES_FUNCTION, and the
            // last two values are zero.
            detailRowsBuilder.add(
                    groupedDetails(
                            getWageType(),
                            counter,
                            yearMonth.atEndOfMonth(),
                            payrollItemType,
                            groupedAttendance,
                            relatedAttendances -> BigDecimal.valueOf(Iterables.size(relatedAttendances)),
                            BAD_WEATHER_WORK_TIMES_FUNCTION,
                            relatedAttendances -> BigDecimal.ZERO,
                            relatedAttendances -> BigDecimal.ZERO));

            // Per-attendance rows with a quantity of one and hours from
            // BAD_WEATHER_WORK_TIME_FUNCTION; the remaining functions give zero and the flag is
            // false.
            detailRowsBuilder.addAll(
                    ungroupedDetails(
                            getWageType(),
                            counter,
                            payrollItemType,
                            groupedAttendance,
                            relatedAttendances -> BigDecimal.ONE,
                            BAD_WEATHER_WORK_TIME_FUNCTION,
                            relatedAttendances -> BigDecimal.ZERO,
                            relatedAttendances -> BigDecimal.ZERO,
                            false,
                            relatedAttendance -> BigDecimal.ZERO
                    )
            );
        }
        final Iterable<WageTypeCalculationResult> detailRows = detailRowsBuilder.build();

        // The aggregation row comes first, then the detail rows in group order, each group's
        // grouped row ahead of its attendance rows.
        return wageTypeCalculationResultBuilder
                .add(aggregationRow)
                .addAll(detailRows)
                .build();
    }
}
