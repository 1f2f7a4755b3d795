/*
 * Contract for handlers of EntityBase subtypes: id lookup that either throws or returns an
 * Optional, update, delete, and fetching all entities for a group of ids.
 */
package de.minerel.erp.service.service.handler;

import de.minerel.erp.service.model.jpa.EntityBase;

import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

public interface Handler<T extends EntityBase> {

    @Nonnull
    T byIdFailing(@NonNull final Long id);

    @Nonnull
    Optional<T> byIdNotFailing(@NonNull final Long id);

    @Nonnull
    T update(@NonNull final T item);

    T delete(@NonNull final T item);

    @Nonnull
    Iterable<T> allByIds(@NonNull final Iterable<Long> ids);
}
