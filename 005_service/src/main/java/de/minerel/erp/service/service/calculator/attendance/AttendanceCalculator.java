/*
 * Base type for calculators that work on a single attendance. It passes the properties and
 * ordering on to Calculator, and subclasses must compute their values and write them onto the
 * given attendance in calculateAndApply.
 */
package de.minerel.erp.service.service.calculator.attendance;

import de.minerel.erp.service.model.jpa.employee.attendance.Attendance;
import de.minerel.erp.service.service.calculator.Calculator;
import de.minerel.erp.service.service.calculator.ECalculatorProperty;

import lombok.NonNull;

public abstract class AttendanceCalculator extends Calculator {

  protected AttendanceCalculator(@NonNull final Iterable<ECalculatorProperty> properties, final int ordering) {
    super(properties, ordering);
  }

  abstract void calculateAndApply(@NonNull final Attendance attendance);
}
