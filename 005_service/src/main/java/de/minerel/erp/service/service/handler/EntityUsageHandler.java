/*
 * Spring service for EntityUsage rows on top of BaseHandler, whose update and delete hooks pass
 * items through unchanged. It adds two reads scoped to a user and an entity class: one pages whole
 * rows, and one pages distinct entity ids as IEntityUsage projections. A clean method removes a
 * user's rows for one entity against a time cutoff.
 */
package de.minerel.erp.service.service.handler;

import de.minerel.erp.service.model.internal.measurement.IEntityUsage;
import de.minerel.erp.service.model.jpa.history.type.EEntityClass;
import de.minerel.erp.service.model.jpa.navigation.EntityUsage;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.repository.EntityUsageRepository;

import java.time.LocalDateTime;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.extern.log4j.Log4j2;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

@Service
@Log4j2
public class EntityUsageHandler extends BaseHandler<EntityUsage> {

    private final EntityUsageRepository repository;

    @Autowired
    public EntityUsageHandler(
            final StandardPersistenceHelper standardPersistenceHelper,
            final EntityUsageRepository repository
    ) {
        super(standardPersistenceHelper, repository);
        this.repository = repository;
    }

    @Override
    protected Class<EntityUsage> clazz() {
        return EntityUsage.class;
    }

    @Nonnull
    @Override
    protected EntityUsage beforeUpdate(@NonNull final EntityUsage item) {
        return item;
    }

    @Nonnull
    @Override
    protected EntityUsage afterUpdate(@NonNull final EntityUsage item) {
        return item;
    }

    @Nonnull
    @Override
    protected EntityUsage afterDelete(@NonNull final EntityUsage item) {
        return item;
    }

    @Nonnull
    @Override
    protected EntityUsage beforeDelete(@NonNull final EntityUsage item) {
        return item;
    }

    @Nonnull
    public Page<EntityUsage> pageByUserAndEntityClass(
            @NonNull final User user,
            @NonNull final EEntityClass entityClass,
            final int page,
            final int size
    ) {
        // Sorts by id descending, so rows with higher ids come first; PageRequest.of throws
        // IllegalArgumentException for a negative page or a size below one.
        final PageRequest pageRequest = PageRequest.of(
                page,
                size,
                Sort.by(Sort.Direction.DESC, "id")
        );
        return this.repository.findAllByUserAndEntityClassAndDeletedOnIsNull(user, entityClass, pageRequest);
    }

    /**
     * Unlike the method above, the caller supplies the Pageable, so paging and any sort are
     * decided by the caller.
     */
    @Nonnull
    public Page<IEntityUsage> entityIdsByUserAndEntityClass(
            @NonNull final User user,
            @NonNull final EEntityClass entityClass,
            @NonNull final Pageable pageRequest
    ) {
        return this.repository.allDistinctEntityIdByUserAndEntityClassAndDeletedOnIsNull(user, entityClass, pageRequest);
    }

    public void clean(
            @NonNull final User user,
            @NonNull final EEntityClass entityClass,
            @NonNull final Long entityId,
            @NonNull final LocalDateTime referenceTTL
    ) {
        this.repository.deleteAllByUserAndEntityClassAndEntityIdAndCreatedOnLessThanEqual(user, entityClass, entityId, referenceTTL);
    }
}
