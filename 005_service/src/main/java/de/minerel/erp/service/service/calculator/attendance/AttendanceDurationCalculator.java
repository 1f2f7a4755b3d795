package de.minerel.erp.service.service.calculator.attendance;

import de.minerel.erp.service.service.calculator.ECalculatorProperty;

import java.time.Duration;
import java.time.LocalTime;

import javax.annotation.Nonnull;

import lombok.NonNull;

/**
 * Base for attendance calculators that work on the span between a start and an end time.
 */
public abstract class AttendanceDurationCalculator extends AttendanceCalculator {

  /**
   * The properties and ordering are passed up unchanged.
   */
  protected AttendanceDurationCalculator(@NonNull final Iterable<ECalculatorProperty> properties, final int ordering) {
    super(properties, ordering);
  }

  /**
   * Time from start to end on the same day; an end before the start gives a negative duration.
   */
  @Nonnull
  static Duration difference(@NonNull final LocalTime start, @NonNull final LocalTime end) {
    // Example: 22:00 to 06:00 gives minus 16 hours, not 8; a span past midnight needs the caller
    // to add a day.
    return Duration.between(start, end);
  }
}
