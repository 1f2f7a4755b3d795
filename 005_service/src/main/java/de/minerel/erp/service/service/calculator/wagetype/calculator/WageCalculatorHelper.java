package de.minerel.erp.service.service.calculator.wagetype.calculator;

import com.google.common.collect.Streams;

import de.lanneria.common.helper.IterableHelper;
import de.minerel.erp.service.helper.DurationHelper;
import de.minerel.erp.service.helper.EmployeeHelper;
import de.minerel.erp.service.model.jpa.employee.attendance.Attendance;
import de.minerel.erp.service.model.jpa.employee.contract.EmployeeContract;
import de.minerel.erp.service.model.jpa.employee.contract.LaborUnionWageGroupRate;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonth;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonthItem;
import de.minerel.erp.service.model.jpa.user.User;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.ToString;

@NoArgsConstructor(access = AccessLevel.PROTECTED)
@EqualsAndHashCode
@ToString
public class WageCalculatorHelper {

    @Nonnull
    public static YearMonth yearMonth(@NonNull final PayrollMonth payrollMonth) {
        LocalDate accountingMonth = payrollMonth.getAccountingMonth();
        // Drops the day of the accounting month; any date within a month maps to the same
        // YearMonth.
        return YearMonth.of(accountingMonth.getYear(), accountingMonth.getMonthValue());
    }

    /**
     * Finds the applicable contractually agreed wage rate per hour for the given <code>User</code>
     * and <code>YearMonth</code>.
     *
     * @param yearMonth  the <code>YearMonth</code>
     * @param employee the <code>User</code>
     *
     * @return an <code>Optional<BigDecimal></code> if any applicable rate was found, else an empty <code>Optional</code>
     */
    @Nonnull
    public static Optional<BigDecimal> contractualWagePerHour(
        @NonNull final YearMonth yearMonth,
        @NonNull final User employee) {

        Optional<LaborUnionWageGroupRate> laborUnionWageGroupRateCandidate = EmployeeHelper.currentWageGroupRateNotFailing(
            employee, yearMonth);

        // An absent rate and a rate whose value is null both end up as an empty Optional.
        if (laborUnionWageGroupRateCandidate.isPresent()) {
            LaborUnionWageGroupRate laborUnionWageGroupRate = laborUnionWageGroupRateCandidate.get();
            return Optional.ofNullable(laborUnionWageGroupRate.getWageRatePerHour());
        }

        return Optional.empty();
    }

    /**
     * Finds the applicable non-tariff wage rate for the user
     * @param yearMonth the <code>YearMonth</code>
     * @param employee the <code>User</code>
     * @return an <code>Optional<BigDecimal></code> if any applicable rate was found, else an empty <code>Optional</code>
     */
    @Nonnull
    public static Optional<BigDecimal> nonTariffWagePerHour(
        @NonNull final YearMonth yearMonth,
        @NonNull final User employee) {

        Optional<EmployeeContract> employeeContractCandidate = EmployeeHelper.currentEmployeeContractNotFailing(
            employee, yearMonth);

        if (employeeContractCandidate.isPresent()) {
            EmployeeContract employeeContract = employeeContractCandidate.get();
            return Optional.ofNullable(employeeContract.getNonTariffHourlyWage());
        }

        return Optional.empty();
    }

    /**
     * Returns the effective wage rate per hour for the user and <code>YearMonth</code>
     *
     * That is the highest non-null wage rate wither from the contract <code>EmployeeContract#getNonTariffHourlyWage</code>
     * or the <code>LaborUnionWageGroupRate</code> based wage per hour
     *
     * @param yearMonth the <code>YearMonth</code>
     * @param employee the <code>User</code>
     * @return the effective wage rate per hour
     */
    @Nonnull
    public static BigDecimal effectiveWagePerHour(
        @NonNull final YearMonth yearMonth,
        @NonNull final User employee) {

        Optional<BigDecimal> nonTariffWagePerHourCand = nonTariffWagePerHour(yearMonth, employee);
        Optional<BigDecimal> contractualWagePerHourCand = contractualWagePerHour(yearMonth, employee);

        BigDecimal nonTariffWagePerHour = nonTariffWagePerHourCand.orElse(BigDecimal.ZERO);
        BigDecimal contractualWagePerHour = contractualWagePerHourCand.orElse(BigDecimal.ZERO);

        // If neither rate is found both default to zero, so the result is 0 rather than absent;
        // callers that must tell "no rate" from "rate 0" use the nullable variant. Example:
        // non-tariff 14.50 and union rate 13.90 yield 14.50.
        return nonTariffWagePerHour.max(contractualWagePerHour);
    }

    @Nullable
    public static BigDecimal effectiveWagePerHourNullable(
        @NonNull final YearMonth yearMonth,
        @NonNull final User employee) {

        Optional<BigDecimal> nonTariffWagePerHourCand = nonTariffWagePerHour(yearMonth, employee);
        Optional<BigDecimal> contractualWagePerHourCand = contractualWagePerHour(yearMonth, employee);

        // Null only when both lookups are empty; a single present rate is still compared against
        // zero, so a lone negative rate would come out as 0.
        if (nonTariffWagePerHourCand.isEmpty() && contractualWagePerHourCand.isEmpty()) {
            return null;
        }

        BigDecimal nonTariffWagePerHour = nonTariffWagePerHourCand.orElse(BigDecimal.ZERO);
        BigDecimal contractualWagePerHour = contractualWagePerHourCand.orElse(BigDecimal.ZERO);

        return nonTariffWagePerHour.max(contractualWagePerHour);
    }

    /**
     * Calculates the total wage based on the given hours and rate per hour
     *
     * @param hours           the calculation base hours
     * @param wageRatePerHour the rate per hour
     *
     * @return the total wage
     */
    @Nonnull
    public static BigDecimal effectiveWageTotal(@NonNull final BigDecimal hours, @NonNull final BigDecimal wageRatePerHour) {
        // The product is always scaled to two decimals with HALF_UP, so 0.005 rounds to 0.01; the
        // scale of the inputs does not carry through.
        return wageRatePerHour.multiply(hours).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Converts the given <code>Duration</code> to a <code>BigDecimal</code> with the hours of the duration
     *
     * @param duration the <code>Duration</code>
     *
     * @return the hours of the duration as a <code>BigDecimal</code>
     */
    @Nonnull
    public static BigDecimal hours(@NonNull final Duration duration) {
        return DurationHelper.hours(duration);
    }

    /**
     * Calculates the total <code>Duration</code> of the given <code>Attendance</code>s based on the given
     * <code>Duration</code> calculation function
     *
     * @param attendances the <code>Attendance</code>s
     * @param durationFn  the <code>Duration</code> calculation function
     *
     * @return the total <code>Duration</code>s
     */
    @Nonnull
    public static Duration durationInHours(
        @NonNull final Iterable<Attendance> attendances,
        @NonNull final Function<Attendance, Duration> durationFn) {

        // Attendances whose function yields null are skipped rather than failing; an empty input
        // sums to Duration.ZERO.
        return IterableHelper.stream(attendances)
            .map(durationFn)
            .filter(Objects::nonNull)
            .reduce(Duration.ZERO, Duration::plus);
    }

    /**
     * Counts the given <code>Attendance</code>s for which the given function yields a non-null <code>Duration</code>
     *
     * @param attendances the <code>Attendance</code>s
     * @param durationFn  the <code>Duration</code> calculation function
     *
     * @return the number of matching <code>Attendance</code>s
     */
    @Nonnull
    public static BigDecimal dayCount(
        @NonNull final Iterable<Attendance> attendances,
        @NonNull final Function<Attendance, Duration> durationFn) {

        // Counts entries, not distinct days: two attendances on the same date with non-null
        // durations count as 2.
        return BigDecimal.valueOf(IterableHelper.stream(attendances).map(durationFn) //
            .filter(Objects::nonNull) //
            .count());
    }

    /**
     * Calculates the total incentive wages for the given <code>PayrollMonthItem</code>s
     *
     * @param incentivePayrollMonthItems                the <code>PayrollMonthItem</code>s
     * @param auxiliaryMappedAsIncentivePayrollMonthItems the <code>PayrollMonthItem</code>s
     * @param wageAccountPayrollMonthItems                the <code>PayrollMonthItem</code>s
     *
     * @return the total incentive wages
     */
    @Nonnull
    public static BigDecimal incentiveWageSum(
        @NonNull final Iterable<PayrollMonthItem> incentivePayrollMonthItems,
        @NonNull final Iterable<PayrollMonthItem> auxiliaryMappedAsIncentivePayrollMonthItems,
        @NonNull final Iterable<PayrollMonthItem> wageAccountPayrollMonthItems) {

        // Null item values are ignored in each of the three sums; empty iterables contribute zero,
        // so the result is never null.
        BigDecimal incentivePayrollMonthItemsSum = Streams.stream(incentivePayrollMonthItems)
            .map(PayrollMonthItem::getValue)
            .filter(Objects::nonNull)
            .reduce(BigDecimal.ZERO, BigDecimal::add);

        BigDecimal auxiliaryMappedAsIncentivePayrollMonthItemsSum = Streams.stream(auxiliaryMappedAsIncentivePayrollMonthItems)
            .map(PayrollMonthItem::getValue)
            .filter(Objects::nonNull)
            .reduce(BigDecimal.ZERO, BigDecimal::add);

        BigDecimal wageAccountPayrollMonthItemsSum = Streams.stream(wageAccountPayrollMonthItems)
            .map(PayrollMonthItem::getValue)
            .filter(Objects::nonNull)
            .reduce(BigDecimal.ZERO, BigDecimal::add);

        return incentivePayrollMonthItemsSum
            .add(auxiliaryMappedAsIncentivePayrollMonthItemsSum)
            .add(wageAccountPayrollMonthItemsSum);
    }
}
