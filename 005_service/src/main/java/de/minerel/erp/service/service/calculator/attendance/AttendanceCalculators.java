/*
 * Selects attendance calculators by property and runs them against attendances. The Spring
 * component holds the injected AttendanceCalculator list, and sync() and standard() each start a
 * fresh AttendanceCalculation, so selections made by one caller never affect another. The
 * calculation gathers the calculators whose property matches into its own list, and further
 * include calls can be chained onto it. It then applies each selected calculator, in selection
 * order, to one attendance or to many.
 */
package de.minerel.erp.service.service.calculator.attendance;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import de.minerel.erp.service.model.jpa.employee.attendance.Attendance;
import de.minerel.erp.service.service.calculator.Calculator;
import de.minerel.erp.service.service.calculator.ECalculatorProperty;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.stereotype.Component;

@Component
public class AttendanceCalculators {

  private final List<AttendanceCalculator> attendanceCalculators;

  public AttendanceCalculators(final List<AttendanceCalculator> attendanceCalculators) {
    this.attendanceCalculators = attendanceCalculators;
  }

  @Nonnull
  public AttendanceCalculation sync() {
    return new AttendanceCalculation(attendanceCalculators).sync();
  }

  @Nonnull
  public AttendanceCalculation standard() {
    return new AttendanceCalculation(attendanceCalculators).standard();
  }

  public static class AttendanceCalculation {

    @NonNull
    private final List<AttendanceCalculator> attendanceCalculators;

    @NonNull
    private final List<AttendanceCalculator> selectedAttendanceCalculators = Lists.newArrayList();

    public AttendanceCalculation(@NonNull final List<AttendanceCalculator> measurementCalculators) {
      this.attendanceCalculators = measurementCalculators;
    }

    @Nonnull
    public AttendanceCalculation sync() {
      includeCalculators(ECalculatorProperty.SYNC);

      return this;
    }

    @Nonnull
    public AttendanceCalculation standard() {
      includeCalculators(ECalculatorProperty.STANDARD);

      return this;
    }

    @Nonnull
    public AttendanceCalculation includeCalculators(@NonNull final ECalculatorProperty property) {
      // Matches are appended in injected-list order; a calculator carrying several included
      // properties is added once per property and then runs that many times.
      selectedAttendanceCalculators.addAll(attendanceCalculators.stream()
          .filter(item -> item.hasProperty(property))
          .collect(Collectors.toList()));
      return this;
    }

    public void calculateAndApply(@NonNull final Attendance attendance) {
      selectedAttendanceCalculators.forEach(item -> item.calculateAndApply(attendance));
    }

    public void calculateAndApply(@NonNull final Iterable<Attendance> attendances) {
      // All selected calculators finish on one attendance before the next attendance starts.
      attendances.forEach(attendance -> selectedAttendanceCalculators.forEach(item -> item.calculateAndApply(attendance)));
    }

    @VisibleForTesting
    @Nonnull
    public Iterable<Calculator> attendanceCalculators() {
      // Returns a copy, so later include calls do not change a list already handed out.
      return ImmutableList.copyOf(selectedAttendanceCalculators);
    }
  }
}
