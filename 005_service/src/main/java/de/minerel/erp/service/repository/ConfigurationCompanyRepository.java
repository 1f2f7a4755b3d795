/*
 * Spring Data JPA repository for ConfigurationCompany entities with Long ids, adding a lookup by
 * the default flag.
 */
package de.minerel.erp.service.repository;

import de.minerel.erp.service.model.jpa.configuration.ConfigurationCompany;

import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ConfigurationCompanyRepository
        extends JpaRepository<ConfigurationCompany, Long> {

    /**
     * Derived query on flagDefault that returns an empty Optional when no row matches.
     */
    @Nonnull
    Optional<ConfigurationCompany> findFirstByFlagDefault(
            @NonNull final Boolean flagDefault);
}
