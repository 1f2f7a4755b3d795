/*
 * Builds the payroll result rows for the on-duty absent-days wage type of a single payroll month.
 * The month's on-duty attendances are selected and summed as contractual work time in hours, and
 * the values of auxiliary payroll items of the bucket's item type are added into one total. The
 * output starts with an aggregation row carrying that total, hours and effective hourly wage. For
 * each date-range group of attendances it then adds one grouped summary row, followed by one
 * detail row per attendance. One AtomicInteger counter is passed to every row-building helper
 * call, so any state they keep in it carries across groups in order.
 */
package de.minerel.erp.service.service.calculator.wagetype.calculator;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Range;

import de.minerel.erp.service.model.internal.employee.payroll.EWageTypeCalculationResultType;
import de.minerel.erp.service.model.internal.employee.payroll.WageTypeCalculationResult;
import de.minerel.erp.service.model.internal.payroll.PayrollMonthCalculationBucket;
import de.minerel.erp.service.model.jpa.employee.attendance.Attendance;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollItemType;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonth;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonthItem;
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
public class AbsentDaysOnDuty_WageTypeCalculator extends WageTypeCalculator {

    /**
     * Binds this calculator to the ABSENT_DAYS__ON_DUTY wage type through the superclass.
     */
    public AbsentDaysOnDuty_WageTypeCalculator() {
        super(EWageType.ABSENT_DAYS__ON_DUTY);
    }

    /**
     * Maps one attendance to its contractual work time in hours, treating a missing duration as
     * zero hours rather than failing; used for per-attendance detail rows.
     */
    final Function<Attendance, BigDecimal> ON_DUTY_FUNCTION = (
            attendances) ->
            WageCalculatorHelper.hours(
                    MoreObjects.firstNonNull(
                            attendances.getContractualWorkTimeDuration(), Duration.ZERO
                    )
            );


    @Override
    @Nonnull
    public Iterable<WageTypeCalculationResult> calculate(
            @NonNull final PayrollMonthCalculationBucket payrollMonthCalculationBucket
    ) {
        final PayrollMonth payrollMonth = payrollMonthCalculationBucket.getPayrollMonth();
        final PayrollItemType payrollItemType = payrollMonthCalculationBucket.getPayrollItemType();

        final User employee = payrollMonth.getUser();

        final YearMonth yearMonth = WageCalculatorHelper.yearMonth(payrollMonth);

        final List<Attendance> attendances = payrollMonth.getAttendances();

        // Only attendances selected by onyDutyAttendances feed the hours, groups and detail rows
        // below.
        final Iterable<Attendance> onDutyAttendances =
                this.onyDutyAttendances(attendances);

        final Duration duration = WageCalculatorHelper.durationInHours(
                onDutyAttendances,
                Attendance::getContractualWorkTimeDuration
        );
        // Converts the summed contractual duration of all on-duty attendances into a BigDecimal
        // hour count for the aggregation row.
        final BigDecimal durationInHours = WageCalculatorHelper.hours(duration);

        // The hourly rate depends on both the payroll month and the employee.
        final BigDecimal effectiveWagePerHour =
                WageCalculatorHelper.effectiveWagePerHour(yearMonth, employee);

        BigDecimal totalTmp = BigDecimal.ZERO;
        final Iterable<PayrollMonthItem> auxiliaryPayrollMonthItems = this.auxiliaryWages(payrollMonth.getPayrollMonthItems());

        for (final PayrollMonthItem auxiliaryPayrollMonthItem : auxiliaryPayrollMonthItems) {
            // Item types are compared with ==, so only the very instance held by the bucket
            // matches.
            if (auxiliaryPayrollMonthItem.getPayrollItemType() == payrollItemType) {
                // A missing item value counts as zero; values 120.00, null and 30.50 sum to
                // 150.50.
                final BigDecimal value = MoreObjects.firstNonNull(auxiliaryPayrollMonthItem.getValue(), BigDecimal.ZERO);
                totalTmp = totalTmp.add(value);
            }
        }

        // Copied into a final variable so the lambdas below can capture it.
        final BigDecimal total = totalTmp;

        // Aggregation row showing the total taken from the auxiliary wages
        final WageTypeCalculationResult aggregationRow =
                WageTypeCalculationResult.of(
                        this.getWageType(),
                        payrollItemType,
                        yearMonth.atEndOfMonth(),
                        EWageTypeCalculationResultType.STANDARD,
                        0,
                        "aus Hilfslohn:",
                        total,
                        durationInHours,
                        effectiveWagePerHour,
                        total,
                        ""
                );

        // Each pair holds a date range and the attendances that group assigns to it.
        final Iterable<Pair<Range<LocalDate>, Iterable<Attendance>>> groupedAttendances =
                group(
                        onDutyAttendances
                );

        final ImmutableList.Builder<WageTypeCalculationResult> detailRowsBuilder =
                ImmutableList.builder();

        // Shared by all helper calls across every group.
        final AtomicInteger counter = new AtomicInteger();

        for (final Pair<Range<LocalDate>, Iterable<Attendance>> groupedAttendance : groupedAttendances) {

            final Iterable<Attendance> localAttendances = groupedAttendance.getRight();

            // Hours are recomputed per group so each summary row reports only its own attendances.
            final Duration localDuration = WageCalculatorHelper.durationInHours(
                    localAttendances,
                    Attendance::getContractualWorkTimeDuration
            );

            final BigDecimal localDurationInHours = WageCalculatorHelper.hours(localDuration);

            // The day count is the number of attendances in the group; three attendances give 3.
            final BigDecimal localDays = BigDecimal.valueOf(Iterables.size(localAttendances));
            // The group's summary row uses the group's days and hours, but the function in the
            // total position returns the month-wide auxiliary total for every group.
            detailRowsBuilder.add(groupedDetails(
                    this.getWageType(),
                    counter,
                    yearMonth.atEndOfMonth(),
                    payrollItemType,
                    groupedAttendance,
                    (atts) -> localDays,
                    (attendance) -> localDurationInHours,
                    (attendance) ->
                            BigDecimal.ZERO,
                    (atts) -> total,
                    false,
                    (attendance) ->
                            BigDecimal.ZERO
            ));

            // Each attendance then gets its own row, counting one day with hours from
            // ON_DUTY_FUNCTION and zero in the remaining value positions.
            detailRowsBuilder.addAll(
                    this.ungroupedDetails(
                            this.getWageType(),
                            counter,
                            payrollItemType,
                            groupedAttendance,
                            (attendance) -> BigDecimal.ONE,
                            this.ON_DUTY_FUNCTION,
                            (attendance) -> BigDecimal.ZERO,
                            (attendance) -> BigDecimal.ZERO,
                            false,
                            (attendance) -> BigDecimal.ZERO
                    )
            );

        }

        final Iterable<WageTypeCalculationResult> detailRows = detailRowsBuilder.build();

        // The aggregation row is placed first, followed by all detail rows in group order, as an
        // immutable list.
        return ImmutableList.<WageTypeCalculationResult>builder()
                .add(aggregationRow)
                .addAll(detailRows)
                .build();

    }
}
