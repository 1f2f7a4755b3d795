/*
 * Computes how much of an attendance's contractual work time was lost to bad weather and stores it
 * on the attendance. calculateAndApply reads the day type, contractual duration, work start, work
 * end and break from the attendance. It passes them to calculate and writes the result back,
 * turning an empty result into null. The calculator carries only the STANDARD property, so it is
 * picked only by calculations that include standard calculators.
 */
package de.minerel.erp.service.service.calculator.attendance;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;

import de.minerel.erp.service.model.jpa.employee.attendance.Attendance;
import de.minerel.erp.service.model.jpa.employee.attendance.EAttendanceDayType;
import de.minerel.erp.service.service.calculator.ECalculatorProperty;

import java.time.Duration;
import java.time.LocalTime;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(2)
public class AttendanceBadWeatherDurationCalculator extends AttendanceDurationCalculator {

  static final Iterable<ECalculatorProperty> PROPERTIES = ImmutableSet.of(ECalculatorProperty.STANDARD);
  static final int ORDERING = 2;

  public AttendanceBadWeatherDurationCalculator() {
    super(PROPERTIES, ORDERING);
  }

  @Override
  void calculateAndApply(@NonNull final Attendance attendance) {

    final EAttendanceDayType employeeDayType = attendance.getEmployeeDayType();
    final Duration contractualWorkTimeDuration = attendance.getContractualWorkTimeDuration();
    final LocalTime workStart = attendance.getWorkStart();
    final LocalTime workEnd = attendance.getWorkEnd();
    final Duration breakDuration = attendance.getBreakDuration();

    final Optional<Duration> calculate =
        calculate(employeeDayType, contractualWorkTimeDuration, workStart, workEnd, breakDuration);

    // Days that are not bad weather days yield empty, so null is written and any earlier bad
    // weather duration on the attendance is cleared.
    final Duration badWeatherDuration = calculate.orElse(null);

    attendance.setBadWeatherDuration(badWeatherDuration);
  }

  @Nonnull
  public Optional<Duration> calculate(@NonNull final EAttendanceDayType attendanceDayType,
      @Nullable final Duration contractualWorkTimeDuration,
      @Nullable final LocalTime workStart, @Nullable final LocalTime workEnd,
      @Nullable final Duration breakDuration) {

    final boolean isBadWeatherDay = EAttendanceDayType.BAD_WEATHER == attendanceDayType ||
        EAttendanceDayType.BAD_WEATHER_SICK == attendanceDayType;

    if (!isBadWeatherDay) {
      // bad weather duration only applies to bad weather days
      return Optional.empty();
    }

    // A missing contractual time or break counts as zero, so a null input here never throws.
    final Duration contractualWorkTimeDurationSafe =
        MoreObjects.firstNonNull(contractualWorkTimeDuration, Duration.ZERO);

    final Duration safeBreakDuration = MoreObjects.firstNonNull(breakDuration, Duration.ZERO);

    final Duration effectiveWorkingTime;

    // Without both a start and an end no work is counted, so the whole contractual time becomes
    // bad weather duration.
    if (null != workStart && null != workEnd) {
      final Duration difference = difference(workStart, workEnd);
      effectiveWorkingTime = difference.minus(safeBreakDuration);
    }
    else {
      effectiveWorkingTime = Duration.ZERO;
    }

    // Example: 8h contractual time, a 5h span from difference and a 30 min break give 8h - 4h30 =
    // 3h30.
    final Duration badWeatherDuration = contractualWorkTimeDurationSafe.minus(effectiveWorkingTime);

    // Working longer than the contractual time gives a negative value, which is clamped to zero.
    final Duration badWeatherDurationCleared = badWeatherDuration.isNegative() ? Duration.ZERO : badWeatherDuration;

    return Optional.of(badWeatherDurationCleared);
  }
}
