package de.minerel.erp.service.model.internal.quotation;

import de.minerel.erp.common.request.quotation.QEntityUpdateRequest;
import de.minerel.erp.service.model.jpa.quotation.QEntity;

import lombok.NonNull;

/**
 * this internal bucket has all that is needed to update a qEntity
 */
public class QEntityUpdateBucket {

    @NonNull
    private final QEntity entity;
    @NonNull
    private final QEntityUpdateRequest updateRequest;

    /**
     * Lombok makes this throw NullPointerException when either argument is null, so both getters
     * always return non-null values.
     */
    private QEntityUpdateBucket(@NonNull final QEntity entity, @NonNull final QEntityUpdateRequest updateRequest) {
        this.entity = entity;
        this.updateRequest = updateRequest;
    }

    public static QEntityUpdateBucket of(@NonNull final QEntity entity, @NonNull final QEntityUpdateRequest updateRequest) {
        return new QEntityUpdateBucket(entity, updateRequest);
    }

    /**
     * the reference to the entity for which the update will be applied
     * @return the entity
     */
    @NonNull
    public QEntity getEntity() {
        return this.entity;
    }

    /**
     * the actual update data that will be applied to the entity
     * @return the request
     */
    @NonNull
    public QEntityUpdateRequest getUpdateRequest() {
        return this.updateRequest;
    }
}
