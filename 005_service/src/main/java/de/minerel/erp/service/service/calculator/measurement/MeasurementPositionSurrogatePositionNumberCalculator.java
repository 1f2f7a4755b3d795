/*
 * Derives two surrogate position numbers for a position through SurrogatePositionNumberHelper and
 * stores both: a full one with the flag false and a reduced one with the flag true. It carries
 * STANDARD and SYNC, and ordering -1 places it before every other position calculator shown here.
 */
package de.minerel.erp.service.service.calculator.measurement;

import com.google.common.collect.ImmutableSet;

import de.minerel.erp.service.model.jpa.measurement.MeasurementPosition;
import de.minerel.erp.service.service.calculator.ECalculatorProperty;
import de.minerel.erp.service.service.calculator.SurrogatePositionNumberHelper;

import lombok.NonNull;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(MeasurementPositionSurrogatePositionNumberCalculator.ORDERING)
public class MeasurementPositionSurrogatePositionNumberCalculator extends MeasurementPositionCalculator {

  private static final Iterable<ECalculatorProperty> PROPERTIES = ImmutableSet.of(ECalculatorProperty.STANDARD, ECalculatorProperty.SYNC);
  static final         int                           ORDERING   = -1;


  protected MeasurementPositionSurrogatePositionNumberCalculator() {
    super(PROPERTIES, ORDERING);
  }


  @Override
  public void calculateAndApply(@NonNull final MeasurementPosition measurementPosition) {
    //
    // full
    //
    final String surrogatePositionNumberWithAlt = SurrogatePositionNumberHelper.surrogatePositionNumber(measurementPosition, false);

    measurementPosition.setSurrogatePositionNumber(surrogatePositionNumberWithAlt);

    //
    // reduced
    //
    final String surrogatePositionNumberReduced = SurrogatePositionNumberHelper.surrogatePositionNumber(measurementPosition, true);

    // The helper is called a second time on the same position, which by now already carries the
    // full number set above.
    measurementPosition.setSurrogatePositionNumberReduced(surrogatePositionNumberReduced);
  }
}
