/*
 * Immutable print value holding one month's attendance totals, keyed by aggregated day type, both
 * as durations and as day counts. Instances come only from the static factory, and Lombok
 * generates the getters, equals, hashCode and toString.
 */
package de.minerel.erp.service.model.internal.print.attendances;

import de.minerel.erp.service.model.jpa.employee.attendance.EAggregatedAttendanceDayType;
import de.minerel.erp.service.model.jpa.employee.payroll.PayrollMonth;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Map;

import lombok.AccessLevel;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class CostCenterAttendancePrintBucket {

  @NonNull
  LocalDate accountingMonth;

  @NonNull PayrollMonth payrollMonth;

  /**
   * Durations and day counts are separate maps with the same key type, and nothing here requires
   * their key sets to match.
   */
  @NonNull
  Map<EAggregatedAttendanceDayType, Duration> durationAggregatedByType;

  @NonNull
  Map<EAggregatedAttendanceDayType, BigDecimal> dayCountAggregatedByType;

  public static CostCenterAttendancePrintBucket of(
      @NonNull final LocalDate accountingMonth,
      @NonNull final PayrollMonth payrollMonth,
      @NonNull final Map<EAggregatedAttendanceDayType, Duration> durationAggregatedByType,
      @NonNull final Map<EAggregatedAttendanceDayType, BigDecimal> dayCountAggregatedByType) {
    return new CostCenterAttendancePrintBucket(accountingMonth, payrollMonth, durationAggregatedByType, dayCountAggregatedByType);
  }
}
