/*
 * Base for calculators that update a whole Measurement; it forwards properties and ordering to
 * Calculator, and subclasses supply the step that MeasurementCalculation runs after the position
 * calculators.
 */
package de.minerel.erp.service.service.calculator.measurement;

import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.service.calculator.Calculator;
import de.minerel.erp.service.service.calculator.ECalculatorProperty;

import lombok.NonNull;

public abstract class MeasurementCalculator extends Calculator {

  protected MeasurementCalculator(@NonNull final Iterable<ECalculatorProperty> properties, final int ordering) {
    super(properties, ordering);
  }


  abstract void calculateAndApply(@NonNull final Measurement measurement);

}
