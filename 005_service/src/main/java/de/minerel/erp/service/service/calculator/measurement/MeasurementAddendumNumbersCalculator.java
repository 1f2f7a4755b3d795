/*
 * Collects the addendum number of each position of a measurement, drops repeats, and stores them
 * on the measurement as one comma-separated string. It carries both STANDARD and SYNC, so either
 * selection in MeasurementCalculation includes it. Like other measurement calculators, it runs
 * after all position calculators of that selection.
 */
package de.minerel.erp.service.service.calculator.measurement;

import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Streams;

import de.minerel.erp.service.helper.MeasurementHelper;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.measurement.MeasurementPosition;
import de.minerel.erp.service.service.calculator.ECalculatorProperty;

import lombok.NonNull;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(MeasurementAddendumNumbersCalculator.ORDERING)
public class MeasurementAddendumNumbersCalculator extends MeasurementCalculator {

  static final Iterable<ECalculatorProperty> PROPERTIES = ImmutableSet.of(ECalculatorProperty.STANDARD, ECalculatorProperty.SYNC);
  static final int                           ORDERING   = 4;

  static final Joiner COMMA_JOINER = Joiner.on(", ");


  public MeasurementAddendumNumbersCalculator() {
    super(PROPERTIES, ORDERING);
  }


  @Override
  public void calculateAndApply(@NonNull final Measurement measurement) {
    // A measurement without a positions list counts as having no positions, which gives an empty
    // joined string instead of a failure.
    final Iterable<MeasurementPosition> measurementPositions = MoreObjects.firstNonNull(measurement.getMeasurementPositions(), ImmutableSet.of());

    // The set keeps first-seen order and drops repeats: positions with numbers 3, 3, 7 yield "3,
    // 7".
    final ImmutableSet<Long> addendumNumbers =
        Streams.stream(measurementPositions)
               .map(item -> MeasurementHelper.addendumNumber(item, false))
               .collect(ImmutableSet.toImmutableSet());

    final String addendumNumbersAsString = COMMA_JOINER.join(addendumNumbers);

    measurement.setAddendumNumbers(addendumNumbersAsString);
  }
}
