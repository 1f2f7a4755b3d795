/*
 * Computes the wage for contractual time that an employee did not cover in one payroll month. It
 * keeps attendances whose attendance day type is standard, bad weather, bad weather sick or absent
 * and whose day type is standard. For each one it measures how far contractual time exceeds worked
 * plus bad-weather time, then sums those gaps and prices the sum at the effective hourly wage. The
 * result is always a single row dated at month end and labelled with the current contract name; no
 * detail rows are emitted. The two filter helpers are package-visible so tests can call them
 * directly.
 */
package de.minerel.erp.service.service.calculator.wagetype.calculator;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.minerel.erp.service.helper.EmployeeHelper;
import de.minerel.erp.service.model.internal.employee.payroll.EWageTypeCalculationResultType;
import de.minerel.erp.service.model.internal.employee.payroll.WageTypeCalculationResult;
import de.minerel.erp.service.model.internal.payroll.PayrollMonthCalculationBucket;
import de.minerel.erp.service.model.jpa.employee.attendance.Attendance;
import de.minerel.erp.service.model.jpa.employee.attendance.EAttendanceDayType;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollItemType;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonth;
import de.minerel.erp.service.model.jpa.generic.EDayType;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.calculator.wagetype.EWageType;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.YearMonth;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.stereotype.Service;

import static de.minerel.erp.service.service.calculator.wagetype.calculator.WageCalculatorHelper.effectiveWagePerHour;
import static de.minerel.erp.service.service.calculator.wagetype.calculator.WageCalculatorHelper.hours;
import static de.minerel.erp.service.service.calculator.wagetype.calculator.WageCalculatorHelper.yearMonth;

@Service
public class AbsentDaysSum_WageTypeCalculator extends WageTypeCalculator {


    public AbsentDaysSum_WageTypeCalculator() {
        super(EWageType.ABSENT_DAYS__SUM);
    }

    /**
     * These are the attendance day types whose days are checked for missing time. SICK and
     * VACATION are not in this set, so such days never add a gap here.
     */
    private static final Iterable<EAttendanceDayType> PRESENT_DAYS = ImmutableSet.of(
            EAttendanceDayType.STANDARD,
            EAttendanceDayType.BAD_WEATHER,
            EAttendanceDayType.BAD_WEATHER_SICK,
            EAttendanceDayType.ABSENT
    );

    /**
     * This is the second filter: an attendance must also fall on a STANDARD day type, so it has to
     * match both sets to be counted.
     */
    private static final Iterable<EDayType> DAY_TYPES = ImmutableSet.of(EDayType.STANDARD);

    @Nonnull
    @Override
    public Iterable<WageTypeCalculationResult> calculate(
            final @NonNull PayrollMonthCalculationBucket payrollMonthCalculationBucket) {


        final PayrollMonth payrollMonth = payrollMonthCalculationBucket.getPayrollMonth();
        final PayrollItemType payrollItemType = payrollMonthCalculationBucket.getPayrollItemType();
        final User employee = payrollMonth.getUser();
        final YearMonth yearMonth = yearMonth(payrollMonth);
        final List<Attendance> attendances = payrollMonth.getAttendances();

        final Iterable<Attendance> daysForAttendanceDayTypes = attendancesOfAttendanceDayTypes(attendances, PRESENT_DAYS);
        final Iterable<Attendance> daysWithDayTypeAndAttendanceDayType = attendancesOfDayTypes(daysForAttendanceDayTypes, DAY_TYPES);

        // contractual work time not covered by work time and bad weather time, per attendance
        final ImmutableMap.Builder<Attendance, Duration> gapWorkTimeVsContractBuilder = ImmutableMap.builder();
        for (final Attendance attendance : daysWithDayTypeAndAttendanceDayType) {
            final Duration workDuration = MoreObjects.firstNonNull(attendance.getWorkDuration(), Duration.ZERO);
            final Duration badWeatherDuration = MoreObjects.firstNonNull(attendance.getBadWeatherDuration(), Duration.ZERO);
            final Duration contractualWorkTime = MoreObjects.firstNonNull(attendance.getContractualWorkTimeDuration(), Duration.ZERO);
            // The gap is contractual time minus (work plus bad weather). For example, contract 8h,
            // work 6h and bad weather 1h give a gap of 1h, while contract 8h and work 9h give a
            // gap of −1h. Null durations count as zero, so a day with nothing recorded yields its
            // full contractual time as the gap.
            final Duration gapWorkTimeVsContractSum = contractualWorkTime.minus(workDuration.plus(badWeatherDuration));
            // Zero gaps are left out, but negative ones are kept. ImmutableMap.Builder fails at
            // build() if the same attendance is put twice, so each attendance may appear only once
            // in the filtered list.
            if (!gapWorkTimeVsContractSum.isZero()) {
                gapWorkTimeVsContractBuilder.put(attendance, gapWorkTimeVsContractSum);
            }
        }
        final Map<Attendance, Duration> gapWorkTimeVsContract = gapWorkTimeVsContractBuilder.build();

        // Negative gaps are included in the sum, so overtime on one day offsets missing time on
        // another. The two example days above sum to 0h.
        final Duration gapWorkTimeVsContractSum = gapWorkTimeVsContract.values().stream().reduce(Duration.ZERO, Duration::plus);
        // When overtime outweighs the missing time for the whole month, the sum is negative; the
        // row then reports zero hours instead of a negative amount.
        final BigDecimal missingTimeSum = !gapWorkTimeVsContractSum.isNegative() ? hours(gapWorkTimeVsContractSum) : BigDecimal.ZERO;

        final BigDecimal effectiveWagePerHour = effectiveWagePerHour(yearMonth, employee);
        final BigDecimal wageTotalWithoutDeductions = effectiveWageTotal(missingTimeSum, effectiveWagePerHour);

        // An employee with no current contract for the month gets an empty contract name rather
        // than an error.
        final String currentContractName = EmployeeHelper.currentContractName(employee, yearMonth)
                                                         .orElse("");

        // The row is dated at month end with position 0 and carries the clamped hours, the hourly
        // wage and the priced total.
        final List<WageTypeCalculationResult> result = ImmutableList.of(
                WageTypeCalculationResult.of(
                        getWageType(),
                        payrollItemType,
                        yearMonth.atEndOfMonth(),
                        EWageTypeCalculationResultType.STANDARD,
                        0,
                        currentContractName,
                        BigDecimal.ZERO,
                        missingTimeSum,
                        effectiveWagePerHour,
                        wageTotalWithoutDeductions,
                        ""
                )
        );
        return result;
    }

    /**
     * Concatenates the matches for each attendance day type in the order the types are iterated,
     * so the result is ordered by type, not by date. An empty type set yields an empty list.
     */
    @VisibleForTesting
    @Nonnull Iterable<Attendance> attendancesOfAttendanceDayTypes(final @NonNull Iterable<Attendance> attendances,
                                                                  final @NonNull Iterable<EAttendanceDayType> attendanceDayTypes) {
        final ImmutableList.Builder<Attendance> absentDaysBuilder = ImmutableList.builder();
        for (final EAttendanceDayType absentDay : attendanceDayTypes) {
            absentDaysBuilder.addAll(attendances(attendances, absentDay));
        }
        return absentDaysBuilder.build();
    }

    /**
     * Works the same way keyed by day type: the result is ordered by day type, and an empty set
     * yields an empty list.
     */
    @VisibleForTesting
    @Nonnull Iterable<Attendance> attendancesOfDayTypes(final @NonNull Iterable<Attendance> attendances,
                                                        final @NonNull Iterable<EDayType> dayTypes) {
        final ImmutableList.Builder<Attendance> absentDaysBuilder = ImmutableList.builder();
        for (final EDayType dayType : dayTypes) {
            absentDaysBuilder.addAll(attendances(attendances, dayType));
        }
        return absentDaysBuilder.build();
    }
}
