/*
 * Base type for MeasurementPosition orderings, in which from(measurement) returns the comparator
 * to apply for a given measurement.
 */
package de.minerel.erp.service.helper.comparator.measurement;

import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.measurement.MeasurementPosition;

import java.util.Comparator;

import lombok.NonNull;

public abstract class MeasurementPositionComparator implements Comparator<MeasurementPosition> {

    public abstract MeasurementPositionComparator from(@NonNull final Measurement measurement);
}
