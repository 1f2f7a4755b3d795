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
import java.time.YearMonth;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;

import static java.math.BigDecimal.ONE;
import static java.math.BigDecimal.ZERO;

/**
 * Reports worked hours on standard attendance days as a count at a rate of 1, plus grouped and
 * per-day detail rows.
 */
@Service
public class PresentDaysWorkingHours_WageTypeCalculator extends WageTypeCalculator {

    /**
     * A rate of one makes the aggregate total equal to the hour count, so the row carries hours
     * rather than money.
     */
    public static final BigDecimal EFFECTIVE_WAGE_PER_HOUR = ONE;

    public PresentDaysWorkingHours_WageTypeCalculator() {
        super(EWageType.PRESENT_DAYS__WORKING_HOURS);
    }

    /**
     * Calculate the total working hours for a given set of attendances.
     * It sums up the working hours for each attendance and returns the total as a BigDecimal.
     */
    private static final Function<Iterable<Attendance>, BigDecimal> WORK_TIMES_FUNCTION = relatedAttendances -> WageCalculatorHelper.hours(WageCalculatorHelper.durationInHours(relatedAttendances, Attendance::getWorkDuration));

    /**
     * Calculates the working hours for a single attendance.
     * If the work duration is null, it is considered as Duration.ZERO.
     */
    private static final Function<Attendance, BigDecimal> WORK_TIME_FUNCTION = attendance -> WageCalculatorHelper.hours(MoreObjects.firstNonNull(attendance.getWorkDuration(), Duration.ZERO));

    /**
     * Defines the types of attendance days that are considered relevant for wage calculations.
     * This set includes only the STANDARD type of attendance day.
     */
    private static final Iterable<EAttendanceDayType> ATTENDANCE_DAY_TYPES = ImmutableSet.of(EAttendanceDayType.STANDARD);

    /**
     * Calculates the wage type calculation results for a given payroll month calculation bucket.
     * <p>
     * It returns an aggregated row of the working hours, followed by grouped and individual detail rows
     * of the relevant attendances.
     *
     * @param payrollMonthCalculationBucket The payroll month calculation bucket to be calculated.
     * @return An iterable collection of wage type calculation results.
     */
    @Nonnull
    @Override
    public Iterable<WageTypeCalculationResult> calculate(@NonNull final PayrollMonthCalculationBucket payrollMonthCalculationBucket) {
        final ImmutableList.Builder<WageTypeCalculationResult> wageTypeCalculationResultBuilder = ImmutableList.builder();

        final PayrollMonth payrollMonth = payrollMonthCalculationBucket.getPayrollMonth();
        final PayrollItemType payrollItemType = payrollMonthCalculationBucket.getPayrollItemType();

        final YearMonth yearMonth = WageCalculatorHelper.yearMonth(payrollMonth);

        final List<Attendance> attendances = payrollMonth.getAttendances();

        final Iterable<Attendance> relevantWorkingAttendancesUnfiltered = attendances(attendances, ATTENDANCE_DAY_TYPES);

        // The copy fixes the list so it can be iterated twice, once for the total and once for
        // grouping.
        final ImmutableList<Attendance> relevantWorkingAttendancesWithValidDate = Streams.stream(relevantWorkingAttendancesUnfiltered)
                .collect(ImmutableList.toImmutableList());

        final Duration duration = WageCalculatorHelper.durationInHours(relevantWorkingAttendancesWithValidDate, Attendance::getWorkDuration);
        final BigDecimal durationInHours = WageCalculatorHelper.hours(duration);

        final BigDecimal total = effectiveWageTotal(durationInHours, EFFECTIVE_WAGE_PER_HOUR);


        //aggregated result

        final WageTypeCalculationResult aggregationRow = WageTypeCalculationResult.of(getWageType(),
                payrollItemType, yearMonth.atEndOfMonth(), EWageTypeCalculationResultType.STANDARD, 0, "",
                ZERO, durationInHours, EFFECTIVE_WAGE_PER_HOUR, total, "");
        //grouped details (date range)

        final Iterable<Pair<Range<LocalDate>, Iterable<Attendance>>> groupedAttendances = group(relevantWorkingAttendancesWithValidDate);

        final ImmutableList.Builder<WageTypeCalculationResult> detailRowsBuilder = ImmutableList.builder();
        final AtomicInteger counter = new AtomicInteger();

        // Each group adds its summary row and then its per-day rows, all numbered from one shared
        // counter, so the order interleaves group, days, group, days.
        for (final Pair<Range<LocalDate>, Iterable<Attendance>> groupedAttendance : groupedAttendances) {
            detailRowsBuilder.add(
                    groupedDetails(
                            getWageType(),
                            counter,
                            yearMonth.atEndOfMonth(),
                            payrollItemType,
                            groupedAttendance,
                            relatedAttendances -> BigDecimal.valueOf(Iterables.size(relatedAttendances)),
                            WORK_TIMES_FUNCTION,
                            relatedAttendances -> ZERO,
                            relatedAttendances -> ZERO));

            // individual details (one by one by date)

            detailRowsBuilder.addAll(
                    ungroupedDetails(getWageType(),
                            counter,
                            payrollItemType,
                            groupedAttendance,
                            relatedAttendances -> ONE,
                            WORK_TIME_FUNCTION,
                            relatedAttendances -> EFFECTIVE_WAGE_PER_HOUR,
                            relatedAttendances -> ZERO,
                            false,
                            relatedAttendances -> ZERO));
        }

        final Iterable<WageTypeCalculationResult> detailRows = detailRowsBuilder.build();

        wageTypeCalculationResultBuilder
                .add(aggregationRow)
                .addAll(detailRows);

        return wageTypeCalculationResultBuilder.build();

    }

}
