/*
 * Works out the hourly incentive rate an employee earned above the base wage in one payroll month.
 * Incentive items, auxiliary items mapped as incentive and wage-account items are added up by the
 * helper. The deductible hours are taken off the hours from working attendances, and those net
 * hours are priced at the employee's effective hourly wage. The base wage is subtracted from the
 * incentive sum, and the remainder is spread over the net hours. The result is one STANDARD row
 * dated at the end of the month.
 */
package de.minerel.erp.service.service.calculator.wagetype.calculator;

import com.google.common.collect.ImmutableList;

import de.minerel.erp.service.helper.BigDecimalHelper;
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
import java.math.RoundingMode;
import java.time.Duration;
import java.time.YearMonth;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.stereotype.Service;

import static java.math.BigDecimal.ZERO;

@Service
public class IncentiveWage_WageTypeCalculator extends WageTypeCalculator {

    public IncentiveWage_WageTypeCalculator() {
        super(EWageType.INCENTIVE_WAGE);
    }

    /**
     * Calculates the wage type result for a given payroll month calculation bucket.
     *
     * @param payrollMonthCalculationBucket the payroll month calculation bucket containing the necessary data for calculation;
     *                                      marked as {@link NonNull}
     * @return an iterable of {@link WageTypeCalculationResult} representing the calculation results;
     * marked as {@link Nonnull}
     */
    @Nonnull
    @Override
    public Iterable<WageTypeCalculationResult> calculate(@NonNull final PayrollMonthCalculationBucket payrollMonthCalculationBucket) {

        // The payroll month supplies the employee, the attendances and the items; the bucket
        // supplies the item type and a separate incentive item list.
        final PayrollMonth payrollMonth = payrollMonthCalculationBucket.getPayrollMonth();
        final PayrollItemType payrollItemType = payrollMonthCalculationBucket.getPayrollItemType();

        // These month items are filtered twice below, once for auxiliary items mapped as incentive
        // and once for wage-account items.
        final Iterable<PayrollMonthItem> allPayrollItems = payrollMonth.getPayrollMonthItems();
        final Iterable<PayrollMonthItem> allIncentivePayrollItems = payrollMonthCalculationBucket.getIncentivePayrollMonthItems();
        // This reads the same month item collection again, and the deductible hours are taken from
        // it.
        final Iterable<PayrollMonthItem> userPayrollItems = payrollMonth.getPayrollMonthItems();
        final YearMonth yearMonth = WageCalculatorHelper.yearMonth(payrollMonth);
        final User employee = payrollMonth.getUser();
        final Iterable<Attendance> attendances = payrollMonth.getAttendances();

        // The description is used as stored, without the trimming the other calculators apply.
        final String description = payrollItemType.getDescription();

        final Iterable<PayrollMonthItem> incentivePayrollMonthItems = incentivePayment(allIncentivePayrollItems);
        final Iterable<PayrollMonthItem> auxiliaryMappedAsIncentivePayrollMonthItems = auxiliaryMappedAsIncentivePayment(allPayrollItems);
        final Iterable<PayrollMonthItem> wageAccountPayrollMonthItems = wageAccountPayment(allPayrollItems);
        // The three filtered item sets together form the gross incentive amount for the month.
        final BigDecimal incentiveWageSum = WageCalculatorHelper.incentiveWageSum(incentivePayrollMonthItems,
                auxiliaryMappedAsIncentivePayrollMonthItems, wageAccountPayrollMonthItems);
        final Iterable<Attendance> relevantAttendances = workingAttendances(attendances);
        final BigDecimal deductibleHours = deductibleHours(userPayrollItems);
        final Duration workDuration = WageCalculatorHelper.durationInHours(relevantAttendances, Attendance::getWorkDuration);
        final BigDecimal workingHours = WageCalculatorHelper.hours(workDuration);
        // The net hours can be zero or negative when the deductible hours reach or pass the worked
        // hours.
        final BigDecimal workingHoursDeducted = workingHours.subtract(deductibleHours);
        final BigDecimal effectiveWagePerHour = WageCalculatorHelper.effectiveWagePerHour(yearMonth, employee);
        // The base wage is priced on the net hours, so deductible hours lower it.
        final BigDecimal wageTotal = effectiveWageTotal(workingHoursDeducted, effectiveWagePerHour);

        // This value is negative when the incentive sum is smaller than the base wage.
        final BigDecimal incentivePaymentWithoutWage = incentiveWageSum.subtract(wageTotal);

        // Guards against division by zero. Example: a sum of 3000 and a base wage of 2250 leave
        // 750; over 150 net hours that is 5.00 per hour, rounded HALF_UP to two decimals.
        final BigDecimal incentiveWageRatePerHour = !BigDecimalHelper.anyZero(workingHoursDeducted) ?
                incentivePaymentWithoutWage.divide(workingHoursDeducted, 2, RoundingMode.HALF_UP) :
                ZERO;

        // The row shows the gross sum as its description value and the gross worked hours as its
        // quantity, although the rate was divided by the net hours.
        return ImmutableList.<WageTypeCalculationResult>builder()
                .add(WageTypeCalculationResult.of(
                        getWageType(),
                        payrollItemType,
                        yearMonth.atEndOfMonth(),
                        EWageTypeCalculationResultType.STANDARD,
                        0,
                        description,
                        incentiveWageSum,
                        workingHours,
                        incentiveWageRatePerHour,
                        incentivePaymentWithoutWage,
                        "")
                )
                .build();
    }
}
