/*
 * Computes an attendance's work duration as its presence time between start and end, minus a break
 * that is raised to a mandatory minimum chosen by the length of that presence. It is registered as
 * a Spring component at order 1, with its property set and order also passed to the parent
 * calculator.
 */
package de.minerel.erp.service.service.calculator.attendance;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;

import de.minerel.erp.service.model.jpa.employee.attendance.Attendance;
import de.minerel.erp.service.service.calculator.ECalculatorProperty;

import java.time.Duration;
import java.time.LocalTime;

import javax.annotation.Nullable;

import lombok.NonNull;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(AttendanceWorkDurationCalculator.ORDERING)
public class AttendanceWorkDurationCalculator
    extends AttendanceDurationCalculator
{
  static final Iterable<ECalculatorProperty> PROPERTIES = ImmutableSet.of(ECalculatorProperty.STANDARD);

  static final int ORDERING = 1;

  public static final Duration BREAK_30MIN = Duration.ofMinutes(30L);
  public static final Duration BREAK_45MIN = Duration.ofMinutes(45L);

  public AttendanceWorkDurationCalculator()
  {
    super(PROPERTIES, ORDERING);
  }

  @Override
  void calculateAndApply(@NonNull final Attendance attendance)
  {
    final LocalTime start = attendance.getWorkStart();
    final LocalTime end = attendance.getWorkEnd();
    final Duration providedDuration = attendance.getBreakDuration();

    // Without both times the work duration is set to ZERO, not null.
    if (null != start && null != end)
    {
      // For example, a presence of 9h with a stored 30-minute break falls in the 8h-or-more range,
      // so the break rises to 45 minutes and the work duration becomes 8h15.
      final Duration presenceTime = difference(start, end);

      final Duration breakDuration = breakDuration(providedDuration, presenceTime);

      final Duration effectiveWorkingTime = presenceTime.minus(breakDuration);

      attendance.setWorkDuration(effectiveWorkingTime);
    }
    else
    {
      attendance.setWorkDuration(Duration.ZERO);
    }
  }

  // mandatory minimum break depending on the presence time
  private static Range<Duration> BREAK_MANDATORY_0MIN = Range.closedOpen(Duration.ofHours(0L), Duration.ofHours(6L));
  /**
   * The three ranges meet without gaps from zero upward, so only a negative presence time reaches
   * the final branch.
   */
  private static Range<Duration> BREAK_MANDATORY_30MIN = Range.closedOpen(Duration.ofHours(6L), Duration.ofHours(8L));
  private static Range<Duration> BREAK_MANDATORY_45MIN = Range.atLeast(Duration.ofHours(8L));

  /**
   * Returns the larger of the stored break and the minimum for the presence range, and a missing
   * break counts as zero: 7h of presence with no break gives 30 minutes. Below 6h the stored break
   * is returned as is, and a negative presence gives ZERO whatever was stored.
   */
  @VisibleForTesting
  static Duration breakDuration(
      @Nullable final Duration providedDuration,
      @NonNull final Duration presenceTime)
  {
    final Duration safeProvidedDuration = MoreObjects.firstNonNull(providedDuration, Duration.ZERO);

    if (BREAK_MANDATORY_0MIN.contains(presenceTime))
    {
      return safeProvidedDuration;
    }
    else if (BREAK_MANDATORY_30MIN.contains(presenceTime))
    {
      return safeProvidedDuration.compareTo(BREAK_30MIN) > 0 ? safeProvidedDuration : BREAK_30MIN;
    }
    else if (BREAK_MANDATORY_45MIN.contains(presenceTime))
    {
      return safeProvidedDuration.compareTo(BREAK_45MIN) > 0 ? safeProvidedDuration : BREAK_45MIN;
    }
    else
    {
      return Duration.ZERO;
    }
  }
}
