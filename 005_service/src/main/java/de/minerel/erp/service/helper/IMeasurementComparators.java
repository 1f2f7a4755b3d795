/*
 * Shared orderings for measurement data: positions sort by their measurement-standard sequence
 * number and states by the time they became effective.
 */
package de.minerel.erp.service.helper;

import com.google.common.collect.Ordering;
import com.google.common.primitives.Ints;

import de.minerel.erp.common.response.measurement.MeasurementPositionCommon;
import de.minerel.erp.service.model.jpa.measurement.MeasurementPosition;
import de.minerel.erp.service.model.jpa.measurement.MeasurementState;

import java.util.Comparator;

public interface IMeasurementComparators {

  Comparator<MeasurementPositionCommon> MEASUREMENT_POSITION_COMMON_COMPARATOR = (left, right) -> {
    // A missing sequence number counts as 0, so it sorts before 1 and ties with an explicit 0;
    // this also keeps Ints.compare from unboxing null.
    final Integer leftSequence = MapperHelper.safeInteger(left.getSequenceNumberMeasurementStandard());
    final Integer rightSequence = MapperHelper.safeInteger(right.getSequenceNumberMeasurementStandard());
    return Ints.compare(leftSequence, rightSequence);
  };

  Comparator<MeasurementPosition> MEASUREMENT_POSITION_COMPARATOR = (left, right) -> {
    final Integer leftSequence = MapperHelper.safeInteger(left.getSequenceNumberMeasurementStandard());
    final Integer rightSequence = MapperHelper.safeInteger(right.getSequenceNumberMeasurementStandard());
    return Ints.compare(leftSequence, rightSequence);
  };

  /**
   * States with no since value sort before dated ones; the states themselves must not be null.
   */
  Comparator<MeasurementState> MEASUREMENT_STATE_COMPARATOR = (left, right) -> Ordering.natural().nullsFirst().compare(left.getMeasurementStateSince(),
                                                                                                                       right.getMeasurementStateSince());

}
