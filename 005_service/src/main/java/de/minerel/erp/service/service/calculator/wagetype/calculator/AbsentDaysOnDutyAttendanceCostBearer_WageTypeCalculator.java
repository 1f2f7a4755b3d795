/*
 * Builds the on-duty absence wage line when the attendance carries the cost. Unlike the
 * hour-priced calculators, the money total here is the sum of the month's auxiliary payment items
 * for this payroll item type. The on-duty hours and the hourly wage are only reported alongside
 * that sum. The on-duty attendances are grouped into date ranges, and the total is shared out
 * across the ranges in proportion to their day counts. The rounding is arranged so that the range
 * totals add up exactly to the month total. Each range adds a grouped row with its share, then one
 * ungrouped row per day.
 */
package de.minerel.erp.service.service.calculator.wagetype.calculator;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Range;
import com.google.common.collect.Streams;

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
public class AbsentDaysOnDutyAttendanceCostBearer_WageTypeCalculator extends WageTypeCalculator {

  public AbsentDaysOnDutyAttendanceCostBearer_WageTypeCalculator() {
    super(EWageType.ABSENT_DAYS__ON_DUTY__ATTENDANCE_COST_BEARER);
  }

  /**
   * Gives one attendance's contractual hours and treats a missing duration as zero. It fills the
   * hours of the per-day rows.
   */
  final Function<Attendance, BigDecimal> ON_DUTY_FUNCTION =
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

    // Only on-duty
    final Iterable<Attendance> onDutyAttendances = onyDutyAttendances(attendances);

    // Summarize on-duty hours
    final Duration duration = WageCalculatorHelper.durationInHours(onDutyAttendances, Attendance::getContractualWorkTimeDuration);
    final BigDecimal durationInHours = WageCalculatorHelper.hours(duration);

    // Get calculated wage per hour
    final BigDecimal effectiveWagePerHour = WageCalculatorHelper.effectiveWagePerHour(yearMonth, employee);

    // Zuschüsse
    final Iterable<PayrollMonthItem> auxiliaryPaymentPayrollMonthItems =
        auxiliaryPaymentWithPayrollMonthType(payrollMonth.getPayrollMonthItems(), payrollItemType);
    // Null item values count as zero. With no matching items the total is BigDecimal.ZERO, and the
    // scale of the sum is the largest scale among the item values.
    final BigDecimal total = Streams.stream(auxiliaryPaymentPayrollMonthItems)
        .map(payrollMonthItem -> MoreObjects.firstNonNull(payrollMonthItem.getValue(), BigDecimal.ZERO))
        .reduce(BigDecimal.ZERO, BigDecimal::add);

    // Create result set..
    final WageTypeCalculationResult aggregationRow = WageTypeCalculationResult.of(this.getWageType(),
        payrollItemType,
        yearMonth.atEndOfMonth(),
        EWageTypeCalculationResultType.STANDARD,
        0,
        "aus Hilfslohn:",
        total,
        durationInHours,
        effectiveWagePerHour,
        total,
        "");

    // Group those attendances..
    final Iterable<Pair<Range<LocalDate>, Iterable<Attendance>>> groupedAttendances = group(onDutyAttendances);

    final ImmutableList.Builder<WageTypeCalculationResult> detailRowsBuilder = ImmutableList.builder();
    final AtomicInteger counter = new AtomicInteger();
    // The day count is one per on-duty attendance. onDutyAttendances is walked several times here
    // (summing, grouping, counting), so it must yield the same elements every time.
    final BigDecimal totalDays = BigDecimal.valueOf(Iterables.size(onDutyAttendances));
    // Running sums of the days and money already given to earlier ranges. The shares are derived
    // from these sums, not computed range by range.
    BigDecimal assignedDays = BigDecimal.ZERO;
    BigDecimal assignedTotal = BigDecimal.ZERO;
    for (Pair<Range<LocalDate>, Iterable<Attendance>> groupedAttendance : groupedAttendances) {

      final Iterable<Attendance> localAttendances = groupedAttendance.getRight();
      final Duration localDuration= WageCalculatorHelper.durationInHours(localAttendances, Attendance::getContractualWorkTimeDuration);
      final BigDecimal localDurationInHours = WageCalculatorHelper.hours(localDuration);
      final BigDecimal localDays = BigDecimal.valueOf(Iterables.size(localAttendances));
      // Each grouped row is given its share of the month's total by days, so the grouped rows
      // together add up to the total.
      assignedDays = assignedDays.add(localDays);
      // Each range's share is the rounded cumulative share minus what earlier ranges already got.
      // This leaves any rounding remainder on the last range, and there assignedDays equals
      // totalDays, so the running total lands exactly on the month total. Example: a total of
      // 100.00 over 3 days in ranges of 1 and 2 days gives 100.00×1/3 = 33.33, then 100.00×3/3 −
      // 33.33 = 66.67. Rounding is HALF_UP at the total's own scale.
      final BigDecimal localTotal = total.multiply(assignedDays)
          .divide(totalDays, total.scale(), RoundingMode.HALF_UP)
          .subtract(assignedTotal);
      // This must be updated after localTotal is derived and before the next range, or the next
      // subtraction would miss this range's share.
      assignedTotal = assignedTotal.add(localTotal);
      // The grouped row carries the range's day count, its summed hours, a zero factor and its
      // money share. The lambdas ignore their argument and return values that were fixed before
      // this call.
      detailRowsBuilder.add(groupedDetails(this.getWageType(),
          counter,
          yearMonth.atEndOfMonth(),
          payrollItemType,
          groupedAttendance,
          attendances1 -> localDays,
          attendances1 -> localDurationInHours,
          attendances1 -> BigDecimal.ZERO,
          attendances1 -> localTotal,
          false,
          attendance -> BigDecimal.ZERO));
      // The per-day rows show one day and that day's hours but zero money. Only the grouped rows
      // carry the apportioned amount.
      detailRowsBuilder.addAll(ungroupedDetails(this.getWageType(),
          counter,
          payrollItemType,
          groupedAttendance,
          attendances1 -> BigDecimal.ONE,
          ON_DUTY_FUNCTION,
          attendances1 -> BigDecimal.ZERO,
          attendances1 -> BigDecimal.ZERO,
          false,
          attendance -> BigDecimal.ZERO));

    }
    final Iterable<WageTypeCalculationResult> detailRows = detailRowsBuilder.build();

    return ImmutableList.<WageTypeCalculationResult>builder()
        .add(aggregationRow)
        .addAll(detailRows).build();
  }

}
