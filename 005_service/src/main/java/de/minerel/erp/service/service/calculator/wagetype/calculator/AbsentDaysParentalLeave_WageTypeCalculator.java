/*
 * Works out the parental-leave wage line for one payroll month and its breakdown rows. It keeps
 * only attendances of day type PARENTAL_LEAVE, adds up their contractual work time as hours and
 * prices them at the employee's effective hourly wage. That gives one STANDARD aggregation row
 * dated on the last day of the month. The same days are split into date ranges by the inherited
 * group helper. Each range adds a grouped row followed by one ungrouped row per day. The result
 * lists the aggregation row first, then the detail rows in the order they were built.
 */
package de.minerel.erp.service.service.calculator.wagetype.calculator;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;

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
public class AbsentDaysParentalLeave_WageTypeCalculator extends WageTypeCalculator {

  public AbsentDaysParentalLeave_WageTypeCalculator() {
    super(EWageType.ABSENT_DAYS__PARENTAL_LEAVE);
  }

  /**
   * Turns one attendance into its contractual hours and counts a missing duration as zero. It
   * fills the hours of each per-day row.
   */
  final Function<Attendance, BigDecimal> PARENTAL_LEAVE_FUNCTION =
      (attendances) -> WageCalculatorHelper.hours(MoreObjects.firstNonNull(attendances.getContractualWorkTimeDuration(), Duration.ZERO));

  @Nonnull
  @Override
  public Iterable<WageTypeCalculationResult> calculate(@NonNull final PayrollMonthCalculationBucket payrollMonthCalculationBucket) {

    final PayrollMonth payrollMonth = payrollMonthCalculationBucket.getPayrollMonth();
    final PayrollItemType payrollItemType = payrollMonthCalculationBucket.getPayrollItemType();

    final User employee = payrollMonth.getUser();
    final YearMonth yearMonth = WageCalculatorHelper.yearMonth(payrollMonth);


    // All Attendances for this month..
    final List<Attendance> attendances = payrollMonth.getAttendances();

    // Only parental leave..
    final Iterable<Attendance> sicknessDays = attendances(attendances, EAttendanceDayType.PARENTAL_LEAVE);

    // Summarize parental leave hours..
    final Duration duration = WageCalculatorHelper.durationInHours(sicknessDays, Attendance::getContractualWorkTimeDuration);
    // These hours are both the row's quantity and the factor that effectiveWageTotal multiplies by
    // the effective hourly wage.
    final BigDecimal durationInHours = WageCalculatorHelper.hours(duration);

    // Get calculated wage per hour
    final BigDecimal effectiveWagePerHour = WageCalculatorHelper.effectiveWagePerHour(yearMonth, employee);

    // Total..
    final BigDecimal total = effectiveWageTotal(durationInHours, effectiveWagePerHour);

    // Create result set..
    final WageTypeCalculationResult aggregationRow = WageTypeCalculationResult.of(this.getWageType(),
        payrollItemType,
        yearMonth.atEndOfMonth(),
        EWageTypeCalculationResultType.STANDARD,
        0,
        "",
        BigDecimal.ZERO,
        durationInHours,
        effectiveWagePerHour,
        total,
        "");

    // Group those attendances..
    final Iterable<Pair<Range<LocalDate>, Iterable<Attendance>>> groupedAttendances = group(sicknessDays);

    final ImmutableList.Builder<WageTypeCalculationResult> detailRowsBuilder = ImmutableList.builder();
    // A single counter numbers all grouped and ungrouped rows of the month in build order, so the
    // numbers keep rising from one range to the next.
    final AtomicInteger counter = new AtomicInteger();
    for (Pair<Range<LocalDate>, Iterable<Attendance>> groupedAttendance : groupedAttendances) {

      // The range's grouped row goes in before its per-day rows, so each block of days follows its
      // own header row.
      detailRowsBuilder.add(groupedDetails(this.getWageType(), counter, yearMonth.atEndOfMonth(), payrollItemType, groupedAttendance));
      // Each day row gets a constant one, that day's hours, zero for the remaining per-attendance
      // values, and false for the flag.
      detailRowsBuilder.addAll(ungroupedDetails(this.getWageType(),
          counter,
          payrollItemType,
          groupedAttendance,
          attendances1 -> BigDecimal.ONE,
          PARENTAL_LEAVE_FUNCTION,
          attendances1 -> BigDecimal.ZERO,
          attendances1 -> BigDecimal.ZERO,
          false,
          attendance -> BigDecimal.ZERO));

    }
    final Iterable<WageTypeCalculationResult> detailRows = detailRowsBuilder.build();

    // The aggregation row comes first, followed by all detail rows.
    return ImmutableList.<WageTypeCalculationResult>builder()
        .add(aggregationRow)
        .addAll(detailRows).build();
  }

}
