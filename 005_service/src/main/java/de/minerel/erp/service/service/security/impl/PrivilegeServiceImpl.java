/*
 * Works out which privileges a user holds. It merges the privileges assigned to the user directly
 * with the privileges of every role that UserHelper.allRoles returns. If UNRESTRICTED appears in
 * either source, the result is every EPrivilege value. Null privilege collections count as empty
 * and null privilege entries are dropped, so each method returns an immutable set.
 * rolePrivileges(User) calls privileges(Role) once per role.
 */
package de.minerel.erp.service.service.security.impl;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;

import de.minerel.erp.service.helper.UserHelper;
import de.minerel.erp.service.model.jpa.user.EPrivilege;
import de.minerel.erp.service.model.jpa.user.Role;
import de.minerel.erp.service.model.jpa.user.RolePrivilege;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.model.jpa.user.UserPrivilege;
import de.minerel.erp.service.service.security.PrivilegeService;

import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.val;

import org.springframework.stereotype.Service;

@Service
public class PrivilegeServiceImpl implements PrivilegeService {

    /**
     * Immutable snapshot of every EPrivilege constant, returned as a whole when UNRESTRICTED is
     * found.
     */
    private static final Set<EPrivilege> ALL = ImmutableSet.copyOf(EPrivilege.values());

    @Nonnull
    @Override
    public Set<EPrivilege> privileges(@NonNull final User user) {
        val userPrivileges = ImmutableSet.copyOf(userPrivileges(user));
        val rolePrivileges = ImmutableSet.copyOf(rolePrivileges(user));

        // UNRESTRICTED in either source short-circuits the merge, so the caller gets every
        // constant and not just the ones actually listed.
        if (userPrivileges.contains(EPrivilege.UNRESTRICTED) || rolePrivileges.contains(EPrivilege.UNRESTRICTED)) {
            return ALL;
        }

        // Sets.union is a view over the two immutable sets, and a privilege held both ways appears
        // once. For example, user {A} and roles {A, B} give {A, B}.
        return Sets.union(userPrivileges, rolePrivileges);
    }

    @Nonnull
    @Override
    public Iterable<EPrivilege> privileges(@NonNull final Role role) {
        Iterable<RolePrivilege> rolePrivileges = MoreObjects.firstNonNull(
                role.getRolePrivileges(),
                ImmutableList.of()
        );

        return Streams
                .stream(rolePrivileges)
                .map(RolePrivilege::getPrivilege)
                .filter(Objects::nonNull)
                .collect(ImmutableSet.toImmutableSet());
    }

    @Nonnull
    @Override
    public Iterable<EPrivilege> rolePrivileges(@NonNull final User user) {
        Iterable<Role> allRoles = UserHelper.allRoles(user);

        // Each role's privileges are flattened into one set, so a privilege granted by several
        // roles collapses into a single entry.
        return Streams
                .stream(allRoles)
                .flatMap(item -> Streams.stream(privileges(item)))
                .collect(ImmutableSet.toImmutableSet());
    }

    @Nonnull
    @Override
    public Iterable<EPrivilege> userPrivileges(@NonNull final User user) {
        Iterable<UserPrivilege> userPrivileges = MoreObjects.firstNonNull(
                user.getUserPrivileges(),
                ImmutableSet.of()
        );

        return Streams
                .stream(userPrivileges)
                .map(UserPrivilege::getPrivilege)
                .filter(Objects::nonNull)
                .collect(ImmutableSet.toImmutableSet());
    }
}
