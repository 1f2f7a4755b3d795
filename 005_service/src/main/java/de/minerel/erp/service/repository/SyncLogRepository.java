/*
 * Spring Data repository for SyncLog rows, adding a paged lookup of log entries by the type and id
 * of the record they reference.
 */
package de.minerel.erp.service.repository;

import de.minerel.erp.service.model.jpa.queue.EReferenceType;
import de.minerel.erp.service.model.jpa.sync.SyncLog;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

/**
 * RepositoryClass: SyncLogRepository
 */
public interface SyncLogRepository extends JpaRepository<SyncLog, Long> {

    /**
     * Derived query ANDing equality on referenceType and referenceId; paging and sorting come only
     * from the Pageable.
     */
    @Nonnull
    Page<SyncLog> findAllByReferenceTypeEqualsAndReferenceIdEquals(@NonNull final EReferenceType referenceType,
                                                                   @NonNull final Long referenceId,
                                                                   @NonNull final Pageable pageable);
}
