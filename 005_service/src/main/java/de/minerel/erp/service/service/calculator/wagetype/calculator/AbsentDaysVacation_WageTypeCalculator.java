/*
 * Computes the vacation wage type for one payroll month. The contractual work time of the vacation
 * attendances is summed into hours and counted into days, then priced at the effective hourly
 * wage. The result is an aggregation row followed, for each date range from group, by a range row
 * and that range's per-attendance rows. The payroll item's output duration type decides whether
 * correction factors are produced: only DAY turns them on, and they then relate days to hours for
 * the month, for each range and for each attendance. One counter runs through all detail calls,
 * and all state lives in local variables and lambdas inside calculate.
 */
package de.minerel.erp.service.service.calculator.wagetype.calculator;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Range;

import de.minerel.erp.service.helper.EmployeeHelper;
import de.minerel.erp.service.model.internal.employee.payroll.EDurationType;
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
import java.math.RoundingMode;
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

import static de.minerel.erp.service.service.calculator.wagetype.calculator.WageCalculatorHelper.dayCount;
import static de.minerel.erp.service.service.calculator.wagetype.calculator.WageCalculatorHelper.durationInHours;
import static de.minerel.erp.service.service.calculator.wagetype.calculator.WageCalculatorHelper.effectiveWagePerHour;
import static de.minerel.erp.service.service.calculator.wagetype.calculator.WageCalculatorHelper.hours;
import static de.minerel.erp.service.service.calculator.wagetype.calculator.WageCalculatorHelper.yearMonth;

@Service
public class AbsentDaysVacation_WageTypeCalculator extends WageTypeCalculator {

    /**
     * Sets the scale of the correction-factor divisions, which round HALF_UP; for example, 1 / 7.5
     * becomes 0.13333.
     */
    public static final int MAX_DIGITS = 5;

    public AbsentDaysVacation_WageTypeCalculator() {
        super(EWageType.ABSENT_DAYS__VACATION);
    }

    private static final Function<Attendance, BigDecimal> VACATION_HOURS_FUNCTION = (attendance -> hours(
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

        // A missing output type falls back to HOUR, which leaves correction factors switched off.
        final EDurationType sbsDurationOutputType = MoreObjects.firstNonNull(
                payrollItemType.getSbsDurationOutputType(), EDurationType.HOUR);

        final boolean correctionFactorEnabled = (EDurationType.DAY == sbsDurationOutputType);

        final Iterable<Attendance> vacationDays = attendances(attendances, EAttendanceDayType.VACATION);

        final Duration duration = durationInHours(
                vacationDays,
                Attendance::getContractualWorkTimeDuration
        );
        final BigDecimal durationInHours = hours(duration);

        // dayCount is given the same contractual-time accessor as the hour sum. Its value becomes
        // the aggregation row's factor only when DAY output is on.
        final BigDecimal durationInDays = dayCount(vacationDays,
                Attendance::getContractualWorkTimeDuration);

        // With factors off, the aggregation factor is zero, not one.
        final BigDecimal sbsCorrectionFactor = (correctionFactorEnabled ? durationInDays : BigDecimal.ZERO);

        // The argument is ignored, so every range row gets the same month-wide ratio of days to
        // hours; 3 days and 24 hours give 0.12500. Zero total hours give zero, which avoids
        // dividing by zero.
        final Function<Iterable<Attendance>, BigDecimal> groupedCorrectionFactorFn = (attendancesLocal -> {
            if (correctionFactorEnabled && durationInHours.compareTo(BigDecimal.ZERO) != 0) {
                return durationInDays
                        .divide(durationInHours, MAX_DIGITS, RoundingMode.HALF_UP);
            } else {
                return BigDecimal.ZERO;
            }
        });
        // Each attendance's factor is 1 divided by its contractual hours. If hours yields 8 for an
        // eight-hour day the factor is 0.12500, and 7.5 gives 0.13333. A null or zero duration
        // gives zero instead of letting BigDecimal.divide throw ArithmeticException.
        final Function<Attendance, BigDecimal> detailCorrectionFactorFn = (attendance -> {
            final Duration contractualWorkTimeDuration = MoreObjects.firstNonNull(
                    attendance.getContractualWorkTimeDuration(), Duration.ZERO);
            final BigDecimal contractualWorkTimeDurationSum = hours(contractualWorkTimeDuration);
            if (correctionFactorEnabled && contractualWorkTimeDurationSum.compareTo(BigDecimal.ZERO) != 0) {
                return BigDecimal.ONE
                        .divide(contractualWorkTimeDurationSum, MAX_DIGITS, RoundingMode.HALF_UP);
            } else {
                return BigDecimal.ZERO;
            }
        });

        final BigDecimal effectiveWagePerHour = effectiveWagePerHour(yearMonth, employee);

        final BigDecimal wageTotalWithoutDeductions = effectiveWageTotal(durationInHours, effectiveWagePerHour);

        final String currentContractName = EmployeeHelper.currentContractName(employee, yearMonth)
                                                         .orElse("");

        // Unlike the sick row, this aggregation row also carries the flag and the month-level
        // factor, and it is labelled with the current contract name, or an empty string when there
        // is none.
        final WageTypeCalculationResult aggregationRow = WageTypeCalculationResult.of(
                getWageType(),
                payrollItemType,
                yearMonth.atEndOfMonth(),
                EWageTypeCalculationResultType.STANDARD,
                0,
                currentContractName,
                BigDecimal.ZERO,
                durationInHours,
                effectiveWagePerHour,
                wageTotalWithoutDeductions,
                "",
                correctionFactorEnabled,
                sbsCorrectionFactor
        );

        final Iterable<Pair<Range<LocalDate>, Iterable<Attendance>>> groupedAttendances = group(
                vacationDays);

        final ImmutableList.Builder<WageTypeCalculationResult> detailRowsBuilder = ImmutableList.builder();

        // A single counter is passed to every groupedDetails and ungroupedDetails call across all
        // ranges, so it is not reset between ranges.
        final AtomicInteger counter = new AtomicInteger();
        for (Pair<Range<LocalDate>, Iterable<Attendance>> groupedAttendance : groupedAttendances) {
            // The range row gets the number of attendances in the range, the hours summed from
            // their contractual time, two zero amounts and the month-wide ratio. For example, a
            // range of 2 eight-hour days gives 2 and 16.
            detailRowsBuilder.add(groupedDetails(
                            getWageType(),
                            counter,
                            yearMonth.atEndOfMonth(),
                            payrollItemType,
                            groupedAttendance,
                            (relatedAttendances) -> BigDecimal.valueOf(Iterables.size(relatedAttendances)),
                            (relatedAttendances) -> hours(durationInHours(relatedAttendances,
                                    Attendance::getContractualWorkTimeDuration)),
                            (relatedAttendances) -> BigDecimal.ZERO,
                            (relatedAttendances) -> BigDecimal.ZERO,
                            correctionFactorEnabled,
                            groupedCorrectionFactorFn
                    )
            );

            // Each per-attendance row gets a constant one, its hours from VACATION_HOURS_FUNCTION,
            // two zeros and its own per-attendance factor.
            detailRowsBuilder.addAll(
                    ungroupedDetails(
                            getWageType(),
                            counter,
                            payrollItemType,
                            groupedAttendance,
                            (relatedAttendances) -> BigDecimal.ONE,
                            VACATION_HOURS_FUNCTION,
                            (relatedAttendances) -> BigDecimal.ZERO,
                            (relatedAttendances) -> BigDecimal.ZERO,
                            correctionFactorEnabled,
                            detailCorrectionFactorFn
                    )
            );
        }

        final Iterable<WageTypeCalculationResult> detailRows = detailRowsBuilder.build();

        // The aggregation row comes first, followed by each range row and that range's day rows;
        // with no vacation the list holds only the aggregation row.
        return ImmutableList.<WageTypeCalculationResult>builder()
                            .add(aggregationRow)
                            .addAll(detailRows)
                            .build();
    }
}
