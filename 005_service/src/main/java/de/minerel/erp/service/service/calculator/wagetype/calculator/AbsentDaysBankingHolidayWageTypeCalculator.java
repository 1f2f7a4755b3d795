/*
 * Computes the banking-holiday wage type as a single monthly row. It keeps attendances on days of
 * type BANKING_HOLIDAY whose attendance day type is in a fixed set, sums their contractual work
 * time, and prices it at the employee's effective hourly wage for the month. No grouping or detail
 * rows are produced, unlike the bad-weather calculators.
 */
package de.minerel.erp.service.service.calculator.wagetype.calculator;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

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

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.stereotype.Service;

@Service
public class AbsentDaysBankingHolidayWageTypeCalculator extends WageTypeCalculator {

    /**
     * Attendance day types for which a banking holiday is paid; ON_DUTY, which the working-hours
     * calculator accepts, is not among them.
     */
    private static final Iterable<EAttendanceDayType> ATTENDANCE_DAY_TYPE__BANKING_HOLIDAYS = ImmutableSet.of(EAttendanceDayType.NONE,
            EAttendanceDayType.STANDARD,
            EAttendanceDayType.VACATION,
            EAttendanceDayType.ABSENT,
            EAttendanceDayType.PARENTAL_LEAVE,
            EAttendanceDayType.BAD_WEATHER,
            EAttendanceDayType.BAD_WEATHER_SICK);

    public AbsentDaysBankingHolidayWageTypeCalculator() {
        super(EWageType.ABSENT_DAYS__BANKING_HOLIDAY);
    }

    @Override
    @Nonnull
    public Iterable<WageTypeCalculationResult> calculate(@NonNull final PayrollMonthCalculationBucket payrollMonthCalculationBucket) {
        final PayrollMonth payrollMonth = payrollMonthCalculationBucket.getPayrollMonth();
        final PayrollItemType payrollItemType = payrollMonthCalculationBucket.getPayrollItemType();
        final User employee = payrollMonth.getUser();
        final YearMonth yearMonth = WageCalculatorHelper.yearMonth(payrollMonth);

        final List<Attendance> attendances = payrollMonth.getAttendances();
        // Filtering runs in two stages: first by the calendar day type, then, on that result, by
        // attendance day type, so a day must pass both tests to count.
        final Iterable<Attendance> allBankingHolidayDays =
                attendances(attendances, EDayType.BANKING_HOLIDAY);
        final Iterable<Attendance> bankingHolidayDaysConsiderPresence =
                attendances(allBankingHolidayDays, ATTENDANCE_DAY_TYPE__BANKING_HOLIDAYS);
        // Contractual work time is summed, so a counted holiday contributes the hours set by
        // contract, whatever work was recorded that day.
        final Duration durationInHours = WageCalculatorHelper.durationInHours(bankingHolidayDaysConsiderPresence,
                Attendance::getContractualWorkTimeDuration);
        final BigDecimal valueInHours = WageCalculatorHelper.hours(durationInHours);
        // The hourly rate depends on both the payroll month and the employee.
        final BigDecimal effectiveWagePerHour = WageCalculatorHelper.effectiveWagePerHour(yearMonth, employee);
        final BigDecimal total = effectiveWageTotal(valueInHours, effectiveWagePerHour);

        // Always returns a one-element list dated on the last day of the payroll month, even when
        // no holiday matches.
        return ImmutableList.of(
                WageTypeCalculationResult.of(
                        getWageType(), payrollItemType, yearMonth.atEndOfMonth(),
                        EWageTypeCalculationResultType.STANDARD,
                        0, "", BigDecimal.ZERO, valueInHours, effectiveWagePerHour, total, ""
                )
        );
    }
}
