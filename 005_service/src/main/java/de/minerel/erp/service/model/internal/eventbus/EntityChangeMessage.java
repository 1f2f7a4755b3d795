/*
 * Carries a changed QEntity as a Spring application event, built only through the static of, which
 * refuses a null source or a null entity argument.
 */
package de.minerel.erp.service.model.internal.eventbus;

import de.minerel.erp.service.model.jpa.quotation.QEntity;

import javax.annotation.Nonnull;

import lombok.NonNull;

public class EntityChangeMessage extends ChangeMessage<QEntity> {

    private EntityChangeMessage(@NonNull final Object source, @NonNull final QEntity entity) {
        super(source, entity);
    }

    @Nonnull
    public static EntityChangeMessage of(@NonNull final Object source, @NonNull final QEntity entity) {

        return new EntityChangeMessage(source, entity);
    }

}
