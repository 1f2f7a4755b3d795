/*
 * Spring Data JPA repository for PsxReleaseOrder offering the inherited CRUD and specification
 * queries plus one lookup by reference id.
 */
package de.minerel.erp.service.repository;

import de.minerel.erp.service.model.jpa.measurement.PsxReleaseOrder;

import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface PsxReleaseOrderRepository extends JpaRepository<PsxReleaseOrder, Long>, JpaSpecificationExecutor<PsxReleaseOrder>
{

    /**
     * Empty when no row has this reference id; several matches raise an exception.
     */
    @Nonnull
    Optional<PsxReleaseOrder> findByReferenceId(@NonNull final String referenceId);
}
