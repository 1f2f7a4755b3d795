/*
 * Creates tracking points from a category string and an update request, and reads stored points
 * back by id. createOrUpdate turns the request into a bucket holding a fresh entity, the resolved
 * category, the request key and payload entities. The mapper merges that bucket into an entity,
 * the handler persists it, and the persisted entity is mapped to the response.
 */
package de.minerel.erp.service.service.route.impl;

import com.google.common.collect.ImmutableList;

import de.minerel.erp.common.request.tracking.TrackingPointPayloadItem;
import de.minerel.erp.common.request.tracking.TrackingPointUpdateRequest;
import de.minerel.erp.common.response.tracking.TrackingPointCommon;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.internal.tracking.TrackingPointBucket;
import de.minerel.erp.service.model.jpa.tracking.ETrackingCategory;
import de.minerel.erp.service.model.jpa.tracking.TrackingPoint;
import de.minerel.erp.service.model.jpa.tracking.TrackingPointPayload;
import de.minerel.erp.service.service.handler.EntityFactory;
import de.minerel.erp.service.service.handler.TrackingPointHandler;
import de.minerel.erp.service.service.mapper.TrackingPointMapper;
import de.minerel.erp.service.service.route.TrackingPointRoute;
import de.minerel.erp.service.service.validator.Validator;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class TrackingPointRouteImpl implements TrackingPointRoute {

    private final EntityFactory      entityFactory;
    private final TrackingPointHandler  handler;
    private final TrackingPointMapper   mapper;

    @Override
    @Nonnull
    public TrackingPointCommon getById(@NonNull final Long id) {

        return this.mapper.map(this.handler.byIdFailing(id));
    }

    @Override
    @Nonnull
    public TrackingPointCommon createOrUpdate(
            @NonNull final String categoryCandidate,
            @NonNull final TrackingPointUpdateRequest request) {

        // The bucket always holds a new entity from the entity factory; any matching of an already
        // stored point is left to the mapper merge and the handler update.
        final TrackingPointBucket bucket                    = this.bucket(categoryCandidate, request);
        final TrackingPoint       trackingPointToPersist    = this.mapper.merge(bucket);
        final TrackingPoint       trackingPointPersisted    = this.handler.update(trackingPointToPersist);

        return this.mapper.map(trackingPointPersisted);
    }

    @Nonnull
    private TrackingPointBucket bucket(@NonNull final String categoryCandidate, @NonNull final TrackingPointUpdateRequest request) {

        // An unknown category goes to the enum exception below, which is thrown with the allowed
        // keys so the caller sees the valid choices.
        final Optional<ETrackingCategory> trackingCategory = ETrackingCategory.lookup(categoryCandidate);

        if (trackingCategory.isPresent()) {
            final TrackingPoint trackingPoint = this.entityFactory.trackingPoint(); // plain a new Entity, to be merged
            final List<TrackingPointPayloadItem> payloadInRequest  = request.getPayload();
            final Iterable<TrackingPointPayload> payload = this.payload(payloadInRequest);

            return TrackingPointBucket.of(trackingPoint,
                    trackingCategory.get(),
                    request.getKey(),
                    payload);
        }

        // Written as a throw of the returned exception so the method cannot fall through without a
        // bucket.
        throw Validator.throwEnumException(
                FieldNamesFactory.simpleFieldName(EField.TRACKING_CATEGORY),
                categoryCandidate,
                ETrackingCategory.class,
                ETrackingCategory::allowedKeys);
    }

    /**
     * Merges each request item into its own new payload entity, keeping request order, in an
     * immutable list. An empty list gives an empty payload, and a null payload list fails the
     * Lombok null check.
     */
    @Nonnull
    private Iterable<TrackingPointPayload> payload(@NonNull final List<TrackingPointPayloadItem> payloadInRequest) {

        return payloadInRequest
                .stream()
                .map(item -> this.mapper.merge(this.entityFactory.trackingPointPayload(),
                        item))
                .collect(ImmutableList.toImmutableList());
    }
}
