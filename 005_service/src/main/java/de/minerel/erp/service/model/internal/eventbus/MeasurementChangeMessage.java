/*
 * Carries a changed Measurement as a Spring application event, together with its state and type
 * before and after the change and the iterable passed as measurementsWithSamePSSRO. Listeners read
 * all of these through lombok getters. The old state and old type may be null, while the new ones
 * and the iterable must be present. Instances come only from of, which stores a copy of the
 * iterable.
 */
package de.minerel.erp.service.model.internal.eventbus;

import com.google.common.collect.ImmutableList;

import de.minerel.erp.service.model.jpa.measurement.Measurement;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementState;
import de.minerel.erp.service.model.jpa.measurement.type.EMeasurementType;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.Getter;
import lombok.NonNull;

@Getter
public class MeasurementChangeMessage extends ChangeMessage<Measurement> {

    /**
     * Null is allowed here, unlike the new state, so a listener comparing old and new must handle
     * a missing old value.
     */
    @Nullable
    private final EMeasurementState measurementStateOld;

    @NonNull
    private final EMeasurementState measurementStateNew;

    /**
     * Null is allowed here, as with the old state, so listeners must check it before comparing
     * against the new type.
     */
    @Nullable
    private final EMeasurementType measurementTypeOld;

    @NonNull
    private final EMeasurementType measurementTypeNew;

    /**
     * Holds the copy made in of, not the caller's iterable, so later changes to that collection do
     * not reach listeners.
     */
    @NonNull
    private final Iterable<Measurement> measurementsWithSamePSSRO;

    private MeasurementChangeMessage(@NonNull final Object source,
                                     @NonNull final Measurement entity,
                                     @Nullable final EMeasurementState measurementStateOld,
                                     @NonNull final EMeasurementState measurementStateNew,
                                     @Nullable final EMeasurementType measurementTypeOld,
                                     @NonNull final EMeasurementType measurementTypeNew,
                                     @NonNull final Iterable<Measurement> measurementsWithSamePSSRO) {
        super(source, entity);

        this.measurementStateOld = measurementStateOld;
        this.measurementStateNew = measurementStateNew;
        this.measurementTypeOld = measurementTypeOld;
        this.measurementTypeNew = measurementTypeNew;
        this.measurementsWithSamePSSRO = measurementsWithSamePSSRO;
    }

    @Nonnull
    public static MeasurementChangeMessage of(@NonNull final Object source,
                                              @NonNull final Measurement entity,
                                              @Nullable final EMeasurementState measurementStateOld,
                                              @NonNull final EMeasurementState measurementStateNew,
                                              @Nullable final EMeasurementType measurementTypeOld,
                                              @NonNull final EMeasurementType measurementTypeNew,
                                              @NonNull final Iterable<Measurement> measurementsWithSamePSSRO) {

        // ImmutableList.copyOf takes a snapshot and throws NullPointerException if any element is
        // null. The constructor itself stores whatever iterable it receives, so the copy is made
        // only on this path.
        return new MeasurementChangeMessage(source,
                                            entity,
                                            measurementStateOld,
                                            measurementStateNew,
                                            measurementTypeOld,
                                            measurementTypeNew,
                                            ImmutableList.copyOf(measurementsWithSamePSSRO));
    }

}
