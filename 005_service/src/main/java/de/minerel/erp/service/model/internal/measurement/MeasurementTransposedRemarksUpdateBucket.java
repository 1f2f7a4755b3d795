/*
 * Immutable pair of a measurement and its transposed remark buckets; of checks neither for null.
 */
package de.minerel.erp.service.model.internal.measurement;

import de.minerel.erp.service.model.jpa.measurement.Measurement;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * All transposed remarks of one measurement update.
 */
@Getter
@AllArgsConstructor(staticName = "of")
public class MeasurementTransposedRemarksUpdateBucket {

    private final Measurement                                       measurement;
    /**
     * Stored as the given Iterable, not copied.
     */
    private final Iterable<MeasurementTransposedRemarkUpdateBucket> measurementTransposedRemarkUpdateBuckets;

}
