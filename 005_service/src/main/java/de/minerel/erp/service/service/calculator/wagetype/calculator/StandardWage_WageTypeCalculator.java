/*
 * Computes the standard wage for one payroll month as a single result row. The work durations of
 * the attendances kept by workingAttendances are summed and converted to decimal hours. The hours
 * that deductibleHours returns for the month's payroll items are then subtracted, and the
 * remainder is combined with the employee's effective hourly rate for the accounting month through
 * the inherited effectiveWageTotal. WageCalculatorHelper supplies the month, the duration sum, the
 * hour conversion and the rate.
 */
package de.minerel.erp.service.service.calculator.wagetype.calculator;

import com.google.common.collect.ImmutableList;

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
import java.time.YearMonth;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.stereotype.Service;

@Service
public class StandardWage_WageTypeCalculator extends WageTypeCalculator {

    public StandardWage_WageTypeCalculator() {
        super(EWageType.STANDARD_WAGE);
    }

    @Nonnull
    @Override
    public Iterable<WageTypeCalculationResult> calculate(@NonNull final PayrollMonthCalculationBucket payrollMonthCalculationBucket) {

        PayrollMonth payrollMonth = payrollMonthCalculationBucket.getPayrollMonth();
        PayrollItemType payrollItemType = payrollMonthCalculationBucket.getPayrollItemType();

        Iterable<PayrollMonthItem> payrollMonthItems = payrollMonth.getPayrollMonthItems();

        final YearMonth yearMonth = WageCalculatorHelper.yearMonth(payrollMonth);
        final User employee = payrollMonth.getUser();

        Iterable<Attendance> attendances = payrollMonth.getAttendances();

        // Only the attendances kept here count toward the wage; any attendance whose work duration
        // is null is skipped in the sum, and an empty list gives Duration.ZERO.
        Iterable<Attendance> relevantAttendances = workingAttendances(attendances);

        /**
         * The user's combined attendance hours
         */
        Duration workDuration = WageCalculatorHelper.durationInHours(relevantAttendances, Attendance::getWorkDuration);

        BigDecimal workingHours = WageCalculatorHelper.hours(workDuration);
        // The rate is the larger of the contract's non-tariff hourly wage and the union wage-group
        // rate, each taken as zero when absent: 14.50 and 15.20 give 15.20, and neither gives 0.
        final BigDecimal effectiveWagePerHour = WageCalculatorHelper.effectiveWagePerHour(yearMonth, employee);

        /**
         * Get the deductible hours from the payroll month items that deduce the total hours from wage calculation
         */
        final BigDecimal deductibleHours = deductibleHours(payrollMonthItems);

        // Example: 160 worked hours minus 8 deductible hours gives 152. The difference is not
        // floored at zero, so deductions above the worked hours yield negative hours.
        BigDecimal workingHoursWithDeduct = workingHours.subtract(deductibleHours);

        BigDecimal wageTotalWithDeduct = effectiveWageTotal(workingHoursWithDeduct, effectiveWagePerHour);

        // One STANDARD row, dated on the last day of the accounting month, with order 0, an empty
        // description and cost bearer, a zero item value, and the net hours, rate and total.
        return ImmutableList.of(
            WageTypeCalculationResult.of(
                getWageType(),
                payrollItemType,
                yearMonth.atEndOfMonth(),
                EWageTypeCalculationResultType.STANDARD,
                0,
                "",
                BigDecimal.ZERO,
                workingHoursWithDeduct,
                effectiveWagePerHour,
                wageTotalWithDeduct,
                ""
            )
        );
    }
}
