/*
 * Collects a user's roles and turns roles and privileges into Spring Security authorities.
 * allRoles merges the single role with the UserRole links. Both grantedAuthorities overloads
 * stream role names and privileges into authorities, which drops null privileges, expands
 * UNRESTRICTED and wraps each name as a SimpleGrantedAuthority. asString builds a display label
 * from the name and the personal number.
 */
package de.minerel.erp.service.helper;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Streams;

import de.minerel.erp.service.model.jpa.user.EPrivilege;
import de.minerel.erp.service.model.jpa.user.Role;
import de.minerel.erp.service.model.jpa.user.RolePrivilege;
import de.minerel.erp.service.model.jpa.user.User;
import de.minerel.erp.service.model.jpa.user.UserPrivilege;
import de.minerel.erp.service.model.jpa.user.UserRole;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

import static com.google.common.base.MoreObjects.firstNonNull;

/**
 * Roles and authorities of a user. A user's authorities are the names of its roles and the names of
 * all privileges it holds through its roles or directly; UNRESTRICTED stands for every privilege.
 */
public final class UserHelper {

    /**
     * The (deprecated) single role of the user together with the roles given through UserRole,
     * each role once.
     */
    @Nonnull
    public static Iterable<Role> allRoles(@NonNull final User user) {
        // ImmutableSet keeps insertion order and keeps only the first of equal roles, so the
        // single role comes first.
        final ImmutableSet.Builder<Role> roles = ImmutableSet.builder();
        if (null != user.getRole()) {
            roles.add(user.getRole());
        }
        // A null UserRole set counts as empty, and links without a role are skipped.
        for (final UserRole userRole : firstNonNull(user.getUserRoles(), ImmutableSet.<UserRole>of())) {
            if (null != userRole.getRole()) {
                roles.add(userRole.getRole());
            }
        }
        return roles.build();
    }

    @Nonnull
    public static String grantedAuthorityName(@NonNull final EPrivilege privilege) {
        // The enum constant name is the authority string, so UNRESTRICTED becomes the authority
        // UNRESTRICTED.
        return privilege.name();
    }

    /**
     * The role names and the privileges of the given roles.
     */
    @Nonnull
    public static Iterable<GrantedAuthority> grantedAuthorities(@NonNull final Iterable<Role> roles) {
        // roles is streamed twice, here and for the privileges, so it must be iterable more than
        // once; blank role names are dropped.
        final Stream<String> roleNames = Streams.stream(roles)
                                                .map(Role::getName)
                                                .filter(StringUtils::isNotBlank);
        // A null privilege set of a role counts as empty; null privileges pass on and are removed
        // in authorities.
        final Stream<EPrivilege> privileges = Streams.stream(roles)
                                                     .flatMap(role -> firstNonNull(role.getRolePrivileges(), ImmutableSet.<RolePrivilege>of()).stream())
                                                     .map(RolePrivilege::getPrivilege);
        return authorities(roleNames, privileges);
    }

    /**
     * The authorities of all roles of the user plus its own privileges.
     */
    @Nonnull
    public static Iterable<GrantedAuthority> grantedAuthorities(@NonNull final User user) {
        final Iterable<Role> roles = allRoles(user);
        final Stream<String> roleNames = Streams.stream(roles)
                                                .map(Role::getName)
                                                .filter(StringUtils::isNotBlank);
        final Stream<EPrivilege> rolePrivileges = Streams.stream(roles)
                                                         .flatMap(role -> firstNonNull(role.getRolePrivileges(), ImmutableSet.<RolePrivilege>of()).stream())
                                                         .map(RolePrivilege::getPrivilege);
        // Direct privileges join the role privileges; a null set counts as empty.
        final Stream<EPrivilege> userPrivileges = firstNonNull(user.getUserPrivileges(), ImmutableSet.<UserPrivilege>of())
                .stream()
                .map(UserPrivilege::getPrivilege);
        return authorities(roleNames, Stream.concat(rolePrivileges, userPrivileges));
    }

    /**
     * Full name and, if known, the personal number, e.g. "Anna Muster (4711)".
     */
    @Nonnull
    public static String asString(@NonNull final User user) {
        final String fullName = StringUtils.trimToEmpty(user.getFullName());
        // Without a personal number only the trimmed name is returned, which is empty for a blank
        // name.
        return null != user.getPersonalNumber()
               ? String.format("%s (%s)", fullName, user.getPersonalNumber())
               : fullName;
    }

    @Nonnull
    private static Iterable<GrantedAuthority> authorities(@NonNull final Stream<String> roleNames,
                                                          @NonNull final Stream<EPrivilege> privilegeStream) {
        // Nulls are removed and repeated privileges collapse before the UNRESTRICTED check.
        final ImmutableSet<EPrivilege> privileges = privilegeStream.filter(Objects::nonNull)
                                                                   .collect(ImmutableSet.toImmutableSet());
        // Holding UNRESTRICTED yields every EPrivilege constant, UNRESTRICTED included, instead of
        // only the privileges held.
        final Stream<EPrivilege> effective = privileges.contains(EPrivilege.UNRESTRICTED)
                                             ? Arrays.stream(EPrivilege.values())
                                             : privileges.stream();
        // Role names and privilege names end up in one set, so a role named like a privilege gives
        // a single authority.
        return Stream.concat(roleNames, effective.map(UserHelper::grantedAuthorityName))
                     .map(SimpleGrantedAuthority::new)
                     .collect(ImmutableSet.toImmutableSet());
    }

    private UserHelper() {
    }
}
