/*
 * Builds the on-duty absence wage line when the auxiliary payment items carry the cost. The month
 * total is the sum of the auxiliary payment items for this payroll item type. It goes out as one
 * STANDARD aggregation row together with the on-duty hours and the effective hourly wage. Instead
 * of per-attendance rows, it writes one DETAIL_UNGROUPED row per payment item. Each such row shows
 * the item's value, a value-per-hour rate and the number of hours that value stands for at that
 * rate. The rate is derived from the month total and the on-duty hours. The detail rows are
 * labelled from the item's project cost bearer and remarks.
 */
package de.minerel.erp.service.service.calculator.wagetype.calculator;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Streams;

import de.minerel.erp.service.model.internal.employee.payroll.EWageTypeCalculationResultType;
import de.minerel.erp.service.model.internal.employee.payroll.WageTypeCalculationResult;
import de.minerel.erp.service.model.internal.payroll.PayrollMonthCalculationBucket;
import de.minerel.erp.service.model.jpa.employee.attendance.Attendance;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollItemType;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonth;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonthItem;
import de.minerel.erp.service.model.jpa.project.Project;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.service.calculator.wagetype.EWageType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class AbsentDaysOnDutyAuxiliaryCostBearer_WageTypeCalculator extends WageTypeCalculator {

  public AbsentDaysOnDutyAuxiliaryCostBearer_WageTypeCalculator() {
    super(EWageType.ABSENT_DAYS__ON_DUTY__AUXILIARY_COST_BEARER);
  }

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
    // Null item values count as zero. With no items the sum is zero, the aggregation row shows
    // zero, and the loop below adds no detail rows.
    final BigDecimal totalValue = Streams.stream(auxiliaryPaymentPayrollMonthItems)
        .map(payrollMonthItem -> MoreObjects.firstNonNull(payrollMonthItem.getValue(), BigDecimal.ZERO))
        .reduce(BigDecimal.ZERO, BigDecimal::add);

    // Create result set..
    final WageTypeCalculationResult aggregationRow = WageTypeCalculationResult.of(this.getWageType(),
        payrollItemType,
        yearMonth.atEndOfMonth(),
        EWageTypeCalculationResultType.STANDARD,
        0,
        "aus Hilfslohn:",
        totalValue,
        durationInHours,
        effectiveWagePerHour,
        totalValue,
        "");

    // The zero check uses compareTo because equals would treat 0 and 0.00 as different values.
    final boolean durationIsZero = durationInHours.compareTo(BigDecimal.ZERO) == 0;
    // The rate is the month's payment total spread over the on-duty hours, at two decimals,
    // HALF_UP. Zero hours gives a rate of zero instead of a division by zero. Example: 120.00 over
    // 16 hours gives 7.50.
    final BigDecimal valuePerHour = durationIsZero ? BigDecimal.ZERO : totalValue.divide(durationInHours, 2, RoundingMode.HALF_UP);
    final boolean valuePerHourIsZero = valuePerHour.compareTo(BigDecimal.ZERO) == 0;

    final ImmutableList.Builder<WageTypeCalculationResult> detailRowsBuilder = ImmutableList.builder();
    final AtomicInteger counter = new AtomicInteger();
    for (PayrollMonthItem auxiliaryPaymentPayrollMonthItem : auxiliaryPaymentPayrollMonthItems) {
      final BigDecimal value = MoreObjects.firstNonNull(auxiliaryPaymentPayrollMonthItem.getValue(), BigDecimal.ZERO);
      // Converts the item's value back into hours at the shared rate, at one decimal, HALF_UP.
      // Example: 45.00 / 7.50 = 6.0. A zero rate yields zero hours, so no division by zero
      // happens.
      final BigDecimal times = valuePerHourIsZero ? BigDecimal.ZERO : value.divide(valuePerHour, 1, RoundingMode.HALF_UP);
      detailRowsBuilder.add(detail(
          this.getWageType(),
          yearMonth.atEndOfMonth(),
          counter,
          payrollItemType,
          auxiliaryPaymentPayrollMonthItem,
          times,
          valuePerHour,
          value));
    }
    final Iterable<WageTypeCalculationResult> detailRows = detailRowsBuilder.build();

    return ImmutableList.<WageTypeCalculationResult>builder()
        .add(aggregationRow)
        .addAll(detailRows).build();
  }

  /**
   * Builds one ungrouped detail row for a payment item, using the given times, factor and value.
   * The caller's counter supplies the sequence number, which starts at 0 for the first item and
   * rises by one per row.
   */
  @Nonnull
  protected static WageTypeCalculationResult detail(@NonNull final EWageType wageType,
                                                    @NonNull final LocalDate date,
                                                    @NonNull final AtomicInteger order,
                                                    @NonNull final PayrollItemType payrollItemType,
                                                    @NonNull final PayrollMonthItem payrollMonthItem,
                                                    @NonNull final BigDecimal times,
                                                    @NonNull final BigDecimal factor,
                                                    @NonNull final BigDecimal value) {


    // The item's raw value, null read as zero, fills the row's description value, separate from
    // the value passed in.
    final BigDecimal descriptionValue =
        MoreObjects.firstNonNull(payrollMonthItem.getValue(), BigDecimal.ZERO);

    final Project project = payrollMonthItem.getProject();
    // Without a project both cost bearer and project name fall back to empty strings, and the cost
    // bearer is also written as the row's last field.
    final String costBearer = null != project ? project.getCostBearer() : "";
    final String projectName = null != project ? project.getName() : "";
    final String remarks = payrollMonthItem.getRemarks();
    // With a project the label is the cost bearer, a space and the remarks, cut to at most 30
    // characters. Without a project the remarks are used as they are, with no length limit.
    final String description = null != project ? StringUtils.left(costBearer + " " + remarks, 30) : remarks;

    return WageTypeCalculationResult.of(wageType,
        payrollItemType,
        date,
        EWageTypeCalculationResultType.DETAIL_UNGROUPED,
        order.getAndIncrement(),
        description,
        descriptionValue,
        times,
        factor,
        value,
        costBearer);


  }


}
