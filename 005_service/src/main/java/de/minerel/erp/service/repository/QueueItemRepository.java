/*
 * Spring Data repository for queue items: paged pulls below a failure limit and lookups by
 * reference.
 */
package de.minerel.erp.service.repository;

import com.google.common.annotations.VisibleForTesting;

import de.minerel.erp.service.model.jpa.queue.EReferenceType;
import de.minerel.erp.service.model.jpa.queue.QueueItem;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface QueueItemRepository extends JpaRepository<QueueItem, Long> {

    /**
     * Spring Data does not count the Pageable as a bound parameter, so ?1 is maxFailureAmount;
     * with 3, items with 0, 1 or 2 failures come back, lowest id first.
     */
    @Query("select qi from QueueItem qi where qi.failureAmount < ?1 order by qi.id")
    @Nonnull
    List<QueueItem> pull(@NonNull Pageable pageable, int maxFailureAmount);

    @Nonnull
    Optional<QueueItem> findByReferenceTypeAndReferenceId(@NonNull EReferenceType referenceType, @NonNull Long referenceId);

    @VisibleForTesting
    @Nonnull
    List<QueueItem> findByReferenceType(@NonNull EReferenceType referenceType);
}
