/*
 * Reads the stored history of one entity, identified by its entity class and id, one page at a
 * time.
 */
package de.minerel.erp.service.repository;

import de.minerel.erp.service.model.jpa.history.HistoryItem;
import de.minerel.erp.service.model.jpa.history.type.EEntityClass;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface HistoryItemRepository extends JpaRepository<HistoryItem, Long> {
    /**
     * Spring Data derives the query from the method name: it keeps items whose entity class and
     * entity id both match, sorts them by id with the highest first, and returns the slice the
     * Pageable asks for.
     */
    @Nonnull
    Page<HistoryItem> findAllByEntityClassEqualsAndEntityIdEqualsOrderByIdDesc(
            @NonNull final EEntityClass eEntityClass,
            final long entityId,
            @NonNull final Pageable pageable);
}
