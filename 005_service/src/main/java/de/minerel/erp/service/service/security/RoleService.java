/*
 * Resolves role names to the EPrivilege set they grant. The single-role default wraps the role's
 * name in a one-element immutable set and delegates to the name-based lookup.
 */
package de.minerel.erp.service.service.security;

import com.google.common.collect.ImmutableSet;

import de.minerel.erp.service.model.jpa.user.EPrivilege;
import de.minerel.erp.service.model.jpa.user.Role;

import java.util.Set;

import javax.annotation.Nonnull;

import lombok.NonNull;

public interface RoleService {

    @Nonnull
    default Set<EPrivilege> privilegesForRole(@NonNull final Role role) {
        return this.privilegesFor(ImmutableSet.of(role.getName()));
    }

    @Nonnull
    Set<EPrivilege> privilegesFor(@NonNull final Iterable<String> names);

}
