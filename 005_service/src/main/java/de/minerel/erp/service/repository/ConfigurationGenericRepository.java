/*
 * Spring Data JPA repository, registered as a component through @Repository, for
 * ConfigurationGeneric entities with Long ids, plus a lookup by the default flag.
 */
package de.minerel.erp.service.repository;

import de.minerel.erp.service.model.jpa.configuration.ConfigurationGeneric;

import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ConfigurationGenericRepository
        extends JpaRepository<ConfigurationGeneric, Long> {
    /**
     * Derived query on flagDefault that returns an empty Optional when no row matches.
     */
    @Nonnull
    Optional<ConfigurationGeneric> findFirstByFlagDefault(
            @NonNull final Boolean flagDefault);
}
