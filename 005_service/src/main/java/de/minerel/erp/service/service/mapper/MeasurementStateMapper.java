/*
 * Converts measurement state entities into MeasurementStateCommon response objects, either one at
 * a time or as a sorted immutable list. Null enum values become the name of the UNKNOWN constant,
 * and the owning measurement is referenced only by its id.
 */
package de.minerel.erp.service.service.mapper;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Streams;

import de.minerel.erp.common.response.measurement.MeasurementStateCommon;
import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.measurement.MeasurementState;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementState;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementStateReason;

import java.util.List;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

import static de.minerel.erp.service.helper.IMeasurementComparators.MEASUREMENT_STATE_COMPARATOR;

@Service
public class MeasurementStateMapper
{

  private static final Logger log = LogManager.getLogger(MeasurementStateMapper.class);

  @Nonnull
  public List<MeasurementStateCommon> map(@NonNull final Iterable<MeasurementState> entities)
  {
    // Sorting runs on the entities before mapping, because the comparator here works on
    // MeasurementState; an empty iterable gives an empty list.
    return ImmutableList.copyOf(Streams.stream(entities)
        .sorted(MEASUREMENT_STATE_COMPARATOR)
        .map(this::map)
        .iterator());
  }

  @Nonnull
  public MeasurementStateCommon map(@NonNull final MeasurementState entity)
  {
    final MeasurementStateCommon common = new MeasurementStateCommon();

    BaseMapper.map(entity, common);

    common.setId(entity.getId());

    // The state and the reason both fall back to UNKNOWN, so the name strings are never null even
    // when the entity has no state or reason set.
    final EMeasurementState measurementState = MoreObjects.firstNonNull(entity.getMeasurementState(), EMeasurementState.UNKNOWN);
    common.setMeasurementState(measurementState.name());

    final EMeasurementStateReason measurementStateReason = MoreObjects.firstNonNull(entity.getMeasurementStateReason(),
                                                                                    EMeasurementStateReason.UNKNOWN);
    common.setMeasurementStateReason(measurementStateReason.name());
    // The since value is copied without any fallback.
    common.setMeasurementStateSince(entity.getMeasurementStateSince());

    final Measurement measurement = entity.getMeasurement();
    // A state without a measurement leaves measurementId unset.
    if (null != measurement)
    {
      common.setMeasurementId(measurement.getId());
    }

    return common;
  }
}
