/*
 * Holds an immutable record of one change to a measurement: the measurement, its state and type
 * before and after the change, and the measurements that share its PSSRO. The old state and old
 * type may be null, but the other four values may not. Instances are created only through of,
 * which forwards to the private constructor, and are then read back through getters, since there
 * are no setters.
 */
package de.minerel.erp.service.model.internal.measurement;

import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementState;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementType;

import javax.annotation.Nullable;

import lombok.NonNull;

public class MeasurementChangeBucket {

    @NonNull
    private final Measurement           measurement;

    @Nullable
    private final EMeasurementState     measurementStateOld;

    @NonNull
    private final EMeasurementState     measurementStateNew;

    @Nullable
    private final EMeasurementType      measurementTypeOld;

    @NonNull
    private final EMeasurementType      measurementTypeNew;

    /**
     * Stored by reference and not copied, so later changes to the caller's collection show through
     * getMeasurementsWithSamePSSRO.
     */
    @NonNull
    private final Iterable<Measurement> measurementsWithSamePSSRO;

    private MeasurementChangeBucket(@NonNull final Measurement measurement,
                                    @Nullable final EMeasurementState measurementStateOld,
                                    @NonNull final EMeasurementState measurementStateNew,
                                    @Nullable final EMeasurementType measurementTypeOld,
                                    @NonNull final EMeasurementType measurementTypeNew,
                                    @NonNull final Iterable<Measurement> measurementsWithSamePSSRO) {
        this.measurement = measurement;
        this.measurementStateOld = measurementStateOld;
        this.measurementStateNew = measurementStateNew;
        this.measurementTypeOld = measurementTypeOld;
        this.measurementTypeNew = measurementTypeNew;
        this.measurementsWithSamePSSRO = measurementsWithSamePSSRO;
    }

    public static MeasurementChangeBucket of(@NonNull final Measurement measurement,
                                             @Nullable final EMeasurementState measurementStateOld,
                                             @NonNull final EMeasurementState measurementStateNew,
                                             @Nullable final EMeasurementType measurementTypeOld,
                                             @NonNull final EMeasurementType measurementTypeNew,
                                             @NonNull final Iterable<Measurement> measurementsWithSamePSSRO) {

        return new MeasurementChangeBucket(measurement,
                measurementStateOld,
                measurementStateNew,
                measurementTypeOld,
                measurementTypeNew,
                measurementsWithSamePSSRO);

    }

    @NonNull
    public Measurement getMeasurement() {
        return this.measurement;
    }

    /**
     * Returns null when no old state was supplied, so callers must handle that before comparing it
     * with the new state.
     */
    @Nullable
    public EMeasurementState getMeasurementStateOld() {
        return this.measurementStateOld;
    }

    @NonNull
    public EMeasurementState getMeasurementStateNew() {
        return this.measurementStateNew;
    }

    @Nullable
    public EMeasurementType getMeasurementTypeOld() {
        return this.measurementTypeOld;
    }

    @NonNull
    public EMeasurementType getMeasurementTypeNew() {
        return this.measurementTypeNew;
    }

    /**
     * Returns the stored instance itself, not a copy.
     */
    @NonNull
    public Iterable<Measurement> getMeasurementsWithSamePSSRO() {
        return this.measurementsWithSamePSSRO;
    }

}
