/*
 * Base for calculators that update a single MeasurementPosition; subclasses declare their
 * properties and ordering and implement the per-position step that MeasurementCalculation applies
 * to each position of a measurement.
 */
package de.minerel.erp.service.service.calculator.measurement;

import de.minerel.erp.service.model.jpa.measurement.MeasurementPosition;
import de.minerel.erp.service.service.calculator.Calculator;
import de.minerel.erp.service.service.calculator.ECalculatorProperty;

import lombok.NonNull;

public abstract class MeasurementPositionCalculator extends Calculator {

  protected MeasurementPositionCalculator(@NonNull final Iterable<ECalculatorProperty> properties, final int ordering) {
    super(properties, ordering);
  }


  abstract void calculateAndApply(@NonNull final MeasurementPosition measurementPosition);

}
