/*
 * Spring Data repository finding roles by name regardless of case.
 */
package de.minerel.erp.service.repository;

import de.minerel.erp.service.model.jpa.user.Role;

import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RoleRepository extends JpaRepository<Role, Long> {

    /**
     * Finds a role with this name, case ignored, other than the one with the given id, so a rename
     * can be checked against the remaining roles.
     */
    @Nonnull
    Optional<Role> findOneByNameIgnoreCaseAndIdNot(@NonNull
                                                   final String name,
                                                   @NonNull
                                                   final Long id);

    @Nonnull
    Optional<Role> findOneByNameIgnoreCase(@NonNull
                                           final String name);
}
