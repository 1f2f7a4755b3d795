/*
 * Spring Data repository for EntityNumber rows, looked up by year.
 */
package de.minerel.erp.service.repository;

import de.minerel.erp.service.model.jpa.invoice.EntityNumber;

import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * specific invoice numbers.
 *
 */

public interface EntityNumberRepository
        extends
        JpaRepository<EntityNumber, Long> {

    /**
     * Derived query on year. It returns an empty Optional when no row exists, and Spring Data
     * throws when more than one row matches.
     */
    @Nonnull
    Optional<EntityNumber> findByYear(
            @NonNull final Integer year
                                     );
}
