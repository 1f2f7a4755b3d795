/*
 * Repository of EntityUsage records per user and entity class. It lists usages while skipping
 * soft-deleted ones, and deletes older ones.
 */
package de.minerel.erp.service.repository;

import de.minerel.erp.service.model.internal.measurement.IEntityUsage;
import de.minerel.erp.service.model.jpa.history.type.EEntityClass;
import de.minerel.erp.service.model.jpa.navigation.EntityUsage;
import de.minerel.erp.service.model.jpa.user.User;

import java.time.LocalDateTime;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface EntityUsageRepository
        extends
        JpaRepository<EntityUsage, Long> {

    /**
     * Returns one row per entityId carrying its highest usage id, newest first, projected onto
     * IEntityUsage through the aliases entityId and maxId. Example: rows 3 (entity 10), 5 (entity
     * 11) and 8 (entity 10) give (10, 8) and then (11, 5).
     */
    @Query(
            "SELECT e.entityId as entityId, max(e.id) as maxId " +
                    "FROM   EntityUsage e " +
                    "WHERE   e.user = :user " +
                    "AND   e.entityClass = :entity_clazz " +
                    "AND   e.deletedOn IS NULL " +
                    "GROUP BY   e.entityId " +
                    "order by   max(e.id) desc "
          )
    @Nonnull
    Page<IEntityUsage> allDistinctEntityIdByUserAndEntityClassAndDeletedOnIsNull(
            @Param( "user" ) @NonNull final User user,
            @Param( "entity_clazz" ) @NonNull final EEntityClass entityClass,
            @NonNull final Pageable pageable
                                                                                );

    /**
     * Derived query that returns the raw, ungrouped usage rows; their order comes only from the
     * Pageable.
     */
    @Nonnull
    Page<EntityUsage> findAllByUserAndEntityClassAndDeletedOnIsNull(
            @NonNull final User user,
            @NonNull final EEntityClass entityClass,
            @NonNull final Pageable pageable
                                                                   );

    /**
     * Derived delete of this entity's usages created at or before timeStamp, returning how many
     * were removed. Spring Data loads the matching rows and deletes them one by one, so the call
     * needs a transaction.
     */
    long deleteAllByUserAndEntityClassAndEntityIdAndCreatedOnLessThanEqual(
            @NonNull final User user,
            @NonNull final EEntityClass entityClass,
            @NonNull final Long entityId,
            @NonNull final LocalDateTime timeStamp
                                                                          );
}
