package de.minerel.erp.service.model.internal.tracking;

import de.minerel.erp.service.model.jpa.tracking.ETrackingCategory;
import de.minerel.erp.service.model.jpa.tracking.TrackingPoint;
import de.minerel.erp.service.model.jpa.tracking.TrackingPointPayload;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;

/**
 * Immutable holder of a tracking point entity and the request values to merge into it.
 */
@Getter
@AllArgsConstructor(staticName = "of", access = AccessLevel.PUBLIC)
public class TrackingPointBucket {

    /**
     * All fields are required, and of() throws NullPointerException on any null. Final fixes only
     * the references: merging request values still changes the held entity.
     */
    @NonNull
    private final TrackingPoint trackingPoint;

    @NonNull
    private final ETrackingCategory category;

    @NonNull
    private final String key;

    @NonNull
    private final Iterable<TrackingPointPayload> payload;
}
