/*
 * Declares lookups that return EPrivilege values for a User or a Role, with two further User
 * variants kept apart so callers can ask for role-based and user-based privilege sets separately.
 */
package de.minerel.erp.service.service.security;

import de.minerel.erp.service.model.jpa.user.EPrivilege;
import de.minerel.erp.service.model.jpa.user.Role;
import de.minerel.erp.service.model.jpa.user.User;

import javax.annotation.Nonnull;

import lombok.NonNull;

public interface PrivilegeService {

    @Nonnull
    Iterable<EPrivilege> privileges(@NonNull final User user);

    @Nonnull
    Iterable<EPrivilege> privileges(@NonNull final Role role);

    @Nonnull
    Iterable<EPrivilege> rolePrivileges(@NonNull final User user);

    @Nonnull
    Iterable<EPrivilege> userPrivileges(@NonNull final User user);

}
