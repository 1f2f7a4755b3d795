/*
 * Spring Data repository for StageNumber rows with Long ids, adding one lookup by entity number
 * and number type.
 */
package de.minerel.erp.service.repository;

import de.minerel.erp.service.model.jpa.invoice.StageNumber;
import de.minerel.erp.service.model.jpa.quotation.EQStageNumberType;

import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * RepositoryClass: StageNumberRepository
 */
public interface StageNumberRepository extends JpaRepository<StageNumber, Long> {

    /**
     * Derived query matching both fields by equality; returns an empty Optional when no row fits.
     */
    @Nonnull
    Optional<StageNumber> findByEntityNumberAndStageNumberType(@NonNull final String entityNumber, @NonNull final EQStageNumberType stageNumberType);
}
