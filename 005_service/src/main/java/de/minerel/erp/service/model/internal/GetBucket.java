/*
 * Abstract base that holds one non-null entity, fixed at construction, for subclasses to extend
 * and expose through getEntity.
 */
package de.minerel.erp.service.model.internal;

import de.minerel.erp.service.model.jpa.EntityBase;

import lombok.NonNull;

public abstract class GetBucket<V extends EntityBase> {

    @NonNull
    private final V entity;

    protected GetBucket(@NonNull final V entity) {
        super();
        this.entity = entity;
    }

    @NonNull
    public V getEntity() {
        return this.entity;
    }

}
