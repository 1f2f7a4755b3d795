/*
 * Gives entity handlers a shared lifecycle: lookup by id, paging, and update and delete flows that
 * wrap subclass hooks around version bumps and persistence. An update runs beforeUpdate,
 * increments the row version, marks the entity VALID, passes it to the persistence helper, saves
 * it, then runs afterUpdate. A delete follows the same order but marks the entity DELETED and
 * still saves it, so the row is kept rather than removed. Subclasses supply the entity class and
 * the four hooks.
 */
package de.minerel.erp.service.service.handler;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Streams;

import de.minerel.erp.service.model.exception.response.ResourceNotFoundException;
import de.minerel.erp.service.model.internal.fieldname.EField;
import de.minerel.erp.service.model.internal.fieldname.FieldNamesFactory;
import de.minerel.erp.service.model.jpa.EntityBase;
import de.minerel.erp.service.model.jpa.EntityState;

import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public abstract class BaseHandler<T extends EntityBase> {

    /**
     * Joins values with ", " and leaves out nulls, so a, null, b becomes "a, b". Subclasses use it
     * to list missing keys in error messages.
     */
    protected static final Joiner ID_JOINER = Joiner.on(", ").skipNulls();

    protected final PersistenceHelper persistenceHelper;

    protected final JpaRepository<T, Long> repository;

    public BaseHandler(final PersistenceHelper persistenceHelper, final JpaRepository<T, Long> repository) {
        this.persistenceHelper = persistenceHelper;
        this.repository = repository;
    }

    /**
     * Supplies the type name reported when byIdFailing finds nothing.
     */
    protected abstract Class<T> clazz();

    @Nonnull
    protected abstract T beforeUpdate(@NonNull final T item);

    @Nonnull
    protected abstract T afterUpdate(@NonNull final T item);

    @Nonnull
    protected abstract T beforeDelete(@NonNull final T item);

    @Nonnull
    protected abstract T afterDelete(@NonNull final T item);

    /**
     * A soft delete: the helper's return value, not the passed entity, is what delete then saves.
     */
    @Nonnull
    protected T baseDelete(@NonNull final T entityBase) {
        entityBase.setRowVersion(entityBase.getRowVersion() + 1);
        entityBase.setEntityState(EntityState.DELETED);
        return persistenceHelper.deleted(entityBase);
    }

    @Nonnull
    protected T baseUpdate(@NonNull final T entityBase) {
        return baseUpdate(entityBase, true);
    }

    /**
     * refreshUpdated is forwarded to the persistence helper unchanged, and the single-argument
     * variants pass true.
     */
    @Nonnull
    protected T baseUpdate(@NonNull final T entityBase, final boolean refreshUpdated) {
        entityBase.setRowVersion(entityBase.getRowVersion() + 1);
        entityBase.setEntityState(EntityState.VALID);
        return persistenceHelper.updated(entityBase, refreshUpdated);
    }

    /**
     * The exception uses the fully qualified name from clazz(), whereas AttendanceHandler and
     * BoilerPlateHandler report simple class names.
     */
    @Nonnull
    public T byIdFailing(@NonNull final Long id) {
        final Optional<T> entityById = byIdNotFailing(id);

        if (entityById.isPresent()) {
            return entityById.get();
        }

        throw ResourceNotFoundException.of(
                clazz().getName(),
                FieldNamesFactory.simpleFieldName(EField.ID),
                Long.toString(id)
        );
    }

    @Nonnull
    public Page<T> page(final int page, final int size) {
        return page(PageRequest.of(page, size));
    }

    @Nonnull
    public Page<T> page(@Nonnull final Pageable pageable) {
        return repository.findAll(pageable);
    }

    @Nonnull
    public Optional<T> byIdNotFailing(@NonNull Long id) {
        return repository.findById(id);
    }

    /**
     * Callers receive whatever afterUpdate returns for the saved entity.
     */
    @Nonnull
    public T update(@NonNull final T item, final boolean refreshUpdated) {
        final T entity = baseUpdate(beforeUpdate(item), refreshUpdated);
        return afterUpdate(repository.save(entity));
    }

    @Nonnull
    public T update(@NonNull final T item) {
        return update(item, true);
    }

    @Nonnull
    public Iterable<T> update(@NonNull final Iterable<T> items) {
        return update(items, true);
    }

    /**
     * Every item first goes through the before hook and the version and state change. saveAll then
     * writes all items in one call, and the saved entities are returned.
     */
    @Nonnull
    public Iterable<T> update(@NonNull final Iterable<T> items, final boolean refreshUpdated) {

        Streams.stream(items).forEach(item -> baseUpdate(beforeUpdate(item), refreshUpdated));

        final Iterable<T> savedEntities = repository.saveAll(items);

        // Runs the after-update hook on each saved entity.
        Streams.stream(savedEntities).forEach(item -> afterUpdate(item));

        return savedEntities;
    }

    /**
     * The order is fixed: beforeDelete, baseDelete, save, then afterDelete on the saved entity,
     * whose result is returned.
     */
    @Nonnull
    public T delete(@NonNull final T item) {
        return afterDelete(repository.save(baseDelete(beforeDelete(item))));
    }

    @Nonnull
    public Iterable<T> allByIds(@NonNull final Iterable<Long> ids) {
        // Empty input returns an empty immutable list without calling the repository.
        if (Iterables.isEmpty(ids)) {
            return ImmutableList.of();
        }

        return repository.findAllById(ids);
    }
}
